package unnamed;

import app.MapMidlet;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator's headless device, with an in-memory RMS. */
final class Emulator {

    private static boolean started;

    /**
     * Synchronized, with the flag, so the headless device is launched only once per JVM. Later
     * calls only wait for the map screen.
     */
    static synchronized ScreenManager start() throws Exception {
        if (!started) {
            started = true;
            // Headless runs on its own thread so this method can go on to poll.
            new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "app.MapMidlet"});
                }
            }.start();
        }
        // This polls up to 300 × 100 ms = 30 s for the map to be shown. After that it returns
        // instance as it is, which may still be null.
        for (int i = 0; i < 300 && !(MapMidlet.display_ != null && ScreenManager.instance != null
                && MapMidlet.display_.getCurrent() == ScreenManager.instance); i++) {
            Thread.sleep(100);
        }
        return ScreenManager.instance;
    }

    /** The commands a screen shows (MIDP keeps them package-private). */
    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        return (Vector) m.invoke(d, new Object[0]);
    }

    /** The command of d that carries this label, or null. */
    static Command command(Displayable d, String label) throws Exception {
        Vector v = commands(d);
        // The first command whose label is equal wins. Labels are compared by content, so two
        // commands with the same text cannot be told apart.
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    /** The screen shown once it is of this type, or what is shown after 5 s. */
    static Displayable current(Class type) throws Exception {
        waitFor(5000, () -> type.isInstance(MapMidlet.display_.getCurrent()));
        return MapMidlet.display_.getCurrent();
    }

    /** The screen shown once it is another than d, or what is shown after 5 s. */
    static Displayable next(Displayable d) throws Exception {
        waitFor(5000, () -> MapMidlet.display_.getCurrent() != d);
        return MapMidlet.display_.getCurrent();
    }

    /** Polls c every 50 ms until it holds or ms have passed; returns its last answer. */
    static boolean waitFor(long ms, BooleanSupplier c) throws InterruptedException {
        // A condition that is never true costs the full ms. With ms <= 0 the loop is skipped and c
        // is asked only once, below.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (c.getAsBoolean()) {
                return true;
            }
        }
        // One last check after the deadline, so a condition that turned true at the very end still
        // counts.
        return c.getAsBoolean();
    }
}
