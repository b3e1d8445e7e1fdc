/*
 * Runs a pseudo-3D racing game on a MIDP Canvas, with nearly all state in static fields that every
 * method shares. run repaints and then queues itself again through callSerially. paint points the
 * shared graphics at the screen and calls drawFrame, which uses gameState to run one loader step,
 * one menu screen, one race frame, or the race-end and interruption boxes. Assets come from pack
 * files read through one shared stream (loadPack, seekEntry and the read helpers); they are kept
 * as raw packs, decoded into images per palette, and for road and scenery pre-rendered into scaled
 * strips and ARGB frames. A race frame moves the world from the player, projects 20 road segments
 * ahead of the camera, lists the cars per segment, then paints road, scenery, cars and the HUD;
 * career and options live in one record-store record.
 */
package Asphalt2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Draws the whole image through drawRegionClipped, so top-left draws of full images get the
	 * same trimming to the clip as partial regions do.
	 */
	static final void drawImageAt(Image img, int x, int y, int anchor)
	{
		drawRegionClipped(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	// Top-left anchored draws without transform (0) or mirrored (2) are cut to the clip before drawRegion
	static final void drawRegionClipped(Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor)
	{
		// Only top-left anchored regions are trimmed here. Other anchors, and transforms other
		// than 0 and 2, go to drawRegion with their coordinates unchanged.
		if (anchor == (Graphics.TOP | Graphics.LEFT))
		{
			if (transform == 0 || transform == 2)
			{
				int clip_x = graphics.getClipX();
				int clip_x2 = clip_x + graphics.getClipWidth();
				int clip_y = graphics.getClipY();
				int clip_y2 = clip_y + graphics.getClipHeight();
				// A region wholly outside the clip returns with nothing drawn. Because of these
				// four tests, every trim below leaves width and height above zero.
				if (x_dst >= clip_x2) return;
				if (x_dst + width <= clip_x) return;
				if (y_dst >= clip_y2) return;
				if (y_dst + height <= clip_y) return;
				
				if (transform == 2)
				{
					// mirrored: a cut on the right side moves the source start
					if (x_dst < clip_x)
					{
						// With the mirror, the leftmost screen columns show the last source
						// columns, so a left cut only narrows the region and x_src stays. For
						// example, x_dst -5, clip_x 0 and width 20 give x_dst 0 and width 15, and
						// the 5 dropped columns are the source's last ones.
						int delta_x = (clip_x - x_dst);
						x_dst = clip_x;
						width -= delta_x;
					}
					else
					{
						// A right overflow drops the first source columns instead, so x_src moves
						// by the cut. With x_dst 120, width 20 and clip_x2 128, the cut is 8:
						// width becomes 12 and x_src moves by 8.
						int delta_x = (x_dst + width) - clip_x2;
						if (delta_x > 0)
						{
							width -= delta_x;
							x_src += delta_x;
						}
					}
					// The mirror is horizontal only, so vertical trimming matches the plain case:
					// a top cut skips source rows, and a bottom cut only shortens the region.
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

					// Without a transform, a left cut skips the same number of source columns and
					// a right cut only narrows the region.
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
		// Exceptions from drawRegion, such as one for a region that leaves the source image, are
		// printed and the frame goes on.
		try
		{
			graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dst, y_dst, anchor);
		}
		catch (Exception e)
		{
			System.out.println("exc: " + e.toString() + " ");
		}
		
	}

	// Scales a source pixel block (sourceWidth x sourceHeight) to width x height and draws it
	// into the road area between row 33 and clipBottom, optionally mirrored
	static final void drawTransformed(int[] pixels, int[] source, int width, int height, int sourceWidth, int sourceHeight, int x, int y, int offsetX, int offsetY, int mirrored, int clipBottom)
	{
		// A mirrored sprite hangs from its mirrored anchor, so offsetX is measured from the right
		// edge: width 30 with offsetX 10 becomes 20.
		if (mirrored != 0)
			offsetX = width - offsetX;
		// x and y now give the top-left corner of the scaled block on screen.
		x -= offsetX;
		y -= offsetY;
		// Steps are 8.8 fixed point. For example, sourceWidth 16 over width 32 gives stepX 128,
		// which is half a source pixel per screen column.
		int stepX = (sourceWidth << 8) / width;
		// Both divisions need nonzero width and height; a zero size throws here before anything is
		// drawn.
		int stepY = (sourceHeight << 8) / height;
		int srcX = 0;
		int srcY = 0;
		// When mirrored, reading starts at the source position of the last screen column and steps
		// backwards, so each row comes out reversed.
		if (mirrored != 0)
		{
			srcX = (width - 1) * stepX;
			stepX *= -1;
		}
		// The visible window is columns 0 to 127 and rows 33 up to clipBottom. A block wholly outside it
		// draws nothing.
		if (y < clipBottom && y + height > 33 && x < 128 && x + width > 0)
		{
			// A top cut skips whole screen rows, so srcY starts that many steps into the source.
			if (y < 33)
			{
				int cut = 33 - y;
				height -= cut;
				srcY = stepY * cut;
				y = 33;
			}
			// Rows below clipBottom are dropped. drawObjects passes the slot's segmentClipBottom
			// here, so nearer road hides the part of the block behind a crest.
			if (y + height > clipBottom)
				height = clipBottom - y;
			// A left cut moves srcX by the same number of steps. When mirrored, stepX is negative,
			// so this walks back from the last source column.
			if (x < 0)
			{
				int cut = 0 - x;
				width -= cut;
				srcX += stepX * cut;
				x = 0;
			}
			if (x + width > 128)
			{
				width = 128 - x;
			}
			// After clipping, pixels is packed with stride width, so it must hold at least
			// width * height ints.
			int dst = 0;
			// After the checks above, width and height are both above zero, so these count-down
			// loops end.
			for (int row = height; row != 0; row--)
			{
				// This is the row start in 8.8. The integer source row times sourceWidth is shifted
				// back up, then the column offset is added.
				int srcPos = ((srcY >> 8) * sourceWidth << 8) + srcX;
				for (int col = width; col != 0; col--)
				{
					pixels[dst++] = source[srcPos >> 8];
					srcPos += stepX;
				}
				srcY += stepY;
			}
			// Pixels whose alpha is 0 stay transparent. They go through an RGB image, since
			// MicroEmulator's drawRGB draws them black and ignores the clip.
			graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Pre-renders the given sprite frames into ARGB arrays, making the key colour transparent
	static final void prerenderFrames(int section, int spriteId, int regionId, int[] data, int frameId)
	{
		boolean customRegion = false;

		Sprite source;
		// A sprite not yet in sprites is built for this call and released at the end. One that is
		// already loaded is borrowed and kept.
		if (sprites[spriteId] == null)
		{
			source = new Sprite(spriteId);
		}
		else
		{
			source = sprites[spriteId];
		}
		// The shared graphics is pointed at each frame image while that frame is drawn, so the
		// caller's target is saved here and put back at the end.
		Graphics savedGraphics = graphics;
		int[] bounds = new int[4];
		// Every table for this section is replaced, so any frames the section held before are
		// dropped. One entry is made per animation id in data.
		frameData[section] = new int[data.length][];
		frameWidths[section] = new int[data.length];
		frameHeights[section] = new int[data.length];
		frameOffsetsX[section] = new int[data.length];
		frameOffsetsY[section] = new int[data.length];
		frameFlags[section] = new int[data.length + 1];
		drawPart.sprite = source;
		for (int f = 0; f < data.length; f++)
		{
			// Each entry of data is an animation id, and only its frame 0 is rendered; getBounds
			// gives that frame's extent around the sprite origin.
			drawPart.setAnimation(data[f]);
			drawPart.setFrame(0);
			drawPart.getBounds(bounds);
			int width = drawPart.w;
			int height = drawPart.h;
			Image image = Image.createImage(width, height);
			int[] buffer = new int[width * height];
			graphics = image.getGraphics();
			// The frame image is first filled with 0xff00ff, which the loop below turns
			// transparent.
			graphics.setColor(0xff00ff);
			fillArea(0, 0, width, height);
			// Drawing at minus the bounds corner puts the frame's top-left at 0,0. The same
			// offsets are stored below, so drawTransformed can put the frame back on its origin.
			int drawX = -bounds[0];
			int drawY = -bounds[1];
			drawPart.draw(drawX, drawY);
			image.getRGB(buffer, 0, width, 0, 0, width, height);
			// The key is the colour the image holds at its top-left pixel after the fill, so it
			// matches the magenta as the image stored it. If a frame covers that corner, its own
			// colour there becomes the key.
			int keyColor = buffer[0];
			for (int px = 0; px < width; px++)
			{
				for (int py = 0; py < height; py++)
				{
					if (buffer[py * width + px] == keyColor)
						buffer[py * width + px] = 0;
				}

			}

			// The ARGB array built above becomes the frame itself; width and height are stored
			// beside it because the array carries no shape.
			frameData[section][f] = buffer;
			frameWidths[section][f] = width;
			frameHeights[section][f] = height;
			frameOffsetsX[section][f] = drawX;
			frameOffsetsY[section][f] = drawY;
			// frameFlags[section] holds the sprite id at index 0 and the animation of frame f at f + 1, hence
			// its length data.length + 1.
			frameFlags[section][f + 1] = data[f];
			if (f == 0)
				frameFlags[section][0] = spriteId;
		}

		if (customRegion)
		{
			updateLoading(regionId);
		}
		// drawPart is shared by many draws, so its cached frame data and its sprite are cleared
		// before other code uses it again.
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

	/**
	 * Draws one race frame: the sky and panel bands on a full redraw, the turn sign, the 3D
	 * playfield, the speed, the heat warning and the lap banner, each under its own clip band.
	 */
	static final void drawHud()
	{
		// The shake offset is cleared so the fixed bands are drawn unshifted; drawPlayfield sets
		// its own offset and clears it again.
		setViewOffset(0, 0);
		// A full redraw repaints the sky band (rows 0 to 32) and the panel band (rows 136 to 159).
		// Otherwise drawHudPanel redraws only what changed.
		if (redrawAll)
		{
			graphics.setColor(skyColor);
			setClipArea(0, 0, 128, 33);
			fillArea(0, 0, 128, 33);
			graphics.setColor(panelColor);
			setClipArea(0, 136, 128, 24);
			fillArea(0, 136, 128, 24);
			setClipArea(0, 0, 128, 33);
			graphics.setColor(0xffffff);
			graphics.drawLine(0, 20, 128, 20);
			graphics.setColor(0x2079ca);
			graphics.drawLine(0, 19, 128, 19);
		}
		setClipArea(0, 33, 128, 103);
		// The sign is not drawn while jumping, after the last lap, or in mode 3 once isOver holds.
		if (jumpTimer <= 0 && lap <= lapCount && (state[2] != 3 || !isOver()))
		{
			int turn;
			// The low two bits of segmentMarks for the player's segment give the turn sign, with 0
			// meaning none. The animation restarts only when this differs from the previous
			// frame's value, which lastTurnMark keeps.
			if ((turn = segmentMarks[player.segment] & 3) != 0)
			{
				if ((lastTurnMark & 3) != turn)
				{
					turnSign.setAnimation(turn - 1);
					turnSign.setFrame(0);
				}
				turnSign.draw(64, 60);
			}
			// lastTurnMark is stored every frame that this check runs, even when no sign shows, so
			// entering a marked segment always restarts the animation.
			lastTurnMark = segmentMarks[player.segment];
		}
		drawPlayfield();
		setClipArea(0, 136, 128, 24);
		// The speed is redrawn on a full redraw, while accelerating, or when stopped. At a steady
		// speed the old digits stay on screen.
		if (redrawAll || player.acceleration != 0 || player.speed == 0)
		{
			graphics.setColor(panelColor);
			fillArea(104, 145, 24, 9);
			// displaySpeed turns the internal speed into km/h or mph, and drawValue right-aligns
			// it at x 125.
			drawValue(displaySpeed(player.speed), 0, 125, 153, Graphics.RIGHT | Graphics.BOTTOM);
		}
		setClipArea(0, 0, 128, 33);
		// The heat warning shows only at heat 500, the cap handleEvent keeps, and never in modes 1
		// and 3.
		if (state[2] != 3 && state[2] != 1 && heat == 500)
		{
			// Bit 3 of frameCount flips every 8 counts. This alternates the animation and adds a
			// 1-pixel bob.
			if ((frameCount >> 3 & 1) == 0)
				drawPart.setAnimation(15);
			else
				drawPart.setAnimation(17);
			drawPart.draw(34, 77 + (frameCount >> 3 & 1));
		}
		setClipArea(0, 33, 128, 103);
		// The lap banner shows for lapBannerTime after each lap start, only while tutorialActive,
		// and not after a crash or the race end.
		if (lapBannerTime > 0 && !crashed && lap <= lapCount && gameState != 45 && tutorialActive)
		{
			drawPart.sprite = sprites[31];
			// Animation 29 corresponds to lap 1, so lap must be at least 1.
			drawPart.setAnimation((29 + lap - 1));
			int barY = 130;
			// Three parts are drawn at the same place: the lap digit, the frame 28 overlay, and
			// frame 26 or 27 depending on whether the mode is 1.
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

	/**
	 * Fills a rectangle after trimming it to the current clip. A rectangle that lies outside the
	 * clip draws nothing.
	 */
	private static final void fillArea(int x, int y, int width, int height)
	{
		int clipX = graphics.getClipX();
		int clipX2 = clipX + graphics.getClipWidth();
		int clipY = graphics.getClipY();
		int clipY2 = clipY + graphics.getClipHeight();
		// The test lets through a rectangle that only touches the clip's left or top edge; its
		// trimmed width or height is then 0, and fillRect draws nothing.
		if (x < clipX2 && x + width >= clipX && y < clipY2 && y + height >= clipY)
		{
			if (x < clipX)
			{
				int delta = clipX - x;
				x += delta;
				width -= delta;
			}
			// A rectangle that ends exactly at the clip's right edge passes this test, but is cut
			// by 0.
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
		// A key repeat on a key already held changes nothing.
		if (currStates[key] > 0)
		{
			return;
		}
		byte previous = currStates[key];
		// A new key turns every held key into a release, so at most one key counts as held at a
		// time.
		for (byte n = 0; n < 15; n++)
		{
			if (currStates[n] > 0)
			{
				currStates[n] *= -1;
			}
		}
		currStates[key] = previous;
		// A release that no frame has seen yet is replaced: the key becomes held again, starting
		// at 1.
		if (currStates[key] < 0)
		{
			currStates[key] = 0;
		}
		if (currStates[key] < 126)
		{
			currStates[key]++;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		byte key = mapKey(keyCode);
		// Only a held key becomes a release. The negative value is the hold count, and paint
		// clears it to 0 after drawing one frame, so a frame sees the release once.
		if (currStates[key] > 0)
		{
			currStates[key] *= -1;
		}
	}

	/**
	 * Maps a key code to one of the 15 key slots: 1 up, 2 down, 3 left, 4 right, 7 fire, 5 and 6
	 * the corner digit keys, 8 and 9 the keys menuInput reads as confirm and back, 10 and 11 star
	 * and pound, 14 the zero key. 0 means no key.
	 */
	private byte mapKey(int keyCode)
	{
		switch (keyCode)
		{
			// Codes 48 to 57 are the MIDP digit keys KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42
			// is KEY_STAR. The remaining fixed codes are grouped into slots 8 and 9.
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
				// Any other code goes through getGameAction. A code it rejects throws, and that
				// counts as no key.
				try
				{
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
						// FIRE leaves the inner switch and returns 7, the same slot as the centre
						// digit key.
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

	/**
	 * Zeroes all 15 slots, including slot 0, where mapKey puts unmapped keys.
	 */
	static final void clearKeys()
	{
		for (int n = 0; n < 15; n++)
		{
			currStates[n] = 0;
		}
	}

	/**
	 * Reads entry carId of the car pack into car: image and sprite ids into info, then handling,
	 * speeds, stats and the colour count. With withUpgrades it also applies the four upgrade
	 * levels state[8] to state[11] on top of the base values.
	 */
	static final void loadCarModel(int carId, Car car, int info[], boolean withUpgrades)
	{
		loadPack("/CAR.pak");
		seekEntry(carId);
		car.setPosition(0, 0);
		try
		{
			// info[0] is the image id and info[1] the sprite id, which is how loadStep requests
			// them.
			info[0] = readByte();
			info[1] = readByte();
			for (int n = 0; n <= 4; n++)
			{
				// readByte gives 0 to 255 here, or -1 at the end of the stream, so the sign is
				// restored by hand below.
				int value = readByte();
				// stored as an unsigned byte, used as a signed one
				if (value > 127)
				{
					value = -(256 - value);
				}
				// A stored 250 becomes -6 and is kept as -1536, with 8 fractional bits.
				car.handling[n] = value << 8;
			}
			for (int n = 0; n <= 4; n++)
			{
				int speed;
				// Speed 1 is a 16-bit word. The others are single bytes doubled, so they reach at
				// most 510.
				if (n == 1)
				{
					speed = readWord();
				}
				else
				{
					speed = readByte() * 2;
				}
				// This is the inverse of displaySpeed's km/h formula, with rounding: 100 becomes
				// (256000 + 18) / 36 = 7111, and displaySpeed gives back (7111 * 36 + 18) / 2560 =
				// 100.
				car.speeds[n] = (speed * 2560 + 18) / 36;
			}
			car.stats = new short[10];
			// The ten stats are bytes, several scaled by 10, 120 or 130. They are kept as shorts,
			// so stats[3] holds its value only for bytes up to 252; 253 * 130 passes 32767.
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
			// These seven bytes are the ones loadCars reads into carData[car][0]; loadCars in turn
			// skips the 23 bytes read above.
			skip(7);
			if (!withUpgrades)
			{
				// Without upgrades, the 192 bytes of the 32 three-word slot rows are skipped, so
				// both paths reach the colour count at the same position.
				skip(192);
			}
			else
			{
				// Each upgrade is a percentage of the base values copied here, so several upgrades
				// add up instead of compounding.
				short baseStats[] = new short[car.stats.length];
				System.arraycopy(car.stats, 0, baseStats, 0, baseStats.length);
				int baseHandling[] = new int[car.handling.length];
				System.arraycopy(car.handling, 0, baseHandling, 0, baseHandling.length);
				int baseSpeeds[] = new int[car.speeds.length];
				System.arraycopy(car.speeds, 0, baseSpeeds, 0, baseSpeeds.length);
				// The first 96 bytes are slot rows 1 to 16. The 48 shorts after them are rows 17
				// to 32, three per row; updateLabels reads these rows for slots 4 to 7.
				skip(96);
				short upgrades[] = new short[48];
				for (int n = 0; n < 48; n++)
				{
					upgrades[n] = readShort();
				}
				// four groups of 12 entries, indexed by the levels in state[8..11];
				// the top 3 bits of the entry give the kind, the low 13 bits the amount
				int level = state[8];
				// Only the third short of each row is used. Group 0 at level 2 reads upgrades[8],
				// which is row 19, the same row updateLabels reads for slot 4 at level 2.
				short packed = upgrades[0 + level * 3 + 2];
				int kind = (packed & 0xe000) >> 13;
				int amount = (packed & 0x1fff) >> 0;
				// Level 0 means no upgrade, although its entry is still decoded.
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
			// The colour count comes right after the slot rows in both paths. It bounds the
			// palette values nextChoice allows for slot 0.
			car.colorCount = (byte) readByte();
		}
		catch (Exception e)
		{
		}
		// special is set only outside mode 3, and only for car entries 2 and 7. In mode 3 it keeps
		// whatever it held before.
		if (state[2] != 3)
		{
			car.special = carId == 2 || carId == 7;
		}
	}

	/**
	 * Adds percent of the base value: a base of 1000 with percent 15 adds 150. Integer division
	 * truncates toward zero, so a small base can add nothing.
	 */
	private static final void applyDelta(int values[], int deltas[], int index, int percent)
	{
		values[index] += deltas[index] * percent / 100;
	}

	/**
	 * The short version of applyDelta. The compound assignment narrows the sum back to a short.
	 */
	private static final void applyShortDelta(short values[], short deltas[], int index, int percent)
	{
		values[index] += deltas[index] * percent / 100;
	}

	/**
	 * playTime adds up race frame time for the 60-second limit in paint. frameTime is the length
	 * of the last frame, counted from runStart.
	 */
	public static long playTime = 0L, frameTime = 0L, runStart = 0L;

	/**
	 * Set by run for race frames and cleared by paint. Only frames marked this way count toward
	 * playTime.
	 */
	public boolean repaintPending = false;
	// good order of rendering
	static int[] slotOrder = new int[]
		{ 0, 2, 1, 3, 5, 4, 7, 6 };
	/**
	 * The target of every draw helper. paint sets it each frame, and loaders point it at
	 * off-screen images and then restore it.
	 */
	static Graphics graphics;
	/**
	 * The open pack stream, shared by all read helpers. loadPack, seekEntry and closePack replace
	 * or close it.
	 */
	static InputStream dataStream;
	static Image scratchImage;
	/**
	 * Counts drawn frames. drawHudPanel spreads partial updates over it modulo 6, and drawHud uses
	 * bit 3 for the heat flash.
	 */
	static int frameCount;
	static long startTime;
	static long elapsedTime;
	static long lastFrameTime;
	/**
	 * Milliseconds since the previous frame, capped at 200 by drawFrame.
	 */
	static int frameDelta;
	static int laneOffset;
	static boolean loadingFinished;
	static boolean redrawAll;
	static int selection;
	static boolean closing;
	static boolean imagesReady;
	/**
	 * The loader step. drawLoading advances it, and loadStep case 10 steps it back to repeat.
	 */
	static int loadingStep;
	/**
	 * Depth of the menu stack kept in savedStates and savedSelections, both 8 entries deep.
	 */
	static int menuDepth;
	static int delayTimer;
	static int timeMillis;
	static int trackCount;
	static int drawCount;
	static boolean wentBack;
	static boolean rgbDirty;
	/**
	 * Race setup and car choice: 0 car, 1 track, 2 mode, 3 pursuer and bonus choice in mode 1, 4
	 * colour, 5 body kit, 6 and 7 the other kit layers, 8 to 11 the upgrade levels. It is saved
	 * with the progress.
	 */
	static int state[];
	static int[] savedStates;
	static int[] savedSelections;
	/**
	 * Per menu car: row 0 holds the summary from loadCars, rows 1 to 32 three words per slot
	 * value, and row 33 the colours.
	 */
	static int[][][] carData;
	static String[] labels;
	static Image[] cachedImages;
	static int triangleCount;
	static boolean memoryLow;
	static int[] stats;
	static boolean firstRace;
	static boolean autoPlay;
	// enable options
	static boolean vibrationOn;
	static boolean isMetric;
	/**
	 * Index into volumeTable. At 0, every clip call returns without playing.
	 */
	static int volumeIndex;
	static int score;
	static int rank;
	static int carTier;
	static int chaseTier;
	/**
	 * Per car, bit slot * 4 + value unlocks that slot value.
	 */
	static int[] colorMask;
	static int scoreMask;
	static int carMask;
	static int chaseMask;
	static int[] colorBuf;
	/**
	 * Per car, the chosen value of each of the eight slots, with one bit set in each 4-bit group.
	 */
	static int[] slotBits;
	/**
	 * Rises with rewards and is capped at 500. updateSpawns brings in pursuers as it crosses 190,
	 * 345, 420 and 500.
	 */
	static int heat;
	static int lastHeat;
	static int nitroProgress;
	/**
	 * Race cash. In mode 3 it starts at 10000 and rewards are taken from it.
	 */
	static int balance;
	static int lastBalance;
	static int multiplier;
	/**
	 * Ranges from 0 to 8; handleEvent enforces the cap.
	 */
	static int nitroLevel;
	static int lastLevel;
	static boolean dirty;
	static int offRoadTimer;
	static int draftTimer;
	static int wrongWayTimer;
	static int fastWrongWayTimer;
	static int captionTimer;
	static int hudIndex;
	static int lastHudIndex;
	/**
	 * Lap counter. spawnFromMarkers raises it each time the spawn cursor passes segment 0, and the
	 * race is over once it passes lapCount.
	 */
	static byte lap;
	static long raceStartTime;
	static int lapBannerTime;
	static boolean raceFinished;
	static int jumpTimer;
	static boolean jumping;
	static short jumpReward;
	static Image hudImage;
	static boolean commandsReady;
	static int turnIndex;
	static int pendingCount;
	static int queueIndex;
	static int retryCount;
	static boolean timerRunning;
	static int unitCount;
	static byte[] buffer;
	/**
	 * Position of dataStream in bytes from the start of the pack file; closePack sets it to -1.
	 * seekEntry compares it with entry offsets to decide whether to skip forward or reopen.
	 */
	static int streamPos;
	static String resourcePath;
	static int entryCount;
	/**
	 * Entry offsets counted from dataStart; sizes holds the gap from each entry to the next.
	 */
	static int[] offsets;
	static int dataStart;
	static int[] sizes;
	/**
	 * Sprite objects by id, 42 slots. Their pictures come from images.
	 */
	static Sprite sprites[];
	/**
	 * Decoded images by id, four frames each, filled either one palette per frame or the same
	 * image in all four.
	 */
	static Image[][] images;
	/**
	 * Raw image packs by id, in the layout loadSprite builds, kept until they are decoded.
	 */
	static byte[][] imageData;
	/**
	 * Scratch ARGB array that loadStep sizes to the largest pre-rendered frame.
	 */
	static int pixelBuffer[];
	static int[][] frameWidths;
	static int[][] frameHeights;
	static int[][] frameOffsetsX;
	static int[][] frameOffsetsY;
	static int[][] frameFlags;
	/**
	 * Pre-rendered ARGB frames by section and frame. Sections 0, 1, 2 and 4 hold what loadStep
	 * pre-renders, and section 5 + n holds track object n.
	 */
	static int[][][] frameData;
	static Image[][][] objectImages;
	/**
	 * 5120 sine entries, scaled so that 1.0 is about 2048.
	 */
	static short[] sineTable;
	static LaneState painter;
	/**
	 * A painter borrowed for many one-off draws; each caller sets its sprite before use.
	 */
	static LaneState drawPart;
	static LaneState backState;
	static LaneState frontState;
	static LaneState turnSign;
	static LaneState nitroAnim;
	static LaneState shadowAnim;
	static LaneState coinLane;
	static LaneState boostLane;
	static byte bonus;
	static byte prevBonus;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static int lastTurnMark;
	static int barWidth;
	static int barStartWidth;
	static int animatedBarWidth;
	static int nitroTime;
	static boolean frozen;
	static int counter;
	static int hudBaseY;
	static int hudHeight;
	static short fontGlyphs[][];
	static short fontMetrics[][];
	static byte[][] texts;
	static int focalLength;
	static int roadDepth;
	static int camHeight;
	static int camDistance;
	static int extraE;
	/**
	 * Panorama heading in sixteenths of a degree, from 0 to 5760.
	 */
	static int heading;
	static int camSlope;
	static int camSegment;
	static int camOffset;
	static int camLateral;
	static int lastCamSegment;
	static int lastCamOffset;
	static int lastHeading;
	static int nearDepth;
	static int roadCurve;
	static int horizonX;
	static int horizonY;
	static int roadBottom;
	static int screenHeight;
	static int crashCount;
	static boolean wrongWay;
	static int[] trackHeader;
	static int backgroundImageId;
	static Image backgroundImage;
	static int panoramaX;
	static int backgroundTop;
	static int backgroundHeight;
	static int camTilt;
	static int targetTilt;
	static int skyColor;
	static int roadColor;
	static int roadEdgeColor;
	static int fogColor;
	static int fogStartDistance;
	static Image[][] trackImages;
	static int roadImageSize;
	static int roadStep;
	static int roadLayers;
	static int markColor;
	static int stripeColor;
	static int borderColor;
	static int roadLength;
	static int roadHalfWidth;
	static int roadHeight;
	static int lineColor;
	static int shadowColor;
	static int panelColor;
	static byte laneCount;
	static int roadMargin;
	static int laneWidth;
	static int firstLaneOffset;
	static int activeLaneCount;
	static int forwardLaneCount;
	static int reverseLaneMask;
	static int laneMask;
	static byte[] timers;
	// track data
	static int trackLength;
	static byte[] segmentCurves;
	static byte[] segmentSlopes;
	static byte segmentMarks[];
	static boolean hasDivider;
	static short shapeCount;
	static byte[] shapeSizes;
	static short[][][] shapeCommands;
	static int[] eventTimes;
	static byte[][] objectSprites;
	static byte[][] objectExtraSprites;
	static int[] objectHeights;
	static int[] objectScales;
	static int[] objectHalfWidths;
	static byte[] objectFlags;
	static byte[] objectSpeeds;
	static short triggerCount;
	static byte[] triggerObjects;
	static short[] triggerPositions;
	static short[] segmentObjects;
	static int scrollRow;
	static int projectedCount;
	/**
	 * Per slot, from 0 at the camera to 19 farthest: the track segment and its world start point
	 * and step, filled by computeTables.
	 */
	static int slotSegments[];
	static int[] segmentX;
	static int[] segmentDepth;
	static int[] segmentY;
	static int[] segmentDeltaX;
	static int[] segmentDeltaDepth;
	static int[] segmentDeltaHeight;
	static int[] segmentClipBottom;
	/**
	 * Per slot, how many cars listCar has placed there, up to 10.
	 */
	static short[] listedCounts;
	static short[][] listedCars;
	static int[][] racerSamples;
	/**
	 * The topmost row drawRoad has painted so far this frame.
	 */
	static int paintedTop;
	static int[] screenX1;
	static int[] screenY1;
	static int[] screenWidth1;
	static int[] screenX2;
	static int[] screenY2;
	static int[] screenWidth2;
	static int wallOffset;
	static int wallFaceShade;
	static int wallSideShade;
	static int wallHighlight;
	static int bandCount;
	static int[] wallColors;
	static short[] wallWidths;
	static short[] wallHeights;
	static int tunnelWallColor;
	static int tunnelCeilingColor;
	static int tunnelWallColorAlt;
	static int tunnelCeilingColorAlt;
	static int gateColor;
	static int curveNum;
	static int curveTerm;
	static int curveDen;
	static int segmentFlags[];
	static int[] segmentLeft;
	static int[] segmentRight;
	static int[] segmentBottom;
	static int[] segmentTop;
	static int savedSpeed = -1;
	static int[] gradeTopSpeeds;
	static int[] gradeAccelerations;
	static int[] gradeOffsets;
	static int playerImageId;
	static int playerSpriteId;
	static int rivalImageId;
	static int rivalSpriteId;
	static int spriteLoadIndex;
	static Car player;
	static Car[] trafficCars;
	static boolean flagged;
	static Car policeCar;
	static int carIndex;
	static Car helicopter;
	static Car[] rivals;
	static Car roadblock;
	static Car actors[];
	static int spawnIndex;
	static int hCount;
	static int roadWidth;
	static byte carCount;
	static byte position;
	static byte lastPosition;
	static int lastObjectIndex;
	static int policeTimer;
	static int qCount2;
	static int lastCarsAlive;
	static int roundTimer;
	static boolean tutorialActive;
	static boolean crashed;
	static boolean policeChase;
	static byte crashLevel;
	static int crashTime;
	static long pauseStart;
	static long lastPause;
	static boolean inMenu;
	static boolean raceDone;
	static int outlawLead;
	static int lapCount;
	static byte[] carIconOffsets = { 15, 15, 15, 15, 9, 15, 11, 13 };
	static byte wheelSteps[] =
		{ 0, 0, 0, 1, 1, 1, 2, 2 };
	static int[] carPrices = new int[] {
		0,
		0,
		5000,
		60000,
		120000,
		200000,
		300000,
		500000
		};
	static int[] scoreThresholds = new int[]
		{
		0,
		0,
		0,
		50000,
		100000,
		150000,
		225000,
		300000,
		400000,
		600000
		};
	static int chaseThresholds[] =	{0, 0, 20000, 90000};
	static String typeLabels[] =	{"V", "I", "L"};
	static int bonusPrices[] = 	{5000, 2500, 1000};
	static int cashBonuses[] = 	{10000, 20000, 50000};
	static byte[][] spriteGroups = new byte[][]
		{
		{   55,  56, 57, 58},
		{   59,  60, 61, 62},
		{   63,  64        },
		{   65,  66, 67, 68},
		{   69,  70, 71, 72},
		{   73,  74, 75, 76},
		{   77,  78, 79,   },
		{   81,  80,       },
		{   83,  82,       },
		{   84,  85,       }
		};
	static boolean[] spriteNeeded = null;
	static boolean[] spriteDataNeeded = null;
	static byte[] spritePalettes = null;
	static boolean[] animNeeded = null;
	static LaneState[][] animUsers = null;
	static byte rivalModelMap[] =
		{ 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
	static int fullCircle = 0x3243f;
	static int halfCircle = fullCircle / 2;
	static int lastDelta;
	static int elapsedStage;
	static int prevHeat;
	static int policeSpawnTimer;
	static int vehicleSpawnTimer;
	/**
	 * VolumeControl levels for volumeIndex 0 to 3.
	 */
	static byte[] volumeTable = {0, 33, 66, 100};
	static byte clipData[][];
	static Player midiPlayer;
	static int currentClip = -1;
	/**
	 * Per clip: bit 0 allows loading, the low bits are matched against the loadClips mask, and
	 * bits 3 to 7 give the priority that playLooped compares.
	 */
	static byte clipFlags[] =
		{ 11, 11, 11, 7, 37, 37, 5, 29, 21, 21, 21, 13, 29, 29, 5, 29, 5, 29, 37 };
	/**
	 * Shared by drawPaddedValue; ten characters long.
	 */
	static final byte[] digitBuffer = new byte[10];
	static boolean blinkOn = false;
	// shake amplitude / speed pairs
	static byte[] stepTable = {0, 1, 4, 6, 6, 6, 6, 8};
	static byte shakeOffsetX;
	static byte shakeOffsetY;
	static byte effectFlags;
	static short effectDuration;
	static short effectTime;
	static short originX;
	static short originY;
	/**
	 * Current translation of graphics, kept so setViewOffset can undo it.
	 */
	static byte viewX = 0;
	static byte viewY = 0;
	private static boolean loading;
	/**
	 * Key states of the previous frame, copied in paint before they age.
	 */
	static byte[] previousStates;
	/**
	 * Per key slot: positive while held (the number of frames, up to 126), negative for one frame
	 * after release, 0 otherwise.
	 */
	static byte currStates[];
	/**
	 * The screen state that drawFrame dispatches on.
	 */
	static int gameState;
	/**
	 * The state the interruption box returns to.
	 */
	static int returnState;
	static boolean hidden;
	static boolean skipDraw = false;

	static Random random;
	static int randomRaw;
	static long frameStart;

	static int countdown;
	static boolean debugDraw;
	/**
	 * Twelve cells of random pairs, filled by seedTable.
	 */
	static int[][] gridCells = new int[12][2];
	static int lastSegmentStep = 0;

	/**
	 * Only the first crash counts. Later calls keep crashLevel and crashTime until loadTrack
	 * clears crashed. countdown 0 stops any nitro bar animation, and the police chase ends.
	 */
	static final void crash(byte crashType)
	{
		if (!crashed)
		{
			crashLevel = crashType;
			crashed = true;
			crashTime = 0;
			countdown = 0;
			policeChase = false;
		}
	}


	/**
	 * Applies one upgrade as percentages of the base values. Kind 0 raises handling 1; kind 1
	 * raises speeds 1 to 4; kind 2 trades handling 1 for stat 4; kind 3 does the reverse and adds
	 * a flat amount * 10 to stat 2; kind 4 lowers stats 0 and 1. Other kinds do nothing.
	 */
	private static final void applyUpgrade(Car car, int kind, int amount, short[] baseStats, int[] baseHandling, int[] baseSpeeds)
	{
		switch(kind)
		{
			case 0:
				applyDelta(car.handling, baseHandling, 1, amount);
				break;
			case 1:
				applyDelta(car.speeds, baseSpeeds, 1, amount);
				applyDelta(car.speeds, baseSpeeds, 2, amount);
				applyDelta(car.speeds, baseSpeeds, 3, amount);
				applyDelta(car.speeds, baseSpeeds, 4, amount);
				break;
			case 2:
				applyDelta(car.handling, baseHandling, 1, -amount);
				applyShortDelta(car.stats, baseStats, 4, amount);
				break;
			case 3:
				applyDelta(car.handling, baseHandling, 1, amount);
				applyShortDelta(car.stats, baseStats, 4, -amount);
				car.stats[2]+=amount*10;
				break;
			case 4:
				applyShortDelta(car.stats, baseStats, 0, -amount);
				applyShortDelta(car.stats, baseStats, 1, -amount);
				break;
		}
	}

	/**
	 * Marks image id for loadStep case 10. With dataOnly, the raw pack is kept for a later decode;
	 * otherwise the image is decoded at once in the given palette.
	 */
	private static final void requestImage(int id, boolean dataOnly, int palette)
	{
		// Only the first call for an index takes effect. A true dataOnly stores -1 as its byte.
		if(!spriteNeeded[id])
		{
			spriteNeeded[id]=true;
			spriteDataNeeded[id]=dataOnly;
			if(!dataOnly)
				spritePalettes[id]=(byte)palette;
			else
				spritePalettes[id]=-1;
		}
	}

	// stores user in the first free of the four slots of entry id
	private static final void requestSprite(int id, LaneState user)
	{
		// The first request for an id allocates its four user slots.
		if(!animNeeded[id])
		{
			animUsers[id]=new LaneState[4];
			animNeeded[id]=true;
		}
        // A null user is stored into a free slot, which leaves the slot free, so it only marks the
        // sprite as needed. Each id takes at most four users.
        int j=0; for(; j<4; j++){
			if(animUsers[id][j]==null)
				break;
		}
        animUsers[id][j]=user;
	}

	/**
	 * Reads three fonts from entry 0 of the font pack. Each font gives a glyph count, the size of
	 * its character table, three metrics, and then the character code of each glyph.
	 */
	static final void loadFonts()
	{
		fontGlyphs=new short[3][];
		fontMetrics=new short[3][3];
        loadPack("/FONT.pak");
		seekEntry(0);
		try
		{
			for(int i=0; i<3; i++)
			{
				int count=readWord();
				// The table maps character codes below its size to glyph indices, with -1 where
				// the font has no glyph.
				fontGlyphs[i]=new short[readWord()+1];
                // drawText uses metric 0 as the gap after a glyph, metric 1 as the line height and
                // metric 2 as the width of a space.
                int j=0; for(; j<3; j++)
					fontMetrics[i][j]=readShort();
				j=0; for(; j<fontGlyphs[i].length; j++)
					fontGlyphs[i][j]=-1;
                j=0; for(; j<count; j++)
					fontGlyphs[i][readWord()]=(short)j;
			}
		}
		catch(Exception quiet) {  }
		closePack();
	}

	// runs one step of loading the assets
	static final void loadStage(int i)
	{
		// Steps 0 to 9 read raw packs; step 10 builds the fixed sprites and the two effect
		// painters; step 11 closes the pack; steps 12 and 13 decode the images into all four
		// frames. Sprite 1 uses palette 1 and the rest palette 0. releaseAssets frees the same
		// ids.
		switch(i)
		{
			case 0:
				loadSprite("/SPRITE.pak", 1);
				break;
			case 1:
				loadSprite("/SPRITE.pak", 2);
				break;
			case 2:
				loadSprite("/SPRITE.pak", 40);
				break;
			case 3:
				loadSprite("/SPRITE.pak", 41);
				break;
			case 4:
				loadSprite("/SPRITE.pak", 51);
				break;
			case 5:
				loadSprite("/SPRITE.pak", 86);
				break;
			case 6:
				loadSprite("/SPRITE.pak", 87);
				break;
			case 7:
				loadSprite("/SPRITE.pak", 88);
				break;
			case 8:
				loadSprite("/SPRITE.pak", 101);
				break;
			case 9:
				loadSprite("/SPRITE.pak", 102);
				break;
			case 10:
				sprites[15]=new Sprite(15);
				sprites[16]=new Sprite(16);
				sprites[17]=new Sprite(17);
				sprites[30]=new Sprite(30);
				sprites[31]=new Sprite(31);
				backState=new LaneState();
				frontState=new LaneState();
				break;
			case 11:
				closePack();
				System.gc();
				break;
			case 12:
				createSpriteImage(86, 0, 1);
				createSpriteImage(87, 0, 1);
				createSpriteImage(88, 0, 1);
				createSpriteImage(101, 0, 1);
				createSpriteImage(102, 0, 1);
				break;
			case 13:
				createSpriteImage(1, 1, 1);
				createSpriteImage(2, 0, 1);
				createSpriteImage(51, 0, 1);
				createSpriteImage(40, 0, 1);
				createSpriteImage(41, 0, 1);
				break;
		}
	}

	/**
	 * Frees what loadStage built, id for id. Sprites that are missing are skipped.
	 */
	static final void releaseAssets()
	{
		if(backState!=null)
		{
			backState.data=null;
			backState.items=null;
		}
		if(frontState!=null)
		{
			frontState.data=null;
			frontState.items=null;
		}
		backState=null;
		frontState=null;
		clearImages(86);
		clearImages(87);
		clearImages(88);
		clearImages(101);
		clearImages(102);
		clearImages(1);
		clearImages(2);
		clearImages(51);
		clearImages(40);
		clearImages(41);
		if(sprites[15]!=null)
		{
			sprites[15].release();
			sprites[15]=null;
		}
		if(sprites[16]!=null)
		{
			sprites[16].release();
			sprites[16]=null;
		}
		if(sprites[17]!=null)
		{
			sprites[17].release();
			sprites[17]=null;
		}
		if(sprites[30]!=null)
		{
			sprites[30].release();
			sprites[30]=null;
		}
		if(sprites[31]!=null)
		{
			sprites[31].release();
			sprites[31]=null;
		}
        System.gc();
	}

	/**
	 * Decodes entry i of a pack in palette index. The stream holds the head, the tail and then the
	 * palettes, and the image data is assembled as head, chosen palette, tail.
	 */
	static final Image loadImage(String path, int i, int index, int packType)
	{
		try
		{
			loadPack(path);
			seekEntry(i);
			int headLength=readWord();
			int tailLength=readWord();
			int paletteLength=readWord();
			// The fourth word, the palette count, is not needed, since only the palette at index
			// is read.
			readWord();
			byte[] buf=new byte[headLength+paletteLength+tailLength];
			if(readBytes(buf, headLength)!=headLength)
				return null;
			if(readRange(buf, headLength+paletteLength, tailLength)!=tailLength)
				return null;
			// Skips the palettes before index, paletteLength bytes each.
			if(index!=0)
				skip(index*paletteLength);
			if(readRange(buf, headLength, paletteLength)!=paletteLength)
				return null;

            Image img=Image.createImage(buf, 0, headLength+paletteLength+tailLength);
			// With bit 0 of packType the image also goes into images: into all four frames, or
			// with bit 1 into frame index. Unlike createSpriteImage, it is returned in both cases.
			if((packType&1)!=0&&(packType&2)==0)
			{
                int j=0; for(; j<4; j++)
					images[i][j]=img;

			}
			else if((packType&1)!=0&&(packType&2)!=0)
				images[i][index]=img;
			return img;
		}
		catch(Exception e)
		{
			// Any failure is printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	static final void loadSprite(String path, int id)
	{
		byte[] buf=null;
		// An exception is swallowed, and whatever buf holds is then stored: null if the exception
		// came before the allocation, otherwise a partly filled buffer.
		try
		{
			loadPack(path);
			seekEntry(id);
			int headLength=readWord();
			int tailLength=readWord();
			int paletteLength=readWord();
			int paletteCount=readWord();
			// 6 header bytes (paletteCount, headLength, paletteLength as little-endian 16-bit values),
			// then paletteCount blocks of paletteLength bytes, then the image data
			buf=new byte[6+headLength+paletteLength+tailLength+paletteCount*paletteLength];
			buf[0]=(byte)(paletteCount&0xFF);
			buf[1]=(byte)(paletteCount>>8&0xFF);
			buf[2]=(byte)(headLength&0xFF);
			buf[3]=(byte)(headLength>>8&0xFF);
			buf[4]=(byte)(paletteLength&0xFF);
			buf[5]=(byte)(paletteLength>>8&0xFF);
			// The stream holds the headLength bytes, then the tailLength bytes, then the blocks, so they
			// are read in that order. A gap of paletteLength bytes is left between the first two for
			// createSpriteImage to fill.
			if(readRange(buf, 6+paletteCount*paletteLength, headLength)!=headLength)
				return;
			if(readRange(buf, 6+paletteCount*paletteLength+headLength+paletteLength, tailLength)!=tailLength)
				return;
			if(readRange(buf, 6, paletteCount*paletteLength)!=paletteCount*paletteLength)
				return;
		}
		catch(Exception quiet) {  }
		// A short read returns before this line, leaving imageData[id] unchanged.
		imageData[id]=buf;
	}

	/**
	 * Builds an image from imageId's pack with its palette slot swapped for palette index of
	 * paletteSourceId's pack. loadStep uses it to tint a body kit with the player's colour.
	 */
	static final Image createRecoloredImage(int imageId, int paletteSourceId, int index, int packType)
	{
		byte[] image=imageData[imageId];
		int paletteCount=image[0]&0xFF|(image[1]&0xFF)<<8;
		int headLength=image[2]&0xFF|(image[3]&0xFF)<<8;
		int paletteLength=image[4]&0xFF|(image[5]&0xFF)<<8;
		byte[] source=imageData[paletteSourceId];
		int sourcePaletteLength=source[4]&0xFF|(source[5]&0xFF)<<8;
		// i is where the head starts, after the 6 header bytes and all palette blocks.
		int i=6+paletteCount*paletteLength;
		// image of the first table with its block replaced by block index of the second
		byte[] png=new byte[image.length-i+(sourcePaletteLength-paletteLength)];
		System.arraycopy(image, i, png, 0, headLength);
		System.arraycopy(source, 6+index*sourcePaletteLength, png, headLength, sourcePaletteLength);
		// In the source, the tail follows the palette gap, so it is copied from after head +
		// paletteLength, and the new palette may differ in length.
		System.arraycopy(image, i+headLength+paletteLength, png, headLength+sourcePaletteLength, image.length-(i+headLength+paletteLength));
        Image img=Image.createImage(png, 0, png.length);
		// With bit 1 set, the image goes into frame 0, not frame index.
		if((packType&1)!=0&&(packType&2)==0)
		{
            int j=0; for(; j<4; j++)
				images[imageId][j]=img;

		}
		else if((packType&1)!=0&&(packType&2)!=0)
			images[imageId][0]=img;
		return img;
	}

	static final Image createSpriteImage(int i, int index, int packType)
	{
		byte[] buf;
		buf=imageData[i];
		int paletteCount=buf[0]&0xFF|(buf[1]&0xFF)<<8;
		int headLength=buf[2]&0xFF|(buf[3]&0xFF)<<8;
		int paletteLength=buf[4]&0xFF|(buf[5]&0xFF)<<8;
		// start is where the head begins. The head, the palette slot and the tail after it form
		// the data handed to createImage.
		int start=6+paletteCount*paletteLength;
		// copies block index into the image data before decoding it
		System.arraycopy(buf, 6+paletteLength*index, buf, start+headLength, paletteLength);
        // The buffer itself is changed: the palette slot keeps the last copied block. The blocks
        // at the front stay intact, so the same data can be decoded again with another palette.
        Image img=Image.createImage(buf, start, buf.length-start);
		// With bit 0 set the image goes into images and null is returned. Bit 1 clear fills all
		// four frames; bit 1 set fills only frame index.
		if((packType&1)!=0&&(packType&2)==0)
		{
            int j=0; for(; j<4; j++)
				images[i][j]=img;
			img=null;
		}
		else if((packType&1)!=0&&(packType&2)!=0)
		{
			images[i][index]=img;
			img=null;
		}
		return img;
	}

	static final void clearImages(int i)
	{
        int j=0; for(; j<4; j++)
			images[i][j]=null;
	}

	/**
	 * Reads an image entry from the open pack, laid out like the 18-byte TGA header with a colour
	 * map. Returns width, height, a 256-entry RGB palette and 8-bit pixels with the top row first;
	 * any exception gives null.
	 */
	static final byte[] readEntry(int id)
	{
		seekEntry(id);
		byte[] buf;
		try
		{
			// The id field length, colour map type and image type; only the id length is kept.
			int idLength=readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			int paletteStart=readWord();
			int paletteCount=readWord();
			// The colour map entry size and the x and y origins are skipped.
			readUnsignedByte();
			skip(4);
			int width=readWord();
			int height=readWord();
			// The pixel depth byte is skipped, since pixels are read one byte each.
			readUnsignedByte();
			int descriptor=readUnsignedByte();
			if(idLength!=0)
				skip(idLength);
			// 2 size bytes, 256 three-byte palette entries, then the pixel rows
			buf=new byte[770+width*height];
            int i=0;
			// Width and height are stored in one byte each, so both must be below 256.
			// mirrorFrames and interpolateRow read them back from these bytes.
			buf[i++]=(byte)(width&0xFF);
			buf[i++]=(byte)(height&0xFF);
			// Palette entries before paletteStart stay black, and entries after the map stay 0.
			for (; paletteStart!=0; paletteStart--)
			{
				buf[i++]=0; buf[i++]=0; buf[i++]=0;
			}
			for (; paletteCount!=0; paletteCount--)
			{
                // The file stores blue, green, red. The buffer keeps red, green, blue, the order
                // loadPalette reads.
                int blue=readUnsignedByte();
                int green=readUnsignedByte();
                int red=readUnsignedByte();
				buf[i++]=(byte)red;
				buf[i++]=(byte)green;
				buf[i++]=(byte)blue;
			}
			int row;
			// rows are stored bottom-up unless bit 5 of the descriptor is set
			if((descriptor&0x20)==0)
                row=(height-1)*width+768+2;
			else
                row=770;
			// Bottom-up rows fill from the last row backwards: with width 10 and height 4, the
			// first row read lands at 770 + 30.
			for(; height!=0; height--)
			{
				readRange(buf, row, width);
				if((descriptor&0x20)==0)
					row-=width;
				else
					row+=width;
			}
		}
		catch(Exception e)
		{
			buf=null;
		}
		return buf;
	}


   // Runs one step of race loading; returns false once loading is complete.
   static final boolean loadStep(int step) {
      switch(step) {
      case 1:
         // Entry 2 of the text pack holds the race texts. The menu texts were freed by
         // releaseSprites before race loading began.
         texts = loadTexts(2);
         break;
      case 2:
         Car.projectedX = new int[128];
         Car.projectedY = new int[128];
         // There are 20 road slots. listedCars and racerSamples keep 10 entries per slot.
         slotSegments = new int[20];
         segmentX = new int[20];
         segmentDepth = new int[20];
         segmentY = new int[20];
         segmentDeltaX = new int[20];
         segmentDeltaDepth = new int[20];
         segmentDeltaHeight = new int[20];
         segmentClipBottom = new int[20];
         listedCounts = new short[20];
         listedCars = new short[20][10];
         racerSamples = new int[20][10];
         screenX1 = new int[20];
         screenY1 = new int[20];
         screenWidth1 = new int[20];
         screenY2 = new int[20];
         screenX2 = new int[20];
         screenWidth2 = new int[20];
         segmentFlags = new int[20];
         segmentLeft = new int[20];
         segmentRight = new int[20];
         segmentBottom = new int[20];
         segmentTop = new int[20];
         hudImage = Image.createImage(51, 47);
         // 113 image ids and 42 sprite ids, the same sizes as images and sprites.
         spriteNeeded = new boolean[113];
         spritePalettes = new byte[113];
         spriteDataNeeded = new boolean[113];
         animNeeded = new boolean[42];
         animUsers = new LaneState[42][];
         // focalLength is used by every perspective division. loadTrack needs it set for the
         // object scales it computes in the next step.
         focalLength = 128;
         roadDepth = 32768;
         camHeight = 1100;
         // camHeight shifted by 8 bits: 1100 << 8 = 281600.
         camDistance = camHeight << 8;
         camTilt = 0;
         targetTilt = 0;
         memoryLow = false;
         break;
      case 3:
         // state[1] is the track chosen in the menu; trackHeader[0] is the id of its background
         // image.
         loadTrack(state[1]);
         backgroundImageId = trackHeader[0];
         break;
      case 4:
         // Decoded in palette 0 during step 10 and read back in step 18.
         requestImage(trackHeader[0], false, 0);
         break;
      case 5:
         // Builds the road strips. loadRoad also drops trackHeader, which is why the background id
         // was saved above.
         loadRoad();
         break;
      case 6:
         // Only requests the object images and sprites; step 14 builds the objects once they are
         // loaded.
         loadTrackObjects(false);
         break;
      case 7:
         requestImage(86, false, 0);
         requestImage(87, false, 0);
         break;
      case 8:
         requestImage(102, false, 0);
         requestImage(103, false, 0);
         requestImage(103, false, 0);
         // A null user only marks sprite 31 as needed. drawHud and drawHudPanel point drawPart at
         // it.
         requestSprite(31, null);
         // Sprite 32 gets three users here, out of its four slots.
         requestSprite(32, backState);
         requestSprite(32, frontState);
         requestSprite(32, turnSign);
         break;
      case 9:
         {
            int[] modelIds = new int[2];
            player = new Car(0, 5);
            if (state[2] == 3) {
               // Mode 3 first loads entry 10, the entry policeCar also loads. The second load
               // below overwrites the handling, speeds and stats read here.
               loadCarModel(10, player, modelIds, false);
            } else {
               loadCarModel(state[0], player, modelIds, true);
            }

            // The player starts in lane 0 with no lane offset.
            player.lane = 0;
            player.laneOffset = 0;
            // In mode 3 the player car is loaded again with state[0]. The player's image and
            // sprite ids come from this second load, while part 0 takes sprite 27 on image 98.
            if (state[2] == 3) {
               int[] playerIds = new int[2];
               loadCarModel(state[0], player, playerIds, true);
               playerImageId = playerIds[0];
               playerSpriteId = playerIds[1];
               requestImage(playerImageId, true, -1);
               requestSprite(playerSpriteId, null);
               requestImage(98, false, 0);
               requestSprite(27, player.parts[0]);
            } else {
               playerImageId = modelIds[0];
               playerSpriteId = modelIds[1];
               requestImage(playerImageId, true, -1);
               requestSprite(playerSpriteId, player.parts[0]);
            }

            // Parts 1, 2 and 4 of the player draw with sprites 15 and 16.
            requestSprite(15, player.parts[1]);
            requestSprite(16, player.parts[2]);
            requestSprite(16, player.parts[4]);
            // Kit images start at 16. Body kit variant v uses 16 + v - 1 (variant 1 → 16, variant
            // 2 → 17), state[7] uses 18 and state[6] uses 19. Step 13 blits them with the
            // same numbering.
            int kitBase = 16;
            int bodykit = state[5];
            if (bodykit > 0) {
               requestImage(kitBase + bodykit - 1, true, -1);
            }

            if (state[6] > 0) {
               requestImage(kitBase + 3, true, -1);
            }

            if (state[7] > 0) {
               requestImage(kitBase + 2, true, -1);
            }

            // Six actors take the markers that spawnFromMarkers activates; their types select the
            // track object sections 5 and up.
            actors = new Car[6];

            for (int n = 0; n < 6; n++) {
               actors[n] = new Car(4, 0);
            }

            // Image 100 is for the traffic car, which step 16 pre-renders into section 2.
            requestImage(100, true, -1);
            requestSprite(29, null);
            // Traffic cars are not read from the car pack, so these two stats are set by hand.
            trafficCars = new Car[1];

            for (int n = 0; n < 1; n++) {
               trafficCars[n] = new Car(2, 0);
               trafficCars[n].stats = new short[10];
               trafficCars[n].stats[5] = 182;
               trafficCars[n].stats[6] = 273;
            }

            // Rivals use the player's model, mapped through rivalModelMap in mode 1, and model 0
            // in mode 3.
            int rivalModel = state[0];
            if (state[2] == 1) {
               rivalModel = rivalModelMap[rivalModel * 2 + 1];
            }

            if (state[2] == 3) {
               rivalModel = 0;
            }

            rivals = new Car[2];

            for (int n = 0; n < 2; n++) {
               rivals[n] = new Car(1, 1);
               // Both rivals load the same entry, and modelIds ends up holding its image and
               // sprite ids.
               loadCarModel(rivalModel, rivals[n], modelIds, false);
            }

            // Only modes 1 and 3 need the rival's own image. In the other modes, step 12 draws the
            // rivals with the player's image in another colour.
            if (state[2] == 1 || state[2] == 3) {
               rivalImageId = modelIds[0];
               rivalSpriteId = modelIds[1];
               requestImage(rivalImageId, true, -1);
               requestSprite(rivalSpriteId, null);
            }

            // policeCar loads entry 10. In mode 3, sprite 27 is already bound to the player, so it
            // is not bound here.
            policeCar = new Car(3, 2);
            loadCarModel(10, policeCar, modelIds, false);
            if (state[2] != 3) {
               requestImage(98, false, 0);
               requestSprite(27, policeCar.parts[0]);
            }

            // The helicopter uses image 99 and sprite 28; shadowAnim shares sprite 15.
            helicopter = new Car(5, 1);
            requestImage(99, false, 0);
            requestSprite(28, helicopter.parts[0]);
            requestSprite(15, shadowAnim);
            // The roadblock is not read from the car pack either. Image 112 and sprite 41 are
            // pre-rendered into section 4 in step 15.
            roadblock = new Car(6, 0);
            roadblock.stats = new short[10];
            roadblock.stats[5] = 364;
            roadblock.stats[6] = 273;
            requestImage(112, true, -1);
            requestSprite(41, null);
            System.gc();
            // Step 10 walks all 113 image ids starting here.
            spriteLoadIndex = 0;
            break;
         }
      case 10:
         {
            // One image id per call, so each load happens in its own frame under the loading bar.
            int index = spriteLoadIndex;
            if (spriteNeeded[index]) {
               // Data-only requests keep the raw pack in imageData for a later createSpriteImage.
               if (spriteDataNeeded[index]) {
                  loadSprite("/SPRITE.pak", index);
               }

               // Other requests are decoded at once into all four frames. Data-only ones stored
               // palette -1 and skip this.
               byte palette = spritePalettes[index];
               if (palette >= 0) {
                  loadImage("/SPRITE.pak", index, palette, 1);
               }
            }

            System.gc();
            spriteLoadIndex++;
            if (spriteLoadIndex >= 113) {
               // After the last id the pack is closed and the step is not repeated.
               closePack();
               break;
            }

            // repeat this step for the next sprite
            loadingStep--;
            break;
         }
      case 11:
         // Each needed sprite id gets one Sprite object, shared by all its users, and each user
         // restarts at frame 0.
         for (int anim = 0; anim < 42; anim++) {
            if (animNeeded[anim]) {
               sprites[anim] = new Sprite(anim);

               for (int part = 0; part < 4; part++) {
                  if (animUsers[anim][part] != null) {
                     animUsers[anim][part].sprite = sprites[anim];
                     animUsers[anim][part].frame = 0;
                  }
               }
            }
         }

         closePack();
         System.gc();
         break;
      case 12:
         {
            // If randomRange can only return state[4], the loop below never exits. The color
            // it picks is used only in the branch outside modes 1 and 3.
            int color;

            // pick a color different from the player's
            for (color = state[4]; color == state[4]; color = randomRange(0, player.colorCount)) {
            }

            // Each of the three values is an animation id, and prerenderFrames makes one frame per
            // entry.
            int[] paletteParams = new int[3];
            paletteParams[0] = 7;
            paletteParams[1] = 6;
            paletteParams[2] = 30;
            // Outside modes 1 and 3, the rivals use the player's car in a colour other than
            // state[4].
            if (state[2] != 1 && state[2] != 3) {
               createSpriteImage(playerImageId, color, 1);
               // The image in that colour is drawn through the player's sprite into section 1 and
               // then dropped; the raw data stays for step 13.
               prerenderFrames(1, playerSpriteId, playerImageId, paletteParams, color);

               for (int n = 0; n < 2; n++) {
                  rivals[n].setSection(1);
               }

               clearImages(playerImageId);
               System.gc();
               break;
            }

            // Modes 1 and 3 pre-render the rival's own image in palette 0.
            createSpriteImage(rivalImageId, 0, 1);
            prerenderFrames(1, rivalSpriteId, rivalImageId, paletteParams, 0);

            for (int n = 0; n < 2; n++) {
               rivals[n].setSection(1);
            }

            clearImages(rivalImageId);
            System.gc();
            break;
         }
      case 13:
         if (state[2] == 3) {
            // In mode 3, the player's image keeps palette 0 and gets no kit layers.
            createSpriteImage(playerImageId, 0, 1);
         } else {
            // Decodes the player's car in the chosen colour, then flattens it together with the
            // kit layers into one image.
            createSpriteImage(playerImageId, state[4], 1);
            int width = images[playerImageId][0].getWidth();
            int height = images[playerImageId][0].getHeight();
            // composite is filled with magenta (-65281 is 0xFFFF00FF) before anything is drawn, so
            // the uncovered parts can be made transparent afterwards.
            Image composite = Image.createImage(width, height);
            Graphics previous = graphics;
            graphics = composite.getGraphics();
            graphics.setColor(-65281);
            fillArea(0, 0, width, height);
            drawImageAt(images[playerImageId][0], 0, 0, Graphics.TOP | Graphics.LEFT);
            // The decoded car is dropped as soon as it is on the composite, so only one layer is
            // decoded at a time.
            clearImages(playerImageId);
            System.gc();
            int kitBase = 16;

            // Each layer has its own try, so one failing layer still leaves the base car and the
            // other layers in the composite. Layer order sets overlap: state[7], then
            // state[6], then the body kit on top.
            try {
               int variant = state[7];
               if (variant > 0) {
                  int layer = kitBase + 2;
                  createSpriteImage(layer, variant - 1, 1);
                  drawImageAt(images[layer][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                  clearImages(layer);
                  // The layer's raw data is not needed once the layer is on the composite.
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on VINYLS BLIT!");
            }

            try {
               int variant = state[6];
               if (variant > 0) {
                  int layer = kitBase + 3;
                  createSpriteImage(layer, variant - 1, 1);
                  drawImageAt(images[layer][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                  clearImages(layer);
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on VINYLS BLIT!");
            }

            try {
               int variant = state[5];
               if (variant > 0) {
                  // The body kit is tinted with the player's color state[4] before blitting,
                  // unlike the vinyl layers, which use variant - 1.
                  int layer = kitBase + variant - 1;
                  createRecoloredImage(layer, playerImageId, state[4], 1);
                  drawImageAt(images[layer][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                  clearImages(layer);
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on BODYKIT BLIT!");
            }

            int[] pixels = new int[width * height];
            composite.getRGB(pixels, 0, width, 0, 0, width, height);
            System.gc();
            int displayColor = graphics.getDisplayColor(16711935);
            // MicroEmulator does not implement getDisplayColor and answers -1; its images keep colours exact.
            if (displayColor == -1) {
               displayColor = 16711935;
            }
            int count = width * height;

            // turn the magenta background transparent
            for (int p = 0; p < count; p++) {
               if ((pixels[p] & 0xffffff) == displayColor) {
                  // 16777215 is 0x00FFFFFF, white with alpha 0.
                  pixels[p] = 16777215;
               }
            }

            // Only frame 0 is replaced, with an ARGB image whose alpha keeps the background out.
            images[playerImageId][0] = Image.createRGBImage(pixels, width, height, true);
            graphics = previous;
            System.gc();
         }

         // The raw player data is dropped in both branches; the decoded image stays.
         imageData[playerImageId] = null;
         break;
      case 14:
         // Object images are decoded and pre-rendered into sections 5 and up.
         loadTrackObjects(true);
         break;
      case 15:
         {
            createSpriteImage(112, 0, 1);
            int[] params = new int[1];
            params[0] = 0;
            // Animation 0 of sprite 41 is pre-rendered into section 4 for the roadblock.
            prerenderFrames(4, 41, 112, params, 0);
            roadblock.setSection(4);
            clearImages(112);
            imageData[112] = null;
            System.gc();
            break;
         }
      case 16:
         {
            int[] menuParams = new int[2];
            menuParams[0] = 2;
            menuParams[1] = 19;
            // Section 0 gets animations 2 and 19 of sprite 15.
            prerenderFrames(0, 15, 86, menuParams, 0);
            createSpriteImage(100, 0, 1);
            int[] trafficParams = new int[2];
            trafficParams[0] = 1;
            trafficParams[1] = 0;
            // Section 2 gets animations 1 and 0 of sprite 29 for the traffic car.
            prerenderFrames(2, 29, 100, trafficParams, 0);

            for (int n = 0; n < 1; n++) {
               trafficCars[n].setSection(2);
            }

            imageData[100] = null;
            clearImages(100);
            System.gc();
            System.gc();
            break;
         }
      case 17:
         {
            int maxArea = 0;

            // drawTransformed writes each frame into pixelBuffer, scaled at or below its own size,
            // so the largest frame area found here bounds what it needs. grayscale also uses this
            // buffer.
            for (int set = 0; set < frameData.length; set++) {
               if (frameData[set] != null) {
                  for (int frame = 0; frame < frameData[set].length; frame++) {
                     int w = frameWidths[set][frame];
                     int h = frameHeights[set][frame];
                     if (w * h > maxArea) {
                        maxArea = w * h;
                     }
                  }
               }
            }

            // With no frames at all, pixelBuffer keeps its old value.
            if (maxArea != 0) {
               pixelBuffer = new int[maxArea];
            }
            break;
         }
      case 18:
         // The background decoded in step 10 is frame 0 of its image id.
         backgroundImage = images[backgroundImageId][0];
         backgroundHeight = backgroundImage.getHeight();
         heading = 0;
         camSlope = 0;
         camSegment = 0;
         // updateWorld replaces these camera values from the player on the first race frame,
         // except heading, which it only changes in steps.
         camOffset = 360;
         camLateral = 0;
         lastCamSegment = camSegment;
         lastCamOffset = camOffset;
         lastHeading = heading;
         panoramaX = 0;
         backgroundTop = 20;
         nearDepth = 350;
         roadCurve = 0;
         horizonX = 128;
         horizonY = 84;
         // position -1 means no standing yet; updateWorld sets it.
         position = -1;
         lastObjectIndex = -1;
         heat = 0;
         offRoadTimer = 0;
         draftTimer = 0;
         nitroProgress = 0;
         nitroLevel = 2;
         lastDelta = 0;
         balance = 0;
         lap = 0;
         policeTimer = 0;
         // The tutorial, which shows the lap banner and stops the shake, runs only in mode 0 on
         // the first race.
         if (state[2] == 0 && firstRace) {
            tutorialActive = true;
         } else {
            tutorialActive = false;
         }

         policeChase = false;
         camLateral = player.startPosition;
         roadBottom = 0;
         wrongWay = false;
         bonus = 0;
         prevBonus = 0;
         hudIndex = 18;
         captionTimer = 0;
         shakeX = 0;
         shakeY = 0;
         shakeTimer = 0;
         // nitroAnim draws with sprite 31, the same sprite as the HUD.
         nitroAnim.sprite = sprites[31];
         nitroAnim.visible = true;
         flagged = true;
         spawnIndex = 0;
         // Car statics and the race stats are reset before the mode-specific values below are set.
         Car.resetStatics();
         resetRaceStats();
         raceStartTime = 0L;
         // The default race is 3 laps. Mode 1 runs 2 laps with a lap time limit of 20. Mode 3 sets
         // a target score of 10000 and nitro level 8.
         lapCount = 3;
         if (state[2] == 1) {
            outlawLead = 20;
            lapCount = 2;
         } else if (state[2] == 3) {
            balance = 10000;
            nitroLevel = 8;
         }

         // These values overwrite the zeros set for offRoadTimer and draftTimer above, so the
         // times start at 1000.
         wrongWayTimer = 1000;
         fastWrongWayTimer = 1000;
         draftTimer = 1000;
         offRoadTimer = 1000;
         raceFinished = false;
         break;
      case 19:
         // Clips with flag bit 2 are loaded for the race and clip 6 is prefetched. drawLoading
         // starts it when loading ends.
         resetTimers();
         preloadClips(4);
         prefetchClip(6);
         break;
      case 20:
         // All raw image data is dropped; only decoded images and pre-rendered frames remain.
         if (imageData != null) {
            for (int n = 0; n < imageData.length; n++) {
               imageData[n] = null;
            }
         }

         loadingFinished = true;
         // false tells drawLoading to start the race.
         return false;
      default:
         break;
      }

      return true;
   }

   /**
    * Frees what the race loaded so the menus can load again: track and slot tables, pre-rendered
    * frames, cars, every sprite but 0, every image but 40, the sound clips and the raw data.
    */
   static final void freeRaceResources() {
      trackHeader = null;
      releaseTrack();
      hudImage = null;
      spriteNeeded = null;
      spritePalettes = null;
      spriteDataNeeded = null;
      animNeeded = null;
      if (animUsers != null) {
         for (int n = 0; n < animUsers.length; n++) {
            animUsers[n] = null;
         }

         animUsers = null;
      }

      slotSegments = null;
      segmentX = null;
      segmentDepth = null;
      segmentY = null;
      segmentDeltaX = null;
      segmentDeltaDepth = null;
      segmentDeltaHeight = null;
      segmentClipBottom = null;
      listedCounts = null;
      if (listedCars != null) {
         for (int n = 0; n < listedCars.length; n++) {
            listedCars[n] = null;
         }

         listedCars = null;
      }

      if (racerSamples != null) {
         for (int n = 0; n < racerSamples.length; n++) {
            racerSamples[n] = null;
         }

         racerSamples = null;
      }

      screenX1 = null;
      screenY1 = null;
      screenWidth1 = null;
      screenY2 = null;
      screenX2 = null;
      screenWidth2 = null;
      segmentFlags = null;
      segmentLeft = null;
      segmentRight = null;
      segmentBottom = null;
      segmentTop = null;
      backgroundImage = null;
      segmentCurves = null;
      segmentSlopes = null;
      segmentMarks = null;
      timers = null;
      wallColors = null;
      wallWidths = null;
      wallHeights = null;
      objectHeights = null;
      objectScales = null;
      objectHalfWidths = null;
      objectFlags = null;
      objectSpeeds = null;
      if (objectSprites != null) {
         for (int n = 0; n < objectSprites.length; n++) {
            objectSprites[n] = null;
         }

         objectSprites = null;
      }

      if (objectExtraSprites != null) {
         for (int n = 0; n < objectExtraSprites.length; n++) {
            objectExtraSprites[n] = null;
         }

         objectExtraSprites = null;
      }

      triggerObjects = null;
      triggerPositions = null;
      segmentObjects = null;
      if (trackImages != null) {
         for (int n = 0; n < trackImages.length; n++) {
            if (trackImages[n] != null) {
               for (int inner = 0; inner < trackImages[n].length; inner++) {
                  trackImages[n][inner] = null;
               }
            }

            trackImages[n] = null;
         }

         trackImages = null;
      }

      eventTimes = null;
      shapeSizes = null;
      if (shapeCommands != null) {
         for (int n = 0; n < shapeCommands.length; n++) {
            if (shapeCommands[n] != null) {
               for (int inner = 0; inner < shapeCommands[n].length; inner++) {
                  shapeCommands[n][inner] = null;
               }

               shapeCommands[n] = null;
            }
         }

         shapeCommands = null;
      }

      gradeTopSpeeds = null;
      gradeAccelerations = null;
      gradeOffsets = null;
      // The shared painters stay, but lose their sprites and frame data.
      if (painter != null) {
         painter.frameData = null;
         painter.sprite = null;
      }

      if (drawPart != null) {
         drawPart.frameData = null;
         drawPart.sprite = null;
      }

      if (backState != null) {
         backState.frameData = null;
         backState.sprite = null;
      }

      if (frontState != null) {
         frontState.frameData = null;
         frontState.sprite = null;
      }

      if (turnSign != null) {
         turnSign.frameData = null;
         turnSign.sprite = null;
      }

      if (nitroAnim != null) {
         nitroAnim.frameData = null;
         nitroAnim.sprite = null;
      }

      if (shadowAnim != null) {
         shadowAnim.frameData = null;
         shadowAnim.sprite = null;
      }

      pixelBuffer = null;
      // Each car is disposed before its reference is dropped.
      if (player != null) {
         player.dispose();
         player = null;
      }

      if (roadblock != null) {
         roadblock.dispose();
         roadblock = null;
      }

      if (helicopter != null) {
         helicopter.dispose();
         helicopter = null;
      }

      if (policeCar != null) {
         policeCar.dispose();
         policeCar = null;
      }

      if (trafficCars != null) {
         for (int n = 0; n < trafficCars.length; n++) {
            if (trafficCars[n] != null) {
               trafficCars[n].dispose();
               trafficCars[n] = null;
            }
         }

         trafficCars = null;
      }

      if (rivals != null) {
         for (int n = 0; n < rivals.length; n++) {
            if (rivals[n] != null) {
               rivals[n].dispose();
               rivals[n] = null;
            }
         }

         rivals = null;
      }

      if (actors != null) {
         for (int n = 0; n < actors.length; n++) {
            if (actors[n] != null) {
               actors[n].dispose();
               actors[n] = null;
            }
         }

         actors = null;
      }

      if (Car.routePoints != null) {
         for (int n = 0; n < Car.routePoints.length; n++) {
            Car.routePoints[n] = null;
         }

         Car.routePoints = null;
      }

      if (frameData != null) {
         for (int n = 0; n < frameData.length; n++) {
            if (frameData[n] != null) {
               for (int inner = 0; inner < frameData[n].length; inner++) {
                  frameData[n][inner] = null;
               }

               frameData[n] = null;
            }
         }

         frameData = null;
      }

      if (frameWidths != null) {
         for (int n = 0; n < frameWidths.length; n++) {
            frameWidths[n] = null;
         }

         frameWidths = null;
      }

      if (frameHeights != null) {
         for (int n = 0; n < frameHeights.length; n++) {
            frameHeights[n] = null;
         }

         frameHeights = null;
      }

      if (frameOffsetsX != null) {
         for (int n = 0; n < frameOffsetsX.length; n++) {
            frameOffsetsX[n] = null;
         }

         frameOffsetsX = null;
      }

      if (frameOffsetsY != null) {
         for (int n = 0; n < frameOffsetsY.length; n++) {
            frameOffsetsY[n] = null;
         }

         frameOffsetsY = null;
      }

      if (frameFlags != null) {
         for (int n = 0; n < frameFlags.length; n++) {
            frameFlags[n] = null;
         }

         frameFlags = null;
      }

      // sprite 0 stays loaded
      if (sprites != null) {
         for (int n = 0; n < sprites.length; n++) {
            if (sprites[n] != null && n != 0) {
               sprites[n].release();
               sprites[n] = null;
            }
         }
      }

      // image 40 stays loaded
      if (images != null) {
         for (int n = 0; n < images.length; n++) {
            if (images[n] != null && n != 40) {
               clearImages(n);
            }
         }
      }

      Car.projectedX = null;
      Car.projectedY = null;
      // The race clips are stopped and dropped; menu group 13 loads the menu clips again.
      releaseSound();
      if (imageData != null) {
         for (int n = 0; n < imageData.length; n++) {
            imageData[n] = null;
         }
      }

      System.gc();
   }


  /**
   * One step of menu loading; drawLoading calls groups 0 to 18 in order, and group 7 does nothing.
   * With full false, the sprites 0 to 3, texts and music that releaseSprites(false) kept are not
   * loaded again.
   */
  static final void loadSpriteGroup(int group, boolean full)
  {
    switch (group)
    {
    case 0:
      loadSprite("/SPRITE.pak", 1);

      break;
    case 1:
      loadSprite("/SPRITE.pak", 2);
      loadSprite("/SPRITE.pak", 3);

      break;
    case 2:
      loadSprite("/SPRITE.pak", 4);

      break;
    case 3:
      loadSprite("/SPRITE.pak", 40);

      break;
    case 4:
      loadSprite("/SPRITE.pak", 41);

      break;
    case 5:
      loadSprite("/SPRITE.pak", 42);

      break;
    case 6:
      loadSprite("/SPRITE.pak", 51);

      break;
    case 8:
      loadSprite("/SPRITE.pak", 52);
      loadSprite("/SPRITE.pak", 53);
      loadSprite("/SPRITE.pak", 54);

      break;
    case 9:
      // The first two rows of spriteGroups are the part images of the two menu cars.
      for (int set = 0; set < 2; set++) {
        for (int k = 0; k < spriteGroups[set].length; k++)
          loadSprite("/SPRITE.pak", spriteGroups[set][k]);
      }
      loadSprite("/SPRITE.pak", 112);

      break;
    case 10:
      if (full) {
        sprites[0] = new Sprite(0);
        sprites[1] = new Sprite(1);
        sprites[2] = new Sprite(2);
        sprites[3] = new Sprite(3);
      }
      sprites[4] = new Sprite(4);
      // painter draws text with sprite 0, and drawPart draws the menu decorations with sprite 3.
      painter.sprite = sprites[0];
      drawPart.sprite = sprites[3];

      break;
    case 11:
      for (int n = 0; n < 2; n++) {
        sprites[(5 + n)] = new Sprite(5 + n);
      }
      sprites[41] = new Sprite(41);

      break;
    case 12:
      if (full) {
        texts = loadTexts(0);
      }

      break;
    case 13:
      if (full) {
        loadClips(2);
      }

      break;
    case 14:
      loadCars();

      // With memoryLow set, the car preview is also rebuilt now.
      if (memoryLow) {
        initCars();
        placeCars(true);
      }
      break;
    case 15:
      closePack();
      System.gc();

      break;
    case 16:
      // Image 40 is decoded in palettes 0 to 2, one per frame, since bit 1 of packType 3 stores
      // into frame index.
      createSpriteImage(40, 0, 3);
      createSpriteImage(40, 1, 3);
      createSpriteImage(40, 2, 3);

      break;
    case 17:
      Graphics previous = graphics;
      // Only car 0 gets its label image here.
      int car = 0;
      Image label = Image.createImage(128, 20);
      graphics = label.getGraphics();
      // A bought car shows its picture, raised by carIconOffsets. A car not yet bought shows its
      // price on black.
      if (car < carTier)
      {
        createSpriteImage(4 + car, 0, 1);
        drawImageAt(images[(4 + car)][0], 0, 0 - carIconOffsets[car], Graphics.TOP | Graphics.LEFT);
        clearImages(4 + car);
      }
      else
      {
        graphics.setColor(0);
        fillArea(0, 0, 128, 20);
        String price = new StringBuffer().append(new String(texts[93])).append(" ").append(carPrices[car]).append(" $").toString();

        painter.sprite = sprites[0];
        painter.palette = 0;
        drawLabel(price, 0, 64, 8, Graphics.HCENTER | Graphics.VCENTER);
      }

      // The label replaces frame 0 of image 4 + car, which drawScreen shows on the car screen.
      images[(4 + car)][0] = label;
      imageData[(4 + car)] = null;
      graphics = previous;

      break;
    case 18:
      createSpriteImage(2, 0, 1);
      createSpriteImage(3, 0, 1);
      createSpriteImage(42, 0, 1);
      // Images 51 and 41 are decoded in three palettes each, and their raw data is then dropped.
      createSpriteImage(51, 0, 3);
      createSpriteImage(51, 1, 3);
      createSpriteImage(51, 2, 3);
      createSpriteImage(41, 0, 3);
      createSpriteImage(41, 1, 3);
      createSpriteImage(41, 2, 3);
      imageData[41] = null;
      imageData[51] = null;
    }
  }

  /**
   * Without full, sprites 0 to 3, the texts and the menu music survive. This matches
   * loadSpriteGroup skipping their reload when full is false. sprites[0] is never released here.
   */
  static final void releaseSprites(boolean full)
  {
    if (full) {
      releaseMenuSound();
    }
    // The shared painters lose their sprites first.
    painter.buffer = null;
    painter.sprite = null;
    drawPart.buffer = null;
    drawPart.sprite = null;
    if (full)
    {
      if (sprites[1] != null) {
        sprites[1].release();
        sprites[1] = null;
      }
      if (sprites[2] != null) {
        sprites[2].release();
        sprites[2] = null;
      }
      if (sprites[3] != null) {
        sprites[3].release();
        sprites[3] = null;
      }
    }
    if (sprites[4] != null) {
      sprites[4].release();
      sprites[4] = null;
    }
    for (int n = 0; n < 2; n++) {
      if (sprites[(5 + n)] != null) {
        sprites[(5 + n)].release();
        sprites[(5 + n)] = null;
      }
    }
    if (sprites[41] != null) {
      sprites[41].release();
      sprites[41] = null;
    }

    clearImages(1);
    clearImages(2);
    clearImages(3);
    clearImages(51);
    clearImages(42);
    clearImages(40);
    clearImages(41);
    for (int n = 0; n < 3; n++) {
      clearImages(52 + n);
    }
    for (int n = 0; n < 8; n++) {
      clearImages(4 + n);
    }
    for (int set = 0; set < 2; set++) {
      for (int k = 0; k < spriteGroups[set].length; k++) {
        clearImages(spriteGroups[set][k]);
      }
    }
    // carData goes too, so updateTiers needs loadCars again after a race.
    if (carData != null)
    {
      for (int car = 0; car < 2; car++) {
        if (carData[car] != null) {
          for (int row = 0; row < carData[car].length; row++) {
            carData[car][row] = null;
          }
          carData[car] = null;
        }
      }
      carData = null;
    }

    if (full)
    {
      if (imageData[40] != null) {
        // With full, image 40 is rebuilt in palette 3 in all four frames before its raw data goes
        // below. freeRaceResources keeps image 40 through the race.
        createSpriteImage(40, 3, 1);
      }
      releaseText();
      painter.sprite = sprites[0];
      painter.palette = 0;
    }
    for (int n = 0; n < imageData.length; n++)
      imageData[n] = null;
    System.gc();
  }

  /**
   * Reads the menu summary of the two cars: the header values, the 32 slot rows and the colours.
   */
  static final void loadCars()
  {
    carData = new int[2][][];

    loadPack("/CAR.pak");
    for (int car = 0; car < 2; car++)
    {
      carData[car] = new int[34][];
      seekEntry(car);
      // The read helpers swallow their own failures, so a broken entry gives zeros rather than an
      // exception.
      try
      {
        // These 23 bytes are the ones loadCarModel reads first: 2 info bytes, 5 handling bytes, 4
        // speed bytes plus a speed word, and 10 stats.
        skip(23);
        carData[car][0] = new int[7];
        // Row 0 holds: [0] the top speed in km/h, [1] and [2] from a packed word (4 and 2 bits),
        // [3] the power from its low 10 bits, [4] the acceleration time in tenths, [5] the weight,
        // [6] the colour count. updateLabels reads it this way, with [2] indexing typeLabels.
        carData[car][0][0] = readWord();
        int packed = readWord();
        carData[car][0][1] = ((packed & 0xF000) >> 12);
        carData[car][0][2] = ((packed & 0xC00) >> 10);
        carData[car][0][3] = (packed & 0x3FF);
        carData[car][0][4] = readByte();
        carData[car][0][5] = readWord();
        // Rows 1 to 32 hold three words each, one row per slot value. Column 1 is the unlock price
        // in thousands, with 0xFFFF for none, and column 2 is the packed upgrade.
        for (int row = 1; row < 33; row++)
        {
          carData[car][row] = new int[3];
          for (int col = 0; col < 3; col++) {
            carData[car][row][col] = readWord();
          }
        }
        int colorCount = readUnsignedByte();
        carData[car][0][6] = colorCount;
        carData[car][33] = new int[colorCount];
        // opaque RGB colors, one byte per channel
        for (int n = 0; n < colorCount; n++)
          carData[car][33][n] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      }
      catch (Exception e)
      {
      }
    }
    closePack();
  }

  /**
   * Reads one text table from the text pack: a count, then each text as a length word followed by
   * its bytes.
   */
  static final byte[][] loadTexts(int entry) {
    byte[][] result = null;
    loadPack("/TEXT.pak");
    seekEntry(entry);
    try {
      short count = (short)readWord();
      result = new byte[count][];
      for (int n = 0; n < count; n++) {
        // Lengths are cast to signed 16-bit, so each text must be shorter than 32768 bytes.
        byte[] text = new byte[(short)readWord()];
        readBytes(text, text.length);
        result[n] = text;
      }
    }
    catch (Exception e)
    {
    }
    closePack();
    return result;
  }

  static final void releaseText() {
    if (texts != null) {
      for (int n = 0; n < texts.length; n++) {
        texts[n] = null;
      }
      texts = null;
    }
  }

  /**
   * Reads track entry from the track pack: colours, road image ids, lane layout, the per-segment
   * curve, slope and mark tables, scenery objects and shapes, triggers, segment markers and the
   * racer table.
   */
  static final void loadTrack(int entry) {
    loadPack("/TRACK.pak");
    seekEntry(entry);
    trackHeader = new int[6];
    try {
      // trackHeader[0] is the background image id. [1] and [2] are the road entries loadRoad
      // reads, and [3] to [5] are the depth scale and the two tint limits it passes to
      // buildScaled.
      trackHeader[0] = readUnsignedByte();
      // Each colour is three bytes, red first, made into opaque ARGB.
      skyColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadEdgeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      fogColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      fogStartDistance = readWord();
      trackHeader[1] = readUnsignedByte();
      trackHeader[2] = readUnsignedByte();
      trackHeader[3] = readWord();
      trackHeader[4] = readWord();
      trackHeader[5] = readWord();
      markColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      stripeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      borderColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadHalfWidth = readWord();
      roadHeight = readWord();
      roadLength = readWord();
      lineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      shadowColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      // The low 7 bits give the lane count, and the top bit marks a divider.
      byte laneInfo = (byte)readUnsignedByte();
      laneCount = ((byte)(laneInfo & 0x7F));
      hasDivider = ((laneInfo & 0x80) != 0);
      timers = new byte[laneCount];

      byte laneBits = (byte)readUnsignedByte();

      // A margin of 16% of the half width stays outside the lanes. With roadHalfWidth 1000 and
      // three lanes: margin 160, laneWidth 840 * 2 / 3 = 560, firstLaneOffset -560 - 280 + 280 =
      // -560, so the lane centres are -560, 0 and 560.
      roadMargin = roadHalfWidth * 16 / 100;
      laneWidth = ((roadHalfWidth - roadMargin) * 2 / laneCount);
      // Only lane counts 2 to 4 set firstLaneOffset here. A lane count of 0 throws in the division
      // above and ends the load.
      if (laneCount == 2)
        firstLaneOffset = (-laneWidth);
      else if (laneCount == 3)
        firstLaneOffset = (-laneWidth - laneWidth / 2);
      else if (laneCount == 4) {
        firstLaneOffset = (-2 * laneWidth);
      }
      firstLaneOffset += laneWidth / 2;

      // high nibble and low nibble are per-lane bit masks
      reverseLaneMask = ((byte)((laneBits & 0xF0) >>> 4) & 0xF);

      laneMask = ((byte)(laneBits & 0xF));

      // For example, laneMask 0111 with reverseLaneMask 0100 gives three active lanes, two of them
      // forward.
      activeLaneCount = 0;
      forwardLaneCount = 0;

      for (int lane = 0; lane < laneCount; lane++) {
        if ((laneMask >> lane & 0x1) == 1) {
          activeLaneCount++;
        }
      }

      for (int lane = 0; lane < laneCount; lane++) {
        if (((laneMask & ~reverseLaneMask) >> lane & 0x1) == 1) {
          forwardLaneCount++;
        }
      }

      panelColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      trackLength = readWord();
      segmentCurves = new byte[trackLength];
      segmentSlopes = new byte[trackLength];
      segmentMarks = new byte[trackLength];
      for (int seg = 0; seg < trackLength; seg++) {
        // The shift keeps the signed value times 4 in a byte: a stored 10 becomes 40, and a stored
        // 255 becomes (byte) 1020 = -4.
        segmentCurves[seg] = (byte)(readByte() << 2);
        segmentSlopes[seg] = (byte)(readByte() << 2);
        segmentMarks[seg] = (byte)readByte();
      }

      // Tunnel wall and ceiling colours, with alternates for odd segments, then the gate colour,
      // all used by drawObjects.
      tunnelWallColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      tunnelCeilingColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      tunnelWallColorAlt = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      tunnelCeilingColorAlt = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      gateColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      // projectSprites uses curveDen as the height of gates and tunnels; drawObjects uses curveNum
      // and curveTerm for the post width and beam height.
      curveDen = readWord();
      curveTerm = readWord();
      curveNum = readWord();
      // The wall offset from the road edge, followed by three shading weights for tintColor.
      wallOffset = readWord();
      wallFaceShade = readWord();
      wallSideShade = readWord();
      wallHighlight = readWord();
      // Each band gives one wall type's colour, width and height; drawObjects indexes them with a
      // segment's wall code.
      bandCount = readWord();
      if (bandCount != 0) {
        wallColors = new int[bandCount];
        wallWidths = new short[bandCount];
        wallHeights = new short[bandCount];
        for (int band = 0; band < bandCount; band++) {
          wallColors[band] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

          wallWidths[band] = readShort();
          wallHeights[band] = readShort();
        }
      }
      else
      {
        wallColors = null;
        wallWidths = null;
        wallHeights = null;
      }

      int objectCount = readWord();
      objectHeights = new int[objectCount];
      objectScales = new int[objectCount];
      objectHalfWidths = new int[objectCount];

      objectFlags = new byte[objectCount];
      objectSpeeds = new byte[objectCount];

      // Entry 0 of a triple is a sprite id, entry 1 an image id and entry 2 the animation to
      // pre-render; loadTrackObjects reads them that way.
      objectSprites = new byte[objectCount][];
      objectExtraSprites = new byte[objectCount][];

      for (int obj = 0; obj < objectCount; obj++)
      {
        byte spriteA = (byte)readUnsignedByte();
        byte spriteB = (byte)readUnsignedByte();

        byte spriteC = (byte)readUnsignedByte();
        byte extraA = (byte)readUnsignedByte();
        byte extraB = (byte)readUnsignedByte();
        byte extraC = (byte)readUnsignedByte();

        // -1 marks an absent sprite
        if (spriteA != -1) {
          objectSprites[obj] = new byte[3];
          objectSprites[obj][0] = spriteA;
          objectSprites[obj][1] = spriteB;
          objectSprites[obj][2] = spriteC;
        }

        if ((extraA != -1) || (extraB != -1) || (extraC != -1)) {
          objectExtraSprites[obj] = new byte[3];
          objectExtraSprites[obj][0] = extraA;
          objectExtraSprites[obj][1] = extraB;
          objectExtraSprites[obj][2] = extraC;
        }

        objectHeights[obj] = readWord();
        objectScales[obj] = readWord();
        objectHalfWidths[obj] = readWord();

        objectFlags[obj] = (byte)readByte();
        objectSpeeds[obj] = (byte)readByte();

        // Rescales each object scale by 640*512/(focalLength*100). For example, scale 100 with
        // focalLength 320 gives 100*327680/32000 = 1024. focalLength must be set before this runs;
        // zero throws and ends the load. Scales of 6554 and above overflow int in the product.
        objectScales[obj] = (objectScales[obj] * 640 * 512 / (focalLength * 100));
      }

      // Each shape is a list of drawing commands, as drawObjects reads them: 0 sets a colour from
      // three bytes, 1 draws a rectangle, 2 a triangle, 3 a line and 4 a fill beside the road.
      shapeCount = readShort();
      shapeSizes = new byte[shapeCount];
      shapeCommands = new short[shapeCount][][];
      eventTimes = new int[shapeCount];
      for (int shape = 0; shape < shapeCount; shape++) {
        shapeSizes[shape] = (byte)readByte();
        shapeCommands[shape] = new short[shapeSizes[shape]][];
        eventTimes[shape] = readWord();

        for (int cmd = 0; cmd < shapeSizes[shape]; cmd++) {
          byte command = (byte)readByte();
          // Commands other than 0 to 4 read nothing further and leave their entry null.
          if (command == 0)
          {
            shapeCommands[shape][cmd] = new short[4];
            shapeCommands[shape][cmd][0] = command;
            shapeCommands[shape][cmd][1] = (short)readUnsignedByte();
            shapeCommands[shape][cmd][2] = (short)readUnsignedByte();
            shapeCommands[shape][cmd][3] = (short)readUnsignedByte();
          } else if (command == 1)
          {
            shapeCommands[shape][cmd] = new short[5];
            shapeCommands[shape][cmd][0] = command;
            shapeCommands[shape][cmd][1] = (short)readWord();
            shapeCommands[shape][cmd][2] = (short)readWord();
            shapeCommands[shape][cmd][3] = (short)readWord();
            shapeCommands[shape][cmd][4] = (short)readWord();
          } else if (command == 2)
          {
            shapeCommands[shape][cmd] = new short[7];
            shapeCommands[shape][cmd][0] = command;
            shapeCommands[shape][cmd][1] = (short)readWord();
            shapeCommands[shape][cmd][2] = (short)readWord();
            shapeCommands[shape][cmd][3] = (short)readWord();
            shapeCommands[shape][cmd][4] = (short)readWord();
            shapeCommands[shape][cmd][5] = (short)readWord();
            shapeCommands[shape][cmd][6] = (short)readWord();
          } else if (command == 3)
          {
            shapeCommands[shape][cmd] = new short[5];
            shapeCommands[shape][cmd][0] = command;
            shapeCommands[shape][cmd][1] = (short)readWord();
            shapeCommands[shape][cmd][2] = (short)readWord();
            shapeCommands[shape][cmd][3] = (short)readWord();
            shapeCommands[shape][cmd][4] = (short)readWord();
          } else if (command == 4)
          {
            shapeCommands[shape][cmd] = new short[3];
            shapeCommands[shape][cmd][0] = command;
            shapeCommands[shape][cmd][1] = (short)readWord();
            shapeCommands[shape][cmd][2] = (short)readWord();
          }
        }
      }

      // Each trigger is an object id byte and an x position word, used for roadside items and
      // spawn markers.
      triggerCount = (short)readWord();
      triggerObjects = new byte[triggerCount];
      triggerPositions = new short[triggerCount];
      for (int trig = 0; trig < triggerCount; trig++) {
        triggerObjects[trig] = ((byte)readUnsignedByte());
        triggerPositions[trig] = ((short)readWord());
      }

      segmentObjects = new short[trackLength];
      for (int seg = 0; seg < trackLength; seg++) {
        short code = (short)readWord();
        // A top nibble of 6 (0x6000) marks a trigger reference whose low 11 bits index
        // triggerObjects, read unsigned. In state[2] modes 1 and 3, the reference is kept only
        // when the object's extra kind is 0 or 1; otherwise the segment gets 0. Such an object
        // must have an extra triple, or the load ends here.
        if ((code & 0xF000) == 24576) {
          int obj = triggerObjects[(code & 0x7FF)] & 0xFF;
          byte extraKind = objectExtraSprites[obj][2];
          if (((state[2] != 1) && (state[2] != 3)) || (extraKind == 0) || (extraKind == 1))
            segmentObjects[seg] = code;
          else
            segmentObjects[seg] = 0;
        }
        else segmentObjects[seg] = code;

      }

      // Sections 0 to 4 hold what loadStep pre-renders, and section 5 + n holds object n.
      objectImages = new Image[(5 + objectCount)][][];
      frameData = new int[5 + objectCount][][];
      frameWidths = new int[5 + objectCount][];
      frameHeights = new int[5 + objectCount][];
      frameOffsetsX = new int[5 + objectCount][];
      frameOffsetsY = new int[5 + objectCount][];
      frameFlags = new int[5 + objectCount][];

      // Racer rows: carCount from the track plus two spare rows, seven values each.
      carCount = (byte)readUnsignedByte();
      Car.racerData = new int[carCount + 2][];
      for (int n = 0; n < carCount + 2; n++) {
        Car.racerData[n] = new int[7];
      }

      for (int n = 0; n < carCount; n++) {
        Car.racerData[n][0] = readUnsignedByte();
        Car.racerData[n][1] = readWord();
        Car.racerData[n][2] = readUnsignedByte();
        Car.racerData[n][5] = readUnsignedByte();
        Car.racerData[n][3] = readWord();
        Car.racerData[n][4] = Car.racerData[n][5];
        Car.racerData[n][6] = -1;
        // Value 0 is rescaled from percent to 1/256, so 50 becomes 128. Value 2 is in thousands,
        // value 4 starts equal to value 5, and value 6, the standing, starts at -1.
        Car.racerData[n][0] = ((short)((Car.racerData[n][0] << 8) / 100));
        Car.racerData[n][2] *= 1000;
      }

      // Fixed tables for three grades, not read from the track.
      gradeTopSpeeds = new int[3];
      gradeTopSpeeds[0] = 76800;
      gradeTopSpeeds[1] = 69120;
      gradeTopSpeeds[2] = 64000;

      gradeAccelerations = new int[3];
      gradeAccelerations[0] = 32768;
      gradeAccelerations[1] = 29184;
      gradeAccelerations[2] = 26880;

      gradeOffsets = new int[3];
      gradeOffsets[0] = 0;
      gradeOffsets[1] = 1024;
      gradeOffsets[2] = 2048;

      // A new track starts without the tutorial and without a crash; loadStep sets tutorialActive
      // again later.
      tutorialActive = false;
      crashed = false;
    }
    catch (Exception e)
    {
    }
    closePack();
  }

  /**
   * With build false, requests the raw images and sprites each object needs. With build true,
   * after they are loaded, decodes them, pre-renders each object into section 5 + n, then frees
   * the images and objectSprites.
   */
  static final void loadTrackObjects(boolean build) {
    int[] objectParams = new int[1];
    if (build)
    {
      for (int obj = 0; obj < objectSprites.length; obj++) {
        if (objectSprites[obj] != null)
        {
          byte spriteId = objectSprites[obj][1];
          // Objects that share an image decode it only once.
          if (images[spriteId][0] == null)
          {
            createSpriteImage(spriteId, 0, 1);
            imageData[spriteId] = null;
          }
        }
      }
      System.gc();
    }
    for (int obj = 0; obj < objectSprites.length; obj++)
    {
      if (objectSprites[obj] != null)
      {
        // Entry 0 is passed as the sprite id and entry 1 as the image id, whatever the local names
        // say.
        byte imageId = objectSprites[obj][0];
        byte spriteId = objectSprites[obj][1];
        byte param = objectSprites[obj][2];

        if (build) {
          objectParams[0] = param;
          prerenderFrames(5 + obj, imageId, spriteId, objectParams, 0);
        }
        else {
          requestImage(spriteId, true, -1);
          requestSprite(imageId, null);
        }
        // Extra sprites are only requested, for objects with flag bit 1 and a first entry of 0 or
        // more; the build pass does not pre-render them.
        if (((objectFlags[obj] & 0x2) != 0) && (objectExtraSprites[obj] != null))
        {
          byte extraImageId = objectExtraSprites[obj][0];
          byte extraSpriteId = objectExtraSprites[obj][1];
          byte extraParam = objectExtraSprites[obj][2];

          if ((extraImageId >= 0) && (!build)) {
            requestImage(extraSpriteId, false, 0);
            requestSprite(extraImageId, null);
          }
        }
      }
    }
    if (build) {
      for (int obj = 0; obj < objectSprites.length; obj++) {
        if (objectSprites[obj] != null)
        {
          byte spriteId = objectSprites[obj][1];
          if (images[spriteId][0] != null) {
            clearImages(spriteId);
          }
          // objectSprites is dropped after the build, so the build runs once per loadTrack.
          objectSprites[obj] = null;
        }
      }
      objectSprites = null;
    }

    objectParams = null;
    System.gc();
  }

  static final void loadRoad() {
    roadStep = 4;
    roadImageSize = 512;
    trackImages = new Image[2][1024];
    roadLayers = 1;

    byte[][] packed = new byte[2][];
    byte[][] decoded = new byte[2][];

    loadPack("/ROAD.pak");
    packed[0] = readEntry(trackHeader[1]);
    packed[1] = readEntry(trackHeader[2]);
    closePack();

    mirrorFrames(decoded, packed);

    buildScaled(decoded, trackImages, roadImageSize, roadStep, 0, roadLayers, roadColor, roadEdgeColor, trackHeader[5], trackHeader[4], trackHeader[3]);

    packed[1] = null;
    packed[0] = null;
    packed = null;
    decoded[1] = null;
    decoded[0] = null;
    decoded = null;
    trackHeader = null;
    System.gc();
  }

static final void mirrorFrames(byte[][] dst, byte[][] src)
{
int w, h, nw, rowBytes;
final int headerSize = 768 + 2;
for(int f = 0; f < 2; f++)
{
w = src[f][0] & 0xFF;
h = src[f][1] & 0xFF;
rowBytes = w << 1;
dst[f] = new byte[headerSize + rowBytes * h];
dst[f][0] = (byte) rowBytes;
dst[f][1] = (byte) h;
System.arraycopy(src[f], 2, dst[f], 2, headerSize - 2);
int srcOff = headerSize;
int dstOff = headerSize;
for(int y = 0; y < h; y++)
{
System.arraycopy(src[f], srcOff, dst[f], dstOff, w);
srcOff += w;
dstOff += rowBytes;
}
// mirror the left half of each row into its right half
srcOff = headerSize;
dstOff = headerSize + rowBytes - 1;
int x2;
for(int y = 0; y < h; y++)
{
x2 = rowBytes >> 1;
while(x2 != 0)
{
dst[f][dstOff--] = dst[f][srcOff++];
x2--;
}
srcOff += rowBytes >> 1;
dstOff += rowBytes + (rowBytes >> 1);
}
}
}
static final void buildScaled(byte[][] src, Image[][] dst, int endX, int startX, int startY, int rowHeight, int farTint, int nearTint, int farStart, int nearEnd, int depthScale)
{
int w, h, srcRow, t, tint, index;
int[] currentScanline = new int[endX << 1];
int[] palette = new int[256];
for(int f = 0; f < 2; f++)
{
w = src[f][0] & 0xFF;
h = src[f][1] & 0xFF;
index = 0;
tint = 0;
for(int x1 = startX; x1 <= endX; x1 += 2)
{
t = 0;
if(x1 >= farStart)
{
t = ((x1 - farStart) << 8) / (endX - farStart);
tint = farTint;
} else if(x1 <= nearEnd)
{
t = ((nearEnd - x1) << 8) / (nearEnd - startX);
tint = nearTint;
}
if(t != 0)
{
tintPalette(palette, src[f], tint, t, -1);
} else
{
loadPalette(palette, src[f], -1);
}
// source row for this width, wrapped to the image height
srcRow = 256000 / x1;
srcRow = ((srcRow * (h - 1)) / depthScale) % h;
interpolateRow(currentScanline, palette, src[f], 0, x1, srcRow);
System.arraycopy(currentScanline, 0, currentScanline, x1, x1);
dst[f][index] = Image.createRGBImage(currentScanline, x1, rowHeight, false);
index++;
if(++srcRow >= h) srcRow = 0;
}
}
palette = null;
currentScanline = null;
System.gc();
}
static final int tintColor(int col1, int col2, int weight)
{
if(weight > 255) weight = 255;
return 0xFF000000
| ((((col1 >> 16) & 0xFF) * weight) / 255 + (((col2 >> 16) & 0xFF) * (255 - weight)) / 255) << 16
| ((((col1 >> 8) & 0xFF) * weight) / 255 + (((col2 >> 8) & 0xFF) * (255 - weight)) / 255) << 8
| (((col1 & 0xFF) * weight) / 255 + ((col2 & 0xFF) * (255 - weight)) / 255);
}
static final void tintPalette(int[] palette, byte[] source, int rgb, int amt, int transparentIndex)
{
int r, g, b;
int tintR = ((rgb >> 16) & 0xFF) * amt;
int tintG = ((rgb >> 8) & 0xFF) * amt;
int tintB = (rgb & 0xFF) * amt;
int inverse = 256 - amt;
int offset = 2;
// Reads bytes 2..769 as 256 RGB triples. Entry transparentIndex becomes transparent, and -1 leaves none
// transparent.
for(int i = 0; i < 256;)
{
r = source[offset++] & 0xFF;
g = source[offset++] & 0xFF;
b = source[offset++] & 0xFF;
if(i == transparentIndex)
{
palette[i++] = 0x00000000;
} else
{
palette[i++] = 0xFF000000 | ((tintR + r * inverse) >> 8) << 16
| ((tintG + g * inverse) >> 8) << 8
| ((tintB + b * inverse) >> 8);
}
}
}
static final void loadPalette(int[] palette, byte[] source, int transparentIndex)
{
int r, g, b;
int offset = 2;
for(int i = 0; i < 256;)
{
r = source[offset++] & 0xFF;
g = source[offset++] & 0xFF;
b = source[offset++] & 0xFF;
if(i == transparentIndex)
{
palette[i++] = 0x00000000;
} else
{
palette[i++] = 0xFF000000 | r << 16 | g << 8 | b;
}
}
}
static final void interpolateRow(int[] dst, int[] palette, byte[] imagedata, int start, int width, int row)
{
int end = width - 1;
int rowStart = ((imagedata[0] & 0xFF) * row) + 768 + 2;
rowStart = rowStart << 8;
int alpha, c1, c2;
// j has 8 fractional bits, and the step stretches one source row across width pixels. Source width 64 and
// width 128 give step 128, half a source pixel per output pixel.
int step = ((imagedata[0] & 0xFF) << 8) / width;
int j = rowStart + (step >> 1);
// fills the row from both ends towards the middle
while(end >= width / 2)
{
if((j & 0xFF) > 0 && (j >> 8) < imagedata.length - 1)
{
alpha = j & (1 << 8) - 1;
c1 = palette[imagedata[j >> 8] & 0xFF];
c2 = palette[imagedata[(j >> 8) + 1] & 0xFF];
c1 = (((((c1 & 0x000000FF) * (255 - alpha)) + ((c2 & 0x000000FF) * alpha)) / 255) & 0x000000FF)
   | ((((((c1 & 0x0000FF00) * (255 - alpha)) + ((c2 & 0x0000FF00) * alpha)) / 255) & 0x0000FF00))
   | ((((((c1 >> 16 & 0xFF) * (255 - alpha)) + ((c2 >> 16 & 0xFF) * alpha)) / 255) << 16))
   | ((((((c1 >>> 24) * (255 - alpha)) + ((c2 >>> 24) * alpha)) / 255) << 24));
dst[start++] = c1;
dst[end] = c1;
} else
{
dst[start++] = palette[imagedata[j >> 8] & 0xFF];
dst[end] = palette[imagedata[j >> 8] & 0xFF];
}
j += step;
end--;
}
}
// 16.16 fixed-point multiply
static final int fmul(int a, int b)
{
return (int) (((long) a * b) >> 16);
}
// pi and pi / 2 in 16.16 fixed point
// polynomial sine approximation, angle in 16.16 radians
static final int fsin(int a)
{
int sign = 1;
if(a > halfCircle && a <= fullCircle)
{
a = fullCircle - a;
} else if(a > fullCircle && a <= fullCircle + halfCircle)
{
a -= fullCircle;
sign = -1;
} else if(a > fullCircle + halfCircle)
{
a = (fullCircle << 1) - a;
sign = -1;
}
int a2 = fmul(a, a);
return sign * fmul(
fmul(   fmul(
0x000001f2,
a2) +
0xFFFFD57E  ,
a2) +
0x00010000  ,
a);
}
static final void buildSineTable()
{
try
{
final int TABLE_BITS = 12;
final int TABLE_SIZE = 1 << TABLE_BITS;
sineTable = new short[(TABLE_SIZE + (TABLE_SIZE >> 2))];
for(int i = 0; i < sineTable.length; i++)
{
int r = (i * fullCircle * 2) / TABLE_SIZE;
sineTable[i] = (short) (((fsin(r)) >> 4) / 2);
}
} catch(Exception e)
{
}
System.gc();
}
// angle in 1/256 turns
static final int sin(int angle)
{
return sineTable[ ( angle * (0x0001 << 12) ) >> 8 ] << 1;
}
static final int cosine(int angle)
{
return sineTable[( ( angle * (0x0001 << 12) ) >> 8 ) + (0x0001 << 12 >> 2) & ((0x0001 << 12) - 1) ] << 1;
}
static final void drawBar(int x, int y)
{
graphics.setColor(0x000000);
graphics.drawLine(x, y - 1, x + 128, y - 1);
drawImageAt(images[2][0], x, y, Graphics.TOP | Graphics.LEFT);
graphics.drawLine(x, y + 1, x + 128, y + 1);
}
static final void drawMarker(int x, int y, int spacing, boolean text)
{
graphics.setColor(0x000000);
fillArea(0, y + 1 + (spacing * selection) - (fontMetrics[0][1] / 2), 128, fontMetrics[0][1] + 1);
drawImageAt(images[3][0], x, y + 1 + (spacing * selection) - (fontMetrics[0][1] / 2), Graphics.TOP | Graphics.LEFT);
drawImageAt(images[3][0], x, y + 1 + (spacing * selection) + (fontMetrics[0][1] / 2), Graphics.TOP | Graphics.LEFT);
if(text)
{
drawPart.sprite = sprites[3];
drawPart.setFrame(1);
drawPart.draw(x, y + 1 + (spacing * selection));
}
}
static final void drawTrack(int y, int spacing)
{
graphics.setColor(0x000000);
graphics.drawRect(11, y + 1 + (spacing * selection) - (fontMetrics[0][1] / 2), 106, fontMetrics[0][1]);
graphics.setColor(0x1f2f61);
graphics.fillRect(12, y + 2 + (spacing * selection) - (fontMetrics[0][1] / 2), 105, fontMetrics[0][1] - 1);
}
static final void drawItems(int a, int b)
{
drawPart.sprite = sprites[3];
painter.sprite = sprites[1];
painter.frameTime = 0;
if(a != -1)
{
drawPart.setFrame(2);
drawPart.draw(0, 160);
drawBytes(texts[a], 1, 5, 155, Graphics.LEFT | Graphics.BOTTOM);
}
if(b != -1)
{
drawPart.setFrame(3);
drawPart.draw(128, 160);
drawBytes(texts[b], 1, 123, 155, Graphics.RIGHT | Graphics.BOTTOM);
}
painter.sprite = sprites[0];
painter.frameTime = 0;
}
static final boolean anyPressed()
{
for(int i = 1; i < 15; i++)
{
if(currStates[i]<0) return true;
}
return false;
}
static final void resetKeys()
{
for(int i = 1; i < 15; i++)
{
currStates[i] = 0;
}
}
/**
 * A negative flag means pressed. Keys 1 and 2 move selection with wrap, so size must be
 * positive. Returns 1 when key 7 or 8 is held, -1 for key 9 alone, and 0 otherwise; option bits 1
 * and 2 add the sound to those two results.
 */
static final int menuInput(int size, int options)
{
if(currStates[1] < 0)
{
selection = selection == 0 ? size - 1 : selection - 1;
return 0;
}
if(currStates[2] < 0)
{
selection = selection == (size - 1) ? 0 : selection + 1;
return 0;
}
if(currStates[7] >= 0 && currStates[8] >= 0)
{
if(currStates[9] < 0)
{
if((options & 2) != 0) playLooped(3, 1);
return -1;
}
return 0;
}
if((options & 1) != 0) playLooped(3, 1);
return 1;
}
static final void pushState()
{
painter.sprite = sprites[0];
painter.frameTime = 0;
if(labels != null) for(int i = 0; i < labels.length; i++) labels[i] = null;
if(cachedImages != null) for(int i = 0; i < cachedImages.length; i++) cachedImages[i] = null;
savedSelections[menuDepth] = selection;
cachedImages = null;
wentBack = false;
selection = 0;
loadingStep = 0;
menuDepth++;
savedStates[menuDepth] = gameState;
System.gc();
}
static final void popState()
{
if(labels != null) for(int i = 0; i < labels.length; i++) labels[i] = null;
if(cachedImages != null) for(int i = 0; i < cachedImages.length; i++) cachedImages[i] = null;
cachedImages = null;
wentBack = true;
selection = 0;
loadingStep = 0;
savedStates[menuDepth] = 0;
menuDepth--;
gameState = savedStates[menuDepth];
selection = savedSelections[menuDepth];
System.gc();
}
static final int scrollPosition(int size)
{
int yy;
if(wentBack)
{
yy = -size + (laneOffset - 1);
if(yy < 0) yy = 0;
return -yy * 20;
}
yy = size - 5 + (laneOffset - 1);
if(yy < 0) yy = 0;
return yy * 20;
}
static final void decodeSlots()
{
int val = state[0];
for(int i = 0; i < 32; i++)
{
if((slotBits[val] & (1 << i)) != 0)
{
state[4 + (i / 4)] = i % 4;
}
}
}
static final void applySlots()
{
int val = state[0];
for(int i = 0; i < 8; i++)
{
int idx = state[4 + i];
slotBits[val] &= ~(0x0f << (i << 2));
slotBits[val] |= (1 << ((i << 2) + idx));
}
}
static final void drawSlotIcons()
{
int i, value;
int car = state[0];
for(i = 0; i < spriteGroups[car].length; i++)
{
if(i == 0)
{
if(car >= rank)
value = carData[car][0][0xA - 4];
else value = state[4 + i];
createSpriteImage(spriteGroups[car][i], value, 1);
} else if(i == 1)
{
createSpriteImage(spriteGroups[car][i], 0, 1);
}else if(i == 2)
{
if(state[4 + 3] != 0)
createSpriteImage(spriteGroups[car][i], state[4 + 3] - 1, 1);
}else if(i == 3)
{
if(state[4 + 2] != 0)
createSpriteImage(spriteGroups[car][i], state[4 + 2] - 1, 1);
}
}
}
static final void updateLabels(int car)
{
int i;
int result;
int modAccel = 0, modSpeed = 0, modPower = 0, modWeight = 0;
if(car < rank)
{
for(i = 1; i < 8; i++)
{
result = state[4 + i];
result = carData[state[0]][i * 4 + result + 1][0x3 - 1];
if(result == 0) continue;
// top three bits select the modified stat, the rest is the percentage
int statKind = (result & ((1 << 13) | (1 << 14) | (1 << 15))) >> 13;
result &= ~((1 << 13) | (1 << 14) | (1 << 15));
if(statKind == 0)
{
modAccel -= result / 2;
modPower += result;
}else if(statKind == 1)
{
modSpeed += result;
modPower += result;
}else if(statKind == 2)
{
modWeight += result;
modAccel += result / 2;
}else if(statKind == 3)
{
modWeight -= result;
modAccel -= result / 2;
}
}
result  = carData[car][0][0x1 - 1];
result += carData[car][0][0x1 - 1] * modSpeed / 100;
int power = carData[car][0][0x4 - 1];
power += power * modPower / 100;
int accelTime = carData[car][0][0x5 - 1];
accelTime += accelTime * modAccel / 100;
int weight = carData[car][0][0x6 - 1];
weight += weight * modWeight / 100;
i = 0;
if(!isMetric)
{
result = (result * 62139) / 100000;
}
labels[i] = new String(result + (isMetric ? " KM/H" : " MPH"));
labels[i + 1] = new String(typeLabels[carData[car][0][0x3 - 1]] + (carData[car][0][0x2 - 1]) + " " + power + " HP");
labels[i + 2] = new String(weight + " KG");
// accelTime is in tenths, so 125 shows as "12,5 S".
labels[i + 3] = new String((accelTime / 10) + "," + (accelTime % 10) + " S");
}else
{
labels[0] = "????";
labels[1] = "????";
labels[2] = "????";
labels[3] = "????";
}
}
static final void drawSlots(int car, int x, int y)
{
drawPart.sprite = sprites[5 + car];
drawPart.setFrame(0);
drawPart.draw(x, y);
if(state[4 + 2] != 0)
{
drawPart.setFrame(5);
drawPart.draw(x, y);
}
drawPart.setFrame(2 + state[4 + 1]);
drawPart.draw(x, y);
if(state[4 + 3] != 0)
{
drawPart.setFrame(6);
drawPart.draw(x, y);
}
}
static final void updateTiers()
{
int i;
for(i = 0; i < 4; i++)
{
if(score >= chaseThresholds[i])
{
if(i >= chaseTier) chaseMask |= (1 << i);
}else break;
}
if(chaseTier < i)
{
stats[24] = i - chaseTier;
chaseTier = i;
}
for(i = 0; i < 8; i++)
{
if(score >= carPrices[i])
{
if(i >= carTier) carMask |= (1 << i);
}else break;
}
if(carTier < i)
{
stats[25] = i - carTier;
carTier = i;
}
for(i = 0; i < 10; i++)
{
if(score >= scoreThresholds[i])
{
if(i >= rank) scoreMask |= (1 << i);
}else break;
}
if(rank < i)
{
stats[26] = i - rank;
rank = i;
}
int j;
for(i = 0; i < 2; i++)
{
for(j = 0; j < 32; j++)
{
if(carData[i][1 + j][1] != 0xFFFF)
{
if(((colorMask[i] & (1 << j)) == 0) && (carData[i][1 + j][1] * 1000) < score)
{
stats[27]++;
colorMask[i] |= (1 << j);
colorBuf[i] |= (1 << j);
}
}
}
}
}
private static final void addReward(boolean reward, int cash, int heatGain, int nitroGain, int cashStat, int countStat)
{
int factor = multiplier > 0 ? 2 : 1;
int amount = cash * factor;
if(
(state[2] == 0 || state[2] == 2) && (cash == 3000 || cash == 2000))
{
elapsedStage = amount;
}
heat += heatGain;
nitroProgress += nitroGain;
// In mode 3 a reward is deducted and balance floors at 0. Elsewhere it is added with no floor, so
// the negative cash from events 24 and 27 lowers balance.
if(state[2] == 3 && reward)
{
lastDelta = amount;
balance -= amount;
if(balance < 0) balance = 0;
if(Math.abs(cash) == 2000 || Math.abs(cash) == 250) elapsedStage = -amount;
stats[cashStat] += -amount;
} else
{
lastDelta = 0;
if(state[2] == 3)
{
lastDelta = 0;
}
balance += amount;
stats[cashStat] += amount;
}
if(countStat != -1) stats[countStat]++;
}
static final void handleEvent(int event)
{
int mode = state[2];
switch(event)
{
case 1:
wrongWayTimer += frameDelta;
if(wrongWayTimer > 1000)
{
wrongWayTimer -= 1000;
addReward(false, 25, 2, 3, 13, 12);
}
break;
case 2:
fastWrongWayTimer += frameDelta;
if(fastWrongWayTimer > 1000)
{
fastWrongWayTimer -= 1000;
addReward(false, 50, 3, 4, 15, 14);
}
break;
case 3:
addReward(false, 10, 2, 1, 17, -1);
break;
case 4:
if(player.speed > 0)
{
offRoadTimer += frameDelta;
if(offRoadTimer > 1000)
{
offRoadTimer -= 1000;
addReward(true, 10, 2, 2, 16, -1);
}
}
break;
case 5:
if(player.speed > 0)
{
draftTimer += frameDelta;
if(draftTimer > 1000)
{
draftTimer -= 1000;
addReward(true, 5, 1, 1, 16, -1);
}
}
break;
case 6:
if(player.speed > 14222)
{
addReward(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
}
break;
case 8:
if(mode != 3 && player.speed > 10667)
{
jumpReward = (short) ((((player.speed - 10667) >> 8) * 10) + 50);
addReward(true, jumpReward, 5, 2, 19, -1);
playLooped(17, 1);
jumping = true;
jumpTimer = 4000;
}
break;
case 9:
addReward(true, 100, 2, 4, 11, 10);
break;
case 10:
case 25:
addReward(true, 50, 5, 4, 9, 8);
break;
case 11:
case 12:
case 13:
case 14:
case 27:
{
int cash = 250;
if(event == 27)
{
cash *= -1;
event = 14;
}
addReward(true, cash, 5, 15, 7, 6);
}
break;
case 15:
case 16:
addReward(true, 250, 5, 6, 7, 6);
break;
case 18:
case 19:
case 24:
{
int cash = 2000;
if(event == 24)
{
cash *= -1;
}
addReward(true, cash, 15, 200, 5, 4);
}
break;
case 20:
case 21:
addReward(true, 3000, 20, 200, 1, 0);
break;
case 22:
addReward(true, 250, 5, 6, 3, 2);
break;
case 23:
addReward(true, 2000, 15, 200, 1, 0);
break;
case 26:
if(lap >= 2) return;
break;
default:
break;
}
if(heat > 500) heat = 500;
if(nitroLevel >= 8)
{
nitroProgress = 0;
nitroLevel = 8;
} else if(nitroProgress >= 100)
{
// Each full 100 of nitroProgress adds one to nitroLevel, capped at 8. The rest is dropped, so 250 adds 2 and
// loses 50.
nitroProgress /= 100;
nitroLevel += nitroProgress;
nitroProgress = 0;
if(nitroLevel > 8) nitroLevel = 8;
}
dirty = true;
if(event < 1) return;
// The caption id is event + 18. It restarts when the timer has run out, a higher id arrives, or
// frozen is set, but only for events above 5 or once captionTimer is at or below -3000.
if(captionTimer <= 0 || ((event + 19) - 1) > hudIndex || frozen)
{
if(event > 5 || captionTimer <= -3000)
{
hudIndex = (event + 19) - 1;
captionTimer = 1000;
}
}
}

    // starts the bar animation from the current level down to the next lower one
    static final void dropLevel() {
        // The start width is captured only when no animation is running. A drop during an
        // animation continues from the width already held in animatedBarWidth.
        if (countdown <= 0) {
            if (nitroLevel > 0) {
                // A level's bar width is 15 for level 1, plus 10 per further level, plus 10% of
                // nitroProgress. Level 0 uses 15% of nitroProgress instead. Level 2 with nitroProgress 50
                // gives 15 + 10 + 5 = 30.
                barStartWidth = 15 + (nitroLevel - 1) * 10;
                barStartWidth += nitroProgress * 10 / 100;
            } else {
                barStartWidth = nitroProgress * 15 / 100;
            }
            animatedBarWidth = barStartWidth;
        }
        countdown = 4000;
        nitroLevel--;
        if (nitroLevel > 0) {
            // This end width has no nitroProgress share. drawHud adds that share once countdown is no
            // longer positive.
            barWidth = 15 + (nitroLevel - 1) * 10;
        } else {
            barWidth = 0;
        }
    }

    /**
     * The span is 20 wide. It starts at the animated width in animatedBarWidth, or at barWidth when
     * animatedBarWidth is 0.
     */
    static final void startNitro() {
        nitroTime = 1800;
        if (animatedBarWidth != 0) {
            hudBaseY = animatedBarWidth;
            hudHeight = animatedBarWidth + 20;
        } else {
            hudBaseY = barWidth;
            hudHeight = barWidth + 20;
        }
    }

    static final void drawHudPanel() {
        if (crashed) {
            return;
        }

        // Partial HUD updates are spread over a six-frame cycle: the heat bar on 0, balance on 3,
        // the position frame on 4 and the alive-car count on 5. The matching last values are
        // stored only on those same frames.
        int frame = frameCount % 6;
        if (hudIndex != lastHudIndex) {
            frame = -1;
        }
        int mode = state[2];
        drawPart.sprite = sprites[31];
        clipArea(0, 136, 128, 24);

        int carsAlive = 0;
        for (int idx = 0; idx < carCount; idx++) {
            if (Car.racerData[idx][4] > 0) {
                carsAlive++;
            }
        }

        if (countdown > 0) {
            // The bar width moves linearly from barStartWidth at countdown 4000 to barWidth at 0.
            // With barStartWidth 45, barWidth 25 and countdown 2000 it is 35.
            int target = barWidth + (barStartWidth - barWidth) * countdown / 4000;
            int diff = target - animatedBarWidth;
            if (diff < 0) {
                clipArea(14 + target, 146, diff * -1 + 1, 14);
                drawPart.setFrame(2);
                drawPart.draw(67, 80);
            }
            animatedBarWidth = target;
        } else if (animatedBarWidth != 0) {
            if (nitroLevel > 0) {
                barWidth = 15 + (nitroLevel - 1) * 10;
                barWidth += nitroProgress * 10 / 100;
            } else {
                barWidth = nitroProgress * 15 / 100;
            }

            drawPart.setFrame(2);
            drawPart.draw(67, 80);
            graphics.setColor(panelColor);
            fillArea(2, 146, 10, 14);
            drawPart.setFrame(5 + nitroLevel);
            drawPart.draw(64, 80);
            lastLevel = nitroLevel;

            if (lastLevel < nitroLevel) {
                nitroAnim.setFrame(3);
            }

            if (barWidth > 0) {
                clipArea(14, 146, barWidth + 1, 14);
                drawPart.setFrame(4);
                drawPart.draw(64, 80);
            }
            animatedBarWidth = 0;
        }

        clipArea(0, 136, 128, 24);
        if (!nitroAnim.hidden) {
            nitroAnim.draw(67, 78);
        }

        if (redrawAll) {
            if (isMetric) {
                drawPart.setFrame(1);
            } else {
                drawPart.setFrame(0);
            }
            drawPart.draw(59, 72);
            drawPart.setFrame(38);
            drawPart.draw(62, 85);
            drawPart.setFrame(2);
            drawPart.draw(67, 80);

            if (animatedBarWidth != 0) {
                graphics.setColor(panelColor);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + lastLevel);
                drawPart.draw(64, 80);
                lastLevel = nitroLevel;
                clipArea(14, 146, animatedBarWidth, 14);
                drawPart.setFrame(4);
                drawPart.draw(64, 80);
            } else {
                graphics.setColor(panelColor);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + nitroLevel);
                drawPart.draw(64, 80);
                lastLevel = nitroLevel;

                if (nitroLevel > 0) {
                    barWidth = 15 + (nitroLevel - 1) * 10;
                    barWidth += nitroProgress * 10 / 100;
                } else {
                    barWidth = nitroProgress * 15 / 100;
                }

                if (barWidth != 0) {
                    clipArea(14, 146, barWidth + 1, 14);
                    drawPart.setFrame(4);
                    drawPart.draw(64, 80);
                }
            }

            if (mode == 1) {
                clipArea(0, 0, 128, 33);
                graphics.setColor(skyColor);
                fillArea(62, 0, 64, fontMetrics[0][1]);
                // state[3] indexes cashBonuses, so it must be 0 to 2 in mode 1.
                drawLabel((new StringBuffer()).append(new String(texts[50])).append(" ").append((new Integer(cashBonuses[state[3]])).toString()).append("$").toString(), 0, 126, 0 + fontMetrics[0][1], Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                clipArea(0, 0, 128, 33);
                graphics.setColor(skyColor);
                fillArea(92, -1, 33, 10);
                drawPaddedValue(balance, 0, 125, -1, Graphics.RIGHT | Graphics.TOP, 2);
            }

            clipArea(0, 0, 128, 33);
            drawPart.setFrame(29 + position);
            drawPart.draw(64, 75);
            clipArea(0, 0, 128, 33);
            drawPart.setFrame(28);
            drawPart.draw(64, 75);
            clipArea(0, 0, 128, 33);
            drawPart.setFrame(18 + carsAlive);
            drawPart.draw(64, 75);

            if (mode != 1 && mode != 3) {
                drawPart.setFrame(15);
                drawPart.draw(34, 77);
                // The heat bar is heat * 51 / 500 pixels wide from x 48. A heat of 500 fills
                // 51 pixels and 250 fills 25.
                int bar = heat * 51 / 500;
                if (bar > 0) {
                    clipArea(48, 0, bar, 33);
                    drawPart.setFrame(16);
                    drawPart.draw(34, 77);
                }
            }

            if (mode == 2) {
                clipArea(0, 0, 128, 33);
                drawLabel((new StringBuffer()).append(bonus).append(" PTS").toString(), 0, 127, 32, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            dirty = false;

            // The level digit is redrawn after a finished drop (countdown negative) or as soon as
            // the level falls. A rise also puts nitroAnim on frame 3.
            if (lastLevel != nitroLevel && (countdown < 0 || nitroLevel < lastLevel)) {
                graphics.setColor(panelColor);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + nitroLevel);
                drawPart.draw(64, 80);

                if (lastLevel < nitroLevel) {
                    nitroAnim.setFrame(3);
                }

                lastLevel = nitroLevel;
            }

            if (countdown <= 0) {
                int target;
                if (nitroLevel > 0) {
                    target = 15 + (nitroLevel - 1) * 10 + nitroProgress * 10 / 100;
                } else {
                    target = nitroProgress * 15 / 100;
                }

                int diff = target - barWidth;
                if (diff > 0) {
                    clipArea(14 + barWidth, 146, diff + 1, 14);
                    drawPart.setFrame(4);
                    drawPart.draw(64, 80);
                } else if (diff < 0) {
                    clipArea(14 + target, 149, diff * -1 + 1, 11);
                    drawPart.setFrame(2);
                    drawPart.draw(67, 80);
                }

                barWidth = target;
            }

            clipArea(0, 0, 128, 103);

            if (mode != 1 && balance != lastBalance && frame == 3) {
                graphics.setColor(skyColor);
                fillArea(92, -1, 33, 10);
                drawPaddedValue(balance, 0, 125, -1, Graphics.RIGHT | Graphics.TOP, 2);
            }

            if (lastPosition != position && frame == 4) {
                graphics.setColor(skyColor);
                fillArea(2, 1, 21, 15);
                drawPart.setFrame(29 + position);
                drawPart.draw(64, 75);
            }

            if (carsAlive != lastCarsAlive && frame == 5) {
                graphics.setColor(skyColor);
                fillArea(33, 1, 9, 9);
                drawPart.setFrame(18 + carsAlive);
                drawPart.draw(64, 75);
            }

            if (mode != 1 && mode != 3 && lastHeat != heat && frame == 0) {
                int oldBar = lastHeat * 51 / 500 + 48;
                int newBar = heat * 51 / 500 + 48;
                if (lastHeat < heat && newBar - oldBar > 0) {
                    clipArea(oldBar, 0, newBar - oldBar, 33);
                    drawPart.setFrame(16);
                    drawPart.draw(34, 77);
                }
                if (lastHeat != heat && oldBar - newBar > 0) {
                    clipArea(newBar, 0, oldBar - newBar, 33);
                    graphics.setColor(skyColor);
                    fillArea(48, 8, 15, 11);
                    fillArea(63, 10, 53, 9);
                    drawPart.setFrame(15);
                    drawPart.draw(34, 77);
                }
            }
        }

        if ((mode == 0 || mode == 1 || mode == 2 || mode == 3) && hudIndex != lastHudIndex) {
            clipArea(0, 0, 128, 33);
            graphics.setColor(skyColor);
            if (mode == 2) {
                fillArea(0, 21, 88, 14);
            } else {
                fillArea(0, 21, 128, 14);
            }

            if (captionTimer > 0) {
                if (hudIndex >= 19) {
                        if (mode == 2) {
                            drawBytes(texts[hudIndex], 0, 44, 21, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            String label = new String(texts[hudIndex]);
                            if (mode == 1 && hudIndex == 44) {
                                // The value is (trackLength - segment + outlawLead) times 10 in
                                // meters, then times 1.09 for yards. A remainder of 12 gives 120 M
                                // or 130 Y.
                                int meters = (trackLength - player.segment + outlawLead) * 1000 / 100;
                                if (!isMetric) {
                                    meters = meters * 109 / 100;
                                }
                                String withValue = (new StringBuffer()).append(label).append(" ").append(meters).toString();
                                if (isMetric) {
                                    label = (new StringBuffer()).append(withValue).append(" M").toString();
                                } else {
                                    label = (new StringBuffer()).append(withValue).append(" Y").toString();
                                }

                                System.out.println((new StringBuffer()).append("outlaw str:").append(label).toString());
                            }

                            drawString(label, 0, 64, 21, Graphics.HCENTER | Graphics.TOP, 2);
                        }

                }
            } else {
                // Once captionTimer runs out the caption falls back to index 18, which the check above
                // never draws.
                hudIndex = 18;
                elapsedStage = 0;
            }
        }

        if (mode == 2 && bonus != prevBonus) {
            clipArea(0, 0, 128, 33);
            graphics.setColor(skyColor);
            fillArea(87, 22, 40, 9);
            drawLabel((new StringBuffer()).append(bonus).append(" PTS").toString(), 0, 127, 32, Graphics.RIGHT | Graphics.BOTTOM);
        }

        lastHudIndex = hudIndex;
        if (frame == 0) {
            lastHeat = heat;
        }
        if (frame == 3) {
            lastBalance = balance;
        }
        if (frame == 4) {
            lastPosition = position;
        }
        if (frame == 5) {
            lastCarsAlive = carsAlive;
        }
        if (frame == 5) {
            prevBonus = bonus;
        }
    }

    static final void addWreckBonus(Car car) {
        if (car.type == 3) {
            ++bonus;
        } else if (car.type == 1) {
            int lane = Car.racerData[car.model][6] + 1;
            if (lane >= 1 && lane <= 3) {
                bonus += 2;
            } else {
                ++bonus;
            }
        }
    }

    static final void raiseHitEvent(Car car, Car other) {
        int mode = state[2];
        if (car.type == 0) {
            if (other.health() <= 0) {
                if (mode == 3) {
                    if (other.model == 0) {
                        handleEvent(24);
                    } else {
                        handleEvent(23);
                    }
                } else {
                    if (mode == 2) {
                        addWreckBonus(other);
                    }

                    if (other.type == 3) {
                        handleEvent(20);
                    } else if (other.type == 1) {
                        handleEvent(18);
                    }
                }
            } else {
                if (other.type == 2) {
                    if (mode == 3) {
                        handleEvent(25);
                    } else {
                        handleEvent(10);
                    }
                } else if (other.type == 1) {
                    if (mode == 3) {
                        if (other.model == 0) {
                            handleEvent(27);
                        } else {
                            handleEvent(22);
                        }
                    } else if (other.variant == 1) {
                        if (roadWidth < 800) {
                            handleEvent(12);
                        } else {
                            handleEvent(11);
                        }
                    } else if (other.speed < 1400) {
                        handleEvent(13);
                    } else {
                        handleEvent(14);
                    }
                } else if (other.type == 3) {
                    if (other.speed < 1400) {
                        handleEvent(15);
                    } else {
                        handleEvent(16);
                    }
                } else {
                    handleEvent(9);
                }
            }
        } else if (other.type == 0 && mode == 2) {
            handleEvent(17);
        }
    }

    static final void updateSpawns(int elapsed) {
        // In mode 1 in state 44, state[3] picks the spawners: 0 for policeCar only, 1 for
        // helicopter only, 2 for both. Each one respawns after 5000 ms inactive.
        if (state[2] == 1) {
            if (gameState == 44) {
                int mode = state[3];
                if ((mode == 0 || mode == 2) && !policeCar.active) {
                    policeSpawnTimer += elapsed;
                    if (policeSpawnTimer >= 5000) {
                        Car.spawnPolice();
                        policeSpawnTimer = 0;
                    }
                }

                if ((mode == 1 || mode == 2) && !helicopter.active) {
                    vehicleSpawnTimer += elapsed;
                    if (vehicleSpawnTimer >= 5000) {
                        Car.spawnHelicopter();
                        vehicleSpawnTimer = 0;
                    }
                }
            }

            if (lap == 2 && player.segment == 3 && !rivals[0].active && outlawLead < trackLength) {
                Car.racerData[0][0] = 243;
                Car.racerData[0][1] = 0;
                Car.racerData[0][2] = 300000;
                Car.racerData[0][3] = 150;
                Car.racerData[0][5] = 130;
                Car.racerData[0][4] = 130;
                rivals[0].stats[4] *= 150;
                rivals[0].stats[4] /= 100;
                rivals[0].model = 0;
                rivals[0].active = true;
                rivals[0].place(player.segment, player.segmentOffset, outlawLead * 1000);
                rivals[0].setState(3);
                rivals[0].lane = player.lane;
                rivals[0].prepare();
            }

            if (lap >= 2 && !rivals[0].active) {
                flagged = true;
            }

            // Event 26 fires on segment 1 and on every segment divisible by 50. It needs lap
            // below 2, a lane other than 0, and none of captions 38, 39 or 44 showing.
            if (player.segment % 50 == 0 || player.segment == 1) {
                if (player.segment != 0 && lap < 2 && player.lane != 0) {
                    if (hudIndex != 38 && hudIndex != 39 && hudIndex != 44) {
                        handleEvent(26);
                    }
                }
            }
        } else if (state[2] == 0 || state[2] == 2) {
            // prevHeat never exceeds the current heat here. The spawns below therefore fire
            // once per upward crossing of 190 or 345.
            if (prevHeat > heat) {
                prevHeat = heat;
            }

            if (heat >= 190 && heat < 345) {
                if (prevHeat < 190) {
                    Car.spawnPolice();
                }
            } else if (heat >= 345 && heat < 420) {
                if (prevHeat < 345) {
                    Car.spawnHelicopter();
                }
            } else if (heat >= 420 && heat < 500) {
                // Holding above 420 accumulates vehicleSpawnTimer. After 5000 ms, or when coming in from 420
                // or below, traffic spawns. It does not spawn within the last 20 segments while
                // lap is at or above lapCount.
                if (prevHeat > 420 && vehicleSpawnTimer < 5000) {
                    vehicleSpawnTimer += elapsed;
                } else if (player.segment <= trackLength - 20 || lap < lapCount) {
                    Car.spawnTraffic();
                    vehicleSpawnTimer = 0;
                }
            } else if (heat >= 500) {
                // From 500 up, policeCar respawns after 10000 ms inactive, and helicopter spawning
                // is requested on every call.
                if (policeCar.active) {
                    policeSpawnTimer = 0;
                } else if (policeSpawnTimer >= 10000) {
                    Car.spawnPolice();
                    policeSpawnTimer = 0;
                } else {
                    policeSpawnTimer += elapsed;
                }

                Car.spawnHelicopter();
            }

            prevHeat = heat;
        } else if (state[2] == 3) {
        }
    }

    static final void closePack() {
        if (resourcePath != null) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception e) {
            }
            streamPos = -1;
            resourcePath = null;
            System.gc();
        }
    }

    static final boolean loadPack(String name) {
        String path = (new StringBuffer()).append("/Asphalt2").append(name).toString();
        if (path == resourcePath && streamPos != -1) {
            return true;
        } else {
            closePack();
            if (buffer == null) {
                buffer = new byte[1024];
            }

            resourcePath = path;

            try {
                dataStream = resourcePath.getClass().getResourceAsStream(path);
                entryCount = (dataStream.read() & 255) | ((dataStream.read() & 255) << 8);
                dataStart = 2 + (entryCount << 2);
                offsets = new int[entryCount];
                sizes = new int[entryCount];

                for (int i = 0; i < entryCount; ++i) {
                    offsets[i] = (dataStream.read() & 255) | ((dataStream.read() & 255) << 8) | ((dataStream.read() & 255) << 16) | ((dataStream.read() & 255) << 24);
                    if (i != 0) {
                        sizes[i - 1] = offsets[i] - offsets[i - 1];
                    }
                }

                streamPos = dataStart;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    static final void seekEntry(int index) {
		if (index < 0 || index >= entryCount) {
			return;
		}
		int target = offsets[index] + dataStart;
		try {

			if (target >= streamPos)
			// continue from last position
			{
				skip( target-streamPos);
						
			} else {
				// reopen the stream and read forward to the target
				try {
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
				} catch (Exception e) {
				}
				System.gc();
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				// skip reads forward from byte 0 and brings streamPos to the target.
				streamPos = 0;
				skip(target);
			}

		} catch (Exception e) {
			e.printStackTrace();
			}
	}

    static final int readBytes(byte[] target, int length) {
        return readRange(target, 0, length);
    }

    static final int readRange(byte[] target, int offset, int length) {
        int count = 0, n;
        try {
            // A read may return fewer bytes than asked, so it is repeated until the range is full.
            while (count < length && (n = dataStream.read(target, offset + count, length - count)) > 0) {
                count += n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        streamPos += length;
        return count;
    }

    static final int readUnsignedByte() {
        try {
            ++streamPos;
            return dataStream.read() & 0xFF;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    static final int readByte() {
        try {
            ++streamPos;
            return dataStream.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final short readShort() {
        try {
            streamPos += 2;
            return (short) ( (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final int readWord() {
        try {
            streamPos += 2;
            return (dataStream.read() & 255) | ((dataStream.read() & 255) << 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final void skip(int count) {
        try {
            streamPos += count;
            int n;
            while (count > 0 && (n = dataStream.read(buffer, 0, count > 1024 ? 1024 : count)) > 0) {
                count -= n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void clearClip(int index) {
        if (clipData == null) {
            return;
        }

        clipData[index] = null;
    }

    static final void clearClips() {
        if (clipData == null) {
            return;
        }

        try {
            for (int i = 0; i < 19; ++i) {
                clearClip(i);
            }

            clipData = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    static final void loadClip(int index, int flagMask) {
        try {
            if ((clipFlags[index] & 1) == 0) {
                return;
            }

            if ((clipFlags[index] & flagMask) == 0) {
                return;
            }

            if (clipData == null) {
                clipData = new byte[19][];
            }

            seekEntry(index);
            int size = sizes[index];
            clipData[index] = new byte[size];
            readBytes(clipData[index], size);
        } catch (Exception e) {
        }
    }

    static final void loadClips(int flagMask) {
        loadPack("/BGM.pak");

        for (int i = 0; i < 19; ++i) {
            loadClip(i, flagMask);
        }

        closePack();
        System.gc();
    }

    static final void switchClip(int index) {
        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return;
        }

        if (clipData == null || clipData[index] == null) {
            return;
        }

        if (currentClip == index) {
            return;
        }

        boolean playing = false;
        boolean paused = false;

        if (midiPlayer != null && currentClip >= 0) {
            playing = midiPlayer.getState() == Player.STARTED;
            paused = midiPlayer.getState() == Player.PREFETCHED;
        }

        try {
            if (playing || paused) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }
                midiPlayer.close();
            }

            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(clipData[index]), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            currentClip = index;
        } catch (Exception e) {
        }
    }

    static final void playLooped(int index, int loops) {
        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return;
        }

        if (clipData == null || clipData[index] == null) {
            return;
        }

        try {
            boolean playing = false;
            boolean paused = false;

            boolean reload = true;

            if (midiPlayer != null && currentClip >= 0) {
                playing = midiPlayer.getState() == Player.STARTED;
                paused = midiPlayer.getState() == Player.PREFETCHED;
            }

            if (playing) {
                if (currentClip == index) {
                    return;
                }

                int oldPriority = (clipFlags[currentClip] & 248) >> 3;
                int newPriority = (clipFlags[index] & 248) >> 3;

                if (newPriority < oldPriority) {
                    return;
                }

                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }

                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }

                midiPlayer.close();
            } else if (paused) {
                if (currentClip == index) {
                    // A prefetched player already holding this clip is started without reloading,
                    // with the loop count asked for now.
                    reload = false;
                    midiPlayer.setLoopCount(loops);
                } else {
                    if (midiPlayer.getState() == Player.STARTED) {
                        midiPlayer.stop();
                    }

                    if (midiPlayer.getState() == Player.PREFETCHED) {
                        midiPlayer.deallocate();
                    }

                    midiPlayer.close();
                }
            }

            if(reload)
            {
            midiPlayer= null;
		
			System.gc();
		
			midiPlayer = Manager.createPlayer( new ByteArrayInputStream(clipData[index] ),"audio/midi");
		
			System.gc();
		
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.setLoopCount( loops );
			
            }
            ( (VolumeControl) midiPlayer.getControl("VolumeControl") ).setLevel(volumeTable[volumeIndex] );

            midiPlayer.start();
			currentClip = index;
        } catch (Exception e) {
        }
    }

    static final boolean isPlaying(int index) {
        if (midiPlayer == null) {
            return false;
        }

        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return false;
        }

        if (clipData == null || clipData[index] == null) {
            return false;
        }

        if (currentClip != index) {
            return false;
        } else {
            if (midiPlayer.getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    static final boolean anyPlaying() {
        boolean any = false;
        for (int i = 0; i < 19; ++i) {
            any |= isPlaying(i);
        }

        return any;
    }

    static final int currentIndex() {
        return currentClip;
    }

    static final void stopClip() {
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }

                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }

                midiPlayer.close();
            }
			currentClip = -1;
        } catch (Exception e) {
        }

    }


    static final void drawValue(int val, int font, int x, int y, int align) {
        drawPaddedValue(val, font, x, y, align, 0);
    }

    // Right-aligned digits, optionally followed by a "$" or speed-unit suffix
    static final void drawPaddedValue(int val, int font, int x, int y, int align, int padding) {

        for (int i = 0; i < digitBuffer.length - padding; i++) {
            if (val > 0)
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) ('0' + val % 10);
            else if (i == 0)
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) '0';
            else
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) ' ';

            val /= 10;

        }

        if (padding == 2) {
            digitBuffer[digitBuffer.length - padding] = (byte) ' ';
            digitBuffer[digitBuffer.length - padding + 1] = (byte) '$';
        } else if (padding == 4) {
            int paddingStart = digitBuffer.length - padding;
            if (isMetric) {
                digitBuffer[paddingStart] = (byte) 'K';
                digitBuffer[paddingStart + 1] = (byte) 'M';
                digitBuffer[paddingStart + 2] = (byte) '/';
                digitBuffer[paddingStart + 3] = (byte) 'H';
            } else {
                digitBuffer[paddingStart] = (byte) ' ';
                digitBuffer[paddingStart + 1] = (byte) 'M';
                digitBuffer[paddingStart + 2] = (byte) 'P';
                digitBuffer[paddingStart + 3] = (byte) 'H';
            }
        }

        drawBytes(digitBuffer, font, x, y, align);
    }

    static final byte[] wrapText(byte[] text, int font, int width, int maxHeight) {
        short[] glyphs = fontGlyphs[font];
        short[] metrics = fontMetrics[font];
        int spaceWidth = 0, lineWidth = 0;
        int linesAdded = 0;
        byte[] lineBuffer = new byte[512];
        byte[] out;

        int i;
        int lineBegin = 0;
        painter.setMode(0);
        int lineCount = maxHeight / metrics[1];
        out = new byte[text.length + text.length / (width / (metrics[1] - 1))];
        int outLength = 0, lineLength = 0, k, l = 0, wordBegin = 0;
        int wordWidth = 0;

        for (k = 0; k < text.length; k++) {
            lineBegin = k;
            if (lineBegin < text.length && text[lineBegin] == ' ') {
                spaceWidth = 0;
                for (i = lineBegin; i < text.length && text[i] == ' '; i++) {
                    spaceWidth += metrics[2];
                }
                lineBegin = i;
            }
            if (lineBegin < text.length && text[lineBegin] != ' ' && text[lineBegin] != '\n') {
                wordWidth = 0;
                wordBegin = lineBegin;
                for (i = lineBegin; i < text.length && text[i] != ' ' && text[i] != '\n'; i++) {
                    if ((text[i] & 0xff) < glyphs.length) {
                        painter.select(glyphs[(text[i] & 0xff)]);
                        wordWidth += painter.width + metrics[0];
                    } else {
                        // drawn as a space
                        wordWidth += metrics[2];
                    }
                }
                lineBegin = i;
            }
            if (wordWidth + spaceWidth + lineWidth <= width) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (l = k; l < lineBegin; l++, lineLength++)
                    lineBuffer[lineLength] = text[l];
                if (lineBegin < text.length)
                    k = lineBegin - 1;
            }
            if (wordWidth + spaceWidth + lineWidth > width || lineBegin == text.length || text[lineBegin] == '\n') {
                if (lineLength != 0) {
                    for (i = 0; lineBuffer[i] != 0; i++)
                        out[outLength++] = lineBuffer[i];
                    for (i = 0; i < lineBuffer.length; i++)
                        lineBuffer[i] = 0;
                    if (wordWidth + spaceWidth + lineWidth > width)
                        k = wordBegin - 1;
                    else
                        k = lineBegin;
                    wordWidth = 0;
                    spaceWidth = 0;
                    lineLength = 0;
                } else {
                    k = lineBegin;
                }
                if (k != text.length)
                    out[outLength++] = (byte) '\n';
                lineWidth = 0;
                linesAdded++;
                if (linesAdded == lineCount) break;
            }
        }
        byte[] result = new byte[outLength];
        System.arraycopy(out, 0, result, 0, outLength);
        return result;
    }

    static final void drawString(String text, int font, int x, int y, int align, int verticalSpacing) {
        byte[] chars = new byte[text.length()];
        for (int i = 0; i < text.length(); i++)
            chars[i] = (byte) text.charAt(i);
        drawText(chars, font, x, y, align, verticalSpacing);
    }

    static final void drawLabel(String text, int font, int x, int y, int align) {
        drawString(text, font, x, y, align, 0);
    }

    static final void drawBytes(byte[] text, int font, int x, int y, int align) {
        drawText(text, font, x, y, align, 0);
    }

    static final void drawText(byte[] text, int font, int x, int y, int align, int verticalSpacing) {
        short[] glyphs = fontGlyphs[font];
        short[] metrics = fontMetrics[font];
        int lineLength = 0, height = metrics[1];
        int lineBegin = x, firstLineBegin = x, textRight = 0, lineBeginY = y;

        painter.setMode(0);
        // measure the first line and the total height
        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;
            // Characters beyond the font table are measured as the spaces they are drawn as.
            if (chr >= glyphs.length)
                chr = ' ';

            if (chr == '\n') {
                height += metrics[1] + verticalSpacing;
            } else if (height == metrics[1]) {
                if (chr == 32 || glyphs[chr] < 0) {
                    textRight += metrics[2];
                } else {
                    // select must come before painter.width is read, since width belongs to the
                    // selected glyph.
                    painter.select(glyphs[chr]);
                    textRight += painter.width + metrics[0];
                }
            }
        }
        if ((align & Graphics.RIGHT) != 0) lineBegin -= textRight - 1;
        else if ((align & Graphics.HCENTER) != 0) lineBegin -= textRight >> 1;
        if ((align & Graphics.BOTTOM) != 0) lineBeginY -= height;
        else if ((align & Graphics.VCENTER) != 0) lineBeginY -= height >> 1;

        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;

            if (chr >= glyphs.length) chr = ' ';
            if (chr == '\n') {
                lineBeginY += metrics[1] + verticalSpacing;
                lineBegin = firstLineBegin;
                lineLength = 0;
                for (int j = i + 1; j < text.length && (text[j] & 0xff) != '\n'; j++) {
                    int nextChr = (text[j] & 0xff);
                    if (nextChr >= glyphs.length)
                        nextChr = ' ';
                    if (nextChr == 32 || glyphs[nextChr] < 0) {
                        lineLength += metrics[2];
                    } else {
                        painter.select(glyphs[nextChr]);
                        lineLength += painter.width + metrics[0];
                    }
                }

                if ((align & Graphics.RIGHT) != 0)
                    lineBegin = firstLineBegin - (lineLength - 1);
                else if ((align & Graphics.HCENTER) != 0)
                    lineBegin = firstLineBegin - (lineLength >> 1);
            } else {
                if (glyphs[chr] < 0) {
                    lineBegin += metrics[2];
                } else {
                    painter.select(glyphs[chr]);
                    painter.draw(lineBegin, lineBeginY);
                    lineBegin += painter.width + metrics[0];
                }
            }
        }
    }

    static final Image createTextImage(String text, int font, int align, int verticalSpacing) {
        byte[] chars = new byte[text.length()];

        for (int i = 0; i < text.length(); i++)
            chars[i] = (byte) text.charAt(i);

        return createTextBitmap(chars, font, align, verticalSpacing);
    }

    static final Image createLabel(String text, int font, int align) {
        return createTextImage(text, font, align, 0);
    }

    static final Image createBitmap(byte[] text, int font, int align) {
        return createTextBitmap(text, font, align, 0);
    }

    static final Image createTextBitmap(byte[] text, int font, int align, int verticalSpacing) {
        Image img;
        short[] glyphs = fontGlyphs[font];
        short[] metrics = fontMetrics[font];
        int height = metrics[1] + verticalSpacing;
        int lineWidth = 0, textRight = 0;
        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;
            if (chr >= glyphs.length) chr = ' ';
            if (chr == '\n') {
                height += metrics[1] + verticalSpacing;
                if (lineWidth > textRight)
                    textRight = lineWidth;
                lineWidth = 0;
            } else if (chr == 32 || glyphs[chr] < 0) {
                lineWidth += metrics[2];
            } else {
                painter.select(glyphs[chr]);
                lineWidth += painter.width + metrics[0];
            }
        }
        if (lineWidth > textRight)
            textRight = lineWidth;
        int width = textRight;
        // Returns null when nothing measurable is in the text, such as empty text.
        if (width <= 0)
            return null;
        // The extra pixel leaves room for the rounding of drawText's HCENTER shift.
        width += 1;
        height += 1;

        int x = 0, y = 0;
        if ((align & Graphics.RIGHT) != 0) x = textRight - 1;
        else if ((align & Graphics.HCENTER) != 0) x = width >> 1;
        if ((align & Graphics.BOTTOM) != 0) y = height;
        else if ((align & Graphics.VCENTER) != 0) y = height >> 1;

        // The shared graphics is pointed at the new image so that fillArea and drawText draw into
        // it. It must be restored before returning.
        Graphics old = graphics;

        img = Image.createImage(width, height);
        int[] pixelData = new int[width * height];
        graphics = img.getGraphics();
        graphics.setColor(0x00ff00ff);
        fillArea(0, 0, width, height);

        drawText(text, font, x, y, align, verticalSpacing);

        // magenta background becomes transparent
        img.getRGB(pixelData, 0, width, 0, 0, width, height);
        int keyColor = graphics.getDisplayColor(0x00ff00ff);
        for (int i = 0; i < width * height; i++)
            if ((pixelData[i] & 0xffffff) == keyColor)
                pixelData[i] = 0x00ffffff;
        graphics = old;
        return Image.createRGBImage(pixelData, width, height, true);
    }

    private static final void computeTables() {
        int segment = camSegment;
        int curve = segmentCurves[segment];
        // The heading starts partway into the current curve, scaled by the 1000 - camOffset units left
        // in the segment, plus a quarter turn (360).
        int yaw = (1000 - camOffset) * (curve) / 1000 + 360;
        if (jumping) yaw -= 40;
        int pitch = segmentSlopes[segment] - camSlope;
        int nCenterX = camLateral * -1;
        int nCenterY = camOffset * -1;
        int nCenterZ = frozen ? camHeight * -1 + 100 : camHeight * -1;
        while (yaw < 0) yaw += 1440;
        while (yaw >= 1440) yaw -= 1440;
        while (pitch < 0) pitch += 1440;
        while (pitch >= 1440) pitch -= 1440;

        scrollRow = segment;
        projectedCount = 0;

        for (int i = 0; i < 20; i++) {
            listedCounts[i] = 0;

            // The table index is angle * 4096 / 1440, so adding 360 reads a quarter turn ahead.
            // For example, yaw 0 reads index 1024 for x0.
            int x0 = sineTable[((yaw + 360) << 12) / 1440] * 2 * 1000 >> 12;
            int y0 = (sineTable[(yaw << 12) / 1440] * 2 * (sineTable[((pitch + 360) << 12) / 1440] * 2) >> 12) * 1000 >> 12;
            int z0 = sineTable[(pitch << 12) / 1440] * 2 * 1000 >> 12;

            int nRealY1 = nCenterY + y0;
            int nearWidth = roadHalfWidth << 1;
            int farWidth = roadHalfWidth << 1;
            int nRealX0 = nCenterX - roadHalfWidth;
            int nRealX1 = nRealX0 + x0;
            int nRealZ0 = nCenterZ;
            int nRealZ1 = nRealZ0 + z0;

            int nRealX2, nRealZ2;

            // Only segments whose far end reaches depth nearDepth are projected. A start point
            // nearer than that is moved along the segment to exactly nearDepth, so the divisions
            // below never see a depth under nearDepth.
            if (nRealY1 >= nearDepth) {
                int nRealY = nCenterY;
                // clip the segment start against the near plane
                if (nRealY < nearDepth) {
                    nRealX2 = nRealX0;
                    nRealZ2 = nRealZ0;
                    nRealX2 = (nRealX1 - nRealX2) * (nearDepth - nRealY) / (nRealY1 - nRealY) + nRealX2;
                    nRealZ2 = (nRealZ1 - nRealZ2) * (nearDepth - nRealY) / (nRealY1 - nRealY) + nRealZ2;
                    nRealY = nearDepth;
                } else {
                    nRealX2 = nCenterX - roadHalfWidth;

                    nRealZ2 = nCenterZ;
                }

                // Perspective uses a 16.16 factor, focalLength / depth. Screen x is centred on column 64,
                // and screen y counts up from screenHeight.
                int scale = ((focalLength << 16) / nRealY);
                int nSY1 = screenHeight - ((nRealZ2 * scale) >> 16);
                int nSX11 = 64 + ((nRealX2 * scale) >> 16);
                int nSX12 = (nearWidth * scale) >> 16;

                scale = ((focalLength << 16) / nRealY1);
                int nSY2 = screenHeight - ((nRealZ1 * scale) >> 16);
                int nSX21 = 64 + ((nRealX1 * scale) >> 16);
                int nSX22 = (farWidth * scale) >> 16;

                nSY1 = (roadLayers == 2) ? (nSY1 + 1) & ~0x1 : nSY1;
                nSY2 = (roadLayers == 2) ? (nSY2 + 1) & ~0x1 : nSY2;

                screenX1[i] = nSX11;
                screenY1[i] = nSY1;
                screenWidth1[i] = nSX12;
                screenX2[i] = nSX21;
                screenY2[i] = nSY2;
                screenWidth2[i] = nSX22;
            }

            slotSegments[i] = segment;
            segmentX[i] = nCenterX;
            segmentDepth[i] = nCenterY;
            segmentY[i] = nCenterZ;
            segmentDeltaX[i] = x0;
            segmentDeltaDepth[i] = y0;
            segmentDeltaHeight[i] = z0;

            projectedCount++;

            segment++;
            // Segment indices form a ring of trackLength entries.
            if (segment >= trackLength)
                segment = 0;

            nCenterX += x0;
            nCenterY += y0;
            nCenterZ += z0;

            yaw += segmentCurves[segment];
            pitch = segmentSlopes[segment] - camSlope;

            while (yaw < 0) yaw += 1440;
            while (yaw >= 1440) yaw -= 1440;
            while (pitch < 0) pitch += 1440;
            while (pitch >= 1440) pitch -= 1440;
        }
    }

    private static final void drawRoad() {
        int segment = camSegment;

        int startY1, endY1;
        int startX, endX;
        int startY, endY;
        paintedTop = 136;
        int prevY1 = 136;
        graphics.setColor(0xff0000);
        clipPlayfield();
        for (int i = 0; i < 20; i++) {
            startY1 = segmentDepth[i];
            endY1 = startY1 + segmentDeltaDepth[i];

            int nSY11, nSY21;
            int nSX11, nSX21;
            int nSX12, nSX22;

            nSX12 = nSX22 = roadHalfWidth << 1;

            startX = segmentX[i] - roadHalfWidth;
            endX = startX + segmentDeltaX[i];

            startY = segmentY[i];
            endY = startY + segmentDeltaHeight[i];

            if (endY1 >= nearDepth) {
                if (startY1 < nearDepth) {
                    startX = (endX - startX) * (nearDepth - startY1) / (endY1 - startY1) + startX;
                    startY = (endY - startY) * (nearDepth - startY1) / (endY1 - startY1) + startY;
                    startY1 = nearDepth;
                }

                segmentClipBottom[i] = prevY1;

                nSX11 = screenX1[i];
                nSY11 = screenY1[i];
                nSX12 = screenWidth1[i];

                nSX21 = screenX2[i];
                nSY21 = screenY2[i];
                nSX22 = screenWidth2[i];

                if (nSY11 >= horizonY && nSY21 <= roadBottom) {
                    if (nSY11 < nSY21) {
                        if (nSY11 < prevY1) prevY1 = nSY11 + 1;
                        segmentClipBottom[i] = prevY1;
                    } else if (nSY11 >= nSY21) {
                        // Segments are drawn near to far, scanning from the bottom row upward.
                        // paintedTop is the topmost row already painted, so scanY is pulled below
                        // it and a farther segment never paints over a nearer one.
                        int scanY = nSY11;

                        if (scanY >= paintedTop) scanY = paintedTop - 1 * roadLayers;
                        if (scanY >= roadBottom) scanY = roadBottom - 1 * roadLayers;

                        if (nSY21 < horizonY) nSY21 = horizonY;

                        if (scanY >= nSY21) {
                            int nSeconaryXDelta = ((nSX21 - nSX11) << 16) / (nSY21 - nSY11 - 1);
                            int nSeconaryWidthDelta = ((nSX22 - nSX12) << 16) / (nSY21 - nSY11 - 1);

                            int nSX1 = (nSX11 << 16) + (scanY - nSY11) * nSeconaryXDelta;
                            int nStartWidth = (nSX12 << 16) + (scanY - nSY11) * nSeconaryWidthDelta;

                            if (roadLayers == 2) {
                                nSeconaryXDelta <<= 1;
                                nSeconaryWidthDelta <<= 1;
                            }

                            // Only the nearest 12 segments draw strips. Farther ones just move
                            // paintedTop up to their top row.
                            if (i < 12) {
                                Image[] imgs = trackImages[segment & 1];

                                // each scanline uses the pre-scaled strip matching its on-screen width
                                while (scanY >= nSY21) {
                                    int stripWidth = nStartWidth >> 16;
                                    if (stripWidth >= roadStep && stripWidth <= roadImageSize) {
                                        int tia = (stripWidth - roadStep) / 2;
                                        int imgSide = imgs[tia].getWidth();
                                        int margin = imgSide - stripWidth;
                                        // Strips are wider than the road by margin. Part of that
                                        // margin shifts the strip against camLateral, which
                                        // updateWorld sets to player.lateral.
                                        int scaleTemp = (nSX1 >> 16) - (margin >> 1) - margin * camLateral / (roadHalfWidth << 1);
                                        if ((segmentMarks[segment] & 16) != 0) {
                                            // Segments with flag 16 draw only the middle half of
                                            // the strip, starting a quarter of the way in.
                                            drawRegionClipped(imgs[tia], imgSide >> 2, 0, imgSide >> 1, roadLayers, 0, scaleTemp + (imgSide >> 2), scanY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            drawImageAt(imgs[tia], scaleTemp, scanY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }

                                    scanY -= roadLayers;
                                    nStartWidth -= nSeconaryWidthDelta;
                                    nSX1 -= nSeconaryXDelta;
                                }
                                paintedTop = scanY + roadLayers;
                            } else {
                                paintedTop = nSY21;
                            }
                        }

                    }
                }
            }

            segment++;
            if (segment >= trackLength)
                segment = 0;
        }

        clipPlayfield();
    }

    private static final void updateWorld(int time) {

        for (int i = 0; i < laneCount; i++)
            if (timers[i] > 0)
                timers[i] -= time;

        for (int i = 0; i < trafficCars.length; i++)
            trafficCars[i].tick(time);

        player.tickPlayer(time);
        for (int i = 0; i < rivals.length; i++)
            rivals[i].tickRacer(time);

        policeCar.tickPolice(time);
        helicopter.tickHelicopter(time);

        boolean playerDone = player.state == 9;

        if (!playerDone) {
            for (int i = 0; i < actors.length; i++)
                if (actors[i].active)
                    actors[i].collide(player, time);
        }

        if (!playerDone) {
            for (int i = 0; i < rivals.length; i++)
                if (rivals[i].active && rivals[i].segment - player.segment < 3) {
                    if (rivals[i].getSpeed() > 0)
                        rivals[i].drive(time);
                    if (rivals[i].getSpeed() > 0)
                        rivals[i].collide(player, time);
                    rivals[i].move(time);
                }
        }

        if (!playerDone) {
            for (int i = 0; i < trafficCars.length; i++)
                if (trafficCars[i].active) {
                    trafficCars[i].collide(player, time);
                    trafficCars[i].move(time);
                }
        }

        if (!crashed)
            roadblock.tickRoadblock(time);

        if (!crashed && lap <= lapCount) {
            player.drive(time);
            player.move(time);
        }

        boolean playerOut = player.state == 9;
        if (!playerOut && policeCar.active) {
            if (policeCar.getSpeed() > 0)
                policeCar.drive(time);
            if (policeCar.getSpeed() > 0)
                policeCar.collide(player, time);
            policeCar.move(time);
        }

        if (lap <= lapCount) {

            int aliveCount = 0, nextRank = 0, passedCount = 0;
            for (int i = 0; i < carCount; i++)
                if (Car.racerData[i][4] > 0) {
                    aliveCount++;
                    if (Car.racerData[i][6] == -2) {
                        passedCount++;
                    } else {
                        Car.racerData[i][6] = nextRank;
                        nextRank++;
                    }
                } else
                    Car.racerData[i][6] = -1;

            position = -1;
            for (int i = 0; i < 2; i++)
                if (
                        rivals[i].active &&
                                rivals[i].slot >= 0 &&
                                rivals[i].getSpeed() > 0 &&
                                rivals[i].getLead() < 0) {
                    int standing = Car.racerData[rivals[i].slot][6];
                    if (position == -1 || position > standing)
                        position = (byte) standing;
                    // Each counted racer's column-6 value is raised by one after position takes
                    // the smallest of them.
                    Car.racerData[rivals[i].slot][6]++;
                }

            if (position == -1) {
                int row = 0;

                while (row < carCount && (Car.racerData[row][6] < 0 || Car.racerData[row][4] <= 0)) row++;
                if (row == carCount)
                    position = 0;
                else {
                    int highestRank = -1;
                    for (int j = 0; j < 2; j++)
                        if (rivals[j].active && rivals[j].slot >= 0)
                            if (rivals[j].getSpeed() > 0) {
                                int standing = Car.racerData[rivals[j].slot][6];
                                if (standing > highestRank) highestRank = standing;
                            }
                    if (highestRank == -1)
                        position = (byte) (aliveCount - passedCount);
                    else
                        position = (byte) (highestRank + 1);
                }
            }

            if (!policeCar.active && (aliveCount <= 0 || position == 0))
                flagged = true;
        }

        updateTilt(time);

        horizonY = 33;
        roadBottom = 136;
        screenHeight = 66 + (camTilt >> 1);

        camDistance = 640;

        lastCamSegment = camSegment;
        lastCamOffset = camOffset;
        lastHeading = heading;

        camSegment = player.segment;
        // Offsets run 0 to 999 within a segment, and the camera sits 640 behind the player. For
        // example, segment 5 at offset 300 gives camOffset -340, which borrows to 660 in segment 4.
        camOffset = player.segmentOffset - camDistance;

        if (camOffset < 0) {
            camOffset += 1000;
            camSegment--;
            if (camSegment < 0) camSegment += trackLength;
        }

        camLateral = player.lateral;

        int prevSegment = camSegment - 1;
        if (prevSegment < 0)
            prevSegment += trackLength;

        // The slope is interpolated between the previous segment and the current one by camOffset /
        // 1000.
        camSlope = (segmentSlopes[camSegment] - segmentSlopes[prevSegment]) * camOffset / 1000 + segmentSlopes[prevSegment];

        int slopeAngle = camSlope * (fullCircle) / 720;

        backgroundTop = 42 + (camTilt << 1) + ((fsin(slopeAngle) * 128) >> 16);

        if (lastCamSegment == camSegment) {
            int distance = segmentCurves[lastCamSegment] * 16 * (camOffset - lastCamOffset) / 1000;
            heading -= distance;
        } else {
            int distance = segmentCurves[lastCamSegment] * 16 * (1000 - lastCamOffset) / 1000;
            heading -= distance;
            distance = segmentCurves[camSegment] * 16 * camOffset / 1000;
            heading -= distance;
        }

        while (heading < 0)
            heading += 360 << 4;
        while (heading > 360 << 4)
            heading -= 360 << 4;

        // This maps heading onto 0 to 128. For example, heading 2880 gives 64.
        panoramaX = 128 * heading / (360 << 4);
        while (panoramaX < 0)
            panoramaX += 128;
        while (panoramaX > 128)
            panoramaX -= 128;
    }


    // Projects the frame of tunnel (4097) and gate (4096) segments to screen space;
    // the low bits of segmentFlags hold the kind, bits 8-15 the fog amount.
    private static final void projectSprites() {
        for (int i = projectedCount - 1; i >= 0; i--) {
            segmentFlags[i] = 0;
            int trackSegment = slotSegments[i];
            short type = segmentObjects[trackSegment];
            if (type == 4096 || type == 4097) {
                int left = roadHalfWidth * -1 + segmentX[i];
                int right = roadHalfWidth + segmentX[i];
                int lower = 0 + segmentY[i];
                int upper = curveDen + segmentY[i];
                int depth = segmentDepth[i];
                if (depth > 100) {
                    segmentFlags[i] = (type & 1) + 1;
                    int fog;
                    if (depth >= fogStartDistance) {
                        fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                    } else {
                        fog = 0;
                    }
                    segmentFlags[i] |= fog << 8;
                    // This is a 16.16 perspective factor. Example: focalLength 100 and depth 1000 give
                    // scale 6553, so a world x of 500 lands at 64 + 49 = 113. The depth > 100
                    // check keeps the divisor nonzero and the factor bounded.
                    int scale = (focalLength << 16) / depth;
                    segmentLeft[i] = 64 + (left * scale >> 16);
                    segmentRight[i] = 64 + (right * scale >> 16);
                    segmentBottom[i] = screenHeight - (lower * scale >> 16);
                    segmentTop[i] = screenHeight - (upper * scale >> 16);
                }
            }
        }
    }

    // Draws the road side scenery from the farthest segment to the nearest.
    private static final void drawObjects() {
        lastSegmentStep = (segmentX[3] - segmentX[0]) / 10;
        for (int z = projectedCount - 1; z >= 0; z--) {
            clipPlayfield();
            clipArea(0, horizonY, 128, segmentClipBottom[z] - horizonY);
            int trackSegment = slotSegments[z];
            if (trackSegment == 0) {
                int depth = segmentDepth[z];
                if (depth > 100) {
                    int left = roadHalfWidth * -1 + segmentX[z];
                    int right = roadHalfWidth + segmentX[z];
                    // The banner spans heights 500 to 800 above the road at trackSegment 0 only.
                    int lower = 500 + segmentY[z];
                    int upper = 800 + segmentY[z];
                    int scale = (focalLength << 16) / depth;
                    int screenLeft = 64 + (left * scale >> 16);
                    int screenRight = 64 + (right * scale >> 16);
                    int screenBottom = screenHeight - (lower * scale >> 16);
                    int screenTop = screenHeight - (upper * scale >> 16);
                    // checkered banner: two rows of eight tiles
                    for (int row = 0; row < 2; row++) {
                        int tile = row & 1;
                        for (int col = 0; col < 8; col++) {
                            if (tile == 0) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16777215);
                            }
                            fillArea(((screenRight - screenLeft) * col >> 3) + screenLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, screenRight - screenLeft >> 3,
                                    screenBottom - screenTop >> 1);
                            tile = tile + 1 & 1;
                        }
                    }
                }
            }
            short type = segmentObjects[trackSegment];
            if (((type & 0xf000) == 20480 || (segmentFlags[z] & 3) != 0 && (slotSegments[z] & 1) == 1) && z != 0 && z < 15) {
                int mirrored = type & 0x800;
                int shape = type & 0x7ff;
                if ((segmentFlags[z] & 3) != 0) {
                    shape = 0;
                }
                int depth = segmentDepth[z];
                int fog;
                if (depth >= fogStartDistance) {
                    fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                } else {
                    fog = 0;
                }
                int color = 0;
                if (depth > 100) {
                    for (int part = 0; part < shapeSizes[shape]; part++) {
                        short[] cmd = shapeCommands[shape][part];
                        if (cmd[0] == 0) {
                            // set colour from r, g, b
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0) {
                                color = tintColor(fogColor, color, fog);
                            }
                        } else if (cmd[0] == 1) {
                            // rectangle
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                x1 = -cmd[1] - cmd[3] + segmentX[z];
                                x2 = -cmd[1] + segmentX[z];
                            } else {
                                x1 = cmd[1] + segmentX[z];
                                x2 = cmd[1] + cmd[3] + segmentX[z];
                            }
                            int y1 = cmd[2] + segmentY[z];
                            int y2 = cmd[2] + cmd[4] + segmentY[z];
                            if (segmentDepth[z] != 0) {
                                int scale = (focalLength << 16) / segmentDepth[z];
                                int sx1 = 64 + (x1 * scale >> 16);
                                int sx2 = 64 + (x2 * scale >> 16);
                                int sy1 = screenHeight - (y1 * scale >> 16);
                                int sy2 = screenHeight - (y2 * scale >> 16);
                                graphics.setColor(color);
                                fillArea(sx1, sy2, sx2 - sx1, sy1 - sy2);
                            }
                        } else if (cmd[0] == 2) {
                            // triangle; each packed value holds a segment offset in the top bits and a height in the low 13 bits
                            short packed1 = cmd[2];
                            short packed2 = cmd[4];
                            short packed3 = cmd[6];
                            int offset1 = packed1 >> 14;
                            int seg1 = offset1 >= 0 ? z + offset1 : z + (4 + offset1);
                            int y1 = packed1 & 0x1fff;
                            int offset2 = packed2 >> 14;
                            int seg2 = offset2 >= 0 ? z + offset2 : z + (4 + offset2);
                            int y2 = packed2 & 0x1fff;
                            int offset3 = packed3 >> 14;
                            int seg3 = offset3 >= 0 ? z + offset3 : z + (4 + offset3);
                            int y3 = packed3 & 0x1fff;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored != 0) {
                                x1 = -cmd[1] + segmentX[seg1];
                                x2 = -cmd[3] + segmentX[seg2];
                                x3 = -cmd[5] + segmentX[seg3];
                            } else {
                                x1 = cmd[1] + segmentX[seg1];
                                x2 = cmd[3] + segmentX[seg2];
                                x3 = cmd[5] + segmentX[seg3];
                            }
                            if (segmentDepth[seg2] != 0 && segmentDepth[seg1] != 0 && segmentDepth[seg3] != 0) {
                                int scale1 = (focalLength << 16) / segmentDepth[seg1];
                                int scale2 = (focalLength << 16) / segmentDepth[seg2];
                                int scale3 = (focalLength << 16) / segmentDepth[seg3];
                                int sx1 = 64 + (x1 * scale1 >> 16);
                                int sx2 = 64 + (x2 * scale2 >> 16);
                                int sx3 = 64 + (x3 * scale3 >> 16);
                                int sy1 = screenHeight - ((y1 + segmentY[seg1]) * scale1 >> 16);
                                int sy2 = screenHeight - ((y2 + segmentY[seg2]) * scale2 >> 16);
                                int sy3 = screenHeight - ((y3 + segmentY[seg3]) * scale3 >> 16);
                                graphics.setColor(color);
                                drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                            }
                        } else if (cmd[0] == 3) {
                            // line; bit 15 of a height moves that end to the next segment
                            int seg1 = z;
                            int seg2 = z;
                            int y1 = cmd[2];
                            int y2 = cmd[4];
                            if ((y1 & 0x8000) != 0) {
                                seg1 = z + 1;
                                y1 -= -32768;
                            }
                            if ((y2 & 0x8000) != 0) {
                                seg2 = z + 1;
                                y2 -= -32768;
                            }
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                x1 = -cmd[1] + segmentX[seg1];
                                x2 = -cmd[3] + segmentX[seg2];
                            } else {
                                x1 = cmd[1] + segmentX[seg1];
                                x2 = cmd[3] + segmentX[seg2];
                            }
                            if (segmentDepth[seg1] != 0 && segmentDepth[seg2] != 0) {
                                int scale1 = (focalLength << 16) / segmentDepth[seg1];
                                int scale2 = (focalLength << 16) / segmentDepth[seg2];
                                int sx1 = 64 + (x1 * scale1 >> 16);
                                int sx2 = 64 + (x2 * scale2 >> 16);
                                int sy1 = screenHeight - ((y1 + segmentY[seg1]) * scale1 >> 16);
                                int sy2 = screenHeight - ((y2 + segmentY[seg2]) * scale2 >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(sx1, sy1, sx2, sy2);
                            }
                        } else if (cmd[0] == 4) {
                            // filled area beside the road; bit 0 is the right side, bit 1 the left side
                            int sides = cmd[1];
                            short edge = cmd[2];
                            if (mirrored != 0) {
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segmentDepth[z] != 0 && segmentDepth[z + 1] != 0) {
                                int scaleNear = (focalLength << 16) / segmentDepth[z];
                                int scaleFar = (focalLength << 16) / segmentDepth[z + 1];
                                int nearY = screenHeight - (segmentY[z] * scaleNear >> 16);
                                int farY = screenHeight - (segmentY[z + 1] * scaleFar >> 16);
                                graphics.setColor(color);
                                if ((sides & 1) != 0) {
                                    int nearX = 64 + ((edge + segmentX[z]) * scaleNear >> 16);
                                    int farX = 64 + ((edge + segmentX[z + 1]) * scaleFar >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX > farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    drawTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillArea(cornerX, farY, 128 - cornerX, nearY - farY);
                                }
                                if ((sides & 2) != 0) {
                                    int nearX = 64 + ((-edge + segmentX[z]) * scaleNear >> 16);
                                    int farX = 64 + ((-edge + segmentX[z + 1]) * scaleFar >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX < farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    drawTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillArea(0, farY, cornerX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            int segmentEvent = slotSegments[z];
            short segmentType = segmentObjects[segmentEvent];
            if ((segmentType & 0xf000) == 8192) {
                // wall block beside the road
                int mirrored = segmentType & 0x800;
                int wall = segmentType & 0x7ff;
                int offset = roadHalfWidth + wallOffset;
                int width = wallWidths[wall];
                if (mirrored != 0) {
                    offset *= -1;
                    width *= -1;
                }
                int x1 = offset + segmentX[z];
                int x2 = offset + width + segmentX[z];
                int y1 = 0 + segmentY[z];
                int y2 = wallHeights[wall] + segmentY[z];
                int depth = segmentDepth[z];
                int fog;
                if (depth >= fogStartDistance) {
                    fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                } else {
                    fog = 0;
                }
                if (depth > 100) {
                    int scale = (focalLength << 16) / depth;
                    int sx1 = 64 + (x1 * scale >> 16);
                    int sx2 = 64 + (x2 * scale >> 16);
                    int sy1 = screenHeight - (y1 * scale >> 16);
                    int sy2 = screenHeight - (y2 * scale >> 16);
                    int backScale = (focalLength << 16) / (depth + segmentDeltaDepth[z]);
                    int backX = 64 + ((x1 + segmentDeltaX[z]) * backScale >> 16);
                    int backY1 = screenHeight - ((y1 + segmentDeltaHeight[z]) * backScale >> 16);
                    int backY2 = screenHeight - ((y2 + segmentDeltaHeight[z]) * backScale >> 16);
                    if (sx1 <= sx2) {
                        int sideColor = tintColor(wallColors[wall], 16777215, wallHighlight);
                        if (fog != 0) {
                            sideColor = tintColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(backX, backY2, sx1, sy2, sx1, backY2);
                        drawTriangle(backX, backY1, sx1, sy1, sx1, backY1);
                        fillArea(backX, backY2, sx1 - backX, backY1 - backY2);
                        int faceColor = tintColor(wallColors[wall], 0, wallFaceShade);
                        if (fog != 0) {
                            faceColor = tintColor(fogColor, faceColor, fog);
                        }
                        graphics.setColor(faceColor);
                        fillArea(sx1, sy2, sx2 - sx1, sy1 - sy2);
                    } else {
                        int sideColor = tintColor(wallColors[wall], 0, wallSideShade);
                        if (fog != 0) {
                            sideColor = tintColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(sx1, sy2, backX, backY2, sx1, backY2);
                        drawTriangle(sx1, sy1, backX, backY1, sx1, backY1);
                        fillArea(sx1, backY2, backX - sx1 + 1, backY1 - backY2);
                        int faceColor = tintColor(wallColors[wall], 0, wallFaceShade);
                        if (fog != 0) {
                            faceColor = tintColor(fogColor, faceColor, fog);
                        }
                        graphics.setColor(faceColor);
                        fillArea(sx2, sy2, sx1 - sx2, sy1 - sy2);
                    }
                }
            } else if ((segmentFlags[z] & 3) == 2) {
                // tunnel
                int left = segmentLeft[z];
                int right = segmentRight[z];
                int bottom = segmentBottom[z];
                int top = segmentTop[z];
                int wallColor;
                int ceilingColor;
                if ((slotSegments[z] & 1) == 0) {
                    wallColor = tunnelWallColor;
                    ceilingColor = tunnelCeilingColor;
                } else {
                    wallColor = tunnelWallColorAlt;
                    ceilingColor = tunnelCeilingColorAlt;
                }
                int fog = segmentFlags[z] >> 8 & 0xff;
                if (fog != 0) {
                    wallColor = tintColor(fogColor, wallColor, fog);
                    ceilingColor = tintColor(fogColor, ceilingColor, fog);
                }
                graphics.setColor(wallColor);
                if (z > 0 && segmentFlags[z - 1] != 0) {
                    int prevLeft = segmentLeft[z - 1];
                    int prevRight = segmentRight[z - 1];
                    int prevBottom = segmentBottom[z - 1];
                    int prevTop = segmentTop[z - 1];
                    fillArea(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    fillArea(right, prevTop, prevRight - right, bottom - prevTop);
                    graphics.fillTriangle(prevLeft, bottom, left, bottom, prevLeft, prevBottom);
                    graphics.fillTriangle(prevRight, bottom, right, bottom, prevRight, prevBottom);
                    graphics.setColor(ceilingColor);
                    fillArea(left, prevTop, right - left, top - prevTop);
                    graphics.fillTriangle(prevLeft, prevTop, left, top, left, prevTop);
                    graphics.fillTriangle(prevRight, prevTop, right, top, right, prevTop);
                } else {
                    fillArea(0, horizonY, left, bottom - horizonY);
                    fillArea(right, horizonY, 128 - right, bottom - horizonY);
                    graphics.setColor(ceilingColor);
                    fillArea(left, horizonY, right - left, top - horizonY);
                }
            } else if ((segmentFlags[z] & 3) == 1) {
                // gate: two posts and a beam
                int left = segmentLeft[z];
                int right = segmentRight[z];
                int bottom = segmentBottom[z];
                int top = segmentTop[z];
                int postWidth = (right - left) * curveNum / 1000;
                int beamHeight = (bottom - top) * curveTerm / curveDen;
                int outerLeft = left - postWidth;
                int outerRight = right + postWidth;
                int baseY = bottom;
                int beamTop = bottom - beamHeight;
                int color = gateColor;
                int fog = segmentFlags[z] >> 8 & 0xff;
                if (fog != 0) {
                    color = tintColor(fogColor, color, fog);
                }
                graphics.setColor(color);
                fillArea(outerLeft, beamTop, left - outerLeft, bottom - beamTop);
                fillArea(right, beamTop, outerRight - right, bottom - beamTop);
                fillArea(left, beamTop, right - left, top - beamTop);
            }
            clipPlayfield();
            if (listedCounts[z] > 0) {
                if (z > 12) {
                    continue;
                }
                for (int n = 0; n < listedCounts[z]; n++) {
                    short obj = listedCars[z][n];
                    if (obj == 0) {
                        player.drawPlayer(z);
                    } else if ((obj & 0xfff) == 2) {
                        trafficCars[obj >> 12].draw(z);
                    } else if ((obj & 0xfff) == 1) {
                        rivals[obj >> 12].draw(z);
                    } else if (obj == 3) {
                        policeCar.draw(z);
                    } else if (obj == 5) {
                        helicopter.draw(z);
                    } else if ((obj & 0xfff) == 4) {
                        actors[obj >> 12].draw(z);
                    } else if (obj == 6) {
                        roadblock.draw(z);
                    }
                }
            }
            clipPlayfield();
            clipArea(0, horizonY, 128, segmentClipBottom[z] - horizonY);
            if ((segmentType & 0xf000) == 12288 && z < 12) {
                // roadside item sprite, scaled down when far away
                int mirrored = segmentType & 0x800;
                int item = segmentType & 0x7ff;
                short itemX = triggerPositions[item];
                int sprite = triggerObjects[item] & 0xff;
                if ((sprite & 0x80) == 0) {
                    int x = itemX + segmentX[z];
                    int depth = segmentDepth[z] + 500;
                    int y = segmentY[z] + objectHeights[sprite];
                    if (depth > 500) {
                        int screenX = 64 + x * focalLength / depth;
                        int screenY = screenHeight - y * focalLength / depth;
                        int size = objectScales[sprite] * focalLength / depth;
                        int width;
                        int height;
                        int anchorX;
                        int anchorY;
                        if (size < 512) {
                            width = frameWidths[5 + sprite][0] * size >> 9;
                            height = frameHeights[5 + sprite][0] * size >> 9;
                            anchorX = frameOffsetsX[5 + sprite][0] * size >> 9;
                            anchorY = frameOffsetsY[5 + sprite][0] * size >> 9;
                            if (width < 1) {
                                width = 1;
                            }
                            if (height < 1) {
                                height = 1;
                            }
                        } else {
                            width = frameWidths[5 + sprite][0];
                            height = frameHeights[5 + sprite][0];
                            anchorX = frameOffsetsX[5 + sprite][0];
                            anchorY = frameOffsetsY[5 + sprite][0];
                        }
                        drawTransformed(pixelBuffer, frameData[5 + sprite][0], width, height, frameWidths[5 + sprite][0], frameHeights[5 + sprite][0], screenX, screenY, anchorX, anchorY, mirrored, segmentClipBottom[z]);
                    }
                }
            }
        }
        clipPlayfield();
    }


// class responsible for handling all drawings
// and ingame logic

    // activates the cars that come into range along the track
    static final void spawnFromMarkers() {
	// Runs until the spawn cursor has caught up with slotSegments[0] on the circular track. It loops
	// while the cursor is at most half a track behind, or more than half a track ahead. With
	// trackLength 1000, slotSegments[0] 10 and spawnIndex 990, 990 - 10 = 980 > 500, so the cursor
	// keeps going and wraps to 0.
	while (slotSegments[0] >= spawnIndex && slotSegments[0] - spawnIndex < trackLength / 2
		|| spawnIndex - slotSegments[0] > trackLength / 2) {
	    // Each wrap through index 0 starts the next lap, up to lapCount + 1, and sets
	    // lapBannerTime to 3000.
	    if (spawnIndex == 0 && lap <= lapCount) {
		lap++;
		lapBannerTime = 3000;
	    }
	    short marker = segmentObjects[spawnIndex];
	    // A high nibble of 0x6 marks a car spawn, and the low 11 bits index triggerPositions and
	    // triggerObjects. On the final lap, markers within 50 entries of the track end spawn
	    // nothing.
	    if ((marker & 0xf000) == 24576 && (lap != lapCount || spawnIndex + 50 < trackLength)) {
		int spawnAt = spawnIndex;
		int objectIndex = marker & 0x7ff;
		short param = triggerPositions[objectIndex];
		int type = triggerObjects[objectIndex] & 0xff;
		// Kinds 4 and 1 are thinned before the final lap. randomRange(0, 5) gives 0..4, so at
		// lap 1 four of five are skipped and at lap 3 two of five.
		if ((objectExtraSprites[type][2] == 4 || objectExtraSprites[type][2] == 1) && lap != lapCount
			&& randomRange(0, 5) >= lap) {
		    spawnIndex++;
		    if (spawnIndex == trackLength) {
			spawnIndex = 0;
		    }
		    continue;
		}
		for (int i = 0; i < actors.length; i++) {
		    if (!actors[i].active) {
			actors[i].active = true;
			actors[i].distance = 0;
			actors[i].speed = 0;
			actors[i].targetIndex = spawnAt + 20;
			if (actors[i].targetIndex >= trackLength) {
			    actors[i].targetIndex -= trackLength;
			}
			actors[i].lateral = 0;
			actors[i].param = param;
			actors[i].setType(5 + type);
			actors[i].kind = objectExtraSprites[type][2];
			actors[i].trackIndex = spawnAt;
			break;
		    }
		}
	    } else if ((marker & 0xf000) == 28672 && lap == 2 && state[2] != 3 && state[2] != 1) {
		handleEvent(8);
	    }
	    spawnIndex++;
	    if (spawnIndex == trackLength) {
		spawnIndex = 0;
	    }
	}
	int ahead = slotSegments[10];
	if ((segmentObjects[ahead] & 0xf000) == 28672 && lap == 2 && state[2] != 3 && state[2] != 1) {
	    handleEvent(7);
	}
    }

    static final void startVibration(int duration, int modeX, int modeY) {
	effectDuration = (short) duration;
	effectFlags = (byte) (modeX << 0 | modeY << 3);
	effectTime = 0;
	shakeOffsetX = 0;
	shakeOffsetY = 0;
	originX = (short) randomRange(0, 127);
	originY = (short) randomRange(0, 127);
	if (!noVibration() && vibrationOn) {
	    Display.getDisplay(GameMidlet.instance).vibrate(effectDuration);
	}
    }

    private static final void stopVibration() {
	effectFlags = 0;
	effectTime = 0;
	shakeOffsetX = 0;
	shakeOffsetY = 0;
	if (!noVibration()) {
	    Display.getDisplay(GameMidlet.instance).vibrate(0);
	}
	setViewOffset(shakeOffsetX, shakeOffsetY);
    }

    private static final void updateShake(int step) {
	if (frozen) {
	    return;
	}
	if (tutorialActive) {
	    return;
	}
	if (effectFlags != 0) {
	    if (effectTime > effectDuration) {
		effectFlags = 0;
		return;
	    }
	    int phase = (effectTime << 8) / 1000;
	    int modeX = (effectFlags & 7) >> 0;
	    int modeY = (effectFlags & 0x38) >> 3;
	    int angleX = phase * stepTable[modeX * 2 + 1] + originX;
	    int angleY = phase * stepTable[modeY * 2 + 1] + originY;
	    int indexX = angleX & 0xff;
	    int indexY = angleY & 0xff;
	    // fades out linearly over the effect duration
	    int fade = (effectDuration - 1 - effectTime << 10) / effectDuration;
	    int amplitudeX = stepTable[modeX * 2 + 0] * fade >> 10;
	    shakeOffsetX = (byte) (sin(indexX) * amplitudeX >> 12);
	    int amplitudeY = stepTable[modeY * 2 + 0] * fade >> 10;
	    shakeOffsetY = (byte) (sin(indexY) * amplitudeY >> 12);
	    setViewOffset(shakeOffsetX, shakeOffsetY);
	    if (gameState == 44) {
		clipPlayfield();
	    }
	    effectTime += (short) step;
	}
    }

    private static final void setViewOffset(int x, int y) {
	graphics.translate(-viewX, -viewY);
	viewX = (byte) x;
	viewY = (byte) y;
	graphics.translate(viewX, viewY);
    }

    static final void clipPlayfield() {
	setClipArea(0, 33, 128, 103);
    }

    private static final void setClipArea(int x, int y, int width, int height) {
	if (x - viewX < 0) {
	    x = viewX;
	}
	if (y - viewY < 0) {
	    y = viewY;
	}
	if (x - viewX + width > 128) {
	    width = 128 - x + viewX;
	}
	if (x - viewX + width > 160) {
	    height = 128 - y + viewY;
	}
	try {
	    graphics.setClip(x - viewX, y - viewY, width, height);
	} catch (Exception e) {
	    System.out.println("exc: " + e.toString() + " ");
	}
    }

    static final void clipArea(int x, int y, int width, int height) {
	try {
	    // Sets the clip, as the HUD panel's switches between the bands need; any exception is ignored.
	    graphics.setClip(x - viewX, y - viewY, width, height);
	} catch (Exception e) {}
    }

    GameCanvas() {
	super();

	loading = true;
	Car.racerData = null;
	previousStates = new byte[15];
	currStates = new byte[15];
	gameState = 0;
	hidden = false;
	random = null;
	randomRaw = 0;
	startTime = System.currentTimeMillis();
	loadingFinished = true;
	redrawAll = false;
	firstRace = false;
	shakeY = 0;
	frozen = false;
	counter = 0;
	painter = new LaneState();
	drawPart = new LaneState();
	turnSign = new LaneState();
	shadowAnim = new LaneState();
	nitroAnim = new LaneState();
	coinLane = new LaneState();
	boostLane = new LaneState();
	memoryLow = false;
	firstRace = false;
	state = new int[12];
	savedStates = new int[8];
	savedSelections = new int[8];
	labels = new String[4];
	vibrationOn = true;
	isMetric = true;
	volumeIndex = 1;
	stats = new int[28];
	colorMask = new int[2];
	slotBits = new int[2];
	colorBuf = new int[2];
	score = 0;
	rank = 3;
	carTier = 2;
	chaseTier = 2;
	scoreMask = 0;
	carMask = 0;
	chaseMask = 0;
	countdown = 0;
	debugDraw = false;
	for (int i = 0; i < 2; i++) {
	    for (int j = 0; j < 4; j++) {
		colorMask[i] |= 1 << j;
	    }
	    for (int j = 4; j < 32; j += 4) {
		colorMask[i] |= 1 << j;
	    }
	    colorBuf[i] = 0;
	    for (int j = 0; j < 32; j += 4) {
		slotBits[i] |= 1 << j;
	    }
	}
	selection = 0;
	closing = false;
	imagesReady = false;
	loadAll();
	loading = false;
	random = new Random(System.currentTimeMillis());
    }

    @Override
    public void showNotify() {
        repaintPending = false;
        skipDraw = true;
	if (hidden) {
	    hidden = false;
	    redrawAll = true;
	}
        run();
    }

    @Override
    public void hideNotify() {
        repaintPending = false;
	if (gameState == 44 || gameState == 45) {
	    returnState = gameState;
	    gameState = 46;
	    delayTimer = 0;
	}
	hidden = true;
	flushState();
	saveProgress();
    }

    public void resumeGame() {
        if (hidden) {
            hidden = false;
            redrawAll = true;
            flushState();
            setFullScreenMode(true);
        }
        run();
    }

    public static void pauseGame() {
        skipDraw = true;

        if (gameState == 44 || gameState == 45) {
            returnState = gameState;
            gameState = 46;
            delayTimer = 0;
        }
        hidden = true;
        flushState();
        saveProgress();
    }

    public static void idle() {}

    public static void seedTable() {
	for (int i = 0; i < 12; i++) {
	    gridCells[i][0] = randomRange(0, 256);
	    gridCells[i][1] = randomRange(0, 50);
	}
    }

    public void run() {
        setFullScreenMode(true);
        setCommandListener(null);

        frameStart = System.currentTimeMillis();

	if (!repaintPending && gameState == 44 && !hidden) {
            repaintPending = true;
        }
        runStart = System.currentTimeMillis();

        if (!hidden) {
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            if (gameState == -1) {
                releaseMemory();
                // final exit
                GameMidlet.instance.quit(true);
            }
        }
    }

    public void paint(Graphics g) {
	try {
	    if (loading) {
		return;
	    }
	    if (hidden) {
		return;
	    }
	    graphics = g;
	    drawFrame();
	    for (byte i = 0; i < 15; i++) {
		previousStates[i] = currStates[i];
		if (currStates[i] != 0) {
		    if (currStates[i] < 0) {
			currStates[i] = 0;
		    } else if (currStates[i] < 126) {
			currStates[i]++;
		    }
		}
	    }
	    setClipArea(0, 0, getWidth(), getHeight());
	    graphics.setColor(0, 0, 0);
	    fillArea(0, 160, 128, 5);
	    graphics.setColor(255, 255, 255);
	    graphics.drawString("mem:" + Runtime.getRuntime().freeMemory(), 1, 165, Graphics.TOP | Graphics.LEFT);
	    int fps = gameState == 6 ? 10 : 17;
	    // wait until the frame time is used up
	    try {
		while (System.currentTimeMillis() - frameStart < 1000 / fps) {
		    Thread.sleep(5L);
		}
	    } catch (Exception e) {}
	    frameTime = System.currentTimeMillis() - runStart;
	    // play time limit of 60 seconds
	    if (playTime >= 60000L || repaintPending && playTime + frameTime >= 60000L) {
		gameState = -1;
	    }
	    if (repaintPending && gameState == 44 && !hidden) {
		playTime += frameTime;
	    }
	    repaintPending = false;
	} catch (Exception e) {
	    System.out.println("exception in paint ! " + e);
	    e.printStackTrace();
	    setClipArea(0, 0, getWidth(), getHeight());
	    graphics.setColor(0, 0, 0);
	    fillArea(0, 0, 128, 40);
	    graphics.setColor(255, 255, 255);
	    graphics.drawString("e:" + e, 1, 1, Graphics.TOP | Graphics.LEFT);
	}
    }

    public static final int randomRange(int min, int max) {
	if (max != min) {
	    randomRaw = random.nextInt();
	    if (randomRaw < 0) {
		randomRaw *= -1;
	    }
	    return min + randomRaw % (max - min);
	}
	return max;
    }

    static final boolean isSupported(boolean flag) {
	return true;
    }

    static final void loadAll() {
	images = new Image[113][];
	for (int i = 0; i < 113; i++) {
	    images[i] = new Image[4];
	}
	imageData = new byte[113][];
	sprites = new Sprite[42];
	initTables();
	initPainters();
    }

    // progress bar centred on x
    static final void drawBar(int x, int y, int value, int max) {
	x -= 25;
	y--;
	graphics.setColor(0);
	graphics.drawRect(x - 1, y - 1, 51, 3);
	graphics.setColor(4737096);
	fillArea(x, y, 50, 2);
	if (value > 0) {
	    graphics.setColor(16711680);
	    fillArea(x, y, value * 50 / max, 2);
	}
    }

    static final void drawTiled(Image image, int srcX, int srcY, int destX, int destY, int width, int height) {
	int imageHeight = image.getHeight();
	int imageWidth = image.getWidth();
	for (; width < 0; width += imageWidth) {}
	int firstWidth = width;
	int secondWidth = width;
	int drawHeight = height;
	int startX;
	for (startX = srcX + destX; startX >= imageWidth; startX -= imageWidth) {}
	if (imageWidth < startX + width) {
	    firstWidth = imageWidth - startX;
	    secondWidth = width - firstWidth;
	}
	if (imageHeight < srcY + height) {
	    drawHeight = imageHeight - srcY;
	}
	drawRegionClipped(image, startX, srcY, firstWidth, drawHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
	if (firstWidth != width) {
	    drawRegionClipped(image, 0, srcY, secondWidth, drawHeight, 0, destX + firstWidth, destY, Graphics.TOP | Graphics.LEFT);
	}
    }

    static final void grayscale(Image image) {
	Graphics g = image.getGraphics();
	int stripRows = pixelBuffer.length / image.getWidth();

	int w = image.getWidth(),
	height = image.getHeight(),
	end = 0;

	for (int y = 0; y < height; y = end) {
	    end += stripRows;
	    if (end > height) {
		end = height;
	    }
	    image.getRGB(pixelBuffer, 0, w, 0, y, w, end - y);
	    for (int i = 0; i < (end - y) * w; i++) {
		int c = ((pixelBuffer[i] & 0xff)
			+ ((pixelBuffer[i] >> 8) & 0xff)
			+ ((pixelBuffer[i] >> 16) & 0xff)) / 3;
		pixelBuffer[i] = c + (c << 8) + (c << 16);
	    }
	    g.drawRGB(pixelBuffer, 0, w, 0, y, w, end - y, false);
	}
    }

    static final int displaySpeed(int speed) {
	if (speed == 0) {
	    return 0;
	}
	int value;
	if (isMetric) {
	    // Rounded fixed-point scaling: speed 256 gives 3 in km/h and 2 in mph.
	    value = (speed * 36 + 18) / 2560;
	} else {
	    value = (speed * 22 + 11) / 2560;
	}
	return value;
    }

    // inserts a space before the last three digits
    private static final String formatScore(int value) {
	String str = "" + value;
	String result = str;
	if (str.length() > 3) {
	    result = str.substring(0, str.length() - 3) + " "
		    + str.substring(str.length() - 3, str.length());
	}
	return result;
    }

    /**
     * @return true if the game is over
     */
    private static final boolean isOver() {
	// The game is over once lap passes lapCount, or when racerData[0][4] is at most 0 while
	// hudIndex is 18.
	return lap > lapCount
		|| Car.racerData[0][4] <= 0 && hudIndex == 18;
    }

    /**
     * One frame of the game, called from paint. States: 0 start, 6 loading (the menus while inMenu,
     * else the race), 10 to 16 the menu screens, 44 race, 45 race end, 46 interrupted, -1 exit (run
     * then quits).
     */
    static final void drawFrame() {
        long now = System.currentTimeMillis();
        frameDelta = lastFrameTime == 0L ? 0 : (int) (now - lastFrameTime);
        if (frameDelta > 200) {
            frameDelta = 200;
        }
        lastFrameTime = now;
        frameCount++;
        if (gameState == 0) {
            inMenu = true;
            loadingStep = 0;
            gameState = 6;
        }
        if (gameState == 6) {
            drawLoading();
        } else if (gameState == 44) {
            drawRace();
        } else if (gameState == 45 || gameState == 46) {
            drawRaceMenu();
        } else if (gameState >= 10) {
            drawMenu();
        }
    }

    // One loader step per frame under a progress bar: the 19 menu groups, or race steps 1 to 20.
    static final void drawLoading() {
        setClipArea(0, 0, 128, 160);
        graphics.setColor(0);
        fillArea(0, 0, 128, 160);
        if (inMenu) {
            drawBar(64, 150, loadingStep, 19);
            loadSpriteGroup(loadingStep, true);
            loadingStep++;
            if (loadingStep > 18) {
                gameState = 10;
                menuDepth = 0;
                pushState();
                playLooped(0, -1);
            }
        } else {
            drawBar(64, 150, loadingStep, 20);
            // Step 10 steps loadingStep back itself to repeat once per sprite.
            if (loadStep(loadingStep)) {
                loadingStep++;
            } else {
                gameState = 44;
                // the first row of the pause box
                selection = 0;
                redrawAll = true;
                playLooped(6, -1);
            }
        }
    }

    static final String text(int index) {
        return new String(texts[index]);
    }

    // The menu screens 10 to 16: the rows, what select and back do, then the drawing.
    static final void drawMenu() {
        String[] rows;
        int car = state[0];
        if (gameState == 10) {
            rows = new String[] { text(0), text(1), text(2) };
        } else if (gameState == 11) {
            rows = new String[] { text(5) + " " + volumeIndex, text(6) + " " + text(vibrationOn ? 8 : 9),
                    text(7) + " " + text(isMetric ? 10 : 11) };
        } else if (gameState == 12) {
            rows = new String[] { text(12), text(13), text(14), text(15) };
        } else if (gameState == 13) {
            rows = new String[trackCount];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = text(30 + i);
            }
        } else if (gameState == 14) {
            rows = new String[8];
        } else if (gameState == 15) {
            rows = new String[] { text(18) + " " + (state[4] + 1), text(19) + " " + state[5], text(20) + " " + state[6],
                    text(21) + " " + state[7], text(27), text(0) };
        } else {
            rows = new String[] { text(22) + " " + state[8], text(23) + " " + state[9], text(24) + " " + state[10],
                    text(25) + " " + state[11] };
        }
        int screen = gameState;
        int key = menuInput(rows.length, 3);
        int row = selection;
        if (key < 0 && gameState != 10) {
            if (gameState == 11) {
                saveProgress();
            }
            popState();
            carIndex = -1;
        } else if (key > 0) {
            if (gameState == 10) {
                if (row == 2) {
                    gameState = -1;
                } else {
                    gameState = row == 0 ? 12 : 11;
                    pushState();
                }
            } else if (gameState == 11) {
                if (row == 0) {
                    volumeIndex = (volumeIndex + 1) % 4;
                    GameMidlet.savedVolume = -1;
                    stopClip();
                    playLooped(0, -1);
                } else if (row == 1) {
                    vibrationOn = !vibrationOn;
                } else {
                    isMetric = !isMetric;
                }
            } else if (gameState == 12) {
                state[2] = row;
                // In mode 1 the highest chase tier unlocked so far picks the pursuers and bonus.
                state[3] = chaseTier > 2 ? 2 : chaseTier - 1;
                loadPack("/TRACK.pak");
                trackCount = entryCount;
                closePack();
                gameState = 13;
                pushState();
            } else if (gameState == 13) {
                state[1] = row;
                gameState = 14;
                pushState();
                selection = car;
                carIndex = -1;
            } else if (gameState == 14) {
                if (carIndex == car) {
                    gameState = 15;
                    pushState();
                }
            } else if (gameState == 15) {
                if (row < 4) {
                    nextChoice(row);
                } else if (row == 4) {
                    gameState = 16;
                    pushState();
                } else {
                    stopClip();
                    releaseSprites(true);
                    inMenu = false;
                    loadingStep = 1;
                    gameState = 6;
                }
            } else {
                nextChoice(4 + row);
            }
        }
        // A new screen is drawn from the next frame, with its own rows.
        if (gameState != screen) {
            return;
        }
        if (gameState == 14 && carIndex != selection) {
            carIndex = selection;
            // The demo's pack holds two cars; the others, and those not yet bought, show locked.
            if (carIndex < 2 && carIndex < carTier) {
                state[0] = carIndex;
                initCars();
                placeCars(true);
                updateLabels(carIndex);
            } else {
                // rank or above reads as locked: every label becomes "????"
                updateLabels(rank);
            }
        }
        drawScreen(rows);
    }

    static final void drawScreen(String[] rows) {
        int title = new int[] { 0, 1, 0, 16, 17, 17, 27 }[gameState - 10];
        setClipArea(0, 0, 128, 160);
        graphics.setColor(0);
        fillArea(0, 0, 128, 160);
        if (images[1][0] != null) {
            drawImageAt(images[1][0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        painter.sprite = sprites[0];
        painter.palette = 0;
        drawBytes(texts[title], 0, 64, 4, Graphics.HCENTER | Graphics.TOP);
        drawBar(0, 18);
        int spacing = fontMetrics[0][1] + 4;
        int top = 32;
        if (gameState == 14) {
            if (images[4 + carIndex][0] != null) {
                drawImageAt(images[4 + carIndex][0], 0, 22, Graphics.TOP | Graphics.LEFT);
            }
            if (carIndex == state[0]) {
                drawSlots(carIndex, 64, 70);
            } else {
                drawBytes(texts[26], 0, 64, 50, Graphics.HCENTER | Graphics.TOP);
                drawLabel(text(93) + " " + carPrices[carIndex] + " $", 0, 64, 70, Graphics.HCENTER | Graphics.TOP);
            }
            for (int i = 0; i < 4; i++) {
                drawLabel(labels[i], 0, 64, 96 + i * spacing, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            if (gameState == 15) {
                drawSlots(state[0], 64, 40);
                top = 70;
            }
            drawMarker(4, top, spacing, true);
            for (int i = 0; i < rows.length; i++) {
                painter.palette = i == selection ? 1 : 0;
                drawLabel(rows[i], 0, 64, top + 1 + i * spacing, Graphics.HCENTER | Graphics.VCENTER);
            }
            painter.palette = 0;
        }
        drawItems(gameState == 10 ? -1 : 4, 3);
    }

    /**
     * Moves slot i (state[4 + i]) to its next unlocked value. Bit i * 4 + v of the car's colorMask
     * unlocks value v, and a colour must also be one of the car's colours. The choice is kept in
     * slotBits and the preview images are rebuilt.
     */
    static final void nextChoice(int i) {
        int value = state[4 + i];
        do {
            value = (value + 1) & 3;
        } while ((colorMask[state[0]] & 1 << i * 4 + value) == 0 || i == 0 && value >= carData[state[0]][0][6]);
        state[4 + i] = value;
        applySlots();
        placeCars(true);
    }

    // The race: soft keys pause, then the world, spawns, timers and the HUD; ends on isOver or a crash.
    static final void drawRace() {
        if (currStates[8] < 0 || currStates[9] < 0) {
            returnState = 44;
            gameState = 46;
            return;
        }
        updateWorld(frameDelta);
        spawnFromMarkers();
        updateSpawns(frameDelta);
        // A caption whose time runs out is redrawn once, which clears it.
        if (captionTimer > 0 && captionTimer <= frameDelta) {
            lastHudIndex = -1;
        }
        captionTimer -= frameDelta;
        lapBannerTime -= frameDelta;
        countdown -= frameDelta;
        if (nitroTime > 0) {
            nitroTime -= frameDelta;
        }
        if (jumpTimer > 0) {
            jumpTimer -= frameDelta;
            if (jumpTimer <= 0) {
                jumping = false;
            }
        }
        if (crashed) {
            crashTime += frameDelta;
        }
        drawHud();
        drawHudPanel();
        redrawAll = false;
        if (isOver() || crashed && crashTime > 3000) {
            raceDone = true;
            stopClip();
            if (balance > 0) {
                score += balance;
            }
            // updateTiers reads the menu car tables, which the race released.
            loadCars();
            updateTiers();
            firstRace = false;
            saveProgress();
            gameState = 45;
        }
    }

    // The race end (45) and the interruption (46) boxes over the last race frame.
    static final void drawRaceMenu() {
        int key = menuInput(gameState == 46 ? 2 : 1, 1);
        if (gameState == 46 && (key < 0 || key > 0 && selection == 0)) {
            gameState = returnState;
            selection = 0;
            redrawAll = true;
            return;
        }
        if (key > 0) {
            freeRaceResources();
            inMenu = true;
            loadingStep = 0;
            gameState = 6;
            return;
        }
        setViewOffset(0, 0);
        setClipArea(0, 0, 128, 160);
        graphics.setColor(0x1f2f61);
        fillArea(8, 36, 112, 92);
        graphics.setColor(0xffffff);
        graphics.drawRect(8, 36, 111, 91);
        painter.sprite = sprites[0];
        painter.palette = 0;
        int line = fontMetrics[0][1] + 3;
        if (gameState == 46) {
            drawBytes(texts[0], 0, 64, 44, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 2; i++) {
                if (i == selection) {
                    graphics.drawRect(14, 62 + i * line - 2, 99, line);
                }
                drawBytes(texts[1 + i], 0, 64, 62 + i * line, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawBytes(texts[crashed ? 4 : 3], 0, 64, 42, Graphics.HCENTER | Graphics.TOP);
            drawLabel(text(5) + " " + (position + 1), 0, 64, 42 + line, Graphics.HCENTER | Graphics.TOP);
            drawLabel(text(6) + " " + balance + " $", 0, 64, 42 + 2 * line, Graphics.HCENTER | Graphics.TOP);
            drawLabel(text(7) + " " + formatScore(score), 0, 64, 42 + 3 * line, Graphics.HCENTER | Graphics.TOP);
            if (stats[25] > 0) {
                drawBytes(texts[8], 0, 64, 42 + 4 * line, Graphics.HCENTER | Graphics.TOP);
            }
            if (stats[27] > 0) {
                drawBytes(texts[9], 0, 64, 42 + 5 * line, Graphics.HCENTER | Graphics.TOP);
            }
            drawBytes(texts[10], 0, 64, 124 - line, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Draws the 3D view: sky and panorama, the projected road, the cars listed per segment, scenery.
    static final void drawPlayfield() {
        updateShake(frameDelta);
        clipPlayfield();
        graphics.setColor(skyColor);
        fillArea(0, 33, 128, 103);
        if (backgroundImage != null) {
            drawTiled(backgroundImage, panoramaX, 0, 0, backgroundTop, 128, backgroundHeight);
        }
        computeTables();
        listCar(player, 0);
        for (int i = 0; i < rivals.length; i++) {
            listCar(rivals[i], i << 12 | 1);
        }
        for (int i = 0; i < trafficCars.length; i++) {
            listCar(trafficCars[i], i << 12 | 2);
        }
        listCar(policeCar, 3);
        for (int i = 0; i < actors.length; i++) {
            listCar(actors[i], i << 12 | 4);
        }
        listCar(helicopter, 5);
        listCar(roadblock, 6);
        drawRoad();
        projectSprites();
        drawObjects();
        setViewOffset(0, 0);
    }

    // segmentOffset of each car listed in listedCars
    static int[][] listOffsets = new int[20][10];

    /**
     * Lists a car under the draw code drawObjects reads, in the slot of its segment ahead of camSegment.
     * Within a slot the farther cars come first, so nearer ones are drawn over them.
     */
    static final void listCar(Car car, int code) {
        if (car == player || car.active) {
            int z = car.segment - camSegment;
            if (z < 0) {
                z += trackLength;
            }
            if (z < 20 && listedCounts[z] < 10) {
                int n = listedCounts[z]++;
                for (; n > 0 && listOffsets[z][n - 1] < car.segmentOffset; n--) {
                    listedCars[z][n] = listedCars[z][n - 1];
                    listOffsets[z][n] = listOffsets[z][n - 1];
                }
                listedCars[z][n] = (short) code;
                listOffsets[z][n] = car.segmentOffset;
            }
        }
    }

    // Start-up: the sine table, the fonts and the saved progress.
    static final void initTables() {
        buildSineTable();
        loadFonts();
        loadProgress();
    }

    // The two effect painters the race binds to sprite 32, which the constructor does not create.
    static final void initPainters() {
        backState = new LaneState();
        frontState = new LaneState();
    }

    // The chosen car's configuration slots into state[4..11].
    static final void initCars() {
        decodeSlots();
    }

    // Rebuilds the chosen car's preview images from its slots.
    static final void placeCars(boolean icons) {
        if (icons) {
            drawSlotIcons();
        }
    }

    // The menu music clips, which group 13 loads.
    static final void releaseMenuSound() {
        releaseSound();
    }

    static final void preloadClips(int flagMask) {
        loadClips(flagMask);
    }

    // Prefetches the race music, which the first race frame starts.
    static final void prefetchClip(int clip) {
        switchClip(clip);
    }

    static final void resetTimers() {
        lastFrameTime = 0L;
        raceStartTime = System.currentTimeMillis();
        policeSpawnTimer = 0;
        vehicleSpawnTimer = 0;
        jumpTimer = 0;
        jumping = false;
        countdown = 0;
        lapBannerTime = 0;
        crashTime = 0;
    }

    static final void resetRaceStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        elapsedStage = 0;
        lastDelta = 0;
        multiplier = 0;
        dirty = false;
        raceDone = false;
        lastHeat = -1;
        lastBalance = -1;
        lastHudIndex = -1;
        lastPosition = -1;
        lastCarsAlive = -1;
        lastLevel = nitroLevel;
    }

    // What loadTrack allocates and freeRaceResources does not clear itself.
    static final void releaseTrack() {
        objectImages = null;
        Car.racerData = null;
    }

    // The sound clips of the race (and, through releaseMenuSound, of the menus).
    static final void releaseSound() {
        stopClip();
        clearClips();
    }

    // Before the program ends: the progress is saved and everything is let go.
    static final void releaseMemory() {
        saveProgress();
        stopClip();
        freeRaceResources();
    }

    static final boolean noVibration() {
        return false;
    }

    // Moves the camera tilt toward its target, by one unit per 16 ms.
    static final void updateTilt(int ms) {
        int step = ms / 16 + 1;
        if (camTilt < targetTilt) {
            camTilt = Math.min(camTilt + step, targetTilt);
        } else if (camTilt > targetTilt) {
            camTilt = Math.max(camTilt - step, targetTilt);
        }
    }

    // prerenderFrames never takes a custom region, so there is no progress to show.
    static final void updateLoading(int region) {
    }

    // Held keys are dropped when the game is hidden or resumes.
    static final void flushState() {
        clearKeys();
    }

    // The career and the options, in one record of the store "racing".
    static final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int volume = GameMidlet.savedVolume < 0 ? volumeIndex : GameMidlet.savedVolume;
            int[] values = { score, rank, carTier, chaseTier, scoreMask, carMask, chaseMask, volume,
                    vibrationOn ? 1 : 0, isMetric ? 1 : 0, firstRace ? 1 : 0 };
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < 2; i++) {
                out.writeInt(colorMask[i]);
                out.writeInt(colorBuf[i]);
                out.writeInt(slotBits[i]);
            }
            for (int i = 0; i < state.length; i++) {
                out.writeInt(state[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("racing", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Reads what saveProgress wrote. Without a record this is the first start, which gets the tutorial.
    static final void loadProgress() {
        firstRace = true;
        try {
            RecordStore store = RecordStore.openRecordStore("racing", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                score = in.readInt();
                rank = in.readInt();
                carTier = in.readInt();
                chaseTier = in.readInt();
                scoreMask = in.readInt();
                carMask = in.readInt();
                chaseMask = in.readInt();
                volumeIndex = in.readInt();
                vibrationOn = in.readInt() != 0;
                isMetric = in.readInt() != 0;
                firstRace = in.readInt() != 0;
                for (int i = 0; i < 2; i++) {
                    colorMask[i] = in.readInt();
                    colorBuf[i] = in.readInt();
                    slotBits[i] = in.readInt();
                }
                for (int i = 0; i < state.length; i++) {
                    state[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
