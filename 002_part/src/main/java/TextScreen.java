import javax.microedition.lcdui.Graphics;

/**
 * A page of text under a title: the help ("help") and about ("about") screens. Any key goes back
 * to the menu.
 */
public final class TextScreen extends Screen {
    private final int title;
    private final String[] lines;

    public TextScreen(int title, String[] lines) {
        this.title = title;
        this.lines = lines;
    }

    public final void enter(Object data) {
        super.hasBackground = true;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        TextStyle.fillBackground(bluelava.screenImage, -1);
        TextStyle.SUBTITLE.draw(g, Text.strings[title], w / 2, 8, 1);
    }

    public final void paint(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < lines.length; i++) {
            TextStyle.TEXT.draw(g, lines[i], 64, 30 + i * 16, 1);
        }
    }

    public final boolean keyPressed(int action) {
        bluelava.back();
        return true;
    }
}
