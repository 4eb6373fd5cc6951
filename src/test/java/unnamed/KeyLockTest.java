/*
 * Tests key lock, backlight keys, pause and resume, and the one-time usage report on the running
 * MIDlet through the shared ScreenManager sm. holdStar() imitates a long star press (press, 80 ms
 * wait, repeat, release), and type() a short press. The lock state is read from the number of
 * commands on the canvas, which drops to zero while locked, and from the static lockIconShown flag
 * polled by waitFor(boolean). The last test runs a local HTTP server and a listening socket, makes
 * one transfer, and checks Reporter.reports and the keep-alive connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import biz.dsei.mobilezoo.Reporter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 15: key lock, backlight, pause and resume, usage report and background services. */
public class KeyLockTest {

    private static ScreenManager sm;

    @BeforeClass
    public static void start() throws Exception {
        // no tile server, so no transfer before the test's own
        Settings.tileServerUrl = "http://127.0.0.1:1/tile?x=";
        sm = Emulator.start();
    }

    private static void holdStar() throws Exception {
        // 42 is the MIDP key code of the star key.
        sm.keyPressed(42);
        Thread.sleep(80);
        // keyRepeated makes the press a held one; a plain press and release does not lock or
        // unlock, as the next test checks.
        sm.keyRepeated(42);
        sm.keyReleased(42);
    }

    private static void type(int key) {
        sm.keyPressed(key);
        sm.keyReleased(key);
    }

    private static boolean waitFor(boolean lockIconShown) throws Exception {
        // Polls at most 40 times every 100 ms (4 s) and returns whether the icon reached the
        // wanted state.
        for (int i = 0; i < 40 && ScreenManager.lockIconShown != lockIconShown; i++) {
            Thread.sleep(100);
        }
        return ScreenManager.lockIconShown == lockIconShown;
    }

    private static Command command(String label) throws Exception {
        return Emulator.command(sm, label);
    }

    @Test
    public void holdingStarLocksAndUnlocksWithBlinkingGlyphAndLight() throws Exception {
        // Flag 10 is set for this test only and cleared at its end, because settings are shared by
        // all tests.
        Settings.setFlag((byte) 10, true);
        // The command count before locking; unlocking must restore exactly this many.
        int commands = Emulator.commands(sm).size();
        holdStar();
        assertEquals(0, Emulator.commands(sm).size());
        assertTrue("glyph on", waitFor(true));
        // The lock glyph blinks, so it is seen on and then off again.
        assertTrue("glyph off again", waitFor(false));
        assertFalse(Settings.lightOn);
        holdStar();
        assertEquals(commands, Emulator.commands(sm).size());
        assertTrue(waitFor(true));
        // Unlocking turns the light on with lightPending set, while locking had left it off.
        assertTrue(Settings.lightOn && Settings.lightPending);
        assertTrue(waitFor(false));
        Settings.setFlag((byte) 10, false);
    }

    @Test
    public void lockedCanvasPassesOnlyStarButRecordsTheCode() throws Exception {
        holdStar();
        waitFor(false);
        // These values are saved so key 54 ("6") can be shown to change nothing while the canvas
        // is locked.
        boolean on = Settings.lightOn, pending = Settings.lightPending;
        type(54);
        assertEquals(on, Settings.lightOn);
        assertEquals(pending, Settings.lightPending);
        type(42);
        assertEquals("a short star press does not unlock", 0, Emulator.commands(sm).size());
        type(42);
        type(50);
        type(56);
        // Keys typed while locked still reach the code check, so checkCodeEntered sees the presses
        // made after the lock.
        assertTrue(sm.checkCodeEntered());
        holdStar();
        waitFor(false);
        // A second long press unlocks the canvas, and its commands come back.
        assertTrue(Emulator.commands(sm).size() > 0);
        // unlocked, key 6 cycles on+pending -> on -> off+pending -> on+pending
        Settings.lightOn = true;
        Settings.lightPending = true;
        type(54);
        assertTrue(Settings.lightOn && !Settings.lightPending);
        type(54);
        assertTrue(!Settings.lightOn && Settings.lightPending);
        type(54);
        assertTrue(Settings.lightOn && Settings.lightPending);
    }

    @Test
    public void pauseCommandPausesAndResumeReturnsToTheMap() throws Exception {
        // the settings form's option 0 offers the pause command
        assertNull(command(ResourceStrings.get(283)));
        MapMidlet.mm.showSettingForm();
        Form form = (Form) Emulator.current(Form.class);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(0, true);
        MapMidlet.mm.commandAction(Emulator.command(form, ResourceStrings.get(6)), form);
        Command pause = command(ResourceStrings.get(283));
        assertNotNull(pause);
        sm.commandAction(pause, sm);
        // pauseApp and startApp are called through MIDletBridge, with the More list made current
        // in between, so resume itself must bring the map back.
        MIDletBridge.getMIDletAccess(MapMidlet.mm).pauseApp();
        MapMidlet.display_.setCurrent(MapMidlet.mm.get_listMore());
        MIDletBridge.getMIDletAccess(MapMidlet.mm).startApp();
        // Allows resume up to 3 s to show the map again.
        for (int i = 0; i < 30 && MapMidlet.display_.getCurrent() != sm; i++) {
            Thread.sleep(100);
        }
        // Resume reuses the same canvas instance instead of building a new one.
        assertSame(sm, ScreenManager.instance);
        assertSame(sm, MapMidlet.display_.getCurrent());
    }

    @Test
    public void firstCompleteTransferReportsUsageOnceAndStartsKeepAlive() throws Exception {
        // Bound to loopback with a backlog of 5, and accept below waits at most 5 s.
        ServerSocket keepAlive = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        keepAlive.setSoTimeout(5000);
        Settings.keepAliveAddress = "127.0.0.1:" + keepAlive.getLocalPort();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Answers with the two bytes "ok", matching the declared length of 2.
                ex.sendResponseHeaders(200, 2);
                OutputStream out = ex.getResponseBody();
                out.write("ok".getBytes());
                out.close();
            }
        });
        http.start();
        try {
            sm.repaint();
            Thread.sleep(300);
            // A repaint before any transfer must not send a report.
            assertEquals("no report before a transfer", 0, Reporter.reports);
            // One complete transfer through HttpUtil, after which the next repaint is expected to
            // send the report.
            HttpUtil.fetchString("http://127.0.0.1:" + http.getAddress().getPort() + "/x");
            sm.repaint();
            for (int i = 0; i < 30 && Reporter.reports == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, Reporter.reports);
            assertTrue(Settings.usageReported);
            // accept returns once the MIDlet connects to keepAliveAddress, or fails after 5 s.
            Socket s = keepAlive.accept();
            s.close();
            sm.repaint();
            Thread.sleep(300);
            // A later repaint sends no second report.
            assertEquals(1, Reporter.reports);
        } finally {
            http.stop(0);
            keepAlive.close();
        }
    }
}
