/**
 * The result of a finished game, shown by ResultScreen.
 */
public final class Result {
    public int score;
    public int lines;
    public int fours;       // four-row clears
    public int level;
    public int combo;       // longest combo
    public int rank;
    public boolean newRecord;   // the score is a new record for the mode
}
