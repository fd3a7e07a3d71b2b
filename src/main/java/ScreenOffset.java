import javax.microedition.lcdui.Graphics;

/**
 * The camera (its top-left in world pixels) and the geometry of the stage being played.
 */
public final class ScreenOffset {
    static short offsetX;
    static short offsetY;
    /** {columns, rows} of the stage. */
    static short[] levelSizes = new short[2];
    /** Tile size in pixels. */
    static int zoom;
    static final int GROUND_COLOR = 0x6b4a2b;

    static void setOffset(final int x, final int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    static int stageWidth() {
        return levelSizes[0] * zoom;
    }

    /** The ground line: the top of the bottom two tile rows. */
    static int ground() {
        return (levelSizes[1] - 2) * zoom;
    }

    /** Puts the point at the screen centre, never left of or above 0. */
    void follow(final int x, final int y) {
        setOffset(Math.max(x - 88, 0), Math.max(y - 110, 0));
    }

    /** Queues the backdrop across the visible width and the ground, the bottom two tile rows. */
    void render(final Graphics graphics) {
        for (int x = offsetX - offsetX % GameCanvas.SCREEN_WIDTH; x < offsetX + GameCanvas.SCREEN_WIDTH; x += GameCanvas.SCREEN_WIDTH) {
            SpriteDrawer.draw(2, x, 0, 20, (byte) 0, 0);
        }
        SpriteDrawer.draw((byte) 1, offsetX, ground(), GameCanvas.SCREEN_WIDTH, 2 * zoom, true, 20, GROUND_COLOR, 1);
    }
}
