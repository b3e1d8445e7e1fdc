package Asphalt2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// A sprite definition (ids 0..41), read from entry id of /Asphalt2/ANIM.pak. That pack has the
// same container as the others (u16 entry count, u32 offsets, then the entries); an entry is
//   u8 moduleCount, then per module: u8 image id, u8 x, u8 y, u8 w, u8 h (a region of that image
//      in GameCanvas.images; fonts have one module per glyph)
//   u8 frameCount, then per frame: u8 partCount, then per part: u8 module, s8 dx, s8 dy
//   u8 animCount, then per animation: u8 stepCount (bit 7 set: played once, then hidden),
//      then per step: u8 frame, u8 duration in 10 ms units (0 holds the step)
// An empty entry gives a sprite that draws nothing.
final class Sprite
{
    static byte[] pack;

    short[] modules;
    short[][] frames;
    short[][] anims;
    boolean[] once;

    Sprite(int id)
    {
        try
        {
            if (pack == null)
            {
                String path = "/Asphalt2/ANIM.pak";
                InputStream in = path.getClass().getResourceAsStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                in.close();
                pack = out.toByteArray();
            }
            int count = pack[0] & 0xFF | (pack[1] & 0xFF) << 8;
            if (id < 0 || id >= count)
                return;
            int p = 2 + 4 * id;
            int pos = 2 + 4 * count + (pack[p] & 0xFF | (pack[p + 1] & 0xFF) << 8 | (pack[p + 2] & 0xFF) << 16);
            int end = id + 1 < count ? 2 + 4 * count + (pack[p + 4] & 0xFF | (pack[p + 5] & 0xFF) << 8 | (pack[p + 6] & 0xFF) << 16) : pack.length;
            if (pos >= end)
                return;
            int n = pack[pos++] & 0xFF;
            modules = new short[n * 5];
            for (int i = 0; i < n * 5; i++)
                modules[i] = (short) (pack[pos++] & 0xFF);
            n = pack[pos++] & 0xFF;
            frames = new short[n][];
            for (int f = 0; f < n; f++)
            {
                frames[f] = new short[(pack[pos++] & 0xFF) * 3];
                for (int i = 0; i < frames[f].length; i++)
                    frames[f][i] = i % 3 == 0 ? (short) (pack[pos++] & 0xFF) : (short) pack[pos++];
            }
            n = pack[pos++] & 0xFF;
            anims = new short[n][];
            once = new boolean[n];
            for (int a = 0; a < n; a++)
            {
                once[a] = (pack[pos] & 0x80) != 0;
                anims[a] = new short[(pack[pos++] & 0x7F) * 2];
                for (int i = 0; i < anims[a].length; i++)
                    anims[a][i] = (short) (pack[pos++] & 0xFF);
            }
        }
        catch (Exception e)
        {
            // A missing or short pack leaves the parts read so far; absent parts draw nothing.
        }
    }

    // The frame shown at step of animation anim, or -1 when there is none.
    int frameAt(int anim, int step)
    {
        if (anims == null || anim < 0 || anim >= anims.length || step < 0 || 2 * step >= anims[anim].length)
            return -1;
        int frame = anims[anim][2 * step];
        return frame < frames.length ? frame : -1;
    }

    // Draws module m with its top-left at (x, y), mirrored when transform is 2.
    void drawModule(int m, int palette, int x, int y, int transform)
    {
        if (modules == null || m < 0 || 5 * m >= modules.length)
            return;
        javax.microedition.lcdui.Image[] variants = GameCanvas.images[modules[5 * m]];
        if (variants == null)
            return;
        javax.microedition.lcdui.Image image = variants[palette & 3] != null ? variants[palette & 3] : variants[0];
        if (image != null)
            GameCanvas.drawRegionClipped(image, modules[5 * m + 1], modules[5 * m + 2], modules[5 * m + 3], modules[5 * m + 4], transform, x, y,
                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    void release()
    {
        modules = null;
        frames = null;
        anims = null;
        once = null;
    }
}
