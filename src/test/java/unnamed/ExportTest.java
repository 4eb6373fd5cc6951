/*
 * Tests exporting a stored track over OBEX. One test drives the MIDlet's menus to send a saved
 * record to a local ObexReceiver in three formats, then to a receiver that cannot store it and to
 * one that is closed. The other test calls the record's writers directly and checks their exact
 * output. track() builds the same two-point record for both tests, with a point name that has
 * quotes and angle brackets so the CSV and GPX escaping can be seen. The export path depends on
 * menu positions: entry 1 of the list after the More form, entry 0 of the records list, and format
 * index 0 to 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;
import stubs.ObexReceiver;

/** Issue 9: a record exported over OBEX (IrDA) in binary, CSV and GPX. */
public class ExportTest {

    private static RecordSource track() {
        RecordSource r = new RecordSource((byte) 3);
        r.name = "walk 1";
        // The time is in milliseconds since 1970: 1000000000000 is 2001-09-09T01:46:40Z, as the
        // GPX check expects, and the second point is 60000 ms later.
        r.addPoint(new Waypoint(52.5, 13.25, 34, 1000000000000L));
        // A negative latitude and longitude check the sign and the six decimals that the writers
        // print.
        r.addPoint(new Waypoint(-0.125, -70.5, 2, 1000000060000L));
        ((Waypoint) r.records.elementAt(1)).name = "a \"b\" <c>";
        return r;
    }

    /** Chooses entry i of the list d and returns the screen shown next. */
    static Displayable select(Displayable d, int i) throws Exception {
        ((List) d).setSelectedIndex(i, true);
        // setSelectedIndex fires no command, so SELECT_COMMAND is passed to the MIDlet, and the
        // method waits for the screen to change.
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, d);
        return Emulator.next(d);
    }

    /** More, recorded tracks, Export, format: the alert that ends the transfer. */
    private static Alert export(int format) throws Exception {
        Displayable shown = MapMidlet.display_.getCurrent();
        MapMidlet.mm.showMoreForm();
        // Entry 1 of the list shown after the More form is taken as the recorded tracks list.
        Displayable records = select(Emulator.next(shown), 1);
        ((List) records).setSelectedIndex(0, true);
        Vector v = Emulator.commands(records);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            // The export command is found by its label, string 8, not by its position among the
            // commands.
            if (c.getLabel().equals(ResourceStrings.get(8))) {
                MapMidlet.mm.commandAction(c, records);
            }
        }
        Displayable end = select(Emulator.next(records), format);
        // the progress screen, then the alert that ends the transfer
        for (int i = 0; i < 500 && !(end instanceof Alert); i++) {
            // The loop polls for at most 500 × 20 ms, which is 10 s.
            Thread.sleep(20);
            end = MapMidlet.display_.getCurrent();
        }
        assertTrue("no alert but " + end, end instanceof Alert);
        return (Alert) end;
    }

    @Test
    public void recordSentFromTheRecordsListArrivesInEachFormat() throws Exception {
        ScreenManager sm = Emulator.start();
        File dir = Files.createTempDirectory("obex").toFile();
        ObexReceiver receiver = new ObexReceiver(0, dir);
        // The IrDA transfer is pointed at the local receiver through this system property.
        System.setProperty("irda-peer", "127.0.0.1:" + receiver.getPort());
        sm.memory.saveRecord(track());
        // The space in "walk 1" becomes "_" in the stored file names, with one extension for each
        // format index.
        String[] names = {"walk_1.bin", "walk_1.csv", "walk_1.gpx"};
        for (int format = 0; format < 3; format++) {
            // "SENT!" is the success title, and both failures below expect string 16.
            assertEquals("SENT!", export(format).getTitle());
            File f = new File(dir, names[format]);
            // The file may land after the alert appears, so it is polled for up to 5 s.
            for (int i = 0; i < 100 && !f.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(names[format], f.exists());
        }
        String gpx = new String(Files.readAllBytes(new File(dir, names[2]).toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("<trkpt lat=\"-0.125000\" lon=\"-70.500000\">"));
        // a receiver that cannot store the object: the error alert
        for (int i = 0; i < 3; i++) {
            // The directory must be empty before delete() can remove it.
            new File(dir, names[i]).delete();
        }
        dir.delete();
        // An ordinary file now takes the directory's place, so the receiver has nowhere to store
        // the next object.
        dir.createNewFile();
        assertEquals(ResourceStrings.get(16), export(2).getTitle());
        // nothing in range: the error alert
        receiver.close();
        // With the receiver closed, no peer answers, and this must give the same error title.
        Alert error = export(2);
        assertEquals(ResourceStrings.get(16), error.getTitle());
    }

    @Test
    public void writersGiveBinaryCsvAndGpx() throws Exception {
        RecordSource r = track();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.writeBinary(new DataOutputStream(out));
        // back is made with a different type byte from the source record, and the checks cover
        // only the name, the count and the point fields.
        RecordSource back = new RecordSource((byte) 1);
        back.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        Waypoint p = (Waypoint) back.records.elementAt(1);
        assertEquals("walk 1", back.name);
        assertEquals(2, back.pointCount);
        assertEquals(-70.5, p.longitude, 0);
        assertEquals(1000000060000L, p.time);
        assertEquals("a \"b\" <c>", p.name);

        out.reset();
        r.writeCsv(new DataOutputStream(out));
        // Each line ends in CRLF and coordinates have six decimals. The speed is 0.0 because none
        // was set, and the first point has no name, so its last field is empty. A name with quotes
        // is wrapped in quotes, with each inner quote doubled.
        assertEquals("lat,lon,alt,time,speed,name\r\n"
                + "52.500000,13.250000,34,1000000000000,0.0,\r\n"
                + "-0.125000,-70.500000,2,1000000060000,0.0,\"a \"\"b\"\" <c>\"\r\n", out.toString("UTF-8"));

        out.reset();
        r.writeGpx(new DataOutputStream(out));
        String gpx = out.toString("UTF-8");
        assertTrue(gpx, gpx.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<gpx version=\"1.1\""));
        // GPX escapes quotes and angle brackets as entities, writes times as UTC in ISO form, and
        // gives only the second point a name element.
        assertTrue(gpx, gpx.contains("<trk>\r\n<name>walk 1</name>\r\n<trkseg>\r\n"
                + "<trkpt lat=\"52.500000\" lon=\"13.250000\"><ele>34</ele><time>2001-09-09T01:46:40Z</time></trkpt>\r\n"
                + "<trkpt lat=\"-0.125000\" lon=\"-70.500000\"><ele>2</ele><time>2001-09-09T01:47:40Z</time>"
                + "<name>a &quot;b&quot; &lt;c&gt;</name></trkpt>\r\n</trkseg>\r\n</trk>\r\n</gpx>\r\n"));
    }
}
