/*
 * Plays through the levels with GameDriver's key presses, reading GameScreen and its stage object
 * by reflection to check movement, cans and tags, results, saved progress, the pause menu, game
 * over, the end screen and the cheat codes. Each test starts a level from the main menu and
 * returns there, because all tests share one running MIDlet and its saved records. The tests wait
 * for GameScreen state 1. They then expect menuType 2 after a finished level, 1 after game over
 * and 4 after the last level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    private static final int[] RIGHT = {GameMidlet.keyRight};
    private static final int[] RIGHT_AND_FIRE = {GameMidlet.keyRight, GameMidlet.keyFire};

    private GameScreen game;

    @Before
    public void startGame() {
        GameDriver.start();
    }

    private Object stage() {
        return GameDriver.field(game, "stage");
    }

    private int stageInt(String name) {
        return GameDriver.intField(stage(), name);
    }

    /** Goes back to the main menu through the pause menu's last row. */
    private void quitToMainMenu() {
        GameDriver.press(GameMidlet.keyRightSoft);
        // The pause menu reports screen id 0.
        GameDriver.waitForScreen(0);
        GameDriver.choose(4);
        GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
    }

    /** Finishes the current level with the skip cheat and goes on from the results with the left soft key. */
    private void skipLevel(int menuType) {
        GameDriver.type(MainCanvas.skipLevelCode);
        // The skip cheat must reach state 1 within two seconds.
        assertTrue(GameDriver.waitUntil(() -> game.state == 1, 2000));
        assertEquals(menuType, game.menuType);
        GameDriver.press(GameMidlet.keyLeftSoft);
    }

    /** Starts the level whose loading screen follows the results. */
    private void goOnToLevel(int row) {
        GameDriver.waitForLoadedLevel(row);
        game = (GameScreen) GameDriver.screen();
    }

    @Test
    public void levelOneLoadsAndHoldingRightMovesThePlayer() {
        game = GameDriver.startLevel(0);
        assertEquals(GameMidlet.levelScreenId(0, 0), game.index);
        assertEquals(0, game.state);
        int spawnX = stageInt("posX");
        // The condition never holds, so right is held for the full 500 ms.
        GameDriver.holdUntil(RIGHT, () -> false, 500);
        assertTrue(stageInt("posX") > spawnX);
        quitToMainMenu();
    }

    @Test
    public void aCanRaisesThePaintAndATagLowersTheTargetsLeft() {
        game = GameDriver.startLevel(0);
        // Holding right alone is expected to pick up a can and raise paintLevel to 50. Tagging
        // with fire then spends 25 of it and leaves one target untagged.
        assertTrue(GameDriver.holdUntil(RIGHT, () -> stageInt("paintLevel") == 50, 5000));
        assertEquals(0, stageInt("taggedCount"));
        assertTrue(GameDriver.holdUntil(RIGHT_AND_FIRE, () -> stageInt("taggedCount") == 1, 5000));
        assertEquals(25, stageInt("paintLevel"));
        assertEquals(1, stageInt("targetCount") - stageInt("taggedCount"));
        quitToMainMenu();
    }

    @Test
    public void theCarAfterTheLastTagOpensTheResultsAndTheNameAndProgressAreSaved() {
        game = GameDriver.startLevel(0);
        assertTrue(GameDriver.holdUntil(RIGHT_AND_FIRE, () -> game.state == 1, 20000));
        assertEquals(2, game.menuType);
        // The row of the new high-score entry, read before the name is typed into it.
        int row = game.currentRow;
        // Phone-keypad entry: two presses of 2 and, after a pause, one press of 3 are expected to
        // give the name BD.
        GameDriver.type(new int[]{'2', '2'});
        GameDriver.sleep(1600);
        GameDriver.press('3');
        assertEquals("BD", GameMidlet.highScores[0][0][row][0]);
        GameDriver.press(GameMidlet.keyLeftSoft);

        // Reloading from the record store proves that the name was saved, not just held in memory.
        GameMidlet.loadHighScores(0, 0);
        assertEquals("BD", GameMidlet.highScores[0][0][row][0]);
        // Clearing the field before reloading proves that level 1 was saved as unlocked.
        GameMidlet.unlockedLevel = 0;
        GameMidlet.loadSettings();
        assertEquals(1, GameMidlet.unlockedLevel);

        goOnToLevel(1);
        quitToMainMenu();
        GameDriver.choose(0);
        GameDriver.waitForScreen(GameMidlet.LEVEL_SELECT);
        Object[][] rows = ((OptionMenu) GameDriver.screen()).items;
        // The third element of a level-select row is 1 when selectable: level two is now open and
        // level three is still locked.
        assertEquals(new Integer(1), rows[1][2]);
        assertEquals(new Integer(0), rows[2][2]);
        GameDriver.press(GameMidlet.keyRightSoft);
        GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
    }

    @Test
    public void losingTheLastLifeEndsInGameOverAndTheMainMenu() {
        game = GameDriver.startLevel(0);
        skipLevel(2);
        goOnToLevel(1);
        // the water right of the start costs a life each time
        assertTrue(GameDriver.holdUntil(RIGHT, () -> game.state == 1, 30000));
        assertEquals(1, game.menuType);
        GameDriver.sleep(200);
        GameDriver.press(GameMidlet.keyLeftSoft);
        GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
    }

    @Test
    public void thePauseMenuContinuesAndRestarts() {
        game = GameDriver.startLevel(0);
        GameDriver.holdUntil(RIGHT, () -> stageInt("paintLevel") == 25, 5000);
        int x = stageInt("posX");
        GameDriver.press(GameMidlet.keyRightSoft);
        GameDriver.waitForScreen(0);
        GameDriver.choose(0);
        // Continuing resumes where play stopped: the position has not moved back and the paint is
        // kept.
        assertTrue(GameDriver.waitUntil(() -> GameDriver.screen() == game && !game.inputPaused, 2000));
        assertTrue(stageInt("posX") >= x);
        assertEquals(25, stageInt("paintLevel"));

        GameDriver.press(GameMidlet.keyRightSoft);
        GameDriver.waitForScreen(0);
        // Restarting resets the paint to 0 and puts the player back left of where the pause
        // happened.
        GameDriver.choose(1);
        assertTrue(GameDriver.waitUntil(() -> GameDriver.screen() == game, 2000));
        assertEquals(0, stageInt("paintLevel"));
        assertTrue(stageInt("posX") < x);
        quitToMainMenu();
    }

    @Test
    public void finishingLevelThreeShowsTheEndScreenAndSavesGameFinished() {
        game = GameDriver.startLevel(0);
        skipLevel(2);
        goOnToLevel(1);
        skipLevel(2);
        goOnToLevel(2);
        // Finishing the last level gives menuType 4, and the left soft key then leads to the end
        // screen.
        skipLevel(4);
        GameDriver.waitForScreen(GameMidlet.GAME_END);
        // Clearing the flag before reloading proves that gameFinished was saved.
        GameMidlet.gameFinished = false;
        GameMidlet.loadSettings();
        assertTrue(GameMidlet.gameFinished);
        GameDriver.press(GameMidlet.keyLeftSoft);
        GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
    }

    @Test
    public void theTagCheatTagsEveryTarget() {
        game = GameDriver.startLevel(0);
        assertFalse(stageInt("taggedCount") == stageInt("targetCount"));
        GameDriver.type(MainCanvas.tagCode);
        // The tag cheat applies at once, so no wait is needed before the check.
        assertEquals(stageInt("targetCount"), stageInt("taggedCount"));
        quitToMainMenu();
    }
}
