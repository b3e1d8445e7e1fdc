/*
 * Draws the main menu over a logo backdrop and moves a highlight through nine entries (0 to 8),
 * where entry 1 exists only when bluelava.fullVersion is set. drawBackground paints the logo and a
 * mode subtitle into the shared bluelava.screenImage and picks menuX, menuY and align, which paint
 * then uses to lay the entries out upward from the bottom. keyPressed moves selected with up and
 * down, and on select it shows another screen by key or opens a URL read from an app property. A
 * third path replaces this screen with "tetris", during which the starting flag makes paint show a
 * loading label and start the progress bar. paint relies on drawBackground having set the layout
 * fields first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen. The entries depend on bluelava.fullVersion.
 */
public final class MainMenu extends Screen {
    /**
     * Index of the highlighted entry; in the non-full version the up and down keys step over 1.
     */
    public int selected;
    /**
     * Set by drawBackground; paint starts the first entry 75 or 85 pixels above it, and the Exit
     * entry always ends at menuY - 5.
     */
    public int menuY;
    /**
     * Horizontal anchor for every entry: w / 2 in the roomy layout and w - 3 in the compact one.
     */
    public int menuX;
    /**
     * Passed to TextStyle.draw with menuX; 1 goes with the centre anchor and 2 with the right-edge
     * anchor.
     */
    public int align;
    /**
     * True only while keyPressed runs the synchronous replace to "tetris", so paint shows the
     * loading label instead of the entries.
     */
    public boolean starting;

    public final void enter(Object data) {
        // With this set, bluelava's show and replace call drawBackground into screenImage after
        // enter.
        super.hasBackground = true;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        Image logo;
        try {
            // The logo is loaded on every background draw. If loading fails, the method returns
            // before menuX, menuY and align are set, so paint keeps their previous values, which
            // are 0 the first time.
            logo = Image.createImage("/tlogo.png");
        } catch (IOException e) {
            return;
        }

        int spacing;
        // Classic is the default; mode 1 and mode 2 switch to sprint and challenge, and any other
        // mode keeps classic.
        String subtitle = Text.strings[Text.CLASSIC];
        if (Prefs.mode == 1) {
            subtitle = Text.strings[Text.SPRINT];
        }
        if (Prefs.mode == 2) {
            subtitle = Text.strings[Text.CHALLENGE];
        }

        // The fill goes straight to screenImage, which is also the image that g draws into when
        // bluelava calls this method.
        TextStyle.fillBackground(bluelava.screenImage, -1);

        // spacing is a third of the height left after 7 pixels, the logo and 55 pixels for the
        // menu. For example, h = 160 with a 50-pixel logo gives (160 - 7 - 50 - 55) / 3 = 16,
        // which puts the logo at y 2, the subtitle at y 31 and menuY at 144. A result of 2 or less
        // selects the compact layout.
        if ((spacing = (h - 7 - logo.getHeight() - 55) / 3) > 2) {
            menuX = w / 2;
            align = 1;
            int ly = spacing - 14;
            // Centres the logo and adds 2; the draw adds 1 more, so the logo sits 3 pixels right
            // of centre.
            int lx = (w - logo.getWidth()) / 2 + 2;
            g.drawImage(logo, 1 + lx, ly, Graphics.TOP | Graphics.LEFT);
            TextStyle.SUBTITLE.draw(g, subtitle, menuX, spacing + 15, 1);
            menuY = h - spacing;
        } else {
            // Compact layout: no subtitle, the logo is pinned top-left, and the entries are
            // anchored to the right edge near the bottom.
            menuX = w - 3;
            align = 2;
            g.drawImage(logo, 3, 9, Graphics.TOP | Graphics.LEFT);
            menuY = h - 3;
        }
    }

    public final void paint(Graphics g, boolean transparent) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!starting) {
            // menu entries 0-8; entry 1 is only drawn in the full version
            int y = menuY - 75;
            // The full version has one more row, so the list starts 10 pixels higher: 75 - 7 * 10
            // and 85 - 8 * 10 both leave Exit at menuY - 5.
            if (bluelava.fullVersion) {
                y = menuY - 85;
            }

            // The selected entry is drawn with TextStyle.SELECTED, the rest with TextStyle.ENTRY.
            if (selected == 0) {
                if (!bluelava.fullVersion) {
                    TextStyle.SELECTED.draw(g, Text.strings[Text.PLAY], menuX, y, align);
                } else {
                    TextStyle.SELECTED.draw(g, Text.strings[Text.BUY], menuX, y, align);
                }
                y += 10;
            } else {
                if (!bluelava.fullVersion) {
                    TextStyle.ENTRY.draw(g, Text.strings[Text.PLAY], menuX, y, align);
                } else {
                    TextStyle.ENTRY.draw(g, Text.strings[Text.BUY], menuX, y, align);
                }
                y += 10;
            }

            // Without the full version, entry 1 is never drawn and y is not advanced, so the
            // entries below it move up a row.
            if (selected == 1) {
                if (bluelava.fullVersion) {
                    TextStyle.SELECTED.draw(g, Text.strings[Text.PLAY_DEMO], menuX, y, align);
                    y += 10;
                }
            } else if (bluelava.fullVersion) {
                TextStyle.ENTRY.draw(g, Text.strings[Text.PLAY_DEMO], menuX, y, align);
                y += 10;
            }

            if (selected == 2) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.GAME_MODE], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.GAME_MODE], menuX, y, align);
                y += 10;
            }

            if (selected == 3) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.RECORDS], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.RECORDS], menuX, y, align);
                y += 10;
            }

            if (selected == 4) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.HELP], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.HELP], menuX, y, align);
                y += 10;
            }

            if (selected == 5) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.OPTIONS], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.OPTIONS], menuX, y, align);
                y += 10;
            }

            if (selected == 6) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.ABOUT], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.ABOUT], menuX, y, align);
                y += 10;
            }

            if (selected == 7) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.MORE_GAMES], menuX, y, align);
                y += 10;
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.MORE_GAMES], menuX, y, align);
                y += 10;
            }

            // Exit is the last row, so y is not advanced.
            if (selected == 8) {
                TextStyle.SELECTED.draw(g, Text.strings[Text.EXIT], menuX, y, align);
            } else {
                TextStyle.ENTRY.draw(g, Text.strings[Text.EXIT], menuX, y, align);
            }
        } else {
            // The label goes both to the screen and into screenImage, so later paints that copy
            // screenImage still show it. startBar then sets showBar, which makes keyPressed here
            // return false and makes bluelava.toAction drop keys.
            TextStyle.ENTRY.draw(g, Text.strings[Text.LOADING],
                    bluelava.screenWidth() / 2, bluelava.screenHeight() - 17, 1);
            TextStyle.ENTRY.draw(bluelava.screenImage.getGraphics(),
                    Text.strings[Text.LOADING],
                    bluelava.screenWidth() / 2, bluelava.screenHeight() - 17, 1);
            bluelava.startBar();
        }
    }

    public final boolean keyPressed(int action) {
        if (bluelava.showBar) {
            // Returning false hands the key to the next screen down the stack. Every other path
            // returns true and consumes the key.
            return false;
        }

        switch (action) {
            case 1: // up
                // Up stops at 0 and down stops at 8. In the non-full version, landing on 1 takes
                // one more step, so up from 2 ends at 0 and down from 0 ends at 2. A repaint
                // happens only when the index actually changed.
                if (selected > 0) {
                    selected--;
                    if (!bluelava.fullVersion && selected == 1) {
                        selected--;
                    }
                    bluelava.repaint();
                }
                break;

            case 2: // down
                if (selected < 8) {
                    selected++;
                    if (!bluelava.fullVersion && selected == 1) {
                        selected++;
                    }
                    bluelava.repaint();
                }
                break;

            case 5: // select
            // Both action numbers trigger the entry under the highlight.
            case 22: // also select
                switch (selected) {
                    case 0:
                        if (!bluelava.fullVersion) {
                            // start the game
                            starting = true;
                            bluelava.repaint();
                            bluelava.replace("tetris", null);
                            starting = false;
                        } else {
                            // open the Buy-URI
                            String url = bluelava.midlet.getAppProperty("Buy-URI");
                            bluelava.openUrl(url);
                        }
                        break;
                    case 1:
                        if (bluelava.fullVersion) {
                            starting = true;
                            bluelava.repaint();
                            bluelava.replace("tetris", null);
                            starting = false;
                        }
                        break;
                    case 2:
                        bluelava.show("gameselect", null);
                        break;
                    case 3:
                        // Records open only in the non-full version; the full version shows the
                        // "unavail" screen instead.
                        if (!bluelava.fullVersion) {
                            bluelava.show("records", null);
                        } else {
                            bluelava.show("unavail", null);
                        }
                        break;
                    case 4:
                        bluelava.show("help", null);
                        break;
                    case 5:
                        bluelava.show("options", null);
                        break;
                    case 6:
                        bluelava.show("about", null);
                        break;
                    case 7:
                        String url = bluelava.midlet.getAppProperty("More-URI");
                        bluelava.openUrl(url);
                        break;
                    case 8:
                        bluelava.show("exitconfirm", null);
                        break;
                }
                break;
        }
        return true;
    }
}
