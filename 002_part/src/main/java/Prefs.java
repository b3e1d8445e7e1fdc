/**
 * Game mode, the records of each mode and the ghost option; saved with the preferences by Settings.
 */
public final class Prefs {
    /** Current game mode, 0..2. */
    public static int mode;

    // mode 0 records: score, lines, 4-line clears, level, combo
    public static int classicScore, classicLines, classicFours, classicLevel, classicCombo;
    // mode 1 records: score, lines, 4-line clears
    public static int sprintScore, sprintLines, sprintFours;
    // mode 2 records: score, rank
    public static int challengeScore, challengeRank;

    /** Ghost piece shown. */
    public static boolean ghost = true;
}
