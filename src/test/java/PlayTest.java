/*
 * Plays stages in the headless phone. Most tests call Phone.play, which resets the game, loads a
 * stage and stops on play screen 11 with its dialog marked shown. The test then moves the player
 * or actors by hand and paints frames or presses keys one at a time. Phone.alone clears the field
 * down to actor 0 at a chosen distance, so walking, reach, damage and reward can be checked as
 * exact numbers. Static state carries over between tests: GameState.player, currentStage, the log
 * and the "kbz" store. Each test therefore sets whatever it reads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Playing a stage: loading, the camera, the keys, the enemies, the HUD and how a stage ends. */
public class PlayTest {
    GameCanvas canvas;
    /**
     * The static GameState.player, the same object across tests and stages.
     */
    Player player;

    @Before
    public void start() throws Exception {
        this.canvas = Phone.start();
        this.player = GameState.player;
        // Sound on, so loading and menus start tracks whose numbers can be asserted.
        this.canvas.soundOn = true;
    }

    @Test
    public void loadingBuildsTheStageThenTheSpinnerOpensPlayWithItsTrack() {
        this.canvas.resetGame();
        // Life is set low to show that loading restores it to 70.
        this.player.life = 3;
        this.canvas.stageUnlocked[2] = 1;
        GameCanvas.selectedStage = 2;
        Phone.screen(8);
        Phone.press(GameCanvas.KEY_FIRE);
        // Loading screen 6 lasts 10 frames, and the 11th builds the stage and opens screen 9.
        // Stage 2 is 44 by 22 with zoom 10 and five actors placed between x 220 and 440. The
        // player is standing at y 200 with full life, and track 4 is playing.
        Phone.frames(10);
        assertEquals(6, GameCanvas.currentScreen);
        Phone.frames(1);
        assertEquals(9, GameCanvas.currentScreen);
        assertArrayEquals(new short[]{44, 22}, ScreenOffset.levelSizes);
        assertEquals(10, ScreenOffset.zoom);
        final Actor[] actors = this.canvas.gameState.actors;
        assertEquals(5, actors.length);
        assertEquals(40, actors[0].life);
        assertEquals(80, actors[4].life);
        assertEquals(10, actors[4].blow);
        assertTrue(actors[0].x >= 220 && actors[4].x < 440);
        assertEquals(200, this.player.targetY);
        assertEquals(200, this.player.y);
        assertEquals(70, this.player.life);
        assertEquals(Player.STAND, this.player.stateCode);
        assertEquals(4, GameCanvas.soundManager.track);
        // Screen 9 also lasts 10 frames, so a stage reaches play after 22 frames, which is the
        // count Phone.play paints.
        Phone.frames(10);
        assertEquals(9, GameCanvas.currentScreen);
        Phone.frames(1);
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void cameraFollowsThePlayerWithinTheStage() {
        final GameState state = Phone.play(0);
        // Actor 0 is moved 1000 px away and deactivated, so no enemy affects the camera.
        Phone.alone(state, 1000).active = false;
        Phone.frames(1);
        assertEquals(0, ScreenOffset.offsetX);
        assertEquals(0, ScreenOffset.offsetY);
        this.player.x = 200;
        Phone.frames(1);
        // The camera puts the player 88 px from the left edge of the view.
        assertEquals(200 - 88, ScreenOffset.offsetX);
        this.player.x = 355;
        Phone.frames(1);
        // At x 355 the offset clamps so the view ends at x 360, and the player is pulled back to
        // MARGIN inside that edge.
        assertEquals(360 - GameCanvas.SCREEN_WIDTH, ScreenOffset.offsetX);
        assertEquals(360 - Player.MARGIN, this.player.x);
    }

    @Test
    public void keysWalkJumpAndCrouch() {
        final GameState state = Phone.play(0);
        Phone.alone(state, 1000).active = false;
        this.player.x = 100;
        // Holding right for 5 frames moves 15 px, 3 per frame; releasing the key returns to STAND.
        this.canvas.keyPressed(GameCanvas.KEY_ACTION_RIGHT);
        Phone.frames(5);
        assertEquals(115, this.player.x);
        this.canvas.keyReleased(GameCanvas.KEY_ACTION_RIGHT);
        assertEquals(Player.STAND, this.player.stateCode);
        // KEY_4 walks left at the same rate, back to 100, and turns facing to -1.
        this.canvas.keyPressed(GameCanvas.KEY_4);
        Phone.frames(5);
        this.canvas.keyReleased(GameCanvas.KEY_4);
        assertEquals(100, this.player.x);
        assertEquals(-1, this.player.facing);

        // A jump lasts 11 frames: 30 px up after 5 frames, and back on ground 200 and standing
        // after 6 more, with x unchanged.
        Phone.press(GameCanvas.KEY_ACTION_UP);
        assertEquals(Player.JUMP, this.player.stateCode);
        Phone.frames(5);
        assertEquals(200 - 30, this.player.y);
        Phone.frames(6);
        assertEquals(200, this.player.y);
        assertEquals(Player.STAND, this.player.stateCode);
        assertEquals(100, this.player.x);
        // KEY_3 jumps forward 33 px over 11 frames, and KEY_1 jumps the same distance back.
        Phone.press(GameCanvas.KEY_3);
        Phone.frames(11);
        assertEquals(133, this.player.x);
        Phone.press(GameCanvas.KEY_1);
        Phone.frames(11);
        assertEquals(100, this.player.x);

        // Crouch lasts only while KEY_8 is held.
        this.canvas.keyPressed(GameCanvas.KEY_8);
        Phone.frames(3);
        assertEquals(Player.CROUCH, this.player.stateCode);
        this.canvas.keyReleased(GameCanvas.KEY_8);
        assertEquals(Player.STAND, this.player.stateCode);
    }

    @Test
    public void strikeHitsTheNearestEnemyInFrontAndZeroMovesBehindIt() {
        final GameState state = Phone.play(0);
        // The enemy is 25 px ahead and inactive, so it neither moves nor strikes back.
        final Actor enemy = Phone.alone(state, 25);
        enemy.active = false;
        this.player.mustKill = 0;
        Phone.press(GameCanvas.KEY_5);
        assertEquals(Player.STRIKE, this.player.stateCode);
        // The first strike removes battle points from the enemy's 20 life.
        assertEquals(20 - this.player.battle, enemy.life);
        Phone.frames(6);
        assertEquals(Player.STAND, this.player.stateCode);
        // Facing away, fire lands nothing, and the press with the enemy 31 px ahead also changes
        // nothing.
        this.player.facing = -1;
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(20 - this.player.battle, enemy.life);
        this.player.mustKill = 100;
        this.player.facing = 1;
        enemy.x = this.player.x + 31;
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(20 - this.player.battle, enemy.life);
        // At 30 px and with mustKill 100, one strike removes 2 * battle, leaving 20 - 3 * battle
        // in all.
        enemy.x = this.player.x + 30;
        Phone.frames(6);
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(20 - 3 * this.player.battle, enemy.life);

        enemy.x = 150;
        enemy.life = 20;
        Phone.frames(6);
        // KEY_0 with the enemy at 150 puts the player at 170, 20 px past it, facing back at it.
        Phone.press(GameCanvas.KEY_0);
        assertEquals(170, this.player.x);
        assertEquals(-1, this.player.facing);
    }

    @Test
    public void enemiesWalkUpAndStrikeAgainstDefenseAndDodge() {
        final GameState state = Phone.play(0);
        final Actor enemy = Phone.alone(state, 100);
        // Dodge is 0, so every enemy blow can land.
        this.player.dodge = 0;
        Phone.frames(10);
        // The enemy closes 2 px per frame, 100 to 80 in 10 frames, and stops 24 px away 28 frames
        // later without having hit yet.
        assertEquals(this.player.x + 80, enemy.x);
        Phone.frames(28);
        assertEquals(this.player.x + 24, enemy.x);
        assertEquals(70, this.player.life);
        Phone.frames(20);
        // The next 20 frames bring one blow costing 2 life and leave the player HURT.
        assertEquals(70 - (6 - 4), this.player.life);
        assertEquals(Player.HURT, this.player.stateCode);
        // With defense 50 the next blow costs 1, and with dodge 100 the following one costs
        // nothing.
        this.player.defense = 50;
        Phone.frames(20);
        assertEquals(70 - 3, this.player.life);
        this.player.dodge = 100;
        Phone.frames(20);
        assertEquals(70 - 3, this.player.life);
        this.player.dodge = 0;
        // At life 1 a landed blow leaves 0 and DOWN, and movement keys no longer change the state.
        this.player.life = 1;
        Phone.frames(20);
        assertEquals(0, this.player.life);
        assertEquals(Player.DOWN, this.player.stateCode);
        Phone.press(GameCanvas.KEY_6);
        assertEquals(Player.DOWN, this.player.stateCode);
    }

    @Test
    public void hudShowsLifeChakraLevelCrystalsAndTheLastLogLines() {
        final GameState state = Phone.play(0);
        Phone.alone(state, 1000).active = false;
        Image image = Phone.frames(1);
        // At full life (62,5) is red, (62,11) is blue and (72,5) is light, while (80,5) and
        // (117,5) are not.
        assertEquals(0xe02020, Phone.pixel(image, 62, 5));
        assertEquals(0x2060e0, Phone.pixel(image, 62, 11));
        assertEquals(0xf0f0f0, Phone.pixel(image, 72, 5));
        assertNotEquals(0xf0f0f0, Phone.pixel(image, 80, 5));
        assertNotEquals(0xf0f0f0, Phone.pixel(image, 117, 5));
        // With life 10, magic 0, level 12 and 10 crystals in slot 4, (62,5) and (5,11) turn dark,
        // and (80,5) and (117,5) turn light.
        this.player.life = 10;
        this.player.magic = 0;
        this.player.level = 12;
        state.itemCounts[4] = 10;
        image = Phone.frames(1);
        assertEquals(0x202020, Phone.pixel(image, 62, 5));
        assertEquals(0x202020, Phone.pixel(image, 5, 11));
        assertEquals(0xf0f0f0, Phone.pixel(image, 80, 5));
        assertEquals(0xf0f0f0, Phone.pixel(image, 117, 5));

        GameState.log.addElement("first");
        GameState.log.addElement("second");
        GameState.log.addElement("third");
        // Emptied so that only what renderHud queues is searched. Phone.queued empties the queue
        // again after each check, so each renderHud call is checked on its own.
        SpriteDrawer.queueSize = 0;
        state.renderHud(image.getGraphics());
        assertTrue(Phone.queued("third"));
        state.renderHud(image.getGraphics());
        assertTrue(Phone.queued("second"));
        state.renderHud(image.getGraphics());
        // Of three log lines, "third" and "second" are drawn but "first" is not, so the HUD shows
        // the latest two.
        assertFalse(Phone.queued("first"));
    }

    @Test
    public void defeatedEnemyGivesExperienceAndACrystal() {
        final GameState state = Phone.play(2);
        final Actor enemy = Phone.alone(state, 10);
        enemy.life = 1;
        this.player.experience = 0;
        this.player.workBonus = 5;
        // Killing actor 0 with workBonus 5 gives 25 experience (10 + 5 * 2 + 5) and one item in
        // slot 0. It also adds two log lines, the experience line first.
        Phone.press(GameCanvas.KEY_5);
        assertEquals(10 + 5 * 2 + 5, this.player.experience);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, state.itemCounts);
        assertEquals("Опыт +25", GameState.log.elementAt(0));
        assertEquals("Кристалл +1", GameState.log.elementAt(1));
        // Killing actor 3 adds its item to slot 3.
        state.actors[3].x = this.player.x + 5;
        state.actors[3].life = 1;
        Phone.frames(6);
        Phone.press(GameCanvas.KEY_5);
        assertArrayEquals(new byte[]{1, 0, 0, 1, 0}, state.itemCounts);
    }

    @Test
    public void everyEnemyDownUnlocksTheNextStageAndSaves() throws Exception {
        final GameState state = Phone.play(1);
        state.startStage = 1;
        // One enemy is left alive, so play continues on screen 11.
        state.actors[0].life = 1;
        for (int i = 1; i < state.actors.length; ++i) {
            state.actors[i].life = 0;
        }
        Phone.frames(1);
        assertEquals(11, GameCanvas.currentScreen);
        // Once every actor's life is 0, the next frame opens screen 14. It unlocks stage 2 and
        // raises startStage to 2.
        state.actors[0].life = 0;
        Phone.frames(1);
        assertEquals(14, GameCanvas.currentScreen);
        assertEquals(1, this.canvas.stageUnlocked[2]);
        assertEquals(2, state.startStage);
        // After 20 frames screen 12 shows, and the run then reaches map 8 with currentStage 2.
        // Byte 1 of the saved record now holds 2.
        Phone.frames(20);
        assertEquals(12, GameCanvas.currentScreen);
        Phone.framesUntil(8);
        assertEquals(2, GameState.currentStage);
        final RecordStore store = RecordStore.openRecordStore("kbz", false);
        assertEquals(2, store.getRecord(1)[1]);
        store.closeRecordStore();
        // Neither draw queues the locked marker, so stage 2 is now open on the map.
        this.canvas.drawLevelSelect(0, 0);
        GameCanvas.selectedStage = 2;
        this.canvas.drawLevelSelect(0, 0);
        assertFalse(Phone.queued("(НЕДОСТУПНО)"));

        final GameState again = Phone.play(0);
        // Winning stage 0 with startStage 5 leaves it at 5, so a win never lowers it.
        again.startStage = 5;
        for (int i = 0; i < again.actors.length; ++i) {
            again.actors[i].life = 0;
        }
        Phone.frames(1);
        assertEquals(5, again.startStage);
    }

    @Test
    public void playerDownLeadsToTheContinuePrompt() {
        for (int answer = 0; answer < 2; ++answer) {
            Phone.play(3);
            this.player.dodge = 0;
            this.player.life = 1;
            // A hit of 100 with life 1 and dodge 0 knocks the player down, and the next frame
            // opens screen 14.
            this.player.hit(100);
            Phone.frames(1);
            assertEquals(14, GameCanvas.currentScreen);
            Phone.frames(20);
            Phone.framesUntil(13);
            // The wipe's last frame leaves the cursor on "no" (1).
            Phone.press(answer == 0 ? GameCanvas.KEY_2 : GameCanvas.KEY_8);
            assertEquals(0, GameCanvas.screenTimer);
            if (answer == 1) {
                Phone.press(GameCanvas.KEY_ACTION_DOWN);
            }
            Phone.press(GameCanvas.KEY_FIRE);
            // Yes returns to map 8 with no track; no goes to screen 18 with title track 0.
            assertEquals(answer == 0 ? 8 : 18, GameCanvas.currentScreen);
            assertEquals(answer == 0 ? -1 : 0, GameCanvas.soundManager.track);
        }
        // After the second round, screen 18 leads to the main menu.
        Phone.framesUntil(0);
    }

    @Test
    public void winningTheLastStageShowsTheClosingTextAndCongratulations() {
        final GameState state = Phone.play(8);
        for (int i = 0; i < state.actors.length; ++i) {
            state.actors[i].life = 0;
        }
        // Clearing stage 8 sets currentStage to 9. The screens then run 14, 12 and 7, which sets
        // gameCompleted, then 20, 18 and 0.
        Phone.frames(1);
        assertEquals(9, GameState.currentStage);
        assertEquals(14, GameCanvas.currentScreen);
        Phone.framesUntil(12);
        Phone.framesUntil(7);
        assertTrue(this.canvas.gameCompleted);
        Phone.framesUntil(20);
        Phone.framesUntil(18);
        Phone.framesUntil(0);
    }

    @Test
    public void inGameMenuAndCharacterSheetComeBackToPlay() {
        Phone.play(3);
        final int track = GameCanvas.soundManager.track;
        assertEquals(3, track);
        // The screen opened by each of the six in-game menu entries, reached by that many down
        // presses from entry 0.
        final int[] screens = {11, 18, 2, 3, 4, 5};
        for (int entry = 0; entry < screens.length; ++entry) {
            Phone.screen(11);
            Phone.frames(1);
            Phone.press(GameCanvas.KEY_SOFT_RIGHT);
            assertEquals(19, GameCanvas.currentScreen);
            Phone.frames(1);
            for (int i = 0; i < entry; ++i) {
                Phone.press(GameCanvas.KEY_ACTION_DOWN);
            }
            Phone.press(GameCanvas.KEY_FIRE);
            assertEquals(screens[entry], GameCanvas.currentScreen);
            // Entry 1 leaves for screen 18 and starts title track 0.
            if (entry == 1) {
                assertEquals(0, GameCanvas.soundManager.track);
            }
            // Help, info and sound return to in-game menu 19 with the right soft key and restart
            // the stage's track 3.
            if (entry >= 2 && entry <= 4) {
                Phone.frames(1);
                Phone.press(GameCanvas.KEY_SOFT_RIGHT);
                assertEquals(19, GameCanvas.currentScreen);
                assertEquals(track, GameCanvas.soundManager.track);
            }
        }
        Phone.screen(11);
        Phone.frames(1);
        // The left soft key on play opens screen 15, and the right soft key there returns to play.
        Phone.press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(15, GameCanvas.currentScreen);
        Phone.frames(1);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void hiddenCanvasPausesAndAnyKeyResumesWithTheMusic() {
        Phone.play(6);
        Phone.frames(1);
        // Hiding the canvas pauses on screen 21 and stops the music.
        this.canvas.hideNotify();
        assertEquals(21, GameCanvas.currentScreen);
        assertEquals(-1, GameCanvas.soundManager.track);
        // A second hideNotify while paused still lets any key, here KEY_9, resume play with stage
        // 6's track 2.
        this.canvas.hideNotify();
        Phone.frames(3);
        Phone.press(GameCanvas.KEY_9);
        assertEquals(11, GameCanvas.currentScreen);
        assertEquals(2, GameCanvas.soundManager.track);
    }
}
