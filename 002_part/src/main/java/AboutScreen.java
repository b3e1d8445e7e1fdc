import javax.microedition.lcdui.Graphics;

/**
 * About screen ("about"): the suite's name and version; any key goes back to the menu.
 */
public final class AboutScreen extends am {
    public final void a(Object data) {
        super.a = true;
    }

    public final void a(Graphics g, int w, int h) {
        ak.a(bluelava.screenImage, -1);
        ak.b.a(g, q.a[q.E], w / 2, 8, 1);
    }

    public final void a(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, 20);
        ak.d.a(g, bluelava.midlet.getAppProperty("MIDlet-Name"), 64, 55, 1);
        ak.c.a(g, q.a[q.V] + " " + bluelava.midlet.getAppProperty("MIDlet-Version"), 64, 75, 1);
    }

    public final boolean a(int action) {
        bluelava.back();
        return true;
    }
}
