package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG sheet, and the launcher's bitmap font. An entry (loadSprite) is a u8
 * frame count, then per frame six little-endian shorts: source x, y, width, height, and the draw
 * offset dx, dy from the given point; the PNG follows. A font also has spriteDefinitions: first
 * character, character count, advance and line height. Its frame p is the glyph row of palette p.
 */
class Sprite {

    byte[] spriteDefinitions, frameData, rectData, pixelData;
    private short[] rects;
    private Image sheet;
    private Image[] cut;
    private int palette, first, count, advance, height;

    void loadSprite(byte[] data, int offset) {
        int n = data[offset] & 0xFF;
        rects = new short[n * 6];
        for (int i = 0; i < rects.length; i++) {
            int p = offset + 1 + 2 * i;
            rects[i] = (short) ((data[p] & 0xFF) | (data[p + 1] << 8));
        }
        int png = offset + 1 + 12 * n;
        frameData = data;
        sheet = Image.createImage(data, png, data.length - png);
        cut = new Image[n];
    }

    void init() {
        first = spriteDefinitions[0] & 0xFF;
        count = spriteDefinitions[1] & 0xFF;
        advance = spriteDefinitions[2];
        height = spriteDefinitions[3];
    }

    // Draws nothing until loadSprite is done: the splash is loaded on the launcher's thread.
    void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        if (sheet == null) {
            return;
        }
        int r = frame * 6;
        g.drawRegion(sheet, rects[r], rects[r + 1], rects[r + 2], rects[r + 3], 0,
                x + rects[r + 4], y + rects[r + 5], Graphics.TOP | Graphics.LEFT);
    }

    void setFrame(int frame) {
        palette = frame;
    }

    /**
     * Cuts frame's rectangle from x on out of the sheet into its own image; -1 takes the frame's
     * full width or height.
     */
    void setFrameRect(int frame, int x, int w, int h) {
        int r = frame * 6;
        cut[frame] = Image.createImage(sheet, rects[r] + x, rects[r + 1], w < 0 ? rects[r + 2] - x : w,
                h < 0 ? rects[r + 3] : h, 0);
    }

    // one line; the anchor's HCENTER, RIGHT, VCENTER and BOTTOM bits are worked out here
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int w = advance * s.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int r = palette * 6;
        Image img = cut[palette] != null ? cut[palette] : sheet;
        int sx = cut[palette] != null ? 0 : rects[r];
        int sy = cut[palette] != null ? 0 : rects[r + 1];
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) - first;
            if (c >= 0 && c < count) {
                g.drawRegion(img, sx + c * advance, sy, advance, height, 0, x + i * advance, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // lines split at '\n', the block placed by the anchor as one
    void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * height;
        }
        int start = 0;
        for (int i = 0; i < lines; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawText(g, s.substring(start, end), x, y + i * height, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
            start = end + 1;
        }
    }
}
