package POP3;

import static org.junit.Assert.*;
import static support.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The platform demo (demo 2 of the pack), started from the pack's MIDlet as the launcher does. */
public class PlatformDemoTest {
    Class<?> canvas;

    @After
    public void end() throws Exception {
        stop();
    }

    /** Starts demo 2 with the launcher's sound choice and waits for its title screen. */
    private MIDlet title(boolean sound) throws Exception {
        MIDlet m = start();
        set(type("SellaNia.cMIDlet"), "musicOn", sound);
        call(m, "saveSlot2");
        canvas = type("POP3.GameCanvas");
        awaitState("the title", 26, 15000);
        return m;
    }

    private int state() throws Exception {
        return (Integer) get(canvas, "gameStatus");
    }

    private void awaitState(String what, int state, long ms) throws Exception {
        await(what, () -> state() == state, ms);
    }

    @Test
    public void startsFromTheLauncherWithItsSoundChoice() throws Exception {
        title(true);
        assertEquals(true, get(canvas, "musicEnabled"));
        assertEquals(true, get(canvas, "soundEnabled"));
        key(-5);
        awaitState("the main menu", 7, 2000);
    }
}
