/*
 * Runs the MIDlet on one full-screen Canvas whose paint and key callbacks are routed to a stack of
 * Screen objects, registered by key, with element 0 as the active screen. show, back, replace and
 * clearAndShow change the stack and call the screens' leave, removed, enter, activate,
 * drawBackground and shown hooks in a fixed order. All screens share one 128x160 screenImage as
 * their backdrop. A reference-counted Timer delivers 200 ms ticks, toAction turns key codes into
 * small action numbers, settings are kept in a record store, and a progress bar is drawn while
 * showBar is set. repaint does nothing until startApp has created the canvas, and screenImage is
 * null before then.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet, canvas, timer, screen stack.
 */
public class bluelava extends MIDlet {

    // ---- screen dimensions ----
    public static int width, height;

    // ---- settings ----
    public static Settings settings;

    // ---- flavor ----
    public static boolean fullVersion = false;

    // ---- singletons ----
    public static MIDlet midlet;
    /**
     * Used by the canvas callbacks to reach pauseGame and resumeGame, and by openUrl for
     * platformRequest.
     */
    public static bluelava instance;
    public static Canvas canvas;
    /**
     * One-shot flag, set by repaintAll, that makes the next canvas paint redraw the stack instead
     * of only the top screen.
     */
    public static boolean fullRepaint;

    // ---- screen management ----
    public static Hashtable screens;
    public static Vector stack;       // element 0 = active screen
    public static Timer timer;
    /**
     * Number of startTimer calls not yet matched by stopTimer; timer is non-null only while this
     * is above 0.
     */
    public static int timerUsers;
    /**
     * Shared off-screen backdrop. Screens with hasBackground draw into it, and their paint copies
     * it to the canvas.
     */
    public static Image screenImage;

    public boolean paused = false;

    // ---- progress bar ----
    public static int barX, barY, barCells, animFrame, animStep;
    public static boolean showBar;
    /**
     * False while the stack is being changed and before the first show or replace, so toAction
     * returns 0 and key events are dropped.
     */
    public static boolean inputOpen = false;
    public boolean started = false;

    public bluelava() {
        midlet = this;
        instance = this;
        timerUsers = 0;
        screens = new Hashtable();
        stack = new Vector();
        settings = new Settings();

        // register the sound clips, stepping the progress bar after each
        try {
            // All registrations share one try, so a failure skips the remaining clips and their
            // bar steps. stepBar does not draw here because the canvas does not exist yet.
            Sound.register("resource:go.mid", "audio/midi", 1, 0, "gamestart", 839);
            stepBar();
            Sound.register("resource:over.mid", "audio/midi", 1, 0, "gameover", 641);
            stepBar();

            Sound.register("resource:clr.mid", "audio/midi", 1, 0, "clear", 155);
            stepBar();
            Sound.register("resource:t.mid", "audio/midi", 1, 0, "tetris", 190);
            stepBar();
            Sound.register("resource:tx2.mid", "audio/midi", 1, 0, "tetrisx2", 176);
            stepBar();
            Sound.register("resource:lvl.mid", "audio/midi", 1, 0, "levelup", 400);
            stepBar();
            Sound.register("resource:lck.mid", "audio/midi", 1, 0, "lock", 98);
            stepBar();
        } catch (Exception e) {
            // sound registration failed, move on
        }

        // full version
        try {
            fullVersion = true;
        } catch (Exception e) {
            // don't care
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        // The platform can call startApp again after a pause; the flag stops a second canvas from
        // being built.
        if (started) return;
        started = true;

        Display d = Display.getDisplay(this);
        canvas = new Canvas() {
            public final void paint(Graphics g) {
                try {
                    // A full repaint draws the stack from its highest opaque screen. Otherwise
                    // only the top screen paints, and with an empty stack the backdrop and
                    // progress bar are drawn. Exceptions are swallowed, so a failed paint leaves a
                    // partly drawn frame.
                    if (fullRepaint) {
                        fullRepaint = false;
                        paintStack(g);
                    } else {
                        Screen top = topScreen();
                        if (top != null) {
                            top.paint(g, false);
                        } else {
                            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            drawBar(g);
                        }
                    }
                } catch (Exception e) {}
            }

            public final void keyRepeated(int keyCode) {
                int action = toAction(keyCode);
                if (action != 0) {
                    int size = stack.size();
                    // Each key event goes from the active screen downward until one screen returns
                    // true to consume it.
                    for (int i = 0; i < size; i++) {
                        Screen s = (Screen) stack.elementAt(i);
                        if (s.keyRepeated(action)) return;
                    }
                }
            }

            public final void keyPressed(int keyCode) {
                int action = toAction(keyCode);
                if (action != 0) {
                    int size = stack.size();
                    for (int i = 0; i < size; i++) {
                        Screen s = (Screen) stack.elementAt(i);
                        if (s.keyPressed(action)) return;
                    }
                }
            }

            public final void keyReleased(int keyCode) {
                int action = toAction(keyCode);
                if (action != 0) {
                    int size = stack.size();
                    for (int i = 0; i < size; i++) {
                        Screen s = (Screen) stack.elementAt(i);
                        if (s.keyReleased(action)) return;
                    }
                }
            }

            public final void showNotify() {
                // Canvas visibility drives pause and resume; the paused flag makes repeated
                // notifications do nothing.
                instance.resumeGame();
            }

            public final void hideNotify() {
                instance.pauseGame();
            }
        };
        canvas.setFullScreenMode(true);
        // These hold the canvas size minus fixed margins; the drawing code shown here uses the
        // fixed 128x160 size from screenWidth and screenHeight instead.
        width = canvas.getWidth() - 2;
        height = canvas.getHeight() - 10;
        d.setCurrent(canvas);

        // The backdrop is always 128x160, whatever the canvas size.
        screenImage = Image.createImage(128, 160);

        settings.start();
    }

    public final void pauseApp() {}

    public final void pauseGame() {
        if (paused) return;
        // Pauses only the active screen, then stops sound whether or not the stack is empty.
        paused = true;
        try {
            // firstElement throws on an empty stack; catching it still lets Sound.stop() run.
            Screen top = (Screen) stack.firstElement();
            top.pause();
        } catch (NoSuchElementException e) {}
        Sound.stop();
    }

    public final void resumeGame() {
        if (!paused) return;
        paused = false;
        try {
            Screen top = (Screen) stack.firstElement();
            top.resume();
            // After resume, the whole stack is redrawn, not only the top screen.
            repaintAll();
        } catch (NoSuchElementException e) {}
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        savePrefs();
        Display d = Display.getDisplay(this);
        d.setCurrent(null);
    }

    // ---- screen stack ----

    public static final Screen topScreen() {
        try {
            return (Screen) stack.firstElement();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public static final boolean isTop(String key) {
        try {
            // Compares identity with the active screen. An unknown key gives null, and an empty
            // stack throws, so both cases answer false.
            return screens.get(key) == stack.firstElement();
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    public static final void register(Screen screen, String key) {
        // Registering a key a second time replaces the earlier screen.
        screens.put(key, screen);
    }

    /**
     * Pushes a screen over the current one without removing it. The order is leave() on the old
     * top, enter(data), activate(), insert, draw into screenImage if hasBackground is set, then
     * shown(). It uses repaint, not repaintAll, so only the new top paints.
     */
    public static final synchronized void show(String key, Object data) {
        inputOpen = false;
        try {
            Screen cur = (Screen) stack.firstElement();
            cur.leave();
        } catch (Exception e) {}
        // With an unknown key nothing is pushed, though the current screen has already received
        // leave().
        Screen next = (Screen) screens.get(key);
        if (next != null) {
            next.enter(data);
            next.activate();
            stack.insertElementAt(next, 0);
            if (next.hasBackground) {
                next.drawBackground(screenImage.getGraphics(), 128, 160);
            }
            next.shown();
            repaint();
        }
        inputOpen = true;
    }

    /**
     * Pops the active screen in this order: leave, remove, removed, activate the new top, redraw
     * the backdrop if needed, shown, then a full repaint.
     */
    public static final synchronized void back() {
        inputOpen = false;
        try {
            Screen cur = (Screen) stack.firstElement();
            cur.leave();
            boolean hard = cur.hasBackground;
            stack.removeElement(cur);
            cur.removed();
            // If the popped screen was the last one, this throws, and the exception is swallowed.
            // The stack is left empty and no screen gets activate() or shown().
            Screen under = (Screen) stack.firstElement();
            under.activate();
            // The popped screen had drawn into the shared screenImage, so the highest remaining
            // screen with hasBackground redraws it.
            if (hard) {
                int size = stack.size();
                for (int i = 0; i < size; i++) {
                    Screen s = (Screen) stack.elementAt(i);
                    if (s.hasBackground) {
                        s.drawBackground(screenImage.getGraphics(), 128, 160);
                        break;
                    }
                }
            }
            under.shown();
            repaintAll();
        } catch (Exception e) {}
        inputOpen = true;
    }

    /**
     * Swaps the active screen for the one under key. The old top gets leave and removed and is
     * discarded rather than kept below. The new screen goes through the same steps as in show,
     * then the whole stack is repainted. With an unknown key, the stack simply loses its top.
     */
    public static final synchronized void replace(String key, Object data) {
        inputOpen = false;
        try {
            Screen cur = (Screen) stack.firstElement();
            cur.leave();
            stack.removeElement(cur);
            cur.removed();
            System.gc();
        } catch (Exception e) {}
        Screen next = (Screen) screens.get(key);
        if (next != null) {
            next.enter(data);
            next.activate();
            stack.insertElementAt(next, 0);
            if (next.hasBackground) {
                next.drawBackground(screenImage.getGraphics(), 128, 160);
            }
            next.shown();
            repaintAll();
        }
        inputOpen = true;
    }

    /**
     * Empties the stack, then pushes the screen under key as the only entry, with the same hooks
     * and repaint as replace.
     */
    public static final synchronized void clearAndShow(String key, Object data) {
        inputOpen = false;
        try {
            // Each removed screen gets leave() and then removed(). An exception stops the loop and
            // leaves the remaining screens stacked under the new one.
            while (stack.size() > 0) {
                Screen cur = (Screen) stack.firstElement();
                cur.leave();
                stack.removeElement(cur);
                cur.removed();
            }
            System.gc();
        } catch (Exception e) {}
        Screen next = (Screen) screens.get(key);
        if (next != null) {
            next.enter(data);
            next.activate();
            stack.insertElementAt(next, 0);
            if (next.hasBackground) {
                next.drawBackground(screenImage.getGraphics(), 128, 160);
            }
            next.shown();
            repaintAll();
        }
        inputOpen = true;
    }

    // ---- timer ----

    public static final void startTimer() {
        // Only the first user creates the Timer; it first fires after 200 ms and then every 200
        // ms.
        if (timerUsers == 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    // Ticks go from the active screen down until one returns true; once the count
                    // has dropped to 0, ticks do nothing. They go through a copy of the stack, taken
                    // under its lock, as the event thread may change the stack during a tick.
                    if (timerUsers > 0) {
                        Screen[] list;
                        synchronized (stack) {
                            list = new Screen[stack.size()];
                            stack.copyInto(list);
                        }
                        for (int i = 0; i < list.length; i++) {
                            if (list[i].tick()) return;
                        }
                    }
                }
            }, 200L, 200L);
        }
        timerUsers++;
    }

    public static final void stopTimer() {
        // Calls with no users are ignored. The last release cancels the Timer and drops it, and
        // since a cancelled java.util.Timer cannot be rescheduled, the next startTimer builds a
        // new one.
        if (timerUsers > 0) {
            timerUsers--;
            if (timerUsers <= 0) {
                timerUsers = 0;
                timer.cancel();
                timer = null;
            }
        }
    }

    // ---- exit ----

    public static final void exit() {
        // notifyDestroyed does not call destroyApp, so the preferences are saved here first.
        savePrefs();
        midlet.notifyDestroyed();
    }

    // ---- input mapping ----

    public static final int toAction(int keyCode) {
        // 0 means "no action" and is never dispatched. Softkey codes -6 and -7 become 23 and 24,
        // star and pound become 20 and 21, and digits become 10 plus the digit, so KEY_NUM7 gives
        // 17. Other keys go through getGameAction, where up, down, left, right and fire become 1
        // to 5.
        if (!inputOpen || showBar) return 0;
        switch (keyCode) {
            case -6:
                return 23;
            case -7:
                return 24;
            case Canvas.KEY_STAR:
                return 20;
            case Canvas.KEY_POUND:
                return 21;
            case Canvas.KEY_NUM0:
                return 10;
            case Canvas.KEY_NUM1:
                return 11;
            case Canvas.KEY_NUM2:
                return 12;
            case Canvas.KEY_NUM3:
                return 13;
            case Canvas.KEY_NUM4:
                return 14;
            case Canvas.KEY_NUM5:
                return 15;
            case Canvas.KEY_NUM6:
                return 16;
            case Canvas.KEY_NUM7:
                return 17;
            case Canvas.KEY_NUM8:
                return 18;
            case Canvas.KEY_NUM9:
                return 19;
            default: {
                int ga = canvas.getGameAction(keyCode);
                switch (ga) {
                    case Canvas.UP:
                        return 1;
                    case Canvas.DOWN:
                        return 2;
                    case Canvas.LEFT:
                        return 3;
                    case Canvas.RIGHT:
                        return 4;
                    case Canvas.FIRE:
                        return 5;
                    default:
                        return 0;
                }
            }
        }
    }

    // ---- drawing ----

    public static final void repaint() {
        if (canvas == null) return;
        // serviceRepaints blocks until paint has run, so callers see their state drawn before they
        // continue.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static final void repaintAll() {
        fullRepaint = true;
        repaint();
    }

    // redraws from the topmost opaque screen (or the bottom one) up to the active screen
    private static void paintStack(Graphics g) {
        // Example: for a stack of four screens where only index 1 has hasBackground, start is 1, so
        // index 1 and then 0 are drawn. The bottom index is the default start, so the search skips
        // it.
        int size = stack.size();
        int start = size - 1;
        for (int i = 0; i < size - 1; i++) {
            Screen s = (Screen) stack.elementAt(i);
            if (s.hasBackground) {
                start = i;
                break;
            }
        }
        for (int i = start; i >= 0; i--) {
            Screen s = (Screen) stack.elementAt(i);
            s.paint(g, true);
        }
    }

    public static final int screenWidth() { return 128; }
    public static final int screenHeight() { return 160; }

    // ---- preferences ----

    public static final void loadPrefs() {
        try {
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            try {
                // Only record 1 is used. A missing store or record, or a failed read, falls back
                // to settings.reset().
                byte[] buf = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                settings.read(dis);
                dis.close();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            settings.reset();
        }
    }

    public static final void savePrefs() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);
            settings.write(dos);
            dos.close();
            byte[] bytes = buf.toByteArray();
            buf.close();
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            try {
                // If the store has no record 1 yet, setRecord throws InvalidRecordIDException and
                // addRecord creates the record instead; in a new store, RMS gives the first record
                // ID 1.
                rs.setRecord(1, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    public static final void startBar() {
        showBar = true;
        animFrame = 0;
        animStep = 1;
        barCells = 15;
        // 15 cells of 8 pixels make a bar 120 wide, so barX = (128 - 120) / 2 = 4, and y 154 puts
        // its 3-pixel height near the bottom of 160.
        barX = (128 - barCells * 8) / 2;
        barY = 154;
    }

    public static final void stopBar() {
        showBar = false;
    }

    public static final void stepBar() {
        // The repaint comes before the update, so each frame shows the previous position. The
        // frame runs 1 to 7; reaching 8 resets it to 6, and it counts down to 0; reaching -1
        // resets it to 1, giving a back-and-forth sweep.
        repaint();
        animFrame += animStep;
        if (animFrame >= 8) {
            animStep = -1;
            animFrame = 6;
        }
        if (animFrame < 0) {
            animStep = 1;
            animFrame = 1;
        }
    }

    public static final void drawBar(Graphics g) {
        if (showBar) {
            g.setColor(64, 64, 128);
            g.fillRect(barX, barY, barCells * 8, 3);
            g.setColor(192, 192, 255);
            // The lit segment is barCells wide at animFrame * barCells; at frame 7 it starts at 4
            // + 105 = 109 and ends at 124, the bar's right end.
            g.fillRect(barX + animFrame * barCells, barY, barCells, 3);
        }
    }

    public static final void openUrl(String url) {
        try {
            // The app exits right after a successful request. If the request throws, exit is
            // skipped and the error goes to Log.print.
            instance.platformRequest(url);
            exit();
        } catch (ConnectionNotFoundException e) {
            Log.print("browser 1: " + e);
        } catch (Exception e) {
            Log.print("browser 2: " + e);
        }
    }
}
