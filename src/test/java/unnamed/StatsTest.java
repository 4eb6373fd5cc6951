/*
 * Checks the GPS statistics canvas. Fixes, fed through LocationProvider or passed straight to
 * onPosition, become samples at most once per three seconds. The private count, means, CEP and
 * maximum distance are read through reflection. Tests set lastAddTime to 0 to pass that gate
 * whenever needed, and each StatsCanvas built by hand is taken out of sm.fixListeners at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.List;
import javax.microedition.location.LocationProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 13: the GPS statistics screen. */
public class StatsTest {

    private static ScreenManager sm;
    /** Degrees of latitude per metre. */
    private static final double M = 1 / (RecordSource.distance(50, 10, 51, 10) * 1000);

    @BeforeClass
    public static void start() throws Exception {
        sm = Emulator.start();
    }

    private static double get(StatsCanvas s, String name) throws Exception {
        // Reading through Number lets one helper return int and double fields alike.
        Field f = StatsCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(s)).doubleValue();
    }

    @Test
    public void fixesFromTheGpsGiveTheFiguresAndSaveAddsTheMeanAsWaypoint() throws Exception {
        Settings.gpsSource = 2;
        sm.commandAction(Emulator.command(sm, ResourceStrings.get(9)), sm);
        sm.setMarkerTarget(new MapMarker(50, 10, 5, "T", 0));
        MapMidlet.mm.showMoreForm();
        List more = (List) Emulator.current(List.class);
        more.setSelectedIndex(6, true);
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, more);
        StatsCanvas stats = (StatsCanvas) Emulator.current(StatsCanvas.class);
        // ten fixes 1.05..5.05 m north and south of 50,10, altitudes 100..109
        for (int i = 0; i < 50 && get(stats, "count") == 0; i++) {
            // Repeated every 100 ms, for up to 5 s, until the first fix has arrived and count is
            // no longer zero.
            LocationProvider.feed(50 + 1.05 * M, 10, 100, 0, 0);
            Thread.sleep(100);
        }
        for (int i = 1; i < 10; i++) {
            stats.lastAddTime = 0;
            // For i = 1..9 the offsets are -1.05, +2.05, -2.05 ... +5.05, -5.05 m. Together with
            // the first +1.05 they sum to zero, so the mean is exactly 50. Sorted, the distances
            // run 1.05, 1.05, 2.05 ... 5.05, 5.05. The 5th and 9th, truncated to tenths, give
            // cep50 3.0 and cep90 5.0.
            LocationProvider.feed(50 + (i % 2 == 0 ? 1 : -1) * (i / 2 + 1.05) * M, 10, 100 + i, 0, 0);
        }
        assertEquals(10, get(stats, "count"), 0);
        assertEquals(50, get(stats, "meanLat"), 1e-9);
        assertEquals(10, get(stats, "meanLon"), 1e-9);
        assertEquals(104.5, get(stats, "meanAltitude"), 0);
        assertEquals(3.0, get(stats, "cep50"), 0);
        assertEquals(5.0, get(stats, "cep90"), 0);
        assertEquals(5.0, get(stats, "maxDistance"), 0);

        int n = Settings.waypointCounter;
        stats.commandAction(stats.saveCommand, stats);
        // The mean altitude of 104.5 is stored as level 104. The name takes the waypoint counter
        // read just before.
        Waypoint wp = (Waypoint) sm.activeTarget.records.lastElement();
        assertEquals("WP PP #" + n, wp.name);
        assertEquals(50, wp.latitude, 1e-9);
        assertEquals(104, wp.level);
        stats.commandAction(stats.clearCommand, stats);
        assertEquals(0, get(stats, "count"), 0);
        stats.commandAction(stats.closeCommand, stats);
        assertFalse(sm.fixListeners.contains(stats));
        assertSame(sm, Emulator.current(ScreenManager.class));
    }

    @Test
    public void takesOneSampleInThreeSeconds() throws Exception {
        StatsCanvas stats = new StatsCanvas();
        stats.onPosition(50, 10, 0);
        stats.onPosition(51, 10, 0);
        // The second fix, given at once, was dropped. Moving lastAddTime back 2900 ms is still too
        // recent, while another 100 ms (3000 in all) lets a fix in. The mean is therefore (50 +
        // 52) / 2 = 51.
        stats.lastAddTime -= 2900;
        stats.onPosition(52, 10, 0);
        assertEquals(1, get(stats, "count"), 0);
        stats.lastAddTime -= 100;
        stats.onPosition(52, 10, 0);
        assertEquals(2, get(stats, "count"), 0);
        assertEquals(51, get(stats, "meanLat"), 1e-9);
        // Removed so that fixes from later tests don't reach this canvas.
        sm.fixListeners.removeElement(stats);
    }

    @Test
    public void keepsAllSamplesPastOneHundred() throws Exception {
        StatsCanvas stats = new StatsCanvas();
        for (int i = 0; i < 230; i++) {
            stats.lastAddTime = 0;
            // The first 100 samples sit at latitude 50.01 and the first 150 at longitude 10.02, so
            // the means weigh them by 100/230 and 150/230. Altitudes 0..229 average 114.5.
            stats.onPosition(i < 100 ? 50.01 : 50, i < 150 ? 10.02 : 10, i);
        }
        assertEquals(230, get(stats, "count"), 0);
        assertEquals(50 + 0.01 * 100 / 230, get(stats, "meanLat"), 1e-9);
        assertEquals(10 + 0.02 * 150 / 230, get(stats, "meanLon"), 1e-9);
        assertEquals(114.5, get(stats, "meanAltitude"), 0);
        double far = RecordSource.distance(50 + 0.01 * 100 / 230, 10 + 0.02 * 150 / 230, 50, 10);
        // The farthest samples are those at 50,10. The expected value turns the kilometre distance
        // into metres, truncated to one decimal.
        assertEquals((int) (far * 10000) / 10.0, get(stats, "maxDistance"), 0);
        sm.fixListeners.removeElement(stats);
    }
}
