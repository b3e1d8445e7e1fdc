/**
 * The result of a finished game, shown by ResultScreen.
 */
public final class ax {
    public int a;           // score
    public int b;           // lines
    public int c;           // four-row clears
    public int d;           // level
    public int e;           // longest combo
    public int f;           // rank
    public boolean a_2;     // the score is a new record for the mode
}
