import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts at the main menu in mode 0 with the ghost on, since other tests change
        // these static preferences.
        Harness.start();
        Prefs.mode = 0;
        Prefs.ghost = true;
    }

    // the game screen on top, paused so the timer's ticks do not move the piece
    private static GameScreen game() throws Exception {
        Harness.run(() -> bluelava.replace("tetris", null));
        GameScreen game = (GameScreen) bluelava.topScreen();
        game.paused = true;
        return game;
    }

    private static Game engine(int mode) {
        // upright() reads PieceKind.kinds[0], so the shared table is filled before the Game is
        // built; seed 1 keeps the piece order the same on each run.
        for (int i = 0; i < 7; i++) {
            PieceKind.kinds[i] = new PieceKind(i);
        }
        return new Game(mode, new Random(1));
    }

    // fills rows from..29 except the column hole
    private static void fill(Grid grid, int from, int hole) {
        for (int y = from; y < Grid.HEIGHT; y++) {
            for (int x = 0; x < Grid.WIDTH; x++) {
                grid.cells[y][x] = x == hole ? 0 : 1;
            }
        }
    }

    // a standing I over column 0
    private static void upright(Game e) {
        e.piece = new Piece(PieceKind.kinds[0], e.grid);
        e.piece.rotateRight();
        while (e.piece.moveLeft()) {
        }
    }

    @Test
    public void playFromMenu() throws Exception {
        for (int i = 0; i < 9; i++) {
            Harness.key(-1);
        }
        Harness.key(-2);
        Harness.key(-5);
        GameScreen game = (GameScreen) bluelava.topScreen();
        assertFalse(bluelava.showBar);
        game.paused = false;
        int x = game.engine.piece.x;
        Harness.key(-3);
        assertEquals(x - 1, game.engine.piece.x);
    }

    @Test
    public void movesAndRotationKicks() {
        Grid grid = new Grid();
        Piece t = new Piece(new PieceKind(2), grid);
        assertTrue(t.moveLeft() && t.moveLeft() && t.moveLeft());
        assertFalse(t.moveLeft());
        assertTrue(t.rotateRight());
        assertTrue(t.moveLeft());
        assertEquals(0, t.x);
        // turning back flat at the wall needs the second test's shift right
        assertTrue(t.rotateLeft());
        assertEquals(0, t.rotation);
        assertEquals(1, t.x);
        assertTrue(t.rotateLeft());
        assertEquals(3, t.rotation);
        grid.cells[t.y][t.x + 1] = 1;
        assertFalse(t.moveRight());
        // a flat I on the floor stands up through the fifth test
        Piece i = new Piece(new PieceKind(0), grid);
        i.hardDrop(engine(0));
        assertTrue(i.rotateRight());
        assertEquals(6, i.x);
        assertEquals(Grid.HEIGHT - 3, i.y);
    }

    @Test
    public void dropsGravityAndLock() {
        Game e = engine(0);
        Piece piece = e.piece;
        piece.moveDown(e, true);
        assertEquals(1, e.score);
        int y = piece.y;
        for (int i = 0; i < 5; i++) {
            e.tick();
        }
        assertEquals(y + 1, piece.y);
        int rows = piece.ghostY - piece.y;
        e.hardDrop();
        // A hard drop adds two per row on top of the soft drop's point: with 20 rows the score
        // becomes 1 + 40 = 41.
        assertEquals(1 + 2 * rows, e.score);
        assertNotSame(piece, e.piece);
        // gravity locks a piece that can go no further
        e.piece.hardDrop(e);
        // Piece.hardDrop only lands the piece; the lock, and with it a new piece, must come from
        // ticks within ten.
        Piece landed = e.piece;
        for (int i = 0; i < 10 && e.piece == landed; i++) {
            e.tick();
        }
        assertNotSame(landed, e.piece);
    }

    @Test
    public void ghostShowsWhileOn() throws Exception {
        GameScreen game = game();
        int colour = game.engine.piece.kind.colour;
        // Rows 140 to 154 lie near the floor, where the ghost of the newly spawned, paused piece
        // is drawn; screen() repaints, so the option counts at once.
        assertTrue(Harness.count(Harness.screen(), colour, 140, 155) > 0);
        Prefs.ghost = false;
        assertEquals(0, Harness.count(Harness.screen(), colour, 140, 155));
    }

    @Test
    public void clearsScoreAndCounts() {
        Game e = engine(0);
        e.lines = 8;
        fill(e.grid, 26, 0);
        upright(e);
        int drop = e.piece.ghostY - e.piece.y;
        e.hardDrop();
        assertEquals(12, e.lines);
        assertEquals(1, e.fours);
        assertEquals(2, e.level);
        assertEquals(2 * drop + 800, e.score);
        assertEquals(0, e.grid.cells[Grid.HEIGHT - 1][1]);
        // a second clear in a row: combo, and back to back for four rows
        fill(e.grid, 26, 0);
        upright(e);
        e.score = 0;
        // With y set to ghostY and lock() called directly no drop points are added, so the score
        // is the clear alone: 800 * 2 * 3 / 2 + 50 * 2 = 2500.
        e.piece.y = e.piece.ghostY;
        e.lock();
        assertEquals(2, e.maxCombo);
        assertEquals(800 * 2 * 3 / 2 + 50 * 2, e.score);
    }

    @Test
    public void gameOverShowsResultAndSavesRecord() throws Exception {
        GameScreen game = game();
        Prefs.classicScore = 0;
        // Rows 10 to 29 are full except column 9, leaving so little room that the game must end
        // after the key.
        fill(game.engine.grid, 10, 9);
        game.engine.score = 500;
        Harness.run(() -> { game.paused = false; game.keyPressed(5); });
        // An empty run lets event-thread work queued during the first one finish before the top
        // screen is read.
        Harness.run(() -> { });
        ResultScreen result = (ResultScreen) bluelava.topScreen();
        assertEquals(500, result.score);
        assertEquals(Text.strings[Text.NEW_RECORD], result.title);
        Prefs.classicScore = 0;
        // The record is zeroed in memory and then read back, so 500 must come from the saved
        // preferences.
        bluelava.loadPrefs();
        assertEquals(500, Prefs.classicScore);
        Thread.sleep(1600);
        Harness.key(-5);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
    }

    @Test
    public void selectModeAndModeRules() throws Exception {
        Harness.run(() -> bluelava.show("gameselect", null));
        Harness.key(-2);
        Harness.key(-5);
        assertEquals(1, Prefs.mode);
        assertTrue(bluelava.topScreen() instanceof MainMenu);
        // mode 1 keeps level 1 and ends at 40 lines
        Game e = engine(1);
        e.lines = 39;
        fill(e.grid, 29, 0);
        upright(e);
        e.hardDrop();
        assertTrue(e.over);
        assertEquals(1, e.level);
        // mode 2 ends when its time is up and ranks the score
        e = engine(2);
        e.score = 3000;
        for (int i = 0; i < Game.TIME_TICKS && !e.over; i++) {
            // Holding the piece at row 10 keeps it from landing, so only the time limit can end
            // the game, after exactly TIME_TICKS ticks; a score of 3000 ranks 2.
            e.piece.y = 10;
            e.tick();
        }
        assertTrue(e.over);
        assertEquals(Game.TIME_TICKS, e.ticks);
        assertEquals(2, e.result.rank);
    }

    @Test
    public void hidingPausesTheGame() throws Exception {
        GameScreen game = game();
        game.paused = false;
        Harness.call("hideNotify");
        int y = game.engine.piece.y;
        // While hidden, 1.2 seconds pass with no tick and no fall; after showNotify the tick count
        // grows again.
        int ticks = game.engine.ticks;
        Thread.sleep(1200);
        assertEquals(y, game.engine.piece.y);
        assertEquals(ticks, game.engine.ticks);
        Harness.call("showNotify");
        Thread.sleep(1200);
        assertTrue(game.engine.ticks > ticks);
    }
}
