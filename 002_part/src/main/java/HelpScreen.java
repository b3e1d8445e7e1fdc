import javax.microedition.lcdui.Graphics;

/**
 * Help screen ("help"): the controls and the rules; any key goes back to the menu.
 */
public final class HelpScreen extends am {
    private static final int[] LINES = {q.b, q.c, q.d, q.e, q.f, q.g};

    public final void a(Object data) {
        super.a = true;
    }

    public final void a(Graphics g, int w, int h) {
        ak.a(bluelava.screenImage, -1);
        ak.b.a(g, q.a[q.q], w / 2, 8, 1);
    }

    public final void a(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, 20);
        for (int i = 0; i < LINES.length; i++) {
            ak.c.a(g, q.a[LINES[i]], 64, 30 + i * 16, 1);
        }
    }

    public final boolean a(int action) {
        bluelava.back();
        return true;
    }
}
