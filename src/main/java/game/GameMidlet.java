/*
 * Runs the game as a MIDlet and holds its shared static state. startApp loads the string table,
 * the settings and each level's high-score table, creates the MainCanvas and shows a start-up
 * ProgressScreen; once its progress reaches 100, onAction opens the main menu. Menu rows report
 * back through onValueChanged, which either changes a setting or hands a screen id to showScreen.
 * showScreen builds the matching OptionMenu or MessageScreen, or, for ids from FIRST_LEVEL_SCREEN
 * up, a GameScreen behind a loading ProgressScreen. Other classes read the static fields directly,
 * so startApp must run before any helper that touches canvas, font, display or highScores.
 * Settings and each level's high scores are stored as a single record in their own record store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import util.ResourcePack;

/**
 * The game's MIDlet: starts the canvas, holds the device values, texts, settings and high scores,
 * plays the music and builds the menu screens.
 */
public final class GameMidlet extends MIDlet implements MenuListener {

    /**
     * Screen ids; a level's screen id is {@code levelScreenId(world, level)}.
     */
    static final int MAIN_MENU = 9;
    static final int LEVEL_SELECT = 10;
    static final int OPTIONS = 11;
    static final int HELP = 12;
    static final int ABOUT = 13;
    static final int GAME_END = 14;
    /**
     * Level screen ids start here and menu screens use smaller ids; levelScreenId(0, 2) gives 22.
     */
    static final int FIRST_LEVEL_SCREEN = 20;

    /**
     * Event ids of the menu rows that do not open a screen.
     */
    static final int EXIT = 0;
    /**
     * These share onValueChanged's id space with the screen ids, and the switch handles them
     * before its default branch, so no screen with id 0, 1 or 2 can be opened from a menu row.
     */
    static final int SOUND = 1;
    static final int VIBRATION = 2;

    /**
     * Indices of GameMidlet's own texts in the string table.
     */
    static final int TEXT_PLAY = 0;
    static final int TEXT_OPTIONS = 1;
    static final int TEXT_HELP = 2;
    static final int TEXT_ABOUT = 3;
    static final int TEXT_EXIT = 4;
    static final int TEXT_HELP_BODY = 5;
    static final int TEXT_ABOUT_BODY = 6;
    static final int TEXT_END_BODY = 7;
    static final int TEXT_LEVEL = 8;
    static final int TEXT_OK = 9;
    static final int TEXT_BACK = 10;
    static final int TEXT_START = 11;
    static final int TEXT_PAUSE = 12;
    static final int TEXT_TITLE = 13;

    /**
     * Set once by startApp and passed by showScreen as the listener of every menu and message
     * screen it builds.
     */
    public static GameMidlet instance;
    /** The Display. */
    static Display display;
    public static MainCanvas canvas;
    public static Font font;

    public static int screenWidth;
    public static int screenHeight;
    /** Size class from the screen width: 0 small, 1 medium, 2 large. */
    public static int graphicsLevel;
    public static int softKeyBarHeight;
    /** Time of the current frame (ms). */
    public static long currentTime;
    /** Time of the previous frame (ms). */
    static long previousTime;

    /** 1: MainCanvas draws through its own buffer. */
    static int bufferMode = 0;
    /** 0: soft keys arrive as key codes; 1 and 2: as Commands. */
    static int commandMode = 0;
    /** > 0: menus and result tables slide in. */
    public static int transitionEffects = 1;
    /** 0: the extra characters 21-24 appear. */
    public static int edition = 0;
    public static int ditherEnabled = 1;
    public static int soundSupported = 1;
    public static int vibraSupported = 1;

    /**
     * Key codes sent by MicroEmulator's default device.
     */
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keyLeftSoft = -6;
    public static int keyRightSoft = -7;
    public static int keyClear = -8;

    /**
     * Shared images: scroll arrows on/off, row cursors of left/right-aligned menus, soft-key icons.
     */
    static Image arrowUp;
    static Image arrowUpOff;
    static Image arrowDown;
    static Image arrowDownOff;
    static Image cursorLeft;
    static Image cursorRight;
    public static Image okIcon;
    public static Image backIcon;
    public static Image actionIcon;

    Command defaultLeftCommand;
    Command defaultRightCommand;
    Command actionCommand;

    /**
     * Settings record: sound, vibration, unlocked world and level, gameFinished.
     */
    public static boolean soundEnabled = true;
    /**
     * Kept equal to soundEnabled by loadSettings and by the sound toggle; playMusic checks only
     * this flag.
     */
    public static boolean musicOn = true;
    public static boolean vibraEnabled = true;
    public static int unlockedWorld;
    public static int unlockedLevel;
    public static boolean gameFinished;

    /** Levels of each world; Level loads {@code /levels/<level+1>}. */
    public static int[] levelCounts = {3};
    public static int currentWorld;
    public static int currentLevel;
    public static boolean inGame;

    /** Rows {String name, Integer score} of each level, best first. */
    public static Object[][][][] highScores;
    public static int maxNameLength = 8;
    /**
     * addHighScore never lets a table grow past this many rows.
     */
    static final int MAX_HIGH_SCORES = 5;

    /**
     * The single current Player: playMusic closes it before opening another. It is null when no
     * music plays or when creating the player failed.
     */
    static Player music;
    static GameScreen gameScreen;

    /**
     * A MIDP runtime calls startApp again when the MIDlet resumes after pauseApp; the instance
     * check turns those calls into no-ops. The order matters: strings load before anything reads
     * StringTable, settings load before the high scores, and the canvas exists before the commands
     * are taken from it.
     */
    protected void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // The lang pack is read whole into one buffer, and resource 0 of that buffer is parsed as
        // the string table.
        ResourcePack pack = ResourcePack.open("lang");
        byte[] data = new byte[pack.getDataSize()];
        pack.fillData(data);
        StringTable.loadStrings(new ByteArrayInputStream(pack.getResource(0, data)));

        loadSettings();
        // One slot is made for each world and level before loadHighScores fills it. A level
        // without a stored record gets an empty table rather than null.
        highScores = new Object[levelCounts.length][][][];
        for (int w = 0; w < levelCounts.length; w++) {
            highScores[w] = new Object[levelCounts[w]][][];
            for (int l = 0; l < levelCounts[w]; l++) {
                loadHighScores(w, l);
            }
        }

        canvas = new MainCanvas();
        // Widths below 128 give 0, widths from 128 to 239 give 1, and 240 and up give 2; a width
        // of 176 gives 1.
        graphicsLevel = screenWidth < 128 ? 0 : (screenWidth < 240 ? 1 : 2);

        arrowUp = loadImage("arrow_up.png");
        arrowUpOff = loadImage("arrow_up_off.png");
        arrowDown = loadImage("arrow_down.png");
        arrowDownOff = loadImage("arrow_down_off.png");
        cursorLeft = loadImage("cursor_left.png");
        cursorRight = loadImage("cursor_right.png");
        okIcon = loadImage("ok.png");
        backIcon = loadImage("back.png");
        actionIcon = loadImage("action.png");
        // ok.png must exist, because loadImage returns null for a missing file and getHeight would
        // then throw. The bar is the icon height plus 2 pixels.
        softKeyBarHeight = okIcon.getHeight() + 2;

        defaultLeftCommand = canvas.selectCommand;
        defaultRightCommand = canvas.backCommand;
        actionCommand = new Command(StringTable.strings[TEXT_START], Command.OK, 1);

        // This start-up ProgressScreen reports to this MIDlet, so onAction receives its progress
        // and opens the main menu once it reaches 100.
        canvas.setScreen(new ProgressScreen(0, this, 10, null, null, StringTable.strings[TEXT_TITLE], 0x3C3C3C, 0xFFFFFF, -1));
    }

    protected void pauseApp() {
    }

    /**
     * onValueChanged calls this itself before notifyDestroyed, because MIDP does not call
     * destroyApp for a MIDlet that destroys itself.
     */
    protected void destroyApp(boolean unconditional) {
        stopMusic();
        canvas.stopLoop();
    }

    /**
     * Start-up progress: when it is full, the main menu and its music.
     */
    public void onAction(int progress) {
        // Lower progress values are ignored, so the menu and its music start only once the bar is
        // full.
        if (progress >= 100) {
            showScreen(MAIN_MENU);
            playMusic(0);
        }
    }

    /**
     * Menu rows and soft keys: a screen id opens that screen.
     */
    public void onValueChanged(int id, int idx) {
        // A row's idx is the index of its chosen value. switchRow puts index 0 first and selects
        // it when the setting is on, so idx 0 means on.
        switch (id) {
            case EXIT:
                destroyApp(true);
                notifyDestroyed();
                break;
            case SOUND:
                soundEnabled = idx == 0;
                musicOn = soundEnabled;
                applySoundSetting();
                // Turning sound back on restarts the menu music. When sound is turned off,
                // applySoundSetting has already stopped the music, and playMusic returns at once
                // because musicOn is false.
                if (music == null) {
                    playMusic(0);
                }
                break;
            case VIBRATION:
                vibraEnabled = idx == 0;
                // The buzz happens only when vibration was just turned on, because vibrate checks
                // vibraEnabled.
                applyVibraSetting();
                saveSettings();
                break;
            default:
                // Any other id is treated as a screen id, including the level ids sent by
                // level-select rows.
                showScreen(id);
        }
    }

    public void drawOverlay(Graphics g) {
    }

    /**
     * Builds a row of {id, text, selectable as 1 or 0}; the level select uses 0 to mark locked
     * levels.
     */
    private static Object[] menuRow(int id, String text, boolean selectable) {
        return new Object[]{new Integer(id), text, new Integer(selectable ? 1 : 0)};
    }

    /**
     * Builds a row whose fourth element holds its two value texts (string table entries 28 and 29)
     * and whose fifth is the selected index: 0 when on, 1 when off.
     */
    private static Object[] switchRow(int id, int text, boolean on) {
        Vector values = new Vector();
        values.addElement(StringTable.strings[28]);
        values.addElement(StringTable.strings[29]);
        return new Object[]{new Integer(id), StringTable.strings[text], new Integer(1), values, new Integer(on ? 0 : 1)};
    }

    /**
     * Shows the screen of the given id.
     */
    public static void showScreen(int id) {
        // Any id not listed below is taken as a level screen id, so an unknown id starts loading a
        // level.
        String[] text = StringTable.strings;
        Screen screen;
        switch (id) {
            case MAIN_MENU:
                screen = new OptionMenu(id, instance, null, null, null, null, null, 0, okIcon, keyFire, null, -1,
                        canvas.selectCommand, null, new Object[][]{
                            menuRow(LEVEL_SELECT, text[TEXT_PLAY], true), menuRow(OPTIONS, text[TEXT_OPTIONS], true),
                            menuRow(HELP, text[TEXT_HELP], true), menuRow(ABOUT, text[TEXT_ABOUT], true),
                            menuRow(EXIT, text[TEXT_EXIT], true)});
                break;
            case LEVEL_SELECT:
                Vector rows = new Vector();
                // A level is selectable unless it comes after the unlocked one. With unlockedWorld
                // 0 and unlockedLevel 1, levels 0 and 1 are open and level 2 is locked.
                int[] unlocked = {unlockedWorld, unlockedLevel};
                for (int w = 0; w < levelCounts.length; w++) {
                    for (int l = 0; l < levelCounts[w]; l++) {
                        rows.addElement(menuRow(levelScreenId(w, l), text[TEXT_LEVEL] + (l + 1), !isAhead(new int[]{w, l}, unlocked)));
                    }
                }
                Object[][] items = new Object[rows.size()][];
                rows.copyInto(items);
                screen = new OptionMenu(id, instance, null, null, null, null, text[TEXT_PLAY], 0, okIcon, keyFire, backIcon, MAIN_MENU,
                        canvas.selectCommand, canvas.backCommand, items);
                break;
            case OPTIONS:
                screen = new OptionMenu(id, instance, null, null, null, null, text[TEXT_OPTIONS], 0, okIcon, keyFire, backIcon, MAIN_MENU,
                        canvas.selectCommand, canvas.backCommand, new Object[][]{
                            switchRow(SOUND, 74, soundEnabled), switchRow(VIBRATION, 75, vibraEnabled)});
                break;
            case HELP:
            case ABOUT:
                screen = new MessageScreen(id, instance, null, null, text[id == HELP ? TEXT_HELP : TEXT_ABOUT],
                        text[id == HELP ? TEXT_HELP_BODY : TEXT_ABOUT_BODY], 0, null, -1, backIcon, MAIN_MENU, null, canvas.backCommand);
                break;
            case GAME_END:
                screen = new MessageScreen(id, instance, null, null, text[68], text[TEXT_END_BODY], 0, okIcon, MAIN_MENU, null, -1,
                        canvas.selectCommand, null);
                break;
            default:
                // Decodes the id back into world and level: id 22 gives level 2, world 2 / 10 = 0
                // and index 2 % 10 = 2. The menu music stops before the level loads.
                int level = id - FIRST_LEVEL_SCREEN;
                stopMusic();
                // Kept in gameScreen so that performAction can show it once its loading screen is
                // done.
                gameScreen = new GameScreen(id, level / 10, level % 10);
                screen = new ProgressScreen(id, gameScreen, 10, null, null, text[TEXT_LEVEL] + (level % 10 + 1), 0x3C3C3C, 0xFFFFFF, id);
        }
        canvas.setScreen(screen);
    }

    /**
     * Screen id of a level.
     */
    public static int levelScreenId(int world, int level) {
        // World 0, level 2 gives 20 + 0 + 2 = 22.
        return FIRST_LEVEL_SCREEN + world * 10 + level;
    }

    /**
     * Starts the level loaded by the ProgressScreen whose action code is given.
     */
    public static void performAction(int code) {
        // Shows the GameScreen built by the most recent showScreen call for a level.
        canvas.setScreen(gameScreen);
    }

    /**
     * Fills next with the level after cur; false when cur is the last (next is then past the end).
     */
    public static boolean nextLevel(int[] cur, int[] next) {
        // cur must be a valid level, since levelCounts is indexed with its world. With levelCounts
        // {3}, cur {0, 1} gives {0, 2} and true, while cur {0, 2} gives {1, 0}, which isPastEnd
        // reports, so the result is false.
        next[0] = cur[0];
        next[1] = cur[1] + 1;
        if (next[1] >= levelCounts[next[0]]) {
            next[0]++;
            next[1] = 0;
        }
        return !isPastEnd(next[0], next[1]);
    }

    /**
     * True when level a comes after level b.
     */
    public static boolean isAhead(int[] a, int[] b) {
        // Compares world first, then level: {0, 2} is ahead of {0, 1}, and {1, 0} is ahead of {0,
        // 2}.
        return a[0] > b[0] || (a[0] == b[0] && a[1] > b[1]);
    }

    public static boolean isPastEnd(int world, int level) {
        // The world is checked first, so levelCounts is never indexed past its end.
        return world >= levelCounts.length || level >= levelCounts[world];
    }

    /**
     * Changes only the fields; saveSettings must be called for the progress to survive a restart.
     */
    public static void setProgress(int world, int level) {
        unlockedWorld = world;
        unlockedLevel = level;
    }

    /**
     * Inserts a row into the level's high scores; returns its index, or -1 when it does not make the table.
     */
    public static int addHighScore(String name, int score, int world, int level) {
        // Rows are best first, and the scan skips every row with an equal or higher score, so a
        // tie goes below the older entry: scores 900, 500, 500 and a new 500 give row 3. A full
        // table of five whose last score is at least the new one gives row 5, which is rejected.
        Object[][] rows = highScores[world][level];
        int row = 0;
        while (row < rows.length && ((Integer) rows[row][1]).intValue() >= score) {
            row++;
        }
        if (row >= MAX_HIGH_SCORES) {
            return -1;
        }
        // The table grows by one up to MAX_HIGH_SCORES. When it is already full, j never reaches
        // the last old row, so that row drops off. The change stays in memory until
        // saveHighScores.
        Object[][] result = new Object[Math.min(rows.length + 1, MAX_HIGH_SCORES)][];
        for (int i = 0, j = 0; i < result.length; i++) {
            result[i] = (i == row) ? new Object[]{name, new Integer(score)} : rows[j++];
        }
        highScores[world][level] = result;
        return row;
    }

    public static void saveHighScores(int world, int level) {
        Object[][] rows = highScores[world][level];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Format: a row count, then a UTF name and an int score per row; loadHighScores reads
            // the fields back in this same order.
            out.writeInt(rows.length);
            for (int i = 0; i < rows.length; i++) {
                out.writeUTF((String) rows[i][0]);
                out.writeInt(((Integer) rows[i][1]).intValue());
            }
        } catch (IOException e) {
        }
        // Each level has its own store, named like scores0_2 for world 0, level 2.
        writeRecord("scores" + world + "_" + level, bytes);
    }

    static void loadHighScores(int world, int level) {
        // Starts empty, so when there is no record (readRecord returns null and readInt throws)
        // the catch leaves an empty table.
        Object[][] rows = new Object[0][];
        DataInputStream in = readRecord("scores" + world + "_" + level);
        try {
            rows = new Object[in.readInt()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new Object[]{in.readUTF(), new Integer(in.readInt())};
            }
        } catch (Exception e) {
            // no record yet
        }
        highScores[world][level] = rows;
    }

    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The write order must match the read order in loadSettings.
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibraEnabled);
            out.writeInt(unlockedWorld);
            out.writeInt(unlockedLevel);
            out.writeBoolean(gameFinished);
        } catch (IOException e) {
        }
        writeRecord("settings", bytes);
    }

    static void loadSettings() {
        // With no record, readRecord returns null and the first read throws, which the catch turns
        // into keeping the current values.
        DataInputStream in = readRecord("settings");
        try {
            soundEnabled = in.readBoolean();
            vibraEnabled = in.readBoolean();
            unlockedWorld = in.readInt();
            unlockedLevel = in.readInt();
            gameFinished = in.readBoolean();
        } catch (Exception e) {
            // no record yet: the defaults stay
        }
        // Runs whether or not a record was read, so musicOn always matches soundEnabled after
        // loading.
        musicOn = soundEnabled;
    }

    // Reads the single record of a record store, null when it has none
    private static DataInputStream readRecord(String name) {
        // The store is opened with create set to true, so the first read of a name creates an
        // empty store and returns null; any failure also gives null. The bytes are fetched before
        // the store closes.
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    // Writes the single record of a record store
    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        // Record ids in a record store start at 1, so overwriting record 1 or adding the first
        // record keeps exactly one record per store, the one readRecord reads.
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Plays a looped music track (0 menu, 1 results) when sound is on.
     */
    public static void playMusic(int track) {
        // Stopping first ensures only one player exists. Any track other than 0 plays the results
        // music, and a loop count of -1 repeats it until stopMusic. If creation or start fails,
        // music is left null.
        stopMusic();
        if (!musicOn) {
            return;
        }
        try {
            music = Manager.createPlayer(GameMidlet.class.getResourceAsStream(track == 0 ? "/sound/menu.mid" : "/sound/results.mid"), "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    public static void stopMusic() {
        if (music != null) {
            // close releases the player's resources; clearing the field lets onValueChanged see
            // that no music is playing.
            music.close();
            music = null;
        }
    }

    /**
     * Stops the music when sound is off, and saves the setting.
     */
    public static void applySoundSetting() {
        // Turning sound on does not start music here; onValueChanged does that after this call.
        if (!soundEnabled) {
            stopMusic();
        }
        saveSettings();
    }

    /**
     * Gives a short buzz when vibration is turned on.
     */
    public static void applyVibraSetting() {
        vibrate();
    }

    public static void vibrate() {
        if (vibraEnabled) {
            // The duration is in milliseconds.
            display.vibrate(200);
        }
    }

    /**
     * Sleeps for the given time (ms).
     */
    static void sleep(long millis) {
        // An interrupt ends the sleep early and is otherwise ignored.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Loads an image of the common folder, null when it is missing.
     */
    public static Image loadImage(String name) {
        return loadDirImage("common", name);
    }

    public static Image loadDirImage(String dir, String name) {
        try {
            return Image.createImage("/" + dir + "/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, 0xFFFFFF, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Splits a text into lines at line breaks, and at spaces where a line would be wider than width.
     */
    public static String[] wrapText(String text, int width) {
        // Words split at spaces and line breaks. start runs up to and including text.length(), so
        // a text ending in a space or break still yields a final empty word and line, and an empty
        // text gives one empty line. Example: if "ab cd" fits but "ab cd ef" does not, then "ab cd
        // ef" gives {"ab cd", "ef"}.
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A line is only broken when it already holds a word, so a single word wider than
            // width stays whole on its own line.
            if (line.length() > 0 && stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws a vertical scroll bar; pos runs from 0 (top) to 1024 (bottom).
     */
    public static void drawScrollBar(Graphics g, int x, int y, int contentHeight, int pos, int width, int height) {
        // The thumb's height is height squared divided by contentHeight, and never less than
        // width; Math.max(1, ...) guards against a zero content height. With height 100 and
        // content 400 the thumb is 25, and pos 512 puts it at y + 75 * 512 / 1024 = y + 37.
        int thumb = Math.max(width, height * height / Math.max(1, contentHeight));
        g.setColor(0xD25C1E);
        g.fillRect(x, y, width, height);
        g.setColor(0xB02222);
        g.fillRect(x, y + (height - thumb) * pos / 1024, width, thumb);
    }
}
