/*
 * Opens main menu entries by setting the menu's selection and pressing fire, then checks the
 * screen that comes up and the key back, or, for entries that end the program, the URL it asked
 * MicroEmulator to open. Tests that end the program start it again through opened().
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ScreensTest {
    // the URLs MicroEmulator was asked to open
    private static final Vector urls = new Vector();

    static {
        // Registered once when the class loads; each message with a URL in its text adds the part
        // after the marker, which opened() reads.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.indexOf("URL: ") >= 0) {
                    urls.addElement(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    // selects a main menu entry
    private static void open(int entry) throws Exception {
        ((MainMenu) bluelava.topScreen()).selected = entry;
        // Setting selected directly skips the keys, so the index refers to the current layout.
        Harness.key(-5);
    }

    @Test
    public void helpShowsTextAndKeyGoesBack() throws Exception {
        open(4);
        assertTrue(bluelava.topScreen() instanceof TextScreen);
        // Help lines are white text drawn from y 30 down, 16 pixels apart.
        assertTrue(Harness.count(Harness.screen(), 0xffffff, 30, 126) > 300);
        Harness.key(-3);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
    }

    @Test
    public void optionsTurnGhostAndSoundOff() throws Exception {
        Prefs.ghost = true;
        Sound.on = true;
        open(5);
        // Fire turns the first option, the ghost, off; down then fire turns sound off, and a
        // second fire turns it back on.
        Harness.key(-5);
        Harness.key(-2);
        Harness.key(-5);
        assertFalse(Prefs.ghost);
        assertFalse(Sound.on);
        Harness.key(-5);
        assertTrue(Sound.on);
        Harness.key(-7);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
        Prefs.ghost = true;
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        open(6);
        assertEquals("1.0.0", bluelava.midlet.getAppProperty("MIDlet-Version"));
        int[] rgb = Harness.screen();
        assertTrue(Harness.count(rgb, 0xffffff, 30, 42) > 20);
        assertTrue(Harness.count(rgb, 0xffffff, 46, 58) > 20);
        // Two lines, at y 30 and 46, and nothing white below them.
        assertEquals(0, Harness.count(rgb, 0xffffff, 62, 126));
        Harness.key(-5);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
    }

    // the URL opened, once the program has ended
    private static String opened() throws Exception {
        // Waits up to five seconds for the URL, then starts the program again, since opening one
        // ended it.
        for (int i = 0; i < 50 && urls.isEmpty(); i++) {
            Thread.sleep(100);
        }
        String url = (String) urls.lastElement();
        urls.removeAllElements();
        Harness.start();
        return url;
    }

    @Test
    public void buyAndMoreOpenTheirLinksAndExit() throws Exception {
        open(0);
        assertEquals("http://localhost/buy", opened());
        open(3);
        // In the full version records go to the promo screen, where key -6 opens the same link as
        // the first entry.
        assertTrue(bluelava.topScreen() instanceof PromoScreen);
        Harness.key(-6);
        assertEquals("http://localhost/buy", opened());
        open(7);
        assertEquals("http://localhost/more", opened());
    }

    @Test
    public void recordsOpenPromoOrTheModesRecords() throws Exception {
        open(3);
        Harness.key(-7);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
        // the layout that shows records (a test may set it)
        bluelava.fullVersion = false;
        // The records shown are those of the chosen mode, here mode 1's sprint score.
        Prefs.mode = 1;
        Prefs.sprintScore = 1234;
        try {
            open(3);
            ResultScreen records = (ResultScreen) bluelava.topScreen();
            assertEquals(1234, records.score);
            assertEquals(Text.strings[Text.RECORDS], records.title);
            // The key comes after a 1.5 second wait on the result screen.
            Thread.sleep(1500);
            Harness.key(-5);
            assertTrue(bluelava.topScreen() instanceof MainMenu);
        } finally {
            bluelava.fullVersion = true;
            Prefs.mode = 0;
            Prefs.sprintScore = 0;
        }
    }

    @Test
    public void exitAsksFirst() throws Exception {
        open(8);
        Harness.key(-7);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
        open(8);
        Prefs.ghost = false;
        // Ghost is changed just before confirming, so reading it back after the end shows the exit
        // saved it.
        Harness.key(-6);
        assertNull(MIDletBridge.getMIDletContext(bluelava.midlet));
        // what the ended program saved
        bluelava.settings.reset();
        bluelava.loadPrefs();
        assertFalse(Prefs.ghost);
        // Set back in memory only.
        Prefs.ghost = true;
    }
}
