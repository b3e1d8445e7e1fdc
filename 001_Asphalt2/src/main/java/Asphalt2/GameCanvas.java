package Asphalt2;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

	static final void drawFullImage(Image img, int x, int y, int anchor)
	{
		drawRegionClipped(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	// Top-left anchored draws without transform (0) or mirrored (2) are cut to the clip before drawRegion
	static final void drawRegionClipped(Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor)
	{
		// Other anchors and transforms skip the trimming and go straight to drawRegion.
		if (anchor == (Graphics.TOP | Graphics.LEFT))
		{
			if (transform == 0 || transform == 2)
			{
				int clip_x = graphics.getClipX();
				int clip_x2 = clip_x + graphics.getClipWidth();
				int clip_y = graphics.getClipY();
				int clip_y2 = clip_y + graphics.getClipHeight();
				// A region entirely outside the clip returns here before any trimming. Each trim
				// below is then smaller than the size it cuts, so width and height stay positive.
				if (x_dst >= clip_x2) return;
				if (x_dst + width <= clip_x) return;
				if (y_dst >= clip_y2) return;
				if (y_dst + height <= clip_y) return;
				
				if (transform == 2)
				{
					// mirrored: a cut on the right side moves the source start
					if (x_dst < clip_x)
					{
						// Trimming the left screen edge removes source columns from the right end,
						// so x_src stays unchanged.
						int delta_x = (clip_x - x_dst);
						x_dst = clip_x;
						width -= delta_x;
					}
					else
					{
						// Under the mirror transform the source is drawn right to left. Trimming
						// the right screen edge therefore drops the source's leftmost columns and
						// moves x_src.
						int delta_x = (x_dst + width) - clip_x2;
						if (delta_x > 0)
						{
							width -= delta_x;
							x_src += delta_x;
						}
					}
					if (y_dst < clip_y)
					{
						int delta_y = (clip_y - y_dst);
						height -= delta_y;
						y_src += delta_y;
						y_dst = clip_y;
						
					}
					else
					{
						int delta_y = (y_dst + height) - clip_y2;
						if (delta_y > 0) height -= delta_y;
					}
					
				}
				else if (transform == 0)
				{

					if (x_dst < clip_x)
					{
						int delta_x = (clip_x - x_dst);
						
						width -= delta_x;
						x_src += delta_x;
						x_dst = clip_x;
					}
					else
					{
						int delta_x = (x_dst + width) - clip_x2;
						if (delta_x > 0) width -= delta_x;
					}
					if (y_dst < clip_y)
					{
						int delta_y = (clip_y - y_dst);
						height -= delta_y;
						y_src += delta_y;
						y_dst = clip_y;
						
					}
					else
					{
						int delta_y = (y_dst + height) - clip_y2;
						if (delta_y > 0) height -= delta_y;
					}
				}
			}
		}
		// drawRegion throws when the region exceeds the source image. The exception is only
		// printed, so such a call draws nothing.
		try
		{
			graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dst, y_dst, anchor);
		}
		catch (Exception e)
		{
			System.out.println("exc: " + e.toString() + " ");
		}
		
	}

	// Scales a source pixel block (scaleX x scaleY) to meshSize x nCount and draws it
	// into the road area between row 33 and y2, optionally mirrored
	static final void drawTransformed(int[] buff, int[] blockDatas, int meshSize, int nCount, int scaleX, int scaleY, int x, int y, int offsetX, int offsetY, int mirrored, int y2)
	{
		if (mirrored != 0)
			offsetX = meshSize - offsetX;
		x -= offsetX;
		y -= offsetY;
		// Steps are 8.8 fixed point. For example, scaleX 16 over meshSize 32 gives stepX 128,
		// which is half a source pixel per screen column.
		int stepX = (scaleX << 8) / meshSize;
		int stepY = (scaleY << 8) / nCount;
		int srcX = 0;
		int srcY = 0;
		if (mirrored != 0)
		{
			// Mirrored rows start at the last source column and walk left with a negative step.
			srcX = (meshSize - 1) * stepX;
			stepX *= -1;
		}
		// The visible window is columns 0 to 127 and rows 33 up to y2. A block wholly outside it
		// draws nothing.
		if (y < y2 && y + nCount > 33 && x < 128 && x + meshSize > 0)
		{
			if (y < 33)
			{
				int cut = 33 - y;
				nCount -= cut;
				// Rows cut from the top advance the source row by the same number of steps.
				srcY = stepY * cut;
				y = 33;
			}
			if (y + nCount > y2)
				nCount = y2 - y;
			if (x < 0)
			{
				int cut = 0 - x;
				meshSize -= cut;
				srcX += stepX * cut;
				x = 0;
			}
			if (x + meshSize > 128)
			{
				meshSize = 128 - x;
			}
			// After clipping, buff is packed with stride meshSize, so it must hold at least
			// meshSize * nCount ints.
			int dst = 0;
			for (int row = nCount; row != 0; row--)
			{
				// This is the row start in 8.8. The integer source row times scaleX is shifted
				// back up, then the column offset is added.
				int srcPos = ((srcY >> 8) * scaleX << 8) + srcX;
				for (int col = meshSize; col != 0; col--)
				{
					buff[dst++] = blockDatas[srcPos >> 8];
					srcPos += stepX;
				}
				srcY += stepY;
			}
			// With processAlpha true, pixels whose alpha is 0 stay transparent.
			graphics.drawRGB(buff, 0, meshSize, x, y, meshSize, nCount, true);
		}
	}

	// Pre-renders the given sprite frames into ARGB arrays, making the key colour transparent
	static final void loadSection(int section, int spriteId, int regionId, int[] data, int frameId)
	{
		boolean customRegion = false;

		Sprite source;
		// A sprite not already in sprites is built just for this call and released at the end.
		if (sprites[spriteId] == null)
		{
			source = new Sprite(spriteId);
		}
		else
		{
			source = sprites[spriteId];
		}
		// The draw helpers all use the static graphics field. It is redirected into each offscreen
		// image and restored before returning.
		Graphics savedGraphics = graphics;
		int[] buff4 = new int[4];
		scratchD[section] = new int[data.length][];
		scratchY[section] = new int[data.length];
		HEIGHT_TABLE[section] = new int[data.length];
		scratchZ[section] = new int[data.length];
		scratchC[section] = new int[data.length];
		scratchB[section] = new int[data.length + 1];
		drawPart.sprite = source;
		for (int f = 0; f < data.length; f++)
		{
			drawPart.setAnimation(data[f]);
			drawPart.setFrame(0);
			drawPart.getBounds(buff4);
			int width = drawPart.w;
			int height = drawPart.h;
			Image image = Image.createImage(width, height);
			int[] buffer = new int[width * height];
			graphics = image.getGraphics();
			// Fill with a key colour, draw the frame over it, then clear every pixel equal to the
			// top-left one. That pixel must therefore be background.
			graphics.setColor(0xff00ff);
			fillRectClipped(0, 0, width, height);
			// Drawing at minus the bounds origin puts the frame's top-left at (0,0). The same
			// offsets are kept so the frame can be placed later.
			int drawX = -buff4[0];
			int drawY = -buff4[1];
			drawPart.draw(drawX, drawY);
			image.getRGB(buffer, 0, width, 0, 0, width, height);
			// The key is read back from the image rather than taken as 0xff00ff, so the comparison
			// uses the value the image actually stored.
			int keyColor = buffer[0];
			for (int px = 0; px < width; px++)
			{
				for (int py = 0; py < height; py++)
				{
					// Matching pixels become 0, which is fully transparent when drawn with alpha.
					if (buffer[py * width + px] == keyColor)
						buffer[py * width + px] = 0;
				}

			}

			scratchD[section][f] = buffer;
			scratchY[section][f] = width;
			HEIGHT_TABLE[section][f] = height;
			scratchZ[section][f] = drawX;
			scratchC[section][f] = drawY;
			// scratchB holds the sprite id at index 0 and the animation of frame f at f + 1, hence
			// its length data.length + 1.
			scratchB[section][f + 1] = data[f];
			if (f == 0)
				scratchB[section][0] = spriteId;
		}

		if (customRegion)
		{
			updateLoading(regionId);
		}
		drawPart.frameCache = null;
		if (sprites[spriteId] == null)
			source.release();
		drawPart.sprite = null;
		graphics = savedGraphics;
		System.gc();

	}

	static final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final void drawHud()
	{
		// The layout is a HUD band on rows 0 to 32, the playfield on rows 33 to 135, and a lower
		// band on rows 136 to 159, all 128 wide.
		setOrigin(0, 0);
		if (showHud)
		{
			graphics.setColor(colorA);
			setClipArea(0, 0, 128, 33);
			fillRectClipped(0, 0, 128, 33);
			graphics.setColor(colorY);
			setClipArea(0, 136, 128, 24);
			fillRectClipped(0, 136, 128, 24);
			setClipArea(0, 0, 128, 33);
			graphics.setColor(0xffffff);
			graphics.drawLine(0, 20, 128, 20);
			graphics.setColor(0x2079ca);
			graphics.drawLine(0, 19, 128, 19);
		}
		setClipArea(0, 33, 128, 103);
		if (runCounter <= 0 && difficulty <= endWave && (state[2] != 3 || !isFinishing()))
		{
			int turn;
			// The low two bits of dataK for the player's segment give the turn sign, with 0
			// meaning none. The animation restarts only when this differs from the previous
			// frame's value, which rValue keeps.
			if ((turn = dataK[player.segment] & 3) != 0)
			{
				if ((rValue & 3) != turn)
				{
					centerLane.setAnimation(turn - 1);
					centerLane.setFrame(0);
				}
				centerLane.draw(64, 60);
			}
			rValue = dataK[player.segment];
		}
		drawPlayfield();
		setClipArea(0, 136, 128, 24);
		// The speed readout is redrawn while accelerating, while stopped, or when the full HUD is
		// drawn.
		if (showHud || player.acceleration != 0 || player.speed == 0)
		{
			graphics.setColor(colorY);
			fillRectClipped(104, 145, 24, 9);
			drawNumber(toDisplaySpeed(player.speed), 0, 125, 153, 40);
		}
		setClipArea(0, 0, 128, 33);
		if (state[2] != 3 && state[2] != 1 && carSpeed == 500)
		{
			// Bit 3 of cursor flips every 8 counts. This alternates the animation and adds a
			// 1-pixel bob.
			if ((cursor >> 3 & 1) == 0)
				drawPart.setAnimation(15);
			else
				drawPart.setAnimation(17);
			drawPart.draw(34, 77 + (cursor >> 3 & 1));
		}
		setClipArea(0, 33, 128, 103);
		if (realizeCount > 0 && !crashed && difficulty <= endWave && savedIndex != 45 && choiceMade)
		{
			drawPart.sprite = sprites[31];
			// Animation 29 corresponds to difficulty 1, so difficulty must be at least 1.
			drawPart.setAnimation((29 + difficulty - 1));
			int barY = 130;
			drawPart.draw(110, barY);
			drawPart.setAnimation(28);
			drawPart.draw(108, barY);
			if (state[2] == 1)
			{
				drawPart.setAnimation(26);
			}
			else
			{
				drawPart.setAnimation(27);
			}
			drawPart.draw(108, barY);

		}

	}

	private static final void fillRectClipped(int x, int y, int width, int height)
	{
		int clipX = graphics.getClipX();
		int clipX2 = clipX + graphics.getClipWidth();
		int clipY = graphics.getClipY();
		int clipY2 = clipY + graphics.getClipHeight();
		// The edge tests use >=, so a rectangle exactly touching the clip passes and is cut to
		// size 0.
		if (x < clipX2 && x + width >= clipX && y < clipY2 && y + height >= clipY)
		{
			if (x < clipX)
			{
				int delta = clipX - x;
				x += delta;
				width -= delta;
			}
			if (x + width >= clipX2)
			{
				width -= x + width - clipX2;
			}
			if (y < clipY)
			{
				int delta = clipY - y;
				y += delta;
				height -= delta;
			}
			if (y + height >= clipY2)
			{
				height -= y + height - clipY2;
			}
			graphics.fillRect(x, y, width, height);
		}
	}

	// Key states: positive while held (counting up to 126), negative once released
	protected final void keyPressed(int keyCode)
	{
		byte key = mapKey(keyCode);
		// Repeated press events for a held key are ignored, so its hold count is not restarted.
		if (currStates[key] > 0)
		{
			return;
		}
		byte previous = currStates[key];
		// Pressing a key marks every other held key as released. Only one key counts as held at a
		// time.
		for (byte n = 0; n < 15; n++)
		{
			if (currStates[n] > 0)
			{
				currStates[n] *= -1;
			}
		}
		currStates[key] = previous;
		// A key that was released earlier restarts its count from 1.
		if (currStates[key] < 0)
		{
			currStates[key] = 0;
		}
		// The cap keeps the count within byte range.
		if (currStates[key] < 126)
		{
			currStates[key]++;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		byte key = mapKey(keyCode);
		if (currStates[key] > 0)
		{
			currStates[key] *= -1;
		}
	}

	private byte mapKey(int keyCode)
	{
		// Returns an index into currStates, with 0 meaning unmapped. Digits arrive as their
		// character codes. '2' and UP give 1, '8' and DOWN give 2, '4' and LEFT give 3, '6' and
		// RIGHT give 4, and '5' and FIRE give 7. '1' and '7' share 5, and '3' and '9' share 6.
		switch (keyCode)
		{
			case -22:
			case -7:
			case 22:
				return 8;
			case -21:
			case -11:
			case -6:
			case 21:
				return 9;
			case 35:
				return 11;
			case 42:
				return 10;
			case 48:
				return 14;
			case 49:
				return 5;
			case 50:
				return 1;
			case 51:
				return 6;
			case 52:
				return 3;
			case 53:
				return 7;
			case 54:
				return 4;
			case 55:
				return 5;
			case 56:
				return 2;
			case 57:
				return 6;
			default:
				try
				{
					// getGameAction throws for key codes the device does not know, and those map
					// to 0.
					switch (getGameAction(keyCode))
					{
						case UP:
							return 1;
						case LEFT:
							return 3;
						case RIGHT:
							return 4;
						case DOWN:
							return 2;
						case FIRE:
							break;
						default:
							return 0;
					}
					return 7;
				}
				catch (Exception e)
				{
					return 0;
				}
		}
	}

	static final void clearKeys()
	{
		for (int n = 0; n < 15; n++)
		{
			currStates[n] = 0;
		}
	}

	static final void loadCar(int carId, Car car, int info[], boolean withUpgrades)
	{
		openPack("/CAR.pak");
		seekEntry(carId);
		car.setPosition(0, 0);
		try
		{
			info[0] = readByte();
			info[1] = readByte();
			for (int n = 0; n <= 4; n++)
			{
				int value = readByte();
				// stored as an unsigned byte, used as a signed one
				if (value > 127)
				{
					// For example, 250 becomes -6.
					value = -(256 - value);
				}
				// Handling keeps 8 fractional bits.
				car.handling[n] = value << 8;
			}
			for (int n = 0; n <= 4; n++)
			{
				int speed;
				if (n == 1)
				{
					speed = readWord();
				}
				else
				{
					speed = readByte() * 2;
				}
				// This scales by 256/3.6, with +18 as half of 36 for rounding: 100 gives (256000 +
				// 18) / 36 = 7111. Entry 1 is read as a 16-bit word, the others as a byte doubled.
				car.speeds[n] = (speed * 2560 + 18) / 36;
			}
			car.stats = new short[10];
			car.stats[0] = (short) (readByte() * 10);
			car.stats[1] = (short) (readByte() * 10);
			car.stats[2] = (short) (readByte() * 120);
			car.stats[3] = (short) (readByte() * 130);
			car.stats[4] = (short) readByte();
			car.stats[5] = (short) (readByte() * 10);
			car.stats[6] = (short) (readByte() * 10);
			car.stats[7] = (short) readByte();
			car.stats[8] = (short) readByte();
			car.stats[9] = (short) readByte();
			skip(7);
			if (!withUpgrades)
			{
				// 192 bytes are the 96-byte block plus 48 shorts. Skipping them leaves the stream
				// at the car class byte, matching the upgrade path.
				skip(192);
			}
			else
			{
				// Unupgraded copies are passed to every applyUpgrade call, so each one sees the
				// same base values.
				short baseStats[] = new short[car.stats.length];
				System.arraycopy(car.stats, 0, baseStats, 0, baseStats.length);
				int baseHandling[] = new int[car.handling.length];
				System.arraycopy(car.handling, 0, baseHandling, 0, baseHandling.length);
				int baseSpeeds[] = new int[car.speeds.length];
				System.arraycopy(car.speeds, 0, baseSpeeds, 0, baseSpeeds.length);
				skip(96);
				short upgrades[] = new short[48];
				for (int n = 0; n < 48; n++)
				{
					upgrades[n] = readShort();
				}
				// four groups of 12 entries, indexed by the levels in state[8..11];
				// the top 3 bits of the entry give the kind, the low 13 bits the amount
				int level = state[8];
				// The entry index is group*12 + level*3 + 2. Levels 0 to 3 keep it inside the
				// group. Level 0 is read but not applied.
				short packed = upgrades[0 + level * 3 + 2];
				int kind = (packed & 0xe000) >> 13;
				// kind ranges over 0 to 7 and amount over 0 to 8191.
				int amount = (packed & 0x1fff) >> 0;
				if (level > 0)
				{
					applyUpgrade(car, kind, amount, baseStats, baseHandling, baseSpeeds);
				}
				level = state[9];
				packed = upgrades[12 + level * 3 + 2];
				kind = (packed & 0xe000) >> 13;
				amount = (packed & 0x1fff) >> 0;
				if (level > 0)
				{
					applyUpgrade(car, kind, amount, baseStats, baseHandling, baseSpeeds);
				}
				level = state[10];
				packed = upgrades[24 + level * 3 + 2];
				kind = (packed & 0xe000) >> 13;
				amount = (packed & 0x1fff) >> 0;
				if (level > 0)
				{
					applyUpgrade(car, kind, amount, baseStats, baseHandling, baseSpeeds);
				}
				level = state[11];
				packed = upgrades[36 + level * 3 + 2];
				kind = (packed & 0xe000) >> 13;
				amount = (packed & 0x1fff) >> 0;
				if (level > 0)
				{
					applyUpgrade(car, kind, amount, baseStats, baseHandling, baseSpeeds);
				}
			}
			car.carClass = (byte) readByte();
		}
		catch (Exception e)
		{
		}
		// special is left unchanged when state[2] is 3.
		if (state[2] != 3)
		{
			car.special = carId == 2 || carId == 7;
		}
	}

	private static final void addPercent(int values[], int deltas[], int index, int percent)
	{
		// The percentage uses integer division, truncated toward zero. A delta of 250 at 10
		// percent adds 25, while -7 at 10 percent adds 0.
		values[index] += deltas[index] * percent / 100;
	}

	private static final void addPercentShort(short values[], short deltas[], int index, int percent)
	{
		values[index] += deltas[index] * percent / 100;
	}

	public static long playTime = 0L, frameTime = 0L, frameEnd = 0L;

	public boolean repaintPending = false;
	static int[] slotOrder = new int[]
		{ 0, 2, 1, 3, 5, 4, 7, 6 };
	static Graphics graphics;
	static InputStream inputStream;
	static Image scratchImage;
	static int cursor;
	static long startTime;
	static long elapsedTime;
	static long frameTime2;
	static int frameDelta;
	static int roundCounter;
	static boolean menuActive;
	static boolean showHud;
	static int hudRow;
	static boolean canRestart;
	static boolean cameraInit;
	static int score = 0;
	static int playerStep;
	static int soundIndex;
	static int timeMillis;
	static int phaseCounter;
	static int drawCount;
	static boolean drawEnabled;
	static boolean rgbDirty;
	static int state[];
	static int LANE_OFFSETS[];
	static int COLOR_BUFFER[];
	static int GRID_CELLS[][][];
	static String ANGLE_LABELS[];
	static Image ZOOM_BUFFER[];
	static int triangleCount;
	static boolean memoryLow;
	static int SCRATCH_BUFFER[];
	static boolean paused;
	static boolean autoPlay;
	static boolean soundOn;
	static boolean debugMode;
	static int ticks;
	static int offsetCounter;
	static int lastY;
	static int controlMode;
	static int displayState;
	static int COLOR_MATRIX[];
	static int actionCode;
	static int graphicsMode;
	static int heightCache;
	static int RGB_BUFFER[];
	static int buffer2[];
	static int carSpeed;
	static int runtimeMode;
	static int stateCount;
	static int balance;
	static int widthCache;
	static int multiplier;
	static int bestLap;
	static int indexCounter;
	static boolean dirty;
	static int lastIndex;
	static int lengthCount;
	static int nextValue;
	static int outCount;
	static int prefetchCount;
	static int traceCount;
	static int lineCount;
	static byte difficulty;
	static long readTime;
	static int realizeCount;
	static boolean repaintNeeded;
	static int runCounter;
	static boolean boosting;
	static short clipValue;
	static Image colorImage;
	static boolean commandsReady;
	static int turnIndex;
	static int pendingCount;
	static int queueIndex;
	static int retryCount;
	static boolean timerRunning;
	static int unitCount;
	static byte fullScreenBytes[];
	static int levelIndex;
	static String loopName;
	static int sleepCount;
	static int startValues[];
	static int stopCount;
	static int substrings[];
	static Sprite sprites[];
	static Image carFrames[][];
	static byte stringData[][];
	static int pixelBuffer[];
	static int scratchY[][];
	static int HEIGHT_TABLE[][];
	static int scratchZ[][];
	static int scratchC[][];
	static int scratchB[][];
	static int scratchD[][][];
	static Image scratchF[][][];
	static short translateTable[];
	static LaneState vibratePainter;
	static LaneState drawPart;
	static LaneState backState;
	static LaneState frontState;
	static LaneState centerLane;
	static LaneState badgeWriter;
	static LaneState iconWriter;
	static LaneState coinLane;
	static LaneState boostLane;
	static byte bonus;
	static byte prevBonus;
	static int distance;
	static int pValue;
	static int qValue;
	static int rValue;
	static int lives;
	static int currentHeight;
	static int ammo;
	static int boostTime;
	static boolean boosting2;
	static int timer;
	static int hudBaseY;
	static int hudHeight;
	static short cacheIndices[][];
	static short cacheHeaders[][];
	static byte imageData[][];
	static int camX;
	static int camSpeedY;
	static int baseSpeed;
	static int camTargetZoom;
	static int extraE;
	static int startX;
	static int startY;
	static int minX;
	static int maxX;
	static int speedLimit;
	static int leftBound;
	static int rightBound;
	static int topBound;
	static int raceLength;
	static int offsetX;
	static int offsetY;
	static int horizonY;
	static int roadBottom;
	static int screenHeight;
	static int crashCount;
	static boolean wrecked;
	static int colorMap[];
	static int selectedSprite;
	static Image roadImage;
	static int bonusPoints;
	static int bonusTimer;
	static int imageHeight;
	static int camTilt;
	static int camTiltTarget;
	static int colorA;
	static int colorE;
	static int colorG;
	static int colorH;
	static int fogStartDistance;
	static Image backgroundFrames[][];
	static int roadWidth2;
	static int roadHeight;
	static int roadLayers;
	static int colorP;
	static int colorQ;
	static int colorR;
	static int valueT;
	static int roadHalfWidth;
	static int valueV;
	static int colorW;
	static int colorX;
	static int colorY;
	static byte segmentCount;
	static int marginZ;
	static int stepC;
	static int offsetB;
	static int countD;
	static int countF;
	static int maskJ;
	static int maskS;
	static byte dataA[];
	static int maxDistance;
	static byte dataG[];
	static byte dataH[];
	static byte dataK[];
	static boolean flagL;
	static short blockCount;
	static byte blockSizes[];
	static short blockData[][][];
	static int blockIds[];
	static byte STRING_TABLE[][];
	static byte byteTableR[][];
	static int offsetTable[];
	static int intTableU[];
	static int intTableV[];
	static byte dataW[];
	static byte dataX[];
	static short itemCount;
	static byte dataI[];
	static short itemValues[];
	static short eventTrack[];
	static int scrollRow;
	static int segmentCount2;
	static int eventPointers[];
	static int eventValues[];
	static int QUAD_TABLE[];
	static int eventTimes[];
	static int T_TABLE[];
	static int curveTable[];
	static int slopeTable[];
	static int widthTable[];
	static short elevationTable[];
	static short P_TABLE[][];
	static int Q_TABLE[][];
	static int horizonY2;
	static int MEDIAN_PCT[];
	static int COLOR_TABLE[];
	static int COLOR_BASE[];
	static int laneTable[];
	static int U2_TABLE[];
	static int V2_TABLE[];
	static int shadeLight;
	static int shadeMid;
	static int shadeDark;
	static int sectionCount;
	static int sectionLimit;
	static int cornerTable[];
	static short markerStarts[];
	static short markerEnds[];
	static int fogColor;
	static int lineColor;
	static int edgeColor;
	static int stripeColor;
	static int curbColor;
	static int curveNum;
	static int curveTerm;
	static int curveDen;
	static int segmentFlags[];
	static int rowStarts[];
	static int rowEnds[];
	static int rowWidths[];
	static int rowColors[];
	static int savedSpeed = -1;
	static int levelOffsets[];
	static int levelScales[];
	static int levelBases[];
	static int playerSpriteId;
	static int playerSpriteAlt;
	static int trafficSpriteId;
	static int trafficSpriteAlt;
	static int loadIndex;
	static Car player;
	static Car billboards[];
	static boolean flagged;
	static Car bodyModel;
	static int carIndex;
	static Car rivalCar;
	static Car bushes[];
	static Car bonusCar;
	static Car emitters[];
	static int eventIndex;
	static int hCount;
	static int roadWidth;
	static byte carCount;
	static byte lastKeyA;
	static byte lastKeyB;
	static int oCount;
	static int pCount2;
	static int qCount2;
	static int lastKeyC;
	static int roundTimer;
	static boolean choiceMade;
	static boolean crashed;
	static boolean policeChase;
	static byte crashLevel;
	static int yCount;
	static long pauseStart;
	static long lastPause;
	static boolean inMenu;
	static boolean raceDone;
	static int bustedCounter;
	static int endWave;
	static byte levelDivisors[] = {15, 15, 15, 15, 9, 15, 11, 13};
	static byte wheelSteps[] =
		{ 0, 0, 0, 1, 1, 1, 2, 2 };
	static int speedLimits[] =
		{ 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
	static int scoreThresholds[] ={0, 0, 0, 50000, 100000,150000, 225000, 300000, 400000, 600000};
	static int distanceThresholds[] =	{0, 0, 20000, 90000};
	static String typeLabels[] =	{"V", "I", "L"};
	static int bonusPrices[] = 	{5000, 2500, 1000};
	static int cashBonuses[] = 	{10000, 20000, 50000};
	static byte menuItemSlots[][] =
		{
		{55, 56, 57, 58},
		{59, 60, 61, 62},
		{63, 64},
		{65, 66, 67, 68},
		{69, 70, 71, 72},
		{73, 74, 75, 76},
		{77, 78, 79},
		{81, 80},
		{83, 82},
		{84, 85}};
	static boolean loadedFlags[] = null;
	static boolean flagValues[] = null;
	static byte byteValues[] = null;
	static boolean loadedSlots[] = null;
	static LaneState laneStates[][] =null;
	static byte MENU_TABLE[] =
		{ 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
	static int fullCircle = 0x3243f;
	static int halfCircle = fullCircle / 2;
	static int lastDelta;
	static int elapsedStage;
	static int prevSpeedKph;
	static int timerA;
	static int timerB;
	/**
	 * The levels are 0, 33, 66 and 100.
	 */
	static byte VOLUME_TABLE[] = { 0, 0x21, 0x42, 0x64 };
	static byte clipData[][];
	static Player midiPlayer;
	static int currentClip = -1;
	static byte CLIP_FLAGS[] =
		{ 11, 11, 11, 7, 37, 37, 5, 29, 21, 21, 21, 13, 29, 29, 5, 29, 5, 29, 37 };
	static final byte tempBytes[] = new byte[10];
	static boolean blinkOn = false;
	static byte STEP_TABLE[] = { 0, 1, 4, 6, 6, 6, 6, 8 };
	static byte offsetX2;
	static byte offsetY2;
	static byte effectFlags;
	static short effectDuration;
	static short effectTime;
	static short originX;
	static short originY;
	static byte viewX = 0;
	static byte playerClass = 0;
	private static boolean initializing;
	static byte flags[];
	static byte currStates[];
	static int savedIndex;
	static int returnState;
	static boolean hidden;
	static boolean skipDraw = false;

	static Random random;
	static int randomRaw;
	static long randomSeedLong;

	static int countdown;
	static boolean debugDraw;
	static int coordPairs[][] = new int[12][2];
	static int coordCount = 0;

	static final void begin(byte crashType)
	{
		// Only the first crash is recorded. Later calls do nothing until crashed is cleared.
		if (!crashed)
		{
			crashLevel = crashType;
			crashed = true;
			yCount = 0;
			countdown = 0;
			policeChase = false;
		}
	}

}
