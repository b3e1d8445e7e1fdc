package game;

import javax.microedition.lcdui.Graphics;

/**
 * Everything the level data and the scripts create. The kind is the low byte of the type, read
 * from GameCanvas.spriteTable: 1 the player, 2 an enemy, 3 a checkpoint, 4 the level exit, 5 a
 * trigger zone; any other kind is a prop or a script actor that only animates and moves.
 *
 * Positions are 8.8 fixed-point world units (16 units to a tile), x at the middle and y at the
 * feet. Level record parameters: enemy 0 patrol range in pixels; checkpoint 0 event fired after a
 * retry; exit 0 the next level; trigger 0 kind (0 hint, 1 event), 1 width in pixels, 2 and 3 the
 * hint's text and portrait or the event and its parameter; 4 the event id of every object.
 */
class GameObject
{
	static GameObject focusObject;
	static GameObject mainHero;
	static GameObject boss;
	static GameObject scriptedObject;
	static GameObject companion;
	static GameObject secondHero;
	static GameObject targetObject;
	static GameObject linkedObject;
	static GameObject carriedObject;
	static GameObject attachedObject;
	static int noDinosaurSpawn;
	static int eventCount;
	static boolean advancedLevel;

	// cos of 0 to 180 degrees, times 256
	static short[] cosTable;

	int uid;
	int eventId;
	int layer;
	int type;
	int flags;
	int state;
	int stateTimer;
	int palette;
	int health;
	int[] params;
	int x;
	int y;
	int animId;
	int animFrame;
	int animMode;
	int animOffsetX;
	int animOffsetY;
	GameObject partner;

	private int sprite;
	private int speedX;
	private int speedY;
	private boolean onGround;
	private int animTimer;
	private boolean animDone;
	// bit 1 in update range, bit 2 in paint range
	private int visible;
	private int homeX;
	private int blink;
	private int ticks;
	private final int[] bounds = new int[4];

	// a level object; adds itself to the level's lists
	GameObject(int type, int sprite, int xUnits, int yUnits, int[] recordParams)
	{
		this.type = type;
		this.sprite = sprite;
		x = homeX = xUnits << 8;
		y = yUnits << 8;
		state = 4;
		layer = 2;
		params = new int[24];
		if (recordParams != null)
		{
			// the caller reuses its array for every record
			System.arraycopy(recordParams, 0, params, 0, recordParams.length);
			eventId = params[4];
		}

		switch (type & 0xff)
		{
		case 1:
			layer = 3;
			health = 100;
			params[14] = 50;
			flags |= 0x40000000;
			break;

		case 2:
			health = 20;
			setAnim(0);
			break;

		case 4:
			setAnim(2);
			break;

		case 5:
			// never painted
			layer = 1;
			break;
		}
		GameCanvas.addObject(this);
	}

	// a script actor, kept only in the script's slots
	GameObject(int kind, int xUnits, int yUnits, int layer)
	{
		type = kind;
		sprite = kind;
		for (int ii = 0; ii < 148; ii += 4)
		{
			if ((GameCanvas.spriteTable[ii] & 0xff) == kind)
			{
				type = GameCanvas.readInt(GameCanvas.spriteTable, ii) & 0xffffff;
				sprite = GameCanvas.spriteTable[ii + 3];
				break;
			}
		}
		x = xUnits << 8;
		y = yUnits << 8;
		this.layer = layer;
		params = new int[3];
	}

	static int cos(int degrees)
	{
		degrees %= 360;
		if (degrees < 0)
		{
			degrees += 360;
		}
		return cosTable[degrees <= 180 ? degrees : 360 - degrees];
	}

	static int sin(int degrees)
	{
		return cos(90 - degrees);
	}

	// runs once the level's objects exist; the argument is not used by these objects
	static void initObjects(int count)
	{
		mainHero = GameCanvas.player;
		focusObject = GameCanvas.player;
	}

	// level objects that a script took over play on their own again
	static void resetTaskObjects()
	{
		for (int ii = 0; ii < GameCanvas.objectCount; ++ii)
		{
			GameCanvas.objects[ii].flags &= ~(0x8000000 | 0x20000000);
			GameCanvas.objects[ii].animMode = 0;
		}
	}

	void setPosition(int x, int y, boolean flip)
	{
		this.x = x;
		this.y = y;
		flags = flip ? flags | 1 : flags & ~1;
	}

	int[] getBounds()
	{
		int half = (type & 0xff) == 5 ? params[1] * 8 / 11 : 6;
		bounds[0] = x - (half << 8);
		bounds[1] = y - (22 << 8);
		bounds[2] = x + (half << 8);
		bounds[3] = y;
		return bounds;
	}

	boolean isInView(int mode)
	{
		return (visible & mode) != 0;
	}

	void updateVisibility()
	{
		int[] r = getBounds();
		int left = -GameCanvas.viewX;
		int top = -GameCanvas.viewY;
		visible = 0;
		// the update range reaches a screen beyond each side of the 176-unit view
		if (r[2] > left - (176 << 8) && r[0] < left + (352 << 8) && r[3] > top - (176 << 8) && r[1] < top + (352 << 8))
		{
			visible = 1;
			if (r[2] > left - (24 << 8) && r[0] < left + (200 << 8) && r[3] > top && r[1] < top + (200 << 8))
			{
				visible = 3;
			}
		}
	}

	void update()
	{
		if (state == -1)
		{
			// script actor: its speed is set by the script
			x += type == 20 ? params[0] : params[1];
			y += type == 20 ? params[1] : params[2];
			return;
		}

		GameObject player = GameCanvas.player;
		switch (type & 0xff)
		{
		case 1:
			updatePlayer();
			break;

		case 2:
			updateEnemy(player);
			break;

		case 3:
			if (state == 4 && passes(player))
			{
				// the state is saved before the checkpoint records it
				state = 5;
				setAnim(1);
				GameCanvas.saveState(x >> 8, y >> 8, (player.flags & 1) != 0, params[0]);
			}
			break;

		case 4:
			if (state == 4 && passes(player))
			{
				state = 5;
				GameCanvas.triggerEvent(255, params[0]);
			}
			break;

		case 5:
			boolean inside = touches(player);
			if (params[0] == 1)
			{
				if (inside)
				{
					GameCanvas.removeObject(this);
					GameCanvas.triggerEvent(params[2], params[3]);
				}
			}
			else if (inside != (state == 5))
			{
				state = inside ? 5 : 4;
				if (!inside)
				{
					GameCanvas.clearSideBars();
				}
				else if (GameCanvas.hintsEnabled)
				{
					GameCanvas.setMessage(params[2], params[3]);
				}
			}
			break;
		}
	}

	private void updatePlayer()
	{
		int keys = GameCanvas.keysHeld;
		// the strike energy refills one point every other frame
		if (params[14] < 50 && (++ticks & 1) == 0)
		{
			params[14]++;
		}
		if (blink > 0)
		{
			blink--;
		}

		if (state == 6)
		{
			// lost: the message follows after the fall
			move();
			if (--stateTimer == 0)
			{
				GameCanvas.endState = 1;
			}
			return;
		}

		if (state == 5)
		{
			// knocked back, no control
			if (--stateTimer <= 0)
			{
				state = 4;
			}
		}
		else if (stateTimer > 0)
		{
			// striking
			if (onGround)
			{
				speedX = 0;
			}
			if (--stateTimer == 3)
			{
				strike();
			}
		}
		else
		{
			// a double tap of left or right runs; in the air the speed is kept
			int speed = GameCanvas.doubleTap == 4 || GameCanvas.doubleTap == 6 ? 7 << 8 : 4 << 8;
			if (onGround)
			{
				speedX = 0;
			}
			if ((keys & 0x1010) != 0)
			{
				speedX = -speed;
				flags |= 1;
			}
			else if ((keys & 0x2040) != 0)
			{
				speedX = speed;
				flags &= ~1;
			}
			// 2 and up jump, 1 jumps left, 3 jumps right
			int jump = GameCanvas.keysPressed & 0x40e;
			if (jump != 0 && onGround)
			{
				speedY = -10 << 8;
				if ((jump & 2) != 0)
				{
					speedX = -speed;
					flags |= 1;
				}
				else if ((jump & 8) != 0)
				{
					speedX = speed;
					flags &= ~1;
				}
			}
			if ((GameCanvas.keysPressed & 0x4020) != 0 && params[14] >= 10)
			{
				params[14] -= 10;
				stateTimer = 5;
			}
		}

		move();

		int anim = !onGround ? 2 : speedX != 0 ? 1 : 0;
		if (stateTimer > 0)
		{
			anim = state == 5 ? 4 : 3;
		}
		if (anim != animId)
		{
			setAnim(anim);
		}

		// falling out of the map
		if (y > (GameCanvas.mapHeight * 16 + 32) << 8)
		{
			hit(1000, 1);
		}
	}

	// the strike reaches 18 units in front
	private void strike()
	{
		int front = (flags & 1) != 0 ? x - (18 << 8) : x + (18 << 8);
		for (int ii = GameCanvas.specialCount - 1; ii >= 0; --ii)
		{
			GameObject enemy = GameCanvas.specialObjects[ii];
			int[] r = enemy.getBounds();
			if (enemy.state == 4 && Math.min(x, front) < r[2] && Math.max(x, front) > r[0]
					&& y - (20 << 8) < r[3] && y > r[1])
			{
				enemy.hit(10, 0);
			}
		}
	}

	private void updateEnemy(GameObject player)
	{
		if (state == 6)
		{
			if (--stateTimer <= 0)
			{
				GameCanvas.removeObject(this);
			}
			return;
		}
		if (blink > 0 && --blink == 0)
		{
			palette = 0;
		}

		// walks its patrol range and turns at walls and edges
		int step = (flags & 1) != 0 ? -(3 << 7) : 3 << 7;
		int range = (params[0] * 16 / 11) << 8;
		int ahead = ((x + step) >> 8) + (step < 0 ? -7 : 7);
		if ((step < 0 ? x < homeX - range : x > homeX + range)
				|| solid(ahead >> 4, (y >> 8) - 8 >> 4)
				|| onGround && !solid(ahead >> 4, (y >> 8) >> 4))
		{
			flags ^= 1;
			step = -step;
		}
		speedX = step;
		move();

		if (player != null && player.state != 6 && player.blink == 0 && touches(player))
		{
			player.hit(10, 0);
		}
	}

	private boolean touches(GameObject other)
	{
		if (other == null)
		{
			return false;
		}
		int[] a = getBounds();
		int left = a[0], top = a[1], right = a[2], bottom = a[3];
		int[] b = other.getBounds();
		return left < b[2] && right > b[0] && top < b[3] && bottom > b[1];
	}

	// within 8 units across, at any height: a jump does not pass over the checkpoint or the exit;
	// a beaten player (state 6) falls on under the ground and reaches neither
	private boolean passes(GameObject other)
	{
		return other != null && other.state != 6 && Math.abs(other.x - x) < 8 << 8;
	}

	// collision value 1 of a tile is solid; the map's sides are walls
	private static boolean solid(int column, int row)
	{
		int tile = GameCanvas.getTile(column, row);
		return tile == 1 || tile == -1 && (column < 0 || column >= GameCanvas.mapWidth);
	}

	// moves by the speed under gravity and stops at solid tiles
	private void move()
	{
		speedY += 3 << 7;
		if (speedY > 12 << 8)
		{
			speedY = 12 << 8;
		}

		x += speedX;
		int edge = ((x >> 8) + (speedX < 0 ? -6 : 6)) >> 4;
		if (speedX != 0 && (solid(edge, (y >> 8) - 1 >> 4) || solid(edge, (y >> 8) - 21 >> 4)))
		{
			x = speedX < 0 ? ((edge + 1) * 16 + 6) << 8 : (edge * 16 - 7) << 8;
		}

		y += speedY;
		onGround = false;
		int left = (x >> 8) - 5 >> 4;
		int right = (x >> 8) + 5 >> 4;
		if (speedY >= 0)
		{
			int row = (y >> 8) >> 4;
			if (solid(left, row) || solid(right, row))
			{
				y = (row * 16) << 8;
				speedY = 0;
				onGround = true;
			}
		}
		else
		{
			int row = (y >> 8) - 22 >> 4;
			if (solid(left, row) || solid(right, row))
			{
				y = ((row + 1) * 16 + 22) << 8;
				speedY = 0;
			}
		}
	}

	// advances the animation after the frame is drawn
	void postUpdate()
	{
		int[] steps = animation();
		if (animMode < 0 || steps == null || animDone)
		{
			return;
		}
		int step = 1 + animFrame * 4;
		if (++animTimer >= steps[step + 1])
		{
			animTimer = 0;
			animOffsetX += steps[step + 2];
			animOffsetY += steps[step + 3];
			if (++animFrame >= steps.length / 4)
			{
				if (steps[0] != 0)
				{
					animFrame = 0;
				}
				else
				{
					animFrame--;
					animDone = true;
				}
			}
		}
	}

	private int[] animation()
	{
		Sprite image = sprite >= 0 && sprite < 30 ? GameCanvas.sprites[sprite] : null;
		if (image == null || image.anims == null || animId < 0 || animId >= image.anims.length)
		{
			return null;
		}
		return image.anims[animId];
	}

	void paint(Graphics g)
	{
		int[] steps = animation();
		if (steps == null || (blink & 2) != 0 && (type & 0xff) == 1)
		{
			return;
		}
		int step = animFrame < steps.length / 4 ? animFrame : 0;
		Sprite image = GameCanvas.sprites[sprite];
		image.setPalette(palette);
		image.paintFrame(g, steps[1 + step * 4],
				4 + (((x >> 8) + animOffsetX) * 11 >> 4) + (GameCanvas.viewX >> 8) * 11 / 16,
				10 + (((y >> 8) + animOffsetY) * 11 >> 4) + (GameCanvas.viewY >> 8) * 11 / 16,
				flags & 1, 0, 0);
	}

	// an event from 100 to 199 with this object's event id: parameter 0 removes it
	void onEvent(int param)
	{
		if (param == 0)
		{
			GameCanvas.removeObject(this);
		}
	}

	void hit(int damage, int kind)
	{
		if (state == 6)
		{
			return;
		}
		health -= damage;
		blink = (type & 0xff) == 1 ? 16 : 4;
		palette = (type & 0xff) == 2 ? 1 : palette;
		if (health <= 0)
		{
			health = 0;
			state = 6;
			stateTimer = 12;
			setAnim((type & 0xff) == 1 ? 5 : 1);
			return;
		}
		// knocked back: the player away from where it faces, others away from the player
		speedX = 0;
		speedY = -5 << 8;
		if ((type & 0xff) == 1)
		{
			state = 5;
			stateTimer = 4;
			x += (flags & 1) != 0 ? 6 << 8 : -(6 << 8);
		}
		else
		{
			x += x < GameCanvas.player.x ? -(6 << 8) : 6 << 8;
		}
	}

	void setAnim(int anim)
	{
		animId = anim;
		animFrame = 0;
		animTimer = 0;
		animDone = false;
		animOffsetX = 0;
		animOffsetY = 0;
	}

	boolean isAnimDone()
	{
		return animDone;
	}

	void applyAnimOffset()
	{
		x += animOffsetX << 8;
		y += animOffsetY << 8;
		animOffsetX = 0;
		animOffsetY = 0;
	}

	int[] saveState()
	{
		return new int[] {uid, state, health};
	}

	void loadState(int[] record)
	{
		state = record[1];
		health = record[2];
		if (state == 5)
		{
			setAnim(1);
		}
	}
}
