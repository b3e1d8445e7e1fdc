/*
 * Checks the main menu and the lifecycle around it through Harness: the first paint, moving the
 * highlight, pausing on hide, the timer going on after a pop mid-tick, and preferences kept over
 * an exit. Probe screens registered inline count the calls made to them.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @Test
    public void startShowsMainMenu() throws Exception {
        MainMenu menu = (MainMenu) bluelava.topScreen();
        // The subtitle and entry colours are those of TextStyle.SUBTITLE and ENTRY; each band only
        // has to pass a floor count.
        int[] rgb = Harness.screen();
        // the logo's colour, the subtitle's, the entries'
        assertTrue(Harness.count(rgb, 0x2878dc, 0, 40) > 1000);
        assertTrue(Harness.count(rgb, 0xffe060, 30, 50) > 10);
        assertTrue(Harness.count(rgb, 0xb0c0d8, menu.menuY - 85, 160) > 100);
    }

    // the highlighted entry's row is the only one in the highlight colour
    private static void assertHighlighted(int row, int top) throws Exception {
        int[] rgb = Harness.screen();
        for (int i = 0; i < 9; i++) {
            // Band i covers ten rows from top + 10 * i; more than ten yellow pixels marks it
            // highlighted, and exactly one band may be.
            int n = Harness.count(rgb, 0xffff00, top + i * 10, top + i * 10 + 10);
            assertEquals("row " + i, i == row, n > 10);
        }
    }

    @Test
    public void upDownMoveHighlight() throws Exception {
        MainMenu menu = (MainMenu) bluelava.topScreen();
        menu.selected = 0;
        Harness.key(-2);
        Harness.key(-2);
        assertEquals(2, menu.selected);
        assertHighlighted(2, menu.menuY - 85);
        Harness.key(-1);
        assertEquals(1, menu.selected);
        // the layout without the demo entry skips it both ways
        bluelava.fullVersion = false;
        try {
            Harness.key(-1);
            assertEquals(0, menu.selected);
            Harness.key(-2);
            assertEquals(2, menu.selected);
            // Without the demo entry the list starts 10 pixels lower, and selection 2 is its
            // second row, band 1.
            assertHighlighted(1, menu.menuY - 75);
        } finally {
            // Restored even on failure, since the flag is shared with later tests.
            bluelava.fullVersion = true;
        }
    }

    @Test
    public void hideAndShowPauseAndResume() throws Exception {
        final int[] calls = new int[2];
        bluelava.register(new Screen() {
            public void pause() {
                calls[0]++;
            }

            public void resume() {
                calls[1]++;
            }

            public void paint(Graphics g, boolean full) {}
        }, "probe");
        Harness.run(new Runnable() {
            public void run() {
                bluelava.show("probe", null);
            }
        });
        Harness.call("hideNotify");
        // A second hide while already paused must not pause again: one pause and one resume in
        // all.
        Harness.call("hideNotify");
        assertTrue(bluelava.instance.paused);
        Harness.call("showNotify");
        assertFalse(bluelava.instance.paused);
        assertArrayEquals(new int[] {1, 1}, calls);
    }

    @Test
    public void tickGoesOnAfterAPopDuringIt() throws Exception {
        final Semaphore inTick = new Semaphore(0), popped = new Semaphore(0);
        final int[] ticks = new int[1];
        bluelava.register(new Screen() {
            public boolean tick() {
                // The first tick signals the test, then blocks the timer thread until the pop on
                // the event thread is done.
                if (ticks[0]++ == 0) {
                    inTick.release();
                    popped.acquireUninterruptibly();
                }
                return false;
            }

            public void paint(Graphics g, boolean full) {}
        }, "ticker");
        // the ticker twice over the menu: the pop during its first tick leaves the lower one
        Harness.run(() -> bluelava.show("ticker", null));
        // The same screen instance is shown twice, so after one back it is still on top to be
        // ticked.
        Harness.run(() -> bluelava.show("ticker", null));
        bluelava.startTimer();
        try {
            assertTrue(inTick.tryAcquire(2, TimeUnit.SECONDS));
            Harness.run(() -> bluelava.back());
            popped.release();
            // 600 ms for the timer to tick the remaining ticker again; more than one tick in all
            // shows it survived the pop.
            Thread.sleep(600);
        } finally {
            bluelava.stopTimer();
        }
        assertTrue(ticks[0] > 1);
    }

    @Test
    public void prefsSavedOnExitAndReadOnStart() throws Exception {
        Prefs.mode = 1;
        Prefs.ghost = false;
        Sound.on = false;
        Prefs.sprintScore = 77;
        // destroyApp must save the preferences; reset() puts defaults back in memory, as the ghost
        // check shows, before start() reads them in again.
        bluelava.instance.destroyApp(true);
        bluelava.settings.reset();
        assertTrue(Prefs.ghost);
        Harness.run(new Runnable() {
            public void run() {
                bluelava.settings.start();
            }
        });
        assertEquals(1, Prefs.mode);
        assertFalse(Prefs.ghost);
        assertFalse(Sound.on);
        assertEquals(77, Prefs.sprintScore);
        // Defaults are saved again so later tests do not start with these values.
        bluelava.settings.reset();
        bluelava.savePrefs();
    }
}
