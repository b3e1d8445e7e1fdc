/**
 * String table: q.a[index], one named index for each text. Indices 0..39 belong to the menus and
 * the screens around them, 40..63 to the game.
 */
public final class q {
    // game modes (menu subtitle)
    public static final int h = 0, j = 1, l = 2;
    // main menu entries, the loading label
    public static final int n = 3, H = 4, R = 5, o = 6, p = 7, q = 8, r = 9, E = 10, I = 11, s = 12;
    public static final int t = 13;
    // promo screen lines, its Back softkey
    public static final int K = 14, L = 15, M = 16, J = 17;
    // result panel: new-record title, key prompt, value labels
    public static final int B = 18, C = 19;
    public static final int u = 20, v = 21, w = 22, x = 23, y = 24, z = 25;
    // help lines; options: ghost, sound, on, off; about: version; exit: question, yes, no
    public static final int b = 26, c = 27, d = 28, e = 29, f = 30, g = 31;
    public static final int N = 32, O = 33, P = 34, Q = 35, V = 36, X = 37, Y = 38, Z = 39;
    // game: mode descriptions (game select), time left (mode 2)
    public static final int i = 40, k = 41, m = 42, T = 43;

    public static final String[] a = new String[64];

    static {
        a[h] = "Classic";
        a[j] = "Sprint";
        a[l] = "Challenge";
        a[n] = "Play";
        a[H] = "Buy";
        a[R] = "Play demo";
        a[o] = "Game mode";
        a[p] = "Records";
        a[q] = "Help";
        a[r] = "Options";
        a[E] = "About";
        a[I] = "More games";
        a[s] = "Exit";
        a[t] = "Loading...";
        a[K] = "Viewing records";
        a[L] = "is for the full";
        a[M] = "version only.";
        a[J] = "Back";
        a[B] = "NEW RECORD";
        a[C] = "Press a key";
        a[u] = "Score";
        a[v] = "Lines";
        a[w] = "4-line clears";
        a[x] = "Level";
        a[y] = "Combo";
        a[z] = "Rank";
        a[b] = "Left/4, Right/6: move";
        a[c] = "Up/2/3, 1/7: turn";
        a[d] = "Down/8: drop faster";
        a[e] = "Fire/5: drop at once";
        a[f] = "Full rows clear. The";
        a[g] = "game ends at the top.";
        a[N] = "Ghost piece";
        a[O] = "Sound";
        a[P] = "On";
        a[Q] = "Off";
        a[V] = "Version";
        a[X] = "Exit the game?";
        a[Y] = "Yes";
        a[Z] = "No";
        a[i] = "Endless, speeds up";
        a[k] = "Clear 40 lines";
        a[m] = "Two minutes, ranked";
        a[T] = "Time";
    }
}
