package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once in MicroEmulator's Headless mode and drives it by key codes on its MainCanvas.
 */
class GameDriver {

    static synchronized void start() {
        // Headless is started once per JVM, and later tests reuse the running MIDlet. Being
        // synchronized keeps concurrent callers from starting it twice.
        if (GameMidlet.instance == null) {
            Headless.main(new String[]{"--usesystemclassloader", "game.GameMidlet"});
        }
        waitForScreen(GameMidlet.MAIN_MENU);
    }

    static Screen screen() {
        return GameMidlet.canvas == null ? null : GameMidlet.canvas.getScreen();
    }

    static void waitForScreen(int id) {
        // This waits up to 200 × 50 ms, about 10 s, before the assert reports the id it saw.
        for (int i = 0; i < 200 && (screen() == null || screen().index != id); i++) {
            sleep(50);
        }
        assertEquals(id, screen().index);
    }

    static void press(int key) {
        // Keys go straight to the canvas; the 30 ms pause gives the game loop time to take them.
        GameMidlet.canvas.keyPressed(key);
        GameMidlet.canvas.keyReleased(key);
        sleep(30);
    }

    /**
     * Moves the cursor of the current menu down by rows from its first row and fires.
     */
    static void choose(int rows) {
        for (int i = 0; i < rows; i++) {
            press(GameMidlet.keyDown);
        }
        press(GameMidlet.keyFire);
    }

    /**
     * From the main menu, picks the level of the given row in the level select, waits for it to load and starts it.
     */
    static GameScreen startLevel(int row) {
        choose(0);
        waitForScreen(GameMidlet.LEVEL_SELECT);
        choose(row);
        waitForLoadedLevel(row);
        return (GameScreen) screen();
    }

    /**
     * Waits for the loading screen of the level to fill, then starts the level with the action key.
     */
    static void waitForLoadedLevel(int row) {
        // Only world 0 is covered.
        waitForScreen(GameMidlet.levelScreenId(0, row));
        waitUntil(() -> screen() instanceof ProgressScreen && ((ProgressScreen) screen()).progress > 100, 5000);
        press(GameMidlet.keyFire);
        waitUntil(() -> screen() instanceof GameScreen, 5000);
    }

    /**
     * Holds the keys down until the condition holds or the time runs out; true when it held.
     */
    static boolean holdUntil(int[] keys, BooleanSupplier condition, long millis) {
        for (int i = 0; i < keys.length; i++) {
            GameMidlet.canvas.keyPressed(keys[i]);
        }
        boolean held = waitUntil(condition, millis);
        for (int i = 0; i < keys.length; i++) {
            GameMidlet.canvas.keyReleased(keys[i]);
        }
        return held;
    }

    static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // The condition is checked once more, so it counts even if it turns true right at the
        // deadline.
        return condition.getAsBoolean();
    }

    /**
     * Types a key sequence such as a cheat code.
     */
    static void type(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /**
     * Reads a private int field of the game's objects (the Level of a GameScreen, its position and counters).
     */
    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField only looks at the runtime class itself, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
