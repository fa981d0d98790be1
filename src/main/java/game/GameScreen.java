/*
 * Runs one level of play and the results screen that follows it. While state is 0, update derives
 * a pause-free play clock from the static timing fields and passes the pressed-key array to the
 * Level object. drawHud renders the stage, then a score and an mm:ss clock. The Level reports back
 * through the GameListener methods addScore, playSound, vibrate, levelComplete and finish.
 * startMenu switches to state 1, which slides in the high-score table for this world and level,
 * lets the player spell a name with multi-tap number keys, and sends the left soft key to the next
 * level or to another screen. Pausing opens an OptionMenu whose choices come back through
 * onValueChanged, and restart needs the Level that onAction(0) creates.
 */
package game;

import cmon.Level;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen extends Screen implements GameListener {
    /**
     * Command codes for name entry: number keys map straight to 0-9, '*' to 10 and '#' to 11, and
     * those last two index empty rows of keyLetters.
     */
    private static final int KEY_NONE = -1;
    private static final int KEY_BACK = 10;
    private static final int KEY_DONE = 11;
    /**
     * A repeat of the same key within this many milliseconds cycles the last letter instead of
     * appending a new one; the text cursor stays hidden during that window.
     */
    private static final int LETTER_PICKUP_MS = 1500;
    /**
     * Slide-in time of the result table; transitionProgress reaches 1024 once this much time has
     * elapsed.
     */
    private static final int TRANS_DURATION_MS = 600;
    private static final int TRANS_RUNNING = 0;
    private static final int TRANS_DONE = 1;
    /**
     * Play-time cap of one hour: passing it ends the round with menu type 5, and the clock display
     * stops at 60:00.
     */
    private static final int TIME_LIMIT_SEC = 3600;
    /**
     * TRANS_RUNNING while the table slides in, TRANS_DONE once it is in place.
     */
    private int transitionMode;
    private long transitionStart;
    /**
     * Fixed-point slide progress from 0 to 1024, which paint uses to move the table rows in.
     */
    private int transitionProgress;
    private int loadedSounds;
    /**
     * Sounds are loaded and played only while this is 2, the value onAction(0) sets.
     */
    public static int audioState = 0;
    /**
     * One player per sound id, indexed like the file list in loadSounds; the array is static, so
     * it is shared by every GameScreen instance.
     */
    public static Player[] players = new Player[7];
    // Letters cycled by the keys 0-9, '*' and '#' while entering a name
    private static final char[][] keyLetters = {
        {' '},
        {'_'},
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'},
        {},
        {}
    };
    /**
     * Time of the last letter entry; -1 means no letter is pending, so the next number key appends
     * a new letter.
     */
    long lastKeyTime;
    /**
     * Position within keyLetters[keyIndex] of the letter last written into the name.
     */
    int letterIndex;
    int keyIndex;
    /**
     * Last key code seen during name entry; only a repeat of this same key cycles the pending
     * letter.
     */
    int prevKey = -1;
    private int world;
    int level;
    /**
     * 0 while playing, 1 while the result table is shown.
     */
    int state;
    /**
     * Result kind set by startMenu: 2 to 4 after clearing a level, 5 after the time limit, or any
     * type passed to finish; it picks the title and the left soft key action.
     */
    int menuType;
    /**
     * Index of the high-score row being named, or -1 when no row can be edited.
     */
    int currentRow;
    /**
     * Horizontal stagger between successive table rows during the slide-in.
     */
    int rowStep;
    int padding = 4;
    /**
     * Width reserved after the colon for the two seconds digits of the clock.
     */
    int digitWidth;
    int digitHeight;
    /**
     * Dimmed capture of the last game frame, drawn behind the result table.
     */
    Image screenshot;
    /**
     * Position reached in whichever cheat key sequence is currently being matched.
     */
    int cheatIndex;
    /**
     * Total milliseconds spent paused, subtracted from elapsed time so that pauses do not count as
     * play.
     */
    public static long pausedTotal;
    public static long pauseStart;
    public static long playTime;
    public static long frameTime;
    public static long startTime;
    /**
     * Largest whole number of play seconds reached in this round.
     */
    public static long bestSeconds;
    /**
     * True while the pause menu is up; update then freezes both the clock and the game.
     */
    boolean inputPaused;
    /**
     * Capped at 99999 by addScore, which matches the five-digit display.
     */
    int score;
    private Image[] digitImages;
    // 0-4: navigation keys, 5-14: number keys 0-9
    private boolean[] keysPressed = new boolean[15];
    private Level stage;
    
    /**
     * Sets startTime to -1 so that the first update starts the clock. Padding grows with the
     * graphics level (2, 4 or 6 pixels) and stays 4 for any other level.
     */
    public GameScreen(int screenId, int world, int level) {
        super(screenId);
        this.world = world;
        this.level = level;
        this.rowStep = GameMidlet.screenWidth / 10;
        if (this.rowStep < 0) {
            this.rowStep = 1;
        }
        this.transitionMode = TRANS_DONE;
        startTime = -1L;
        switch (GameMidlet.graphicsLevel) {
            case 0:
                this.padding = 2;
                break;
            case 1:
                this.padding = 4;
                break;
            case 2:
                this.padding = 6;
                break;
            default:
                return;
        }
    }
    
    /**
     * Loads the ten digit images and the colon image at index 10. digitWidth is the width of the
     * widest digit from 0 to 9, doubled so that two seconds digits fit. When not paused, it
     * records the current world and level as the game in progress, saves settings, and resets both
     * the round and the timer.
     */
    public void layout() {
        this.digitImages = new Image[11];
        digitImages[0] = GameMidlet.loadImage("0.png");
        digitImages[1] = GameMidlet.loadImage("1.png");
        digitImages[2] = GameMidlet.loadImage("2.png");
        digitImages[3] = GameMidlet.loadImage("3.png");
        digitImages[4] = GameMidlet.loadImage("4.png");
        digitImages[5] = GameMidlet.loadImage("5.png");
        digitImages[6] = GameMidlet.loadImage("6.png");
        digitImages[7] = GameMidlet.loadImage("7.png");
        digitImages[8] = GameMidlet.loadImage("8.png");
        digitImages[9] = GameMidlet.loadImage("9.png");
        digitImages[10] = GameMidlet.loadImage("dp.png");
        this.digitWidth = 0;
        for (int i = 0; i < 10; i++) {
            if (digitImages != null && digitImages[i] != null && digitImages[i].getWidth() > this.digitWidth) {
                this.digitWidth = digitImages[i].getWidth();
            }
        }
        this.digitWidth <<= 1;
        // Falls back to the font height when 0.png did not load, so getHudHeight still gives a
        // usable value.
        this.digitHeight = digitImages[0] != null ? digitImages[0].getHeight() : GameMidlet.font.getHeight();
        // Skipped while the pause menu is open, so a running round keeps its state.
        if (!this.inputPaused) {
            startTime = -1L;
            GameMidlet.currentWorld = world;
            GameMidlet.currentLevel = level;
            GameMidlet.inGame = true;
            GameMidlet.canvas.updateCommands();
            GameMidlet.saveSettings();
            restart();
            resetTimer();
        }
    }
    
    /**
     * With the digit images dropped, drawHud falls back to drawing the score and clock with the
     * font.
     */
    public void release() {
        this.digitImages = null;
        this.screenshot = null;
    }
    
    /**
     * Advances only when not paused. In play, playTime is the elapsed time now and frameTime the
     * elapsed time at the previous frame, both net of pauses. For example, startTime 1000, a pause
     * from 5000 to 8000 and now 10000 give pausedTotal 3000 and playTime 10000 - 3000 - 1000 =
     * 6000.
     */
    public void update(long last, long now) {
        if (!this.inputPaused) {
            switch (this.state) {
                case 0:
                    // A negative startTime means the clock has not started, so the first frame
                    // anchors it and zeroes the counters.
                    if (startTime < 0L) {
                        playTime = 0L;
                        frameTime = 0L;
                        bestSeconds = 0L;
                        startTime = GameMidlet.currentTime;
                    } else {
                        playTime = now - pausedTotal - startTime;
                        frameTime = last - pausedTotal - startTime;
                    }

                    long playSeconds = playTime / 1000L;
                    if (playSeconds > bestSeconds) {
                        bestSeconds = playSeconds;
                    }

                    int totalSeconds = (int)(playTime / 1000L);
                    // Past one hour the round ends with the timeout menu, and the scene is not
                    // updated in that frame.
                    if (totalSeconds > TIME_LIMIT_SEC) {
                        startMenu(5);
                        break;
                    }

                    updateScene(playTime, frameTime);
                    return;
                case 1:
                    // Slide-in of the result table, 0..1024
                    int elapsed = (int)(now - transitionStart);
                    // Once the duration has passed, the mode locks to done so progress stays at
                    // 1024. For example, 300 ms into the 600 ms slide gives 300 * 1024 / 600 =
                    // 512.
                    if (transitionMode != TRANS_DONE && elapsed >= TRANS_DURATION_MS) {
                        transitionMode = TRANS_DONE;
                    }
                    transitionProgress = (transitionMode != TRANS_DONE) ? ((elapsed * 1024) / TRANS_DURATION_MS) : 1024;
                    // An elapsed value below zero would give negative progress, so it is clamped
                    // to the start of the slide.
                    if (transitionProgress < 0) {
                        transitionProgress = 0;
                    }
                    break;
            }
        }
    }
    
    /**
     * In play this draws the stage and HUD. In the result state it draws the dimmed screenshot (or
     * a flat fill when there is none), a title bar, a soft key bar, and one name box plus one
     * score box for each high-score row.
     */
    public void paint(Graphics g) {
        switch (this.state) {
            case 0:
                drawHud(g);
                break;
            case 1:
                if (this.screenshot != null) {
                    g.drawImage(this.screenshot, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(3947580);
                    g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                }
                // Title string index chosen by menu type; any type not listed keeps 63.
                int labelIndex = 63;
                switch (this.menuType) {
                    case 1:
                        labelIndex = 64;
                        break;
                    case 2:
                        labelIndex = 66;
                        break;
                    case 3:
                        labelIndex = 67;
                        break;
                    case 4:
                        labelIndex = 68;
                        break;
                    case 5:
                        labelIndex = 65;
                        break;
                }
                // rowShift starts at (rows - 1) * rowStep and shrinks by rowStep per row, so each
                // later row starts farther off-screen and arrives later.
                int rowShift = 0;
                Object[][] rows = GameMidlet.highScores[this.world][this.level];
                if (rows.length > 0) {
                    rowShift = (rows.length - 1) * this.rowStep;
                }
                int leftBoxX = (GameMidlet.screenWidth >> 1) - this.padding - this.padding / 2;
                int rightBoxX = (GameMidlet.screenWidth >> 1) + this.padding / 2;
                // rightScroll falls from half the screen plus the initial rowShift down to 0 as
                // progress goes from 0 to 1024. With width 240, padding 4, rowStep 24, three rows
                // and progress 512, rightScroll is (118 + 48) * 512 / 1024 = 83, so the rows get
                // offsets 35, 59 and 83.
                int rightScroll = ((GameMidlet.screenWidth >> 1) - this.padding / 2 + rowShift)
                        * (1024 - transitionProgress) / 1024;
                int textCenterY = (padding >> 1) - 1;
                int titleY = GameMidlet.getFontHeight() + padding;
                int barHeight = titleY + padding;
                if (barHeight < 1) {
                    barHeight = 1;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameMidlet.screenWidth, barHeight);
                GameMidlet.drawText(g, StringTable.strings[labelIndex], padding, titleY, Graphics.BOTTOM | Graphics.LEFT);
                int softKeyHeight = GameMidlet.softKeyBarHeight;
                g.setColor(0);
                g.fillRect(0, GameMidlet.screenHeight - softKeyHeight, GameMidlet.screenWidth, softKeyHeight);
                int rowY = titleY + padding * 3;
                int rowSpacing = GameMidlet.getFontHeight() + padding;
                for (int i = 0; i < rows.length; i++) {
                    int rightOffset;
                    // Name boxes move left and score boxes move right by this offset; at the end
                    // of the slide every offset is clamped to 0.
                    if ((rightOffset = rightScroll - rowShift) < 0) {
                        rightOffset = 0;
                    }
                    String nameText = (String) rows[i][0];
                    String scoreText = ((Integer) rows[i][1]).toString();
                    // The row being named is drawn with its own colour set.
                    if (i == currentRow) {
                        OptionMenu.drawRoundedBar(g, padding - rightOffset, rowY, leftBoxX, GameMidlet.getFontHeight() + 1,
                                13733928, 14916652, 11566122, nameText, 0);
                        OptionMenu.drawRoundedBar(g, rightBoxX + rightOffset, rowY, GameMidlet.screenWidth / 2 - padding,
                                GameMidlet.getFontHeight() + 1, 13733928, 14916652, 11566122, scoreText, 1);
                    } else {
                        OptionMenu.drawRoundedBar(g, padding - rightOffset, rowY, leftBoxX, GameMidlet.getFontHeight() + 1,
                                13704734, 15808311, 11543074, nameText, 0);
                        OptionMenu.drawRoundedBar(g, rightBoxX + rightOffset, rowY, GameMidlet.screenWidth / 2 - padding,
                                GameMidlet.getFontHeight() + 1, 13704734, 15808311, 11543074, scoreText, 1);
                    }
                    GameMidlet.drawText(g, nameText, padding * 2 - rightOffset, rowY + textCenterY, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    int len = nameText.length();
                    // The cursor sits one pixel after the name text and is not drawn once the name
                    // reaches the maximum length.
                    int width = GameMidlet.stringWidth(nameText);
                    // Text cursor, shown once no letter is being cycled
                    if (i == currentRow && (lastKeyTime == -1L
                            || GameMidlet.currentTime - lastKeyTime > LETTER_PICKUP_MS) && len < GameMidlet.maxNameLength) {
                        g.setColor(16777215);
                        g.drawLine(padding * 2 - rightOffset + width + 1, rowY + textCenterY,
                                padding * 2 - rightOffset + width + 1,
                                rowY + textCenterY + GameMidlet.getFontHeight() - textCenterY);
                    }
                    GameMidlet.drawText(g, scoreText, GameMidlet.screenWidth - padding * 2 + rightOffset,
                            rowY + textCenterY, 16777215, Graphics.TOP | Graphics.RIGHT);
                    rowShift -= rowStep;
                    rowY += rowSpacing;
                }
                // The OK icon is shown only while a row can be edited.
                if (currentRow >= 0) {
                    g.drawImage(GameMidlet.okIcon, GameMidlet.screenWidth - padding, GameMidlet.screenHeight,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
                g.drawImage(GameMidlet.backIcon, padding, GameMidlet.screenHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }
    
    /**
     * Draws value with digit images, padded with leading zeros to at least the given digit count,
     * and returns the drawn width. The loop raises the exponent until 10^(digits+1) exceeds value.
     * For value 5 and digits 2 it draws 0 then 5; for 1234 and digits 1 it grows the exponent to 3
     * and draws 1, 2, 3, 4. A quotient outside 0-9 draws nothing.
     */
    private int drawNumber(Graphics g, int x, int y, int value, int digits) {
        int startx = x;
        if (--digits < 0) {
            digits = 0;
        }
        for (; power(10, digits + 1) <= value && digits < 10; digits++) {
        }
        int divisor = power(10, digits);
        while (divisor >= 1) {
            int digit;
            if ((digit = value / divisor) >= 0 && digit < 10) {
                g.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
                x += digitImages[digit].getWidth();
            }
            value %= divisor;
            divisor /= 10;
        }
        return x - startx;
    }
    
    /**
     * Same digit walk as drawNumber but it only sums widths, so drawHud can right-align the
     * minutes before drawing them.
     */
    private int numberWidth(int value, int digits) {
        int width = 0;
        if (--digits < 0) {
            digits = 0;
        }
        for (; power(10, digits + 1) <= value && digits < 10; digits++) {
        }
        int divisor = power(10, digits);
        while (divisor >= 1) {
            int digit;
            if ((digit = value / divisor) >= 0 && digit < 10) {
                width += digitImages[digit].getWidth();
            }
            value %= divisor;
            divisor /= 10;
        }
        return width;
    }
    
    /**
     * Integer power by repeated multiplication; an exponent of 0 or less gives 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (; exponent > 0; exponent--) {
            result *= base;
        }
        return result;
    }
    
    /**
     * Sets the keysPressed slot for the key: 0 left, 1 right, 2 up, 3 down, 4 fire, and 5 to 14
     * for the number keys 0 to 9. Any other key leaves the array unchanged.
     */
    private void markKeyDown(int keyCode) {
        if (keyCode == GameMidlet.keyUp) {
            this.keysPressed[2] = true;
        } else if (keyCode == GameMidlet.keyDown) {
            this.keysPressed[3] = true;
        } else if (keyCode == GameMidlet.keyLeft) {
            this.keysPressed[0] = true;
        } else if (keyCode == GameMidlet.keyRight) {
            this.keysPressed[1] = true;
        } else if (keyCode == GameMidlet.keyFire) {
            this.keysPressed[4] = true;
        } else if (keyCode == Canvas.KEY_NUM0) {
            this.keysPressed[5] = true;
        } else if (keyCode == Canvas.KEY_NUM1) {
            this.keysPressed[6] = true;
        } else if (keyCode == Canvas.KEY_NUM2) {
            this.keysPressed[7] = true;
        } else if (keyCode == Canvas.KEY_NUM3) {
            this.keysPressed[8] = true;
        } else if (keyCode == Canvas.KEY_NUM4) {
            this.keysPressed[9] = true;
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.keysPressed[10] = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            this.keysPressed[11] = true;
        } else if (keyCode == Canvas.KEY_NUM7) {
            this.keysPressed[12] = true;
        } else if (keyCode == Canvas.KEY_NUM8) {
            this.keysPressed[13] = true;
        } else if (keyCode == Canvas.KEY_NUM9) {
            this.keysPressed[14] = true;
        }
    }
    
    /**
     * Every key first advances or resets the cheat matcher. In play, the key is then recorded and
     * the right soft key opens the pause menu. On the result table, the key edits the selected
     * name, and the left soft key leaves the screen.
     */
    public void keyPressed(int keyCode) {
        // Cheat key sequences
        if (cheatIndex < MainCanvas.skipLevelCode.length
                && keyCode == MainCanvas.skipLevelCode[cheatIndex]) {
            cheatIndex++;
            // Completing the skip sequence ends the level at once through the normal completion
            // path.
            if (cheatIndex == MainCanvas.skipLevelCode.length) {
                levelComplete();
                cheatIndex = 0;
            }
        } else if (cheatIndex < MainCanvas.tagCode.length
                && keyCode == MainCanvas.tagCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == MainCanvas.tagCode.length) {
                stage.tagAllTargets();
                cheatIndex = 0;
            }
        } else {
            // A key that fits neither sequence at the current position restarts matching from the
            // beginning.
            cheatIndex = 0;
        }
        int id;
        switch (this.state) {
            case 0:
                markKeyDown(keyCode);
                // The key is recorded before pausing; clearInput releases it again when the menu
                // closes.
                if (keyCode == GameMidlet.keyRightSoft) {
                    pause();
                    return;
                }
                break;
            case 1:
                // Name entry works only when startMenu placed a new score row in the table.
                if (this.currentRow >= 0) {
                    int cmd = KEY_NONE;
                    switch (keyCode) {
                        case Canvas.KEY_POUND:
                            cmd = KEY_DONE;
                            break;
                        case Canvas.KEY_STAR:
                            cmd = KEY_BACK;
                            break;
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                            cmd = keyCode - Canvas.KEY_NUM0;
                            break;
                    }
                    // '*' and '#' map to empty letter rows and so never write a letter. Pressing 2
                    // three times within 1500 ms writes A, then changes it to B, then to C; a
                    // fourth press wraps back to A.
                    if (cmd != KEY_NONE && keyLetters[cmd].length > 0) {
                        String label = (String) GameMidlet.highScores[this.world][this.level][this.currentRow][0];
                        StringBuffer name = new StringBuffer(label);
                        if (lastKeyTime != -1L && GameMidlet.currentTime - lastKeyTime <= LETTER_PICKUP_MS
                                && this.prevKey == keyCode) {
                            // Same key again in time: cycle the last letter
                            if (keyLetters[this.keyIndex].length > 0
                                    && name.length() > 0) {
                                this.letterIndex = (this.letterIndex + 1) % keyLetters[this.keyIndex].length;
                                name.setCharAt(name.length() - 1, keyLetters[this.keyIndex][this.letterIndex]);
                            }
                        } else {
                            // A different key, or the same key after the pickup time, starts a new
                            // letter. At maximum length the new letter overwrites the last one
                            // instead of being appended.
                            int size = name.length();
                            this.keyIndex = cmd;
                            this.letterIndex = 0;
                            if (size < GameMidlet.maxNameLength) {
                                name.append(keyLetters[keyIndex][letterIndex]);
                            } else {
                                name.setCharAt(
                                        name.length() - 1, keyLetters[keyIndex][letterIndex]);
                            }
                        }
                        // The name is written straight into the shared high-score table, so paint
                        // shows it in the next frame.
                        GameMidlet.highScores[
                                this.world][this.level][this.currentRow][0] = name.toString();
                        lastKeyTime = GameMidlet.currentTime;
                    }
                    // Left, right soft and clear each delete the last letter, and setting
                    // lastKeyTime to -1 ends any pending cycle.
                    if (keyCode == GameMidlet.keyLeft
                            || keyCode == GameMidlet.keyRightSoft
                            || keyCode == GameMidlet.keyClear) {
                        String label = (String) GameMidlet.highScores[this.world][this.level][this.currentRow][0];
                        int size = label.length();
                        if (size > 0) {
                            GameMidlet.highScores[this.world][this.level][this.currentRow][0] = label.substring(0, size - 1);
                        }
                        lastKeyTime = -1L;
                    }
                    prevKey = keyCode;
                }
                // The left soft key leaves the table, and the menu type decides where it goes.
                // High scores are saved only when a row was added.
                if (keyCode == GameMidlet.keyLeftSoft) {
                    switch (this.menuType) {
                        case 1:
                            releaseScene();
                            releasePlayers();
                            if (GameMidlet.musicOn) {
                                GameMidlet.playMusic(0);
                            }
                            id = GameMidlet.MAIN_MENU;
                            break;
                        case 2:
                        case 3:
                            // nextLevel fills newLvl with the following world and level, and
                            // isPastEnd picks between the main menu and that level's screen.
                            int[] nextLvl = {this.world, this.level};
                            int[] newLvl = new int[2];
                            GameMidlet.nextLevel(nextLvl, newLvl);
                            if (this.currentRow >= 0) {
                                GameMidlet.saveHighScores(this.world, this.level);
                            }
                            releaseScene();
                            if (GameMidlet.isPastEnd(this.world, this.level)) {
                                releasePlayers();
                                if (GameMidlet.musicOn) {
                                    GameMidlet.playMusic(0);
                                }
                                id = GameMidlet.MAIN_MENU;
                            } else {
                                if (GameMidlet.musicOn) {
                                    GameMidlet.stopMusic();
                                }
                                id = GameMidlet.levelScreenId(newLvl[0], newLvl[1]);
                            }
                            // Returns here because the target screen has already been shown.
                            GameMidlet.showScreen(id);
                            return;
                        // Type 4 follows the last level of the last world and leads to the game
                        // end screen.
                        case 4:
                            if (this.currentRow >= 0) {
                                GameMidlet.saveHighScores(this.world, this.level);
                            }
                            releaseScene();
                            if (GameMidlet.musicOn) {
                                GameMidlet.playMusic(0);
                            }
                            releasePlayers();
                            id = GameMidlet.GAME_END;
                            break;
                        case 5:
                            releaseScene();
                            releasePlayers();
                            if (GameMidlet.musicOn) {
                                GameMidlet.playMusic(0);
                            }
                            id = GameMidlet.MAIN_MENU;
                            break;
                        default:
                            return;
                    }
                    GameMidlet.showScreen(id);
                }
                break;
        }
    }
    
    /**
     * Clears the same slot that markKeyDown sets, so the stage sees a key as held until it is
     * released.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == GameMidlet.keyUp) {
            this.keysPressed[2] = false;
        } else if (keyCode == GameMidlet.keyDown) {
            this.keysPressed[3] = false;
        } else if (keyCode == GameMidlet.keyLeft) {
            this.keysPressed[0] = false;
        } else if (keyCode == GameMidlet.keyRight) {
            this.keysPressed[1] = false;
        } else if (keyCode == GameMidlet.keyFire) {
            this.keysPressed[4] = false;
        } else if (keyCode == Canvas.KEY_NUM0) {
            this.keysPressed[5] = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            this.keysPressed[6] = false;
        } else if (keyCode == Canvas.KEY_NUM2) {
            this.keysPressed[7] = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            this.keysPressed[8] = false;
        } else if (keyCode == Canvas.KEY_NUM4) {
            this.keysPressed[9] = false;
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.keysPressed[10] = false;
        } else if (keyCode == Canvas.KEY_NUM6) {
            this.keysPressed[11] = false;
        } else if (keyCode == Canvas.KEY_NUM7) {
            this.keysPressed[12] = false;
        } else if (keyCode == Canvas.KEY_NUM8) {
            this.keysPressed[13] = false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            this.keysPressed[14] = false;
        }
    }
    
    /**
     * Works only during play and when not already paused. With dithering on, the background is the
     * HUD frame with dither.png tiled over it; otherwise it stays null. pauseStart records the
     * start of the pause for clearInput.
     */
    public void pause() {
        if (this.state == 0 && !this.inputPaused) {
            // Dimmed copy of the game screen as the dialog background
            Image background = null;
            Image dither;
            if (GameMidlet.ditherEnabled != 0
                    && (dither = GameMidlet.loadImage("dither.png")) != null) {
                background = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
                Graphics g2 = background.getGraphics();
                drawHud(g2);
                int width = 0;
                while (width < background.getWidth()) {
                    int height = 0;
                    while (height < background.getHeight()) {
                        g2.drawImage(dither, width, height, Graphics.TOP | Graphics.LEFT);
                        height += dither.getHeight();
                    }
                    width += dither.getWidth();
                }
            }
            this.inputPaused = true;
            pauseStart = System.currentTimeMillis();
            Object[][] items1;
            // Both toggles list the same two labels. Selection 0 means enabled, which matches how
            // onValueChanged reads it.
            Vector soundValues = new Vector();
            soundValues.addElement(StringTable.strings[28]);
            soundValues.addElement(StringTable.strings[29]);
            Vector vibraValues = new Vector();
            vibraValues.addElement(StringTable.strings[28]);
            vibraValues.addElement(StringTable.strings[29]);
            // Each item is an array of event id, label and 1, followed for toggles by the choices
            // and the selected index. Ids 1, 3, 8, 9 and 2 come back through onValueChanged as
            // resume, restart, sound, vibration and quit. The sound and vibration rows appear only
            // when the device reports support, giving three to five items.
            if (GameMidlet.soundSupported == 1) {
                if (GameMidlet.vibraSupported != 1) {
                    (items1 = new Object[4][])[0] = new Object[]{
                        new Integer(1), StringTable.strings[70], new Integer(1)};
                    items1[1] = new Object[]{
                        new Integer(3), StringTable.strings[71], new Integer(1)};
                    items1[2] = new Object[]{
                        new Integer(8), StringTable.strings[74], new Integer(1), soundValues,
                        new Integer(GameMidlet.soundEnabled ? 0 : 1)};
                    items1[3] = new Object[]{
                        new Integer(2), StringTable.strings[72], new Integer(1)};
                } else {
                    (items1 = new Object[5][])[0] = new Object[]{
                        new Integer(1), StringTable.strings[70], new Integer(1)};
                    items1[1] = new Object[]{
                        new Integer(3), StringTable.strings[71], new Integer(1)};
                    items1[2] = new Object[]{
                        new Integer(8), StringTable.strings[74], new Integer(1), soundValues,
                        new Integer(GameMidlet.soundEnabled ? 0 : 1)};
                    items1[3] = new Object[]{
                        new Integer(9), StringTable.strings[75], new Integer(1), vibraValues,
                        new Integer(GameMidlet.vibraEnabled ? 0 : 1)};
                    items1[4] = new Object[]{
                        new Integer(2), StringTable.strings[72], new Integer(1)};
                }
            } else if (GameMidlet.vibraSupported != 1) {
                (items1 = new Object[3][])[0] = new Object[]{
                    new Integer(1), StringTable.strings[70], new Integer(1)};
                items1[1] = new Object[]{
                    new Integer(3), StringTable.strings[71], new Integer(1)};
                items1[2] = new Object[]{
                    new Integer(2), StringTable.strings[72], new Integer(1)};
            } else {
                (items1 = new Object[4][])[0] = new Object[]{
                    new Integer(1), StringTable.strings[70], new Integer(1)};
                items1[1] = new Object[]{
                    new Integer(3), StringTable.strings[71], new Integer(1)};
                items1[2] = new Object[]{
                    new Integer(9), StringTable.strings[75], new Integer(1), vibraValues,
                    new Integer(GameMidlet.vibraEnabled ? 0 : 1)};
                items1[3] = new Object[]{
                    new Integer(2), StringTable.strings[72], new Integer(1)};
            }

            GameMidlet.canvas.setScreen(new OptionMenu(0, this, background,
                    null, null, null, null,
                    1, GameMidlet.okIcon, GameMidlet.keyFire, null, -1,
                    GameMidlet.canvas.selectCommand, GameMidlet.canvas.backCommand, items1));
        }
    }
    
    /**
     * Clears keys and adds the paused span only while a pause is active during play.
     */
    public void resume() {
        if (this.state == 0 && this.inputPaused) {
            clearInput();
        }
    }
    
    /**
     * Releases every held key, so no key stays down after the menu closes, then adds the pause
     * length to pausedTotal so update excludes it from play time.
     */
    private void clearInput() {
        for (int i = 0; i < this.keysPressed.length; i++) {
            this.keysPressed[i] = false;
        }
        pausedTotal += System.currentTimeMillis() - pauseStart;
        this.inputPaused = false;
    }
    
    /**
     * Staged loading: step 0 creates the Level, registers this screen as its listener and loads
     * the sound players. Every step, step 0 included, then has the Level load that step's part.
     */
    public void onAction(int step) {
        switch (step) {
            case 0:
                stage = new Level(this.level);
                stage.setListener(this);
                audioState = 2;
                loadSounds();
                break;
        }
        stage.loadStage(step);
    }
    
    /**
     * Starts the player for the sound id. It does nothing when sound is off, when audio is not at
     * state 2, or when that sound failed to load. Media errors are ignored, so a sound fault does
     * not stop the game.
     */
    public void playSound(int sound) {
        if (!GameMidlet.soundEnabled) {
            return;
        }
        if (audioState == 2) {
            try {
                if (players[sound] == null) {
                    return;
                }
                players[sound].start();
            } catch (MediaException e) {}
            return;
        }
    }
    
    public void vibrate() {
        GameMidlet.vibrate();
    }
    
    /**
     * Shuts each player down according to its state: a started player is stopped, deallocated and
     * closed; a prefetched one is deallocated and closed; an unrealized or realized one is just
     * closed. Each slot handled this way is then set to null. A MediaException affects only that
     * slot.
     */
    private static void releasePlayers() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null && audioState == 2) {
                    switch (players[i].getState()) {
                        case Player.UNREALIZED: {
                            players[i].close();
                            players[i] = null;
                            break;
                        }
                        case Player.REALIZED: {
                            players[i].close();
                            players[i] = null;
                            break;
                        }
                        case Player.PREFETCHED: {
                            players[i].deallocate();
                            players[i].close();
                            players[i] = null;
                            break;
                        }
                        case Player.STARTED: {
                            players[i].stop();
                            players[i].deallocate();
                            players[i].close();
                            players[i] = null;
                            break;
                        }
                        case Player.CLOSED: {
                            players[i] = null;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (MediaException e) {}
        }
    }
    
    /**
     * Replaces each player with a new MIDI player built from the resource at the same index, so
     * sound id 0 plays can.mid and id 6 plays attack.mid. loadedSounds counts the players created.
     */
    private void loadSounds() {
        if (audioState == 2) {
            String contentType = "audio/midi";
            String extension = ".mid";
            String files[] = {"/sound/can", "/sound/dead", "/sound/step",
                    "/sound/sticker", "/sound/success", "/sound/tag",
                    "/sound/attack"};
            loadedSounds = 0;
            // The loop runs to players.length, so files has to hold at least that many entries.
            for (int i = 0; i < players.length; ++i) {
                try {
                    if (players[i] != null) {
                        switch (players[i].getState()) {
                            case Player.UNREALIZED: {
                                players[i].close();
                                players[i] = null;
                                break;
                            }
                            case Player.REALIZED: {
                                players[i].close();
                                players[i] = null;
                                break;
                            }
                            case Player.PREFETCHED: {
                                players[i].deallocate();
                                players[i].close();
                                players[i] = null;
                                break;
                            }
                            case Player.STARTED: {
                                players[i].stop();
                                players[i].deallocate();
                                players[i].close();
                                players[i] = null;
                                break;
                            }
                            case Player.CLOSED: {
                                players[i] = null;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }

                    String name = files[i];
                    name += extension;

                    InputStream is = getClass().getResourceAsStream(name);
                    players[i] = Manager.createPlayer(is, contentType);
                    ++loadedSounds;
                    // A successful load skips the null assignment below.
                    continue;
                } catch (MediaException e) {
                } catch (Exception ex) {
                }
                // A failed load leaves the slot empty, and playSound treats an empty slot as
                // silence.
                players[i] = null;
            }
        }
    }
    
    /**
     * Handles pause menu choices. 1 returns to play; 2 and 5 release the level and sounds and go
     * to the main menu; 3 restarts the level with a fresh timer; 4 shows the screen numbered by
     * index; 8 and 9 set sound and vibration, with choice 0 meaning on.
     */
    public void onValueChanged(int eventId, int selectedItem) {
        switch (eventId) {
            case 1: {
                GameMidlet.canvas.setScreen(this);
                resume();
                break;
            }
            case 2: {
                // clearInput also closes the pause timing before the screen is left.
                clearInput();
                releaseScene();
                releasePlayers();
                if (GameMidlet.musicOn) {
                    GameMidlet.playMusic(0);
                }
                GameMidlet.showScreen(GameMidlet.MAIN_MENU);
                break;
            }
            case 3: {
                clearInput();
                restart();
                GameMidlet.canvas.setScreen(this);
                resetTimer();
                break;
            }
            case 4: {
                GameMidlet.showScreen(index);
                break;
            }
            case 5: {
                releaseScene();
                releasePlayers();
                if (GameMidlet.musicOn) {
                    GameMidlet.playMusic(0);
                }
                GameMidlet.showScreen(GameMidlet.MAIN_MENU);
                break;
            }
            case 8: {
                // Music follows the same setting as sound effects.
                GameMidlet.soundEnabled = selectedItem == 0;
                GameMidlet.musicOn = GameMidlet.soundEnabled;
                GameMidlet.applySoundSetting();
                break;
            }
            case 9: {
                GameMidlet.vibraEnabled = selectedItem == 0;
                GameMidlet.applyVibraSetting();
                GameMidlet.saveSettings();
            }
        }
    }
    
    public void drawOverlay(Graphics g) {
    }
    
    /**
     * Clears keys, times, score and screenshot and returns to play. stage must already exist, so
     * onAction(0) has to have run first.
     */
    private void restart() {
        for (int i = 0; i < keysPressed.length; i++) {
            keysPressed[i] = false;
        }
        pausedTotal = playTime = bestSeconds = 0L;
        state = 0;
        screenshot = null;
        score = 0;
        inputPaused = false;
        stage.reset();
    }
    
    /**
     * Ends play and sets up the result table: it closes the sound players, starts music track 1,
     * captures a dimmed copy of the last frame, and for the level-cleared types adds a score row
     * and advances saved progress. It also starts the slide-in.
     */
    private void startMenu(int newState) {
        Image dither;
        Graphics g2;
        releasePlayers();
        GameMidlet.playMusic(1);
        menuType = newState;
        this.screenshot = null;
        // The capture is made before state changes, so drawHud still renders the last game frame.
        if (GameMidlet.ditherEnabled != 0
                && (dither = GameMidlet.loadImage("dither.png")) != null) {
            this.screenshot = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
            g2 = this.screenshot.getGraphics();
            drawHud(g2);
            int width = 0;
            while (width < this.screenshot.getWidth()) {
                int height = 0;
                while (height < this.screenshot.getHeight()) {
                    g2.drawImage(dither, width, height, Graphics.TOP | Graphics.LEFT);
                    height += dither.getHeight();
                }
                width += dither.getWidth();
            }
        }
        this.state = 1;
        this.currentRow = -1;
        // Only types 2 to 4 add a score row and update progress; other types leave currentRow at
        // -1, so no name can be entered.
        switch (this.menuType) {
            case 2:
            case 3:
            case 4:
                GameMidlet.inGame = false;
                GameMidlet.canvas.updateCommands();
                this.lastKeyTime = -1L;
                this.letterIndex = -1;
                this.keyIndex = 0;
                this.prevKey = -1;
                // The new row starts with an empty name. The returned index becomes the editable
                // row, and a negative index turns off name entry.
                this.currentRow = GameMidlet.addHighScore("", score, this.world, this.level);
                int[] current = new int[2];
                current[0] = this.world;
                current[1] = this.level;
                int[] next = new int[2];
                int[] total = new int[2];
                total[0] = GameMidlet.unlockedWorld;
                total[1] = GameMidlet.unlockedLevel;
                // If a next level exists and lies beyond the unlocked progress, it becomes the new
                // unlocked level; when there is no next level and the end is passed, the game is
                // marked finished.
                if (GameMidlet.nextLevel(current, next)) {
                    if (GameMidlet.isAhead(next, total)) {
                        GameMidlet.setProgress(next[0], next[1]);
                        GameMidlet.saveSettings();
                    }
                } else if (GameMidlet.isPastEnd(next[0], next[1])) {
                    GameMidlet.gameFinished = true;
                    GameMidlet.saveSettings();
                }
                break;
        }
        this.transitionStart = GameMidlet.currentTime;
        // Without transition effects the table appears fully in place at once.
        if (GameMidlet.transitionEffects > 0) {
            this.transitionMode = TRANS_RUNNING;
            this.transitionProgress = 0;
        } else {
            this.transitionMode = TRANS_DONE;
            this.transitionProgress = 1024;
        }
    }
    
    private void updateScene(long playTime, long frameTime) {
        this.stage.update(this.keysPressed, frameTime, playTime);
    }
    
    /**
     * Draws the stage, then the score at top left and the clock at top right, using digit images
     * when they are loaded and font text otherwise. The clock is capped at one hour, so it shows
     * at most 60:00. For 125 seconds it shows minutes 2 and seconds 5, drawn as 2, the colon
     * image, then 05.
     */
    private void drawHud(Graphics g) {
        stage.render(g, playTime, frameTime);
        int time = (int)(playTime / 1000L);
        if (time > TIME_LIMIT_SEC) {
            time = TIME_LIMIT_SEC;
        }
        int minutes = time / 60;
        int seconds = time % 60;
        if (digitImages != null && digitImages[0] != null) {
            int minutesWidth = numberWidth(minutes, 1);
            // The colon's x comes from the right edge; minutes are right-aligned to end at it, and
            // the seconds follow it within the doubled digit width.
            int timeX = GameMidlet.screenWidth - digitImages[10].getWidth() - digitWidth - padding;
            int timeY = padding;
            drawNumber(g, timeX - minutesWidth, timeY, minutes, 1);
            g.drawImage(digitImages[10], timeX, timeY, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, timeX + digitImages[10].getWidth(), timeY, seconds, 2);
            // The score uses at least five digits, which matches the 99999 cap.
            drawNumber(g, padding, timeY, score, 5);
        }
        // The font fallback pads the score to five digits and both clock parts to two.
        if (digitImages == null || digitImages[0] == null) {
            String scoreText = "" + score;
            if (score < 10) {
                scoreText = "0000" + scoreText;
            } else if (score < 100) {
                scoreText = "000" + scoreText;
            } else if (score < 1000) {
                scoreText = "00" + scoreText;
            } else if (score < 10000) {
                scoreText = "0" + scoreText;
            }
            String minutesText = "" + minutes;
            String secondsText = "" + seconds;
            if (minutes < 10) {
                minutesText = "0" + minutesText;
            }
            if (seconds < 10) {
                secondsText = "0" + secondsText;
            }
            g.setFont(GameMidlet.font);
            g.setColor(16777215);
            g.drawString(scoreText, padding, padding, Graphics.TOP | Graphics.LEFT);
            g.drawString(minutesText + ":" + secondsText, GameMidlet.screenWidth - padding, padding,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Puts the clock back to the not-started state, so the next update anchors startTime afresh.
     */
    private void resetTimer() {
        pausedTotal = 0L;
        startTime = -1L;
        inputPaused = false;
        this.state = 0;
    }
    
    /**
     * Dropping the Level and asking for a collection frees its memory before the next screen
     * loads.
     */
    private void releaseScene() {
        stage = null;
        System.gc();
    }
    
    /**
     * Adds points and clamps the total to 99999, so the five-digit display never overflows.
     */
    public void addScore(int points) {
        score += points;
        if (score > 99999) {
            score = 99999;
        }
    }
    
    /**
     * Picks the result type: 4 after the last level of the last world, 3 after the last level of
     * any other world, 2 otherwise. With levelCounts {5, 5}, world 1 level 4 gives 4, world 0
     * level 4 gives 3, and world 0 level 2 gives 2.
     */
    public void levelComplete() {
        startMenu(level == GameMidlet.levelCounts[world] - 1
                ? (world == GameMidlet.levelCounts.length - 1
                    ? 4 : 3) : 2);
    }
    
    /**
     * Lets the Level end the round with any result type, such as 1, whose left soft key returns to
     * the main menu.
     */
    public void finish(int type) {
        startMenu(type);
    }
    
    /**
     * Height of the digit row plus padding above and below it.
     */
    public int getHudHeight() {
        return digitHeight + (2 * padding);
    }
    
    public Command getPauseCommand() {
        return GameMidlet.canvas.pauseCommand;
    }
}
