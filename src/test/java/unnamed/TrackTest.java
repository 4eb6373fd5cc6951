/*
 * Exercises track logging, stored records and route navigation on the shared map canvas. Tests set
 * static Settings and NmeaTracker fields directly. They either feed fixes through LocationProvider
 * or call checkTrackTriggers on a tracker of their own, then read the outcome from RecordSource
 * fields. restart runs the canvas's exit command and starts the same MIDlet object again, so
 * stored records are read back as they would be at a new start. Marks, the active route and the
 * active target live on ScreenManager.instance and carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.location.LocationProvider;
import org.junit.Test;

/** Track recording, the records list and navigation along a route. */
public class TrackTest {

    /**
     * The canvas, the MIDlet started on the first call. It is not waited for later: after a restart
     * the display no longer switches screens.
     */
    static ScreenManager canvas() throws Exception {
        // Reusing the static instance keeps one MIDlet for the whole class. Emulator.start is only
        // reached while no canvas exists.
        return ScreenManager.instance != null ? ScreenManager.instance : Emulator.start();
    }

    /** The program's exit and save path, then the MIDlet's start path. */
    static ScreenManager restart() throws Exception {
        MapMidlet midlet = MapMidlet.mm;
        // Canvas command 4 is the exit command.
        canvas().commandAction(command(canvas(), 4), canvas());
        // Waits up to 10 s for MapMidlet.mm to be cleared, which marks the end of the exit path.
        // The static is then put back so that startApp runs on the same object.
        for (int i = 0; i < 100 && MapMidlet.mm != null; i++) {
            Thread.sleep(100);
        }
        MapMidlet.mm = midlet;
        // A new Timer is set before startApp.
        midlet.timer = new Timer();
        midlet.startApp();
        return ScreenManager.instance;
    }

    static Command command(Displayable d, int label) throws Exception {
        return Emulator.command(d, ResourceStrings.get(label));
    }

    /**
     * Each code gets a press and a release, as a real key would.
     */
    static void keys(ScreenManager sm, int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            sm.keyPressed(codes[i]);
            sm.keyReleased(codes[i]);
        }
    }

    /** A fix as the tracker has smoothed it. */
    private static void at(double lat, double lon, float kmh, float course) {
        // Writing the static fields skips parsing, so checkTrackTriggers sees this position, speed
        // in km/h and course at once.
        NmeaTracker.latitude = lat;
        NmeaTracker.longitude = lon;
        NmeaTracker.speed = kmh;
        NmeaTracker.courseDegrees = course;
    }

    @Test
    public void gpsFixesRecordATrackThatIsShownListedAndReopenedAfterARestart() throws Exception {
        canvas().deselectRoute();
        // These are written before restart, so the save on exit and the new start both use them.
        // The assert below shows that with autoRecord the start opens a recording track.
        Settings.autoRecord = true;
        Settings.gpsSource = 2;
        Settings.trackLogMode = 3;
        Settings.trackInterval = 10000;
        Settings.trackDistance = 0.05;
        ScreenManager sm = restart();
        RecordSource track = sm.activeRoute;
        assertTrue(track.recording);
        // Logging is switched off so that the popup keys below must turn it back on.
        NmeaTracker.trackingEnabled = false;
        // popup menu: 7 the track entries, 1 logging on/off
        keys(sm, new int[] {42, 55, 49, 42});
        assertTrue(NmeaTracker.trackingEnabled);
        sm.commandAction(command(sm, 9), sm);
        // Feeds the starting fix every 100 ms, for up to 5 s, until the tracker reports a fix.
        for (int i = 0; i < 50 && NmeaTracker.fixStatus == 0; i++) {
            LocationProvider.feed(60.0, 10.0, 100f, 5f, 0f);
            Thread.sleep(100);
        }
        int first = track.pointCount;
        for (int i = 1; i <= 4; i++) {
            // Each fix lies 0.001° of latitude (about 111 m) past the last, which is beyond the
            // 0.05 km distance. The fixes arrive well within the 10000 ms interval, yet each adds
            // one point.
            LocationProvider.feed(60.0 + i * 0.001, 10.0, 100f, 5f, 0f);
        }
        assertEquals(first + 4, track.pointCount);
        // drawn in red on the map around the position
        sm.setViewport(60.002, 10.0, 16);
        // Paints into an offscreen image centred on the middle of the four points at zoom 16, then
        // counts pixels that are exactly 0xd00000.
        Image image = Image.createImage(sm.getWidth(), sm.getHeight());
        sm.paint(image.getGraphics());
        int[] rgb = new int[sm.getWidth() * sm.getHeight()];
        image.getRGB(rgb, 0, sm.getWidth(), 0, 0, sm.getWidth(), sm.getHeight());
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            red += (rgb[i] & 0xffffff) == 0xd00000 ? 1 : 0;
        }
        assertTrue(red > 100);

        int points = track.pointCount;
        ScreenManager again = restart();
        RecordSource reopened = again.activeRoute;
        assertTrue(reopened.recording);
        // After the restart the same stored track is reopened and still recording, with every
        // point and the last position at 60.004.
        assertEquals(track.id, reopened.id);
        assertEquals(points, reopened.pointCount);
        assertEquals(60.004, ((Waypoint) reopened.records.lastElement()).latitude, 1e-6);
        again.selectRecordType((byte) 3);
        // The track is also the newest entry in the type 3 list.
        assertEquals(track.name, again.getRecordName(again.getRecordCount() - 1));
    }

    @Test
    public void pointsAreLoggedByTimeByDistanceAndOnStartsTurnsAndStops() throws Exception {
        ScreenManager sm = canvas();
        sm.activeTarget = null;
        RecordSource track = new RecordSource((byte) 3);
        sm.activeRoute = track;
        // A tracker whose checkTrackTriggers the test calls by hand. Each call evaluates the fix
        // set by at.
        NmeaTracker gps = new NmeaTracker("socket://127.0.0.1:1", false);
        Settings.trackLogMode = 1;
        Settings.trackInterval = 300;
        Settings.logOnTurns = false;
        NmeaTracker.trackingEnabled = false;
        at(60.0, 10.0, 0, 0);
        // With trackingEnabled off, no point is taken.
        gps.checkTrackTriggers();
        assertEquals(0, track.pointCount);
        NmeaTracker.trackingEnabled = true;
        gps.checkTrackTriggers();
        // Mode 1 logs by time. The first call adds a point; the second, well inside the 300 ms
        // interval, adds none.
        gps.checkTrackTriggers();
        assertEquals(1, track.pointCount);
        // the first point also saves the track in the background
        for (int i = 0; i < 50 && track.id < 1; i++) {
            Thread.sleep(100);
        }
        // track.id becomes positive once the background save has stored the track. Opening it is
        // retried every 100 ms, for up to 5 s, while it throws.
        RecordSource saved = null;
        for (int i = 0; i < 50 && saved == null; i++) {
            try {
                saved = Memory.openRecord(track.id, (byte) 3);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        assertEquals(1, saved.pointCount);
        // 350 ms passes the 300 ms interval, so one more point is added.
        Thread.sleep(350);
        gps.checkTrackTriggers();
        assertEquals(2, track.pointCount);

        Settings.trackLogMode = 2;
        Settings.trackDistance = 0.05;
        at(60.0003, 10.0, 0, 0);
        // Mode 2 logs by distance. 60.0003 is about 33 m from the last point at 60.0, under the 50
        // m limit, so no point is added. 60.0006, about 67 m away, adds one.
        gps.checkTrackTriggers();
        assertEquals(2, track.pointCount);
        at(60.0006, 10.0, 0, 0);
        gps.checkTrackTriggers();
        assertEquals(3, track.pointCount);

        Settings.trackLogMode = 0;
        Settings.logOnTurns = true;
        at(60.0006, 10.0, 10, 0);
        // With logOnTurns, changes add points. Speed going from 0 to 10 is a start. A faster move
        // on the same course adds nothing. A course change from 0 to 90 is a turn, and speed back
        // to 0 is a stop.
        gps.checkTrackTriggers();
        assertEquals("start", 4, track.pointCount);
        at(60.001, 10.0, 30, 0);
        gps.checkTrackTriggers();
        assertEquals("straight on", 4, track.pointCount);
        at(60.001, 10.0008, 30, 90);
        gps.checkTrackTriggers();
        assertEquals("turn", 5, track.pointCount);
        at(60.0013, 10.0008, 0, 90);
        gps.checkTrackTriggers();
        assertEquals("stop", 6, track.pointCount);
        // at most one background save in 10 minutes
        assertTrue(gps.trackPointSavePostponed > 0);
        // The stored copy still has only the first point, since the later ones wait for the
        // postponed save.
        assertEquals(1, Memory.openRecord(track.id, (byte) 3).pointCount);
    }

    @Test
    public void eachRecordTypeIsSavedListedLoadedDeletedAndCleared() throws Exception {
        ScreenManager sm = canvas();
        for (byte type = 1; type <= 3; type++) {
            RecordSource r = new RecordSource(type);
            r.name = "type " + type;
            // This point sets every field the stored record must carry back. The second point is
            // plain.
            Waypoint p = new Waypoint(60.5, -10.25, 120, 1234567L);
            p.name = "p";
            p.speed = 42.5f;
            p.symbol = 17;
            p.labelFillColor = 0x123456;
            p.labelBorderColor = 0x654321;
            r.addPoint(p);
            r.addPoint(new Waypoint(61.0, -10.0, 0, 7L));
            // Checks that the target position also survives the round trip.
            r.targetIndex = 1;
            sm.memory.saveRecord(r);
            sm.selectRecordType(type);
            int i = sm.getRecordCount() - 1;
            assertEquals(r.name, sm.getRecordName(i));
            assertTrue(sm.getRecordSize(i) > 0);
            sm.loadRecord(i, type);
            // Type 3 loads as the active route, the other types as the active target.
            RecordSource back = type == 3 ? sm.activeRoute : sm.activeTarget;
            assertEquals(type, back.kind);
            assertEquals(r.id, back.id);
            assertEquals(1, back.targetIndex);
            Waypoint q = (Waypoint) back.records.elementAt(0);
            String expected = "60.5 -10.25 120 1234567 p 42.5 17 123456 654321";
            // Numbers print as Java's toString gives them and colours as hex, so one string
            // compares all nine fields.
            assertEquals(expected, q.latitude + " " + q.longitude + " " + q.level + " " + q.time + " " + q.name + " "
                    + q.speed + " " + q.symbol + " " + Integer.toHexString(q.labelFillColor) + " " + Integer.toHexString(q.labelBorderColor));
            if (type == 3) {
                // made the target: a route copy, stored only when saved
                sm.selectPendingRoute();
                // The copy is type 2 with id 0, holding the route's two points.
                assertEquals("2 0 2", sm.activeTarget.kind + " " + sm.activeTarget.id + " " + sm.activeTarget.pointCount);
            }
            // Deleting removes just this record, so the count drops back to i.
            sm.deleteRecord(i, type);
            assertEquals(i, sm.getRecordCount());
            // An empty record is saved so that clearRecordType has something to remove, and the
            // list ends empty.
            sm.memory.saveRecord(new RecordSource(type));
            sm.clearRecordType(type);
            assertEquals(0, sm.getRecordCount());
        }
        KmlDownloader kml = new KmlDownloader();
        kml.url = "http://127.0.0.1:1/a.kml";
        kml.caption = "a";
        kml.resourcePath = "";
        // A KmlDownloader is stored as type 4. Reopening it by id gives back its URL.
        sm.memory.saveRecord(kml);
        assertEquals(kml.url, ((KmlDownloader) Memory.openRecord(kml.id, (byte) 4)).url);
    }

    @Test
    public void aRouteFromTheMarksIsNavigatedPointByPoint() throws Exception {
        ScreenManager sm = canvas();
        sm.deleteAllMarks();
        sm.addMark("A", 60.0, 10.0, 14);
        sm.addMark("B", 60.01, 10.0, 14);
        sm.addMark("C", 60.02, 10.0, 14);
        // The three marks lie 0.01° apart along a meridian. They become a type 2 route, which is
        // loaded back from the end of the list as the active target.
        sm.saveRoute();
        sm.selectRecordType((byte) 2);
        sm.loadRecord(sm.getRecordCount() - 1, (byte) 2);
        RecordSource route = sm.activeTarget;
        assertEquals("A", route.target().name);
        // popup menu, target entries: 4 next, 1 first, 5 reverse (the target stays on A), 4 next
        // (A is last now), 3 previous, 2 last, 1 first
        keys(sm, new int[] {42, 51, 52});
        assertEquals("B", route.target().name);
        keys(sm, new int[] {49, 53});
        assertEquals("C", ((Waypoint) route.records.elementAt(0)).name);
        assertEquals("A", route.target().name);
        keys(sm, new int[] {52});
        assertEquals("A", route.target().name);
        keys(sm, new int[] {51});
        assertEquals("B", route.target().name);
        keys(sm, new int[] {50});
        assertEquals("A", route.target().name);
        keys(sm, new int[] {49, 42});
        assertEquals("C", route.target().name);

        // A tracker with its own TrackWorker. Logging stays off so that only navigation reacts to
        // the fixes.
        NmeaTracker gps = new NmeaTracker("socket://127.0.0.1:1", false);
        gps.trackWorker = new TrackWorker();
        NmeaTracker.trackingEnabled = false;
        Settings.navigationActive = true;
        at(60.02, 10.0, 0, 0);
        // After the reversal the route runs C, B, A, with C as the target. Standing on C moves the
        // target to B. What remains is C to B plus B to A, twice about 1112 m, hence 2224 ± 3.
        gps.checkTrackTriggers();
        assertEquals("B", route.target().name);
        assertEquals(2224, gps.trackWorker.remainingMeters, 3);
        at(60.0, 10.0, 0, 0);
        // Reaching A before B leaves the target on B: the points count only in order.
        gps.checkTrackTriggers();
        assertEquals("B", route.target().name);
        at(60.01, 10.0, 0, 0);
        gps.checkTrackTriggers();
        at(60.0, 10.0, 0, 0);
        // After B and then A, A stays the target as the last point, and no distance is left.
        gps.checkTrackTriggers();
        assertEquals("A", route.target().name);
        assertEquals(0, gps.trackWorker.remainingMeters);
    }
}
