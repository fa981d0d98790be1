package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmon.Level;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level's movement rules on the test map /levels/6: ground on row 5, a platform on row 3 over columns 1-2,
 * a wall on rows 3-4 of column 5, the spawn on column 1.
 */
public class LevelTest {

    /**
     * One tile is 1024 position units, so 5 * TILE is row 5.
     */
    private static final int TILE = 1024;

    private Level level;
    /**
     * In these tests keys[1] walks toward the wall on column 5, and keys[2] jumps up to the
     * platform.
     */
    private final boolean[] keys = new boolean[15];
    private long time;

    /** Records what the level reports; the level needs a listener to run. */
    private static final class Listener implements GameListener {
        public void drawOverlay(Graphics g) {
        }

        public void onAction(int code) {
        }

        public void onValueChanged(int id, int idx) {
        }

        public void playSound(int index) {
        }

        public void vibrate() {
        }

        public void addScore(int points) {
        }

        public void levelComplete() {
        }

        public void finish(int type) {
        }

        public int getHudHeight() {
            return 0;
        }
    }

    @BeforeClass
    public static void startGame() {
        // The level reads GameMidlet's statics, such as the texts and screen size, so the MIDlet
        // must be running.
        GameDriver.start();
    }

    @Before
    public void loadTestLevel() {
        // Level 5 loads /levels/6.
        level = new Level(5);
        for (int stage = 0; stage <= 90; stage += 10) {
            level.loadStage(stage);
        }
        level.setListener(new Listener());
        level.reset();
    }

    /** Runs the level for the given time in frames of the given length. */
    private void run(long millis, int frame) {
        // time carries over between calls within a test. Example: run(100, 20) is 5 frames.
        for (long end = time + millis; time < end; time += frame) {
            level.update(keys, time, time + frame);
        }
    }

    private int get(String name) {
        return GameDriver.intField(level, name);
    }

    @Test
    public void thePlayerLandsOnTheGroundAndOnAPlatformReachedFromBelow() {
        run(1000, 10);
        assertEquals(5 * TILE, get("posY"));
        assertFalse(((Boolean) GameDriver.field(level, "airborne")).booleanValue());

        keys[2] = true;
        run(100, 20);
        keys[2] = false;
        run(2000, 20);
        assertEquals(3 * TILE, get("posY"));
        // Landing from the jump must not cost a life.
        assertEquals(5, get("lives"));
    }

    @Test
    public void thePlayerStopsAtAWall() {
        run(500, 20);
        keys[1] = true;
        run(3000, 20);
        assertTrue(get("posX") > 4 * TILE);
        assertTrue(get("posX") < 5 * TILE);
        assertEquals(5 * TILE, get("posY"));
    }

    /** Each HUD image is optional: the lives may be images while the can and tag counters fall back to text. */
    @Test
    public void theHudDrawsLifeImagesWithoutTheCanImages() throws Exception {
        for (String name : new String[]{"lifeFullImage", "lifeEmptyImage"}) {
            Field field = Level.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(level, Image.createImage(4, 4));
        }
        // The test passes as long as render throws nothing.
        level.render(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics(), 0, 0);
    }
}
