package Asphalt2;

import javax.microedition.lcdui.Display;

import SellaNia.cMIDlet;

/**
 * Starts the racing demo inside the demo pack. The pack's MIDlet is SellaNia.cMIDlet, so instance
 * holds that MIDlet: GameCanvas gets its Display from it and ends the program with its quit.
 */
public class GameMidlet {

    static cMIDlet instance;
    static GameCanvas canvas;

    public static void start(cMIDlet midlet) {
        instance = midlet;
        canvas = new GameCanvas();
        // the launcher's sound choice
        if (!cMIDlet.soundOn) {
            GameCanvas.volumeIndex = 0;
        }
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    // Once shown again, showNotify has already restarted the loop; a second start would run it twice.
    public static void resume() {
        if (GameCanvas.hidden) {
            canvas.resumeGame();
        }
    }

    public static void pause() {
        GameCanvas.pauseGame();
    }
}
