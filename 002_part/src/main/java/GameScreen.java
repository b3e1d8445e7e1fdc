/*
 * Runs one game and then hands its result on. enter clears the engine. activate builds the seven
 * piece kinds while stepping the load bar, then creates the Game for the current mode. shown and
 * leave start and stop the timer. Timer ticks and key actions both change the same Game under its
 * lock, and each then calls changed, which repaints or, once the run is over, replaces this screen
 * with "result".
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen (under the key MainMenu starts): loads the piece kinds under the progress bar, runs
 * Game on the timer's ticks and the keys, and hands the result to ResultScreen when the run ends.
 */
public final class GameScreen extends Screen {
    // the well's top-left corner on the 128x160 screen: grid row Grid.HIDDEN is drawn at WELL_Y
    public static final int WELL_X = 4, WELL_Y = 14;
    /**
     * Null from enter until activate; paint draws only the background while it is null.
     */
    public Game engine;
    public boolean paused;
    public boolean ended;

    public final void enter(Object data) {
        super.hasBackground = true;
        // Clearing the engine here makes the next activate start a fresh run.
        engine = null;
        paused = false;
        ended = false;
    }

    public final void activate() {
        // activate also runs when the screen is uncovered by back, so a run already under way is
        // kept.
        if (engine == null) {
            // The kinds must exist before the Game is built, because its constructor already draws
            // the next kind and spawns a piece from PieceKind.kinds.
            for (int i = 0; i < 7; i++) {
                PieceKind.kinds[i] = new PieceKind(i);
                bluelava.stepBar();
            }
            engine = new Game(Prefs.mode, new Random());
        }
        // Keys stay dead while the bar shows.
        bluelava.stopBar();
    }

    public final void shown() {
        bluelava.startTimer();
    }

    public final void leave() {
        bluelava.stopTimer();
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final boolean tick() {
        if (!paused && engine != null) {
            // Ticks and key events both change the engine, so both hold its lock while they do.
            synchronized (engine) {
                engine.tick();
            }
            changed();
        }
        return true;
    }

    public final boolean keyPressed(int action) {
        key(action, false);
        return true;
    }

    public final boolean keyRepeated(int action) {
        key(action, true);
        return true;
    }

    private void key(int action, boolean repeat) {
        if (paused || engine == null || engine.over) {
            return;
        }
        synchronized (engine) {
            Piece piece = engine.piece;
            switch (action) {
                case 3: case 14:
                    piece.moveLeft();
                    break;
                case 4: case 16:
                    piece.moveRight();
                    break;
                // The true argument marks a soft drop made by the player, as opposed to the tick's
                // gravity step.
                case 2: case 18:
                    piece.moveDown(engine, true);
                    break;
                case 1: case 12: case 13:
                    // Rotations and the hard drop ignore repeats, so holding the key turns or
                    // drops the piece only once.
                    if (!repeat) piece.rotateRight();
                    break;
                case 11: case 17:
                    if (!repeat) piece.rotateLeft();
                    break;
                case 5: case 15:
                    if (!repeat) engine.hardDrop();
                    break;
                default:
                    // Other actions change nothing, so no repaint is needed.
                    return;
            }
        }
        changed();
    }

    // repaints, or once the run is over shows its result from the event thread
    private void changed() {
        if (!engine.over) {
            bluelava.repaint();
        } else if (!ended) {
            // ended makes the hand-off happen once, even though later ticks keep calling changed
            // on the finished game.
            ended = true;
            final Result result = engine.result;
            // The replace is queued to run on the display's event thread and not on the timer or
            // key path.
            Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
                public void run() {
                    bluelava.replace("result", result);
                }
            });
        }
    }

    public final void drawBackground(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x8080c0);
        // The border sits 2 pixels outside the well, which is 10 columns by 20 visible rows of
        // 7-pixel blocks, 70 by 140 pixels.
        g.drawRect(WELL_X - 2, WELL_Y - 2, Grid.WIDTH * PieceKind.SIZE + 2,
                (Grid.HEIGHT - Grid.HIDDEN) * PieceKind.SIZE + 2);
        TextStyle.ENTRY.draw(g, Text.strings[Text.SCORE], 102, 40, 1);
        TextStyle.ENTRY.draw(g, Text.strings[Text.LINES], 102, 68, 1);
        // In mode 2 the third value is the time left rather than the level.
        TextStyle.ENTRY.draw(g, Text.strings[Prefs.mode == 2 ? Text.TIME : Text.LEVEL], 102, 96, 1);
    }

    public final void paint(Graphics g, boolean full) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        Game game = engine;
        if (game == null) {
            return;
        }
        game.grid.draw(g, WELL_X, WELL_Y);
        game.piece.draw(g, WELL_X, WELL_Y, PieceKind.SIZE);
        // The next kind is shown in its rotation 0 and its own colour beside the well.
        game.next.draw(g, game.next.colour, 98, 20, 0);
        TextStyle.ENTRY.draw(g, String.valueOf(game.score), 102, 50, 1);
        String lines = String.valueOf(game.lines);
        if (game.mode == 1) {
            lines += "/" + Game.GOAL_LINES;
        }
        TextStyle.ENTRY.draw(g, lines, 102, 78, 1);
        String third = String.valueOf(game.level);
        if (game.mode == 2) {
            // Ticks are 200 ms, so 5 make a second; after 100 ticks, (600 - 100) / 5 = 500
            // seconds... e.g. 500 / 5 = 100 s, giving "1:" then 4 then 0, "1:40".
            int seconds = (Game.TIME_TICKS - game.ticks) / 5;
            third = seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10;
        }
        TextStyle.ENTRY.draw(g, third, 102, 106, 1);
    }
}
