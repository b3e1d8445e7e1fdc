package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one packed palette image (the font). Stream layout: s16 frame count; per frame
 * s16 x, s16 y, u8 width, u8 height; s8 palette count; s32 length and the packed image.
 * frameSizes holds width and height per frame, which the text code reads as advances.
 */
public class SpriteSheet {
    static Object pixelCache;
    static Object paletteCache;
    int mode;
    short[] frameSizes;
    short[] framePositions;
    byte[] imageData;
    Image[] images;
    int palette;

    /** Image memory is not rationed on this platform, so the budgets are not kept. */
    static void setBudget(int kind, int amount)
    {
    }

    void load()
    {
        int count = GameCanvas.readShort();
        frameSizes = new short[count * 2];
        framePositions = new short[count * 2];
        for(int i = 0; i < count * 2; i += 2)
        {
            framePositions[i] = GameCanvas.readShort();
            framePositions[i + 1] = GameCanvas.readShort();
            frameSizes[i] = (short) (GameCanvas.readByte() & 0xff);
            frameSizes[i + 1] = (short) (GameCanvas.readByte() & 0xff);
        }
        images = new Image[GameCanvas.readByte()];
        imageData = new byte[GameCanvas.readInt()];
        try
        {
            GameCanvas.input.readFully(imageData);
        } catch(java.io.IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Builds the images of palettes first..last; a last below 0 means all of them. */
    void createImages(int first, int last)
    {
        if(last < 0)
            last = images.length - 1;
        for(int i = first; i <= last; i++)
            images[i] = GameCanvas.createPaletteImage(imageData, 0, i);
    }

    void setPalette(int index)
    {
        palette = index;
    }

    void drawSprite(Graphics g, int frame, int x, int y, int transform, int anchor)
    {
        g.drawRegion(images[palette], framePositions[frame * 2], framePositions[frame * 2 + 1],
                frameSizes[frame * 2], frameSizes[frame * 2 + 1], transform, x, y, anchor);
    }
}
