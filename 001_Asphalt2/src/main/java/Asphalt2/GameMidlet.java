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
    // the volume the player saved while the launcher's No silences this start, else -1; saveProgress stores it
    static int savedVolume;

    public static void start(cMIDlet midlet) {
        instance = midlet;
        canvas = new GameCanvas();
        // the launcher's sound choice: No silences this start only
        savedVolume = cMIDlet.soundOn ? -1 : GameCanvas.volumeIndex;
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
