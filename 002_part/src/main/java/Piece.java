import javax.microedition.lcdui.Graphics;

/**
 * Active falling piece: position, rotation, ghost, kick offsets.
 */
public final class Piece {
    public Grid grid;
    public PieceKind kind;
    public int x, y;
    public int rotation;
    public int ghostY;

    public Piece(PieceKind kind, Grid grid) {
        this.kind = kind;
        this.grid = grid;
        // Spawn column 4, row 10. Row 10 is drawn at by, since py = by - 10 * blockSize.
        this.x = 4;
        this.y = 10;
        this.rotation = 0;
        updateGhost();
    }

    // render the piece at the given screen position
    public final void draw(Graphics g, int bx, int by, int blockSize) {
        int px = bx + x * blockSize;
        int py = by - 10 * blockSize;

        // The ghost is drawn first so the piece covers it where they overlap.
        if (Prefs.ghost) {
            kind.drawGhost(g, px, py + ghostY * blockSize, rotation);
        }

        kind.draw(g, kind.colour, px, py + y * blockSize, rotation);
    }

    public final void reset() {
        x = 4;
        y = 10;
        rotation = 0;
        updateGhost();
    }

    // move left, returns true if moved
    public final boolean moveLeft() {
        if (fits(-1, 0, rotation)) {
            x--;
            updateGhost();
            return true;
        }
        return false;
    }

    // move right, returns true if moved
    public final boolean moveRight() {
        if (fits(1, 0, rotation)) {
            x++;
            updateGhost();
            return true;
        }
        return false;
    }

    // step to the next rotation, trying the kick offsets
    public final boolean rotateRight() {
        // Rotation cycles through 0..kind.maxRotation inclusive, so with maxRotation = 3 the step
        // from 3 wraps to 0.
        return tryRotate(rotation >= kind.maxRotation ? 0 : rotation + 1);
    }

    // step to the previous rotation, same kick logic
    public final boolean rotateLeft() {
        return tryRotate(rotation <= 0 ? kind.maxRotation : rotation - 1);
    }

    public final boolean tryRotate(int rot) {
        // Tries five kicks, each shifting by the old-rotation offset minus the new-rotation offset
        // for that test. The first that fits wins. If none fits, nothing changes.
        for (int i = 0; i < 5; i++) {
            int ox = kind.kickX(i, rotation);
            int oy = kind.kickY(i, rotation);
            int nx = kind.kickX(i, rot);
            int ny = kind.kickY(i, rot);
            int dx = ox - nx;
            int dy = oy - ny;

            if (fits(dx, dy, rot)) {
                rotation = rot;
                x += dx;
                y += dy;
                updateGhost();
                return true;
            }
        }
        return false;
    }

    // move down one row, returns true if it can still move down afterwards
    public final boolean moveDown(Game engine, boolean awardPoints) {
        // Returns false without moving if the piece can't go down. Otherwise it steps one row,
        // optionally awarding 1 point, and reports whether another step is possible.
        if (!kind.canMoveDown(grid, x, y, rotation)) {
            return false;
        }
        y++;
        if (awardPoints) {
            engine.addPoints(1);
        }
        return kind.canMoveDown(grid, x, y, rotation);
    }

    // instant drop to bottom, 2 points per row
    public final void hardDrop(Game engine) {
        // 2 points per row, so a drop of 5 rows gives 10. The piece is moved but not locked here.
        while (kind.canMoveDown(grid, x, y, rotation)) {
            y++;
            engine.addPoints(2);
        }
    }

    // is the piece at the absolute bottom?
    public final boolean atBottom() {
        return kind.atBottom(grid, x, y, rotation);
    }

    // fits at offset, rotation: -1 = current
    public final boolean fits(int dx, int dy, int rot) {
        int nx = x + dx;
        int ny = y + dy;
        // -1 means the current rotation.
        if (rot == -1) {
            rot = rotation;
        }
        return kind.fits(grid, nx, ny, rot);
    }

    // can the piece still move down?
    public final boolean canMoveDown() {
        return kind.canMoveDown(grid, x, y, rotation);
    }

    // find the lowest Y for the ghost marker
    public final void updateGhost() {
        ghostY = y;
        // ghostY is never above y. Moving down does not refresh it, because it does not change the
        // landing row.
        while (kind.canMoveDown(grid, x, ghostY, rotation)) {
            ghostY++;
        }
    }
}
