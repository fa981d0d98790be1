/*
 * Drives the real game through its menus via GameDriver. The tests check that the first main-menu
 * row reads Play, that the Options, Help and About rows open their screens with the right soft key
 * returning, and that turning sound off is saved. All tests share one running MIDlet, so each one
 * must end back at the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void startsAtTheMainMenu() {
        assertTrue(GameDriver.screen() instanceof OptionMenu);
        assertEquals("Play", ((OptionMenu) GameDriver.screen()).items[0][1]);
    }

    @Test
    public void optionsHelpAndAboutOpenAndTheBackKeyReturns() {
        int[] screens = {GameMidlet.OPTIONS, GameMidlet.HELP, GameMidlet.ABOUT};
        for (int row = 1; row <= 3; row++) {
            GameDriver.choose(row);
            GameDriver.waitForScreen(screens[row - 1]);
            GameDriver.press(GameMidlet.keyRightSoft);
            GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
        }
    }

    @Test
    public void soundOffIsSavedAndReadBackAtStart() {
        GameDriver.choose(1);
        GameDriver.waitForScreen(GameMidlet.OPTIONS);
        // Firing on the first Options row turns sound off, and a second fire below turns it back
        // on.
        GameDriver.press(GameMidlet.keyFire);
        assertFalse(GameMidlet.soundEnabled);

        // Setting the flag first proves that loadSettings read the saved false instead of keeping
        // the old value.
        GameMidlet.soundEnabled = true;
        GameMidlet.loadSettings();
        assertFalse(GameMidlet.soundEnabled);
        assertFalse(GameMidlet.musicOn);

        GameDriver.press(GameMidlet.keyFire);
        GameMidlet.loadSettings();
        assertTrue(GameMidlet.soundEnabled);
        GameDriver.press(GameMidlet.keyRightSoft);
        GameDriver.waitForScreen(GameMidlet.MAIN_MENU);
    }
}
