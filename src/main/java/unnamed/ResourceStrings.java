package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The numbered UI strings. setLanguage() loads a language's table from the jar resource
 * /lang/&lt;code&gt;.txt when there is one (UTF-8, one entry per line, line n is string n); a
 * string without an entry is shown as its number.
 */
public final class ResourceStrings {

    /** Language codes, indexed by Settings.language. */
    public static String[] languages = {"en"};

    private static String[] table;

    /**
     * String number id; never null.
     */
    public static String get(int id) {
        // Reads the field once, so a setLanguage() running at the same time cannot clear it
        // between the checks and the lookup.
        String[] t = table;
        if (t != null && id >= 0 && id < t.length && t[id] != null) {
            return t[id];
        }
        return String.valueOf(id);
    }

    /**
     * Replaces the table with the given language's; without a resource there is no table.
     */
    public static void setLanguage(String lang) {
        // Cleared first, so a missing resource or a failed read leaves no table and every string
        // shows as its number.
        table = null;
        InputStream is = null;
        try {
            is = ResourceStrings.class.getResourceAsStream("/lang/" + lang + ".txt");
            if (is == null) {
                return;
            }
            Reader reader = new InputStreamReader(is, "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    // An empty line still takes its index but stores null, so that string shows as
                    // its number.
                    lines.addElement(line.length() > 0 ? line.toString() : null);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a closing newline is kept too.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            String[] t = new String[lines.size()];
            lines.copyInto(t);
            // Published only once complete, so get() never sees a half-filled table.
            table = t;
        } catch (Throwable e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable e) {
            }
        }
    }
}
