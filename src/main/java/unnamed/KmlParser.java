package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the Placemarks of a KML document into a KML source record. The element names below are
 * compared with lower-cased tag names.
 */
public final class KmlParser {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String EXTENDED_DATA = "extendeddata";
    public static final String DATA = "data";
    public static final String NORTH = "north";
    public static final String WEST = "west";
    public static final String SOUTH = "south";
    public static final String EAST = "east";
    public static final String GEOMETRY = "multigeometry";
    public static final String LINE_STRING = "linestring";
    public static final String COORDINATES = "coordinates";
    public static final String POINT = "point";

    private KmlDownloader target;
    /** 1: a jar resource, whose placemarks are added; 2: a download, which replaces them. */
    private byte mode;

    public KmlParser(KmlDownloader target, byte mode) {
        this.target = target;
        this.mode = mode;
    }

    /**
     * Reads the whole document and puts its placemarks into the record. Throws KmlException when
     * the document cannot be read; the record is then left as it was.
     */
    public void parse(InputStream stream) {
        if (stream == null) {
            throw new KmlException("No document");
        }
        Vector found = new Vector();
        try {
            // The whole stream is buffered first. Placemarks are only collected into found, so a
            // failure anywhere before the end leaves the record as it was.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. A read of 0 bytes writes nothing and reads
            // again.
            while ((n = stream.read(chunk, 0, chunk.length)) >= 0) {
                bytes.write(chunk, 0, n);
            }
            XmlParser xml = new XmlParser(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8"));
            int event;
            while ((event = xml.next()) != XmlParser.END_DOCUMENT) {
                // The raw tag name is compared case-sensitively, unlike the lower-cased constants.
                // The Placemark constructor gets the parser positioned on this start tag.
                if (event == XmlParser.START_TAG && "Placemark".equals(xml.currentName)) {
                    found.addElement(new Placemark(xml));
                }
            }
        } catch (IOException e) {
            throw new KmlException(e.toString());
        }
        // Mode 2 replaces the vector. Any other mode appends to the existing one, so the same
        // document read twice in mode 1 gives each placemark twice.
        if (mode == 2) {
            target.records = found;
        } else {
            for (int i = 0; i < found.size(); i++) {
                target.records.addElement(found.elementAt(i));
            }
        }
        // pointCount always follows the record size, also when the document held no placemarks.
        target.pointCount = target.records.size();
        // the new placemarks are projected at the next draw
        target.savedZoomLevel = 0;
    }
}
