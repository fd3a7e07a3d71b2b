import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue. Each queueing call stores its arguments in slot queueSize under a sort key;
 * GameCanvas.flushDrawQueue sorts the slots by key and draws them with draw(Graphics, slot).
 */
public final class SpriteDrawer {
    static final int CAPACITY = 512;
    static int[] drawQueue = new int[CAPACITY];
    static int[] sortKeys = new int[CAPACITY];
    static int queueSize;
    private static final byte KIND_REGION = 6;
    private static final byte[] kinds = new byte[CAPACITY];
    private static final int[][] arguments = new int[CAPACITY][9];
    static final String[] texts = new String[CAPACITY];
    private static final Image[] images = new Image[64];
    /** flip 0 none, 1 mirrored left-right, 2 upside down, 3 both. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    /** Effects: an icon of sheet 50 shown at a world point for EFFECT_FRAMES frames. */
    static final int EFFECT_FRAMES = 8;
    private static final int[][] effects = new int[16][4];
    private static int effectCount;

    public static Image getImage(final int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img/" + id + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return images[id];
    }

    /** Takes the next slot for one queued drawing and stores its arguments there. */
    private static int queue(final byte kind, final int key, final int... values) {
        final int slot = queueSize;
        kinds[slot] = kind;
        sortKeys[slot] = key;
        System.arraycopy(values, 0, arguments[slot], 0, values.length);
        drawQueue[queueSize++] = slot;
        return slot;
    }

    /** Rectangle. */
    public static void draw(final byte kind, final int x, final int y, final int width, final int height, final boolean fill, final int anchor, final int color, final int key) {
        queue(kind, key, x, y, width, height, fill ? 1 : 0, color);
    }

    /** Arc. */
    public static void draw(final byte kind, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle, final boolean fill, final int anchor, final int color, final int key) {
        queue(kind, key, x, y, width, height, fill ? 1 : 0, color, startAngle, arcAngle);
    }

    /** Line. */
    public static void draw(final byte kind, final int x1, final int y1, final int x2, final int y2, final int anchor, final int color, final int key) {
        queue(kind, key, x1, y1, x2, y2, 0, color);
    }

    /** Text in the Graphics' current font. */
    public static void draw(final byte kind, final String text, final int x, final int y, final int anchor, final int color, final int key) {
        texts[queue(kind, key, x, y, anchor, 0, 0, color)] = text;
    }

    /** Whole image. */
    public static void draw(final int id, final int x, final int y, final int anchor, final byte flip, final int key) {
        final Image image = getImage(id);
        draw(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, flip, key);
    }

    /** Image region. */
    public static void draw(final int id, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor, final byte flip, final int key) {
        queue(KIND_REGION, key, id, x, y, srcX, srcY, width, height, anchor, flip);
    }

    /** Image region given as {srcX, srcY, width, height}. */
    public static void draw(final int id, final int x, final int y, final byte[] region, final int anchor, final byte flip, final int key) {
        draw(id, x, y, region[0], region[1], region[2], region[3], anchor, flip, key);
    }

    /** Draws one queued slot. */
    static void draw(final Graphics graphics, final int slot) {
        final int[] a = arguments[slot];
        if (kinds[slot] == KIND_REGION) {
            draw(graphics, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
            return;
        }
        graphics.setColor(a[5]);
        switch (kinds[slot]) {
            case 1: {
                if (a[4] != 0) {
                    graphics.fillRect(a[0], a[1], a[2], a[3]);
                } else {
                    graphics.drawRect(a[0], a[1], a[2], a[3]);
                }
                break;
            }
            case 2: {
                if (a[4] != 0) {
                    graphics.fillArc(a[0], a[1], a[2], a[3], a[6], a[7]);
                } else {
                    graphics.drawArc(a[0], a[1], a[2], a[3], a[6], a[7]);
                }
                break;
            }
            case 3: {
                graphics.drawLine(a[0], a[1], a[2], a[3]);
                break;
            }
            case 4: {
                graphics.drawString(texts[slot], a[0], a[1], a[2]);
                break;
            }
        }
    }

    /** Draws an image region at once. */
    public static void draw(final Graphics graphics, final int id, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor, final int flip) {
        graphics.drawRegion(getImage(id), srcX, srcY, width, height, TRANSFORMS[flip], x, y, anchor);
    }

    /** Draws text at once. */
    public static void draw(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /** Shows the icon of item itemId centred on world point x, y. */
    static void addEffect(final int itemId, final int x, final int y) {
        if (effectCount < effects.length) {
            final int[] effect = effects[effectCount++];
            effect[0] = itemId;
            effect[1] = x;
            effect[2] = y;
            effect[3] = EFFECT_FRAMES;
        }
    }

    /** Queues every live effect for this frame and drops those whose time is over. */
    static void queueEffects() {
        int kept = 0;
        for (int i = 0; i < effectCount; ++i) {
            final int[] effect = effects[i];
            draw(50, effect[1], effect[2], effect[0] % 5 * 20, effect[0] / 5 * 20, 20, 20, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 210);
            if (--effect[3] > 0) {
                effects[i] = effects[kept];
                effects[kept++] = effect;
            }
        }
        effectCount = kept;
    }

    public static void clearEffects() {
        effectCount = 0;
    }

    /** A dialog's line-count byte, read unsigned. */
    static int countFor(final byte b) {
        return b & 0xFF;
    }
}
