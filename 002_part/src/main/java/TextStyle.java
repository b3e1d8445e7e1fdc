import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text styles and the shared background. Each style is a small system font in one colour.
 */
public final class TextStyle {
    // menu subtitle
    public static final TextStyle SUBTITLE = new TextStyle(Font.STYLE_BOLD, 0xffe060);
    // promo text
    public static final TextStyle TEXT = new TextStyle(Font.STYLE_PLAIN, 0xffffff);
    // highlighted menu entry
    public static final TextStyle SELECTED = new TextStyle(Font.STYLE_BOLD, 0xffff00);
    // menu entry, loading label
    public static final TextStyle ENTRY = new TextStyle(Font.STYLE_PLAIN, 0xb0c0d8);
    // softkey labels
    public static final TextStyle SOFTKEY = new TextStyle(Font.STYLE_BOLD, 0xffffff);
    // key prompt
    public static final TextStyle PROMPT = new TextStyle(Font.STYLE_PLAIN, 0xffe060);

    public final Font font;
    public final int color;

    private TextStyle(int style, int color) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        this.color = color;
    }

    // align: 0 left, 1 centred, 2 right; y is the top of the text
    public final void draw(Graphics g, String s, int x, int y, int align) {
        g.setFont(font);
        g.setColor(color);
        int anchor = align == 0 ? Graphics.LEFT : (align == 1 ? Graphics.HCENTER : Graphics.RIGHT);
        g.drawString(s, x, y, Graphics.TOP | anchor);
    }

    // fills the whole image with the background (n: -1, the plain one)
    public static final void fillBackground(Image img, int n) {
        Graphics g = img.getGraphics();
        g.setColor(0x102848);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(0x3070c0);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
    }

    // result panels, drawn into bluelava.screenImage: mode 0, mode 1, mode 2
    public static final void results(String title, int score, int lines, int fours, int level, int combo) {
        panel(title, new int[] {Text.SCORE, Text.LINES, Text.FOURS, Text.LEVEL, Text.COMBO},
                new int[] {score, lines, fours, level, combo});
    }

    public static final void results(String title, int score, int lines, int fours) {
        panel(title, new int[] {Text.SCORE, Text.LINES, Text.FOURS}, new int[] {score, lines, fours});
    }

    public static final void results(String title, int score, int rank) {
        panel(title, new int[] {Text.SCORE, Text.RANK}, new int[] {score, rank});
    }

    private static void panel(String title, int[] labels, int[] values) {
        fillBackground(bluelava.screenImage, -1);
        Graphics g = bluelava.screenImage.getGraphics();
        SUBTITLE.draw(g, title, 64, 20, 1);
        for (int i = 0; i < labels.length; i++) {
            ENTRY.draw(g, Text.strings[labels[i]], 8, 45 + i * 16, 0);
            SELECTED.draw(g, String.valueOf(values[i]), 120, 45 + i * 16, 2);
        }
    }
}
