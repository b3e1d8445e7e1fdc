import javax.microedition.lcdui.Graphics;

/**
 * Exit confirmation ("exitconfirm"): the left softkey (or select) saves the preferences and ends
 * the program, the right softkey goes back to the menu.
 */
public final class ExitScreen extends Screen {
    public final void enter(Object data) {
        super.hasBackground = true;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        TextStyle.fillBackground(bluelava.screenImage, -1);
    }

    public final void paint(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        TextStyle.TEXT.draw(g, Text.strings[Text.EXIT_QUESTION], 64, 60, 1);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.YES], 0, 150, 0);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.NO], 126, 150, 2);
    }

    public final boolean keyPressed(int action) {
        switch (action) {
            case 5:
            case 23:
                bluelava.exit();
                break;
            case 24:
                bluelava.back();
                break;
        }
        return true;
    }
}
