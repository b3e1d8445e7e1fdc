import javax.microedition.lcdui.Graphics;

/**
 * Piece kind: its four cells in each rotation, its colour and the offsets of the five rotation
 * tests. Cells are relative to the rotation centre (the piece's x, y), with y pointing down.
 */
public final class PieceKind {
    // Block size in pixels. Piece does not pass its blockSize to the draw methods, so both use this.
    public static final int SIZE = 7;

    // The seven kinds, built while the game screen loads.
    public static final PieceKind[] kinds = new PieceKind[7];

    // Rotation 0 of the kinds I, O, T, S, Z, J, L as x, y pairs.
    private static final int[][] CELLS = {
        {-1, 0, 0, 0, 1, 0, 2, 0},
        {0, -1, 1, -1, 0, 0, 1, 0},
        {-1, 0, 0, 0, 1, 0, 0, -1},
        {-1, 0, 0, 0, 0, -1, 1, -1},
        {-1, -1, 0, -1, 0, 0, 1, 0},
        {-1, -1, -1, 0, 0, 0, 1, 0},
        {1, -1, -1, 0, 0, 0, 1, 0}};
    private static final int[] COLOURS = {
        0x00d0d0, 0xd0d000, 0xa000d0, 0x00c000, 0xd00000, 0x2040ff, 0xff8000};

    // Offsets of the five tests for rotations 0, 1 (right), 2 and 3 (left), as x, y pairs with y
    // pointing down. A rotation shifts the piece by the old rotation's offset minus the new one's.
    private static final int[][] OFFSETS_I = {
        {0, 0, -1, 0, 2, 0, -1, 0, 2, 0},
        {-1, 0, 0, 0, 0, 0, 0, -1, 0, 2},
        {-1, -1, 1, -1, -2, -1, 1, 0, -2, 0},
        {0, -1, 0, -1, 0, -1, 0, 1, 0, -2}};
    private static final int[][] OFFSETS = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 0, 1, 1, 0, -2, 1, -2},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, -1, 0, -1, 1, 0, -2, -1, -2}};

    public int colour;
    public int maxRotation;     // highest rotation index: 0 for the square, which does not turn
    private final int[][] cells = new int[4][];
    private final int[][] offsets;

    public PieceKind(int kind) {
        colour = COLOURS[kind];
        maxRotation = kind == 1 ? 0 : 3;
        offsets = kind == 0 ? OFFSETS_I : OFFSETS;
        cells[0] = CELLS[kind];
        // Each rotation turns the previous one a quarter clockwise: (x, y) becomes (-y, x).
        for (int rot = 1; rot < 4; rot++) {
            cells[rot] = new int[8];
            for (int i = 0; i < 8; i += 2) {
                cells[rot][i] = -cells[rot - 1][i + 1];
                cells[rot][i + 1] = cells[rot - 1][i];
            }
        }
    }

    // the ghost: outlines where the piece will land
    public final void drawGhost(Graphics g, int px, int py, int rot) {
        g.setColor(colour);
        for (int i = 0; i < 8; i += 2) {
            g.drawRect(px + cells[rot][i] * SIZE, py + cells[rot][i + 1] * SIZE, SIZE - 2, SIZE - 2);
        }
    }

    public final void draw(Graphics g, int colour, int px, int py, int rot) {
        for (int i = 0; i < 8; i += 2) {
            block(g, colour, px + cells[rot][i] * SIZE, py + cells[rot][i + 1] * SIZE);
        }
    }

    public static void block(Graphics g, int colour, int x, int y) {
        g.setColor(colour);
        g.fillRect(x, y, SIZE - 1, SIZE - 1);
    }

    // kick offset x of a test at a rotation
    public final int kickX(int test, int rot) {
        return offsets[rot][test * 2];
    }

    // kick offset y of a test at a rotation
    public final int kickY(int test, int rot) {
        return offsets[rot][test * 2 + 1];
    }

    // fits at (x, y)
    public final boolean fits(Grid grid, int x, int y, int rot) {
        for (int i = 0; i < 8; i += 2) {
            if (grid.blocked(x + cells[rot][i], y + cells[rot][i + 1])) {
                return false;
            }
        }
        return true;
    }

    // can move down one row
    public final boolean canMoveDown(Grid grid, int x, int y, int rot) {
        return fits(grid, x, y + 1, rot);
    }

    // at the bottom: cannot move down
    public final boolean atBottom(Grid grid, int x, int y, int rot) {
        return !canMoveDown(grid, x, y, rot);
    }

    // writes the piece's cells into the grid
    public final void lock(Grid grid, int x, int y, int rot) {
        for (int i = 0; i < 8; i += 2) {
            grid.set(x + cells[rot][i], y + cells[rot][i + 1], colour);
        }
    }
}
