/**
 * An enemy of the stage. On its turn it walks up to the player and strikes him at intervals; a
 * stunned actor waits.
 */
public final class Actor {
    static final int SPEED = 2;
    static final int REACH = 24;
    static final int STRIKE_FRAMES = 20;
    boolean active = true;
    int x;
    int y;
    int life;
    int lifeMax;
    int blow;
    /** Frames left before a stunned actor moves again. */
    int stun;
    int timer;
    /** Row of sheet 1: 0 for the common enemy, 1 for the last one. */
    int row;
    int facing = -1;

    Actor(final int x, final int y, final int life, final int blow, final int row) {
        this.x = x;
        this.y = y;
        this.life = life;
        this.lifeMax = life;
        this.blow = blow;
        this.row = row;
    }

    void turn(final Player player) {
        if (this.stun > 0) {
            --this.stun;
            return;
        }
        final int dx = player.x - this.x;
        this.facing = dx < 0 ? -1 : 1;
        if (Math.abs(dx) > REACH) {
            this.x += SPEED * this.facing;
            this.timer = 0;
        } else if (++this.timer % STRIKE_FRAMES == 0) {
            player.hit(this.blow);
        }
    }

    void draw() {
        SpriteDrawer.draw(1, this.x, this.y, GameCanvas.animTick / 4 % 2 * 24, this.row * 32, 24, 32, 33, (byte) (this.facing < 0 ? 1 : 0), 190);
    }
}
