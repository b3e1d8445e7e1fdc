/**
 * Game mode, the records of each mode and the ghost option; saved with the preferences by ba.
 */
public final class az {
    /** Current game mode, 0..2. */
    public static int a_3;

    // mode 0 records: score, lines, 4-line clears, level, combo
    public static int a_4, b_2, e, c, d;
    // mode 1 records: score, lines, 4-line clears
    public static int f, g, h;
    // mode 2 records: score, rank
    public static int i, j;

    /** Ghost piece shown. */
    public static boolean c_2 = true;
}
