/*
 * Builds a placemark from a KML element by walking its children with XmlParser: name, point
 * coordinates, an extended-data bounding box and a line-string outline. Each nested parse loop
 * runs until the END_TAG at its own level and skips unknown children. hasBox decides whether
 * KmlDownloader draws the placemark as a box or as a point marker.
 */
package unnamed;

import java.io.IOException;

public final class Placemark extends unnamed.Waypoint {

    /**
     * Flat pairs [lon0, lat0, lon1, lat1, ...]; null unless at least five tuples parse.
     */
    public float[] polylinePoints;
    public float north, west, south, east;
    public int screenTop, screenBottom, screenRight, screenLeft;

    /**
     * Box presence is judged by north alone; a zero north edge counts as no box.
     */
    public final boolean hasBox() {
        return north != 0f;
    }

    public Placemark(XmlParser parser) throws java.io.IOException, KmlException {
        super(0, 0, 0, 0L);
        parser.expect(XmlParser.START_TAG, null, "Placemark");

        // Children are matched case-insensitively; description text is read and discarded.
        while (parser.nextEvent() != XmlParser.END_TAG) {
            parser.expect(XmlParser.START_TAG, null, null);
            String lowerName = parser.currentName.toLowerCase();
            if (lowerName.equals(KmlParser.NAME)) {
                name = parser.readText();
            } else if (lowerName.equals(KmlParser.DESCRIPTION)) {
                parser.readText();
            } else if (lowerName.equals(KmlParser.EXTENDED_DATA)) {
                parseExtendedData(parser);
            } else if (lowerName.equals(KmlParser.GEOMETRY)) {
                parseGeometry(parser);
            } else if (lowerName.equals(KmlParser.POINT)) {
                // Steps into the Point's child to read its text, then endElement closes the Point.
                // Any parse failure leaves the position at zero.
                parser.nextEvent();
                String coordText = parser.readText();
                try {
                    String wrapped = new StringBuffer().append(",").append(coordText).toString();
                    String[] parts = Constants.split(wrapped, ',');
                    super.longitude = Double.parseDouble(parts[0]);
                    super.latitude = Double.parseDouble(parts[1]);
                } catch (Throwable err) {
                }
                parser.endElement();
            } else {
                parser.skip();
            }
        }
    }

    private void parseExtendedData(XmlParser parser) throws IOException, KmlException {
        while (parser.nextEvent() != XmlParser.END_TAG) {
            String tagLower = parser.currentName.toLowerCase();
            if (tagLower.equals(KmlParser.DATA)) {
                parseBounds(parser);
            } else {
                parser.skip();
            }
        }
    }

    private void parseBounds(XmlParser parser) throws IOException, KmlException {
        while (parser.nextEvent() != XmlParser.END_TAG) {
            parser.expect(XmlParser.START_TAG, null, null);
            String lowerName = parser.currentName.toLowerCase();
            if (lowerName.equals(KmlParser.NORTH)) {
                north = Float.parseFloat(parser.readText());
            } else if (lowerName.equals(KmlParser.WEST)) {
                west = Float.parseFloat(parser.readText());
            } else if (lowerName.equals(KmlParser.SOUTH)) {
                south = Float.parseFloat(parser.readText());
            } else if (lowerName.equals(KmlParser.EAST)) {
                east = Float.parseFloat(parser.readText());
            } else {
                parser.skip();
            }
        }
    }

    private void parseGeometry(XmlParser parser) throws IOException, KmlException {
        while (parser.nextEvent() != XmlParser.END_TAG) {
            String lowerName = parser.currentName.toLowerCase();
            if (lowerName.equals(KmlParser.LINE_STRING)) {
                parseCoordinates(parser);
            } else {
                parser.skip();
            }
        }
    }

    private void parseCoordinates(XmlParser parser) throws IOException, KmlException {
        while (parser.nextEvent() != XmlParser.END_TAG) {
            String lowerName = parser.currentName.toLowerCase();
            if (lowerName.equals(KmlParser.COORDINATES)) {
                String coordText = parser.readText();
                try {
                    // Newlines become spaces, so tuples on separate lines split the same way as
                    // space-separated ones.
                    String wrapped = new StringBuffer().append(' ').append(coordText.trim().replace('\n', ' ')).toString();
                    // Each line or space-separated word of the trimmed text is one "lon,lat[,alt]"
                    // tuple.
                    String[] segments = Constants.split(wrapped, ' ');
                    // Trims count at the first null entry the split leaves.
                    int count = segments.length;
                    for (int idx = 0; idx < count; idx++) {
                        if (segments[idx] == null) {
                            count = idx;
                            break;
                        }
                    }
                    // Needs at least 5 tuples: 5 give an array of 10 floats. With fewer,
                    // polylinePoints keeps its previous value.
                    if (count > 4) {
                        polylinePoints = new float[count + count];
                        // Reused buffer for each tuple: slot 0 is longitude, slot 1 latitude;
                        // altitude is ignored.
                        String[] halves = new String[4];
                        for (int idx = 0; idx < count; idx++) {
                            String withDelim = new StringBuffer().append(',').append(segments[idx]).toString();
                            Constants.splitInto(withDelim, ',', halves);
                            polylinePoints[idx + idx] = Float.parseFloat(halves[0]);
                            polylinePoints[idx + idx + 1] = Float.parseFloat(halves[1]);
                        }
                    }
                } catch (Throwable err) {
                    // a tuple that does not parse drops the whole outline
                    polylinePoints = null;
                }
            } else {
                parser.skip();
            }
        }
    }
}
