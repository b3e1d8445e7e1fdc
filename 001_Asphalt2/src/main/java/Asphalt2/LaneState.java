package Asphalt2;

// An animation player: draws one sprite's animations, or the glyph picked by select, at a point.
final class LaneState
{
    Sprite sprite;
    // which of the four image variants (palettes) is drawn
    int palette;
    // step within the current animation, and the time spent on it in ms
    int frame;
    int frameTime;
    // size of the current frame, set by getBounds; width of the glyph picked by select
    int w;
    int h;
    int width;
    boolean visible;
    // set when an animation played once has ended; setAnimation clears it
    boolean hidden;
    Object frameCache;
    Object frameData;
    Object buffer;
    Object data;
    Object items;
    int animation = -1;
    int glyph = -1;
    int mode;
    // true from setAnimation until the next draw, while setFrame picks a step of that animation
    boolean started;

    LaneState()
    {
    }

    void setAnimation(int index)
    {
        animation = index;
        glyph = -1;
        frame = 0;
        frameTime = 0;
        hidden = false;
        started = true;
    }

    // Right after setAnimation this picks a step of it; otherwise it shows picture (animation) index.
    void setFrame(int index)
    {
        if (started)
        {
            frame = index;
            frameTime = 0;
        }
        else
        {
            setAnimation(index);
        }
    }

    // out gets the left, top, right and bottom of the current frame relative to the draw point.
    void getBounds(int[] out)
    {
        out[0] = out[1] = 0x7FFF;
        out[2] = out[3] = -0x7FFF;
        int f = sprite == null ? -1 : sprite.frameAt(animation, frame);
        short[] parts = f < 0 ? new short[0] : sprite.frames[f];
        for (int i = 0; i < parts.length; i += 3)
        {
            int m = 5 * parts[i];
            if (m >= sprite.modules.length)
                continue;
            out[0] = Math.min(out[0], parts[i + 1]);
            out[1] = Math.min(out[1], parts[i + 2]);
            out[2] = Math.max(out[2], parts[i + 1] + sprite.modules[m + 3]);
            out[3] = Math.max(out[3], parts[i + 2] + sprite.modules[m + 4]);
        }
        if (out[2] < out[0])
        {
            out[0] = out[1] = 0;
            out[2] = out[3] = 1;
        }
        w = out[2] - out[0];
        h = out[3] - out[1];
    }

    void draw(int x, int y)
    {
        started = false;
        if (sprite == null)
            return;
        if (glyph >= 0)
        {
            sprite.drawModule(glyph, palette, x, y, mode);
            return;
        }
        int f = sprite.frameAt(animation, frame);
        if (f < 0 || hidden)
            return;
        short[] parts = sprite.frames[f];
        for (int i = 0; i < parts.length; i += 3)
        {
            int dx = parts[i + 1];
            // mirrored frames flip each part about the draw point
            if (mode == 2 && 5 * parts[i] < sprite.modules.length)
                dx = -dx - sprite.modules[5 * parts[i] + 3];
            sprite.drawModule(parts[i], palette, x + dx, y + parts[i + 2], mode);
        }
        // advance the animation by the frame's elapsed time
        int duration = sprite.anims[animation][2 * frame + 1] * 10;
        if (duration > 0 && (frameTime += GameCanvas.frameDelta) >= duration)
        {
            frameTime -= duration;
            if (2 * ++frame >= sprite.anims[animation].length)
            {
                frame = 0;
                hidden = sprite.once[animation];
            }
        }
    }

    // picks glyph (module) of a font sprite for the next draw, and its width
    void select(int glyph)
    {
        this.glyph = glyph;
        width = sprite == null || sprite.modules == null || 5 * glyph + 3 >= sprite.modules.length ? 0 : sprite.modules[5 * glyph + 3];
    }

    // 0 draws as stored, 2 mirrored left to right
    void setMode(int mode)
    {
        this.mode = mode;
    }
}
