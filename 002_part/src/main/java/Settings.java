/*
 * Registers every screen under its key, loads the preferences and then shows the main menu. read
 * and write hold the preference record's format, and reset gives the defaults. read and write walk
 * the same fields in the same order, and each must match the other for a saved record to load
 * back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Start of the program (screens, preferences, main menu) and the preferences' format.
 */
public final class Settings {
    public final void start() {
        bluelava.register(new MainMenu(), "mainmenu");
        bluelava.register(new GameScreen(), "tetris");
        bluelava.register(new SelectScreen(), "gameselect");
        bluelava.register(new ResultScreen(), "result");
        // A second ResultScreen instance serves the records view, so it keeps state apart from the
        // one that shows a finished run.
        bluelava.register(new ResultScreen(), "records");
        bluelava.register(new PromoScreen(), "unavail");
        bluelava.register(new TextScreen(Text.HELP, new String[] {Text.strings[Text.HELP_1],
                Text.strings[Text.HELP_2], Text.strings[Text.HELP_3], Text.strings[Text.HELP_4],
                Text.strings[Text.HELP_5], Text.strings[Text.HELP_6]}), "help");
        bluelava.register(new OptionsScreen(), "options");
        // The about text is built from the MIDlet-Name and MIDlet-Version application properties.
        bluelava.register(new TextScreen(Text.ABOUT, new String[] {
                bluelava.midlet.getAppProperty("MIDlet-Name"),
                Text.strings[Text.VERSION] + " " + bluelava.midlet.getAppProperty("MIDlet-Version")}),
                "about");
        bluelava.register(new ExitScreen(), "exitconfirm");
        // The preferences are loaded after all screens are registered and before the first screen
        // is shown.
        bluelava.loadPrefs();
        bluelava.clearAndShow("mainmenu", null);
    }

    /**
     * Fields are read in exactly write's order: 11 ints and 2 booleans, 46 bytes. Adding or moving
     * a field changes the format for both methods.
     */
    public final void read(DataInputStream in) throws IOException {
        Prefs.mode = in.readInt();
        Prefs.ghost = in.readBoolean();
        Sound.on = in.readBoolean();
        Prefs.classicScore = in.readInt();
        Prefs.classicLines = in.readInt();
        Prefs.classicFours = in.readInt();
        Prefs.classicLevel = in.readInt();
        Prefs.classicCombo = in.readInt();
        Prefs.sprintScore = in.readInt();
        Prefs.sprintLines = in.readInt();
        Prefs.sprintFours = in.readInt();
        Prefs.challengeScore = in.readInt();
        Prefs.challengeRank = in.readInt();
    }

    /**
     * The order here must stay the same as in read.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(Prefs.mode);
        out.writeBoolean(Prefs.ghost);
        out.writeBoolean(Sound.on);
        out.writeInt(Prefs.classicScore);
        out.writeInt(Prefs.classicLines);
        out.writeInt(Prefs.classicFours);
        out.writeInt(Prefs.classicLevel);
        out.writeInt(Prefs.classicCombo);
        out.writeInt(Prefs.sprintScore);
        out.writeInt(Prefs.sprintLines);
        out.writeInt(Prefs.sprintFours);
        out.writeInt(Prefs.challengeScore);
        out.writeInt(Prefs.challengeRank);
    }

    // defaults: first start, or the saved record is missing or unreadable
    public final void reset() {
        // The defaults match the initial values: mode 0, ghost and sound on, and every record at
        // zero.
        Prefs.mode = 0;
        Prefs.ghost = true;
        Sound.on = true;
        Prefs.classicScore = Prefs.classicLines = Prefs.classicFours = 0;
        Prefs.classicLevel = Prefs.classicCombo = 0;
        Prefs.sprintScore = Prefs.sprintLines = Prefs.sprintFours = 0;
        Prefs.challengeScore = Prefs.challengeRank = 0;
    }
}
