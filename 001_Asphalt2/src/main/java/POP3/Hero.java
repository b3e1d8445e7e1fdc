/*
 * The player's per-tick logic: update counts down the combo and invulnerability timers, runs an
 * action state machine from key input, moves, switches to dying at zero health, then picks an
 * animation from the action. Foes call hit, and the attack's third tick calls strike. The static
 * potions, maxHealth and powerLevel are shared with Actor and the canvas.
 */
package POP3;

/**
 * The player: walks (a double tap runs), jumps, strikes, drinks potions, and ends in the
 * continue prompt when its health runs out. The camera follows it every tick.
 */
public class Hero extends Actor {
    static int potions;
    static int maxHealth = 60;
    static int powerLevel;
    static Actor partner;
    static Actor target;
    int invulnerable;
    boolean running;

    boolean init(int slot, int trigger, boolean forced)
    {
        if(!super.init(slot, trigger, forced))
            return false;
        health = maxHealth;
        invulnerable = 0;
        return true;
    }

    /** The player never leaves the pool. */
    boolean release()
    {
        return false;
    }

    void activate()
    {
        GameCanvas.setCamera(x >> 8, (y >> 8) - 16);
    }

    void update()
    {
        if(comboTimer > 0 && --comboTimer == 0)
            comboCount = 0;
        if(invulnerable > 0)
            invulnerable--;
        // Blinks while invulnerable, two ticks per palette: 23 and 22 give 1, 21 and 20 give 0; at
        // 0 the normal palette returns.
        palette = (invulnerable & 2) >> 1;
        switch(action)
        {
        case DYING:
            vx = 0;
            // Sixteen ticks after dying starts, the state changes and the return skips the move
            // and the camera.
            if(++timer > 15)
            {
                GameCanvas.changeState(24);
                return;
            }
            break;
        case ATTACK:
            // The blow lands once, on the third tick; the attack ends at tick 8.
            if(++timer == 3)
                strike();
            if(timer >= 8)
                setAction(STAND);
            if(onGround)
                vx = 0;
            break;
        case HURT:
            if(++timer >= 8)
                setAction(STAND);
            break;
        default:
            if(GameCanvas.isDoubleTapped(12))
                running = true;
            // In 8.8 fixed point, walking is 2 px per tick and running 3; running lasts until no
            // direction is held.
            int speed = running ? 768 : 512;
            if(GameCanvas.isKeyHeld(4))
            {
                vx = -speed;
                facingLeft = true;
            } else
            if(GameCanvas.isKeyHeld(8))
            {
                vx = speed;
                facingLeft = false;
            } else
            {
                vx = 0;
                running = false;
            }
            // At 192 of gravity per tick, -1984 rises for about ten ticks.
            if(onGround && GameCanvas.isNewlyPressed(1))
                vy = -1984;
            if(GameCanvas.isNewlyPressed(2) && potions > 0 && health < maxHealth)
            {
                potions--;
                // Heals 20 but never above the maximum: 50 becomes 60.
                health = Math.min(maxHealth, health + 20);
                GameCanvas.hudDirty = true;
                GameCanvas.playSound(5);
            }
            if(GameCanvas.isNewlyPressed(16384))
                setAction(ATTACK);
            else
                action = !onGround ? (vy < 0 ? JUMP : FALL) : vx != 0 ? WALK : STAND;
            break;
        }
        move();
        // Checked after the move so health lost through hit since the last tick also starts dying.
        if(health <= 0 && action != DYING)
            setAction(DYING);
        setAnimation(action == DYING ? 5 : action == HURT ? 4 : action == ATTACK ? 3
                : action == JUMP || action == FALL ? 2 : action == WALK ? 1 : 0);
        GameCanvas.setCamera(x >> 8, (y >> 8) - 16);
    }

    /** The blow lands on every foe in reach; power doubles it. */
    private void strike()
    {
        getRect(2, tempRect);
        // Follows the active list from firstActive through nextActor until -1.
        for(int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i])
        {
            Actor foe = GameCanvas.actors[i];
            if(foe.type == ENEMY && foe.action != DYING && GameCanvas.intersects(tempRect, foe.box))
            {
                foe.hit(powerLevel > 0 ? 20 : 10, facingLeft);
                GameCanvas.hitCount++;
                comboTimer = 25;
                // The third hit with under 25 ticks between blows, and each one after it, adds a
                // bonus.
                if(++comboCount >= 3)
                    GameCanvas.bonusCount++;
            }
        }
    }

    /** A blow from a foe: the health bar blinks and the player is safe for a moment. */
    void hit(int damage, boolean toLeft)
    {
        if(invulnerable > 0 || action == DYING)
            return;
        health -= damage;
        // For 24 ticks the early return ignores further blows.
        invulnerable = 24;
        setAction(HURT);
        vx = toLeft ? -384 : 384;
        vy = -512;
        GameCanvas.hudActor.setFlag(0x40004000);
        GameCanvas.hudDirty = true;
        GameCanvas.playSound(4);
    }

    void resume()
    {
        setAction(baseAction);
    }
}
