import javax.microedition.lcdui.Graphics;

/**
 * Screen base class. bluelava keeps the screens on its stack and calls these members; each
 * default does nothing, and the input and tick handlers return false so the event reaches the
 * screen below.
 */
public abstract class am {
    /** Set when the screen draws its background into bluelava.screenImage. */
    public boolean a;

    // entered with the data of show/replace/clearAndShow
    public void a(Object data) {}

    // activated, before it is put on the stack (also when uncovered by back)
    public void b() {}

    // on the stack and visible
    public void c() {}

    // paused (canvas hidden)
    public void d() {}

    // resumed
    public void e() {}

    // leaving the active position
    public void f() {}

    // removed from the stack
    public void a_2() {}

    // timer tick
    public boolean a() {
        return false;
    }

    // key pressed
    public boolean a(int action) {
        return false;
    }

    // key released
    public boolean b(int action) {
        return false;
    }

    // key repeated
    public boolean c(int action) {
        return false;
    }

    // draws the static background into screenImage
    public void a(Graphics g, int w, int h) {}

    public abstract void a(Graphics g, boolean transparent);
}
