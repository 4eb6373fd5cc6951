package biz.dsei.mobilezoo;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the usage-reporting library the MIDlet links against (it is not available). It
 * keeps what a report would hold and counts the reports made; it sends nothing anywhere.
 */
public final class Reporter {

    /** Number of reports made in this run. */
    public static int reports;
    /** The last report's fields. */
    public static String lastHost, lastApp, lastVersion;

    private final String host;
    private final String app;
    private final String version;
    private final String extra;
    private final MIDlet midlet;
    private final Displayable screen;
    private final boolean background;

    public Reporter(String host, String app, String version, String extra,
                    MIDlet midlet, Displayable screen, boolean background) {
        this.host = host;
        this.app = app;
        this.version = version;
        this.extra = extra;
        this.midlet = midlet;
        this.screen = screen;
        this.background = background;
    }

    /**
     * Makes the report.
     */
    public void a() {
        synchronized (Reporter.class) {
            reports++;
            lastHost = host;
            lastApp = app;
            lastVersion = version;
        }
    }
}
