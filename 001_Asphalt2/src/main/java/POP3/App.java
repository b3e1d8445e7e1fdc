package POP3;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

/**
 * Starts the demo inside the pack's MIDlet: keeps the MIDlet for the canvas (its version and its
 * exit), makes the canvas current and starts its loop.
 */
public class App {
    static cMIDlet midlet;
    static GameCanvas canvas;

    public static void start(cMIDlet parent)
    {
        midlet = parent;
        canvas = new GameCanvas();
        Display.getDisplay(parent).setCurrent(canvas);
        canvas.start();
    }

    // The window's hiding and showing reach the demo through the pack's MIDlet.
    public static void pause()
    {
        canvas.hideNotify();
    }

    public static void resume()
    {
        canvas.showNotify();
    }
}
