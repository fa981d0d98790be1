/*
 * Checks that choosing the main menu's fifth row, EXIT, destroys the MIDlet so it stops being
 * current.
 */
package game;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() {
        GameDriver.start();
        GameDriver.choose(4);
        GameDriver.sleep(500);
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
