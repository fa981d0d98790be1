package game;

import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once in MicroEmulator's Headless mode and drives it by key codes on its MainCanvas.
 */
class GameDriver {

    static synchronized void start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[]{"--usesystemclassloader", "game.GameMidlet"});
        }
        waitForScreen(GameMidlet.MAIN_MENU);
    }

    static Screen screen() {
        return GameMidlet.canvas == null ? null : GameMidlet.canvas.getScreen();
    }

    static void waitForScreen(int id) {
        for (int i = 0; i < 200 && (screen() == null || screen().index != id); i++) {
            sleep(50);
        }
        assertEquals(id, screen().index);
    }

    static void press(int key) {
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

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
