import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class (MIDlet-1). It shows the one GameCanvas and drives its frames from a thread that
 * repaints every 60 ms while the MIDlet runs.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    GameCanvas canvas;
    /** The running frame thread; pauseApp and destroyApp clear it, which ends the loop. */
    volatile Thread frameThread;

    protected void startApp() {
        if (this.canvas == null) {
            instance = this;
            this.canvas = new GameCanvas();
            this.canvas.loadDialogs();
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        this.frameThread = new Thread(this);
        this.frameThread.start();
    }

    protected void pauseApp() {
        this.frameThread = null;
    }

    protected void destroyApp(final boolean unconditional) {
        this.frameThread = null;
    }

    public void run() {
        while (this.frameThread == Thread.currentThread()) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            try {
                Thread.sleep(60);
            } catch (InterruptedException ex) {
            }
        }
    }

    static void finish() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
