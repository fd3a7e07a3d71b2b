import javax.microedition.lcdui.Graphics;

/**
 * The hero: attributes and the values derived from them, the keys of play, and the states that
 * move and draw him on the stage.
 */
public final class Player {
    static final byte WALK = 0;
    static final byte STAND = 1;
    static final byte JUMP = 2;
    static final byte STRIKE = 3;
    static final byte SKILL = 4;
    static final byte HURT = 5;
    static final byte CROUCH = 6;
    static final byte DOWN = 7;
    /** The skill items in the order key 7 steps through them, and their ranges in px. */
    static final byte[] SKILLS = {1, 2, 4, 16};
    static final int[] SKILL_RANGES = {150, 40, 80, 20};
    static final int SKILL_COST = 10;
    static final int STUN_FRAMES = 50;
    static final int STRIKE_RANGE = 30;
    static final int ACTION_FRAMES = 6;
    static final int MARGIN = 12;
    int level = 1;
    int experience;
    int experienceMax = 100;
    int skillPoints;
    int talentPoints;
    int strength;
    int physique;
    int agility;
    int perception;
    int luck;
    int life;
    int dodge;
    /** Chakra. */
    int magic;
    int mustKill;
    int battle;
    int defense;
    int workBonus;
    int lifeMax;
    int magicMax;
    byte stateCode = STAND;
    /** True while a walk key is held. */
    boolean pending;
    /** True once an actor was hit: the HUD then shows that actor's life. */
    boolean showInfo;
    Actor lastHit;
    /** The ground line. */
    int targetY;
    int x;
    int y;
    int facing = 1;
    int jumpX;
    int speedY;
    int frame;
    int timer;
    /** The selected skill item, 0 for none. */
    int skill;

    /** Maxima from the attributes; life and chakra are refilled to them. */
    public void recalculate() {
        this.lifeMax = 30 + 10 * this.physique;
        this.magicMax = 10 * this.perception;
        this.battle = 2 * this.strength + this.level;
        this.defense = this.physique;
        this.dodge = 2 * this.agility;
        this.mustKill = 2 * this.luck;
        this.life = this.lifeMax;
        this.magic = this.magicMax;
    }

    public void setState(final byte state) {
        this.stateCode = state;
        this.frame = 0;
        this.timer = 0;
    }

    /** Puts the player standing at x 20 on the ground line, with full life and chakra. */
    void enter(final int ground) {
        this.x = 20;
        this.y = ground;
        this.targetY = ground;
        this.facing = 1;
        this.pending = false;
        this.showInfo = false;
        this.setState(STAND);
        this.recalculate();
    }

    public void onKeyPressed(final int keyCode) {
        if (this.stateCode == DOWN) {
            return;
        }
        final boolean free = this.stateCode == WALK || this.stateCode == STAND || this.stateCode == CROUCH;
        switch (keyCode) {
            case GameCanvas.KEY_ACTION_LEFT:
            case GameCanvas.KEY_4:
            case GameCanvas.KEY_ACTION_RIGHT:
            case GameCanvas.KEY_6: {
                this.facing = (keyCode == GameCanvas.KEY_ACTION_LEFT || keyCode == GameCanvas.KEY_4) ? -1 : 1;
                this.pending = true;
                if (free) {
                    this.setState(WALK);
                }
                break;
            }
            case GameCanvas.KEY_ACTION_UP: {
                if (free) {
                    this.jump(0);
                }
                break;
            }
            case GameCanvas.KEY_1:
            case GameCanvas.KEY_3: {
                if (free) {
                    this.facing = keyCode == GameCanvas.KEY_1 ? -1 : 1;
                    this.jump(3 * this.facing);
                }
                break;
            }
            case GameCanvas.KEY_ACTION_DOWN:
            case GameCanvas.KEY_8: {
                if (free) {
                    this.setState(CROUCH);
                }
                break;
            }
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5: {
                if (free) {
                    this.strike();
                }
                break;
            }
            case GameCanvas.KEY_7: {
                this.selectSkill();
                break;
            }
            case GameCanvas.KEY_9: {
                if (free) {
                    this.useSkill();
                }
                break;
            }
            case GameCanvas.KEY_0: {
                if (free) {
                    this.teleport();
                }
                break;
            }
        }
    }

    public void onKeyReleased(final int keyCode) {
        switch (keyCode) {
            case GameCanvas.KEY_ACTION_LEFT:
            case GameCanvas.KEY_4:
            case GameCanvas.KEY_ACTION_RIGHT:
            case GameCanvas.KEY_6:
            case GameCanvas.KEY_ACTION_DOWN:
            case GameCanvas.KEY_8: {
                this.pending = false;
                if (this.stateCode == WALK || this.stateCode == CROUCH) {
                    this.setState(STAND);
                }
                break;
            }
        }
    }

    private void jump(final int dx) {
        this.jumpX = dx;
        this.speedY = -10;
        this.setState(JUMP);
    }

    private void strike() {
        this.setState(STRIKE);
        final int index = this.nearest(STRIKE_RANGE, true);
        if (index >= 0) {
            this.harm(index, GameState.random.nextInt(100) < this.mustKill ? 2 * this.battle : this.battle);
        }
    }

    private static int skillIndex(final int item) {
        for (int i = 0; i < SKILLS.length; ++i) {
            if (SKILLS[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the next learnt skill after the selected one, or none when none is learnt. */
    private void selectSkill() {
        final int start = skillIndex(this.skill);
        for (int step = 1; step <= SKILLS.length; ++step) {
            final byte item = SKILLS[(start + step) % SKILLS.length];
            if (GameCanvas.skillLevels[item] > 0) {
                this.skill = item;
                return;
            }
        }
        this.skill = 0;
    }

    /** Uses the selected skill on the nearest actor in front within its range, for its chakra. */
    private void useSkill() {
        if (GameCanvas.skillLevels[this.skill] == 0 || this.magic < SKILL_COST) {
            return;
        }
        final int index = this.nearest(SKILL_RANGES[skillIndex(this.skill)], true);
        if (index < 0) {
            return;
        }
        this.magic -= SKILL_COST;
        this.setState(SKILL);
        final Actor actor = GameCanvas.instance.gameState.actors[index];
        SpriteDrawer.addEffect(this.skill, actor.x, actor.y - 16);
        if (this.skill == 16) {
            actor.stun = STUN_FRAMES;
        } else {
            this.harm(index, this.battle * (1 + GameCanvas.skillLevels[this.skill]));
        }
    }

    /** Moves 20 px beyond the nearest actor, facing it. */
    private void teleport() {
        final int index = this.nearest(Short.MAX_VALUE, false);
        if (index >= 0) {
            final int actorX = GameCanvas.instance.gameState.actors[index].x;
            final int side = actorX >= this.x ? 1 : -1;
            this.x = actorX + 20 * side;
            this.facing = -side;
        }
    }

    /** The index of the nearest living actor within range (in front when asked), or -1. */
    int nearest(final int range, final boolean inFront) {
        final Actor[] actors = GameCanvas.instance.gameState.actors;
        int found = -1;
        int best = range + 1;
        for (int i = 0; i < actors.length; ++i) {
            final int dx = actors[i].x - this.x;
            if (actors[i].life > 0 && Math.abs(dx) < best && (!inFront || dx * this.facing >= 0)) {
                found = i;
                best = Math.abs(dx);
            }
        }
        return found;
    }

    private void harm(final int index, final int damage) {
        final GameState state = GameCanvas.instance.gameState;
        final Actor actor = state.actors[index];
        actor.life -= damage;
        this.lastHit = actor;
        this.showInfo = true;
        if (actor.life <= 0) {
            state.defeat(index);
        }
    }

    /** A blow of an actor: dodged by chance, else softened by defense. */
    void hit(final int blow) {
        if (this.life <= 0 || GameState.random.nextInt(100) < this.dodge) {
            return;
        }
        this.life -= Math.max(1, blow - this.defense);
        if (this.life <= 0) {
            this.life = 0;
            this.y = this.targetY;
            this.setState(DOWN);
        } else if (this.stateCode != JUMP) {
            this.setState(HURT);
        }
    }

    /** Each experienceMax reached gives a level, 5 skill points and a talent point. */
    void gainExperience(final int amount) {
        this.experience += amount;
        while (this.experience >= this.experienceMax) {
            this.experience -= this.experienceMax;
            ++this.level;
            this.experienceMax += 50;
            this.skillPoints += 5;
            ++this.talentPoints;
            this.recalculate();
            GameState.log.addElement("Новый уровень " + this.level + "!");
        }
    }

    /** One frame of the current state, kept inside the stage. */
    public void update() {
        ++this.timer;
        switch (this.stateCode) {
            case WALK: {
                this.x += 3 * this.facing;
                break;
            }
            case JUMP: {
                this.x += this.jumpX;
                this.y += this.speedY;
                this.speedY += 2;
                if (this.y >= this.targetY) {
                    this.y = this.targetY;
                    this.setState(this.pending ? WALK : STAND);
                }
                break;
            }
            case STRIKE:
            case SKILL:
            case HURT: {
                if (this.timer >= ACTION_FRAMES) {
                    this.setState(this.pending ? WALK : STAND);
                }
                break;
            }
        }
        this.x = Math.max(MARGIN, Math.min(this.x, ScreenOffset.stageWidth() - MARGIN));
    }

    /** Next animation frame: queues the sprite of sheet 0, row stateCode, mirrored facing left. */
    public void advance() {
        ++this.frame;
        SpriteDrawer.draw(0, this.x, this.y, this.frame / 2 % 2 * 24, this.stateCode * 32, 24, 32, Graphics.BOTTOM | Graphics.HCENTER, (byte) (this.facing < 0 ? 1 : 0), 200);
    }
}
