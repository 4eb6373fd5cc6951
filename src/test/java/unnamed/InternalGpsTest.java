package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.location.LocationProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** Internal GPS: the session on the location API stand-in's provider. */
public class InternalGpsTest {

    static ScreenManager canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.start();
        // Source 2 uses the location API; its address reads "builtin".
        Settings.gpsSource = 2;
        Settings.soundEnabled = false;
        // keeps the start-up task from reconnecting a session of its own while the tests run
        Settings.manualDisconnect = true;
    }

    static Command command(int label) throws Exception {
        return Emulator.command(canvas, ResourceStrings.get(label));
    }

    @Test
    public void fixesOfTheProviderMoveTheCanvasAndReachFixListenersUntilDisconnect() throws Exception {
        final Vector fixes = new Vector();
        canvas.fixListeners.addElement(new PositionListener() {
            public void onPosition(double lat, double lon, int alt) {
                fixes.addElement(lat + "," + lon + "," + alt);
            }
        });
        canvas.commandAction(command(9), canvas);
        // the provider is asked for on a thread of its own
        assertTrue(Emulator.waitFor(5000, () -> {
            LocationProvider.feed(52.5, 13.4, 34, 10, 90);
            return NmeaTracker.fixStatus > 0;
        }));
        LocationProvider.feed(52.6, 13.3, 40, 10, 45);
        // The listener is called within feed, so the fix can be checked with no wait.
        assertEquals("52.6,13.3,40", fixes.lastElement());
        // Speed 10 m/s × 3.6 = 36 km/h.
        assertEquals(36, NmeaTracker.speed, 0.01);
        assertEquals(45, NmeaTracker.courseInt);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(Constants.projectY(52.6, canvas.zoomLevel), canvas.scrollY);
        // 0,0 is no fix
        LocationProvider.feed(0, 0, 0, 0, 0);
        assertEquals(0, NmeaTracker.fixStatus);
        canvas.commandAction(command(10), canvas);
        // the listener is removed on a thread of its own: after that a fix no longer arrives
        assertTrue(Emulator.waitFor(5000, () -> {
            // latitude is reset on every poll. The check holds only once a fed fix no longer
            // overwrites it.
            NmeaTracker.latitude = 52.6;
            LocationProvider.feed(52.7, 13.3, 40, 10, 45);
            return NmeaTracker.latitude == 52.6;
        }));
        assertFalse(canvas.isGpsConnected());
    }

    @Test
    public void aFailingProviderEndsTheSession() throws Exception {
        // The provider fails before the connect. The finally clears that, so later tests get a
        // working provider.
        LocationProvider.fail("no GPS");
        try {
            canvas.commandAction(command(9), canvas);
            assertEquals("builtin", Settings.gpsAddress);
            assertTrue(Emulator.waitFor(5000, () -> !canvas.isGpsConnected()));
            // After the failure the connect command is offered again.
            assertTrue(command(9) != null);
        } finally {
            LocationProvider.fail(null);
        }
    }
}
