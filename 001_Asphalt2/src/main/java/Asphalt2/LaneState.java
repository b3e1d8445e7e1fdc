package Asphalt2;

// An animation player: draws one sprite's frames, animations or font glyphs at a point.
final class LaneState
{
    Sprite sprite;
    int palette;
    int frame;
    int frameTime;
    int w;
    int h;
    int width;
    boolean visible;
    boolean hidden;
    Object frameCache;
    Object frameData;
    Object buffer;
    Object data;
    Object items;

    LaneState()
    {
    }

    void setAnimation(int index)
    {
    }

    void setFrame(int index)
    {
    }

    void getBounds(int[] out)
    {
    }

    void draw(int x, int y)
    {
    }

    void select(int glyph)
    {
    }

    void setMode(int mode)
    {
    }
}
