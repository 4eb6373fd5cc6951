/*
 * Tests the NetRadar client against a local RadarServer and against fixed replies. The first test
 * sets its own fix through NmeaTracker fields and starts the radar from the menu. It checks,
 * through a request made as Bob, that the server holds that position, then that Bob is listed and
 * drawn. Choosing Bob as target must make the target follow his next report, and stopping must end
 * the client. The other tests check that a bad reply keeps the last users and reports the faulty
 * field, and that a stop while a request is open takes no reply and sends no further request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.MapMidlet;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;
import stubs.RadarServer;
import stubs.TileServer;

/** Issue 11: NetRadar shares the position and shows the other users on the map and in the users list. */
public class RadarTest {

    static String read(URL url) throws Exception {
        // "\A" makes the whole stream a single token; an empty body yields "".
        Scanner sc = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
        String s = sc.hasNext() ? sc.next() : "";
        sc.close();
        return s;
    }

    /** Waits until the running client lists Bob at that latitude. */
    static BtDevice bob(double lat) throws Exception {
        // Polls up to 15 s. The exact comparison of lat works because the value is parsed from the
        // same decimal text the test sent.
        for (int i = 0; i < 150; i++) {
            for (Enumeration e = NetRadar.instance.nodes(); e.hasMoreElements();) {
                BtDevice d = (BtDevice) e.nextElement();
                if (d.name.equals("Bob") && d.lat == lat) {
                    return d;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Bob not seen at " + lat);
    }

    /** Paints the map and counts the pixels of colour rgb in the 20 x 20 box from dx left of and 10 above the point. */
    static int painted(ScreenManager sm, double lat, double lon, int dx, int rgb) {
        Image img = Image.createImage(sm.getWidth(), sm.getHeight());
        sm.paint(img.getGraphics());
        // Screen position of the point: its projected pixel minus the scroll, plus the screen
        // centre.
        int x = Constants.projectX(lon, sm.zoomLevel) - sm.scrollX + ScreenManager.centerX;
        int y = Constants.projectY(lat, sm.zoomLevel) - sm.scrollY + ScreenManager.centerY;
        int[] px = new int[20 * 20];
        // The box starts dx left of and 10 above the point: with dx 0 it lies right of the point,
        // with dx 10 it is centred on it.
        img.getRGB(px, 0, 20, x - dx, y - 10, 20, 20);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void twoClientsSeeEachOtherOnTheMapAndInTheUsersListAndTheTargetFollows() throws Exception {
        ScreenManager sm = Emulator.start();
        RadarServer server = new RadarServer();
        // The return value is the port the server actually listens on.
        int port = server.start(0);
        Settings.radarUrl = "http://127.0.0.1:" + port + "/radar";
        // Bob's report is sent with this URL; the reply read back lists the users the server
        // knows, including this client.
        URL bobUrl = new URL(Settings.radarUrl + "?id=2&name=Bob&score=5&heading=90&speed=40&lat=50.001&lon=10.001");
        // The client reports these fields as its own position, course and speed.
        NmeaTracker.latitude = 50.0;
        NmeaTracker.longitude = 10.0;
        NmeaTracker.courseDegrees = 180f;
        NmeaTracker.speed = 30f;
        NmeaTracker.fixStatus = 1;
        sm.setViewport(50.0, 10.0, 12);
        sm.commandAction(Emulator.command(sm, "NetRadar " + ResourceStrings.get(177)), sm);

        String seen = "";
        // The reply must contain this client's latitude, longitude, course and speed in that
        // order. The test polls up to 5 s for the first report to arrive.
        for (int i = 0; i < 50 && seen.indexOf(",50.0,10.0,180.0,30.0,") < 0; i++) {
            Thread.sleep(100);
            seen = read(bobUrl);
        }
        assertTrue(seen, seen.indexOf(",50.0,10.0,180.0,30.0,") > 0);
        BtDevice node = bob(50.001);
        assertEquals(90.0, node.heading, 0);
        assertEquals(5, node.score);
        assertTrue("arrow of the other user", painted(sm, 50.001, 10.001, 0, 0xffff10) > 10);

        // the users list: Bob is made the target and followed as he moves
        sm.commandAction(Emulator.command(sm, ResourceStrings.get(88)), sm);
        List more = (List) Emulator.next(sm);
        // Entry 12 of the More list opens the users list, a DeviceListForm.
        more.setSelectedIndex(12, true);
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, more);
        DeviceListForm users = (DeviceListForm) Emulator.next(more);
        assertEquals(1, users.size());
        assertEquals("Bob", users.getString(0));
        users.commandAction(List.SELECT_COMMAND, users);
        List options = (List) Emulator.next(users);
        // Option 2 of the user's menu makes Bob the active target.
        options.setSelectedIndex(2, true);
        users.commandAction(List.SELECT_COMMAND, options);
        Waypoint target = (Waypoint) sm.activeTarget.target();
        assertEquals(50.001, target.latitude, 0);
        // the map is drawn at a zoom that stays while Bob moves
        sm.setViewport(50.0015, 10.0015, 17);
        sm.paint(Image.createImage(sm.getWidth(), sm.getHeight()).getGraphics());
        // A report with only position fields; the client has up to 15 s to move the target to it.
        read(new URL(Settings.radarUrl + "?id=2&name=Bob&lat=50.002&lon=10.002"));
        for (int i = 0; i < 150 && target.latitude != 50.002; i++) {
            Thread.sleep(100);
        }
        assertEquals(50.002, target.latitude, 0);
        assertEquals(10.002, target.longitude, 0);

        // the menu's stop entry
        sm.onMenuAction(null, (byte) 14);
        assertNull(NetRadar.instance);
        // with the users off the map, the target's ring shows where Bob was last seen
        assertTrue(painted(sm, 50.002, 10.002, 10, 0xffff00) > 5);
        server.stop();
    }

    @Test
    public void aBadReplyShowsTheErrorAndKeepsTheLastUsers() throws Exception {
        Emulator.start();
        File folder = Files.createTempDirectory("radar").toFile();
        File reply = new File(folder, "r.txt");
        // The user's name itself contains a comma, yet the parsed node must keep the whole name
        // "Bob, Jr.".
        Files.write(reply.toPath(), "Bob, Jr.,50.0,10.0,90,40,3,5\n".getBytes());
        TileServer files = new TileServer(0, folder);
        Settings.radarUrl = "http://127.0.0.1:" + files.port() + "/files/r.txt";
        NetRadar radar = new NetRadar();
        // State 1 is reached after the first reply is taken in; the test polls up to 5 s.
        for (int i = 0; i < 50 && radar.state != 1; i++) {
            Thread.sleep(100);
        }
        BtDevice node = (BtDevice) radar.nodes().nextElement();
        assertEquals("Bob, Jr.", node.name);
        // The node's timestamp must lie at least 3000 ms in the past, not at the time the reply
        // arrived.
        assertTrue(node.timestamp <= System.currentTimeMillis() - 3000L);

        // The second line has "eleven" where a number belongs. State 2 must follow, with
        // statusText naming that field, and the earlier user list must be kept.
        Files.write(reply.toPath(), "Ann,51.0,11.0,0,0,0,1\nAnn,51.0,eleven,0,0,0,1\n".getBytes());
        for (int i = 0; i < 70 && radar.state != 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(radar.statusText, radar.statusText.indexOf("eleven") > 0);
        assertEquals("Bob, Jr.", ((BtDevice) radar.nodes().nextElement()).name);
        radar.stop();
        files.stop();
    }

    @Test
    public void aStopWhileWaitingForTheServerTakesNoReplyAndEndsTheClient() throws Exception {
        Emulator.start();
        // Backlog 1 on loopback with a 5 s accept timeout, so a missing request fails the test
        // instead of hanging it.
        ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        hold.setSoTimeout(5000);
        Settings.radarUrl = "http://127.0.0.1:" + hold.getLocalPort() + "/radar";
        NetRadar radar = new NetRadar();
        // The client's request is held open unanswered while stop is called.
        Socket request = hold.accept();
        radar.stop();
        // The reply comes only after the stop; the client must stay at state 0 and take no node
        // from it.
        request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nBob,50.0,10.0,90,40,0,5\n".getBytes());
        request.close();
        Thread.sleep(500);
        assertEquals(0, radar.state);
        assertFalse(radar.nodes().hasMoreElements());
        // A further connection within 6 s would mean the stopped client reported again;
        // SocketTimeoutException is the expected outcome.
        hold.setSoTimeout(6000);
        try {
            hold.accept();
            fail("the stopped client reported again");
        } catch (SocketTimeoutException e) {
        }
        hold.close();
    }
}
