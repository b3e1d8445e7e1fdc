/**
 * Log.
 */
public final class Log {
    /**
     * Writes the string and a line break to standard output.
     */
    public static final void print(String s) {
        System.out.println(s);
    }
}
