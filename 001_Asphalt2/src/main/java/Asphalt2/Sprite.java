package Asphalt2;

// A sprite definition (ids 0..41): modules cut from the images of SPRITE.pak, frames built
// from modules, and animations built from frames. Read from entry id of /Asphalt2/ANIM.pak.
final class Sprite
{
    short[] modules;
    short[][] frames;
    short[][] anims;

    Sprite(int id)
    {
    }

    void release()
    {
        modules = null;
        frames = null;
        anims = null;
    }
}
