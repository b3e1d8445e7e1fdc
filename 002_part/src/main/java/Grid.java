import javax.microedition.lcdui.Graphics;

/**
 * The well: 10 columns by 30 rows of colours, 0 for empty. Rows 0-9 are hidden above the 20
 * visible rows, so a piece spawned at row 10 starts at the top of the view.
 */
public final class Grid {
    public static final int WIDTH = 10;
    public static final int HEIGHT = 30;
    public static final int HIDDEN = 10;

    public final int[][] cells = new int[HEIGHT][WIDTH];

    // walls and floor are blocked; above the top is open
    public final boolean blocked(int x, int y) {
        if (x < 0 || x >= WIDTH || y >= HEIGHT) {
            return true;
        }
        return y >= 0 && cells[y][x] != 0;
    }

    public final void set(int x, int y, int colour) {
        if (y >= 0) {
            cells[y][x] = colour;
        }
    }

    // removes the full rows, moving the rows above down; returns how many were removed
    public final int clearRows() {
        int cleared = 0;
        for (int y = HEIGHT - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < WIDTH && full; x++) {
                full = cells[y][x] != 0;
            }
            if (full) {
                cleared++;
                for (int above = y; above > 0; above--) {
                    cells[above] = cells[above - 1];
                }
                cells[0] = new int[WIDTH];
                y++;
            }
        }
        return cleared;
    }

    // draws the visible rows with row HIDDEN at (bx, by)
    public final void draw(Graphics g, int bx, int by) {
        for (int y = HIDDEN; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (cells[y][x] != 0) {
                    PieceKind.block(g, cells[y][x], bx + x * PieceKind.SIZE,
                            by + (y - HIDDEN) * PieceKind.SIZE);
                }
            }
        }
    }
}
