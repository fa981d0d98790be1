package game;

import javax.microedition.lcdui.Graphics;

/**
 * Receives events from menu screens.
 */
public interface MenuListener {

    /**
     * Draws additional content onto the given graphics context.
     */
    public abstract void drawOverlay(final Graphics g);

    /**
     * Handles an action code.
     */
    public abstract void onAction(final int code);

    /**
     * Handles activation of an entry or a change of its option index.
     */
    public abstract void onValueChanged(final int id, final int idx);
}
