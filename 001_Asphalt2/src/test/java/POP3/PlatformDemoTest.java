/*
 * Plays the platform demo through the support.Midp helpers and MicroEmulator's display access.
 * Each test starts the pack's MIDlet, passes the launcher's sound flag, calls saveSlot2, and then
 * steers the demo's GameCanvas with key codes while reading and setting its fields by name.
 * Screens are told apart by gameStatus: 26 title, 7 main menu, 10 play, 11 pause, 18 sound
 * options, 6 credits, 22 help, 3 exit prompt, 27 quit prompt, 24 continue prompt, 19 results, 8
 * level select. Hero positions use 8 fraction bits, so the helpers shift by 8. Tests that end the
 * demo wait for the MIDlet's destroyed flag.
 */
package POP3;

import static org.junit.Assert.*;
import static support.Midp.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The platform demo (demo 2 of the pack), started from the pack's MIDlet as the launcher does,
 * and played by its keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the soft keys.
 */
public class PlatformDemoTest {
    MIDlet midlet;
    Class<?> canvas;

    /** Ends the demo's own loop too, which the MIDlet's destroyApp leaves running. */
    @After
    public void end() throws Exception {
        // Cleanup is needed only when a demo was started and has not already ended.
        if (canvas != null && !(Boolean) get(midlet, "destroyed")) {
            set(canvas, "exitRequested", true);
            awaitEnd();
        }
        stop();
    }

    /** Starts demo 2 with the launcher's sound choice and waits for its title screen. */
    private void title(boolean sound) throws Exception {
        // The sound choice is set before saveSlot2 so that the demo's start reads it.
        midlet = start();
        set(type("SellaNia.cMIDlet"), "musicOn", sound);
        call(midlet, "saveSlot2");
        canvas = type("POP3.GameCanvas");
        // Up to 15 seconds for the demo to load and show its title.
        awaitState("the title", 26, 15000);
    }

    private void newGame() throws Exception {
        title(false);
        key(-5);
        awaitState("the main menu", 7, 2000);
        // FIRE on the main menu's first row starts the level.
        key(-5);
        awaitState("the level", 10, 10000);
    }

    private int state() throws Exception {
        return (Integer) get(canvas, "gameStatus");
    }

    private void awaitState(String what, int state, long ms) throws Exception {
        await(what, () -> state() == state, ms);
    }

    private void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            key(code);
    }

    /**
     * The key stays down for the whole time, so a walk covers ms of play.
     */
    private void hold(int code, long ms) throws Exception {
        press(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A press with no release, for the keys that end the demo. */
    private void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    private Object hero() throws Exception {
        return get(canvas, "player");
    }

    private int heroX() throws Exception {
        // For example, an x of 39936 gives 39936 >> 8 = 156 pixels.
        return (Integer) get(hero(), "x") >> 8;
    }

    private int heroY() throws Exception {
        return (Integer) get(hero(), "y") >> 8;
    }

    /** Puts the player down at a place in the level, its feet at y. */
    private void place(int x, int y) throws Exception {
        set(hero(), "y", y << 8);
        set(hero(), "x", x << 8);
    }

    private void awaitEnd() throws Exception {
        // Three seconds for the demo to set destroyed.
        await("the demo ends", () -> (Boolean) get(midlet, "destroyed"), 3000);
        // the MIDlet's own exit finishes before the test's stop
        Thread.sleep(1000);
    }

    @Test
    public void startsFromTheLauncherWithItsSoundChoice() throws Exception {
        title(true);
        // With the launcher's sound on, both music and sound effects start enabled.
        assertEquals(true, get(canvas, "musicEnabled"));
        assertEquals(true, get(canvas, "soundEnabled"));
        key(-5);
        awaitState("the main menu", 7, 2000);
    }

    @Test
    public void mainMenuHasSoundOptionsCreditsHelpAndExit() throws Exception {
        title(false);
        key(-5);
        awaitState("the main menu", 7, 2000);
        // Two DOWNs from the first row reach the sound options.
        keys(-2, 2);
        key(-5);
        awaitState("the sound options", 18, 1000);
        // The title was started without sound, so FIRE turns music on and FIRE on the next row
        // turns sound on.
        key(-5);
        assertEquals(true, get(canvas, "musicEnabled"));
        key(-2);
        key(-5);
        assertEquals(true, get(canvas, "soundEnabled"));
        key(-7);
        awaitState("the main menu", 7, 1000);
        keys(-2, 3);
        key(-5);
        awaitState("the credits", 6, 1000);
        // The credits text 32 carries the version from the MIDlet-Version property followed by
        // '|'.
        assertTrue(((String[]) get(canvas, "texts"))[32].contains("VERSION " + midlet.getAppProperty("MIDlet-Version") + "|"));
        key(-7);
        keys(-2, 4);
        key(-5);
        awaitState("the help", 22, 1000);
        key(-4);
        key(-4);
        // Each RIGHT turns the help one page, so two RIGHTs reach page 2.
        assertEquals(2, get(canvas, "helpPage"));
        key(-7);
        awaitState("the main menu", 7, 1000);
        key(-1);
        key(-5);
        // UP from the help row reaches exit, whose prompt SOFT2 declines and SOFT1 confirms.
        awaitState("the exit prompt", 3, 1000);
        key(-7);
        awaitState("the main menu", 7, 1000);
        key(-1);
        key(-5);
        press(-6);
        awaitEnd();
    }

    @Test
    public void thePlayerWalksJumpsIsBlockedFightsAndTakesAPotion() throws Exception {
        newGame();
        int x = heroX();
        hold(-4, 1000);
        // One second of RIGHT must move the hero more than 10 pixels.
        assertTrue("walks right", heroX() > x + 10);
        int y = heroY();
        key(-1);
        // The jump lifts the hero more than 8 pixels, and it later lands back at the same y.
        assertTrue("jumps", heroY() < y - 8);
        await("lands", () -> heroY() == y, 3000);
        // the first foe stands at x 200, behind the block
        place(186, 128);
        // The hero starts with 60 health, so health below 60 shows that the foe hit it.
        await("the foe fights back", () -> (Integer) get(hero(), "health") < 60, 5000);
        // Up to twenty FIRE strikes, stopping once scores[2] counts the beaten foe.
        for (int i = 0; i < 20 && ((int[]) get(canvas, "scores"))[2] == 0; i++)
            key(-5);
        assertEquals("the foe is down", 1, ((int[]) get(canvas, "scores"))[2]);
        // the stone block spans x 160..176 on the ground
        place(140, 128);
        hold(-4, 1500);
        assertEquals("the block stops it", 156, heroX());
        // The camera keeps the hero 64 pixels in from its left, so it settles at 156 - 64 = 92.
        await("the camera follows", () -> Math.abs((Integer) get(canvas, "cameraX") - (156 - 64)) <= 1, 2000);
        // the potion waits on the plank at x 108
        place(108, 90);
        // The potion count is a field of the Hero class.
        await("the potion is taken", () -> (Integer) get(type("POP3.Hero"), "potions") == 1, 2000);
        set(canvas, "levelStartTime", System.currentTimeMillis() - 61000);
        awaitEnd();
    }

    @Test
    public void aScriptTalksAndAContinueReturnsToTheCheckpoint() throws Exception {
        newGame();
        hold(-4, 2000);
        // Two seconds of walking right reach the old man, and his script becomes active script 0.
        await("the old man's script", () -> (Integer) get(canvas, "activeScript") == 0, 2000);
        String[] lines = (String[]) get(canvas, "levelTexts");
        await("the first line", () -> lines[0].equals(get(canvas, "message")), 1000);
        // SOFT2 moves to the script's next line, and FIRE skips the rest of the script.
        key(-7);
        await("the next line", () -> lines[1].equals(get(canvas, "message")), 2000);
        key(-5);
        await("the script is skipped", () -> (Integer) get(canvas, "activeScript") == -1, 2000);
        // the flag at x 248
        place(246, 128);
        await("the checkpoint", () -> ((short[]) get(canvas, "savedTriggerData"))[2] == 248, 2000);
        set(hero(), "health", 0);
        awaitState("the continue prompt", 24, 3000);
        key(-6);
        awaitState("play", 10, 2000);
        // The continue returns the hero to the checkpoint's x with full health.
        assertEquals(248, heroX());
        assertEquals(60, get(hero(), "health"));
    }

    @Test
    public void pauseBySoftKeyOrHidingOffersResumeSoundHelpAndExit() throws Exception {
        newGame();
        // SOFT1 pauses the game and FIRE resumes it.
        key(-6);
        awaitState("the pause menu", 11, 1000);
        key(-5);
        awaitState("play", 10, 1000);
        // the window's path: minimising calls pauseApp, restoring startApp
        MIDletBridge.getMIDletAccess().pauseApp();
        int x = heroX();
        long start = (Long) get(canvas, "levelStartTime");
        hold(-4, 1000);
        // While the game is hidden, held keys do not move the hero.
        assertEquals(x, heroX());
        MIDletBridge.getMIDletAccess().startApp();
        awaitState("the pause menu", 11, 1000);
        // The level start moves forward by at least the second spent hidden, so hidden time is not
        // counted against the level.
        assertTrue((Long) get(canvas, "levelStartTime") >= start + 1000);
        // Three DOWNs reach the music row of the pause menu; the next two rows are sound and help.
        keys(-2, 3);
        key(-5);
        assertEquals(true, get(canvas, "musicEnabled"));
        key(-2);
        key(-5);
        assertEquals(true, get(canvas, "soundEnabled"));
        key(-2);
        key(-5);
        awaitState("the help", 22, 1000);
        key(-7);
        awaitState("the pause menu", 11, 1000);
        // UP from help reaches exit, and its prompt is confirmed by a press that is never
        // released.
        key(-1);
        key(-5);
        awaitState("the exit prompt", 3, 1000);
        press(-6);
        awaitEnd();
    }

    @Test
    public void anImageEntryOfPlainPngBytesLoads() throws Exception {
        title(false);
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/POP3/logo.png"));
        // flag byte 0, then bytes that Image decodes as they are
        byte[] entry = new byte[png.length + 1];
        // The PNG is copied in after the flag byte.
        System.arraycopy(png, 0, entry, 1, png.length);
        set(canvas, "input", new DataInputStream(new ByteArrayInputStream(entry)));
        set(canvas, "entryOffsets", new int[] {0, entry.length});
        Object[] images = (Object[]) get(canvas, "images");
        // as the loader finds a slot it has not filled yet
        images[3] = null;
        call(canvas, "loadImages", 3, 0);
        // The decoded image ends up as the first element of slot 3 and has the PNG's 64 pixel
        // width.
        assertEquals(64, call(((Object[]) images[3])[0], "getWidth"));
    }

    @Test
    public void thePauseMenusMainMenuAsksAndLeadsBackToTheMenu() throws Exception {
        newGame();
        key(-6);
        awaitState("the pause menu", 11, 1000);
        // The second row of the pause menu asks before it leaves for the main menu; SOFT2 declines
        // and SOFT1 confirms.
        key(-2);
        key(-5);
        awaitState("the quit prompt", 27, 1000);
        key(-7);
        awaitState("the pause menu", 11, 1000);
        key(-2);
        key(-5);
        awaitState("the quit prompt", 27, 1000);
        key(-6);
        awaitState("the main menu", 7, 2000);
        // FIRE on the main menu starts a new game again.
        key(-5);
        awaitState("a new game", 10, 10000);
    }

    @Test
    public void deathAsksToContinueAndNoEndsTheDemo() throws Exception {
        newGame();
        set(hero(), "health", 0);
        awaitState("the continue prompt", 24, 3000);
        // SOFT2 on the continue prompt answers no, and that ends the demo.
        press(-7);
        awaitEnd();
    }

    @Test
    public void theExitShowsResultsSavesTheBestAndAKeyEnds() throws Exception {
        newGame();
        // x 424 is the level's exit, which opens the results.
        place(424, 128);
        awaitState("the results", 19, 2000);
        int best = ((int[]) get(canvas, "levelBestScores"))[0];
        assertTrue(best > 0);
        // The results rows take time to appear, and a key is sent only after stateFrame passes 28.
        await("all rows", () -> (Integer) get(canvas, "stateFrame") > 28, 5000);
        press(-5);
        awaitEnd();
        // The restarted demo has to read the best score back from the record store.
        midlet = restart();
        call(midlet, "saveSlot2");
        canvas = type("POP3.GameCanvas");
        awaitState("the title", 26, 15000);
        assertEquals("read back from the store", best, ((int[]) get(canvas, "levelBestScores"))[0]);
    }

    /** Keys 7, 9, 7, 9 in the main menu. */
    private void fullMenu() throws Exception {
        title(false);
        key(-5);
        awaitState("the main menu", 7, 2000);
        // The key codes 55 and 57 are the characters '7' and '9'.
        key(55);
        key(57);
        key(55);
        key(57);
        assertEquals(true, get(canvas, "cheatEnabled"));
    }

    @Test
    public void theKeySequenceOpensLevelSelect() throws Exception {
        fullMenu();
        // With the cheat on, one DOWN reaches level select, and FIRE there starts level 0.
        key(-2);
        key(-5);
        awaitState("level select", 8, 1000);
        key(-5);
        awaitState("the level", 10, 10000);
        assertEquals(0, get(canvas, "level"));
    }

    @Test
    public void survivalRunsToItsResultsAndOffersAReplay() throws Exception {
        fullMenu();
        // Two DOWNs reach survival, which runs on level 1.
        keys(-2, 2);
        key(-5);
        awaitState("the arena", 10, 10000);
        assertEquals(1, get(canvas, "level"));
        assertEquals(true, get(canvas, "survivalMode"));
        set(canvas, "survivalTime", 1);
        awaitState("the results", 19, 2000);
        // After the rows are shown, FIRE and then SOFT1 start the arena again.
        await("all rows", () -> (Integer) get(canvas, "stateFrame") > 20, 5000);
        key(-5);
        key(-6);
        awaitState("the arena again", 10, 10000);
    }
}
