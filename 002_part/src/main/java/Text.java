/**
 * String table: Text.strings[index], one named index for each text. Indices 0..39 belong to the
 * menus and the screens around them, 40..63 to the game.
 */
public final class Text {
    // game modes (menu subtitle)
    public static final int CLASSIC = 0, SPRINT = 1, CHALLENGE = 2;
    // main menu entries, the loading label
    public static final int PLAY = 3, BUY = 4, PLAY_DEMO = 5, GAME_MODE = 6, RECORDS = 7, HELP = 8;
    public static final int OPTIONS = 9, ABOUT = 10, MORE_GAMES = 11, EXIT = 12;
    public static final int LOADING = 13;
    // promo screen lines, its Back softkey
    public static final int PROMO_1 = 14, PROMO_2 = 15, PROMO_3 = 16, BACK = 17;
    // result panel: new-record title, key prompt, value labels
    public static final int NEW_RECORD = 18, PRESS_KEY = 19;
    public static final int SCORE = 20, LINES = 21, FOURS = 22, LEVEL = 23, COMBO = 24, RANK = 25;
    // help lines; options: ghost, sound, on, off; about: version; exit: question, yes, no
    public static final int HELP_1 = 26, HELP_2 = 27, HELP_3 = 28, HELP_4 = 29, HELP_5 = 30, HELP_6 = 31;
    public static final int GHOST = 32, SOUND = 33, ON = 34, OFF = 35, VERSION = 36;
    public static final int EXIT_QUESTION = 37, YES = 38, NO = 39;
    // game: mode descriptions (game select), time left (mode 2)
    public static final int CLASSIC_INFO = 40, SPRINT_INFO = 41, CHALLENGE_INFO = 42, TIME = 43;

    public static final String[] strings = new String[64];

    static {
        strings[CLASSIC] = "Classic";
        strings[SPRINT] = "Sprint";
        strings[CHALLENGE] = "Challenge";
        strings[PLAY] = "Play";
        strings[BUY] = "Buy";
        strings[PLAY_DEMO] = "Play demo";
        strings[GAME_MODE] = "Game mode";
        strings[RECORDS] = "Records";
        strings[HELP] = "Help";
        strings[OPTIONS] = "Options";
        strings[ABOUT] = "About";
        strings[MORE_GAMES] = "More games";
        strings[EXIT] = "Exit";
        strings[LOADING] = "Loading...";
        strings[PROMO_1] = "Viewing records";
        strings[PROMO_2] = "is for the full";
        strings[PROMO_3] = "version only.";
        strings[BACK] = "Back";
        strings[NEW_RECORD] = "NEW RECORD";
        strings[PRESS_KEY] = "Press a key";
        strings[SCORE] = "Score";
        strings[LINES] = "Lines";
        strings[FOURS] = "4-line clears";
        strings[LEVEL] = "Level";
        strings[COMBO] = "Combo";
        strings[RANK] = "Rank";
        strings[HELP_1] = "Left/4, Right/6: move";
        strings[HELP_2] = "Up/2/3, 1/7: turn";
        strings[HELP_3] = "Down/8: drop faster";
        strings[HELP_4] = "Fire/5: drop at once";
        strings[HELP_5] = "Full rows clear. The";
        strings[HELP_6] = "game ends at the top.";
        strings[GHOST] = "Ghost piece";
        strings[SOUND] = "Sound";
        strings[ON] = "On";
        strings[OFF] = "Off";
        strings[VERSION] = "Version";
        strings[EXIT_QUESTION] = "Exit the game?";
        strings[YES] = "Yes";
        strings[NO] = "No";
        strings[CLASSIC_INFO] = "Endless, speeds up";
        strings[SPRINT_INFO] = "Clear 40 lines";
        strings[CHALLENGE_INFO] = "Two minutes, ranked";
        strings[TIME] = "Time";
    }
}
