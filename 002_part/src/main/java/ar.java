/**
 * Log.
 */
public final class ar {
    public static final void a(String s) {
        System.out.println(s);
    }
}
