import java.util.Random;

/**
 * Game rules for the mode Prefs.mode: the well, the falling piece and the next kind, gravity by
 * level on the 200 ms tick, locking, row clears, score and the counts the result panel shows.
 * Mode 0 is endless with the level rising every 10 lines; mode 1 keeps level 1 and ends at
 * GOAL_LINES lines; mode 2 lasts TIME_TICKS ticks and ranks the score.
 */
public final class Game {
    public static final int GOAL_LINES = 40;
    public static final int TIME_TICKS = 600;   // two minutes of 200 ms ticks
    private static final int[] LINE_POINTS = {0, 100, 300, 500, 800};

    public final int mode;
    public final Grid grid = new Grid();
    public Piece piece;
    public PieceKind next;
    public int score, lines, fours, level = 1, combo, maxCombo, rank;
    public int ticks;
    public int gravity;     // tenths of a row gathered by the ticks
    public boolean backToBack;
    public boolean over;
    public Result result;

    private final Random random;
    private final int[] bag = new int[7];
    private int bagLeft;

    public Game(int mode, Random random) {
        this.mode = mode;
        this.random = random;
        next = draw();
        spawn();
        Sound.play("gamestart");
    }

    // points from soft and hard drops
    public final void addPoints(int points) {
        score += points;
    }

    // the kinds come in shuffled bags of all seven
    private PieceKind draw() {
        if (bagLeft == 0) {
            for (int i = 0; i < 7; i++) {
                bag[i] = i;
            }
            bagLeft = 7;
        }
        int i = random.nextInt(bagLeft);
        int kind = bag[i];
        bag[i] = bag[--bagLeft];
        return PieceKind.kinds[kind];
    }

    private void spawn() {
        piece = new Piece(next, grid);
        next = draw();
        if (!piece.fits(0, 0, -1)) {
            end();
        }
    }

    // one 200 ms tick: the clock of mode 2 and gravity, 2 tenths of a row per level
    public final void tick() {
        if (over) {
            return;
        }
        ticks++;
        if (mode == 2 && ticks >= TIME_TICKS) {
            end();
            return;
        }
        gravity += 2 * level;
        while (gravity >= 10) {
            gravity -= 10;
            // A piece that could not move on the last step locks; one that has just landed gets
            // the time of another step to slide.
            if (piece.atBottom()) {
                gravity = 0;
                lock();
            } else if (!piece.moveDown(this, false)) {
                gravity = 0;
            }
        }
    }

    public final void hardDrop() {
        piece.hardDrop(this);
        lock();
    }

    public final void lock() {
        piece.kind.lock(grid, piece.x, piece.y, piece.rotation);
        int cleared = grid.clearRows();
        if (cleared == 0) {
            combo = 0;
            Sound.play("lock");
        } else {
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            int points = LINE_POINTS[cleared] * level;
            if (cleared == 4) {
                fours++;
                Sound.play(backToBack ? "tetrisx2" : "tetris");
                if (backToBack) {
                    points += points / 2;
                }
                backToBack = true;
            } else {
                Sound.play("clear");
                backToBack = false;
            }
            score += points + 50 * (combo - 1) * level;
            lines += cleared;
            if (mode != 1 && level < 1 + lines / 10) {
                level = 1 + lines / 10;
                Sound.play("levelup");
            }
            if (mode == 1 && lines >= GOAL_LINES) {
                end();
                return;
            }
        }
        spawn();
    }

    // ends the run: rank, result, the mode's records (kept when the score beats them), saved
    private void end() {
        over = true;
        Sound.play("gameover");
        while (rank < 9 && score >= 500 * (rank + 1) * (rank + 2)) {
            rank++;
        }
        result = new Result();
        result.score = score;
        result.lines = lines;
        result.fours = fours;
        result.level = level;
        result.combo = maxCombo;
        result.rank = rank;
        if (mode == 0 && score > Prefs.classicScore) {
            Prefs.classicScore = score;
            Prefs.classicLines = lines;
            Prefs.classicFours = fours;
            Prefs.classicLevel = level;
            Prefs.classicCombo = maxCombo;
            result.newRecord = true;
        } else if (mode == 1 && score > Prefs.sprintScore) {
            Prefs.sprintScore = score;
            Prefs.sprintLines = lines;
            Prefs.sprintFours = fours;
            result.newRecord = true;
        } else if (mode == 2 && score > Prefs.challengeScore) {
            Prefs.challengeScore = score;
            Prefs.challengeRank = rank;
            result.newRecord = true;
        }
        bluelava.savePrefs();
    }
}
