/*
 * Drives the game through the Phone helpers: each test starts the MIDlet, enters a stage with
 * Phone.play, then presses keys and runs frames while checking Player fields, GameCanvas statics
 * and pixels of the drawn frame. GameState.player and GameCanvas.skillLevels are static and shared
 * across tests, so each test sets the values it relies on before pressing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Experience and levels, the character sheet, talents, skills in play and stage dialogs. */
public class HeroTest {
    GameCanvas canvas;
    Player player;

    @Before
    public void start() throws Exception {
        this.canvas = Phone.start();
        this.player = GameState.player;
    }

    @Test
    public void levelRisesAtExperienceMaxWithTheRestCarriedOver() {
        final GameState state = Phone.play(1);
        Phone.alone(state, 10).life = 1;
        this.player.experience = 90;
        this.player.experienceMax = 100;
        this.player.workBonus = 0;
        this.player.life = 5;
        this.player.magic = 0;
        // Key 5 strikes the lone actor with life 1, so defeat gives 10 + 5*1 + 0 = 15 on stage 1;
        // experience 105 passes 100, leaving level 2 with 5 over and a maximum of 150. recalculate
        // then refills life and chakra over the 5 and 0 set here.
        Phone.press(GameCanvas.KEY_5);
        assertEquals(2, this.player.level);
        assertEquals(90 + 15 - 100, this.player.experience);
        assertEquals(150, this.player.experienceMax);
        assertEquals(10, this.player.skillPoints);
        assertEquals(1, this.player.talentPoints);
        assertEquals(70, this.player.life);
        assertEquals(50, this.player.magic);
        assertEquals(2 * 6 + 2, this.player.battle);
        assertEquals("Новый уровень 2!", GameState.log.lastElement());

        // 5 + 144 = 149 stays below 150, so no level.
        this.player.gainExperience(144);
        assertEquals(2, this.player.level);
        // 149 + 211 = 360: minus 150 gives level 3 with a maximum of 200, minus 200 gives level 4
        // with 10 over and a maximum of 250.
        this.player.gainExperience(1 + 200 + 10);
        assertEquals(4, this.player.level);
        assertEquals(10, this.player.experience);
        assertEquals(250, this.player.experienceMax);
    }

    @Test
    public void characterSheetSpendsSkillPointsOnTheSelectedAttribute() {
        Phone.play(3);
        Phone.press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(15, GameCanvas.currentScreen);
        // Up from the first of five rows wraps to the last; 8 and down each step one row, and 2
        // steps back.
        Phone.press(GameCanvas.KEY_ACTION_UP);
        assertEquals(4, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_8, GameCanvas.KEY_ACTION_DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_2);
        assertEquals(0, GameCanvas.menuIndex);

        final Player p = this.player;
        final int[] keys = {GameCanvas.KEY_FIRE, GameCanvas.KEY_5, GameCanvas.KEY_SOFT_LEFT, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE};
        // One spending key per row, so every row's attribute takes one point.
        for (int row = 0; row < 5; ++row) {
            GameCanvas.menuIndex = row;
            Phone.press(keys[row]);
        }
        assertEquals(0, p.skillPoints);
        assertArrayEquals(new int[]{5, 7, 6, 4, 3}, new int[]{p.physique, p.strength, p.perception, p.agility, p.luck});
        // These follow recalculate at level 1: life 30 + 10*5 = 80, dodge 2*4, chakra 10*6,
        // mustKill 2*3, battle 2*7 + 1 = 15, defense equal to physique.
        assertArrayEquals(new int[]{80, 8, 60, 6, 15, 5}, new int[]{p.life, p.dodge, p.magic, p.mustKill, p.battle, p.defense});
        // With no points left the press changes nothing.
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(5, p.physique);
        assertEquals(0, p.skillPoints);

        GameCanvas.menuIndex = 2;
        Phone.frames(1);
        this.canvas.drawCharacterSheet(ScreenOffset.offsetX, ScreenOffset.offsetY);
        assertTrue(Phone.queued(this.canvas.levelUpTexts[2]));
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void talentGridSkipsEmptyCellsAndSpendsUpToLevelFive() {
        Phone.play(3);
        this.player.talentPoints = 7;
        Phone.press(GameCanvas.KEY_SOFT_LEFT, GameCanvas.KEY_ACTION_RIGHT);
        assertEquals(17, GameCanvas.currentScreen);
        this.canvas.cursorMoved = false;
        final byte headerLevel = GameCanvas.skillLevels[this.canvas.inventoryItems[0]];
        // The header cell spends no talent point and raises nothing.
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(7, this.player.talentPoints);
        assertEquals(headerLevel, GameCanvas.skillLevels[this.canvas.inventoryItems[0]]);
        Phone.press(GameCanvas.KEY_ACTION_DOWN);
        assertTrue(this.canvas.cursorMoved);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_6);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_8, GameCanvas.KEY_8, GameCanvas.KEY_8, GameCanvas.KEY_8);
        assertEquals(11, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_ACTION_LEFT, GameCanvas.KEY_ACTION_UP);
        assertEquals(6, GameCanvas.menuIndex);

        final int physique = this.player.physique;
        // This cell raises skill 5 and physique by 2; life is refilled to 30 + 10 * (physique +
        // 2).
        Phone.press(GameCanvas.KEY_FIRE);
        assertEquals(1, GameCanvas.skillLevels[5]);
        assertEquals(physique + 2, this.player.physique);
        assertEquals(30 + 10 * (physique + 2), this.player.life);

        Phone.press(GameCanvas.KEY_2, GameCanvas.KEY_6);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.press(GameCanvas.KEY_ACTION_UP);
        assertEquals(2, GameCanvas.menuIndex);
        final int workBonus = this.player.workBonus;
        // Six presses but talent points end at 1, and 7 minus the one press above leaves 6, so
        // only five are spent: the sixth is refused at level five.
        for (int i = 0; i < 6; ++i) {
            Phone.press(GameCanvas.KEY_5);
        }
        assertEquals(5, GameCanvas.skillLevels[16]);
        assertEquals(workBonus + 25, this.player.workBonus);
        assertEquals(1, this.player.talentPoints);
        Phone.frames(1);
        assertEquals(17, GameCanvas.currentScreen);

        Phone.press(GameCanvas.KEY_ACTION_UP);
        assertFalse(this.canvas.cursorMoved);
        Phone.press(GameCanvas.KEY_4);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void sevenSelectsTheNextLearntSkillAndNineUsesIt() {
        final GameState state = Phone.play(4);
        final Actor enemy = Phone.alone(state, 30);
        enemy.active = false;
        GameCanvas.skillLevels[2] = 0;
        GameCanvas.skillLevels[16] = 0;
        this.player.skill = 0;
        Phone.press(GameCanvas.KEY_7);
        assertEquals(0, this.player.skill);
        GameCanvas.skillLevels[2] = 1;
        GameCanvas.skillLevels[16] = 2;
        // From skill 0 skillIndex is -1, so the search starts at SKILLS[0]; item 1 is unlearnt,
        // item 2 is taken. The next press skips 4 to reach 16, and the one after wraps past 1 back
        // to 2.
        Phone.press(GameCanvas.KEY_7);
        assertEquals(2, this.player.skill);
        Phone.press(GameCanvas.KEY_7);
        assertEquals(16, this.player.skill);
        Phone.press(GameCanvas.KEY_7);
        assertEquals(2, this.player.skill);

        final int life = enemy.life;
        this.player.magic = 25;
        // Costs SKILL_COST: 25 - 10 = 15; damage is battle * (1 + level 1), within skill 2's range
        // of 40.
        Phone.press(GameCanvas.KEY_9);
        assertEquals(15, this.player.magic);
        assertEquals(life - 2 * this.player.battle, enemy.life);
        assertEquals(Player.SKILL, this.player.stateCode);
        final Image image = Phone.frames(1);
        assertEquals(0x9050c0, Phone.pixel(image, enemy.x - ScreenOffset.offsetX, enemy.y - 16 - ScreenOffset.offsetY));
        assertEquals(2, this.player.skill);
        // The icon is queued for EFFECT_FRAMES frames, so the ninth frame no longer shows it.
        Phone.frames(SpriteDrawer.EFFECT_FRAMES - 1);
        assertNotEquals(0x9050c0, Phone.pixel(Phone.frames(1), enemy.x - ScreenOffset.offsetX, enemy.y - 16 - ScreenOffset.offsetY));
        // Effects go when play is left, here through the continue prompt.
        Phone.frames(6);
        Phone.press(GameCanvas.KEY_9);
        Phone.screen(13);
        Phone.press(GameCanvas.KEY_FIRE);
        Phone.screen(11);
        assertNotEquals(0x9050c0, Phone.pixel(Phone.frames(1), enemy.x - ScreenOffset.offsetX, enemy.y - 16 - ScreenOffset.offsetY));
        Phone.frames(Player.ACTION_FRAMES);
        // Undoes the second use so the range checks start from 15 chakra and the life after one
        // hit.
        this.player.magic = 15;
        enemy.life = life - 2 * this.player.battle;

        // nearest accepts only distances below range + 1 = 41, so 41 px is out and nothing is
        // spent.
        enemy.x = this.player.x + 41;
        Phone.press(GameCanvas.KEY_9);
        assertEquals(15, this.player.magic);
        enemy.x = this.player.x + 40;
        // In range now, but 9 is below SKILL_COST.
        this.player.magic = 9;
        Phone.press(GameCanvas.KEY_9);
        assertEquals(life - 2 * this.player.battle, enemy.life);

        Phone.press(GameCanvas.KEY_7);
        this.player.magic = 10;
        enemy.x = this.player.x + 20;
        enemy.active = true;
        // Skill 16 stuns rather than harms: all 10 chakra go, life stays.
        Phone.press(GameCanvas.KEY_9);
        assertEquals(0, this.player.magic);
        assertEquals(life - 2 * this.player.battle, enemy.life);
        enemy.x += 10;
        // Each turn counts stun 50 down to 0 without moving; at 30 px, beyond REACH 24, the next
        // turn walks SPEED 2 px towards the player.
        Phone.frames(50);
        assertEquals(this.player.x + 30, enemy.x);
        Phone.frames(1);
        assertEquals(this.player.x + 28, enemy.x);
    }

    @Test
    public void stageDialogOpensOnceWhileTheEnemiesWait() {
        final GameState state = Phone.play(2);
        state.dialogShown = false;
        // Stage 2 opens chapter 2: checkStage switches to screen 10 and deactivates every actor,
        // so their x stays put.
        Phone.frames(1);
        final int x = state.actors[0].x;
        assertEquals(10, GameCanvas.currentScreen);
        assertEquals(2, GameCanvas.dialogChapter);
        assertTrue(state.inBattle);
        Image image = Phone.frames(10);
        assertEquals(x, state.actors[0].x);
        assertNotEquals(0xd0a080, Phone.pixel(image, 60, 140));
        int presses = 0;
        while (GameCanvas.currentScreen == 10 && presses < 100) {
            Phone.press(GameCanvas.KEY_FIRE);
            image = Phone.frames(5);
            if (GameCanvas.dialogLine == 1 && GameCanvas.currentScreen == 10) {
                assertEquals(0xd0a080, Phone.pixel(image, 60, 140));
            }
            ++presses;
        }
        assertEquals(11, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.dialogLine);
        assertFalse(state.inBattle);
        assertTrue(state.actors[0].active);
        Phone.frames(2);
        assertEquals(11, GameCanvas.currentScreen);
        // Reactivated, the actor right of the player walks left towards him.
        assertTrue(state.actors[0].x < x);

        // Stage 3's entry in STAGE_DIALOGS is -1, so no dialog opens.
        Phone.play(3).dialogShown = false;
        Phone.frames(1);
        assertEquals(11, GameCanvas.currentScreen);
    }
}
