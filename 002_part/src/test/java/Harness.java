import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the program under MicroEmulator's headless mode (again after it has ended), with the
 * suite's manifest as its JAD, and hands keys and paints to its canvas on the MIDP event thread.
 */
public final class Harness {
    private static boolean started;

    // starts the program the first time or after it has ended, then goes back to the main menu
    public static synchronized void start() throws Exception {
        if (!started || MIDletBridge.getMIDletContext(bluelava.midlet) == null) {
            started = true;
            MIDlet old = bluelava.midlet;
            // a new start has no canvas yet, as in a fresh VM
            bluelava.canvas = null;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "bluelava",
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
            for (int i = 0; i < 100 && (bluelava.midlet == old || bluelava.topScreen() == null); i++) {
                Thread.sleep(100);
            }
        }
        run(new Runnable() {
            public void run() {
                bluelava.clearAndShow("mainmenu", null);
            }
        });
    }

    // runs r on the event thread, as key and paint events are, and waits for it
    public static void run(final Runnable r) throws Exception {
        if (MIDletBridge.getMIDletContext(bluelava.midlet) == null) {
            return; // the program has ended
        }
        final Throwable[] failed = new Throwable[1];
        final Object done = new Object();
        final boolean[] over = new boolean[1];
        Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failed[0] = t;
                }
                synchronized (done) {
                    over[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!over[0]) {
                done.wait(5000);
            }
        }
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    // the canvas' own handlers, e.g. call("keyPressed", -1) or call("hideNotify")
    public static void call(final String name, final int... keyCode) throws Exception {
        run(new Runnable() {
            public void run() {
                try {
                    Class[] types = keyCode.length == 0 ? new Class[0] : new Class[] {int.class};
                    Object[] args = keyCode.length == 0 ? new Object[0] : new Object[] {keyCode[0]};
                    Method m = bluelava.canvas.getClass().getMethod(name, types);
                    m.setAccessible(true);
                    m.invoke(bluelava.canvas, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    // a key pressed and released
    public static void key(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        call("keyReleased", keyCode);
    }

    // the canvas painted the way the next plain repaint would paint it, as 128x160 RGB pixels
    public static int[] screen() throws Exception {
        final Image img = Image.createImage(128, 160);
        run(new Runnable() {
            public void run() {
                try {
                    Method m = bluelava.canvas.getClass().getMethod("paint", Graphics.class);
                    m.invoke(bluelava.canvas, img.getGraphics());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        int[] rgb = new int[128 * 160];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    // how many pixels of the row band [y0, y1) have the colour
    public static int count(int[] rgb, int colour, int y0, int y1) {
        int n = 0;
        for (int i = y0 * 128; i < y1 * 128; i++) {
            if ((rgb[i] & 0xffffff) == colour) n++;
        }
        return n;
    }
}
