import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Start of the program (screens, preferences, main menu) and the preferences' format.
 */
public final class ba {
    public final void a() {
        bluelava.register(new MainMenu(), "mainmenu");
        bluelava.register(new GameScreen(), "tetris");
        bluelava.register(new SelectScreen(), "gameselect");
        bluelava.register(new ResultScreen(), "result");
        bluelava.register(new ResultScreen(), "records");
        bluelava.register(new PromoScreen(), "unavail");
        bluelava.register(new TextScreen(Text.HELP, new String[] {Text.strings[Text.HELP_1], Text.strings[Text.HELP_2], Text.strings[Text.HELP_3], Text.strings[Text.HELP_4], Text.strings[Text.HELP_5],
                Text.strings[Text.HELP_6]}), "help");
        bluelava.register(new OptionsScreen(), "options");
        bluelava.register(new TextScreen(Text.ABOUT, new String[] {bluelava.midlet.getAppProperty("MIDlet-Name"),
                Text.strings[Text.VERSION] + " " + bluelava.midlet.getAppProperty("MIDlet-Version")}), "about");
        bluelava.register(new ExitScreen(), "exitconfirm");
        bluelava.loadPrefs();
        bluelava.clearAndShow("mainmenu", null);
    }

    public final void a(DataInputStream in) throws IOException {
        az.a_3 = in.readInt();
        az.c_2 = in.readBoolean();
        Sound.on = in.readBoolean();
        az.a_4 = in.readInt();
        az.b_2 = in.readInt();
        az.e = in.readInt();
        az.c = in.readInt();
        az.d = in.readInt();
        az.f = in.readInt();
        az.g = in.readInt();
        az.h = in.readInt();
        az.i = in.readInt();
        az.j = in.readInt();
    }

    public final void a(DataOutputStream out) throws IOException {
        out.writeInt(az.a_3);
        out.writeBoolean(az.c_2);
        out.writeBoolean(Sound.on);
        out.writeInt(az.a_4);
        out.writeInt(az.b_2);
        out.writeInt(az.e);
        out.writeInt(az.c);
        out.writeInt(az.d);
        out.writeInt(az.f);
        out.writeInt(az.g);
        out.writeInt(az.h);
        out.writeInt(az.i);
        out.writeInt(az.j);
    }

    // defaults: first start, or the saved record is missing or unreadable
    public final void c() {
        az.a_3 = 0;
        az.c_2 = true;
        Sound.on = true;
        az.a_4 = az.b_2 = az.e = az.c = az.d = 0;
        az.f = az.g = az.h = 0;
        az.i = az.j = 0;
    }
}
