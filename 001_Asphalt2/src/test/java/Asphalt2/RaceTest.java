package Asphalt2;

import static org.junit.Assert.*;
import static support.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

public class RaceTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    MIDlet m;
    Class<?> game;

    @After
    public void end() throws Exception {
        stop();
    }

    // starts the pack and the racing demo straight from its slot, with the launcher's sound on
    void startDemo() throws Exception {
        m = start();
        set(type("SellaNia.cMIDlet"), "musicOn", true);
        call(m, "saveSlot3");
        game = type("Asphalt2.GameCanvas");
    }

    int state() throws Exception {
        return (Integer) get(game, "gameState");
    }

    @Test
    public void demoLoadsIntoTheMainMenuWithItsMusic() throws Exception {
        startDemo();
        await("the demo's canvas", () -> current() == get(type("Asphalt2.GameMidlet"), "canvas"), 2000);
        await("the loading state", () -> state() == 6, 2000);
        await("the main menu", () -> state() == 10, 10000);
        // the menu music is loaded and asked for (there is no audio device here to play it)
        assertNotNull(((Object[]) get(game, "clipData"))[0]);
        assertEquals(1, get(game, "volumeIndex"));
    }
}
