package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a library entry: palettes, frames and animations. The font is a sprite whose
 * frames are glyphs, picked by the character table in {@link #glyphTable}.
 *
 * Entry format, little-endian: u8 palette count P, u8 colour count C, P * C RGB triples (colour 0
 * is transparent); u16 frame count, per frame u8 width, u8 height, s8 and s8 origin offset of the
 * top-left corner, then width * height colour indexes; u8 animation count, per animation u8 step
 * count (bit 7 set when it loops), per step u8 frame, u8 ticks, s8 dx, s8 dy in world units. An
 * external palette entry is C RGB triples.
 */
class Sprite
{
	// counters[0] counts the frame images built
	static int[] counters = new int[1];

	// character code -> glyph frame of the font, 0xFF for none
	static byte[] glyphTable;

	// scratch pixels for building images
	static int[] tempBuffer;

	int paletteCount;
	int[][] palettes;
	byte[] pixelData;
	// offset of each frame's pixels in pixelData
	int[] frameOffsets;
	// width, height, origin x and origin y of each frame; kept after the raw data is dropped
	int[] frameBox;
	int frameCount;
	// per animation: the loop flag, then frame, ticks, dx, dy for each step
	int[][] anims;
	// [palette][frame]
	Image[][] cachedImages;

	private int palette;

	// entries are stored unpacked
	static byte[] unpack(byte[] data)
	{
		return data;
	}

	static int blendColor(int colorA, int colorB, int value, int max)
	{
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int a = (colorA >> shift) & 0xff;
			int b = (colorB >> shift) & 0xff;
			color |= (a + (b - a) * value / max) << shift;
		}
		return color;
	}

	void load(byte[] data, int offset)
	{
		if (data == null)
		{
			return;
		}
		pixelData = data;
		paletteCount = data[offset++] & 0xff;
		int colors = data[offset++] & 0xff;
		palettes = new int[paletteCount][];
		for (int ii = 0; ii < paletteCount; ++ii, offset += colors * 3)
		{
			palettes[ii] = readPalette(data, offset, colors);
		}
		frameCount = GameCanvas.readShort(data, offset) & 0xffff;
		offset += 2;
		frameOffsets = new int[frameCount];
		frameBox = new int[frameCount * 4];
		for (int ii = 0; ii < frameCount; ++ii)
		{
			frameBox[ii * 4] = data[offset++] & 0xff;
			frameBox[ii * 4 + 1] = data[offset++] & 0xff;
			frameBox[ii * 4 + 2] = data[offset++];
			frameBox[ii * 4 + 3] = data[offset++];
			frameOffsets[ii] = offset;
			offset += frameBox[ii * 4] * frameBox[ii * 4 + 1];
		}
		anims = new int[data[offset++] & 0xff][];
		for (int ii = 0; ii < anims.length; ++ii)
		{
			int steps = data[offset] & 0x7f;
			anims[ii] = new int[1 + steps * 4];
			anims[ii][0] = (data[offset++] >> 7) & 1;
			for (int jj = 1; jj < anims[ii].length; jj += 4)
			{
				anims[ii][jj] = data[offset++] & 0xff;
				anims[ii][jj + 1] = data[offset++] & 0xff;
				anims[ii][jj + 2] = data[offset++];
				anims[ii][jj + 3] = data[offset++];
			}
		}
	}

	private static int[] readPalette(byte[] data, int offset, int colors)
	{
		int[] palette = new int[colors];
		for (int ii = 0; ii < colors; ++ii, offset += 3)
		{
			palette[ii] = (data[offset] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset + 2] & 0xff;
		}
		return palette;
	}

	// (0, null) keeps the sprite's own palette; other calls add palette index from an entry
	void setPaletteData(int index, byte[] palette)
	{
		if (palette == null || palettes == null)
		{
			return;
		}
		if (index >= palettes.length)
		{
			int[][] grown = new int[index + 1][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			palettes = grown;
		}
		palettes[index] = readPalette(palette, 0, palette.length / 3);
		if (paletteCount <= index)
		{
			paletteCount = index + 1;
		}
	}

	void setPalette(int index)
	{
		palette = index < 0 || index >= paletteCount ? 0 : index;
	}

	// the font caches its glyphs in both palettes
	void prepare()
	{
		for (int ii = 0; ii < paletteCount; ++ii)
		{
			buildCache(ii, 0, -1, -1);
		}
	}

	// caches frames first to last (-1 for all) in the given palette
	void buildCache(int index, int first, int last, int unused)
	{
		int previous = palette;
		setPalette(index);
		if (last < 0)
		{
			last = frameCount - 1;
		}
		for (int ii = first; ii <= last; ++ii)
		{
			image(ii);
		}
		palette = previous;
	}

	Image buildImage(int frame)
	{
		if (pixelData == null || frame < 0 || frame >= frameCount || palettes[palette] == null)
		{
			return null;
		}
		int width = frameBox[frame * 4];
		int height = frameBox[frame * 4 + 1];
		if (width == 0 || height == 0)
		{
			return null;
		}
		if (tempBuffer == null || tempBuffer.length < width * height)
		{
			tempBuffer = new int[width * height];
		}
		int[] colors = palettes[palette];
		for (int ii = 0, offset = frameOffsets[frame]; ii < width * height; ++ii)
		{
			int index = pixelData[offset + ii] & 0xff;
			tempBuffer[ii] = index == 0 || index >= colors.length ? 0 : 0xff000000 | colors[index];
		}
		counters[0]++;
		return Image.createRGBImage(tempBuffer, width, height, true);
	}

	// the frame's image in the current palette, built and kept on first use while raw data is
	// there; palette 0's image stands in once it is gone
	private Image image(int frame)
	{
		if (frame < 0 || frame >= frameCount)
		{
			return null;
		}
		if (cachedImages == null)
		{
			cachedImages = new Image[Math.max(paletteCount, 1)][];
		}
		int index = palette < cachedImages.length ? palette : 0;
		if (cachedImages[index] == null)
		{
			cachedImages[index] = new Image[frameCount];
		}
		if (cachedImages[index][frame] == null)
		{
			cachedImages[index][frame] = buildImage(frame);
		}
		if (cachedImages[index][frame] == null && index != 0 && cachedImages[0] != null)
		{
			return cachedImages[0][frame];
		}
		return cachedImages[index][frame];
	}

	// draws a frame with its origin at (x, y); bit 0 of flags mirrors it, dx and dy move it
	void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy)
	{
		Image frameImage = image(frame);
		if (frameImage == null)
		{
			return;
		}
		int width = frameBox[frame * 4];
		y += frameBox[frame * 4 + 3] + dy;
		if ((flags & 1) != 0)
		{
			g.drawRegion(frameImage, 0, 0, width, frameBox[frame * 4 + 1],
					javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
					x - frameBox[frame * 4 + 2] - width + dx, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(frameImage, x + frameBox[frame * 4 + 2] + dx, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// draws step number step (wrapping) of an animation
	void paintAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy)
	{
		if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 1)
		{
			return;
		}
		paintFrame(g, anims[anim][1 + step % (anims[anim].length / 4) * 4], x, y, flags, dx, dy);
	}

	private int glyph(char c)
	{
		return c < glyphTable.length ? glyphTable[c] & 0xff : 0xff;
	}

	private int textWidth(String text)
	{
		int width = 0;
		for (int ii = 0; ii < text.length(); ++ii)
		{
			int frame = glyph(text.charAt(ii));
			width += frame < frameCount ? frameBox[frame * 4] + 1 : 4;
		}
		return width > 0 ? width - 1 : 0;
	}

	// one line of text; the anchor places the line's box as MIDP anchors do
	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if (frameCount == 0)
		{
			return;
		}
		int height = frameBox[1];
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= textWidth(text) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= textWidth(text);
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		for (int ii = 0; ii < text.length(); ++ii)
		{
			int frame = glyph(text.charAt(ii));
			if (frame < frameCount)
			{
				paintFrame(g, frame, x, y, 0, 0, 0);
				x += frameBox[frame * 4] + 1;
			}
			else
			{
				x += 4;
			}
		}
	}

	// text broken at '\n' and wrapped at 120 pixels; the anchor places the whole block
	void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if (frameCount == 0)
		{
			return;
		}
		Vector lines = new Vector();
		int start = 0;
		int end;
		while (start <= text.length())
		{
			end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			while (textWidth(line) > 120 && line.lastIndexOf(' ') > 0)
			{
				int cut = line.lastIndexOf(' ');
				while (cut > 0 && textWidth(line.substring(0, cut)) > 120)
				{
					cut = line.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0)
				{
					break;
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		int lineHeight = frameBox[1] + 2;
		int height = lines.size() * lineHeight - 2;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		for (int ii = 0; ii < lines.size(); ++ii, y += lineHeight)
		{
			drawString(g, (String) lines.elementAt(ii), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
		}
	}
}
