package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The demo pack's one MIDlet. It starts the launcher canvas, holds the 128x160 back buffer the
 * launcher draws into, the play counters read from "DemoPack", and the sound choice under the
 * names each part reads. saveSlot1 to saveSlot3 start demos 1 to 3, and every exit path ends the
 * program through destroyApp.
 */
public class cMIDlet extends MIDlet {

    static cMIDlet appInstance;
    static boolean fullGame;
    // The one sound choice: the launcher sets musicOn, and a demo reads soundOn or soundDefault.
    static boolean musicOn;
    public static boolean soundOn;
    public static boolean soundDefault;

    // Play counters, stepped 44444, 33333, 22222, 11111, 0; the launcher locks a demo at 11111 or
    // 0. They start at 44444 because the records are read before the first run creates them.
    int unlock1 = 44444, unlock2 = 44444, unlock3 = 44444, unlock4 = 44444, unlock5 = 44444;

    private final Image backBuffer = Image.createImage(128, 160);
    private final Graphics screen = backBuffer.getGraphics();
    GameCanvas canvas;
    // demo 1, once started
    game.MidletHost host;
    // the demo started (1 to 3), 0 while the launcher runs
    int demo;
    boolean destroyed;

    public cMIDlet() {
        appInstance = this;
    }

    Image getBackBuffer() {
        return backBuffer;
    }

    Graphics getScreen() {
        return screen;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // the launcher's first state: splash, then loading
            canvas.state = 1;
        } else if (demo == 0 && canvas.isShown()) {
            // MicroEmulator hides a displayable that is set current again, after showing it
            canvas.showNotify();
        } else if (demo == 0) {
            canvas.startGame();
        } else if (demo == 1) {
            host.resume();
        } else if (demo == 2) {
            POP3.App.resume();
        } else if (demo == 3) {
            Asphalt2.GameMidlet.resume();
        }
    }

    protected void pauseApp() {
        if (demo == 0) {
            canvas.pauseGame();
        } else if (demo == 1) {
            host.pause();
        } else if (demo == 2) {
            POP3.App.pause();
        } else if (demo == 3) {
            Asphalt2.GameMidlet.pause();
        }
    }

    /**
     * Ends the program. MicroEmulator calls this again from notifyDestroyed, so the second call
     * returns at once.
     */
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (canvas != null) {
            canvas.exitGame();
        }
        notifyDestroyed();
    }

    // the launcher's Exit choices
    void onExit() {
        destroyApp(true);
    }

    void onQuit(int sample) {
        destroyApp(true);
    }

    // the end of a demo
    public void exit(boolean unconditional) {
        destroyApp(unconditional);
    }

    public void quit(boolean unconditional) {
        destroyApp(unconditional);
    }

    /**
     * Stops the launcher's loop and painting before demo n takes the screen, and hands the sound
     * choice on. Returns false when a demo is already started.
     */
    private boolean play(int n) {
        if (demo != 0) {
            return false;
        }
        demo = n;
        canvas.exitGame();
        canvas.pauseGame();
        soundOn = soundDefault = musicOn;
        return true;
    }

    void saveSlot1() {
        if (play(1)) {
            host = new game.MidletHost(this);
            host.resume();
        }
    }

    void saveSlot2() {
        if (play(2)) {
            POP3.App.start(this);
        }
    }

    void saveSlot3() {
        if (play(3)) {
            Asphalt2.GameMidlet.start(this);
        }
    }
}
