package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames and sequences over one of GameCanvas.images. Entry layout: s8 image index; s16 frame
 * count, per frame s16 x, s16 y, u8 width, u8 height, s8 and s8 offset of the frame from the
 * point it is drawn at; s8 sequence count, per sequence s8 length and length pairs of u8 frame,
 * u8 ticks (0 holds the frame).
 */
public class Animation {
    /** Stays null: frames come from GameCanvas.images, so no SpriteSheet backs an animation. */
    Object frameData;
    int imageIndex;
    short[] frames;
    byte[][] sequences;
    /** The palette variant of the next frame drawn; set by the actor being drawn. */
    static int variant;

    void parse()
    {
        imageIndex = GameCanvas.readByte();
        frames = new short[GameCanvas.readShort() * 6];
        for(int i = 0; i < frames.length; i += 6)
        {
            frames[i] = GameCanvas.readShort();
            frames[i + 1] = GameCanvas.readShort();
            frames[i + 2] = (short) (GameCanvas.readByte() & 0xff);
            frames[i + 3] = (short) (GameCanvas.readByte() & 0xff);
            frames[i + 4] = GameCanvas.readByte();
            frames[i + 5] = GameCanvas.readByte();
        }
        sequences = new byte[GameCanvas.readByte()][];
        for(int i = 0; i < sequences.length; i++)
        {
            sequences[i] = new byte[GameCanvas.readByte() * 2];
            GameCanvas.readBytes(sequences[i]);
        }
    }

    /**
     * Draws a frame at (x, y) on the canvas' current graphics, mirrored about x when flip is set.
     * The clip is the play area below the HUD when the graphics are translated to it, else the
     * screen. Frames out of range draw nothing.
     */
    void drawFrame(int frame, int x, int y, boolean flip)
    {
        int base = frame * 6;
        if(frame < 0 || base >= frames.length)
            return;
        Graphics g = GameCanvas.currentGraphics;
        Image[] set = GameCanvas.images[imageIndex];
        Image picture = set[variant < set.length ? variant : 0];
        int width = frames[base + 2];
        g.setClip(0, 0, 128, g.getTranslateY() == 0 ? 160 : 147);
        g.drawRegion(picture, frames[base], frames[base + 1], width, frames[base + 3],
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                flip ? x - frames[base + 4] - width : x + frames[base + 4], y + frames[base + 5],
                Graphics.TOP | Graphics.LEFT);
    }
}
