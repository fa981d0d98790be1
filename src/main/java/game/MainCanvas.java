package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the main loop and forwards input to the active screen.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Screen variables.
     */
    private volatile Screen screen = null;

    /**
     * Rendering variables.
     */
    Image buffer;

    /**
     * State variables.
     */
    private boolean needsInit = true;
    /**
     * When true, the next paint fills the screen white, skips the screen's own drawing and clears
     * the flag, so only that one frame is affected.
     */
    private boolean clearPending = false;
    /**
     * {@code active} whether the main loop updates and repaints.
     */
    private volatile boolean active = true;
    /**
     * Pairs pauseGame with resumeGame, so hide() and reset() run once per hide and show cycle even
     * when either method is called repeatedly.
     */
    private boolean hidden = false;
    /**
     * Once false, the run loop leaves after its current pass and the thread ends; nothing in this
     * class sets it back to true.
     */
    private volatile boolean alive = true;
    /**
     * {@code lastKey} most recent key code.
     */
    private int lastKey = Integer.MAX_VALUE;

    /**
     * Frame counter state.
     * {@code fpsWindowStart} start time of the 5-second sampling window.
     * {@code frameCount} frames accumulated in the current window.
     */
    private long fpsWindowStart;
    private int frameCount = 0;

    /**
     * {@code on-screen command bindings}.
     */
    Command leftCommand;
    Command rightCommand;

    /**
     * Commands of the menus and of a running level, used when {@code GameMidlet.commandMode != 0}.
     */
    Command selectCommand = new Command(StringTable.strings[GameMidlet.TEXT_OK], Command.OK, 1);
    Command backCommand = new Command(StringTable.strings[GameMidlet.TEXT_BACK], Command.BACK, 1);
    /**
     * A BACK command, so commandAction turns it into the same soft-key press as backCommand,
     * according to commandMode.
     */
    Command pauseCommand = new Command(StringTable.strings[GameMidlet.TEXT_PAUSE], Command.BACK, 1);

    /**
     * Key sequences for cheat input; only the first one is tracked in {@code keyPressed}.
     */
    public static final int[] cheatCodeOne = {KEY_STAR, KEY_NUM9, KEY_NUM8, KEY_NUM7, KEY_NUM3, KEY_POUND};
    public static final int[] skipLevelCode = {KEY_STAR, KEY_NUM8, KEY_NUM8, KEY_NUM7, KEY_NUM4, KEY_NUM6, KEY_NUM4, KEY_POUND};
    public static final int[] tagCode = {KEY_STAR, KEY_NUM2, KEY_NUM5, KEY_NUM2, KEY_NUM7, KEY_NUM5, KEY_POUND};
    /**
     * Number of leading keys of cheatCodeOne matched so far, always between 0 and
     * cheatCodeOne.length - 1 after a key is handled.
     */
    int cheatIndex;

    /**
     * Creates Main Canvas.
     */
    public MainCanvas() {
        // Make the canvas the current displayable.
        GameMidlet.display.setCurrent(this);

        // Read the current display size.
        setFullScreenMode(true);
        // Read after full-screen mode is set, so the size covers the whole display; paint reads it
        // again on its first frame to pick up a size that changes after this point.
        GameMidlet.screenWidth = getWidth();
        GameMidlet.screenHeight = getHeight();

        setCommandListener(this);

        // In bufferMode 1 every frame is drawn into this off-screen image and then copied to the
        // display in one drawImage.
        if (GameMidlet.bufferMode == 1) {
            buffer = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        }

        // Start the main game loop.
        new Thread(this).start();
    }

    /**
     * paints Main Canvas.
     *
     * @param g Graphics output in paint().
     */
    protected void paint(final Graphics g) {
        // Same lock as the update in run and the key handlers, so a frame never shows a screen
        // halfway through an update or a key event.
        synchronized (this) {
            try {
                Graphics gr = g;

                if (GameMidlet.bufferMode == 1) {
                    // Without a buffer in bufferMode 1, nothing is drawn for this frame.
                    if (buffer == null) {
                        return;
                    }
                    gr = buffer.getGraphics();
                }

                // Full-screen clear request.
                if (clearPending) {
                    clearPending = false;
                    // Fill with white.
                    gr.setColor(0xFFFFFF);
                    gr.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    return;
                }

                // Initialize rendering on the first frame.
                if (needsInit) {
                    GameMidlet.screenWidth = getWidth();
                    GameMidlet.screenHeight = getHeight();
                    GameMidlet.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    gr.setFont(GameMidlet.font);
                    needsInit = false;
                }

                // Current screen decides what to render.
                if (screen != null) {
                    screen.paint(gr);
                } else {
                    gr.setColor(0x3C3C3C);
                    gr.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                }

                if (GameMidlet.bufferMode == 1) {
                    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception e) {
                // Ignore paint exceptions.
            }
        }
    }

    /**
     * Main game loop: updates and repaints the current screen while active.
     */
    public void run() {
        // Seeding currentTime here makes the first update's previousTime the loop start, so the
        // first time step is small instead of counting from zero.
        GameMidlet.currentTime = System.currentTimeMillis();
        fpsWindowStart = GameMidlet.currentTime;
        frameCount = 0;
        while (alive) {
            if (active) {
                // Get current time.
                GameMidlet.previousTime = GameMidlet.currentTime;
                GameMidlet.currentTime = System.currentTimeMillis();

                // Update the current screen; the key handlers may not switch it meanwhile.
                synchronized (this) {
                    if (screen != null) {
                        try {
                            // Screens get both timestamps and derive their own time step from
                            // them; an exception is printed and the loop keeps running.
                            screen.update(GameMidlet.previousTime, GameMidlet.currentTime);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Render one frame.
                if (screen != null) {
                    // Called outside the synchronized block: paint takes the same lock on the UI
                    // thread, so waiting for it while holding the lock could block both threads.
                    repaint();
                    serviceRepaints();

                    // Pause briefly between frames.
                    try {
                        // The short sleep yields the processor to the UI thread and keeps the loop
                        // below 100 passes per second.
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                }

                // Reset the 5-second frame counting window.
                frameCount++;
                // Example: a window started at 1000 ms is reset at 6001 ms, the first time the gap
                // exceeds 5000 ms.
                if (GameMidlet.currentTime - fpsWindowStart > 5000) {
                    fpsWindowStart = GameMidlet.currentTime;
                    frameCount = 0;
                }
            } else {
                // Wait while the app is paused.
                GameMidlet.sleep(500);
            }
        }
    }

    /**
     * Handles key-pressed input for the current screen.
     * Routes key presses to the current screen.
     *
     * @param keyCode raw key code pressed by the player
     */
    protected void keyPressed(final int keyCode) {
        synchronized (this) {
            // Track cheat-code input before forwarding.
            if (cheatIndex < cheatCodeOne.length && keyCode == cheatCodeOne[cheatIndex]) {
                cheatIndex++;

                // Completing the sequence only wraps the count back to 0 here.
                if (cheatIndex == cheatCodeOne.length) {
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }

            lastKey = keyCode;

            // Forward the key event to the current screen.
            if (screen != null) {
                screen.keyPressed(lastKey);
            }
        }
    }

    /**
     * Handles key-released input for the current screen.
     *
     * @param keyCode raw key code released by the player
     */
    protected void keyReleased(final int keyCode) {
        synchronized (this) {
            lastKey = keyCode;

            // Forward the release event to the current screen.
            if (screen != null) {
                screen.keyReleased(lastKey);
            }
        }
    }

    /**
     * Handles key-repeated input for the current screen.
     *
     * @param keyCode raw key code repeated by the player
     */
    protected void keyRepeated(final int keyCode) {
        // Repeats are only recorded and never forwarded, so screens see a held key as a single
        // press.
        synchronized (this) {
            lastKey = keyCode;
        }
    }

    /**
     * Handles command-action input for the current screen.
     *
     * @param c command triggered by the player
     * @param d displayable the command came from
     */
    public void commandAction(final Command c, final Displayable d) {
        synchronized (this) {
            // Map commands back onto the matching soft-key code.
            if (screen != null) {
                // Mode 1 maps OK to the left soft key and BACK to the right one, mode 2 swaps
                // them, and mode 0 forwards nothing, so screens handle commands and soft keys with
                // one code path.
                if (GameMidlet.commandMode == 1) {
                    if (c.getCommandType() == Command.OK) {
                        screen.keyPressed(GameMidlet.keyLeftSoft);
                    }
                    if (c.getCommandType() == Command.BACK) {
                        screen.keyPressed(GameMidlet.keyRightSoft);
                    }
                } else if (GameMidlet.commandMode == 2) {
                    if (c.getCommandType() == Command.OK) {
                        screen.keyPressed(GameMidlet.keyRightSoft);
                    }
                    if (c.getCommandType() == Command.BACK) {
                        screen.keyPressed(GameMidlet.keyLeftSoft);
                    }
                }
            }

            // Exit through the MIDlet reference.
            if (c.getCommandType() == Command.STOP) {
                GameMidlet.instance.notifyDestroyed();
            }
        }
    }

    /**
     * Suspends the app when it is hidden or leaves the foreground.
     */
    public void pauseGame() {
        // Hide the active screen before the loop stops.
        if (!hidden) {
            // Repeated calls hide the screen only once, while music is stopped on every call.
            hidden = true;
            if (screen != null) {
                screen.hide();
            }
        }

        // Prevent the loop from running while paused.
        active = false;

        GameMidlet.stopMusic();
    }

    /**
     * Resumes the app when it returns to the foreground.
     */
    public void resumeGame() {
        // reset() runs only after a matching pause, so a showNotify without a preceding hideNotify
        // leaves the screen untouched.
        if (hidden) {
            hidden = false;
            if (screen != null) {
                screen.reset();
            }
        }

        active = true;
    }

    protected void hideNotify() {
        pauseGame();
    }

    protected void showNotify() {
        resumeGame();
    }

    /**
     * Changes the active screen and triggers its layout step.
     *
     * @param s new screen
     */
    public void setScreen(final Screen s) {
        // Ignore empty screen requests.
        if (s == null) {
            return;
        }

        // Release the current screen before switching.
        if (screen != null) {
            // The old screen is released and dropped before the collector runs, so its images can
            // be reclaimed before the new screen loads its own. While screen is null, paint fills
            // grey and run skips update and repaint.
            screen.release();
        }
        screen = null;

        // Ask the VM to reclaim unused memory.
        System.gc();

        // Prepare the new screen and its soft-key bindings.
        try {
            if (s != null) {
                // layout runs before the screen is installed, so it is never painted or updated
                // without a layout. If anything here throws, the exception is printed and the
                // screen is still installed.
                s.layout();

                // Remove the previous screen's commands.
                if (GameMidlet.commandMode != 0) {
                    if (leftCommand != null) {
                        this.removeCommand(leftCommand);
                    }
                    if (rightCommand != null) {
                        this.removeCommand(rightCommand);
                    }
                }

                // Register the new screen's commands.
                if (GameMidlet.commandMode != 0) {
                    // These fields only record what to remove at the next switch, so it does not
                    // matter which command ends up in which field.
                    leftCommand = s.getRightCommand();
                    rightCommand = s.getLeftCommand();

                    // Bind commands if the screen provides them.
                    if (leftCommand != null) {
                        this.addCommand(leftCommand);
                    }
                    if (rightCommand != null) {
                        this.addCommand(rightCommand);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } ;

        // Apply the new screen.
        screen = s;
    }

    /**
     * Shows the pause command while a level runs, when soft keys arrive as commands.
     */
    public void updateCommands() {
        // Call after inGame changes. In MIDP, adding a command that is already present has no
        // effect, and removing an absent one does nothing.
        if (GameMidlet.commandMode != 0) {
            if (GameMidlet.inGame) {
                addCommand(pauseCommand);
            } else {
                removeCommand(pauseCommand);
            }
        }
    }

    /**
     * Returns the active screen.
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * Stops the main loop.
     */
    public void stopLoop() {
        // The loop stops after its current pass; this call does not wait for the thread to end.
        alive = false;
    }
}
