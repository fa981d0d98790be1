package game;

/**
 * Receives the events of a running level.
 */
public interface GameListener extends MenuListener {

    /**
     * Plays the sound effect of the given index.
     */
    public abstract void playSound(final int index);

    /**
     * Vibrates the device when vibration is enabled.
     */
    public abstract void vibrate();

    /**
     * Adds points to the score.
     */
    public abstract void addScore(final int points);

    /**
     * Called when the player reaches the car with every target tagged.
     */
    public abstract void levelComplete();

    /**
     * Ends the level with the given result type (1 game over, 5 time is up).
     */
    public abstract void finish(final int type);

    /**
     * Height of the heads-up display at the top of the screen.
     */
    public abstract int getHudHeight();
}
