package support;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test harness: runs the demo pack's MIDlet under MicroEmulator's headless mode in this JVM, with
 * the suite descriptor DemoPack.jad and an in-memory record store. The MIDlet's classes come from
 * MicroEmulator's own class loader (it maps the resources and the MIDlet's threads), so a test
 * reaches them by name: get/set/call take a dotted field path, type() a class of that loader.
 */
public final class Midp {

    /** MicroEmulator's messages, such as "MIDlet requests that the device handle the following URL: ...". */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    static {
        Message.addListener((level, title, text, e) -> messages.add(text));
    }

    private Midp() {
    }

    /** Starts the MIDlet with a fresh record store and returns it once it is current. */
    public interface Check {
        boolean ok() throws Exception;
    }

    public static MIDlet start() throws Exception {
        messages.clear();
        String classes = new File(Midp.class.getResource("/SellaNia/cMIDlet.class").getFile()).getParentFile().getParent();
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "DemoPack.jad", "--appclasspath", classes,
                "SellaNia.cMIDlet"});
        await("the MIDlet starts", () -> midlet() != null && midlet().getClass().getName().equals("SellaNia.cMIDlet"), 5000);
        await("its first screen", () -> current() != null, 5000);
        return midlet();
    }

    /** Starts the MIDlet again in the same emulator, so it finds the record store as the last run left it. */
    public static MIDlet restart() throws Exception {
        MIDlet last = midlet();
        stop();
        messages.clear();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the MIDlet starts again", () -> midlet() != last && midlet().getClass().getName().equals("SellaNia.cMIDlet"), 5000);
        await("its first screen", () -> current() != null, 5000);
        return midlet();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet as the platform would. */
    public static void stop() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    /** A press and a release of a device key code (MicroEmulator: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft), 200 ms apart. */
    public static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    /** The current Displayable; MicroEmulator sets it asynchronously, so await a change. */
    public static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** A class as the MIDlet's class loader has it, e.g. type("SellaNia.cMIDlet") for its statics. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** Follows a dotted field path from o (a Class for static fields), e.g. get(midlet, "canvas.state"). */
    public static Object get(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            o = field(o, name).get(o instanceof Class ? null : o);
        }
        return o;
    }

    public static void set(Object o, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            o = get(o, path.substring(0, dot));
        }
        field(o, path.substring(dot + 1)).set(o instanceof Class ? null : o, value);
    }

    /** Calls the declared method name (any access) with arguments of the exact declared types. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to ms for the condition; fails with what was awaited. */
    public static void await(String what, Check condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
