package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.GpsDevice;

/** GPS over NMEA: the serial GPS session on the receiver stand-in, the parser's rules, reconnect. */
public class GpsTest {

    static ScreenManager canvas;
    static GpsDevice gps;
    /**
     * This counter gives the marker second for each send() call and runs from 1 to 59.
     */
    static int mark;
    /**
     * True once the device's own sentences are switched off and drained; tests that turn them back
     * on reset it to false.
     */
    static boolean quiet;

    @BeforeClass
    public static void connect() throws Exception {
        canvas = Emulator.start();
        gps = new GpsDevice(0);
        gps.setPosition(48.1, 11.5);
        Settings.gpsSource = 1;
        Settings.soundEnabled = false;
        Settings.serialPort = "socket://127.0.0.1:" + gps.port();
        canvas.commandAction(command(9), canvas);
        // Class setup waits up to 10 s for a first fix.
        assertTrue(Emulator.waitFor(10000, () -> NmeaTracker.fixStatus > 0));
    }

    @AfterClass
    public static void disconnect() {
        gps.stop();
    }

    static Command command(int label) throws Exception {
        return Emulator.command(canvas, ResourceStrings.get(label));
    }

    static NmeaTracker tracker() {
        try {
            // gpsConnection is private, so it is read through reflection on every call, and after
            // a reconnect this returns the new session.
            Field f = ScreenManager.class.getDeclaredField("gpsConnection");
            f.setAccessible(true);
            return (NmeaTracker) f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends the sentences (bodies, or whole sentences) and waits until the tracker has read them. */
    static void send(String... sentences) throws Exception {
        if (!quiet) {
            // the receiver's own sentences end
            gps.setSending(false);
            // The 1.5 s pause lets sentences already in flight reach the tracker before the test's
            // own, so they cannot change the values checked.
            Thread.sleep(1500);
            quiet = true;
        }
        StringBuilder b = new StringBuilder();
        for (String s : sentences) {
            // A string that starts with $ is sent as it is, such as one with a deliberately wrong
            // checksum; any other string is wrapped by GpsDevice.sentence.
            b.append(s.startsWith("$") ? s : GpsDevice.sentence(s));
        }
        // mark % 59 + 1 runs 1, 2, … 59 and then wraps, since 59 % 59 + 1 = 1, so two calls in a
        // row never share a marker second.
        final int second = mark = mark % 59 + 1;
        // a void RMC whose time second marks the end
        b.append(GpsDevice.sentence("GPRMC,1200" + (second < 10 ? "0" : "") + second + ".00,V,,,,,,,010125,,"));
        gps.send(b.toString());
        // This waits up to 3 s for the session's utcSecond to match this call's marker.
        assertTrue(Emulator.waitFor(3000, () -> tracker().utcSecond == second));
    }

    static String gga(String lat, int quality) {
        // The latitude is in ddmm.mmmm form: 4806.0000 is 48 + 6/60 = 48.1, and 4812.0000 is 48.2.
        return "GPGGA,120000.00," + lat + ",N,01130.0000,E," + quality + ",08,0.9,123.4,M,46.9,M,,";
    }

    static String rmc(String knots, String course) {
        return "GPRMC,120000.00,A,4806.0000,N,01130.0000,E," + knots + "," + course + ",010125,,";
    }

    @Test
    public void gpsCommandConnectsAndTheMapFollowsThePositionAndSpeed() throws Exception {
        gps.setSending(true);
        quiet = false;
        assertNotNull(command(10));
        gps.setPath(new double[] {48.1, 11.5, 48.1, 11.7}, 72);
        assertTrue(Emulator.waitFor(8000, () -> NmeaTracker.speed > 60 && NmeaTracker.longitude > 11.5005));
        gps.setSending(false);
        Thread.sleep(1500);
        quiet = true;
        assertEquals(90, NmeaTracker.courseDegrees, 1);
        assertEquals(48.1, NmeaTracker.latitude, 0.0001);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        // After a paint, scrollX must equal the projected longitude, so the map follows the
        // position.
        assertEquals(Constants.projectX(NmeaTracker.longitude, canvas.zoomLevel), canvas.scrollX);
    }

    @Test
    public void sentencesWithABadChecksumAreDropped() throws Exception {
        NmeaTracker.smoothingOff = true;
        // Two GGAs are sent because the first good one after a loss only announces the fix, as the
        // next test shows.
        send(gga("4806.0000", 1), gga("4806.0000", 1));
        String bad = GpsDevice.sentence(gga("4812.0000", 1));
        // The two checksum digits become 00, or 01 when they were already 00, so the checksum is
        // always wrong while the body stays the same.
        send(bad.substring(0, bad.indexOf('*') + 1) + (bad.endsWith("00\r\n") ? "01" : "00") + "\r\n");
        assertEquals(48.1, NmeaTracker.latitude, 0.0001);
        send(bad);
        assertEquals(48.2, NmeaTracker.latitude, 0.0001);
    }

    @Test
    public void fixIsLostByGgaQualityZeroAndByA2dLessGsa() throws Exception {
        NmeaTracker.smoothingOff = true;
        send(gga("4806.0000", 1), gga("4806.0000", 1));
        assertEquals(1, NmeaTracker.fixStatus);
        send(gga("4806.0000", 0));
        assertEquals(0, NmeaTracker.fixStatus);
        // the first good GGA after a loss only announces the fix
        send(gga("4812.0000", 2));
        assertEquals(0, NmeaTracker.fixStatus);
        send(gga("4812.0000", 2));
        assertEquals(2, NmeaTracker.fixStatus);
        assertEquals(48.2, NmeaTracker.latitude, 0.0001);
        // A GSA with mode 1 drops the fix even though a good GGA follows in the same batch; after
        // a mode-2 GSA, two GGAs are needed again.
        send("GPGSA,A,1,,,,,,,,,,,,,9.9,9.9,9.9", gga("4806.0000", 1));
        assertEquals(0, NmeaTracker.fixStatus);
        send("GPGSA,A,2,04,,,,,,,,,,,,9.9,9.9,9.9", gga("4806.0000", 1), gga("4806.0000", 1));
        assertEquals(1, NmeaTracker.fixStatus);
    }

    @Test
    public void positionIsAveragedOverAWindowThatShrinksWithSpeed() throws Exception {
        NmeaTracker.smoothingOff = false;
        // The quality-0 GGA drops the fix, so of the two GGAs at 48.1 only the second enters the
        // averaging window.
        send(rmc("0.0", "0.0"), gga("4806.0000", 0), gga("4806.0000", 1), gga("4806.0000", 1));
        assertEquals(48.1, NmeaTracker.latitude, 0.0001);
        send(gga("4812.0000", 1));
        assertEquals(48.15, NmeaTracker.latitude, 0.0001);
        send(gga("4812.0000", 1), gga("4812.0000", 1));
        // The window now holds 48.1, 48.2, 48.2 and 48.2, so (48.1 + 3 × 48.2) / 4 = 48.175; one
        // GGA earlier it was (48.1 + 48.2) / 2 = 48.15.
        assertEquals(48.175, NmeaTracker.latitude, 0.0001);
        // at 55 km/h only the newest position counts
        send(rmc("30.0", "0.0"), gga("4806.0000", 1));
        assertEquals(48.1, NmeaTracker.latitude, 0.0001);
    }

    @Test
    public void rmcGivesSpeedInKmhAndTheAveragedCourse() throws Exception {
        NmeaTracker.smoothingOff = false;
        send(gga("4806.0000", 0), rmc("30.0", "350.0"));
        // 30 knots × 1.852 = 55.56 km/h.
        assertEquals(55.56, NmeaTracker.speed, 0.01);
        assertEquals(350, NmeaTracker.courseDegrees, 0.5);
        send(rmc("20.0", "30.0"));
        assertEquals(37.04, NmeaTracker.speed, 0.01);
        // The course averaged over 350 and 30 gives 10, not 190, so the mean is taken across
        // north.
        assertEquals(10, NmeaTracker.courseDegrees, 0.5);
        // below 10 km/h three speeds are averaged; a void RMC changes nothing
        send(rmc("2.0", "30.0"), rmc("2.0", "30.0"), "GPRMC,120000.00,V,4806.0000,N,01130.0000,E,50.0,90.0,010125,,");
        // 2 knots is 3.704 km/h, so the mean is (37.04 + 3.704 + 3.704) / 3 ≈ 14.81; the void
        // RMC's 50 knots is not counted.
        assertEquals((37.04 + 3.704 + 3.704) / 3, NmeaTracker.speed, 0.01);
    }

    @Test
    public void gsaGivesTheUsedSatellitesAndDopsAndGsvListsSatellitesOverSentences() throws Exception {
        // GSA gives the mode, the IDs of the satellites in use, then PDOP, HDOP and VDOP; each GSV
        // gives the sentence count, the sentence number, the satellite total, and then an ID,
        // elevation, azimuth and SNR for each satellite.
        send("GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1",
                "GPGSV,2,1,07,04,40,083,46,05,17,308,41,09,07,344,39,12,28,211,43",
                "GPGSV,2,2,07,24,62,125,45,25,33,270,,29,11,030,");
        NmeaTracker t = tracker();
        assertEquals(3, NmeaTracker.fixType);
        // Unused slots of usedSatIds hold -1.
        assertEquals("4 5 9 12 -1", t.usedSatIds[0] + " " + t.usedSatIds[1] + " " + t.usedSatIds[2] + " "
                + t.usedSatIds[3] + " " + t.usedSatIds[4]);
        assertEquals("2.5 1.3 2.1", NmeaTracker.pdop + " " + NmeaTracker.hdop + " " + NmeaTracker.vdop);
        int[] ids = {4, 5, 9, 12, 24, 25, 29};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], t.satIds[i]);
        }
        assertEquals(62, t.satElevations[4]);
        assertEquals(30, t.satAzimuths[6]);
        // Satellite 25 has an empty SNR field, which is read as 0.
        assertEquals(0, t.satSnrs[5]);
        assertTrue(t.maxSatelliteCount >= 7);
    }

    @Test
    public void lostStreamCountsDownAndReconnects() throws Exception {
        int port = gps.port();
        gps.stop();
        assertTrue(Emulator.waitFor(40000, () -> canvas.reconnectTask != null));
        // More than 25 seconds left means the countdown has only just started.
        assertTrue(canvas.reconnectTask.secondsLeft > 25);
        assertEquals(0, NmeaTracker.fixStatus);
        assertNotNull(command(10));
        gps = new GpsDevice(port);
        quiet = false;
        gps.setPosition(48.3, 11.5);
        RefreshTask countdown = canvas.reconnectTask;
        // The countdown is run by hand, at most 30 times, instead of waiting for its timer, and
        // the loop stops once the canvas clears reconnectTask.
        for (int i = 0; i < 30 && canvas.reconnectTask != null; i++) {
            countdown.run();
        }
        assertTrue(Emulator.waitFor(10000, () -> NmeaTracker.fixStatus > 0 && NmeaTracker.latitude > 48.29));
        // a countdown that has run out does not connect again when it is run once more
        NmeaTracker session = tracker();
        countdown.run();
        assertTrue(session == tracker());
    }
}
