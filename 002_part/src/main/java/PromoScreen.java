import javax.microedition.lcdui.Graphics;

/**
 * Promo screen: left softkey opens the Buy-URI, right softkey goes back.
 */
public final class PromoScreen extends Screen {
    public final void enter(Object data) {
        // Set so this screen is drawn into screenImage by drawBackground(g, w, h) when shown.
        this.hasBackground = true;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        TextStyle.fillBackground(bluelava.screenImage, -1);
    }

    public final void paint(Graphics g, boolean transparent) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int cx = bluelava.screenWidth() >> 1;
        TextStyle.TEXT.draw(g, Text.strings[Text.PROMO_1], cx, 20, 1);
        TextStyle.TEXT.draw(g, Text.strings[Text.PROMO_2], cx, 35, 1);
        TextStyle.TEXT.draw(g, Text.strings[Text.PROMO_3], cx, 50, 1);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.BUY], 0, bluelava.screenHeight() - 10, 0);
        TextStyle.SOFTKEY.draw(g, Text.strings[Text.BACK], bluelava.screenWidth() - 2,
                bluelava.screenHeight() - 10, 2);
    }

    /**
     * Every action is consumed. Actions other than the two softkeys are ignored.
     */
    public final boolean keyPressed(int action) {
        switch (action) {
            case 24: // right softkey → back
                bluelava.back();
                break;
            case 23: // left softkey → open Buy-URI
                String url = bluelava.midlet.getAppProperty("Buy-URI");
                bluelava.openUrl(url);
                break;
        }
        return true;
    }
}
