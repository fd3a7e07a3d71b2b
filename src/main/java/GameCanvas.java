/*
 * Runs a MIDP game's whole screen flow on one full-screen Canvas: the byte currentScreen decides
 * what paint draws and how keyPressed reacts, and setScreen switches it while zeroing the shared
 * screenTimer and recording previousScreen. Each paint bumps animTick and draws the current
 * screen. It then sorts SpriteDrawer's draw queue by key and draws it, and the dialog box is drawn
 * straight onto the Graphics last. Timed screens count screenTimer inside paint and move
 * themselves on, so the intro, loading, stage start, battle wipe and ending chain along without
 * input. Menus, the level map, the character and talent sheets and the pause screen wait for keys.
 * Progress lives in record 1 of a RecordStore, written by saveGame after a won stage and read back
 * by loadGame in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
    protected static final Font defaultFont;
    /**
     * Logical screen size; fillBackground, the camera clamps and layout constants such as 88 and
     * 110 (half of each dimension) assume it.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;
    /**
     * keyPressed matches these same numbers written as literals (-7, -6, -5, 53 and so on), so the
     * names only document which key each literal is.
     */
    public static final int KEY_ACTION_UP = -1;
    public static final int KEY_ACTION_DOWN = -2;
    public static final int KEY_ACTION_LEFT = -3;
    public static final int KEY_ACTION_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Digit keys arrive as their character codes, as with Canvas.KEY_NUM0..KEY_NUM9 ('0' is 48).
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_HASH = 35;
    /**
     * Screen ids held in currentScreen; paint and keyPressed switch on the literal values, and the
     * negative ids run at start-up in the order -5, -3, -4, -2, -1.
     */
    protected static final byte SCREEN_INTRO_FADE = -5;
    protected static final byte SCREEN_INTRO_TEXT = -4;
    protected static final byte SCREEN_INTRO_LOGO = -3;
    protected static final byte SCREEN_MUSIC_PROMPT = -2;
    protected static final byte SCREEN_LOADING = -1;
    protected static final byte SCREEN_MAIN_MENU = 0;
    protected static final byte SCREEN_TITLE = 18;
    protected static final byte SCREEN_HISTORY = 2;
    protected static final byte SCREEN_INFO = 3;
    protected static final byte SCREEN_SOUND_SETTINGS = 4;
    protected static final byte SCREEN_CREDITS = 5;
    protected static final byte SCREEN_STAGE_LOADING = 6;
    protected static final byte SCREEN_STORY = 7;
    protected static final byte SCREEN_LEVEL_SELECT = 8;
    protected static final byte SCREEN_STAGE_START = 9;
    protected static final byte SCREEN_DIALOG = 10;
    protected static final byte SCREEN_PLAY = 11;
    protected static final byte SCREEN_BATTLE_TRANSITION = 12;
    protected static final byte SCREEN_CONTINUE_PROMPT = 13;
    protected static final byte SCREEN_STAGE_END = 14;
    protected static final byte SCREEN_CHARACTER = 15;
    protected static final byte SCREEN_TALENTS = 17;
    protected static final byte SCREEN_GAME_MENU = 19;
    protected static final byte SCREEN_ENDING = 20;
    protected static final byte SCREEN_PAUSE = 21;
    static byte currentScreen;
    /**
     * setScreen stores the screen being left here, and the menus pin it to 0 or 19 while drawn, so
     * Back from history, info and sound returns to whichever menu opened them.
     */
    static byte previousScreen;
    /**
     * Per-screen counter zeroed by setScreen; most screens count frames in it, but the history
     * screen uses it as the page index and the continue prompt as the cursor row (0 or 1).
     */
    static int screenTimer;
    /**
     * Cursor shared by the main and in-game menus (0–5), the character sheet rows (0–4) and the
     * talent grid, where it is an index into inventoryItems.
     */
    static int menuIndex;
    /**
     * Incremented once per paint; the cursor bob, the dialog arrow blink and the continue cursor
     * read its low bits.
     */
    public static int animTick;
    /**
     * Chosen on the music prompt and toggled on the sound screen; every music start in this class
     * is skipped while it is false.
     */
    boolean soundOn;
    static SoundManager soundManager;
    static GameCanvas instance;
    GameState gameState;
    String[] statNames;
    /**
     * Two meanings: on the character sheet it asks drawStats to show the pressed plus sprite for
     * one paint, after which drawStats clears it; on the talent sheet it is true while the cursor
     * is inside the grid rather than on the header.
     */
    boolean cursorMoved;
    String[] levelUpTexts;
    /**
     * Ticker position for tooltips in world coordinates; resetScroll puts it at the right edge and
     * drawScrollText moves it 4 px left per frame.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Talent grid width; drawInventory's layout and the fixed 3-slot vertical steps and top-row
     * test in keyPressed all assume 3.
     */
    int columnCount;
    /**
     * Indexed by item id from inventoryItems, not by grid slot.
     */
    String[] tooltips;
    /**
     * Talent grid of 5 rows of 3; each entry is the item id used for icon, tooltip and
     * skillLevels, and -1 marks an empty slot that cursor moves skip.
     */
    byte[] inventoryItems;
    /**
     * Talent level per item id, 0 to 5 since the talent confirm stops at 5; it also picks the
     * level badge glyph and is part of the save record.
     */
    static byte[] skillLevels;
    private static final String[] creditLines;
    static final String[] historyLines;
    /**
     * Set by drawHistoryScreen on every paint; keyPressed uses the value from the last paint to
     * stop paging past the end.
     */
    private int pageCount;
    int selectedOption;
    String[] menuItems;
    boolean gameStarted;
    /**
     * Screen that was showing when the canvas was first hidden. Screen 21 returns to it and picks
     * the music to resume by it.
     */
    byte returnScreen;
    /**
     * Keeps a second hideNotify from overwriting returnScreen with 21 before a key press has
     * resumed the game.
     */
    boolean wasHidden;
    /**
     * Set after the final stage so the story screen shows the closing text and its confirm goes to
     * the ending screen 20; drawMainMenu clears it.
     */
    boolean gameCompleted;
    /**
     * True while the dialog text is sliding up one line; a confirm key sets it and drawDialogBox
     * clears it when the slide ends or the entry changes.
     */
    boolean textScrolling;
    /**
     * First wrapped line shown in the dialog box; drawDialogBox advances it and resets it to 0 for
     * each new entry.
     */
    static int textLine;
    /**
     * Row of dialogSpeakers and dialogTexts being played; dialogLine is the entry within that row.
     */
    static byte dialogChapter;
    static byte dialogLine;
    static final int startStage = 2;
    static final int MAX_STAGES = 8;
    static final byte STATE_PLAYING = 1;
    /**
     * Parallel to dialogTexts: one speaker id per entry, which drawCharacterIcon turns into a
     * portrait for ids 0–4.
     */
    byte[][] dialogSpeakers;
    String[][] dialogTexts;
    static boolean showMenu;
    byte musicState;
    /**
     * Battle wipe grid: this many squares across, each row starting rowDelay frames after the row
     * above.
     */
    byte wipeColumns;
    byte rowDelay;
    byte tileSize;
    /**
     * 176 / 8 = 22 px per wipe cell.
     */
    int cellWidth;
    /**
     * 220 / 22 + 1 = 11 rows, 242 px in total, which is more than the 220 px screen height.
     */
    int wipeRows;
    /**
     * Frame counter per wipe row; a row's squares grow with it and reach full cell size at 11.
     */
    int[] rowFrames;
    /**
     * 11 * 1 + 22 / 2 + 2 = 24 frames for row 0; by then row 10, which started 10 frames later, is
     * at 14, past the 11 it needs to fill its cells.
     */
    int wipeLength;
    /**
     * Nine map slots; stageUnlocked, stageIds and stagePositions use the same index.
     */
    final String[] stageNames;
    /**
     * 1 where the map lets the player enter the slot, 0 where it adds a suffix to the name; a new
     * game opens only slot 0, and the array is saved.
     */
    byte[] stageUnlocked;
    /**
     * Maps a map slot to the currentStage value set on entering it; here slot and stage are equal.
     */
    final byte[] stageIds;
    /**
     * Marker point per map slot in world coordinates; x runs up to 313, beyond the 176 px screen,
     * so the level map moves the camera to the selected marker.
     */
    static final short[][] stagePositions;
    static int selectedStage;
    /**
     * Opened by openRecordStore at the start of each save or load and closed at its end.
     */
    RecordStore recordStore;
    // each method returns early unless its value matches the matching entry of IntegrityGuard.checksums
    public static int rmsCheckA = 14504;
    public static int rmsCheckB = 57946;
    public static int rmsCheckC = 21440;
    public static int rmsCheckD = 54996;

    static {
        // Font.getFont(0, 0, 0) is the system face, plain style, medium size.
        defaultFont = Font.getFont(0, 0, 0);
        // The first paint shows the first intro image, screen -5.
        currentScreen = -5;
        previousScreen = -5;
        screenTimer = 0;
        menuIndex = 0;
        animTick = 0;
        soundManager = new SoundManager();
        // One level per item id, 20 ids; resetGame replaces this with a fresh zeroed array.
        skillLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        creditLines = new String[]{"перевод:", "LOCALIZER", "заходите на", "SPACES.RU", "Разработка:Example Mobile Studio"};
        historyLines = new String[]{"-ИСТОРИЯ ИГРЫ-", "Сегодня в Конохе великий ", "день!Все собираются на",
                "смешанный турнир.", "главная задача этого турнира-", "собрать как можно больше"
                , "разноцветных кристаллов.", "победитель получает право ", "предложить свой закон,",
                "котрому будут подчиняться ", "все в Конохе!",
                "На этот раз вы играете не", "за ниндзя-выпускника,а",
                "за мастера," ,
                "ивесного как", "копируюший нинзя", "КАКАШИ ХАТАКЕ",
                "вперед и с песней!!!", "-УПРАВЛЕНИЕ-", "управление на джойстике и клаве",
                "Стрелка вверх: прыжок", "(4) (6) (8) (1) (3): передвижение", "Клавиша 5: атака",
                "Клавиша 7: смена навыков", "Клавиша 9: применить навык", "Клавиша 0: Телепортация",
                "Левая софт: меню навыков", "Правая софт: меню игры"};
        stagePositions = new short[][]{{20, 70}, {85, 55}, {115, 75}, {145, 85}, {180, 65}, {220, 90}, {260, 75}, {313, 85}, {313, 50}};
        selectedStage = 0;
    }

    /**
     * Builds the text tables and the battle-wipe sizes, turns on full-screen mode, stores this
     * canvas in the static instance and creates the GameState.
     */
    public GameCanvas() {
        this.statNames = new String[]{"Сила", "Физическая", "Ловкий", "Восприятие", "Удачливый", "Уровень", "Опыт работы", "Жизнь", "Магия", "Боевые", "Избегать",
                "Должен убить", "Оборона"};
        this.levelUpTexts = new String[]{"повышение жизни", "повышение силы",
                "повышение объема чакры(маны)", "повышение возможности блока удара",
                "повышение скорости регинерации"};
        this.columnCount = 3;
        this.tooltips = new String[]{"", "сюрикен,смазаный ядом.наивысшая дальность атаки", "огненое дыхание.менее средней дальность атаки", "",
                "могучая техника ЧИДОРИ.средняя дальность атаки", "жизнь +2 очка при повышении опыта", "сила  +2 очка при повышении опыта",
                "чакра +2 очка при повышении опыта", "регенерация +2 очка при повышении опыта", "блок +2 очка при повышении опыта", "", "",
                "", "", "", "", "техника обворожения.очень малая дальность.не атака", "", "", ""};
        // Slot 2 holds item 16 and slot 3 item 4; the -1 slots at 1, 4, 7, 10, 12 and 14 are
        // skipped by cursor moves.
        this.inventoryItems = new byte[]{1, -1, 16, 4, -1, 2, 5, -1, 6, 7, -1, 8, -1, 9, -1};
        this.selectedOption = 0;
        this.menuItems = new String[]{"Вернуться в игру", "Вернуться в меню", "Помощь", "-ИНФО-", "Набор", "Выйти"};
        // One row per chapter, with lengths 1, 1, 4, 4, 3 matching the rows of dialogTexts;
        // loadDialogs replaces both tables with the file's content.
        this.dialogSpeakers = new byte[][]{{4}, {4}, {0, 1, 0, 1}, {1, 3, 1, 3}, {2, 1, 2}};
        this.dialogTexts = new String[][]{{"\u0412 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441 \u043f\u0440\u0430\u0432\u0438\u043b\u0430\u043c\u0438 \u043d\u0438\u043d\u0434\u0437\u044f, \u043f\u0440\u0435\u0436\u0434\u0435 \u0432\u0441\u0435\u0433\u043e \u043d\u0430\u0434\u043e \u0437\u043d\u0430\u0442\u044c \u043f\u0440\u0430\u0432\u0438\u043b\u0430.\u0437\u0430\u043f\u043e\u043c\u043d\u0438-\u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435-\u043a\u043d\u043e\u043f\u043a\u0430 (5),\u043b\u0438\u0441\u0442\u0430\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438-\u043a\u043d\u043e\u043f\u043a\u0430 (7),\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043d\u0430\u0432\u044b\u043a-\u043a\u043d\u043e\u043f\u043a\u0430 (9).\u0436\u043c\u0438 \u043a\u043d\u043e\u043f\u043a\u0443 (0),\u0447\u0442\u043e\u0431\u044b \u043e\u043a\u0430\u0437\u0430\u0442\u044c\u0441\u044f \u0437\u0430 \u0432\u0440\u0430\u0433\u043e\u043c.\u043d\u0430\u0432\u044b\u043a \u043c\u043e\u0436\u043d\u043e \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043f\u0440\u0438 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e\u043c \u0443\u0440\u043e\u0432\u043d\u0435 \u0447\u0430\u043a\u0440\u044b(\u043c\u0430\u043d\u044b)."},
                {"\u043f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430-\u0432\u044b\u0445\u043e\u0434 \u0432 \u043c\u0435\u043d\u044e,\u043b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430-\u043c\u0435\u043d\u044e \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0430"},
                {"\u0422\u0415\u041c\u0410\u0420\u0418: \u0432\u044b \u043d\u0438\u043d\u0434\u0437\u044f \u043b\u0438\u0441\u0442\u0430? \u0414\u0430\u0432\u0430\u0439\u0442\u0435 \u0438\u0433\u0440\u0430\u0442\u044c!",
                        "\u041a\u0410\u041a\u0410\u0428\u0418: \u0442\u044b \u0443\u0447\u0430\u0441\u0442\u0432\u0443\u0435\u0448\u044c \u0432 \u043a\u043e\u043d\u043a\u0443\u0440\u0441\u0435?",
                        "\u0422\u0415\u041c\u0410\u0420\u0418 : \u0434\u0430...\u043f\u043e\u0438\u0433\u0440\u0430\u0435\u043c?..",
                        "\u041a\u0410\u041a\u0410\u0428\u0418: \u0434\u0430 \u0431\u0435\u0437 \"\u0411\"..."},
                {"\u041a\u0410\u041a\u0410\u0428\u0418: \u041e\u043f\u0430!\u0441\u0432\u0438\u043d\u044c\u044f.....",
                        "\u0422\u0415\u0414\u0417\u0418: \u042f \u043d\u0435 \u0441\u0432\u0438\u043d\u044c\u044f!\u041b\u044e\u0434\u0438 \u043f\u0440\u043e\u0441\u0442\u043e \u0436\u0438\u0440\u0435\u044e\u0442 \u043e\u0442 \u0441\u043b\u0430\u0434\u043a\u043e\u0433\u043e, \u043f\u043e\u044d\u0442\u043e\u043c\u0443 \u043e\u0441\u043a\u043e\u0440\u0431\u043b\u044f\u0442\u044c \u043c\u0435\u043d\u044f, \u043d\u0435\u043f\u0440\u043e\u0441\u0442\u0438\u0442\u0435\u043b\u044c\u043d\u043e!",
                        "\u041a\u0410\u041a\u0428\u0418: \u044d\u0442\u043e \u0443 \u0442\u0435\u0431\u044f \u043d\u0435 \u043d\u0430 \u043d\u0435\u0440\u0432\u043d\u043e\u0439 \u043f\u043e\u0447\u0432\u0435?:D",
                        "\u0422\u0415\u0414\u0417\u0418: \u0433\u043e\u0432\u043e\u0440\u0438 \u0447\u0442\u043e \u0445\u043e\u0447\u0435\u0448\u044c-\u044d\u0442\u043e \u0431\u0435\u0441\u043f\u043e\u043b\u0435\u0437\u043d\u043e!...\u044f \u043d\u0435 \u0441\u0432\u0438\u043d\u044c\u044f!!!"},
                {"\u041a\u0418\u0411\u0410: \u042d\u0439, \u044d\u0439!\u0414\u0430\u043b\u044c\u0448\u0435 \u0442\u044b \u043d\u0435 \u043f\u043e\u0439\u0434\u0435\u0448\u044c!\u042f \u043f\u043e\u0431\u0435\u0434\u0438\u043b!",
                        "\u041a\u0410\u041a\u0410\u0428\u0418: \u043c\u044b \u043f\u0438\u0448\u043b\u0438 \u0441\u044e\u0434\u0430 \u043e\u0434\u043d\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e.\u043d\u043e \u0435\u0441\u0442\u044c \u0441\u043f\u043e\u0441\u043e\u0431 \u0440\u0435\u0448\u0438\u0442\u044c \u043d\u0430\u0448 \u0441\u043f\u043e\u0440....",
                        "\u041a\u0418\u0411\u0410: \u044f \u043f\u043e\u043d\u044f\u043b.\u041d\u0410\u0427\u041d\u0415\u041c!"}};
        this.wipeColumns = 8;
        this.rowDelay = 1;
        this.tileSize = 3;
        this.cellWidth = SCREEN_WIDTH / this.wipeColumns;
        this.wipeRows = SCREEN_HEIGHT / this.cellWidth + 1;
        this.rowFrames = new int[this.wipeRows];
        this.wipeLength = this.wipeRows * this.rowDelay + this.cellWidth / 2 + 2;
        this.stageNames = new String[]{"Мост", "Дорога", "Пещеры", "Дорога 1", "Дорога 2", "Дорога 3", "Двор Конохи", "Улица Конохи", "Конечный пункт"};
        // Only the first slot is open until progress is loaded or saved.
        this.stageUnlocked = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
        this.stageIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        // Full-screen mode lets the canvas use the display area that title and soft-key labels
        // would otherwise take.
        setFullScreenMode(true);
        instance = this;
        this.gameState = new GameState();
    }

    /**
     * Shows one image per start-up screen (image 14 for -5, 3 for -4, 21 for -3) on a full-screen
     * fill, centred at (88,110) by the HCENTER|VCENTER anchor, then sends key code 100. keyPressed
     * moves these screens on for any key, so the timeout and a real key press advance the same
     * way.
     */
    private void drawIntroFade(Graphics graphics, int screenId) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        Image image = null;
        switch (screenId) {
            case -5: {
                image = SpriteDrawer.getImage(14);
                break;
            }
            case -4: {
                image = SpriteDrawer.getImage(3);
                break;
            }
            case -3: {
                image = SpriteDrawer.getImage(21);
                break;
            }
        }
        // Pre-increment, so frames 1 to 20 draw and the 21st call advances the chain.
        if (++screenTimer <= 20) {
            fillBackground(graphics, 16777215);
            graphics.drawImage(image, 88, 110, 1 | 2);
        } else {
            keyPressed(100);
        }
    }

    /**
     * Two 1-px horizontal lines of the given width, one above the other in different colours, both
     * queued at the given layer.
     */
    public void drawBar(final int x, final int y, final int width, final int alpha) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        SpriteDrawer.draw((byte) 3, x, y, x + width, y, 20, 6836513, alpha);
        SpriteDrawer.draw((byte) 3, x, y + 1, x + width, y + 1, 20, 15062963, alpha);
    }

    public void drawTitleBar() {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        // Drawn at the camera origin, which lands at the screen's top-left once paint has
        // translated by the negative camera offset.
        SpriteDrawer.draw(11, ScreenOffset.offsetX, ScreenOffset.offsetY, 20, (byte) 0, 0);
    }

    /**
     * Draws value from a horizontal strip of glyphs on sheet layer, each digitWidth wide, with
     * source x = glyph * digitWidth. The codes -1, -2 and -3 draw the single glyphs 10, 11 and 12
     * instead of digits.
     */
    public static void drawNumber(final byte layer, int value, final int x, final int y, final int digitWidth, final int digitHeight, final int digitSpacing, final int frame, final int alpha) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        if (value == -1) {
            SpriteDrawer.draw(layer, x, y, 10 * digitWidth, 0, digitWidth, digitHeight, frame, (byte) 0, alpha);
            return;
        }
        if (value == -2) {
            SpriteDrawer.draw(layer, x, y, 11 * digitWidth, 0, digitWidth, digitHeight, frame, (byte) 0, alpha);
            return;
        }
        if (value == -3) {
            SpriteDrawer.draw(layer, x, y, 12 * digitWidth, 0, digitWidth, digitHeight, frame, (byte) 0, alpha);
            return;
        }
        // Digits are collected least significant first, and the do-while gives 0 one digit; for
        // 305 this yields digitValues {5, 0, 3} and digits = 3.
        int digits = 0;
        int[] digitValues = new int[10];
        do {
            digitValues[digits] = value % 10;
            value /= 10;
            ++digits;
        } while (value > 0);

        // Render digits in reverse order
        for (int i = 0; i < digits; ++i) {
            // For 305, i = 0 takes digitValues[2] = 3, so the glyphs 3, 0, 5 are placed left to
            // right, digitSpacing px apart.
            SpriteDrawer.draw(layer, x + i * digitSpacing, y, digitValues[digits - 1 - i] * digitWidth, 0, digitWidth, digitHeight, frame, (byte) 0, alpha);
        }
    }

    /**
     * Five allocatable stats in a column 15 px apart. Their order matches the confirm cases 0–4 of
     * the character sheet in keyPressed. Each label sprite is looked up by name in statNames, so
     * these strings must equal entries there exactly.
     */
    public void drawStats(final int x, final int y) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        String[] labels = {"Физическая", "Сила", "Восприятие", "Ловкий", "Удачливый"};
        int[] values = new int[5];
        values[0] = GameState.player.physique;
        values[1] = GameState.player.strength;
        values[2] = GameState.player.perception;
        values[3] = GameState.player.agility;
        values[4] = GameState.player.luck;

        for (int i = 0; i < labels.length; ++i) {
            // Draw stat row
            this.drawSkillRow(x, y + 15 * i, labels[i], values[i], 100);
            // A plus icon marks every row while unspent skill points remain.
            if (GameState.player.skillPoints != 0) {
                SpriteDrawer.draw(47, x + 55, y + 15 * i + 1, 0, 0, 12, 14, 36, (byte) 0, 100);
            }
            if (i == GameCanvas.menuIndex) {
                // animTick / 2 % 2 flips every 2 paints, so the cursor bobs by 1 px.
                final int xOffset = (GameCanvas.animTick / 2 % 2 == 0) ? 0 : 1;
                SpriteDrawer.draw(46, x - 17 + xOffset, y + 15 * i, 36, (byte) 0, 100);
                // After a point is spent, keyPressed sets cursorMoved; the pressed frame (source y
                // 14) shows on this paint only, because the flag is cleared right after.
                if (GameState.player.skillPoints != 0 && this.cursorMoved) {
                    SpriteDrawer.draw(47, x + 55, y + 15 * GameCanvas.menuIndex + 1, 0, 14, 12, 14, 36, (byte) 0, 100);
                    this.cursorMoved = false;
                }
            }
        }
    }

    /**
     * Derived values in two columns 88 px apart: i % 2 picks the column and i / 2 the 15 px row,
     * so entry 3 lands at (x + 88, y + 15).
     */
    public void drawSkills(final int x, final int y) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        String[] labels = {"Жизнь", "Избегать", "Магия", "Должен убить", "Боевые", "Оборона"};
        int[] values = new int[6];
        values[0] = GameState.player.life;
        values[1] = GameState.player.dodge;
        values[2] = GameState.player.magic;
        values[3] = GameState.player.mustKill;
        values[4] = GameState.player.battle;
        values[5] = GameState.player.defense;
        final int columnWidth = SCREEN_WIDTH / 2;
        for (int i = 0; i < labels.length; ++i) {
            this.drawSkillRow(x + i % 2 * columnWidth, y + i / 2 * 15, labels[i], values[i], 100);
        }
    }

    /**
     * Uses the label's index in statNames as the 11 px row of label sheet 42, then draws glyph -1
     * at x + 26 and the value from x + 30; a label missing from statNames draws nothing.
     */
    public void drawSkillRow(final int x, final int y, final String label, final int value, final int alpha) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        for (int i = 0; i < this.statNames.length; ++i) {
            if (label.equals(this.statNames[i])) {
                SpriteDrawer.draw(42, x, y, 0, i * 11, 23, 11, 36, (byte) 0, alpha);
                drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7, 36, 100);
                drawNumber((byte) 45, value, x + 30, y, 7, 11, 7, 36, 100);
                return;
            }
        }
    }

    /**
     * Same label and leading glyph as drawSkillRow, then value, glyph -3 and value2. The x of the
     * second number depends on countDigits(value): for 42 and 100, 42 is at x + 31, the -3 glyph
     * at x + 26 + 14 + 5 = x + 45 and 100 at x + 52.
     */
    public void drawSkillRowWithBars(final int x, final int y, final String label, final int value, final int value2, final int alpha) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        for (int i = 0; i < this.statNames.length; ++i) {
            if (label.equals(this.statNames[i])) {
                SpriteDrawer.draw(42, x, y, 0, i * 11, 23, 11, 36, (byte) 0, alpha);
                drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7, 36, 100);
                drawNumber((byte) 45, value, x + 26 + 5, y, 7, 11, 7, 36, 100);
                drawNumber((byte) 45, -3, x + 26 + countDigits(value) * 7 + 5, y, 7, 11, 7, 36, 100);
                drawNumber((byte) 45, value2, x + 26 + countDigits(value) * 7 + 7 + 5, y, 7, 11, 7, 36, 100);
                return;
            }
        }
    }

    /**
     * Matches label against five header names to pick a 13 px row of sheet 41, falling back to row
     * 0 when none matches. The 57 px header body gets 9 px end caps at ±35, the right cap drawn
     * with transform argument 1.
     */
    public void drawTabHeader(final int x, final int y, final int alpha, final String label) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        String[] labels = {"Модернизация оборудования", "Выбрать навыки", "Талант", "Два природных", "Люди в собственность"};
        int index = 0;
        for (int i = 0; i < labels.length; ++i) {
            if (labels[i].equals(label)) {
                index = i;
                break;
            }
        }
        SpriteDrawer.draw(40, x, y, 0, 0, 57, 20, 17, (byte) 0, alpha);
        SpriteDrawer.draw(40, x - 35, y, 57, 0, 9, 20, 17, (byte) 0, alpha);
        SpriteDrawer.draw(40, x + 35, y, 57, 0, 9, 20, 17, (byte) 1, alpha);
        // Row 2 uses a narrower 25x12 crop starting at source x 7, drawn at x rather than x + 1.
        if (index == 2) {
            SpriteDrawer.draw(41, x, y + 4, 7, index * 13, 25, 12, 17, (byte) 0, alpha);
        } else {
            SpriteDrawer.draw(41, x + 1, y + 4, 0, index * 13, 51, 13, 17, (byte) 0, alpha);
        }
    }

    /**
     * Character sheet, screen 15: title bar, header, portrait, level and experience rows, the stat
     * column, the derived values, the remaining skill points, three divider bars and a ticker with
     * the hint for the selected stat.
     */
    public void drawCharacterSheet(final int x, final int y) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        this.drawTitleBar();
        this.drawTabHeader(x + 88, y + 3, 100, "Люди в собственность");
        SpriteDrawer.draw(63, x + 8, y + 26, 20, (byte) 0, 0);
        this.drawSkillRow(x + 8, y + 110, "Уровень", GameState.player.level, 100);
        this.drawSkillRowWithBars(x + 8, y + 125, "Опыт работы", GameState.player.experience, GameState.player.experienceMax, 100);
        this.drawStats(x + 95, y + 40);
        this.drawSkills(x + 8, y + 140);
        SpriteDrawer.draw(43, x + 50, y + SCREEN_HEIGHT - 30, 36, (byte) 0, 100);
        drawNumber((byte) 45, GameState.player.skillPoints, x + 120, y + SCREEN_HEIGHT - 30, 7, 11, 7, 36, 100);
        this.drawBar(x + 10, y + 25, 152, 120);
        this.drawBar(x + 10, y + 126, 152, 120);
        this.drawBar(x + 10, y + 175, 152, 120);
        SpriteDrawer.draw(48, x, y + SCREEN_HEIGHT - 2, 36, (byte) 0, 110);
        // menuIndex stays within 0–4 on this screen, matching the five levelUpTexts entries.
        drawScrollText(this.levelUpTexts[GameCanvas.menuIndex]);
    }

    /**
     * Sheet 50 holds 20 px icons, 5 per row, so item 16 comes from (20, 60) and id 20, used for
     * the grid cursor, from (0, 80).
     */
    public void drawItemIcon(final int x, final int y, final int itemId, final int alpha) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        SpriteDrawer.draw(50, x, y, itemId % 5 * 20, itemId / 5 * 20, 20, 20, 20, (byte) 0, alpha);
    }

    /**
     * Starts the ticker at the right screen edge, 4 px above the bottom, in world coordinates.
     */
    public static void resetScroll() {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        GameCanvas.scrollX = ScreenOffset.offsetX + SCREEN_WIDTH;
        GameCanvas.scrollY = ScreenOffset.offsetY + SCREEN_HEIGHT - 4;
    }

    /**
     * Draws text at the ticker position and moves it 4 px left. The text width is estimated as
     * (length + 3) widths of one wide glyph. Once the ticker has moved that far left of the
     * screen's left edge it restarts from the right, so the 3 extra glyphs leave a gap before the
     * text comes back.
     */
    public static void drawScrollText(final String text) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        final Font font = GameCanvas.defaultFont;
        final int length = text.length() + 3;
        final int textWidth = font.charWidth('字') * length;
        SpriteDrawer.draw((byte) 4, text, GameCanvas.scrollX, GameCanvas.scrollY, 36, 16777215, 1002);
        GameCanvas.scrollX -= 4;
        if (GameCanvas.scrollX < ScreenOffset.offsetX - textWidth) {
            resetScroll();
        }
    }

    /**
     * Talent sheet, screen 17: header, remaining talent points, and every non-empty slot of
     * inventoryItems as an icon with a level badge. Slot i sits at column i % 3 (40 px apart) and
     * row i / 3 (30 px apart), so slot 7 is at (x + 75, y + 93).
     */
    public void drawInventory(final int x, final int y) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        this.drawTitleBar();
        this.drawTabHeader(x + 88, y + 3, 100, "Талант");
        SpriteDrawer.draw(43, x + 88, y + SCREEN_HEIGHT - 28, 33, (byte) 0, 110);
        drawNumber((byte) 45, GameState.player.talentPoints, x + 88 + 34, y + SCREEN_HEIGHT - 28, 7, 11, 7, 36, 100);
        SpriteDrawer.draw(48, x, y + SCREEN_HEIGHT - 2, 36, (byte) 0, 110);
        for (int i = 0; i < this.inventoryItems.length; ++i) {
            if (this.inventoryItems[i] != -1) {
                this.drawItemIcon(x + 35 + i % this.columnCount * 40, y + 33 + i / this.columnCount * 30, this.inventoryItems[i], 120);
                // The badge is a 6x7 glyph from sheet 49 whose column is the item's level, 0–5,
                // offset 14 px right and 13 px down from its icon.
                SpriteDrawer.draw(49, x + 35 + i % this.columnCount * 40 + 14, y + 33 + i / this.columnCount * 30 + 13, GameCanvas.skillLevels[this.inventoryItems[i]] * 6, 0, 6, 7, 20, (byte) 0, 130);
            }
        }
        // Only while the cursor is inside the grid: the cursor icon (id 20) over the selected slot
        // and the tooltip of the item in it.
        if (this.cursorMoved) {
            this.drawItemIcon(x + 35 + GameCanvas.menuIndex % this.columnCount * 40, y + 33 + GameCanvas.menuIndex / this.columnCount * 30, 20, 121);
            drawScrollText(this.tooltips[this.inventoryItems[GameCanvas.menuIndex]]);
        }
    }

    /**
     * Steps from index from in one direction and returns the first cell that is not -1: direction
     * 0 moves up by steps, 1 down by steps, 2 left by one, 3 right by one. If the next step would
     * leave the array, it returns from unchanged, so the cursor stays put rather than landing on a
     * gap. Left and right walk the flat array, so they can continue into the neighbouring row.
     */
    public static int findNextSelectable(final int from, final int direction, final int steps, final byte[] cells) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return 0;
        }
        int index = from;
        int delta = 0;
        while (true) {
            switch (direction) {
                case 0: {
                    delta = -steps;
                    break;
                }
                case 1: {
                    delta = steps;
                    break;
                }
                case 2: {
                    delta = -1;
                    break;
                }
                case 3: {
                    delta = 1;
                    break;
                }
            }
            if (delta < 0) {
                // Stops when index + delta would go below 0; for example, going up by 3 from slot
                // 1 returns 1.
                if (index <= Math.abs(delta) - 1) {
                    return from;
                }
                index += delta;
                if (cells[index] != -1) {
                    return index;
                }
            } else {
                // Stops when index + delta would reach the length; with 15 cells, going right from
                // 13 finds 14 empty, then 14 >= 15 - 1 returns 13.
                if (index >= cells.length - delta) {
                    return from;
                }
                index += delta;
                if (cells[index] != -1) {
                    return index;
                }
            }
        }
    }

    /**
     * Exit screen 5, drawn without a camera translate: two lines of text, then GameMIDlet.finish
     * once the counter passes 30, that is on the 31st frame.
     */
    private void drawCredits(final Graphics graphics) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        GameState.offset.setOffset(0, 0);
        String[] lines = {"Перевод LOCALIZER", "Разработка:Example Mobile Studio"};
        graphics.setFont(GameCanvas.defaultFont);
        for (int i = 0; i < lines.length; ++i) {
            SpriteDrawer.draw((byte) 4, lines[i], 88, 40 + i * 20, 0x10 | 1, 16777215, 1);
        }
        if (++GameCanvas.screenTimer > 30) {
            GameMIDlet.finish();
        }
    }

    /**
     * Ending screen 20: lines rise 5 px per frame, y = 220 - 5t, and stop at y = -20 from frame 48
     * on. After frame 100 it switches to screen 18, which leads back to the main menu.
     */
    private void updateResultScreen() {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        ++GameCanvas.screenTimer;
        int y = SCREEN_HEIGHT - GameCanvas.screenTimer * 5;
        if (y < -20) {
            y = -20;
        }
        if (GameCanvas.screenTimer <= 100) {
            String[] lines = {"Поздравляем! Вы выиграли!", "", "", "РАЗРАБОТЧИК:", "Sample Game Works"};
            for (int i = 0; i < lines.length; ++i) {
                SpriteDrawer.draw((byte) 4, lines[i], 88, y + i * 20, 33, 16777215, 0);
            }
        } else {
            setScreen((byte) 18);
        }
    }

    /**
     * Info screen 3: black fill, framed panel, title, the creditLines 20 px apart, and a back
     * label in the bottom-right corner above the -7 key that leaves it.
     */
    private void drawInfoScreen(final Graphics graphics, final int x, final int y) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        fillBackground(graphics, 0);
        graphics.setFont(GameCanvas.defaultFont);
        drawFrame(ScreenOffset.offsetX, ScreenOffset.offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, 1, 10057590);
        SpriteDrawer.draw((byte) 4, "ИНФО", x + 88, y + 4, 0x10 | 1, 16777215, 1);
        graphics.setFont(GameCanvas.defaultFont);
        for (int i = 0; i < GameCanvas.creditLines.length; ++i) {
            SpriteDrawer.draw((byte) 4, GameCanvas.creditLines[i], x + 88, y + 25 + i * 20, 0x10 | 1, 16777215, 1);
        }
        SpriteDrawer.draw((byte) 4, "Назад", 175 + ScreenOffset.offsetX, 219 + ScreenOffset.offsetY, 40, 15790335, 111);
    }

    /**
     * Pages historyLines 7 at a time, with screenTimer as the page index. The 28 lines give
     * pageCount = (28 - 1) / 7 + 1 = 4.
     */
    private void drawHistoryScreen(final Graphics graphics) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        fillBackground(graphics, 0);
        drawFrame(ScreenOffset.offsetX, ScreenOffset.offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, 1, 10057590);
        final int perPage = 7;
        this.pageCount = (GameCanvas.historyLines.length - 1) / perPage + 1;
        // An out-of-range page wraps around, so -1 becomes 3 and 4 becomes 0.
        if (GameCanvas.screenTimer >= this.pageCount || GameCanvas.screenTimer < 0) {
            GameCanvas.screenTimer = (GameCanvas.screenTimer + this.pageCount) % this.pageCount;
        }
        final int start = GameCanvas.screenTimer * perPage;
        graphics.setFont(GameCanvas.defaultFont);
        for (int i = 0; i < perPage && start + i < GameCanvas.historyLines.length; ++i) {
            SpriteDrawer.draw((byte) 4, GameCanvas.historyLines[start + i], ScreenOffset.offsetX + 88, 20 + i * 20 + ScreenOffset.offsetY, 17, 15790335, 111);
        }
        // The arrows are hidden on the first and last page.
        if (GameCanvas.screenTimer != 0) {
            SpriteDrawer.draw((byte) 4, "<<", 87 + ScreenOffset.offsetX, 174 + ScreenOffset.offsetY, 24, 15790335, 111);
        }
        if (GameCanvas.screenTimer != this.pageCount - 1) {
            SpriteDrawer.draw((byte) 4, ">>", 89 + ScreenOffset.offsetX, 174 + ScreenOffset.offsetY, 20, 15790335, 111);
        }
        SpriteDrawer.draw((byte) 4, "Назад", 175 + ScreenOffset.offsetX, 219 + ScreenOffset.offsetY, 40, 15790335, 111);
    }

    /**
     * Sound screen 4 shows the current soundOn value; keyPressed toggles it.
     */
    private void drawSoundSettings(final Graphics graphics) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        fillBackground(graphics, 0);
        SpriteDrawer.draw((byte) 4, "настройки звука", 89 + ScreenOffset.offsetX, 30 + ScreenOffset.offsetY, 17, 15790335, 1);
        SpriteDrawer.draw((byte) 4, "звук:", 70 + ScreenOffset.offsetX, 90 + ScreenOffset.offsetY, 0x10 | 1, 16777215, 1);
        SpriteDrawer.draw((byte) 4, this.soundOn ? "ДА" : "НЕТ", 120 + ScreenOffset.offsetX, 90 + ScreenOffset.offsetY, 0x10 | 1, 16777215, 1);
        SpriteDrawer.draw((byte) 4, "Назад", 175 + ScreenOffset.offsetX, 219 + ScreenOffset.offsetY, 40, 15790335, 111);
    }

    /**
     * Screens that show world content first translate the Graphics by the negative camera offset,
     * so draw calls that add ScreenOffset land at screen positions. The intro, prompt, loading,
     * credits and story screens draw at plain screen coordinates instead.
     */
    protected void paint(final Graphics graphics) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        ++GameCanvas.animTick;
        graphics.setFont(GameCanvas.defaultFont);
        switch (currentScreen) {
            case -3:
            case -4:
            case -5: {
                drawIntroFade(graphics, currentScreen);
                break;
            }
            case -2: {
                drawMusicPrompt(graphics);
                break;
            }
            case -1: {
                drawLoadingScreen(graphics);
                break;
            }
            case 0: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                drawBackground();
                drawMainMenu(graphics, ScreenOffset.offsetX, ScreenOffset.offsetY);
                break;
            }
            case 2: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                fillBackground(graphics, 0);
                drawHistoryScreen(graphics);
                break;
            }
            case 3: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                fillBackground(graphics, 0);
                drawInfoScreen(graphics, ScreenOffset.offsetX, ScreenOffset.offsetY);
                break;
            }
            case 4: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                fillBackground(graphics, 0);
                drawSoundSettings(graphics);
                break;
            }
            case 5: {
                fillBackground(graphics, 0);
                drawCredits(graphics);
                break;
            }
            case 6: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                drawLoadingCounter(graphics);
                break;
            }
            case 7: {
                drawStoryText(graphics);
                break;
            }
            case 8: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                this.fillBackground(graphics, 0);
                drawLevelSelect(ScreenOffset.offsetX, ScreenOffset.offsetY);
                // The camera follows the selected stage's marker while the map is open.
                GameState.offset.follow(GameCanvas.stagePositions[GameCanvas.selectedStage][0], GameCanvas.stagePositions[GameCanvas.selectedStage][1]);
                break;
            }
            case 9: {
                // Stage start, screen 9: the player is updated and the stage rendered under the
                // drawSpinner effect, which switches to play after 10 frames.
                GameState.player.update();
                this.gameState.render(graphics, false);
                drawSpinner(graphics);
                break;
            }
            case 10: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                GameState.offset.render(graphics);
                // Dialog, screen 10: the stage backdrop and HUD are drawn here, and the text box
                // is drawn after the queue is flushed.
                GameState.player.advance();
                this.gameState.renderHud(graphics);
                break;
            }
            case 11: {
                // Held at 11 for every frame of play.
                GameCanvas.previousScreen = 11;
                this.gameState.followPlayer();
                this.gameState.render(graphics, true);
                break;
            }
            case 12: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                drawBattleTransition(graphics);
                break;
            }
            case 13: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                this.fillBackground(graphics, 0);
                drawContinuePrompt(graphics);
                break;
            }
            case 14: {
                this.gameState.followPlayer();
                this.gameState.render(graphics, true);
                // Stage end, screen 14: the stage keeps rendering while updateStageEnd counts 20
                // frames.
                updateStageEnd();
                break;
            }
            case 15: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                drawCharacterSheet(ScreenOffset.offsetX, ScreenOffset.offsetY);
                break;
            }
            case 17: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                this.drawInventory(ScreenOffset.offsetX, ScreenOffset.offsetY);
                break;
            }
            case 18: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                drawIntroWait(graphics);
                break;
            }
            case 19: {
                // Pinned so that Back from screens 2, 3 and 4 comes back to this menu.
                previousScreen = 19;
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                GameState.offset.render(graphics);
                drawMainMenu(graphics, ScreenOffset.offsetX, ScreenOffset.offsetY);
                break;
            }
            case 20: {
                GameState.offset.setOffset(0, 0);
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                fillBackground(graphics, 0);
                this.updateResultScreen();
                break;
            }
            case 21: {
                graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
                fillBackground(graphics, 0);
                SpriteDrawer.draw((byte) 4, "Пауза", ScreenOffset.offsetX + 88, ScreenOffset.offsetY + 110 - 10, 0x10 | 1, 16777215, 1);
                SpriteDrawer.draw((byte) 4, "Нажмите любую клавишу,чтобы продолжить", ScreenOffset.offsetX + 88, ScreenOffset.offsetY + 110 + 20, 0x10 | 1, 16777215, 1);
                break;
            }
            default: {
                break;
            }
        }
        // Queued sprites are drawn after the screen's own code has run; the dialog box then goes
        // straight onto graphics so it covers everything else.
        this.flushDrawQueue(graphics);
        if (GameCanvas.currentScreen == 10) {
            this.drawDialogBox(graphics, ScreenOffset.offsetX, ScreenOffset.offsetY);
        }
    }

    /**
     * Because the queue is emptied after drawing, entries queued in one frame never carry over
     * into the next.
     */
    private void flushDrawQueue(final Graphics graphics) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        sortDrawQueue();
        // render all queued sprites
        for (int i = 0; i < SpriteDrawer.queueSize; ++i) {
            SpriteDrawer.draw(graphics, SpriteDrawer.drawQueue[i]);
        }
        // clear queue
        SpriteDrawer.queueSize = 0;
    }

    /**
     * Insertion sort of drawQueue by ascending sortKeys. The comparisons are strict, so entries
     * with equal keys keep the order they were queued in. For keys 5, 3, 8, the 3 moves in front
     * of the 5 and the 8 stays last.
     */
    private void sortDrawQueue() {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        for (int i = 1; i < SpriteDrawer.queueSize; ++i) {
            // compare key of current item with previous
            if (SpriteDrawer.sortKeys[SpriteDrawer.drawQueue[i]] < SpriteDrawer.sortKeys[SpriteDrawer.drawQueue[i - 1]]) {
                int item = SpriteDrawer.drawQueue[i];
                int j = i - 1;
                do {
                    SpriteDrawer.drawQueue[j + 1] = SpriteDrawer.drawQueue[j];
                } while (--j >= 0 && SpriteDrawer.sortKeys[item] < SpriteDrawer.sortKeys[SpriteDrawer.drawQueue[j]]);
                SpriteDrawer.drawQueue[j + 1] = item;
            }
        }
    }

    /**
     * Draws the in-game menu icon for menuIndex 15 px above the screen centre, using the same icon
     * table drawMainMenu uses for screen 19.
     */
    private void drawSelectedIcon(final Graphics graphics, final int x, final int y) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        this.drawMenuItem(x + 88, y + 110 - 15, new byte[]{7, 6, 2, 3, 4, 5}[GameCanvas.menuIndex], 1000);
    }

    /**
     * Dispatches on currentScreen, and most transitions go through setScreen. On most screens the
     * confirm keys are 53 (key 5), -5 and -6, and -7 goes back.
     */
    public void keyPressed(final int keyCode) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        if (keyCode == 42) {
            System.out.println("gameRank=" + GameState.currentStage);
        }
        switch (currentScreen) {
            // The start-up chain moves on with any key: -5 to -3, -3 to -4, -4 to -2.
            case -5: {
                setScreen((byte) -3);
                break;
            }
            case -4: {
                setScreen((byte) -2);
                break;
            }
            case -3: {
                setScreen((byte) -4);
                break;
            }
            // -7 answers no, while -6, -5 and 5 answer yes; either way the loading screen -1
            // follows.
            case -2: {
                switch (keyCode) {
                    case -7: {
                        this.soundOn = false;
                        setScreen((byte) -1);
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        this.soundOn = true;
                        setScreen((byte) -1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameCanvas.menuIndex) {
                            case 0: {
                                // resetGame runs after setScreen and clears menuIndex and all
                                // progress before the story screen is first painted.
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 7);
                                this.resetGame();
                                break;
                            }
                            case 1: {
                                GameCanvas.soundManager.stop();
                                // loadGame moves to the level map on success; with no save it
                                // calls setScreen(0), which restarts this menu.
                                this.loadGame();
                                break;
                            }
                            case 2: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 2);
                                break;
                            }
                            case 3: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 3);
                                break;
                            }
                            case 4: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 4);
                                break;
                            }
                            case 5: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 5);
                                break;
                            }
                        }
                        break;
                    }
                    // Down and up wrap over the six items 0–5.
                    case -2:
                    case 56: {
                        if (GameCanvas.menuIndex < 5) {
                            ++GameCanvas.menuIndex;
                        } else {
                            GameCanvas.menuIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameCanvas.menuIndex > 0) {
                            --GameCanvas.menuIndex;
                        } else {
                            GameCanvas.menuIndex = 5;
                        }
                        break;
                    }
                }
                break;
            }
            // In-game menu: same items as the main menu, except that 0 resumes play and 1 returns
            // to the title screen 18; menuIndex is reset after any choice.
            case 19: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameCanvas.menuIndex) {
                            case 0: {
                                setScreen((byte) 11);
                                break;
                            }
                            case 1: {
                                setScreen((byte) 18);
                                // Music is stopped after the switch, and the menu track restarts
                                // only if sound is on.
                                GameCanvas.soundManager.stop();
                                if (this.soundOn) {
                                    GameCanvas.soundManager.playMusic(0);
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 2);
                                break;
                            }
                            case 3: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 3);
                                break;
                            }
                            case 4: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 4);
                                break;
                            }
                            case 5: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 5);
                                break;
                            }
                        }
                        GameCanvas.menuIndex = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (GameCanvas.menuIndex < this.menuItems.length - 1) {
                            ++GameCanvas.menuIndex;
                        } else {
                            GameCanvas.menuIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameCanvas.menuIndex > 0) {
                            --GameCanvas.menuIndex;
                        } else {
                            GameCanvas.menuIndex = this.menuItems.length - 1;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode) {
                    case -3:
                    // Left and right page through the history; the right limit uses pageCount from
                    // the last paint.
                    case 52: {
                        if (GameCanvas.screenTimer > 0) {
                            --GameCanvas.screenTimer;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameCanvas.screenTimer < this.pageCount - 1) {
                            ++GameCanvas.screenTimer;
                        }
                        break;
                    }
                    case -7: {
                        // Back restores the music of the menu that opened this screen: track 0 for
                        // the main menu, and the stage track through playSoundFor for the in-game
                        // menu.
                        if (this.soundOn) {
                            switch (GameCanvas.previousScreen) {
                                case 0: {
                                    GameCanvas.soundManager.playMusic(0);
                                    break;
                                }
                                case 19: {
                                    this.playSoundFor();
                                    break;
                                }
                            }
                        }
                        GameCanvas.screenTimer = 0;
                        setScreen(GameCanvas.previousScreen);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    case -7: {
                        if (this.soundOn) {
                            switch (GameCanvas.previousScreen) {
                                case 0: {
                                    GameCanvas.soundManager.playMusic(0);
                                    break;
                                }
                                case 19: {
                                    this.playSoundFor();
                                    break;
                                }
                            }
                        }
                        setScreen(GameCanvas.previousScreen);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        // Confirm keys only flip the setting; it takes effect on the next music
                        // start.
                        this.soundOn = !this.soundOn;
                        break;
                    }
                    case -7: {
                        if (this.soundOn) {
                            switch (GameCanvas.previousScreen) {
                                case 0: {
                                    GameCanvas.soundManager.playMusic(0);
                                    break;
                                }
                                case 19: {
                                    this.playSoundFor();
                                    break;
                                }
                            }
                        }
                        setScreen(GameCanvas.previousScreen);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 7: {
                switch (keyCode) {
                    // Confirm after the intro text goes to the stage map, or to the closing
                    // credits (20) when gameCompleted is set.
                    case 53: {
                        if (this.gameCompleted) {
                            setScreen((byte) 20);
                            break;
                        }
                        setScreen((byte) 8);
                        break;
                    }
                    case -5: {
                        if (this.gameCompleted) {
                            setScreen((byte) 20);
                            break;
                        }
                        setScreen((byte) 8);
                        break;
                    }
                    case -6: {
                        if (this.gameCompleted) {
                            setScreen((byte) 20);
                            break;
                        }
                        setScreen((byte) 8);
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (keyCode) {
                    case -3:
                    case 52: {
                        if (GameCanvas.selectedStage > 0) {
                            --GameCanvas.selectedStage;
                            break;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameCanvas.selectedStage < GameCanvas.stagePositions.length - 1) {
                            ++GameCanvas.selectedStage;
                            break;
                        }
                        break;
                    }
                    // Entering needs the slot unlocked. The stage id and checkpoint -1 are set
                    // before loading screen 6 calls loadStep for them.
                    case 53: {
                        if (this.stageUnlocked[GameCanvas.selectedStage] != 1) {
                            break;
                        }
                        this.gameStarted = true;
                        GameState.currentStage = this.stageIds[GameCanvas.selectedStage];
                        this.gameState.checkpoint = -1;
                        setScreen((byte) 6);
                        break;
                    }
                    case -5: {
                        if (this.stageUnlocked[GameCanvas.selectedStage] != 1) {
                            break;
                        }
                        this.gameStarted = true;
                        GameState.currentStage = this.stageIds[GameCanvas.selectedStage];
                        this.gameState.checkpoint = -1;
                        setScreen((byte) 6);
                        break;
                    }
                    case -6: {
                        if (this.stageUnlocked[GameCanvas.selectedStage] != 1) {
                            break;
                        }
                        this.gameStarted = true;
                        GameState.currentStage = this.stageIds[GameCanvas.selectedStage];
                        this.gameState.checkpoint = -1;
                        setScreen((byte) 6);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (keyCode) {
                    // A confirm only starts the slide; presses made during the 4-frame slide
                    // change nothing.
                    case 53:
                    case -5: {
                        if (!this.textScrolling) {
                            this.textScrolling = true;
                            GameCanvas.screenTimer = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Every key reaches the player first, so the soft keys also go to onKeyPressed
                // before the screen changes.
                GameState.player.onKeyPressed(keyCode);
                switch (keyCode) {
                    case -7: {
                        GameState.log.removeAllElements();
                        setScreen((byte) 19);
                        GameCanvas.menuIndex = 0;
                        resetScroll();
                        break;
                    }
                    case -6: {
                        GameState.log.removeAllElements();
                        setScreen((byte) 15);
                        GameCanvas.menuIndex = 0;
                        break;
                    }
                }
                break;
            }
            case 13: {
                // screenTimer is the cursor here: 0 is the first option and 1 the second, and up
                // and down wrap between them.
                switch (keyCode) {
                    case -1:
                    case 50: {
                        if (GameCanvas.screenTimer > 0) {
                            --GameCanvas.screenTimer;
                            break;
                        }
                        GameCanvas.screenTimer = 1;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (GameCanvas.screenTimer < 1) {
                            ++GameCanvas.screenTimer;
                            break;
                        }
                        GameCanvas.screenTimer = 0;
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        SpriteDrawer.clearEffects();
                        switch (GameCanvas.screenTimer) {
                            case 0: {
                                GameCanvas.soundManager.stop();
                                // The first option returns to the level map with the camera on the
                                // current slot; the second goes to the title screen with the menu
                                // track.
                                GameState.offset.follow(GameCanvas.stagePositions[GameCanvas.selectedStage][0], GameCanvas.stagePositions[GameCanvas.selectedStage][1]);
                                setScreen((byte) 8);
                                break;
                            }
                            case 1: {
                                GameCanvas.soundManager.stop();
                                setScreen((byte) 18);
                                if (this.soundOn) {
                                    GameCanvas.soundManager.playMusic(0);
                                    break;
                                }
                                break;
                            }
                        }
                        GameCanvas.screenTimer = 0;
                        break;
                    }
                }
                break;
            }
            case 15: {
                switch (keyCode) {
                    case -7: {
                        setScreen((byte) 11);
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        // A point is spent only if one remains. Cases 0–4 follow the rows
                        // drawStats shows (physique, strength, perception, agility, luck), and
                        // recalculate refreshes the derived values.
                        if (GameState.player.skillPoints > 0) {
                            --GameState.player.skillPoints;
                            switch (GameCanvas.menuIndex) {
                                case 0: {
                                    ++GameState.player.physique;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 1: {
                                    ++GameState.player.strength;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 2: {
                                    ++GameState.player.perception;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 3: {
                                    ++GameState.player.agility;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 4: {
                                    ++GameState.player.luck;
                                    GameState.player.recalculate();
                                    break;
                                }
                            }
                            this.cursorMoved = true;
                            break;
                        }
                        break;
                    }
                    // Left or right switch to the talent sheet with menuIndex 0 and a fresh
                    // ticker.
                    case 52:
                    case 54:
                    case -4:
                    case -3: {
                        setScreen((byte) 17);
                        resetScroll();
                        GameCanvas.menuIndex = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        // Up and down wrap over the five stat rows.
                        GameCanvas.menuIndex = ((GameCanvas.menuIndex + 1 > 4) ? 0 : (GameCanvas.menuIndex + 1));
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50: {
                        GameCanvas.menuIndex = ((GameCanvas.menuIndex - 1 < 0) ? 4 : (GameCanvas.menuIndex - 1));
                        resetScroll();
                        break;
                    }
                }
                break;
            }
            case 17: {
                switch (keyCode) {
                    case 53:
                    case -5: {
                        // Requires the cursor inside the grid, a talent point to spend, and the
                        // item below level 5.
                        if (this.cursorMoved && GameState.player.talentPoints > 0 && GameCanvas.skillLevels[this.inventoryItems[GameCanvas.menuIndex]] < 5) {
                            --GameState.player.talentPoints;
                            ++GameCanvas.skillLevels[this.inventoryItems[GameCanvas.menuIndex]];
                            // Bonuses depend on the grid slot, not on the item: slot 2 (item 16)
                            // adds 5 to workBonus, and slots 6, 8, 9, 11 and 13 (items 5, 6, 7, 8,
                            // 9) add 2 to physique, strength, perception, agility and luck
                            // respectively, then recalculate.
                            switch (GameCanvas.menuIndex) {
                                case 2: {
                                    GameState.player.workBonus += 5;
                                    break;
                                }
                                case 6: {
                                    GameState.player.physique += 2;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 8: {
                                    GameState.player.strength += 2;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 9: {
                                    GameState.player.perception += 2;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 11: {
                                    GameState.player.agility += 2;
                                    GameState.player.recalculate();
                                    break;
                                }
                                case 13: {
                                    GameState.player.luck += 2;
                                    GameState.player.recalculate();
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 54:
                    case -4: {
                        // With the cursor on the header, left and right go back to the character
                        // sheet; inside the grid they move to the next non-empty slot.
                        if (!this.cursorMoved) {
                            setScreen((byte) 15);
                        } else {
                            GameCanvas.menuIndex = findNextSelectable(GameCanvas.menuIndex, 3, 3, this.inventoryItems);
                        }
                        resetScroll();
                        break;
                    }
                    case 52:
                    case -3: {
                        if (!this.cursorMoved) {
                            setScreen((byte) 15);
                        } else {
                            GameCanvas.menuIndex = findNextSelectable(GameCanvas.menuIndex, 2, 3, this.inventoryItems);
                        }
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50: {
                        // Up from the top row leaves the grid for the header and keeps menuIndex.
                        if (GameCanvas.menuIndex < 3) {
                            this.cursorMoved = false;
                        } else {
                            GameCanvas.menuIndex = findNextSelectable(GameCanvas.menuIndex, 0, 3, this.inventoryItems);
                        }
                        resetScroll();
                        break;
                    }
                    case -2:
                    case 56: {
                        // Down from the header enters the grid at slot 0, which holds item 1.
                        if (!this.cursorMoved) {
                            this.cursorMoved = true;
                            GameCanvas.menuIndex = 0;
                        } else {
                            GameCanvas.menuIndex = findNextSelectable(GameCanvas.menuIndex, 1, 3, this.inventoryItems);
                        }
                        resetScroll();
                        break;
                    }
                    case -7: {
                        setScreen((byte) 11);
                        break;
                    }
                }
                break;
            }
            case 21: {
                // Music resumes to match the screen that was hidden. The screen itself is restored
                // from returnScreen without setScreen, so screenTimer and previousScreen keep their
                // values.
                switch (this.returnScreen) {
                    case 0: {
                        if (this.soundOn) {
                            GameCanvas.soundManager.playMusic(0);
                            break;
                        }
                        break;
                    }
                    // Play, the two sheets and the in-game menu resume the stage track; any other
                    // returned-to screen except the main menu stays silent.
                    case 11:
                    case 15:
                    case 17:
                    case 19: {
                        this.playSoundFor();
                        break;
                    }
                }
                currentScreen = this.returnScreen;
                this.wasHidden = false;
                break;
            }
        }
    }

    /**
     * Key releases matter only during play, where the player receives them.
     */
    public void keyReleased(final int keyCode) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        if (GameCanvas.currentScreen == 11) {
            GameState.player.onKeyReleased(keyCode);
        }
    }

    /**
     * Music stays off when the canvas comes back and restarts only when a key leaves pause screen
     * 21.
     */
    public void showNotify() {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        GameCanvas.soundManager.stop();
    }

    public void hideNotify() {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        GameCanvas.soundManager.stop();
        // Only the first hide records the screen, so a hide while already paused keeps the real
        // screen to return to.
        if (!this.wasHidden) {
            this.returnScreen = GameCanvas.currentScreen;
        }
        this.wasHidden = true;
        // Assigned directly, not through setScreen, so previousScreen is left as it was for the
        // screen that is returned to.
        GameCanvas.currentScreen = 21;
    }

    public static void onPointerEvent(final int event, final int x, final int y, final int pointerId) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
    }

    /**
     * Fills a screen-sized rectangle at the camera position, which is the visible area once paint
     * has translated by the camera.
     */
    public void fillBackground(final Graphics graphics, final int color) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(ScreenOffset.offsetX, ScreenOffset.offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Every switch made through here restarts the new screen's counter at 0; the pause screen and
     * the return from it assign currentScreen directly and skip this.
     */
    public static void setScreen(final byte screen) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        GameCanvas.screenTimer = 0;
        GameCanvas.previousScreen = GameCanvas.currentScreen;
        GameCanvas.currentScreen = screen;
    }

    /**
     * The two answers sit at the bottom-left and bottom-right corners, above the -6 and -7 soft
     * keys that keyPressed maps to them.
     */
    public void drawMusicPrompt(final Graphics graphics) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        this.fillBackground(graphics, 0);
        SpriteDrawer.draw((byte) 4, "Включить музыку?", 88, 110, 33, 16777215, 50);
        SpriteDrawer.draw((byte) 4, "Да", 10, SCREEN_HEIGHT - 5, 33, 16777215, 50);
        SpriteDrawer.draw((byte) 4, "Нет", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 5, 33, 16777215, 50);
    }

    public void drawLoadingScreen(final Graphics graphics) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        this.fillBackground(graphics, 0);
        SpriteDrawer.draw((byte) 4, "Идёт загрузка", 88, 100, 17, 16777215, 10);
        // The bar is t * 176 / 10 px wide and grows over 10 frames; it is drawn before the
        // increment, so the last width shown is 158, at t = 9.
        SpriteDrawer.draw((byte) 1, 0, 120, GameCanvas.screenTimer * SCREEN_WIDTH / 10, 2, true, 20, 16711680, 10);
        ++GameCanvas.screenTimer;
        // At t = 10 the title screen 18 takes over and the menu track starts.
        switch (GameCanvas.screenTimer) {
            case 10: {
                setScreen((byte) 18);
                if (this.soundOn) {
                    GameCanvas.soundManager.playMusic(0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Screen 6: calls loadStep with steps 0..10, one per frame, while showing a counter and a bar.
     * After step 10 it places the camera and starts the stage.
     */
    private void drawLoadingCounter(final Graphics graphics) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        this.fillBackground(graphics, 0);
        final String text = "Идёт загрузка" + GameCanvas.screenTimer;
        SpriteDrawer.draw((byte) 4, text, 88 + ScreenOffset.offsetX, 110 + ScreenOffset.offsetY - 10, 17, 16777215, 10);
        SpriteDrawer.draw((byte) 1, 0 + ScreenOffset.offsetX, 110 + ScreenOffset.offsetY + 10, GameCanvas.screenTimer * SCREEN_WIDTH / 10, 2, true, 20, 16711680, 10);
        this.gameState.loadStep(GameCanvas.screenTimer);
        if (++GameCanvas.screenTimer >= 11) {
            // The camera Y puts the player's target 160 px below the top edge and is then clamped
            // to the level: targetY 100 gives -60, which becomes 0. The upper clamp is applied
            // last, so the level height bound wins.
            ScreenOffset.offsetY = (short) (GameState.player.targetY - 160);
            ScreenOffset.offsetY = (short) Math.max(ScreenOffset.offsetY, 0);
            ScreenOffset.offsetY = (short) Math.min(ScreenOffset.offsetY, ScreenOffset.levelSizes[1] * ScreenOffset.zoom - SCREEN_HEIGHT);
            // Stage music starts before the stage-start screen 9.
            this.playSoundFor();
            setScreen((byte) 9);
        }
    }

    /**
     * Title screen 18: shows the background and sprite 7 for 19 frames, then opens the main menu.
     */
    public void drawIntroWait(final Graphics graphics) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        if (++GameCanvas.screenTimer >= 20) {
            setScreen((byte) 0);
        } else {
            this.drawBackground();
            SpriteDrawer.draw(7, ScreenOffset.offsetX + 10, ScreenOffset.offsetY + 120, 20, (byte) 0, 10);
        }
    }

    /**
     * Draws both the main menu (0) and the in-game menu (19); their icon tables differ only in the
     * first two items. For the first 126 / 15 = 8 frames the panel unrolls 15 px per frame; after
     * that the full menu and a cursor at a 17 px pitch are drawn.
     */
    public void drawMainMenu(final Graphics graphics, final int x, final int y) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        this.gameCompleted = false;
        byte[] icons = null;
        switch (GameCanvas.currentScreen) {
            case 0: {
                // On the main menu the stage number and the camera are reset to 0.
                GameState.currentStage = 0;
                GameState.offset.setOffset(0, 0);
                GameCanvas.previousScreen = 0;
                icons = new byte[]{0, 1, 2, 3, 4, 5};
                break;
            }
            case 19: {
                GameCanvas.previousScreen = 19;
                icons = new byte[]{7, 6, 2, 3, 4, 5};
                break;
            }
        }
        int rowHeight = 15;
        if (GameCanvas.screenTimer >= 126 / rowHeight) {
            SpriteDrawer.draw(10, x + 88, y + 35, 17, (byte) 0, 100);
            SpriteDrawer.draw(59, x + 88, y + 35 + 132, 17, (byte) 0, 100);
            for (int i = 0; i < icons.length; ++i) {
                drawMenuItem(x + 88, y + 60 + i * 17, icons[i], 102);
            }
            SpriteDrawer.draw(12, x + 88, y + 62 + GameCanvas.menuIndex * 17, 17, (byte) 0, 101);
        } else {
            // While unrolling, the top 17 + 15t px of the panel are drawn, then its 15 px bottom
            // strip (source y 137) at the cut edge, with sprite 59 below it.
            SpriteDrawer.draw(10, x + 88, y + 35, 0, 0, 73, 17 + rowHeight * GameCanvas.screenTimer, 17, (byte) 0, 100);
            SpriteDrawer.draw(10, x + 88, y + 35 + 17 + rowHeight * GameCanvas.screenTimer, 0, 137, 73, rowHeight, 17, (byte) 0, 100);
            SpriteDrawer.draw(59, x + 88, y + 35 + 17 + rowHeight * GameCanvas.screenTimer, 17, (byte) 0, 100);
        }
        ++GameCanvas.screenTimer;
    }

    private void drawBackground() {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        SpriteDrawer.draw(8, ScreenOffset.offsetX, ScreenOffset.offsetY, 20, (byte) 0, 0);
    }

    /**
     * Sheet 13 stores one 43x13 item per 13 px row, so itemId selects the row.
     */
    public void drawMenuItem(final int x, final int y, final int itemId, final int alpha) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        SpriteDrawer.draw(13, x, y, 0, itemId * 13, 43, 13, 17, (byte) 0, alpha);
    }

    /**
     * For t = 0 to 9, four calls at 90-degree steps whose sixth argument shrinks from 90 to 9, in
     * a 300x300 box centred on (88, 110) by the -150 offsets. At t = 10 play begins.
     */
    private void drawSpinner(final Graphics graphics) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        if (GameCanvas.screenTimer < 10) {
            for (int i = 0; i < 4; ++i) {
                SpriteDrawer.draw((byte) 2, ScreenOffset.offsetX - 150 + 88, ScreenOffset.offsetY - 150 + 110, 300, 300, 90 * i, (10 - GameCanvas.screenTimer) * 9, true, 20, 0, 3000);
            }
        } else {
            setScreen((byte) 11);
        }
        ++GameCanvas.screenTimer;
    }

    /**
     * Scrolls the story text, wrapped at 9 characters, upward 2 px per frame starting at y = 210.
     * When the last line has risen out of view it sends a -6 key press, which leads to the map or,
     * after the final stage, to the ending.
     */
    public void drawStoryText(final Graphics graphics) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        this.fillBackground(graphics, 0);
        graphics.setColor(16777215);
        String text;
        if (this.gameCompleted) {
            text = "\u0421\u043f\u043e\u0442\u043a\u0443\u043d\u0438\u0441\u044c...\u0443\u043f\u0430\u043b\u0438..\u043e\u0447\u043d\u0443\u043b\u0438\u0441\u044c-\u0433\u0438\u043f\u0441...\u043f\u0440\u0438\u0448\u043b\u043e\u0441\u044c \u043f\u043e\u0436\u0435\u043b\u0430\u0442\u044c \u043f\u043e\u0436\u0438\u0437\u043d\u0435\u043d\u043e\u0439 \u0441\u0442\u0440\u0430\u0445\u043e\u0432\u043a\u0438,\u043d\u043e...\u0412\u0415\u0414\u042c \u0422\u041e\u0416\u0415 \u041a\u0420\u0423\u0422\u041e!:)";
        } else {
            text = "\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0432 \u041a\u043e\u043d\u043e\u0445\u0435 \u0432\u0435\u043b\u0438\u043a\u0438\u0439 \u0434\u0435\u043d\u044c!\u0432\u0441\u0435 \u0441\u043e\u0431\u0438\u0440\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u0441\u043c\u0435\u0448\u0430\u043d\u043d\u044b\u0439 \u0442\u0443\u0440\u043d\u0438\u0440.\u0433\u043b\u0430\u0432\u043d\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430 \u044d\u0442\u043e\u0433\u043e \u0442\u0443\u0440\u043d\u0438\u0440\u0430-\u0441\u043e\u0431\u0440\u0430\u0442\u044c \u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0431\u043e\u043b\u044c\u0448\u0435 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432.\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u043f\u043e\u043b\u0443\u0447\u0430\u0435\u0442 \u043f\u0440\u0430\u0432\u043e \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u044c \u0441\u0432\u043e\u0439 \u0437\u0430\u043a\u043e\u043d,\u043a\u043e\u0442\u0440\u043e\u043c\u0443 \u0431\u0443\u0434\u0443\u0442 \u043f\u043e\u0434\u0447\u0438\u043d\u044f\u0442\u044c\u0441\u044f \u0432\u0441\u0435 \u0432 \u041a\u043e\u043d\u043e\u0445\u0435";
        }
        final Vector lines = this.wrapText(text, 9);
        // Continues while 200 - t + 20n > 0: with 30 lines that holds up to t = 798, so the press
        // comes at t = 800, after 400 drawn frames.
        if (200 - GameCanvas.screenTimer + lines.size() * 20 > 0) {
            for (int i = 0; i < lines.size(); ++i) {
                graphics.drawString((String) lines.elementAt(i), 88, 210 - GameCanvas.screenTimer + i * 20, 1 | 0x10);
            }
            GameCanvas.screenTimer += 2;
        } else {
            this.keyPressed(-6);
        }
        graphics.setColor(0);
        // Black bands over the top 30 px and the bottom 30 px (190–220) hide lines as they enter
        // and leave.
        graphics.fillRect(0, 0, SCREEN_WIDTH, 30);
        graphics.fillRect(0, 190, SCREEN_WIDTH, 30);
    }

    /**
     * Plain variant: the glyph width equals digitSpacing, the height is fixed at 19, and there are
     * no special codes.
     */
    public static void drawNumber(final byte layer, int value, final int x, final int y, final int digitSpacing, final int frame, final int alpha) {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        int digitHeight = 19;
        int digits = 0;
        int[] digitValues = new int[10];
        do {
            digitValues[digits] = value % 10;
            value /= 10;
            ++digits;
        } while (value > 0);
        for (int i = 0; i < digits; ++i) {
            SpriteDrawer.draw(layer, x + i * digitSpacing, y, digitValues[digits - 1 - i] * digitSpacing, 0, digitSpacing, digitHeight, frame, (byte) 0, alpha);
        }
    }

    /**
     * Portrait crops from sheet 52 for speaker ids 0–4; any other id draws nothing.
     */
    public void drawCharacterIcon(final Graphics graphics, final int x, final int y, final int characterId) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        switch (characterId) {
            case 0: {
                SpriteDrawer.draw(graphics, 52, x, y, 246, 0, 50, 70, 36, 0);
                break;
            }
            case 1: {
                SpriteDrawer.draw(graphics, 52, x, y, 0, 0, 65, 69, 36, 0);
                break;
            }
            case 2: {
                SpriteDrawer.draw(graphics, 52, x, y, 175, 10, 71, 59, 36, 0);
                break;
            }
            case 3: {
                SpriteDrawer.draw(graphics, 52, x, y, 374, 2, 67, 67, 36, 0);
                break;
            }
            case 4: {
                SpriteDrawer.draw(graphics, 52, x, y, 66, 0, 59, 70, 36, 0);
                break;
            }
        }
    }

    /**
     * Draws the panel image anchored BOTTOM|LEFT at the screen bottom, the current speaker's
     * portrait, a blinking arrow and the current entry wrapped at 8 characters. At rest, two
     * wrapped lines from textLine are shown. While sliding, three lines are clipped to the bottom
     * 40 px and moved up 5 px per frame, so after 4 frames (20 px, one line) textLine advances.
     */
    public void drawDialogBox(final Graphics graphics, final int x, final int y) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        graphics.drawImage(SpriteDrawer.getImage(53), x, y + SCREEN_HEIGHT, 36);
        this.drawCharacterIcon(graphics, x + 2, y + SCREEN_HEIGHT - 47, this.dialogSpeakers[GameCanvas.dialogChapter][GameCanvas.dialogLine]);
        // The arrow alternates between source x 14 and 0 every 2 paints.
        final int blinkFrame = ((GameCanvas.animTick / 2 % 2 == 0) ? 14 : 0);
        SpriteDrawer.draw(graphics, 54, x + SCREEN_WIDTH - 10, y + SCREEN_HEIGHT - 5, blinkFrame, 0, 14, 12, 40, 0);
        graphics.setColor(0);
        graphics.setFont(GameCanvas.defaultFont);
        final Vector lines = this.wrapText(this.dialogTexts[GameCanvas.dialogChapter][GameCanvas.dialogLine], 8);
        final int size = lines.size();
        if (this.textScrolling) {
            graphics.setClip(x, y + SCREEN_HEIGHT - 40, SCREEN_WIDTH, 40);
            for (int i = GameCanvas.textLine; i < GameCanvas.textLine + 2 + 1; ++i) {
                if (i <= size - 1) {
                    graphics.drawString((String) lines.elementAt(i), x + 13, y + SCREEN_HEIGHT - 42 + (i - GameCanvas.textLine) * 20 - GameCanvas.screenTimer * 5, 20);
                }
            }
            if (GameCanvas.dialogLine >= this.dialogTexts[GameCanvas.dialogChapter].length - 1) {
                if (GameCanvas.textLine + 1 > size - 1) {
                    this.finishDialog();
                    this.textScrolling = false;
                    return;
                }
            } else if (GameCanvas.textLine + 1 >= size) {
                ++GameCanvas.dialogLine;
                GameCanvas.textLine = 0;
                GameCanvas.screenTimer = 0;
                this.textScrolling = false;
                return;
            }
            ++GameCanvas.screenTimer;
            // After 4 frames textLine moves one line down and the box comes to rest.
            if (GameCanvas.screenTimer >= 4) {
                this.textScrolling = false;
                if (GameCanvas.dialogLine >= this.dialogTexts[GameCanvas.dialogChapter].length - 1) {
                    if (GameCanvas.textLine + 1 > size - 1) {
                        this.finishDialog();
                        this.textScrolling = false;
                        GameCanvas.screenTimer = 0;
                        return;
                    }
                    ++GameCanvas.textLine;
                } else {
                    if (GameCanvas.textLine + 1 >= size) {
                        ++GameCanvas.dialogLine;
                        GameCanvas.textLine = 0;
                        GameCanvas.screenTimer = 0;
                        this.textScrolling = false;
                        return;
                    }
                    ++GameCanvas.textLine;
                }
                this.textScrolling = false;
            }
        } else {
            // At rest, up to two lines are drawn, and fewer when the entry has ended.
            for (int i = GameCanvas.textLine; i < GameCanvas.textLine + 2; ++i) {
                if (i <= size - 1) {
                    graphics.drawString((String) lines.elementAt(i), x + 13, y + SCREEN_HEIGHT - 42 + (i - GameCanvas.textLine) * 20, 20);
                }
            }
        }
    }

    /**
     * Screen 12: an 8x11 grid of black squares grows from the cell centres, one row later per
     * frame. When row 0's counter reaches wipeLength, the grid is reset and the game moves on based
     * on the battle outcome.
     */
    private void drawBattleTransition(final Graphics graphics) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        if (this.rowFrames[0] < this.wipeLength) {
            for (int i = 0; i < this.wipeRows; ++i) {
                for (int j = 0; j < this.wipeColumns; ++j) {
                    // Each square's half-size is min(rowFrames[i], 11) and its side min(2 *
                    // rowFrames[i], 22), offset from the cell centre so that it grows outward; at
                    // 5 frames a row shows 10x10 squares.
                    SpriteDrawer.draw((byte) 1, ScreenOffset.offsetX + this.cellWidth / 2 + j * this.cellWidth - ((this.rowFrames[i] > this.cellWidth / 2) ? (this.cellWidth / 2) : this.rowFrames[i]), ScreenOffset.offsetY + this.cellWidth / 2 + i * this.cellWidth - ((this.rowFrames[i] > this.cellWidth / 2) ? (this.cellWidth / 2) : this.rowFrames[i]), (this.rowFrames[i] * 2 > this.cellWidth) ? this.cellWidth : (this.rowFrames[i] * 2), (this.rowFrames[i] * 2 > this.cellWidth) ? this.cellWidth : (this.rowFrames[i] * 2), true, 20, 0,
                            500);
                }
            }
        } else {
            // Counters are cleared so the next battle's wipe starts from empty squares.
            for (int i = 0; i < this.wipeRows; ++i) {
                this.rowFrames[i] = 0;
            }
            ScreenOffset.setOffset(0, 0);
            // A defeat goes to the continue prompt.
            if (GameState.player.life <= 0) {
                SpriteDrawer.clearEffects();
                setScreen((byte) 13);
            } else {
                // Stage 9 leads to the closing text on screen 7, and gameCompleted routes it on
                // to the credits.
                if (GameState.currentStage == 9) {
                    setScreen((byte) 7);
                    this.gameCompleted = true;
                } else {
                    // After any other won stage, the current stage becomes gameState.startStage,
                    // progress is saved, and the level map opens with the camera on the last
                    // selected slot.
                    GameState.currentStage = this.gameState.startStage;
                    this.saveGame();
                    SpriteDrawer.clearEffects();
                    setScreen((byte) 8);
                    GameState.offset.follow(GameCanvas.stagePositions[GameCanvas.selectedStage][0], GameCanvas.stagePositions[GameCanvas.selectedStage][1]);
                }
            }
        }
        // Row 0 advances on every call, and each later row advances once the row above has passed
        // rowDelay, which gives a lag of one frame per row.
        ++GameCanvas.screenTimer;
        ++this.rowFrames[0];
        for (int i = 0; i < this.rowFrames.length - 1; ++i) {
            if (this.rowFrames[i] > this.rowDelay) {
                ++this.rowFrames[i + 1];
            }
        }
    }

    /**
     * The cursor sprite sits at y = 80 + 20 * screenTimer, next to the first option (80) or the
     * second (100), and alternates between two 10x12 frames on animTick parity.
     */
    public void drawContinuePrompt(final Graphics graphics) {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        SpriteDrawer.draw(graphics, "продолжить игру?", 88 + ScreenOffset.offsetX, 50 + ScreenOffset.offsetY, 17, 16777215);
        SpriteDrawer.draw(graphics, "Да", 88 + ScreenOffset.offsetX, 80 + ScreenOffset.offsetY, 17, 16777215);
        SpriteDrawer.draw(graphics, "Нет", 88 + ScreenOffset.offsetX, 100 + ScreenOffset.offsetY, 17, 16777215);
        final byte[][] frames = {{0, 0, 10, 12}, {10, 0, 10, 12}};
        final int x = 50 + ScreenOffset.offsetX;
        final int y = 80 + 20 * GameCanvas.screenTimer;
        SpriteDrawer.draw(20, x, y + ScreenOffset.offsetY, frames[GameCanvas.animTick % 2], 20, (byte) 1, 10);
    }

    public void updateStageEnd() {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        // Whenever the player's state code is 0 or 1 it is set to state 1 with pending cleared;
        // the counter then reaches 20 on the 20th frame and the battle wipe (12) starts.
        if (GameState.player.stateCode == 1) {
            GameState.player.pending = false;
            GameState.player.setState((byte) 1);
        } else {
            if (GameState.player.stateCode == 0) {
                GameState.player.pending = false;
                GameState.player.setState((byte) 1);
            }
        }
        if (++GameCanvas.screenTimer == 20) {
            setScreen((byte) 12);
        }
    }

    /**
     * Ends a dialog: returns to play, turns inBattle off and sets every actor active.
     */
    public void finishDialog() {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        setScreen((byte) 11);
        this.gameState.inBattle = false;
        if (this.gameState.actors != null) {
            for (int i = 0; i < this.gameState.actors.length; ++i) {
                this.gameState.actors[i].active = true;
            }
        }
    }

    /**
     * Map screen 8: map sprite 57 at the world origin, a bottom panel, the selected slot's name
     * with a suffix when it is locked, the marker at the slot's world position and an enter label
     * above the -6 key.
     */
    public void drawLevelSelect(final int x, final int y) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return;
        }
        GameState.player.showInfo = false;
        SpriteDrawer.draw(57, 0, 0, 20, (byte) 0, 5);
        SpriteDrawer.draw(53, x, y + 140, 20, (byte) 0, 10);
        String name = this.stageNames[GameCanvas.selectedStage];
        if (this.stageUnlocked[GameCanvas.selectedStage] == 0) {
            name = this.stageNames[GameCanvas.selectedStage] + "(НЕДОСТУПНО)";
        }
        SpriteDrawer.draw((byte) 4, name, x + 88, y + 155, 17, 0, 1000);
        SpriteDrawer.draw(58, GameCanvas.stagePositions[GameCanvas.selectedStage][0], GameCanvas.stagePositions[GameCanvas.selectedStage][1], 36, (byte) 0, 10);
        SpriteDrawer.draw((byte) 4, "Войти", x + 2, y + SCREEN_HEIGHT - 2, 36, 16777215, 1000);
    }

    /**
     * Cuts text into pieces of charsPerLine characters without regard to word breaks, and the last
     * piece holds the rest. "abcdefghijk" with 9 gives "abcdefghi" and "jk"; an empty string gives
     * an empty Vector.
     */
    public Vector wrapText(final String text, final int charsPerLine) {
        if (rmsCheckB != IntegrityGuard.checksums[15]) {
            return null;
        }
        String remaining = text;
        Vector lines = new Vector<>();
        while (!remaining.equals("")) {
            if (remaining.length() > charsPerLine) {
                lines.addElement(remaining.substring(0, charsPerLine));
                remaining = remaining.substring(charsPerLine);
            } else {
                lines.addElement(remaining);
                remaining = "";
            }
        }
        return lines;
    }

    /**
     * Stage-to-track table: stages 0–1 play track 1, stage 2 track 4, stages 3–5 track 3 and
     * stages 6–8 track 2, with the empty cases falling through. Any other stage, such as 9, leaves
     * the music stopped.
     */
    public void playSoundFor() {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        if (!this.soundOn) {
            return;
        }
        GameCanvas.soundManager.stop();
        switch (GameState.currentStage) {
            case 0: {}
            case 1: {
                GameCanvas.soundManager.playMusic(1);
                break;
            }
            case 2: {
                GameCanvas.soundManager.playMusic(4);
                break;
            }
            case 3: {}
            case 4: {}
            case 5: {
                GameCanvas.soundManager.playMusic(3);
                break;
            }
            case 6: {}
            case 7: {}
            case 8: {
                GameCanvas.soundManager.playMusic(2);
                break;
            }
        }
    }

    /**
     * New-game values: level 1, experience 0 of 100, 5 skill points to spend, and strength,
     * physique, agility, perception and luck at 6, 4, 3, 5 and 2. Only slot 0 is unlocked and
     * every talent is at 0. recalculate then derives the remaining values from these.
     */
    public void resetGame() {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        GameState.currentStage = 0;
        this.gameState.startStage = 0;
        GameState.player.level = 1;
        GameState.player.experience = 0;
        GameState.player.experienceMax = 100;
        GameState.player.workBonus = 0;
        GameState.player.skillPoints = 5;
        GameState.player.strength = 6;
        GameState.player.physique = 4;
        GameState.player.agility = 3;
        GameState.player.perception = 5;
        GameState.player.luck = 2;
        GameState.player.talentPoints = 0;
        GameState.player.pending = false;
        this.gameState.checkpoint = 0;
        this.gameState.itemCounts = new byte[]{0, 0, 0, 0, 0};
        GameCanvas.skillLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.stageUnlocked = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
        GameCanvas.selectedStage = 0;
        GameCanvas.menuIndex = 0;
        GameState.player.recalculate();
    }

    /**
     * Replaces the dialog tables from /dat/dialog.dat. The file holds a short chapter count; then,
     * for each chapter, a byte mapped through SpriteDrawer.countFor to the entry count; then, for
     * each entry, a speaker byte, a short length and that many UTF-8 bytes. Both tables are set to
     * null first, so a read error leaves them null or partly filled and only prints the trace.
     */
    public void loadDialogs() {
        if (rmsCheckA != IntegrityGuard.checksums[14]) {
            return;
        }
        InputStream inputStream = this.getClass().getResourceAsStream("/dat/dialog.dat");
        DataInputStream dataStream = new DataInputStream(inputStream);
        this.dialogSpeakers = null;
        this.dialogTexts = null;
        try {
            short numDialogs = dataStream.readShort();
            this.dialogSpeakers = new byte[numDialogs][];
            this.dialogTexts = new String[numDialogs][];
            for (int k = 0; k < numDialogs; ++k) {
                int numLines = SpriteDrawer.countFor(dataStream.readByte());
                this.dialogSpeakers[k] = new byte[numLines];
                this.dialogTexts[k] = new String[numLines];
                for (int j = 0; j < numLines; ++j) {
                    this.dialogSpeakers[k][j] = dataStream.readByte();
                    final byte[] textBytes = new byte[dataStream.readShort()];
                    dataStream.readFully(textBytes);
                    this.dialogTexts[k][j] = new String(textBytes, "UTF-8");
                }
            }
            dataStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Record layout, which loadGame reads back in the same order: two bytes (currentStage,
     * startStage), eleven ints, then the raw bytes of itemCounts, skillLevels (20) and
     * stageUnlocked (9). With 5 item counts this is 2 + 44 + 5 + 20 + 9 = 80 bytes.
     */
    public void saveGame() {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        this.openRecordStore();
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeByte(GameState.currentStage);
            dataOut.writeByte(this.gameState.startStage);
            dataOut.writeInt(GameState.player.level);
            dataOut.writeInt(GameState.player.experience);
            dataOut.writeInt(GameState.player.experienceMax);
            dataOut.writeInt(GameState.player.skillPoints);
            dataOut.writeInt(GameState.player.strength);
            dataOut.writeInt(GameState.player.physique);
            dataOut.writeInt(GameState.player.agility);
            dataOut.writeInt(GameState.player.perception);
            dataOut.writeInt(GameState.player.luck);
            dataOut.writeInt(GameState.player.talentPoints);
            dataOut.writeInt(this.gameState.checkpoint);
            dataOut.write(this.gameState.itemCounts);
            dataOut.write(GameCanvas.skillLevels);
            dataOut.write(this.stageUnlocked);
            byte[] saveData = byteOut.toByteArray();
            byteOut.close();
            dataOut.close();
            // setRecord fails while record 1 does not exist; the first addRecord in a new store
            // gets id 1, so later saves overwrite that record.
            try {
                this.recordStore.setRecord(1, saveData, 0, saveData.length);
            } catch (Exception ex) {
                this.recordStore.addRecord(saveData, 0, saveData.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Restores the fields saveGame writes, in the same order. The byte arrays are filled in place,
     * so their current lengths decide how many bytes each read takes.
     */
    public void loadGame() {
        if (rmsCheckD != IntegrityGuard.checksums[17]) {
            return;
        }
        this.openRecordStore();
        try {
            // With no save, the store is closed and the main menu restarts.
            if (this.recordStore.getNumRecords() < 1) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
                setScreen((byte) 0);
                return;
            }
            ByteArrayInputStream byteIn = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream dataIn = new DataInputStream(byteIn);
            GameState.currentStage = dataIn.readByte();
            this.gameState.startStage = dataIn.readByte();
            GameState.player.level = dataIn.readInt();
            GameState.player.experience = dataIn.readInt();
            GameState.player.experienceMax = dataIn.readInt();
            GameState.player.skillPoints = dataIn.readInt();
            GameState.player.strength = dataIn.readInt();
            GameState.player.physique = dataIn.readInt();
            GameState.player.agility = dataIn.readInt();
            GameState.player.perception = dataIn.readInt();
            GameState.player.luck = dataIn.readInt();
            GameState.player.talentPoints = dataIn.readInt();
            this.gameState.checkpoint = dataIn.readInt();
            dataIn.read(this.gameState.itemCounts);
            dataIn.read(GameCanvas.skillLevels);
            dataIn.read(this.stageUnlocked);
            byteIn.close();
            dataIn.close();
            this.recordStore.closeRecordStore();
            GameState.player.recalculate();
            // Derived values are recalculated before the level map opens.
            setScreen((byte) 8);
        } catch (Exception ex2) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            ex2.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if missing; a failure is swallowed and recordStore keeps
     * whatever it held before.
     */
    private void openRecordStore() {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        try {
            this.recordStore = RecordStore.openRecordStore("kbz", true);
        } catch (Exception ex) {
        }
    }

    /**
     * Decimal digit count with a minimum of 1: 0 gives 1, 42 gives 2 and 100 gives 3.
     */
    public int countDigits(final int value) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return 0;
        }
        int count = 0;
        int val = value;
        do {
            val /= 10;
            ++count;
        } while (val > 0);
        return count;
    }

    /**
     * Bordered panel: a rectangle inset 4 px on layer - 1, so it lies under the border, and four
     * corner sprites from sheet 62 with transforms 0–3. Each edge is four 1-px lines with the dark
     * colour at both ends of the band. The straight edges stop 13 px short of each corner, leaving
     * room for the corner art.
     */
    public static void drawFrame(int x, int y, int width, int height, int layer, int color) {
        if (rmsCheckC != IntegrityGuard.checksums[16]) {
            return;
        }
        SpriteDrawer.draw((byte) 1, x + 4, y + 4, width - 8, height - 8, true, 20, color, layer - 1);
        SpriteDrawer.draw(62, x, y, 20, (byte) 0, layer);
        SpriteDrawer.draw(62, x + width, y, 24, (byte) 1, layer);
        SpriteDrawer.draw(62, x, y + height, 36, (byte) 2, layer);
        SpriteDrawer.draw(62, x + width, y + height, 40, (byte) 3, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y, x + width - 13, y, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + 1, x + width - 13, y + 1, 20, 16768256, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + 2, x + width - 13, y + 2, 20, 12807680, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + 3, x + width - 13, y + 3, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, 16768256, layer);
        SpriteDrawer.draw((byte) 3, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, 12807680, layer);
        SpriteDrawer.draw((byte) 3, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x, y + 13, x, y + height - 13, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + 1, y + 13, x + 1, y + height - 13, 20, 16768256, layer);
        SpriteDrawer.draw((byte) 3, x + 2, y + 13, x + 2, y + height - 13, 20, 12807680, layer);
        SpriteDrawer.draw((byte) 3, x + 3, y + 13, x + 3, y + height - 13, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, 0, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, 12807680, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, 16768256, layer);
        SpriteDrawer.draw((byte) 3, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, 0, layer);
    }
}
