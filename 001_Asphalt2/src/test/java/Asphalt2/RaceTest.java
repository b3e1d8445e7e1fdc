/*
 * Plays the racing demo of the pack from start to finish through the support.Midp helpers. Each
 * test starts the MIDlet and copies the launcher's sound flag into it. It then calls saveSlot3 and
 * steers GameCanvas with key codes, reading and writing its fields by name. Each menu step waits
 * for a gameState value before the next key: 10 main menu, 12 mode, 13 track, 14 car, 15
 * customising, 6 loading, 44 race, 45 results, 46 parked. This keeps keys from reaching a screen
 * that is not up yet. Options, score and car tier are checked again after restart() to show that
 * the save keeps them.
 */
package Asphalt2;

import static org.junit.Assert.*;
import static support.Midp.*;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

public class RaceTest {

    /**
     * Negative key codes sent through key(): the arrows, fire and the first soft key.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6;

    /**
     * The running MIDlet, replaced on every start() or restart().
     */
    MIDlet m;
    /**
     * The demo's canvas class, looked up only after saveSlot3 has started the demo.
     */
    Class<?> game;

    @After
    public void end() throws Exception {
        stop();
    }

    // starts the pack and the racing demo straight from its slot, with the launcher's sound on
    void startDemo() throws Exception {
        set(type("SellaNia.cMIDlet"), "musicOn", true);
        // musicOn is set before this call so that the demo reads it at its start, giving
        // volumeIndex 1 for true and 0 for false.
        call(m, "saveSlot3");
        game = type("Asphalt2.GameCanvas");
        // Ten seconds allows for the loading state 6 that comes before the menu.
        await("the main menu", () -> state() == 10, 10000);
    }

    int state() throws Exception {
        return (Integer) get(game, "gameState");
    }

    int[] setup() throws Exception {
        // Returns the array itself, so a reference taken before a key shows what the key changed.
        return (int[]) get(game, "state");
    }

    // a key, then the screen it leads to
    void go(int k, int screen) throws Exception {
        key(k);
        await("screen " + screen, () -> state() == screen, 3000);
    }

    // RACE, a mode, a track and the first car, whose stats are then shown
    void toCar(int mode, int track) throws Exception {
        go(FIRE, 12);
        for (int i = 0; i < mode; i++) {
            key(DOWN);
        }
        // Each DOWN before the FIRE moves the selection one row, so toCar(1, 1) picks the second
        // mode and the second track.
        go(FIRE, 13);
        for (int i = 0; i < track; i++) {
            key(DOWN);
        }
        go(FIRE, 14);
        // labels[0] stays null until the stats of the selected car are filled in.
        await("the car's stats", () -> ((String[]) get(game, "labels"))[0] != null, 2000);
    }

    // from the car screen: the customising screen, its RACE row, and the loading of the race
    void race() throws Exception {
        go(FIRE, 15);
        // From the top of the customising screen, five DOWNs reach the RACE row.
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        go(FIRE, 6);
        // Loading a race can take a long time, hence the 60 second limit.
        await("the race", () -> state() == 44, 60000);
    }

    void toRace() throws Exception {
        m = start();
        startDemo();
        toCar(0, 0);
        race();
    }

    @Test
    public void demoLoadsIntoTheMainMenuWithItsMusic() throws Exception {
        m = start();
        set(type("SellaNia.cMIDlet"), "musicOn", true);
        call(m, "saveSlot3");
        game = type("Asphalt2.GameCanvas");
        // The await passes once the demo's canvas is the current displayable, before gameState is
        // checked.
        await("the demo's canvas", () -> current() == get(type("Asphalt2.GameMidlet"), "canvas"), 2000);
        await("the loading state", () -> state() == 6, 2000);
        await("the main menu", () -> state() == 10, 10000);
        // the menu music is loaded and asked for (there is no audio device here to play it)
        assertNotNull(((Object[]) get(game, "clipData"))[0]);
        // With musicOn true the menu starts at volume 1.
        assertEquals(1, get(game, "volumeIndex"));
    }

    @Test
    public void optionsAreKeptByTheSave() throws Exception {
        m = start();
        startDemo();
        key(DOWN);
        go(FIRE, 11);
        // FIRE on the first options row steps volume 1 to 2, and FIRE on the next two rows turns
        // vibration and metric units off. SOFT1 then leaves to the main menu, which the assertion
        // below checks.
        for (int k : new int[] {FIRE, DOWN, FIRE, DOWN, FIRE, SOFT1}) {
            key(k);
        }
        assertEquals(10, state());
        // The restart keeps the record store, so the next start reads these three options back.
        m = restart();
        startDemo();
        assertEquals(2, get(game, "volumeIndex"));
        assertEquals(false, get(game, "vibrationOn"));
        assertEquals(false, get(game, "isMetric"));
        // the launcher's No silences that start only; its Exit keeps the volume saved
        m = restart();
        set(type("SellaNia.cMIDlet"), "musicOn", false);
        call(m, "saveSlot3");
        game = type("Asphalt2.GameCanvas");
        await("the main menu", () -> state() == 10, 10000);
        assertEquals(0, get(game, "volumeIndex"));
        // Two DOWNs from the top reach the menu's exit row.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        await("the exit", () -> (Boolean) get(m, "destroyed"), 2000);
        m = restart();
        startDemo();
        // The silenced start did not overwrite the saved volume, so 2 comes back.
        assertEquals(2, get(game, "volumeIndex"));
    }

    @Test
    public void carSelectionShowsStatsLocksAndTheChoicesTheTablesAllow() throws Exception {
        m = start();
        startDemo();
        toCar(0, 0);
        // Metric is on by default, so the speed is shown in KM/H.
        assertTrue(((String[]) get(game, "labels"))[0].endsWith(" KM/H"));
        // car 2 is not bought: no stats, and it cannot be chosen
        key(DOWN);
        key(DOWN);
        // Two DOWNs select car 2, which is not bought.
        assertEquals("????", ((String[]) get(game, "labels"))[0]);
        key(FIRE);
        // FIRE on a locked car stays on the car screen.
        assertEquals(14, state());
        key(UP);
        key(UP);
        go(FIRE, 15);
        int[] setup = setup();
        key(FIRE);
        // FIRE on the first customising row sets setup[4] to 1.
        assertEquals(1, setup[4]);
        // only the first body kit is unlocked at the start
        key(DOWN);
        key(FIRE);
        // The second row only holds the unlocked kit, so setup[5] stays 0.
        assertEquals(0, setup[5]);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        // Three more DOWNs reach the fifth row, whose FIRE opens screen 16.
        go(FIRE, 16);
        ((int[]) get(game, "colorMask"))[0] |= 1 << 17;
        key(FIRE);
        // With bit 17 of colorMask[0] set, FIRE sets setup[8] to 1, and a second FIRE returns it
        // to 0.
        assertEquals(1, setup[8]);
        key(FIRE);
        assertEquals(0, setup[8]);
    }

    @Test
    public void modeAndTrackChosenInTheMenusLoadTheRaceThatDrives() throws Exception {
        m = start();
        startDemo();
        toCar(1, 1);
        // toCar(1, 1) leaves 0, 1, 1, 1 in the first four setup entries.
        assertArrayEquals(new int[] {0, 1, 1, 1}, Arrays.copyOf(setup(), 4));
        race();
        // the night track's panorama, and mode 1's two laps
        assertEquals(108, get(game, "backgroundImageId"));
        assertEquals(2, get(game, "lapCount"));
        Thread.sleep(1500);
        // After 1.5 seconds the car has speed and has moved past the start of the track.
        assertTrue((Integer) get(game, "player.speed") > 0);
        assertTrue((Integer) get(game, "player.segment") + (Integer) get(game, "player.segmentOffset") > 0);
    }

    @Test
    public void hudShowsACaptionForItsTimeAndTheHeatThatBringsThePolice() throws Exception {
        toRace();
        call(game, "handleEvent", 9);
        // Event 9 shows HUD caption 27, and the HUD then returns to index 18.
        await("the caption", () -> (Integer) get(game, "lastHudIndex") == 27, 1000);
        await("its end", () -> (Integer) get(game, "hudIndex") == 18, 3000);
        // the heat of events is kept: with that event's 2, thirteen rivals wrecked over four seconds pass 190
        for (int i = 0; i < 13; i++) {
            call(game, "handleEvent", 18);
            Thread.sleep(300);
        }
        await("the heat bar", () -> (Integer) get(game, "lastHeat") >= 190, 1000);
        assertEquals(true, get(game, "policeCar.active"));
    }

    @Test
    public void raceEndAddsTheCashToTheScoreWhichTheNextStartReads() throws Exception {
        toRace();
        set(game, "balance", 50000);
        set(game, "lap", (byte) 4);
        await("the results", () -> state() == 45, 2000);
        assertEquals(50000, get(game, "score"));
        // 5000 buys the third car, and 50000 reaches the fourth score threshold
        assertEquals(3, get(game, "carTier"));
        assertEquals(4, get(game, "rank"));
        key(FIRE);
        await("the menus again", () -> state() == 10, 10000);
        // The restart checks that the save kept score, car tier and rank.
        m = restart();
        startDemo();
        assertEquals(50000, get(game, "score"));
        assertEquals(3, get(game, "carTier"));
        assertEquals(4, get(game, "rank"));
    }

    // a resource stream may give fewer bytes a read than asked, as a jar's does
    @Test
    public void packEntriesAreReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        m = start();
        startDemo();
        // The pack's bytes are read straight from the test resources to compare with what the game
        // reads.
        byte[] pak = Files.readAllBytes(new File(getClass().getResource("/Asphalt2/TEXT.pak").getFile()).toPath());
        call(game, "loadPack", "/TEXT.pak");
        set(game, "dataStream", new FilterInputStream((InputStream) get(game, "dataStream")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        });
        // Entry 2 starts at offsets[2] after dataStart.
        int at = ((int[]) get(game, "offsets"))[2] + (Integer) get(game, "dataStart");
        call(game, "seekEntry", 2);
        byte[] read = new byte[40];
        // readBytes has to report all 40 bytes even though the stream gives only a few at a time.
        assertEquals(40, call(game, "readBytes", read, 40));
        assertArrayEquals(Arrays.copyOfRange(pak, at, at + 40), read);
    }

    @Test
    public void aLineBelowTheFirstMayHoldACharacterTheFontLacks() throws Exception {
        m = start();
        startDemo();
        // The pound sign is on the second line; the call only has to return an image.
        assertNotNull(call(game, "createTextImage", "CASH\n100 \u00a3", 0, 8 | 16, 0));
    }

    @Test
    public void bustedEndsTheRaceAfterItsSequence() throws Exception {
        toRace();
        call(game, "crash", (byte) 1);
        Thread.sleep(1500);
        // The busted sequence is still running after 1.5 seconds.
        assertEquals(44, state());
        await("the results", () -> state() == 45, 3000);
        assertEquals(true, get(game, "crashed"));
    }

    @Test
    public void hidingParksTheRaceAndThePlayLimitEndsTheDemo() throws Exception {
        toRace();
        call(m, "pauseApp");
        // pauseApp moves the race to state 46 before it returns.
        assertEquals(46, state());
        call(m, "startApp");
        Thread.sleep(300);
        // startApp alone keeps the race parked; only FIRE resumes it.
        assertEquals(46, state());
        go(FIRE, 44);
        set(game, "playTime", 59990L);
        await("the end of the demo", () -> (Boolean) get(m, "destroyed"), 2000);
    }
}
