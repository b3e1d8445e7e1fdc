package POP3;

import javax.microedition.lcdui.Graphics;

/**
 * A game object spawned from a level trigger: an enemy, a pickup, a checkpoint, the level exit or
 * a script actor; Hero is the player. Trigger words: 0 type, 1 flags (the low byte is kept in it
 * across despawns and checkpoints), 2 and 3 the position of the feet in pixels, 4 health, 6..9
 * the activation rectangle, and from 10 on the script mode of a script actor. Positions are 8.8
 * fixed point.
 */
public class Actor {
    static final int HERO = 0, ENEMY = 1, POTION = 2, CHECKPOINT = 3, EXIT = 4, ELDER = 5, ORB = 6;
    // flags: taken for good (no respawn), drawn, used up (checkpoint or script played)
    static final int DEAD = 1, VISIBLE = 8, USED = 0x20;
    // actions 1..5 as GameCanvas.endScript reads them on the player
    static final int STAND = 1, WALK = 2, JUMP = 4, FALL = 5, ATTACK = 6, HURT = 7, DYING = 8,
            WINDUP = 9, STRIKE = 10;
    static final int GRAVITY = 192, MAX_FALL = 1536;
    // half width and height of the body, per type
    static final byte[] SIZES = {4, 20, 4, 20, 3, 8, 4, 24, 8, 24, 12, 22, 4, 12};

    static short[] tempRect = new short[4];
    static short[] collisionRect = new short[4];
    static int pushX;
    static int pushY;
    static int comboCount;
    static int comboTimer;
    // frames of the HUD animation that spin while a level loads
    static int[] loadingIcons = {3, 4, 5, 6};

    int slot = -1;
    int x, y, prevX, prevY, vx, vy;
    int flags, layer, type, trigger = -1;
    int scriptIndex = -1, scriptState;
    int action, baseAction, health, timer;
    short[] props = new short[256];
    short[] box = new short[4];
    boolean facingLeft, onGround;
    Animation animation;
    int sequence, step, stepTicks, frame, palette;

    /** Builds the actor from its trigger; a trigger taken for good is refused unless forced. */
    boolean init(int slot, int trigger, boolean forced)
    {
        short[] data = GameCanvas.triggerData;
        int base = GameCanvas.triggerOffsets[trigger];
        if((data[base + 1] & DEAD) != 0 && !forced)
            return false;
        this.slot = slot;
        this.trigger = trigger;
        type = data[base];
        flags = data[base + 1] & 0xff | VISIBLE;
        x = prevX = data[base + 2] << 8;
        y = prevY = data[base + 3] << 8;
        health = data[base + 4];
        vx = vy = timer = palette = 0;
        facingLeft = onGround = false;
        scriptIndex = -1;
        scriptState = 0;
        action = baseAction = STAND;
        layer = type == HERO ? 2 : type == ENEMY ? 1 : 0;
        animation = GameCanvas.animations[GameCanvas.typeAnimation[type]];
        sequence = -1;
        setAnimation(GameCanvas.typeParams[type] + (type == CHECKPOINT && (flags & USED) != 0 ? 1 : 0));
        getRect(1, box);
        return true;
    }

    boolean release()
    {
        return true;
    }

    /** Faces the player on appearing. */
    void activate()
    {
        facingLeft = GameCanvas.player.x < x;
    }

    /** Keeps the flags in the trigger for the next spawn. */
    void deactivate()
    {
        setProp((short) 0x4001, flags & 0xff);
    }

    void preUpdate()
    {
        prevX = x;
        prevY = y;
        byte[] steps = animation.sequences[sequence];
        int ticks = steps[step + 1] & 0xff;
        if(ticks != 0 && ++stepTicks >= ticks)
        {
            stepTicks = 0;
            step = (step + 2) % steps.length;
            frame = steps[step] & 0xff;
        }
    }

    void update()
    {
        Hero hero = GameCanvas.player;
        boolean touching = GameCanvas.intersects(box, hero.box) && hero.action != DYING;
        switch(type)
        {
        case ENEMY:
            updateEnemy(hero);
            break;
        case POTION:
            if(touching)
            {
                if(Hero.potions < 99)
                    Hero.potions++;
                GameCanvas.bonusCount++;
                GameCanvas.hudDirty = true;
                GameCanvas.playSound(5);
                die();
            }
            break;
        case ORB:
            if(touching)
            {
                Hero.powerLevel = 1;
                GameCanvas.powerTimer = 120;
                GameCanvas.scores[3]++;
                GameCanvas.hudDirty = true;
                GameCanvas.showNotice(15);
                GameCanvas.playSound(5);
                die();
            }
            break;
        case CHECKPOINT:
            if(touching && (flags & USED) == 0)
            {
                // The player's trigger moves here, so a continue starts at this flag.
                flags |= USED;
                setAnimation(GameCanvas.typeParams[type] + 1);
                hero.setProp((short) 0x4002, x >> 8);
                hero.setProp((short) 0x4003, y >> 8);
                GameCanvas.saveCheckpoint();
                GameCanvas.showNotice(14);
                GameCanvas.playSound(5);
            }
            break;
        case EXIT:
            if(touching)
                GameCanvas.changeState(19);
            break;
        case ELDER:
            if(touching && (flags & USED) == 0 && GameCanvas.activeScript < 0)
            {
                int script = GameCanvas.findScript(trigger);
                if(script >= 0)
                {
                    GameCanvas.activeScript = script;
                    GameCanvas.scriptTrigger = trigger;
                    GameCanvas.scriptActor = this;
                }
            }
            break;
        default:
            break;
        }
    }

    /** Walks up to the player, winds up, strikes, and waits a moment before the next blow. */
    private void updateEnemy(Hero hero)
    {
        int dx = (hero.x - x) >> 8;
        int dy = (hero.y - y) >> 8;
        int distance = dx < 0 ? -dx : dx;
        timer++;
        switch(action)
        {
        case DYING:
            if(timer > 12)
            {
                die();
                return;
            }
            vx = 0;
            break;
        case HURT:
            if(timer > 6)
                setAction(STAND);
            break;
        case WINDUP:
            if(timer >= 6)
            {
                setAction(STRIKE);
                if(distance < 24 && dy > -16 && dy < 16 && dx < 0 == facingLeft)
                    hero.hit(8, facingLeft);
            }
            break;
        case STRIKE:
            if(timer >= 8)
                setAction(STAND);
            break;
        default:
            vx = 0;
            if(hero.health > 0 && distance < 96 && dy > -40 && dy < 40)
            {
                facingLeft = dx < 0;
                if(distance > 16)
                    vx = facingLeft ? -256 : 256;
                else if(timer > 12)
                    setAction(WINDUP);
            }
            if(action != WINDUP)
                action = vx != 0 ? WALK : STAND;
            break;
        }
        move();
        setAnimation(action == DYING ? 5 : action == HURT ? 4 : action == WINDUP ? 6 : action == STRIKE ? 7
                : action == WALK ? 1 : 0);
    }

    /** Takes a blow from the player, knocked toward toLeft. */
    void hit(int damage, boolean toLeft)
    {
        if(action == DYING)
            return;
        health -= damage;
        vx = toLeft ? -512 : 512;
        vy = -384;
        GameCanvas.playSound(4);
        if(health > 0)
        {
            setAction(HURT);
            return;
        }
        setAction(DYING);
        GameCanvas.scores[2]++;
        GameCanvas.killCount++;
    }

    /**
     * Leaves the pool. The trigger is marked taken for good, except a survival foe's, which
     * spawns again at once.
     */
    void die()
    {
        if(!GameCanvas.survivalMode || type != ENEMY)
        {
            flags |= DEAD;
            setProp((short) 0x4001, flags & 0xff);
        }
        GameCanvas.removeActor(slot);
    }

    /** Gravity, then a move along x and one along y, each pushed out of solid tiles. */
    void move()
    {
        vy += GRAVITY;
        if(vy > MAX_FALL)
            vy = MAX_FALL;
        x += vx;
        GameCanvas.resolveCollision(0);
        y += vy;
        GameCanvas.resolveCollision(0);
        if(pushY != 0)
            vy = 0;
        int half = SIZES[type * 2];
        int feet = (y >> 8) >> 3;
        onGround = vy >= 0 && (tileAt(((x >> 8) - half) >> 3, feet) == 10 || tileAt(((x >> 8) + half - 1) >> 3, feet) == 10);
        if(onGround)
            vy = 0;
    }

    /**
     * Runs this actor's script commands due at the current script frame. Each command is 8 bytes:
     * s16 frame, op, two arguments. Ops: 1 show level text a (b: darken), 2 clear the message, 3
     * walk a px per tick, 4 face left when a is set.
     */
    void scriptUpdate()
    {
        byte[] commands = GameCanvas.scriptCommands[GameCanvas.activeScript][scriptIndex];
        for(int i = 0; i < commands.length; i += 8)
        {
            if(GameCanvas.toShort(commands[i], commands[i + 1]) != GameCanvas.scriptFrame)
                continue;
            int a = commands[i + 3];
            switch(commands[i + 2])
            {
            case 1:
                GameCanvas.message = GameCanvas.levelTexts[a];
                GameCanvas.messageOffset = 0;
                GameCanvas.darkenMessage = commands[i + 4] != 0;
                break;
            case 2:
                GameCanvas.message = null;
                break;
            case 3:
                vx = a << 8;
                break;
            case 4:
                facingLeft = a != 0;
                break;
            default:
                break;
            }
        }
        GameCanvas.setCollider(this);
        move();
        if(type == HERO)
        {
            action = vx != 0 ? WALK : STAND;
            setAnimation(action == WALK ? 1 : 0);
        }
    }

    void draw(Graphics g)
    {
        Animation.variant = palette;
        animation.drawFrame(frame, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, facingLeft);
        Animation.variant = 0;
    }

    boolean hasFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    void setFlag(int mask)
    {
        flags |= mask;
    }

    void clearFlag(int mask)
    {
        flags &= ~mask;
    }

    /**
     * 0x4000 | i reads word i of the trigger; 0x2000 | 28..31 the body's left, top, right and
     * bottom relative to the feet; anything else props[i].
     */
    int getProp(short prop)
    {
        int i = prop & 0xff;
        if((prop & 0x4000) != 0)
            return GameCanvas.triggerData[GameCanvas.triggerOffsets[trigger] + i];
        if((prop & 0x2000) != 0)
        {
            int half = SIZES[type * 2];
            return i == 28 ? -half : i == 29 ? -SIZES[type * 2 + 1] : i == 30 ? half : 0;
        }
        return props[i];
    }

    void setProp(short prop, int value)
    {
        if((prop & 0x4000) != 0)
            GameCanvas.triggerData[GameCanvas.triggerOffsets[trigger] + (prop & 0xff)] = (short) value;
        else
            props[prop & 0xff] = (short) value;
    }

    /** Disabled once its script has played, which the trigger keeps. */
    void setEnabled(boolean enabled)
    {
        if(enabled)
            flags &= ~USED;
        else
            flags |= USED;
        setProp((short) 0x4001, flags & 0xff);
    }

    void setAction(int newAction)
    {
        action = newAction;
        timer = 0;
    }

    /** Switches to a sequence (out of range: the first); the same one keeps running. */
    void setAnimation(int index)
    {
        if(index >= animation.sequences.length)
            index = 0;
        if(index != sequence)
        {
            sequence = index;
            resetPose();
        }
    }

    void resetPose()
    {
        step = 0;
        stepTicks = 0;
        frame = animation.sequences[sequence][0] & 0xff;
    }

    /** Kind 1: the body {left, top, right, bottom} in world pixels; kind 2: a blow's reach. */
    void getRect(int kind, short[] rect)
    {
        int left = (x >> 8) - SIZES[type * 2];
        int right = (x >> 8) + SIZES[type * 2];
        int top = (y >> 8) - SIZES[type * 2 + 1];
        int bottom = y >> 8;
        if(kind == 2)
        {
            left = facingLeft ? left - 18 : right - 4;
            right = left + 22;
            top += 2;
            bottom -= 4;
        }
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) right;
        rect[3] = (short) bottom;
    }

    short[] getBox()
    {
        return box;
    }

    /** The collision layer (layer 2) at a tile; 10 is solid. The map's sides are walls. */
    static int tileAt(int tileX, int tileY)
    {
        int width = GameCanvas.layerWidths[2];
        if(tileX < 0 || tileX >= width)
            return 10;
        if(tileY < 0 || tileY >= GameCanvas.layerHeights[2])
            return 0;
        return GameCanvas.layerTiles[2][tileY * width + tileX];
    }

    /** An actor outside the pool (pooled is false for its one use, the HUD actor). */
    static Actor create(int type, int layer, int x, int y, boolean pooled)
    {
        Actor actor = new Actor();
        actor.type = type;
        actor.layer = layer;
        actor.x = x;
        actor.y = y;
        return actor;
    }

    static void drawIcon(Graphics g, int icon, int x, int y)
    {
        GameCanvas.animations[GameCanvas.typeAnimation[10]].drawFrame(icon, x, y, false);
    }

    static void resetStatics()
    {
        comboCount = 0;
        comboTimer = 0;
        Hero.target = null;
        Hero.partner = null;
    }

    /** Slow motion asks for its effects here; no actor of this demo starts slow motion. */
    static void addEffect()
    {
    }

    /**
     * Sets pushX and pushY (8.8) that move the collider's rectangle out of the solid tiles it
     * overlaps, against its movement since setCollider: along y when it moved vertically, else
     * along x. The canvas passes no other actor, and tiles set.
     */
    static void checkCollision(Actor other, short[] rect, boolean tiles)
    {
        pushX = 0;
        pushY = 0;
        int firstColumn = Integer.MAX_VALUE, lastColumn = -1, firstRow = Integer.MAX_VALUE, lastRow = -1;
        for(int row = rect[1] >> 3; row <= (rect[3] - 1) >> 3; row++)
            for(int column = rect[0] >> 3; column <= (rect[2] - 1) >> 3; column++)
                if(tiles && tileAt(column, row) == 10)
                {
                    firstColumn = Math.min(firstColumn, column);
                    lastColumn = Math.max(lastColumn, column);
                    firstRow = Math.min(firstRow, row);
                    lastRow = Math.max(lastRow, row);
                }
        if(lastRow < 0)
            return;
        Actor mover = GameCanvas.collider;
        int dx = mover.x - GameCanvas.colliderPrevX;
        int dy = mover.y - GameCanvas.colliderPrevY;
        if(dy < 0)
            pushY = ((lastRow + 1) * 8 - rect[1]) << 8;
        else if(dy > 0 || dx == 0)
            pushY = (firstRow * 8 - rect[3]) << 8;
        else if(dx > 0)
            pushX = (firstColumn * 8 - rect[2]) << 8;
        else
            pushX = ((lastColumn + 1) * 8 - rect[0]) << 8;
    }

    /** Copies a rectangle into another, moved dx pixels along x. */
    static void updateRect(short[] from, short[] to, int dx)
    {
        to[0] = (short) (from[0] + dx);
        to[1] = from[1];
        to[2] = (short) (from[2] + dx);
        to[3] = from[3];
    }
}
