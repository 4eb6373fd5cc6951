package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The kXML pull parser with the calls the KML reader makes; its errors are thrown as KmlException.
 * Element names are reported without their namespace prefix.
 */
public final class XmlParser extends KXmlParser {

    /** Name of the current element without its namespace prefix; empty for text. */
    public String currentName = Constants.EMPTY;

    public XmlParser(Reader in) {
        try {
            // This constructor declares no checked exception, so KmlException must be unchecked.
            setInput(in);
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
    }

    /**
     * Moves to the next start tag, end tag or text and returns its type; END_DOCUMENT at the end.
     * Sets currentName. Throws KmlException when the document ends inside an element.
     */
    public int next() throws IOException {
        int event;
        try {
            event = super.next();
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
        // Turns a truncated document into an error, instead of a quiet end.
        if (event == END_DOCUMENT && getDepth() > 0) {
            throw new KmlException("Unexpected end of document");
        }
        String name = getName();
        // "kml:Placemark" gives "Placemark"; a name with no colon stays whole, since indexOf
        // returns -1 and the substring starts at 0.
        currentName = name == null ? Constants.EMPTY : name.substring(name.indexOf(':') + 1);
        return event;
    }

    /**
     * Moves to the next start or end tag, passing over white space, and returns its type. Throws
     * KmlException on other text or at the end of the document.
     */
    public int nextEvent() throws IOException {
        try {
            return nextTag();
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
    }

    /**
     * Throws KmlException unless the current event is of that type and, when name is given, has
     * that name. The namespace is not checked.
     */
    public void expect(int type, String namespace, String name) throws IOException {
        try {
            // Only the type is checked here; the name is compared without its prefix below, so
            // "kml:Point" matches "Point".
            require(type, null, null);
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
        if (name != null && !name.equals(currentName)) {
            throw new KmlException("Expected <" + name + "> but found <" + currentName + ">");
        }
    }

    /**
     * At a start tag, reads the element's text up to its own end tag, where it stops; the text of
     * elements inside it is kept, their tags are not. Returns the text trimmed.
     */
    public String readText() throws IOException {
        final StringBuffer text = new StringBuffer();
        // An end tag reports the depth of its own start tag, so only this element's end tag stops
        // the loop. For example, <a>x<b>y</b>z</a> gives "xyz".
        final int depth = getDepth();
        // next() throws when the document ends inside the element, so a missing end tag cannot
        // loop forever.
        for (int event = next(); event != END_TAG || getDepth() > depth; event = next()) {
            if (event == TEXT) {
                text.append(getText());
            }
        }
        // Only the ends are trimmed; white space between nested parts is kept.
        return text.toString().trim();
    }

    /**
     * At a start tag, skips the whole element up to its end tag.
     */
    public void skip() throws IOException {
        try {
            skipSubTree();
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
    }

    /**
     * At the end tag of an element, skips the elements after it up to the end tag of the element
     * that encloses it.
     */
    public void endElement() throws IOException {
        try {
            // Each following sibling is skipped whole; the loop ends at the enclosing end tag.
            // Text other than white space between siblings makes nextTag() throw.
            while (nextTag() != END_TAG) {
                skipSubTree();
            }
        } catch (XmlPullParserException e) {
            throw new KmlException(e.getMessage());
        }
    }
}
