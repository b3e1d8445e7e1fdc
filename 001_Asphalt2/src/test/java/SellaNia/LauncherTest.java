/*
 * Tests the pack's launcher MIDlet through support.Midp. The start runs through a splash and a
 * loading screen to a sound question, whose answer is kept in static fields that the demos read.
 * After that comes a carousel of four pages, an info page with its menu, a play counter kept in
 * the DemoPack record store, links, options, about, and pausing. Screens are read from
 * canvas.state: 1 splash, 5 loading, 0 sound question, 2 carousel, 7 info page, 12 its menu, 8 a
 * demo starting, 3 the page a demo leads to after three plays, 10 options, 13 about. ended() needs
 * both the MIDlet's destroyed flag and the canvas's quit flag.
 */
package SellaNia;

import static org.junit.Assert.*;
import static support.Midp.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LauncherTest {

    /**
     * Negative codes for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    MIDlet m;

    @After
    public void end() throws Exception {
        stop();
    }

    // starts the program and answers the sound question with key
    void toCarousel(int key) throws Exception {
        // SOFT1 answers yes to sound and '0' answers no, as startAskForSound shows.
        m = start();
        await("the sound question", () -> state() == 0, 15000);
        key(key);
        await("the carousel", () -> state() == 2, 2000);
    }

    // a frame of the launcher may come late on a busy machine
    void expect(String path, Object value) throws Exception {
        // equals compares boxed values, so an int field needs an Integer.
        await(path + " = " + value, () -> value.equals(get(m, path)), 3000);
    }

    int state() throws Exception {
        return (Integer) get(m, "canvas.state");
    }

    boolean ended() throws Exception {
        return (Boolean) get(m, "destroyed") && (Boolean) get(m, "canvas.quit");
    }

    @Test
    public void startAsksForSoundAndHandsTheChoiceToTheDemos() throws Exception {
        m = start();
        await("the splash", () -> state() == 1, 2000);
        await("the loading screen", () -> state() == 5, 6000);
        await("the sound question", () -> state() == 0, 6000);
        key(SOFT1);
        await("the carousel", () -> state() == 2, 2000);
        assertEquals(true, get(type("SellaNia.cMIDlet"), "musicOn"));
        // Starting a demo slot also sets soundOn and soundDefault from the choice.
        call(m, "saveSlot2");
        assertEquals(true, get(type("SellaNia.cMIDlet"), "soundOn"));
        assertEquals(true, get(type("SellaNia.cMIDlet"), "soundDefault"));
        // Stops the program so that toCarousel can start it afresh and answer no.
        stop();
        toCarousel('0');
        assertEquals(false, get(type("SellaNia.cMIDlet"), "musicOn"));
    }

    @Test
    public void carouselBrowsesFourPagesAndOpensTheInfoPage() throws Exception {
        toCarousel(SOFT1);
        key(LEFT);
        // LEFT from the first page wraps to page 3, and two RIGHTs go 3, 0, 1.
        expect("canvas.selectedSample", 3);
        key(RIGHT);
        key(RIGHT);
        expect("canvas.selectedSample", 1);
        // The right arrow's position uses 8 fraction bits and stands at 80.
        assertEquals(80, ((Integer) get(m, "canvas.rightArrow.mPos")) >> 8);
        key(FIRE);
        await("the info page", () -> state() == 7, 2000);
        // the jingle's player (MicroEmulator starts it even with no audio device)
        assertEquals(0, get(m, "canvas.musicPlaying"));
    }

    @Test
    public void infoPageMenuGoesBackToThePageToTheCarouselOrExits() throws Exception {
        toCarousel('0');
        key(FIRE);
        await("the info page", () -> state() == 7, 2000);
        // With sound off, no jingle starts and musicPlaying stays -1.
        assertEquals(-1, get(m, "canvas.musicPlaying"));
        key(SOFT1);
        expect("canvas.state", 12);
        // FIRE on the menu's first row returns to the info page; its second row goes back to the
        // carousel.
        key(FIRE);
        expect("canvas.state", 7);
        key(SOFT1);
        key(DOWN);
        key(FIRE);
        expect("canvas.state", 2);
        key(FIRE);
        key(SOFT1);
        key(DOWN);
        key(FIRE);
        await("the end", this::ended, 2000);
    }

    @Test
    public void playingStepsTheCounterStartsTheDemoAndLocksItAfterThreePlays() throws Exception {
        toCarousel('0');
        key(FIRE);
        // '5' plays the demo shown, which first passes through state 8.
        key('5');
        expect("canvas.state", 8);
        await("the demo", () -> (Integer) get(m, "demo") == 1, 15000);
        RecordStore rs = RecordStore.openRecordStore("DemoPack", false);
        // The store's two records after the first play, compared byte for byte.
        assertArrayEquals(new byte[] {(byte) 0x35, (byte) 0x82, 0, 0, 0}, rs.getRecord(1));
        assertArrayEquals(new byte[] {(byte) 0x9c, (byte) 0xad, 0, 0, 0}, rs.getRecord(2));
        // the third play stores 11111
        rs.setRecord(1, new byte[] {0x67, 0x2b, 0, 0, 0}, 0, 5);
        rs.closeRecordStore();
        m = restart();
        await("the sound question", () -> state() == 0, 15000);
        key('0');
        key(FIRE);
        // After the stored third play, the info page leads to state 3 instead of the demo.
        expect("canvas.state", 3);
        key(FIRE);
        await("the end", this::ended, 2000);
        // FIRE there ends the launcher and requests the buy link for demo 1, which shows in
        // messages.
        await("the buy link", () -> messages.toString().contains("http://localhost/demopack/buy?demo=1"), 2000);
    }

    @Test
    public void moreGamesPageOpensItsLinkAndEnds() throws Exception {
        toCarousel('0');
        // LEFT reaches the last page, whose FIRE requests its link and ends the launcher.
        key(LEFT);
        key(FIRE);
        await("the end", this::ended, 2000);
        await("the link", () -> messages.toString().contains("http://localhost/demopack/more"), 2000);
    }

    @Test
    public void optionsShowAboutAndExit() throws Exception {
        toCarousel('0');
        key(SOFT1);
        expect("canvas.state", 10);
        key(DOWN);
        key(FIRE);
        expect("canvas.state", 13);
        // The about page belongs to the version in the MIDlet-Version property.
        assertEquals("1.0.0", m.getAppProperty("MIDlet-Version"));
        key(SOFT2);
        expect("canvas.state", 2);
        key(SOFT1);
        key(UP);
        key(FIRE);
        await("the end", this::ended, 2000);
    }

    @Test
    public void hidingAndShowingPausesAndResumes() throws Exception {
        toCarousel('0');
        Object canvas = current();
        // the window's iconify and restore: the canvas stays current
        MIDletBridge.getMIDletAccess().pauseApp();
        // The first 100 ms let any frame in progress finish before the counter is read.
        Thread.sleep(100);
        Object frame = get(m, "canvas.ctr");
        Thread.sleep(300);
        // The frame counter does not move while the launcher is paused.
        assertEquals(frame, get(m, "canvas.ctr"));
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals(false, get(m, "canvas.pause"));
        assertSame(canvas, current());
        key(RIGHT);
        // After resuming, keys still reach the same canvas.
        expect("canvas.selectedSample", 1);
    }
}
