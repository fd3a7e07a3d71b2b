import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The stage being played: its loading on screen 6, the actors, the camera on the player, the HUD,
 * the stage's dialog and the end of the stage.
 */
public final class GameState {
    static Player player = new Player();
    static ScreenOffset offset = new ScreenOffset();
    /** Battle-log lines; the HUD shows the last two. */
    static Vector log = new Vector();
    static int currentStage;
    static final Random random = new Random();
    /** The dialog chapter that each stage opens at its start, -1 for none. */
    static final byte[] STAGE_DIALOGS = {0, 1, 2, -1, -1, 3, -1, -1, 4};
    static final int LAST_STAGE = 8;
    int startStage;
    int checkpoint;
    /** Crystals collected, one count per colour. */
    byte[] itemCounts = new byte[5];
    Actor[] actors;
    boolean inBattle;
    boolean dialogShown;

    /** One step of loading stage currentStage; screen 6 runs steps 0..10, one per frame. */
    public void loadStep(final int step) {
        switch (step) {
            case 0: {
                ScreenOffset.levelSizes = new short[]{(short) (36 + 4 * currentStage), 22};
                ScreenOffset.zoom = 10;
                SpriteDrawer.clearEffects();
                log.removeAllElements();
                this.dialogShown = false;
                break;
            }
            case 1:
            case 2:
            case 3: {
                SpriteDrawer.getImage(step - 1);
                break;
            }
            case 4: {
                final int count = 3 + currentStage;
                final int width = ScreenOffset.stageWidth();
                this.actors = new Actor[count];
                for (int i = 0; i < count; ++i) {
                    final int last = i == count - 1 ? 1 : 0;
                    this.actors[i] = new Actor(width / 2 + i * (width / 2 - 20) / count, ScreenOffset.ground(), (20 + 10 * currentStage) * (1 + last), 6 + 2 * currentStage, last);
                }
                break;
            }
            case 10: {
                player.enter(ScreenOffset.ground());
                ScreenOffset.offsetX = 0;
                break;
            }
        }
    }

    /** Puts the camera on the player, kept within the stage. */
    public void followPlayer() {
        ScreenOffset.setOffset(Math.min(Math.max(player.x - 88, 0), ScreenOffset.stageWidth() - GameCanvas.SCREEN_WIDTH),
                Math.min(Math.max(player.targetY - 160, 0), ScreenOffset.levelSizes[1] * ScreenOffset.zoom - GameCanvas.SCREEN_HEIGHT));
    }

    /** Draws the stage in world coordinates; when live, the player and the actors move first. */
    public void render(final Graphics graphics, final boolean live) {
        graphics.translate(-ScreenOffset.offsetX, -ScreenOffset.offsetY);
        offset.render(graphics);
        if (live) {
            player.update();
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i].active && this.actors[i].life > 0) {
                    this.actors[i].turn(player);
                }
            }
        }
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i].life > 0) {
                this.actors[i].draw();
            }
        }
        player.advance();
        SpriteDrawer.queueEffects();
        this.renderHud(graphics);
        if (live && GameCanvas.currentScreen == GameCanvas.SCREEN_PLAY) {
            this.checkStage();
        }
    }

    /** Opens the stage's dialog once, and ends the stage when the player or every actor is down. */
    private void checkStage() {
        final byte chapter = STAGE_DIALOGS[currentStage];
        if (!this.dialogShown && chapter >= 0) {
            this.dialogShown = true;
            GameCanvas.dialogChapter = chapter;
            GameCanvas.dialogLine = 0;
            GameCanvas.textLine = 0;
            this.inBattle = true;
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i].active = false;
            }
            GameCanvas.setScreen(GameCanvas.SCREEN_DIALOG);
            return;
        }
        if (player.life <= 0) {
            GameCanvas.setScreen(GameCanvas.SCREEN_STAGE_END);
            return;
        }
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i].life > 0) {
                return;
            }
        }
        if (currentStage < LAST_STAGE) {
            GameCanvas.instance.stageUnlocked[currentStage + 1] = 1;
            this.startStage = Math.max(this.startStage, currentStage + 1);
        } else {
            currentStage = LAST_STAGE + 1;
        }
        GameCanvas.setScreen(GameCanvas.SCREEN_STAGE_END);
    }

    /** A defeated actor gives experience and a crystal. */
    void defeat(final int index) {
        final int gained = 10 + 5 * currentStage + player.workBonus;
        log.addElement("Опыт +" + gained);
        ++this.itemCounts[index % 5];
        log.addElement("Кристалл +1");
        player.gainExperience(gained);
    }

    /** Life and chakra bars, level, crystals, the selected skill and the last log lines. */
    public void renderHud(final Graphics graphics) {
        final int x = ScreenOffset.offsetX;
        final int y = ScreenOffset.offsetY;
        drawGauge(x + 4, y + 4, player.life, player.lifeMax, 0xe02020);
        drawGauge(x + 4, y + 10, player.magic, player.magicMax, 0x2060e0);
        if (player.showInfo) {
            drawGauge(x + 4, y + 16, player.lastHit.life, player.lastHit.lifeMax, 0xe0c020);
        }
        GameCanvas.drawNumber((byte) 45, player.level, x + 70, y + 2, 7, 11, 7, 20, 1002);
        int crystals = 0;
        for (int i = 0; i < this.itemCounts.length; ++i) {
            crystals += this.itemCounts[i];
        }
        SpriteDrawer.draw((byte) 1, x + 100, y + 4, 6, 6, true, 20, 0x40e0a0, 1002);
        GameCanvas.drawNumber((byte) 45, crystals, x + 108, y + 2, 7, 11, 7, 20, 1002);
        if (player.skill != 0) {
            GameCanvas.instance.drawItemIcon(x + 154, y + 2, player.skill, 1002);
        }
        for (int i = Math.max(0, log.size() - 2), row = 0; i < log.size(); ++i, ++row) {
            SpriteDrawer.draw((byte) 4, (String) log.elementAt(i), x + 4, y + 24 + row * 16, 20, 16777215, 1003);
        }
    }

    private static void drawGauge(final int x, final int y, final int value, final int max, final int color) {
        SpriteDrawer.draw((byte) 1, x, y, 60, 4, true, 20, 0x202020, 1000);
        SpriteDrawer.draw((byte) 1, x, y, 60 * Math.max(value, 0) / max, 4, true, 20, color, 1001);
    }
}
