import javax.microedition.lcdui.Graphics;

/**
 * Game-select screen ("gameselect"): up and down choose among the three modes, select sets
 * Prefs.mode and goes back to the menu, the right softkey goes back unchanged.
 */
public final class SelectScreen extends Screen {
    private static final int[] NAMES = {Text.CLASSIC, Text.SPRINT, Text.CHALLENGE};
    private static final int[] TEXTS = {Text.CLASSIC_INFO, Text.SPRINT_INFO, Text.CHALLENGE_INFO};
    public int selected;

    public final void enter(Object data) {
        // Set so that back() redraws the menu's background with the new mode's subtitle.
        super.hasBackground = true;
        selected = Prefs.mode;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        TextStyle.fillBackground(bluelava.screenImage, -1);
        TextStyle.SUBTITLE.draw(g, Text.strings[Text.GAME_MODE], w / 2, 20, 1);
    }

    public final void paint(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; i++) {
            (i == selected ? TextStyle.SELECTED : TextStyle.ENTRY).draw(g, Text.strings[NAMES[i]], 64,
                    45 + i * 14, 1);
        }
        TextStyle.TEXT.draw(g, Text.strings[TEXTS[selected]], 64, 100, 1);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.BACK], 126, 150, 2);
    }

    public final boolean keyPressed(int action) {
        switch (action) {
            case 1:
                selected = (selected + 2) % 3;
                bluelava.repaint();
                break;
            case 2:
                selected = (selected + 1) % 3;
                bluelava.repaint();
                break;
            case 5:
                Prefs.mode = selected;
                bluelava.back();
                break;
            case 24:
                bluelava.back();
                break;
        }
        return true;
    }
}
