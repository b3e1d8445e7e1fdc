/*
 * Shows two rows, the ghost piece and the sound, with the row at selected highlighted and each
 * row's state read live from Prefs.ghost and Sound.on. Up and down move between the rows, and
 * select flips the chosen flag in memory. Settings.write is what stores both flags when the
 * preferences are saved.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Options screen ("options"): up and down choose the ghost piece or the sound, select turns it
 * on or off, the right softkey goes back. Both are saved with the preferences.
 */
public final class OptionsScreen extends Screen {
    public int selected;

    public final void enter(Object data) {
        super.hasBackground = true;
        // Each visit starts on the ghost row.
        selected = 0;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        TextStyle.fillBackground(bluelava.screenImage, -1);
        TextStyle.SUBTITLE.draw(g, Text.strings[Text.OPTIONS], w / 2, 8, 1);
    }

    public final void paint(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        (selected == 0 ? TextStyle.SELECTED : TextStyle.ENTRY).draw(g,
                Text.strings[Text.GHOST] + ": " + Text.strings[Prefs.ghost ? Text.ON : Text.OFF], 64, 50, 1);
        (selected == 1 ? TextStyle.SELECTED : TextStyle.ENTRY).draw(g,
                Text.strings[Text.SOUND] + ": " + Text.strings[Sound.on ? Text.ON : Text.OFF], 64, 70, 1);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.BACK], 126, 150, 2);
    }

    public final boolean keyPressed(int action) {
        switch (action) {
            case 1:
            case 2:
                // With only two rows, up and down both just swap between 0 and 1.
                selected = 1 - selected;
                bluelava.repaint();
                break;
            case 5:
                if (selected == 0) {
                    // The change is only in memory here; it is stored the next time the
                    // preferences are written.
                    Prefs.ghost = !Prefs.ghost;
                } else {
                    Sound.on = !Sound.on;
                }
                bluelava.repaint();
                break;
            case 24:
                bluelava.back();
                break;
        }
        return true;
    }
}
