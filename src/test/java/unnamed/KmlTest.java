/*
 * Tests KML overlays end to end against a TileServer on a free local port that serves o.kml from a
 * temporary folder. The first test drives the UI: it opens the More list, fills the overlay form
 * and waits for a KmlDownloader with both placemarks. It then checks the query the server saw and
 * pixels of a painted frame, and restarts the MIDlet to see the overlay come back. The other tests
 * use KmlDownloader and KmlParser directly: refetching only after the view moves, cancelling,
 * ending an older fetch thread, parsing good and broken documents, and updateProjection. All tests
 * share the static server and folder, and reach the canvas through canvas().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.MapMidlet;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.TileServer;

/** Issue 10: KML overlays added by URL, fetched with the view, drawn, kept across restarts. */
public class KmlTest {

    /** A point with markup in its description, a box with an outline inside it, and elements the parser skips. */
    static final String KML = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Style id=\"s\"><IconStyle><Icon><href>a.png</href></Icon></IconStyle></Style>"
            + "<Placemark><name>Pt</name><description>see <b>this</b> <![CDATA[<b>x</b>]]></description><Snippet/>"
            + "<Point><coordinates>9.8,49.8,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Box</name><ExtendedData><Data><north>50.5</north><south>49.5</south>"
            + "<west>9.5</west><east>10.5</east><note>1</note></Data></ExtendedData><MultiGeometry><LineString>"
            + "<coordinates>\n 9.7,49.7,0\n 9.7,50.3,0\n 10.3,50.3,0\n 10.3,49.7,0\n 9.7,49.7,0\n</coordinates>"
            + "</LineString></MultiGeometry></Placemark></Document></kml>";

    /**
     * Started once in serve and stopped in stop, so every test fetches from the same port.
     */
    static TileServer server;
    /**
     * Tests rewrite o.kml here, so the next fetch returns the changed document.
     */
    static File folder;

    @BeforeClass
    public static void serve() throws Exception {
        // The document is written before the server starts, so the first request already finds it.
        folder = Files.createTempDirectory("kml").toFile();
        Files.write(new File(folder, "o.kml").toPath(), KML.getBytes("UTF-8"));
        // The port in use is read back through server.port() in url(), not assumed to be 0.
        server = new TileServer(0, folder);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String url() {
        return "http://127.0.0.1:" + server.port() + "/files/o.kml";
    }

    /**
     * Finds a command by its label, or by its command type when label is null; the first match
     * wins, and no match fails the test.
     */
    static Command command(javax.microedition.lcdui.Displayable d, String label, int type) throws Exception {
        Vector v = Emulator.commands(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label != null ? c.getLabel().equals(label) : c.getCommandType() == type) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The canvas; once a test has restarted it, the emulator no longer shows it. */
    static ScreenManager canvas() throws Exception {
        return ScreenManager.instance != null ? ScreenManager.instance : Emulator.start();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s. It returns only when the canvas holds exactly
     * one overlay whose records hold both placemarks, so the fetch and the parse have both
     * finished.
     */
    static KmlDownloader overlay(ScreenManager sm) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (sm.overlayItems.size() == 1 && ((KmlDownloader) sm.overlayItems.elementAt(0)).records.size() == 2) {
                return (KmlDownloader) sm.overlayItems.elementAt(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("overlay not fetched");
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares with 0xRRGGBB constants.
        return p[0] & 0xffffff;
    }

    @Test
    public void overlayAddedFromTheMoreListIsFetchedDrawnAndKeptAfterARestart() throws Exception {
        ScreenManager sm = Emulator.start();
        // The view is centred on 50 N, 10 E at zoom 7. That centre lies inside the Box placemark,
        // which spans 49.5 to 50.5 N and 9.5 to 10.5 E.
        sm.setViewport(50.0, 10.0, 7);
        sm.commandAction(command(sm, ResourceStrings.get(88), 0), sm);
        List more = (List) Emulator.current(List.class);
        // Entry 9 of the More list opens the form whose first two text fields take the URL and the
        // caption.
        more.setSelectedIndex(9, true);
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, more);
        Form form = (Form) Emulator.current(Form.class);
        ((TextField) form.get(0)).setString(url());
        ((TextField) form.get(1)).setString("Boxes");
        // With a null label, command picks the form's first OK-type command.
        MapMidlet.mm.commandAction(command(form, null, Command.OK), form);

        KmlDownloader kml = overlay(sm);
        // The fetch sends the view as a query: BBOX first, then CENTER, and it ends with the zoom
        // set above, 7.
        assertTrue(server.lastFileQuery, server.lastFileQuery.startsWith("BBOX=")
                && server.lastFileQuery.indexOf("&CENTER=") > 0 && server.lastFileQuery.endsWith("&ZOOM=7"));
        Image img = Image.createImage(sm.getWidth(), sm.getHeight());
        sm.paint(img.getGraphics());
        Placemark pt = (Placemark) kml.records.elementAt(0);
        Placemark box = (Placemark) kml.records.elementAt(1);
        // dx and dy turn projected world pixels into screen pixels, since scrollX and scrollY are
        // drawn at centerX and centerY. For example, a point whose projectedX equals scrollX lands
        // at centerX.
        int dx = ScreenManager.centerX - sm.scrollX;
        int dy = ScreenManager.centerY - sm.scrollY;
        // The pixel 3 px left of the point's projected position must have the point marker's
        // colour.
        assertEquals(0x70ff60, rgb(img, pt.projectedX + dx - 3, pt.projectedY + dy));
        // The box's left edge, sampled on the centre row.
        assertEquals(0xe0e0ff, rgb(img, box.screenLeft + dx, ScreenManager.centerY));
        // the centre lies in the box: its outline and the label on its top edge are drawn
        assertEquals(0xa0ffa0, rgb(img, Constants.projectX(9.7, 7) + dx, ScreenManager.centerY));
        // Sampled 7 px above the box's top edge at its horizontal middle, where the caption's
        // label is drawn.
        assertEquals(0x000080, rgb(img, (box.screenLeft + box.screenRight) / 2 + dx, box.screenTop + dy - 7));

        // restart: the exit saves and ends the MIDlet, the start reopens the overlay record
        MapMidlet midlet = MapMidlet.mm;
        // Runs the canvas's run on this thread; afterwards ScreenManager.instance must be null.
        sm.run();
        assertNull(ScreenManager.instance);
        // The same MIDlet object is restarted, so its static reference and its timer are set again
        // before startApp.
        MapMidlet.mm = midlet;
        midlet.timer = new Timer(); // destroyApp cancelled the old one
        midlet.startApp();
        // Polls the new canvas instance, because the old one was ended by the restart.
        KmlDownloader again = overlay(ScreenManager.instance);
        assertEquals(url(), again.url);
        assertEquals("Boxes", again.caption);
        assertEquals("Box", ((Placemark) again.records.elementAt(1)).name);
    }

    @Test
    public void fetchesAgainOnlyAfterTheViewMovesAndNotOnceCancelled() throws Exception {
        // Reuses the running canvas so that moving its scrollX below counts as a view change for
        // this downloader.
        ScreenManager sm = canvas();
        KmlDownloader kml = new KmlDownloader();
        kml.url = url();
        kml.startFetching();
        // Waits up to 5 s while loadFailed holds, so the first fetch has succeeded before the file
        // is changed.
        for (int i = 0; i < 50 && kml.loadFailed; i++) {
            Thread.sleep(100);
        }
        // From now on the server returns "Moved" in place of "Pt", so any new fetch shows up in
        // the first record's name.
        Files.write(new File(folder, "o.kml").toPath(), KML.replace("Pt", "Moved").getBytes("UTF-8"));
        // 12.5 s without moving the view; the name must still be "Pt", which proves no fetch
        // happened in that time.
        Thread.sleep(12500);
        assertEquals("Pt", ((Placemark) kml.records.elementAt(0)).name);
        // Moving the view 40 px east must bring a fetch within 5 s.
        sm.scrollX += 40;
        for (int i = 0; i < 50 && "Pt".equals(((Placemark) kml.records.elementAt(0)).name); i++) {
            Thread.sleep(100);
        }
        assertEquals("Moved", ((Placemark) kml.records.elementAt(0)).name);

        // After cancel, the file is set back to "Pt" and the view moved again, yet 12.5 s later
        // the record must still read "Moved".
        kml.cancel();
        Files.write(new File(folder, "o.kml").toPath(), KML.getBytes("UTF-8"));
        sm.scrollX += 40;
        Thread.sleep(12500);
        assertEquals("Moved", ((Placemark) kml.records.elementAt(0)).name);
    }

    /** The threads running an overlay's fetch loop, of those not in old. */
    static int fetchers(Set old) {
        int n = 0;
        for (Map.Entry e : Thread.getAllStackTraces().entrySet()) {
            if (!old.contains(e.getKey()) && Arrays.toString((Object[]) e.getValue()).contains("KmlDownloader.run")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aFetchStartedAgainAfterACancelEndsTheOldOne() throws Exception {
        ScreenManager sm = canvas();
        // A snapshot taken before this test starts, so fetch threads left from earlier tests are
        // not counted.
        Set old = Thread.getAllStackTraces().keySet();
        KmlDownloader kml = new KmlDownloader();
        kml.url = url();
        kml.startFetching();
        kml.cancel();
        kml.startFetching();
        Thread.sleep(1000);
        // One second after cancel and a new start, both loops are still alive; cancel alone does
        // not end the first thread at once.
        assertEquals(2, fetchers(old));
        // Moving the view wakes the loops; within 15 s only one fetch thread may remain.
        sm.scrollX += 40;
        for (int i = 0; i < 150 && fetchers(old) > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, fetchers(old));
        // Cancels the remaining loop so it does not keep fetching during later tests.
        kml.cancel();
    }

    /**
     * Builds a fresh KmlDownloader and feeds it the text through KmlParser with byte argument 2,
     * reading bytes in the platform's default charset.
     */
    static KmlDownloader parse(String kml) {
        KmlDownloader target = new KmlDownloader();
        new KmlParser(target, (byte) 2).parse(new ByteArrayInputStream(kml.getBytes()));
        return target;
    }

    @Test
    public void parserReadsPointsBoxesAndOutlinesAndRejectsABrokenDocument() {
        KmlDownloader kml = parse(KML);
        // Both placemarks are counted, the box as well as the point.
        assertEquals(2, kml.pointCount);
        Placemark pt = (Placemark) kml.records.elementAt(0);
        assertEquals("Pt", pt.name);
        // KML tuples are longitude,latitude[,altitude], so "9.8,49.8,0" gives latitude 49.8 and
        // longitude 9.8.
        assertEquals(49.8, pt.latitude, 1e-9);
        assertEquals(9.8, pt.longitude, 1e-9);
        assertTrue(!pt.hasBox() && pt.polylinePoints == null);
        Placemark box = (Placemark) kml.records.elementAt(1);
        // The box edges come from the north, south, west and east elements in ExtendedData; the
        // extra note element does not change them.
        assertEquals(50.5f, box.north, 0f);
        assertEquals(49.5f, box.south, 0f);
        assertEquals(9.5f, box.west, 0f);
        assertEquals(10.5f, box.east, 0f);
        // Five tuples times two values (longitude, latitude) give 10 floats. The third tuple,
        // 10.3,50.3, sits at indexes 4 and 5.
        assertEquals(10, box.polylinePoints.length);
        assertEquals(10.3f, box.polylinePoints[4], 0f);
        assertEquals(50.3f, box.polylinePoints[5], 0f);
        // tuples may stand on one line, apart by spaces
        assertEquals(10, ((Placemark) parse(KML.replace("\n ", " ")).records.elementAt(1)).polylinePoints.length);
        // an outline of four points or fewer is not kept
        assertNull(((Placemark) parse(KML.replace(" 9.7,49.7,0\n</", "</")).records.elementAt(1)).polylinePoints);

        // a document cut short, or with an unexpected element, leaves the record as it was
        String[] broken = {KML.substring(0, KML.indexOf("</Point>")), KML.replace("<Point>", "x<Point>")};
        for (int i = 0; i < broken.length; i++) {
            try {
                // Parses into the kml that already holds two records. A KmlException must follow,
                // and the records must still number 2.
                new KmlParser(kml, (byte) 2).parse(new ByteArrayInputStream(broken[i].getBytes()));
                fail(broken[i]);
            } catch (KmlException e) {
                assertEquals(2, kml.records.size());
            }
        }
    }

    @Test
    public void updateProjectionPlacesPointsAndBoxesAtTheZoomDrawn() throws Exception {
        ScreenManager sm = canvas();
        KmlDownloader kml = parse(KML);
        // updateProjection(null) projects every record at the canvas zoom, here 9, and keeps that
        // zoom in savedZoomLevel.
        sm.zoomLevel = 9;
        kml.updateProjection(null);
        assertEquals(9, kml.savedZoomLevel);
        Placemark pt = (Placemark) kml.records.elementAt(0);
        Placemark box = (Placemark) kml.records.elementAt(1);
        assertEquals(Constants.projectX(9.8, 9), pt.projectedX);
        assertEquals(Constants.projectY(49.8, 9), pt.projectedY);
        assertEquals(Constants.projectX(9.5, 9), box.screenLeft);
        assertEquals(Constants.projectX(10.5, 9), box.screenRight);
        assertEquals(Constants.projectY(50.5, 9), box.screenTop);
        assertEquals(Constants.projectY(49.5, 9), box.screenBottom);
        // one placemark is projected with the recorded zoom, not the one on screen
        sm.zoomLevel = 10;
        pt.latitude = 50.0;
        kml.updateProjection(pt);
        assertEquals(Constants.projectY(50.0, 9), pt.projectedY);
        assertEquals(Constants.projectX(9.5, 9), box.screenLeft);
    }
}
