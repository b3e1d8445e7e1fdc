package game;

import static org.junit.Assert.*;
import static support.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class DemoTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    MIDlet m;
    Class<?> canvas;

    // the game's thread runs until its loop sees state 0, so it is ended before the program
    @After
    public void end() throws Exception {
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
        m = start();
        set(type("SellaNia.cMIDlet"), "musicOn", sound);
        call(m, "saveSlot1");
        canvas = type("game.GameCanvas");
        // MicroEmulator sets the demo's canvas current asynchronously; keys go to the current one
        await("the demo's canvas", () -> current() != null && current().getClass() == canvas, 5000);
    }

    // to the main menu, the splash pages cut short
    void toMenu() throws Exception {
        startDemo(false);
        await("the main menu", () -> {
            set(canvas, "frameCounter", 1000);
            return i("state") == 5 && i("introPhase") == 3;
        }, 15000);
    }

    // from the main menu into play, the opening script skipped
    void toPlay() throws Exception {
        toMenu();
        press(FIRE, "the title card", () -> i("state") == 7);
        press(FIRE, "play", () -> i("state") == 8);
        hold(FIRE, 700);
        await("the opening script ends", () -> !(Boolean) g("taskActive"), 3000);
    }

    Object g(String path) throws Exception {
        return get(canvas, path);
    }

    int i(String path) throws Exception {
        return (Integer) g(path);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a key held for ms, once the game takes keys again; the program may end meanwhile
    void hold(int code, long ms) throws Exception {
        await("keys taken", () -> i("keyLock") == 0, 2000);
        display().keyPressed(code);
        Thread.sleep(ms);
        if (display() != null) {
            display().keyReleased(code);
        }
        Thread.sleep(100);
    }

    // taps the key until the condition holds (keys are locked for a few frames after changes)
    void press(int code, String what, Check done) throws Exception {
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
        return (Boolean) get(m, "destroyed");
    }

    @Test
    public void startsWithLogoAndCreditsThenTheTitleAndMenuWithTheLaunchersSound() throws Exception {
        startDemo(true);
        await("the logo", () -> i("state") == 1, 3000);
        await("the credits", () -> i("state") == 2, 6000);
        await("the main menu", () -> i("state") == 5 && i("introPhase") == 3, 20000);
        assertEquals(true, g("soundEnabled"));
        // the menu's background script runs and has its walker
        assertTrue((Boolean) g("taskActive"));
        assertNotNull(((Object[]) g("taskSprites"))[0]);
    }

    @Test
    public void mainMenuBrowsesSetsOptionsShowsHelpAndAboutAndExits() throws Exception {
        toMenu();
        assertEquals(2, i("menuSel"));
        press(RIGHT, "options", () -> i("menuSel") == 3);
        press(FIRE, "the options menu", () -> i("menuId") == 2);
        press(FIRE, "sound on", () -> (Boolean) g("soundEnabled"));
        press(DOWN, "the hints item", () -> i("menuSel") == 2);
        press(FIRE, "hints off", () -> !(Boolean) g("hintsEnabled"));
        press(SOFT2, "back", () -> i("menuId") == 0 && i("menuAnim") == 0);
        press(RIGHT, "help", () -> i("menuSel") == 4);
        press(FIRE, "the help pages", () -> i("state") == 11);
        for (int page = 1; page < 5; page++) {
            final int next = page;
            press(RIGHT, "help page " + page, () -> i("menuIndex") == next);
        }
        press(RIGHT, "back from help", () -> i("state") == 5);
        press(RIGHT, "about", () -> i("menuSel") == 5);
        press(FIRE, "the about pages", () -> i("state") == 11 && i("infoTextBase") == 31);
        assertEquals("1.0.0", g("version"));
        press(SOFT2, "back from about", () -> i("state") == 5 && i("menuAnim") == 0);
        press(RIGHT, "exit", () -> i("menuSel") == 6);
        press(FIRE, "the exit question", () -> i("menuId") == 4);
        press(SOFT1, "the end", this::ended);
    }

    @Test
    public void playerMovesJumpsStrikesAndEnemiesHurtAndCanBeBeaten() throws Exception {
        toPlay();
        int x = (Integer) g("player.x");
        hold(RIGHT, 800);
        assertTrue((Integer) g("player.x") > x);
        assertTrue("the camera follows", i("viewX") < 0);
        key(UP);
        await("a jump", () -> (Integer) g("player.y") < 150 << 8, 2000);
        await("landing", () -> (Integer) g("player.y") == 160 << 8, 3000);

        int enemies = i("specialCount");
        Object enemy = ((Object[]) g("specialObjects"))[0];
        press('5', "an enemy beaten", () -> {
            placePlayer(((Integer) get(enemy, "x") >> 8) - 14);
            set(canvas, "player.flags", 0);
            return i("specialCount") < enemies;
        });
        assertTrue("strikes use energy", ((int[]) g("player.params"))[14] < 50);

        placePlayer((Integer) get(((Object[]) g("specialObjects"))[0], "x") >> 8);
        await("hurt", () -> (Integer) g("player.health") < 100, 2000);
        await("the health bar follows", () -> i("hpBarOld") == (Integer) g("player.health") * 21 / 100, 2000);
    }

    @Test
    public void hintsScriptsAndACheckpointThatARetryReturnsTo() throws Exception {
        toPlay();
        assertEquals("the skip ran the final sequence", 2, i("msgTask"));
        placePlayer(103);
        await("the hint", () -> i("msgText") == 3, 2000);
        placePlayer(60);
        await("the hint closes", () -> i("msgText") == -1, 2000);

        placePlayer(343);
        await("the checkpoint", () -> i("saveX") == 343 << 8, 2000);
        placePlayer(375);
        await("the second script", () -> (Boolean) g("taskActive"), 2000);
        hold(FIRE, 700);
        await("skipped", () -> !(Boolean) g("taskActive"), 3000);

        placePlayer(288);
        await("lost in the gap", () -> i("msgKind") == 1 && i("msgPending") >= 0, 5000);
        press(FIRE, "retry", () -> i("msgPending") < 0);
        assertEquals(343 << 8, g("player.x"));
        assertFalse("no opening script again", (Boolean) g("taskActive"));
    }

    @Test
    public void aPlayerBeatenInTheGapReachesNoCheckpointBeyondIt() throws Exception {
        toPlay();
        placePlayer(266);
        hold(RIGHT, 3000);
        await("lost in the gap", () -> i("msgKind") == 1 && i("msgPending") >= 0, 5000);
        press(FIRE, "retry", () -> i("msgPending") < 0);
        assertEquals("the retry starts at the level's start", 39 << 8, g("player.x"));
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpRestartsAndLeaves() throws Exception {
        toPlay();
        press(SOFT1, "pause", () -> i("state") == 9 && i("menuId") == 3);
        press(FIRE, "resume", () -> i("state") == 8);
        // hiding the program pauses it too
        call(m, "pauseApp");
        await("pause on return", () -> i("state") == 9, 2000);
        press(DOWN, "options", () -> i("menuSel") == 2);
        press(FIRE, "the options menu", () -> i("menuId") == 2);
        press(SOFT2, "back", () -> i("menuId") == 3);
        press(DOWN, "help", () -> i("menuSel") == 3);
        press(FIRE, "help", () -> i("state") == 11);
        press(SOFT2, "back", () -> i("state") == 9);
        placePlayer(200);
        press(DOWN, "restart", () -> i("menuSel") == 4);
        press(FIRE, "restarted", () -> i("state") == 8);
        assertEquals(39 << 8, g("player.x"));
        hold(FIRE, 700);
        press(SOFT1, "pause", () -> i("state") == 9);
        press(UP, "exit", () -> i("menuSel") == 6);
        press(FIRE, "the exit question", () -> i("menuId") == 4);
        press(SOFT2, "no", () -> i("menuId") == 3);
        press(UP, "main menu", () -> i("menuSel") == 5);
        press(FIRE, "the main menu question", () -> i("menuId") == 6);
        press(SOFT1, "yes", () -> i("state") != 9);
        await("the main menu", () -> i("state") == 5 && i("introPhase") == 3, 5000);
    }

    @Test
    public void losingAllHealthOffersRetryAndTheMainMenu() throws Exception {
        toPlay();
        call(g("player"), "hit", 1000, 1);
        await("the retry question", () -> i("msgKind") == 1 && i("msgPending") >= 0, 5000);
        press(FIRE, "retry", () -> i("msgPending") < 0 && i("state") == 8);
        assertEquals(100, g("player.health"));
        hold(FIRE, 700);
        await("the opening script ends", () -> !(Boolean) g("taskActive"), 3000);
        placePlayer(288);
        await("lost again", () -> i("msgPending") >= 0, 5000);
        press(SOFT2, "the main menu", () -> i("state") != 8);
        await("the main menu", () -> i("state") == 5 && i("introPhase") == 3, 5000);
    }

    @Test
    public void theLevelExitAndTheMinuteOfPlayEndTheDemo() throws Exception {
        toPlay();
        placePlayer(615);
        await("the end at the exit", this::ended, 5000);
        end();
        toPlay();
        set(canvas, "totalTime", 59000L);
        await("the end of the minute", this::ended, 5000);
    }

    @Test
    public void theKeySequenceOnTheMainMenuOpensAllLevels() throws Exception {
        toMenu();
        for (int code : new int[] {'*', '#', '1', '9', '8', '3', '2', '7', '#'}) {
            hold(code, 150);
        }
        assertEquals(true, g("canSkip"));
        assertEquals(10, g("unlockLevel"));
        assertEquals(4, g("msgKind"));
        press(FIRE, "the end after the message", this::ended);
    }
}
