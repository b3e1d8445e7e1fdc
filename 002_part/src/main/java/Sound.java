import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound clips, registered by name and played one at a time.
 */
public final class Sound {
    /** Sound on (an option, saved with the preferences). */
    public static boolean on = true;

    private static final Hashtable clips = new Hashtable();
    private static Player playing;

    // locator "resource:NAME" is the resource /NAME; loops is the player's loop count
    public static final void register(String locator, String mime, int loops, int priority, String name, int ms) {
        clips.put(name, new Object[] {"/" + locator.substring(locator.indexOf(':') + 1), mime, new Integer(loops)});
    }

    // plays a registered clip, stopping the one playing
    public static final void play(String name) {
        stop();
        Object[] clip = (Object[]) clips.get(name);
        if (!on || clip == null) return;
        try {
            playing = Manager.createPlayer(Sound.class.getResourceAsStream((String) clip[0]), (String) clip[1]);
            playing.setLoopCount(((Integer) clip[2]).intValue());
            playing.start();
        } catch (Throwable t) {
            // no sound on this device
            playing = null;
        }
    }

    // stops all sound
    public static final void stop() {
        if (playing != null) {
            try {
                playing.close();
            } catch (Throwable t) {}
            playing = null;
        }
    }
}
