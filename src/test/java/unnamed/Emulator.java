package unnamed;

import app.MapMidlet;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator's headless device, with an in-memory RMS. */
final class Emulator {

    private static boolean started;

    static synchronized ScreenManager start() throws Exception {
        if (!started) {
            started = true;
            new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "app.MapMidlet"});
                }
            }.start();
        }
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
}
