/*
 * Plays demo 1 through support.Midp and MicroEmulator. startDemo passes the launcher's sound flag,
 * calls saveSlot1, and waits until the game's canvas is current so that keys reach it. Screens are
 * read from state: 1 logo, 2 credits, 5 main menu once introPhase is 3, 7 title card, 8 play, 9
 * pause, 11 help or about. menuId and menuSel give the open menu and its row. The game locks keys
 * for a few frames after changes, so press taps a key until a condition holds instead of sending
 * it once. Player positions use 8 fraction bits.
 */
package game;

import static org.junit.Assert.*;
import static support.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class DemoTest {

    /**
     * Negative codes for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    MIDlet midlet;
    Class<?> canvas;

    // the game's thread runs until its loop sees state 0, so it is ended before the program
    @After
    public void end() throws Exception {
        // frameCounter and state are set again on every check until no thread's stack is inside
        // GameCanvas.run.
        await("the game's thread ends", () -> {
            set(canvas, "frameCounter", 1000);
            set(canvas, "state", 0);
            return !Thread.getAllStackTraces().values().stream().anyMatch(
                    trace -> trace.length > 0 && java.util.Arrays.toString(trace).contains("game.GameCanvas.run"));
        }, 20000);
        stop();
    }

    // the launcher starts demo 1 with the given sound choice
    void startDemo(boolean sound) throws Exception {
        // The sound flag is set before saveSlot1 so that the demo reads it at its start.
        midlet = start();
        set(type("SellaNia.cMIDlet"), "musicOn", sound);
        call(midlet, "saveSlot1");
        canvas = type("game.GameCanvas");
        // MicroEmulator sets the demo's canvas current asynchronously; keys go to the current one
        await("the demo's canvas", () -> current() != null && current().getClass() == canvas, 5000);
    }

    // to the main menu, the splash pages cut short
    void toMenu() throws Exception {
        startDemo(false);
        // frameCounter is forced to 1000 on each check to cut the splash pages short.
        await("the main menu", () -> {
            set(canvas, "frameCounter", 1000);
            return intValue("state") == 5 && intValue("introPhase") == 3;
        }, 15000);
    }

    // from the main menu into play, the opening script skipped
    void toPlay() throws Exception {
        toMenu();
        // FIRE leads to the title card and FIRE again to play.
        press(FIRE, "the title card", () -> intValue("state") == 7);
        press(FIRE, "play", () -> intValue("state") == 8);
        // Holding FIRE for 700 ms skips the opening script.
        hold(FIRE, 700);
        await("the opening script ends", () -> !(Boolean) value("taskActive"), 3000);
    }

    Object value(String path) throws Exception {
        return get(canvas, path);
    }

    int intValue(String path) throws Exception {
        return (Integer) value(path);
    }

    DisplayAccess display() {
        // Null once the program has ended and no MIDlet access remains.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a key held for ms, once the game takes keys again; the program may end meanwhile
    void hold(int code, long ms) throws Exception {
        // Keys pressed while keyLock is set would be lost.
        await("keys taken", () -> intValue("keyLock") == 0, 2000);
        display().keyPressed(code);
        Thread.sleep(ms);
        // The program may have ended during the hold, leaving no display to release the key on.
        if (display() != null) {
            display().keyReleased(code);
        }
        Thread.sleep(100);
    }

    // taps the key until the condition holds (keys are locked for a few frames after changes)
    void press(int code, String what, Check done) throws Exception {
        // A ten second limit for all taps, each of them a 150 ms hold.
        long end = System.currentTimeMillis() + 10000;
        while (!done.ok()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            hold(code, 150);
        }
    }

    void placePlayer(int xUnits) throws Exception {
        set(canvas, "player.x", xUnits << 8);
    }

    boolean ended() throws Exception {
        return (Boolean) get(midlet, "destroyed");
    }

    @Test
    public void startsWithLogoAndCreditsThenTheTitleAndMenuWithTheLaunchersSound() throws Exception {
        startDemo(true);
        await("the logo", () -> intValue("state") == 1, 3000);
        await("the credits", () -> intValue("state") == 2, 6000);
        await("the main menu", () -> intValue("state") == 5 && intValue("introPhase") == 3, 20000);
        assertEquals(true, value("soundEnabled"));
        // the menu's background script runs and has its walker
        assertTrue((Boolean) value("taskActive"));
        assertNotNull(((Object[]) value("taskSprites"))[0]);
    }

    @Test
    public void mainMenuBrowsesSetsOptionsShowsHelpAndAboutAndExits() throws Exception {
        toMenu();
        // The main menu opens on row 2, and each RIGHT moves it one row.
        assertEquals(2, intValue("menuSel"));
        press(RIGHT, "options", () -> intValue("menuSel") == 3);
        press(FIRE, "the options menu", () -> intValue("menuId") == 2);
        press(FIRE, "sound on", () -> (Boolean) value("soundEnabled"));
        press(DOWN, "the hints item", () -> intValue("menuSel") == 2);
        press(FIRE, "hints off", () -> !(Boolean) value("hintsEnabled"));
        // The back is only complete once menuAnim returns to 0, before the next key is sent.
        press(SOFT2, "back", () -> intValue("menuId") == 0 && intValue("menuAnim") == 0);
        press(RIGHT, "help", () -> intValue("menuSel") == 4);
        press(FIRE, "the help pages", () -> intValue("state") == 11);
        // Four RIGHTs turn help pages 1 to 4, and a fifth returns to the main menu.
        for (int page = 1; page < 5; page++) {
            final int next = page;
            press(RIGHT, "help page " + page, () -> intValue("menuIndex") == next);
        }
        press(RIGHT, "back from help", () -> intValue("state") == 5);
        press(RIGHT, "about", () -> intValue("menuSel") == 5);
        // The about pages reuse state 11, with their text starting at 31.
        press(FIRE, "the about pages", () -> intValue("state") == 11 && intValue("infoTextBase") == 31);
        assertEquals("1.0.0", value("version"));
        press(SOFT2, "back from about", () -> intValue("state") == 5 && intValue("menuAnim") == 0);
        press(RIGHT, "exit", () -> intValue("menuSel") == 6);
        press(FIRE, "the exit question", () -> intValue("menuId") == 4);
        // SOFT1 answers yes to the exit question.
        press(SOFT1, "the end", this::ended);
    }

    @Test
    public void playerMovesJumpsStrikesAndEnemiesHurtAndCanBeBeaten() throws Exception {
        toPlay();
        int x = (Integer) value("player.x");
        hold(RIGHT, 800);
        assertTrue((Integer) value("player.x") > x);
        // The view scrolls to follow the player, so after moving right its x is negative.
        assertTrue("the camera follows", intValue("viewX") < 0);
        key(UP);
        await("a jump", () -> (Integer) value("player.y") < 150 << 8, 2000);
        // The player lands back on the ground at y 160.
        await("landing", () -> (Integer) value("player.y") == 160 << 8, 3000);

        int enemies = intValue("specialCount");
        Object enemy = ((Object[]) value("specialObjects"))[0];
        // Each tap of '5' puts the player 14 units left of the first enemy and clears its flags,
        // until an enemy fewer remains.
        press('5', "an enemy beaten", () -> {
            placePlayer(((Integer) get(enemy, "x") >> 8) - 14);
            set(canvas, "player.flags", 0);
            return intValue("specialCount") < enemies;
        });
        // Strikes use energy, which is kept in params[14] and starts at 50.
        assertTrue("strikes use energy", ((int[]) value("player.params"))[14] < 50);

        placePlayer((Integer) get(((Object[]) value("specialObjects"))[0], "x") >> 8);
        // Standing on the next enemy hurts the player.
        await("hurt", () -> (Integer) value("player.health") < 100, 2000);
        // The bar follows health * 21 / 100, so health 80 gives 1680 / 100 = 16.
        await("the health bar follows", () -> intValue("hpBarOld") == (Integer) value("player.health") * 21 / 100, 2000);
    }

    @Test
    public void hintsScriptsAndACheckpointThatARetryReturnsTo() throws Exception {
        toPlay();
        assertEquals("the skip ran the final sequence", 2, intValue("msgTask"));
        placePlayer(103);
        // x 103 shows hint 3, and moving back to x 60 closes it.
        await("the hint", () -> intValue("msgText") == 3, 2000);
        placePlayer(60);
        await("the hint closes", () -> intValue("msgText") == -1, 2000);

        placePlayer(343);
        // Reaching x 343 stores the checkpoint as 343 << 8.
        await("the checkpoint", () -> intValue("saveX") == 343 << 8, 2000);
        placePlayer(375);
        // x 375 starts the second script, which a 700 ms FIRE skips.
        await("the second script", () -> (Boolean) value("taskActive"), 2000);
        hold(FIRE, 700);
        await("skipped", () -> !(Boolean) value("taskActive"), 3000);

        placePlayer(288);
        // x 288 is in the gap, which raises question kind 1 with an answer pending.
        await("lost in the gap", () -> intValue("msgKind") == 1 && intValue("msgPending") >= 0, 5000);
        // FIRE retries, which returns the player to the stored checkpoint without replaying the
        // opening script.
        press(FIRE, "retry", () -> intValue("msgPending") < 0);
        assertEquals(343 << 8, value("player.x"));
        assertFalse("no opening script again", (Boolean) value("taskActive"));
    }

    @Test
    public void aPlayerBeatenInTheGapReachesNoCheckpointBeyondIt() throws Exception {
        toPlay();
        // From x 266 the walk right falls into the gap before any checkpoint, so the retry starts
        // at x 39.
        placePlayer(266);
        hold(RIGHT, 3000);
        await("lost in the gap", () -> intValue("msgKind") == 1 && intValue("msgPending") >= 0, 5000);
        press(FIRE, "retry", () -> intValue("msgPending") < 0);
        assertEquals("the retry starts at the level's start", 39 << 8, value("player.x"));
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpRestartsAndLeaves() throws Exception {
        toPlay();
        press(SOFT1, "pause", () -> intValue("state") == 9 && intValue("menuId") == 3);
        press(FIRE, "resume", () -> intValue("state") == 8);
        // hiding the program pauses it too
        call(midlet, "pauseApp");
        await("pause on return", () -> intValue("state") == 9, 2000);
        press(DOWN, "options", () -> intValue("menuSel") == 2);
        press(FIRE, "the options menu", () -> intValue("menuId") == 2);
        press(SOFT2, "back", () -> intValue("menuId") == 3);
        press(DOWN, "help", () -> intValue("menuSel") == 3);
        press(FIRE, "help", () -> intValue("state") == 11);
        press(SOFT2, "back", () -> intValue("state") == 9);
        // x 200 is set so that the restart can be seen to return the player to x 39.
        placePlayer(200);
        press(DOWN, "restart", () -> intValue("menuSel") == 4);
        press(FIRE, "restarted", () -> intValue("state") == 8);
        assertEquals(39 << 8, value("player.x"));
        // The restart plays the opening script again, which this hold skips.
        hold(FIRE, 700);
        press(SOFT1, "pause", () -> intValue("state") == 9);
        press(UP, "exit", () -> intValue("menuSel") == 6);
        press(FIRE, "the exit question", () -> intValue("menuId") == 4);
        press(SOFT2, "no", () -> intValue("menuId") == 3);
        press(UP, "main menu", () -> intValue("menuSel") == 5);
        press(FIRE, "the main menu question", () -> intValue("menuId") == 6);
        // SOFT1 answers yes to the main menu question and leaves the pause state.
        press(SOFT1, "yes", () -> intValue("state") != 9);
        await("the main menu", () -> intValue("state") == 5 && intValue("introPhase") == 3, 5000);
    }

    @Test
    public void losingAllHealthOffersRetryAndTheMainMenu() throws Exception {
        toPlay();
        // A hit of 1000 takes all of the player's health.
        call(value("player"), "hit", 1000, 1);
        await("the retry question", () -> intValue("msgKind") == 1 && intValue("msgPending") >= 0, 5000);
        press(FIRE, "retry", () -> intValue("msgPending") < 0 && intValue("state") == 8);
        // The retry restores full health of 100.
        assertEquals(100, value("player.health"));
        hold(FIRE, 700);
        await("the opening script ends", () -> !(Boolean) value("taskActive"), 3000);
        placePlayer(288);
        await("lost again", () -> intValue("msgPending") >= 0, 5000);
        // SOFT2 on the question leaves play for the main menu.
        press(SOFT2, "the main menu", () -> intValue("state") != 8);
        await("the main menu", () -> intValue("state") == 5 && intValue("introPhase") == 3, 5000);
    }

    @Test
    public void theLevelExitAndTheMinuteOfPlayEndTheDemo() throws Exception {
        toPlay();
        // x 615 is the level's exit, which ends the demo.
        placePlayer(615);
        await("the end at the exit", this::ended, 5000);
        // Cleans up the first program before the second start.
        end();
        toPlay();
        set(canvas, "totalTime", 59000L);
        await("the end of the minute", this::ended, 5000);
    }

    @Test
    public void theKeySequenceOnTheMainMenuOpensAllLevels() throws Exception {
        toMenu();
        // Each key of the sequence is held for 150 ms on the main menu.
        for (int code : new int[] {'*', '#', '1', '9', '8', '3', '2', '7', '#'}) {
            hold(code, 150);
        }
        assertEquals(true, value("canSkip"));
        assertEquals(10, value("unlockLevel"));
        // The unlock sets canSkip, unlockLevel 10 and message kind 4, and FIRE on that message
        // ends the demo.
        assertEquals(4, value("msgKind"));
        press(FIRE, "the end after the message", this::ended);
    }
}
