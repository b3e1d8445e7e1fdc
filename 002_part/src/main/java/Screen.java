import javax.microedition.lcdui.Graphics;

/**
 * Screen base class. bluelava keeps the screens on its stack and calls these members; each
 * default does nothing, and the input and tick handlers return false so the event reaches the
 * screen below.
 */
public abstract class Screen {
    /** Set when the screen draws its background into bluelava.screenImage. */
    public boolean hasBackground;

    // entered with the data of show/replace/clearAndShow
    public void enter(Object data) {}

    // activated, before it is put on the stack (also when uncovered by back)
    public void activate() {}

    // on the stack and visible
    public void shown() {}

    // paused (canvas hidden)
    public void pause() {}

    // resumed
    public void resume() {}

    // leaving the active position
    public void leave() {}

    // removed from the stack
    public void removed() {}

    // timer tick
    public boolean tick() {
        return false;
    }

    // key pressed
    public boolean keyPressed(int action) {
        return false;
    }

    // key released
    public boolean keyReleased(int action) {
        return false;
    }

    // key repeated
    public boolean keyRepeated(int action) {
        return false;
    }

    // draws the static background into screenImage
    public void drawBackground(Graphics g, int w, int h) {}

    public abstract void paint(Graphics g, boolean transparent);
}
