import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless phone, as GameMIDlet starts it, then stops the
 * frame thread so that each test alone drives the frames (paint on an offscreen image) and keys.
 */
final class Phone {
    static GameCanvas canvas;

    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            final Thread frames = GameMIDlet.instance.frameThread;
            GameMIDlet.instance.pauseApp();
            frames.join();
            canvas = GameMIDlet.instance.canvas;
            // The phone paints the canvas once when it becomes current; let that paint pass.
            for (int waited = 0; GameCanvas.animTick == 0 && waited < 5000; waited += 10) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
        }
        return canvas;
    }

    /** Paints n frames; returns the image of the last. */
    static Image frames(final int n) {
        final Image image = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        for (int i = 0; i < n; ++i) {
            canvas.paint(image.getGraphics());
        }
        return image;
    }

    /** Paints frames until the screen shows, at most 1000. */
    static void framesUntil(final int screen) {
        for (int i = 0; i < 1000 && GameCanvas.currentScreen != screen; ++i) {
            frames(1);
        }
        org.junit.Assert.assertEquals(screen, GameCanvas.currentScreen);
    }

    static void press(final int... keys) {
        for (int i = 0; i < keys.length; ++i) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
        }
    }

    /** Goes to a screen as setScreen does. */
    static void screen(final int screen) {
        GameCanvas.setScreen((byte) screen);
    }

    /** A new game loaded on stage `stage`, paused on play (screen 11) before its first frame. */
    static GameState play(final int stage) {
        canvas.resetGame();
        GameCanvas.selectedStage = stage;
        canvas.stageUnlocked[stage] = 1;
        screen(8);
        press(GameCanvas.KEY_FIRE);
        frames(11 + 11);
        canvas.gameState.dialogShown = true;
        return canvas.gameState;
    }

    /** Puts actor 0 dx px from the player and takes every other actor out of the way. */
    static Actor alone(final GameState state, final int dx) {
        for (int i = 1; i < state.actors.length; ++i) {
            state.actors[i].x = 2000;
            state.actors[i].active = false;
        }
        state.actors[0].x = GameState.player.x + dx;
        return state.actors[0];
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** True when a text now in the draw queue contains the fragment; empties the queue. */
    static boolean queued(final String fragment) {
        boolean found = false;
        for (int i = 0; i < SpriteDrawer.queueSize; ++i) {
            final String text = SpriteDrawer.texts[SpriteDrawer.drawQueue[i]];
            found |= text != null && text.indexOf(fragment) >= 0;
        }
        SpriteDrawer.queueSize = 0;
        return found;
    }
}
