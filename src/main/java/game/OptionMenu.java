package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list menu screen with selectable rows and cycling option values.
 */
public final class OptionMenu extends Screen {

    /**
     * Row layout of {@code items}: [0] Integer id, [1] String label, [2] Integer selectable flag (1 = selectable),
     * optional [3] Vector of option labels and [4] Integer index of the current option.
     */

    Image backgroundIcon;
    Image leftSoftIcon;
    Image rightSoftIcon;
    Command leftCommand;
    Command rightCommand;
    Image bottomIcon;
    Image topIcon;
    /** Spacing unit chosen from the device size class. */
    static int gap = 0;
    /** Horizontal padding of the row text inside its bar. */
    static int textInset = 0;
    int leftKey;
    int rightKey;
    /** Width of the row bars. */
    int rowWidth;
    /** Visible height available for the rows. */
    int listHeight;
    Object[][] items;
    MenuListener listener;
    /**
     * Index into items; it stays at 0 when no row is selectable.
     */
    int selected;
    /**
     * Pixel offset of the visible window into the stacked rows; it stays 0 unless the list
     * scrolls.
     */
    int scrollY;
    private long startTime;
    /**
     * Becomes 1 once the slide-in has finished and stays 1 until the next layout.
     */
    private int slideDone;
    /**
     * Fixed-point fraction of the slide-in, from 0 (rows off-screen) to 1024 (rows in place).
     */
    private int slideProgress;
    /** Extra horizontal offset per row used by the slide-in animation. */
    int lineStep;
    int alignment;
    String backgroundIconPath;
    String bottomIconPath;
    String topIconPath;
    String title;

    /**
     * Creates a menu screen with the supplied layout and row data.
     *
     * @param id screen identifier passed to the base screen
     * @param listener callback receiving row activations and option changes
     * @param bgIcon background image drawn behind the menu (can be null)
     * @param bgIconPath resource path of the background image loaded on layout (can be null)
     * @param bottomIconPath resource path of the image anchored at the bottom centre (can be null)
     * @param topIconPath resource path of the image anchored at the top centre (can be null)
     * @param title optional title bar text
     * @param alignment row alignment; 0 for left, anything else for right
     * @param leftIconAction left soft-key image (can be null)
     * @param leftKey action code sent when the left soft key is pressed, -1 for none
     * @param rightIconAction right soft-key image (can be null)
     * @param rightKey action code sent when the right soft key is pressed, -1 for none
     * @param leftCommand command returned from {@code getRightCommand()}
     * @param rightCommand command returned from {@code getLeftCommand()}
     * @param items row definitions for this menu
     */
    public OptionMenu(final int id, final MenuListener listener, final Image bgIcon, final String bgIconPath, final String bottomIconPath, final String topIconPath, final String title, final int alignment, final Image leftIconAction, final int leftKey, final Image rightIconAction, final int rightKey, final Command leftCommand, final Command rightCommand, final Object[][] items) {
        super(id);
        this.listener = listener;
        backgroundIcon = bgIcon;
        backgroundIconPath = bgIconPath;
        this.bottomIconPath = bottomIconPath;
        this.topIconPath = topIconPath;
        this.items = items;
        this.alignment = alignment;
        this.title = title;
        leftSoftIcon = leftIconAction;
        rightSoftIcon = rightIconAction;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        listHeight = 0;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;

        switch (GameMidlet.graphicsLevel) {
            case 0:
                gap = 2;
                textInset = 4;
                break;
            case 1:
                gap = 3;
                textInset = 6;
                break;
            case 2:
                gap = 5;
                textInset = 10;
                break;
            default:
                break;
        }

        // Example: a 240-pixel-wide screen gives 24 pixels of extra slide distance per row.
        lineStep = GameMidlet.screenWidth / 10;
        if (lineStep < 0) {
            lineStep = 1;
        }
        totalHeight();
        // Must follow the switch above, because computeRowWidth uses textInset.
        rowWidth = computeRowWidth();
    }

    /**
     * Called when the screen becomes visible again; the menu keeps its state.
     */
    @Override
    public final void reset() {
    }

    /**
     * Returns the command used by the left soft key.
     *
     * @return the right command passed to the constructor
     */
    @Override
    public final Command getLeftCommand() {
        return rightCommand;
    }

    /**
     * Returns the command used by the right soft key.
     *
     * @return the left command passed to the constructor
     */
    @Override
    public final Command getRightCommand() {
        return leftCommand;
    }

    /**
     * Total content height in pixels (all rows stacked with inter-row gaps).
     *
     * @return total pixel height of the menu content
     */
    private int totalHeight() {
        if (items.length > 0) {
            // Example: 5 rows, font height 16 and gap 3 give 5 * 16 + 4 * 3 = 92.
            return items.length * GameMidlet.getFontHeight() + ((items.length - 1) * gap);
        }
        return 0;
    }

    // Widest row plus padding, at least four fifths of the screen width and at most the screen width.
    private int computeRowWidth() {
        // Example: on a 240-pixel screen the minimum is 192; a row that needs 250 is clamped to
        // 240.
        int width = GameMidlet.screenWidth * 4 / 5;
        for (int i = 0; i < items.length; i++) {
            int need = itemWidth(i) + 2 * textInset;
            if (need > width) {
                width = need;
            }
        }
        if (width > GameMidlet.screenWidth) {
            width = GameMidlet.screenWidth;
        }
        return width;
    }

    private boolean hasOptions(final int menuIndex) {
        // A row has options only when slot [3] exists and is not null; such a row must also hold
        // an Integer index in slot [4].
        if (items[menuIndex].length > 3 && items[menuIndex][3] != null) {
            return true;
        }
        return false;
    }

    private int itemWidth(final int menuIndex) {
        if (hasOptions(menuIndex)) {
            int valueWidth = 0;
            Vector options = (Vector) items[menuIndex][3];
            for (Enumeration e = options.elements(); e.hasMoreElements();) {
                String option = (String) e.nextElement();
                int width = GameMidlet.stringWidth(option);
                if (width > valueWidth) {
                    valueWidth = width;
                }
            }
            // Reserves room for the widest option, so the bar keeps its width while the value
            // cycles; "[] " stands in for the " [" and "]" added in paint.
            return GameMidlet.stringWidth((String) items[menuIndex][1]) + GameMidlet.stringWidth("[] ") + valueWidth;
        }
        return GameMidlet.stringWidth((String) items[menuIndex][1]);
    }

    /**
     * Loads the images and prepares layout measurements.
     */
    @Override
    public final void layout() {
        bottomIcon = null;
        topIcon = null;
        if (backgroundIconPath != null) {
            backgroundIcon = null;
            backgroundIcon = GameMidlet.loadImage(backgroundIconPath);
        }

        if (bottomIconPath != null) {
            bottomIcon = GameMidlet.loadImage(bottomIconPath);
        }

        if (topIconPath != null) {
            topIcon = GameMidlet.loadImage(topIconPath);
        }
        int topHeight = gap;
        if (title != null) {
            topHeight = GameMidlet.getFontHeight() + gap;
        }
        if (topIcon != null) {
            topHeight = Math.max(topHeight, topIcon.getHeight());
        }
        int softH = 0;

        if (leftSoftIcon != null || rightSoftIcon != null) {
            softH += GameMidlet.softKeyBarHeight;
        }

        // Example: a 320-pixel screen with a 20-pixel soft-key bar and a 19-pixel title band
        // leaves 281 pixels before the bottom image is subtracted.
        listHeight = GameMidlet.screenHeight - softH - topHeight;
        listHeight -= bottomIcon != null ? bottomIcon.getHeight() : 0;

        // A negative height falls back to one row pitch, so the list area is never negative.
        if (listHeight < 0) {
            listHeight = GameMidlet.getFontHeight() + gap;
        }

        // Scroll and selection are reset on every layout, so showing the menu again starts at the
        // first selectable row.
        scrollY = 0;

        // Default selection: first row with selectable = 1 (or 0 if none).
        selected = findDefault();

        // Reserve room for the scroll arrows and scroll the selected row into view.
        if (needsScroll()) {
            // The arrows are drawn above and below the list, so their heights come out of the list
            // area before the selected row is scrolled into view.
            listHeight -= GameMidlet.arrowUp.getHeight() + GameMidlet.arrowDown.getHeight();
            scrollToSelected();
        }

        // Uses the loop's clock, so elapsed in update is measured on the same time base as its now
        // argument.
        startTime = GameMidlet.currentTime;
        if (GameMidlet.transitionEffects > 0) {
            slideDone = 0;
            slideProgress = 0;
        } else {
            slideDone = 1;
            slideProgress = 1024;
        }
    }

    /**
     * Releases the images of this screen.
     */
    @Override
    public final void release() {
        backgroundIcon = null;
        bottomIcon = null;
        topIcon = null;
    }

    /**
     * Advances the slide-in animation; progress runs from 0 to 1024 over 600 ms.
     *
     * @param last previous frame timestamp in milliseconds
     * @param now current frame timestamp in milliseconds
     */
    @Override
    public final void update(final long last, final long now) {
        // Example: 300 ms after layout the progress is 300 * 1024 / 600 = 512.
        int elapsed = (int) (now - startTime);

        if ((slideDone != 1) && elapsed >= 600) {
            slideDone = 1;
        }

        slideProgress = (slideDone == 1) ? 1024 : (elapsed * 1024 / 600);
        // Guards against a now earlier than startTime.
        if (slideProgress < 0) {
            slideProgress = 0;
        }
    }

    /**
     * Draws the complete screen.
     *
     * @param g graphics context to draw into
     */
    @Override
    public final void paint(final Graphics g) {
        // Extra slide distance of the first row. Each later row gets lineStep less, so the first
        // row starts farthest out and settles first, and the last row settles only as boxX reaches
        // 0.
        int lineMax = 0;
        if (items.length > 0) {
            lineMax = (items.length - 1) * lineStep;
        }
        int maxWidth = rowWidth + lineMax;
        // Example: 3 rows, lineStep 24 and rowWidth 192 give maxWidth 240; at progress 512, boxX
        // is 120 and the row offsets are 72, 96 and 120.
        int boxX = maxWidth * (1024 - slideProgress) / 1024;
        int boxY = 0;
        int centreX = GameMidlet.screenWidth >> 1;
        int pitch = GameMidlet.getFontHeight() + gap;
        int topHeight = gap;

        // Half the gap, used to inset the row text from the bar top and the cursor from the screen
        // edge.
        int panelStroke = (gap >> 1);

        g.setColor(0x3C3C3C);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        if (backgroundIcon != null) {
            g.drawImage(backgroundIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (topIcon != null) {
            // Together with the title step, this gives the same topHeight as layout, so the rows
            // start where listHeight was measured from.
            topHeight = Math.max(gap, topIcon.getHeight());
            g.drawImage(topIcon, centreX, 0, Graphics.HCENTER | Graphics.TOP);
        }

        // Title
        if (title != null) {
            topHeight = Math.max(GameMidlet.getFontHeight() + gap, topHeight);

            int rctHeight = topHeight - 1;
            if (rctHeight < 1) {
                rctHeight = 1;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, GameMidlet.screenWidth, rctHeight);
            GameMidlet.drawText(g, title, gap, topHeight, Graphics.LEFT | Graphics.BOTTOM);
        }

        int softH = GameMidlet.softKeyBarHeight;

        // Soft keys
        if (leftSoftIcon != null || rightSoftIcon != null) {
            // Solid dark background band.
            g.setColor(0);
            g.fillRect(0, (GameMidlet.screenHeight - softH), GameMidlet.screenWidth, softH);

            // Separator line between the soft-key images.
            int sepLeft = gap + (leftSoftIcon != null ? leftSoftIcon.getWidth() : 0) + gap;
            int sepRight = GameMidlet.screenWidth - (gap + (rightSoftIcon != null ? rightSoftIcon.getWidth() : 0) + gap);
            int sepY = GameMidlet.screenHeight - (softH >> 1);
            g.setColor(0x2A271D);
            g.drawLine(sepLeft, sepY, sepRight, sepY);
            g.drawLine(sepLeft, sepY + 1, sepRight, sepY + 1);

            // Darker edge lines above and below the separator.
            g.setColor(0x16150F);
            g.drawLine(sepLeft + 2, sepY - 1, sepRight - 2, sepY - 1);
            g.drawLine(sepLeft + 2, sepY + 2, sepRight - 2, sepY + 2);
        }

        if (bottomIcon != null) {
            g.drawImage(bottomIcon, centreX, GameMidlet.screenHeight - softH, Graphics.HCENTER | Graphics.BOTTOM);
        }

        int cy = topHeight;

        if (needsScroll()) {
            g.drawImage((canScrollUp() ? GameMidlet.arrowUp : GameMidlet.arrowUpOff), centreX, cy, Graphics.HCENTER | Graphics.TOP);
            // The down arrow sits just below the list area, whose height already excludes both
            // arrows.
            g.drawImage((canScrollDown() ? GameMidlet.arrowDown : GameMidlet.arrowDownOff), centreX, cy + GameMidlet.arrowUp.getHeight() + listHeight, Graphics.HCENTER | Graphics.TOP);
            cy += GameMidlet.arrowUp.getHeight();
            // The clip keeps scrolled rows inside the list area; it is lifted again before the
            // soft-key images are drawn.
            g.setClip(0, cy, GameMidlet.screenWidth, listHeight);
            cy -= scrollY;
        }

        // Room left of the bar for the cursor image.
        int allowGutter = GameMidlet.cursorLeft.getWidth() + gap;

        for (int i = 0; i < items.length; i++, cy += pitch) {
            int lineOffset = boxX - lineMax;
            String text = (String) items[i][1];

            if (hasOptions(i)) {
                int selectedOption = (Integer) items[i][4];
                Vector options = (Vector) items[i][3];
                text = text + " [" + (String) options.elementAt(selectedOption) + "]";
            }
            // Offsets below zero mean the row has arrived, so it is held in its final place.
            if (lineOffset < 0) {
                lineOffset = 0;
            }

            boolean selectable = ((Integer) items[i][2]).intValue() == 1;
            // Left-aligned rows slide in from the left edge, and right-aligned rows mirror this
            // from the right. The three colour sets mark the selected, selectable and
            // non-selectable rows.
            if (alignment == 0) {
                if (i == selected) {
                    drawRoundedBar(g, -lineOffset + allowGutter, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xD19028, 0xE39C2C, 0xB07C2A, text, alignment);
                    GameMidlet.drawText(g, text, -lineOffset + textInset + allowGutter, cy + panelStroke, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(GameMidlet.cursorLeft, -lineOffset + panelStroke, cy + (pitch / 2), Graphics.LEFT | Graphics.VCENTER);
                } else if (selectable) {
                    drawRoundedBar(g, -lineOffset + allowGutter, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xD11E1E, 0xF13737, 0xB02222, text, alignment);
                    GameMidlet.drawText(g, text, -lineOffset + textInset + allowGutter, cy + panelStroke, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawRoundedBar(g, -lineOffset + allowGutter, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xCDD31D, 0xDCE320, 0xBCC21A, text, alignment);
                    GameMidlet.drawText(g, text, -lineOffset + textInset + allowGutter, cy + panelStroke, 0x5D5C5C, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int x = GameMidlet.screenWidth + lineOffset - rowWidth - allowGutter;
                if (i == selected) {
                    drawRoundedBar(g, x, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xD19028, 0xE39C2C, 0xB07C2A, text, alignment);
                    GameMidlet.drawText(g, text, GameMidlet.screenWidth + lineOffset - textInset - allowGutter, cy + panelStroke, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(GameMidlet.cursorRight, GameMidlet.screenWidth + lineOffset - panelStroke, cy + (pitch / 2), Graphics.RIGHT | Graphics.VCENTER);
                } else if (selectable) {
                    drawRoundedBar(g, x, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xD11E1E, 0xF13737, 0xB02222, text, alignment);
                    GameMidlet.drawText(g, text, GameMidlet.screenWidth + lineOffset - textInset - allowGutter, cy + panelStroke, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                } else {
                    drawRoundedBar(g, x, cy, rowWidth, GameMidlet.getFontHeight() + 1, 0xCDD31D, 0xDCE320, 0xBCC21A, text, alignment);
                    GameMidlet.drawText(g, text, GameMidlet.screenWidth + lineOffset - textInset - allowGutter, cy + panelStroke, 0x5D5C5C, Graphics.TOP | Graphics.RIGHT);
                }
            }
            // The next row gets lineStep less extra slide distance.
            lineMax -= lineStep;
        }

        if (needsScroll()) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }

        if (leftSoftIcon != null) {
            g.drawImage(leftSoftIcon, gap, GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightSoftIcon != null) {
            g.drawImage(rightSoftIcon, GameMidlet.screenWidth - gap, GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws a rounded row bar with scan lines and an end marker.
     *
     * @param g graphics context to draw into
     * @param x left edge x in pixels
     * @param y top edge y in pixels
     * @param width row width in pixels
     * @param height row height in pixels
     * @param top base bar colour
     * @param mid colour of the end band and end marker
     * @param bot scan-line colour
     * @param label row text, used to size the base-coloured part under the label
     * @param alignment 0 for left-aligned rows, anything else for right-aligned rows
     */
    public static void drawRoundedBar(final Graphics g, final int x, final int y, final int width, final int height, final int top, final int mid, final int bot, String label, final int alignment) {
        // Example: width 192 and gap 3 give an end band 177 pixels wide.
        int border = width - (5 * gap);
        int labelLen = GameMidlet.stringWidth(label) + (2 * gap) + GameMidlet.cursorLeft.getWidth();

        if (GameMidlet.transitionEffects != 0) {
            g.setColor(0x9C1304);
            // Drawn one pixel taller than the bar, leaving a one-pixel line under it.
            g.fillRoundRect(x, y, width, height + 1, 3, 3);
        }
        g.setColor(top);
        g.fillRoundRect(x, y, width, height, 3, 3);

        if (GameMidlet.transitionEffects != 0) {
            if (alignment == 0) {
                g.setColor(mid);
                g.fillRoundRect(x, y, border, height, 3, 3);
                g.setColor(top);
                // The base colour is repainted over the label area, so the end band only shows
                // beyond the label.
                g.fillRoundRect(x, y, labelLen, height, 3, 3);
            } else {
                g.setColor(mid);
                g.fillRoundRect(x + (width - border), y, border, (height), 3, 3);
                g.setColor(top);
                g.fillRoundRect(x + (width - labelLen), y, labelLen, height, 3, 3);
            }
        }

        int i = x + gap;
        int len = width - (2 * gap);
        g.setColor(bot);
        // Scan lines every 2 pixels, starting 2 below the top and stopping 2 above the bottom; for
        // height 17 at y 0 they fall on 2, 4 up to 14.
        for (int line = y + 2; line < (y + height) - 2; line += 2) {
            g.drawLine(i, line, i + len, line);
        }

        g.setColor(mid);
        if (alignment == 0) {
            // The end markers sit near the edge opposite the label.
            g.fillRect((x + width - (gap * 3)), y + 1, Math.max(1, gap), height - 2);
            g.fillRect((x + width - (gap * 2)) + 1, y + 1, 2, height - 2);
        } else {
            g.fillRect((x + (gap * 2)), y + 1, Math.max(1, gap), height - 2);
            g.fillRect(x + (gap * 3) + 1, y + 1, 2, height - 2);
        }
    }

    /**
     * Returns the first row whose {@code selectable} flag is 1, or 0 when no such row exists.
     *
     * @return int index into {@code items}
     */
    private int findDefault() {
        for (int i = 0; i < items.length; i++) {
            if (((Integer) items[i][2]).intValue() == 1) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starting from (idx + 1) (wrapping), returns the next row whose {@code selectable} flag is 1. Returns idx unchanged if no other selectable row exists.
     *
     * @return index of the next selectable row
     */
    private int nextSelectable(final int idx) {
        if (items.length == 0) {
            return idx;
        }
        int i = idx;
        while (true) {
            // Walks forward with wraparound; if it returns to idx, no other row is selectable.
            i = (i + 1) % items.length;
            if (i == idx) {
                return idx;
            }
            if (((Integer) items[i][2]).intValue() == 1) {
                return i;
            }
        }
    }

    /**
     * Starting from (idx - 1) (wrapping), returns the previous row whose {@code selectable} flag is 1. Returns idx unchanged if no other selectable row exists.
     *
     * @return index of the previous selectable row
     */
    private int previousSelectable(final int idx) {
        if (items.length == 0) {
            return idx;
        }
        int i = idx;
        while (true) {
            // Adding the length first keeps the operand non-negative, because in Java -1 % n is
            // -1, not n - 1.
            i = ((i + items.length) - 1) % items.length;
            if (i == idx) {
                return idx;
            }
            if (((Integer) items[i][2]).intValue() == 1) {
                return i;
            }
        }
    }

    /**
     * Handles key-pressed input for this screen.
     *
     * @param keyCode raw key code pressed by the player
     */
    @Override
    public final void keyPressed(final int keyCode) {
        if (items.length > 0) {
            // Keypad 8 and 2 work as down and up alongside the mapped direction keys.
            if (keyCode == GameMidlet.keyDown || keyCode == Canvas.KEY_NUM8) {
                selected = nextSelectable(selected);
                if (needsScroll()) {
                    scrollToSelected();
                }
            } else if (keyCode == GameMidlet.keyUp || keyCode == Canvas.KEY_NUM2) {
                selected = previousSelectable(selected);
                if (needsScroll()) {
                    scrollToSelected();
                }
            } else if (keyCode == GameMidlet.keyFire || keyCode == Canvas.KEY_NUM5
                    || (leftKey == GameMidlet.keyFire && keyCode == GameMidlet.keyLeftSoft)
                    || (rightKey == GameMidlet.keyFire && keyCode == GameMidlet.keyRightSoft)) {
                if (hasOptions(selected)) {
                    int selectedOption = (Integer) items[selected][4];
                    Vector options = (Vector) items[selected][3];
                    if (options.size() > 0) {
                        // Cycles with wraparound: with 3 options, index 2 moves to 0.
                        selectedOption = (selectedOption + 1) % options.size();
                    } else {
                        selectedOption = 0;
                    }
                    // items is the array passed to the constructor, so the caller sees the new
                    // option index.
                    items[selected][4] = new Integer(selectedOption);
                    if (listener != null) {
                        listener.onValueChanged(((Integer) items[selected][0]).intValue(), selectedOption);
                    }
                } else if (listener != null) {
                    // Rows without options report option index 0.
                    listener.onValueChanged(((Integer) items[selected][0]).intValue(), 0);
                }
            }
        }

        // Soft keys report their action code as the id argument of onValueChanged, only while
        // their image is shown, and even when the menu has no rows.
        if (keyCode == GameMidlet.keyLeftSoft && leftSoftIcon != null && leftKey != -1 && leftKey != GameMidlet.keyFire && listener != null) {
            listener.onValueChanged(leftKey, 0);
        }
        if (keyCode == GameMidlet.keyRightSoft && rightSoftIcon != null && rightKey != -1 && rightKey != GameMidlet.keyFire && listener != null) {
            listener.onValueChanged(rightKey, 0);
        }
    }

    /**
     * Handles key-released input for this screen; the menu ignores releases.
     *
     * @param keyCode raw key code released by the player
     */
    @Override
    public final void keyReleased(final int keyCode) {
    }

    /**
     * Called when the screen is hidden; the menu has nothing to suspend.
     */
    @Override
    public final void hide() {
    }

    /**
     * Adjusts {@code scrollY} so the currently {@code selected} row is fully visible.
     * Must be called after updating {@code selected}.
     */
    private void scrollToSelected() {
        int pitch = GameMidlet.getFontHeight() + gap;
        int rowTop = selected * pitch;
        // The bar is font height + 1 tall and its shadow adds a pixel, hence + 2.
        int rowBottom = rowTop + GameMidlet.getFontHeight() + 2;
        // Example: with pitch 19, row 4 has its top at 76; at scrollY 100 the view scrolls up to
        // 76.
        if (rowTop - scrollY < 0) {
            scrollY = rowTop;
        }
        if (rowBottom - scrollY > listHeight) {
            scrollY = rowBottom - listHeight;
        }
    }

    /**
     * Returns true when there are rows above the current scroll position.
     *
     * @return boolean true/false.
     */
    private boolean canScrollUp() {
        if (scrollY > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when there are rows below the visible area.
     *
     * @return boolean true/false.
     */
    private boolean canScrollDown() {
        // Uses the same totalHeight() + 1 measure as needsScroll.
        if (totalHeight() + 1 > scrollY + listHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the full row content exceeds {@code listHeight}.
     *
     * @return boolean true/false.
     */
    private boolean needsScroll() {
        if (totalHeight() + 1 > listHeight) {
            return true;
        } else {
            return false;
        }
    }
}
