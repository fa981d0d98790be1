package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Message screen - scrollable message text
public final class MessageScreen extends Screen {
    // constants

    static int scrollSpeed = 200;          // scroll speed (pixels/sec)
    public static int padding = 4;       // text left padding offset & envelope padding
    public static int lineGap = 2;       // gap between text lines
    public static int barWidth = 6;       // scrollbar drawing width
    static int gaugeHeight = 6;       // loading progress bar drawing height
    public static int gaugeBorder = 1;       // loading progress bar drawing border

    private boolean[] scrollKeys = new boolean[2];  // up & down scroll key presses

    String topImageName;         // image name of the label above the softkeys (can be null)
    String backgroundImageName;      // image name of the background (can be null)
    String header;          // header text
    MenuListener listener;      // menu event listener
    Image leftIcon;       // icon for left softkey
    Image rightIcon;       // icon for right softkey
    int leftAction;     // left softkey event code
    int rightAction;    // right softkey event code
    int progressStep;       // progress step per update (0 = no progress bar)
    Command leftCommand, rightCommand;

    String[] lines;           // message lines list
    int textWidth, lineWidth;  // text box and wrapped text width
    int contentHeight;           // wrapped text height
    int panelHeight;              // text box height
    int visibleHeight;           // visible text height
    int maxHeight = -1; // maximal text box height (-1 default ie. not used)


    Image topImage, backgroundImage; // label and background images
    int scrollOffset;    // current vertical scroll position (pixels)
    int progress;

    //
    // Creates message screen
    public MessageScreen(int id, MenuListener listener, String topImageName, String backgroundImageName, String header, String text, int progressStep,
            Image leftIcon, int leftAction, Image rightIcon, int rightAction, Command leftCommand, Command rightCommand) {
        super(id);

        // These sizes are static, so each new instance overwrites them for every message screen.
        // Other graphicsLevel values keep the current ones.
        switch (GameMidlet.graphicsLevel) {
            case 0:
                gaugeBorder = 0;
                padding = 2;
                barWidth = 2;
                scrollSpeed = 100;
                lineGap = 0;
                gaugeHeight = 2;
                break;
            case 1:
                gaugeBorder = 1;
                padding = 4;
                barWidth = 6;
                scrollSpeed = 200;
                lineGap = 1;
                gaugeHeight = 6;
                break;
            case 2:
                gaugeBorder = 2;
                padding = 6;
                barWidth = 10;
                scrollSpeed = 300;
                lineGap = 2;
                gaugeHeight = 10;
                break;
        }

        this.listener = listener;
        this.topImageName = topImageName;
        this.backgroundImageName = backgroundImageName;
        this.header = header;

        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        this.progressStep = progressStep;

        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;

        // compute text box dimensions
        textWidth = GameMidlet.screenWidth - 3 * padding - barWidth;
        lineWidth = textWidth - 2 * padding;

        // setup message
        setText(text);
    }

    public final void setMaxHeight(int aHeight) {
        maxHeight = aHeight;
    }

    /**
     * Only rewraps the text; the scroll offset is reset in layout. Example: 5 lines, font height
     * 12, gap 1 gives 65.
     */
    public final void setText(String text) {
        // wrap text and get display dimensions
        lines = GameMidlet.wrapText(text, lineWidth);
        contentHeight = lines.length * (GameMidlet.getFontHeight() + lineGap);
    }

    public final Command getLeftCommand() {
        return rightCommand;
    }

    public final Command getRightCommand() {
        return leftCommand;
    }

    // Lays out the list
    public final void layout() {
        // reset the list box
        for (int idx = 0; idx < 2; idx++) {
            scrollKeys[idx] = false;
        }

        progress = 0; // progress bar value


        // prepare images
        topImage = null;
        if (topImageName != null) {
            topImage = GameMidlet.loadImage(topImageName);
        }

        backgroundImage = null;
        if (backgroundImageName != null) {
            backgroundImage = GameMidlet.loadImage(backgroundImageName);
        }

        scrollOffset = 0; // initialize scroller

        // box layout for the list
        int top = padding;
        if (header != null) {
            top += GameMidlet.getFontHeight() + padding;
        }  // small top offset
        top += padding * 2;

        panelHeight = GameMidlet.screenHeight - top; // scrollbox height
        if (leftIcon != null || rightIcon != null) {
            // The top image only reserves space when at least one softkey icon is shown.
            panelHeight -= GameMidlet.softKeyBarHeight + padding;
            if (topImage != null) {
                panelHeight -= topImage.getHeight() + padding;
            }
        }
        // set height to max, if set
        if (maxHeight > 0 && maxHeight < panelHeight) {
            panelHeight = maxHeight;
        }

        visibleHeight = panelHeight - 2 * padding;

        // check heights
        if (panelHeight < 0) {
            panelHeight = 1;
        }
        if (visibleHeight < 0) {
            visibleHeight = 1;
        }

    }

    // Releases layouted data
    public final void release() {
        topImage = null;
        backgroundImage = null;

    }

    // Updates (scrolls) the list
    public final void update(long t1, long t2) {
        // Scrolling only moves when time has advanced.
        int dt = (int) (t2 - t1);


        // update scroll offset state
        if (dt > 0) {
            int d;

            // Zero when the text fits, which pins the offset at 0.
            int scrollMax = contentHeight - visibleHeight;
            if (scrollMax < 0) {
                scrollMax = 0;  // validate max scroll offset
            }

            // checks each scroll key and updates scroll offset
            if (scrollKeys[0]) {
                // Example: 200 px/s over 30 ms scrolls 6 px; short updates still move at least 1
                // px.
                d = scrollSpeed * dt / 1000;  // scroll amount
                if (d < 1) {
                    d = 1;
                }
                scrollOffset -= d;
            }
            if (scrollKeys[1]) {
                d = scrollSpeed * dt / 1000;
                if (d < 1) {
                    d = 1;
                }
                scrollOffset += d;
            }

            // limit scrolling within bounds
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }
        }


        // The listener gets the value before the step is added, and calls stop once progress
        // passes 100. Example: step 30 reports 0, 30, 60, 90 and ends at 120.
        if (progressStep > 0 && progress <= 100) {
            if (listener != null) {
                listener.onAction(progress);
            }
            progress += progressStep;
        }

    }

    // Paints the list
    public final void paint(Graphics gc) {
        int aPaintRectX0 = padding;
        int aPaintRectY0 = padding;

        // clear background
        gc.setColor(0x3C3C3C);
        gc.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        // draw background image
        if (backgroundImage != null) {
            gc.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // draw the header
        if (header != null) {
            // With a header, this becomes the header's baseline, and the box starts below it.
            aPaintRectY0 = GameMidlet.getFontHeight() + padding;
            GameMidlet.drawText(gc, header, aPaintRectX0, aPaintRectY0, (Graphics.LEFT | Graphics.BOTTOM));
        }

        // draw softkey area
        if (leftIcon != null || rightIcon != null) {
            // bar drawing
            gc.setColor(0x000000);
            gc.fillRect(0, GameMidlet.screenHeight - GameMidlet.softKeyBarHeight, GameMidlet.screenWidth, GameMidlet.softKeyBarHeight);
            int lineX0 = padding + (leftIcon != null ? leftIcon.getWidth() : 0) + padding;
            int lineX1 = GameMidlet.screenWidth - (padding + (rightIcon != null ? rightIcon.getWidth() : 0) + padding);
            // Middle of the softkey bar: a 2-pixel line between two darker lines inset by 2.
            int y = GameMidlet.screenHeight - (GameMidlet.softKeyBarHeight >> 1);
            gc.setColor(0x2A271D);
            gc.drawLine(lineX0, y, lineX1, y);
            gc.drawLine(lineX0, y + 1, lineX1, y + 1);
            gc.setColor(0x16150F);
            gc.drawLine(lineX0 + 2, y - 1, lineX1 - 2, y - 1);
            gc.drawLine(lineX0 + 2, y + 2, lineX1 - 2, y + 2);
        }

        // draw image above the softkey area
        if (topImage != null) {
            gc.drawImage(topImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight - GameMidlet.softKeyBarHeight - padding, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // create message contents
        int aPaintRectY = aPaintRectY0 + padding * 2;

        int aPaintRectDX = textWidth;
        int aPaintRectDY = panelHeight;

        // With no scrollbar, the box widens to the full width minus padding on both sides.
        if (contentHeight < visibleHeight) {
            aPaintRectDX = GameMidlet.screenWidth - 2 * padding;
        }
        // draw the list borders
        gc.setColor(0xD25C1E);
        // Outer rounded fill, a 1-pixel outline and an inner fill form the border.
        gc.fillRoundRect(
                aPaintRectX0, aPaintRectY,
                aPaintRectDX, aPaintRectDY, 3, 3);
        gc.setColor(0xF7C618);
        gc.drawRect(
                aPaintRectX0 + 1, aPaintRectY + 1,
                aPaintRectDX - 3, aPaintRectDY - 3);
        gc.setColor(0xEBC439);
        gc.fillRect(
                aPaintRectX0 + 2, aPaintRectY + 2,
                aPaintRectDX - 4, aPaintRectDY - 4);

        // content drawing position offset
        aPaintRectY0 = aPaintRectY + padding;

        // clipping contents
        gc.setClip(0, aPaintRectY0, GameMidlet.screenWidth, visibleHeight);

        // draw the visible text
        int color = 0x5D5C5C; // grey text
        gc.setColor(color);
        int x = padding * 2;

        // A widened box is p + barWidth wider, so the text shifts by half of that to stay centred.
        if (contentHeight < visibleHeight) {
            x += (padding + barWidth) / 2;
        }
        for (int i = 0; i < lines.length; i++) {
            int y = aPaintRectY0 + i * (GameMidlet.getFontHeight() + lineGap) - scrollOffset;

            // draw visible lines only
            if (y + (GameMidlet.getFontHeight() + lineGap) >= aPaintRectY0 && y - (GameMidlet.getFontHeight() + lineGap) <= aPaintRectY0 + visibleHeight) {
                GameMidlet.drawText(gc, lines[i], x + lineWidth / 2, y, color,
                        (Graphics.TOP | Graphics.HCENTER));
            }
        }
        gc.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        // draw scroll bar
        int scrollMax = contentHeight - visibleHeight;
        if (scrollMax < 0) {
            scrollMax = 0;
        }
        if (contentHeight >= visibleHeight) {
            GameMidlet.drawScrollBar(gc,
                    padding * 2 + textWidth, aPaintRectY0 - padding,
                    contentHeight, scrollMax > 0 ? scrollOffset * 1024 / scrollMax : 0, barWidth, panelHeight);
        }

        if (progressStep > 0) { // draw the loading progress
            int nx, ny;
            // set bar size and position
            int pbarheight = gaugeHeight + gaugeBorder * 2 + 1;
            aPaintRectDX = GameMidlet.screenWidth - 2 * (2);

            if (progress <= 100) { //draw frame for the bar
                gc.setColor(0xD25C1E);
                gc.fillRoundRect(2, GameMidlet.screenHeight - 2 - pbarheight, aPaintRectDX + 1, pbarheight, 3, 3);
                gc.setColor(0xF7C618);
                gc.drawRect(3, GameMidlet.screenHeight - 2 - pbarheight + 1, aPaintRectDX - 2, pbarheight - 3);
                gc.setColor(0xEBC439);
                gc.fillRect(4, GameMidlet.screenHeight - 2 - pbarheight + 2, aPaintRectDX - 3, pbarheight - 4);
                //draw actual progress according to value
                gc.setColor(0xB02222);

                int pbarwidth = GameMidlet.screenWidth - 2 * (2 + gaugeBorder) - 1;
                //check for sane value
                if ((pbarwidth * progress / 100) <= pbarwidth) {
                    // Example: width 176 at level 1 gives 169; progress 50 fills 84.
                    pbarwidth = pbarwidth * progress / 100;
                }
                gc.fillRect(2 + gaugeBorder + 1, GameMidlet.screenHeight - 2 - pbarheight + gaugeBorder + 1, pbarwidth, gaugeHeight - 1);
                //add some colour lines for "more graphic" feeling
                if (pbarwidth > 0) {
                    nx = 2 + gaugeBorder + 1;
                    int nxe = nx + gaugeBorder;
                    // Highlight lines on every second row, starting just inside the border.
                    pbarwidth -= 2 * gaugeBorder + 1;
                    gc.setColor(0xF62222);
                    ny = GameMidlet.screenHeight - 2 - pbarheight + gaugeBorder + 2;
                    int nye = ny + gaugeHeight - 2;
                    for (int i = ny; i < nye; i += 2) {
                        gc.drawLine(nxe, i, nxe + pbarwidth, i);
                    }
                }
            } // end if (progress <= 100)
        }// end if (progressStep > 0)

        // draw softkeys
        if (progressStep <= 0 || (progressStep > 0 && progress >= 100)) {
            if (leftIcon != null) {
                gc.drawImage(leftIcon, padding,
                        GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }

            if (rightIcon != null) {
                gc.drawImage(rightIcon, GameMidlet.screenWidth - padding,
                        GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        // paint the overlay screen
        if (listener != null) {
            listener.drawOverlay(gc);
        }


    }

    // Handles key press events
    public final void keyPressed(int key) {

        // process keyboard input
        pressKey(key);

        if (progressStep <= 0 || (progressStep > 0 && progress >= 100)) {
            if (key == GameMidlet.keyLeftSoft || key == GameMidlet.keyFire) {// softkey1
                // A missing icon or action -1 disables the softkey.
                if (leftIcon != null && leftAction != -1) {
                    if (listener != null) {
                        // fire left event
                        listener.onValueChanged(leftAction, 0);
                    }

                }
            }

            if (key == GameMidlet.keyRightSoft) {// softkey2
                if (rightIcon != null && rightAction != -1) {
                    if (listener != null) {
                        // fire right event
                        listener.onValueChanged(rightAction, 0);
                    }
                }
            }
        }
    }

    // Changes key state of the scroller when key press state is changed.
    public final void keyReleased(int key) {
        int keyIndex = 0;

        // update key state ('2' and '8' also scroll)
        if (key == Canvas.KEY_NUM2 || key == GameMidlet.keyUp) {
            keyIndex = 0;
        } else if (key == Canvas.KEY_NUM8 || key == GameMidlet.keyDown) {
            keyIndex = 1;
        } else {
            return;
        }
        scrollKeys[keyIndex] = false;

    }

    // Set key state of the scroller to "up" or "down".
    private void pressKey(int key) {
        int keyIndex = 0;
        if (contentHeight > visibleHeight) {
            // update key state ('2' and '8' also scroll)
            if (key == Canvas.KEY_NUM2 || key == GameMidlet.keyUp) {
                keyIndex = 0;
            } else if (key == Canvas.KEY_NUM8 || key == GameMidlet.keyDown) {
                keyIndex = 1;
            } else {
                return;
            }
            scrollKeys[keyIndex] = true;
        }

    }

    public final void reset() {
        // reset the list box
        for (int idx = 0; idx < 2; idx++) {
            scrollKeys[idx] = false;
        }

    }
}
