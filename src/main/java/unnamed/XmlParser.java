package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A small XML pull parser for KML: it reports start tags, end tags and text, skips the
 * declaration, comments, doctype and attributes, and drops text made only of white space.
 * Element names are reported without their namespace prefix.
 */
public final class XmlParser {

    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    /** Name of the current element; empty for text. */
    public String currentName;

    private final Reader in;
    private int peeked = -2;
    private int event;
    /** Depth of the current element; an end tag has the depth of its start tag. */
    private int depth;
    private boolean pendingEnd;
    private String text;

    public XmlParser(Reader in) {
        this.in = in;
    }

    private int read() throws IOException {
        if (peeked != -2) {
            int c = peeked;
            peeked = -2;
            return c;
        }
        return in.read();
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = in.read();
        }
        return peeked;
    }

    /**
     * Moves to the next start tag, end tag or text and returns its type; END_DOCUMENT at the end.
     * Throws KmlException when the document ends inside an element.
     */
    public int nextEvent() throws IOException {
        if (event == END_TAG) {
            depth--;
        }
        if (pendingEnd) {
            pendingEnd = false;
            event = END_TAG;
            return event;
        }
        while (true) {
            int c = read();
            if (c < 0) {
                if (depth > 0) {
                    throw new KmlException("Unexpected end of document");
                }
                currentName = Constants.EMPTY;
                event = END_DOCUMENT;
                return event;
            }
            if (c != '<') {
                StringBuffer b = new StringBuffer();
                appendChar(b, c);
                while (peek() >= 0 && peek() != '<') {
                    appendChar(b, read());
                }
                if (b.toString().trim().length() == 0) {
                    continue;
                }
                return text(b.toString());
            }
            c = read();
            if (c == '?') {
                skipPast("?>");
            } else if (c == '!') {
                if (peek() == '-') {
                    skipPast("-->");
                } else if (peek() == '[') {
                    skipPast("CDATA[");
                    String s = readUntil("]]>");
                    if (s.trim().length() > 0) {
                        return text(s);
                    }
                } else {
                    skipTag();
                }
            } else if (c == '/') {
                currentName = localName(readName(Constants.EMPTY));
                skipTag();
                event = END_TAG;
                return event;
            } else if (c < 0) {
                throw new KmlException("Unexpected end of document");
            } else {
                currentName = localName(readName(String.valueOf((char) c)));
                pendingEnd = skipTag();
                depth++;
                event = START_TAG;
                return event;
            }
        }
    }

    private int text(String s) {
        text = s;
        currentName = Constants.EMPTY;
        event = TEXT;
        return event;
    }

    /**
     * Throws KmlException unless the current event is of that type and, when name is given, has
     * that name. The namespace is not checked.
     */
    public void expect(int type, String namespace, String name) {
        if (event != type) {
            throw new KmlException("Expected event " + type + " but found " + event);
        }
        if (name != null && !name.equals(currentName)) {
            throw new KmlException("Expected <" + name + "> but found <" + currentName + ">");
        }
    }

    /**
     * At a start tag, reads the element's text up to its end tag, where it stops. Text of nested
     * elements is included. Returns the text trimmed.
     */
    public String readText() throws IOException {
        if (event != START_TAG) {
            return event == TEXT ? text.trim() : Constants.EMPTY;
        }
        int d = depth;
        StringBuffer b = new StringBuffer();
        while (true) {
            int e = nextEvent();
            if (e == TEXT) {
                b.append(text);
            } else if (e == END_TAG && depth == d) {
                return b.toString().trim();
            }
        }
    }

    /**
     * At a start tag, skips the whole element up to its end tag; does nothing on other events.
     */
    public void skip() throws IOException {
        if (event != START_TAG) {
            return;
        }
        int d = depth;
        while (!(nextEvent() == END_TAG && depth == d)) {
        }
    }

    /**
     * Skips to the end tag of the element that encloses the current one.
     */
    public void endElement() throws IOException {
        int d = event == TEXT ? depth : depth - 1;
        while (!(nextEvent() == END_TAG && depth == d)) {
        }
    }

    private String readName(String start) throws IOException {
        StringBuffer b = new StringBuffer(start);
        int c;
        while ((c = peek()) >= 0 && c != '>' && c != '/' && c > ' ') {
            b.append((char) read());
        }
        return b.toString();
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Skips the attributes up to the closing '>'; true for an empty element ("/>").
     */
    private boolean skipTag() throws IOException {
        int quote = 0;
        int last = 0;
        while (true) {
            int c = read();
            if (c < 0) {
                throw new KmlException("Unexpected end of document");
            }
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return last == '/';
            }
            if (c > ' ') {
                last = c;
            }
        }
    }

    private void skipPast(String end) throws IOException {
        readUntil(end);
    }

    /**
     * Reads up to and including end, returning what came before it.
     */
    private String readUntil(String end) throws IOException {
        StringBuffer b = new StringBuffer();
        while (true) {
            int c = read();
            if (c < 0) {
                throw new KmlException("Unexpected end of document");
            }
            b.append((char) c);
            int n = b.length() - end.length();
            if (n >= 0 && c == end.charAt(end.length() - 1) && b.toString().endsWith(end)) {
                return b.toString().substring(0, n);
            }
        }
    }

    /**
     * Appends a character of text, decoding an entity reference that starts with it.
     */
    private void appendChar(StringBuffer b, int c) throws IOException {
        if (c != '&') {
            b.append((char) c);
            return;
        }
        StringBuffer ref = new StringBuffer();
        while (peek() >= 0 && peek() != ';' && peek() != '<' && ref.length() < 10) {
            ref.append((char) read());
        }
        String r = ref.toString();
        if (peek() != ';') {
            b.append('&').append(r);
            return;
        }
        read();
        if (r.equals("lt")) {
            b.append('<');
        } else if (r.equals("gt")) {
            b.append('>');
        } else if (r.equals("amp")) {
            b.append('&');
        } else if (r.equals("quot")) {
            b.append('"');
        } else if (r.equals("apos")) {
            b.append('\'');
        } else if (r.startsWith("#")) {
            try {
                b.append((char) (r.startsWith("#x") ? Integer.parseInt(r.substring(2), 16)
                                                    : Integer.parseInt(r.substring(1))));
            } catch (NumberFormatException e) {
                b.append('&').append(r).append(';');
            }
        } else {
            b.append('&').append(r).append(';');
        }
    }
}
