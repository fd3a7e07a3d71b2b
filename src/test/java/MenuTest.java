/*
 * Drives the screens before play through the headless Phone harness. Each test puts GameCanvas on
 * a screen number, feeds painted frames and key presses, then checks the static screen, menu
 * index, sound track, player fields or record store. Phone.start launches the game only once and
 * stops its frame thread, so every test shares one canvas and its static state and must first set
 * whatever it later reads. Saves go through the "kbz" record store, which saveGame writes and
 * loadGame and the continue entry read back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The screens before play: intro, music prompt, loading, title, main menu, map, save and load. */
public class MenuTest {
    static final int FIRE = GameCanvas.KEY_FIRE;
    /**
     * Filled by start; player is the static GameState.player, so it is the same object in every
     * test.
     */
    GameCanvas canvas;
    Player player;

    @Before
    public void start() throws Exception {
        this.canvas = Phone.start();
        this.player = GameState.player;
        // Stopped so that any track a test asserts was started by that test's own steps.
        GameCanvas.soundManager.stop();
    }

    /**
     * Paints one frame on screen 0 before setting menuIndex directly, so fire opens the chosen
     * entry without key navigation.
     */
    void openMenuEntry(final int entry) {
        Phone.screen(0);
        Phone.frames(1);
        GameCanvas.menuIndex = entry;
        Phone.press(FIRE);
    }

    @Test
    public void introImagesRunByFramesOrKeys() {
        // Screen -5 holds for 20 painted frames: (5,5) stays white while (88,110) is drawn over,
        // and the 21st frame moves on to -3. After that, KEY_1 leads from -3 to -4 and KEY_STAR
        // leads on to -2.
        Phone.screen(-5);
        Image image = Phone.frames(20);
        assertEquals(-5, GameCanvas.currentScreen);
        assertEquals(0xffffff, Phone.pixel(image, 5, 5));
        assertNotEquals(0xffffff, Phone.pixel(image, 88, 110));
        Phone.frames(1);
        assertEquals(-3, GameCanvas.currentScreen);
        Phone.press(GameCanvas.KEY_1);
        assertEquals(-4, GameCanvas.currentScreen);
        Phone.press(GameCanvas.KEY_STAR);
        assertEquals(-2, GameCanvas.currentScreen);
    }

    @Test
    public void musicPromptLoadingAndTitle() {
        // Each of these three keys answers yes on prompt -2, while KEY_2 leaves the prompt open.
        final int[] yes = {GameCanvas.KEY_SOFT_LEFT, FIRE, GameCanvas.KEY_5};
        for (int i = 0; i < yes.length; ++i) {
            Phone.screen(-2);
            // Cleared each round so that each key is shown to turn sound on by itself.
            this.canvas.soundOn = false;
            Phone.press(GameCanvas.KEY_2);
            assertEquals(-2, GameCanvas.currentScreen);
            Phone.press(yes[i]);
            assertTrue(this.canvas.soundOn);
            assertEquals(-1, GameCanvas.currentScreen);
        }
        // Screen -1 lasts 10 frames: after 9 it is still showing, and the 10th opens 18 and starts
        // track 0. Twenty more frames then reach the main menu, screen 0.
        Phone.frames(9);
        assertEquals(-1, GameCanvas.currentScreen);
        Phone.frames(1);
        assertEquals(18, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.soundManager.track);
        Phone.frames(20);
        assertEquals(0, GameCanvas.currentScreen);

        // Declining with the right soft key leaves soundOn false, so the same 10 frames reach 18
        // with track -1, meaning no track was started.
        GameCanvas.soundManager.stop();
        Phone.screen(-2);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertFalse(this.canvas.soundOn);
        Phone.frames(10);
        assertEquals(18, GameCanvas.currentScreen);
        assertEquals(-1, GameCanvas.soundManager.track);
    }

    @Test
    public void mainMenuWrapsOverSixEntries() {
        // Six entries, 0 to 5, wrap both ways. Up from 0 gives 5, KEY_8 from 5 gives 0, down then
        // KEY_8 gives 2, and KEY_2 steps back up to 1.
        Phone.screen(0);
        GameCanvas.menuIndex = 0;
        Phone.press(GameCanvas.KEY_ACTION_UP);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_8);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_ACTION_DOWN, GameCanvas.KEY_8);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_2);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void newGameTellsTheStoryThenOpensTheMap() {
        // Non-default values, so the asserts below prove that entry 0 resets them.
        this.player.level = 7;
        this.player.experience = 40;
        this.player.experienceMax = 400;
        this.player.workBonus = 10;
        this.canvas.stageUnlocked[4] = 1;
        openMenuEntry(0);
        assertEquals(7, GameCanvas.currentScreen);
        assertEquals(1, this.player.level);
        assertEquals(0, this.player.experience);
        assertEquals(100, this.player.experienceMax);
        assertEquals(0, this.player.workBonus);
        assertEquals(5, this.player.skillPoints);
        assertEquals(70, this.player.life);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0}, this.canvas.stageUnlocked);
        // One frame on screen 7 leaves screenTimer at 2.
        Phone.frames(1);
        assertEquals(2, GameCanvas.screenTimer);
        int frames = 1;
        // Capped at 1000 frames so a screen that never ends fails the assertion instead of
        // hanging; screen 7 must last more than 300 frames.
        while (GameCanvas.currentScreen == 7 && frames < 1000) {
            Phone.frames(1);
            ++frames;
        }
        assertEquals(8, GameCanvas.currentScreen);
        assertTrue(frames > 300);
    }

    @Test
    public void continueLoadsTheSaveOrStaysOnTheMenu() throws Exception {
        // Deletes any earlier save; the exception is ignored when no store exists.
        try {
            RecordStore.deleteRecordStore("kbz");
        } catch (Exception ex) {
        }
        // With no save, continue stays on the main menu.
        openMenuEntry(1);
        assertEquals(0, GameCanvas.currentScreen);

        this.canvas.resetGame();
        this.player.strength = 12;
        this.canvas.saveGame();
        // Changed after saving, so strength 12 after continue can only come from the loaded
        // record.
        this.player.strength = 1;
        openMenuEntry(1);
        assertEquals(8, GameCanvas.currentScreen);
        assertEquals(12, this.player.strength);
    }

    @Test
    public void saveThenLoadRestoresEveryValue() throws Exception {
        this.canvas.resetGame();
        GameState.currentStage = 3;
        this.canvas.gameState.startStage = 3;
        // Eleven values in the order setValues writes them and the assert below reads them back.
        final int[] values = {4, 120, 250, 7, 9, 8, 6, 10, 3, 2, 5};
        setValues(values);
        this.canvas.gameState.itemCounts = new byte[]{1, 2, 3, 4, 5};
        GameCanvas.skillLevels[16] = 4;
        this.canvas.stageUnlocked = new byte[]{1, 1, 1, 1, 0, 0, 0, 0, 0};
        this.canvas.saveGame();

        final RecordStore store = RecordStore.openRecordStore("kbz", false);
        // The saved record 1 is 80 bytes long.
        assertEquals(80, store.getRecord(1).length);
        store.closeRecordStore();

        this.canvas.resetGame();
        // Zeroed after resetGame, so every value checked after loadGame comes from the record.
        setValues(new int[11]);
        this.canvas.loadGame();
        assertEquals(8, GameCanvas.currentScreen);
        assertEquals(3, GameState.currentStage);
        assertEquals(3, this.canvas.gameState.startStage);
        final Player p = this.player;
        assertArrayEquals(values, new int[]{p.level, p.experience, p.experienceMax, p.skillPoints, p.strength, p.physique, p.agility, p.perception, p.luck, p.talentPoints, this.canvas.gameState.checkpoint});
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, this.canvas.gameState.itemCounts);
        assertEquals(4, GameCanvas.skillLevels[16]);
        // Only stages 0 to 3 were unlocked, so drawLevelSelect queues the locked marker for stages
        // 4 to 8 alone; Phone.queued empties the queue on each call, so each stage is checked by
        // itself.
        for (int stage = 0; stage < 9; ++stage) {
            GameCanvas.selectedStage = stage;
            this.canvas.drawLevelSelect(0, 0);
            assertEquals(stage > 3, Phone.queued("(НЕДОСТУПНО)"));
        }
    }

    /**
     * Writes v[0..10] to the player fields and the checkpoint; it needs eleven entries.
     */
    void setValues(final int[] v) {
        final Player p = this.player;
        p.level = v[0];
        p.experience = v[1];
        p.experienceMax = v[2];
        p.skillPoints = v[3];
        p.strength = v[4];
        p.physique = v[5];
        p.agility = v[6];
        p.perception = v[7];
        p.luck = v[8];
        p.talentPoints = v[9];
        this.canvas.gameState.checkpoint = v[10];
    }

    @Test
    public void helpHasFourPagesAndRightSoftGoesBackWithTitleMusic() {
        this.canvas.soundOn = true;
        // With soundOn true, leaving help must restart title track 0.
        openMenuEntry(2);
        assertEquals(2, GameCanvas.currentScreen);
        Phone.frames(1);
        // Four forward presses from the first frame end on page 3, so paging stops at the last of
        // four pages, 0 to 3; KEY_6 and ACTION_RIGHT both go forward.
        Phone.press(GameCanvas.KEY_6, GameCanvas.KEY_ACTION_RIGHT, GameCanvas.KEY_6, GameCanvas.KEY_6);
        assertEquals(3, GameCanvas.screenTimer);
        // KEY_4 and ACTION_LEFT each go back one page, from 3 to 1.
        Phone.press(GameCanvas.KEY_4, GameCanvas.KEY_ACTION_LEFT);
        assertEquals(1, GameCanvas.screenTimer);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(0, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.soundManager.track);
    }

    @Test
    public void infoGoesBackOnRightSoft() {
        openMenuEntry(3);
        assertEquals(3, GameCanvas.currentScreen);
        Phone.frames(1);
        // Fire does nothing here; only the right soft key leaves.
        Phone.press(FIRE);
        assertEquals(3, GameCanvas.currentScreen);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(0, GameCanvas.currentScreen);
    }

    @Test
    public void soundSettingsToggleAndBackPlaysTitleMusicWhenOn() {
        this.canvas.soundOn = false;
        openMenuEntry(4);
        assertEquals(4, GameCanvas.currentScreen);
        // Fire flips sound on; KEY_5 and the left soft key each flip it again, so after both it is
        // back on.
        Phone.press(FIRE);
        assertTrue(this.canvas.soundOn);
        Phone.press(GameCanvas.KEY_5, GameCanvas.KEY_SOFT_LEFT);
        assertTrue(this.canvas.soundOn);
        Phone.frames(1);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(0, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.soundManager.track);
    }

    @Test
    public void stageMapMovesOverNineStagesAndEntersOnlyUnlockedOnes() {
        // After resetGame only stage 0 can be entered.
        this.canvas.resetGame();
        Phone.screen(8);
        // Left at stage 0 stays at 0, and ten right presses, alternating KEY_6 and ACTION_RIGHT,
        // stop at 8, so selection clamps at both ends of 0 to 8.
        Phone.press(GameCanvas.KEY_ACTION_LEFT);
        assertEquals(0, GameCanvas.selectedStage);
        for (int i = 0; i < 10; ++i) {
            Phone.press(i % 2 == 0 ? GameCanvas.KEY_6 : GameCanvas.KEY_ACTION_RIGHT);
        }
        assertEquals(8, GameCanvas.selectedStage);
        Phone.frames(1);
        // The map camera for stage 8 sits at 313 - 88; after KEY_4 it is unchanged, and
        // ACTION_LEFT moves it to 260 - 88.
        assertEquals(313 - 88, ScreenOffset.offsetX);
        Phone.press(GameCanvas.KEY_4);
        Phone.frames(1);
        assertEquals(313 - 88, ScreenOffset.offsetX);
        Phone.press(GameCanvas.KEY_ACTION_LEFT);
        Phone.frames(1);
        assertEquals(260 - 88, ScreenOffset.offsetX);
        // The selected stage is still locked, so the marker is queued and fire leaves the map on
        // screen 8.
        this.canvas.drawLevelSelect(0, 0);
        assertTrue(Phone.queued("(НЕДОСТУПНО)"));
        Phone.press(FIRE);
        assertEquals(8, GameCanvas.currentScreen);

        GameCanvas.selectedStage = 0;
        Phone.frames(1);
        assertEquals(0, ScreenOffset.offsetX);
        this.canvas.drawLevelSelect(0, 0);
        assertFalse(Phone.queued("(НЕДОСТУПНО)"));
        // Stage 0 is unlocked, so fire enters loading screen 6 with checkpoint -1.
        Phone.press(FIRE);
        assertEquals(6, GameCanvas.currentScreen);
        assertEquals(-1, this.canvas.gameState.checkpoint);
    }

    @Test
    public void dialogTablesHoldTheDataFile() throws Exception {
        // The layout is a big-endian short holding the table count (5). Each table then has an
        // unsigned byte line count, and each line a speaker byte, a short byte length and that
        // many UTF-8 bytes. Reading -1 at the end proves nothing follows the last table.
        final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dat/dialog.dat"));
        assertEquals(5, in.readShort());
        for (int k = 0; k < 5; ++k) {
            final int lines = in.readUnsignedByte();
            assertEquals(lines, this.canvas.dialogTexts[k].length);
            for (int j = 0; j < lines; ++j) {
                assertEquals(in.readByte(), this.canvas.dialogSpeakers[k][j]);
                final byte[] text = new byte[in.readShort()];
                in.readFully(text);
                assertEquals(new String(text, "UTF-8"), this.canvas.dialogTexts[k][j]);
            }
        }
        assertEquals(-1, in.read());
        assertArrayEquals(new byte[][]{{4}, {4}, {0, 1, 0, 1}, {1, 3, 1, 3}, {2, 1, 2}}, this.canvas.dialogSpeakers);
    }

    @Test
    public void starPrintsTheStage() throws Exception {
        final PrintStream console = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures System.out; finally restores the console even if the press throws.
        System.setOut(new PrintStream(out, true));
        try {
            Phone.screen(8);
            GameState.currentStage = 6;
            Phone.press(GameCanvas.KEY_STAR);
        } finally {
            System.setOut(console);
        }
        // KEY_STAR on screen 8 prints "gameRank=" followed by currentStage.
        assertEquals("gameRank=6", out.toString().trim());
    }
}
