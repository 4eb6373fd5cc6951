package unnamed;

import app.MapMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * NetRadar client: shares the own position with the other users through the radar server and
 * keeps the list of the others (BtDevice nodes) for the map.
 * <p>
 * Every few seconds it sends an HTTP GET to Settings.radarUrl with the query parameters id, name,
 * score and, while there is a fix, lat, lon, heading (degrees) and speed (km/h). The server answers
 * with one line per other user: "name,lat,lon,heading,speed,ageSeconds,score".
 */
public final class NetRadar implements Runnable {

    /** The running client, or null. */
    public static NetRadar instance;

    /** Milliseconds between two reports. */
    private static final long PERIOD = 5000L;

    /** Identifies this phone to the server for the whole run, also across restarts of the radar. */
    private static int clientId;

    /** 0 connecting, 1 online (the node list is valid), 2 error (statusText says which). */
    public int state;
    public String statusText;

    /** When set, each update copies the followed node into its navigation target. */
    public boolean following;

    private Vector nodeList = new Vector();
    private Hashtable byName = new Hashtable();
    private final String name;
    private volatile boolean stopped;
    private final Object lock = new Object();
    private HttpConnection conn;
    private InputStream in;

    public NetRadar() {
        if (clientId == 0) {
            // Masked to be non-negative and made odd by the |1, so it is never 0, the value the
            // check above treats as unset.
            clientId = (new Random(System.currentTimeMillis() ^ new Object().hashCode()).nextInt() & 0x7fffffff) | 1;
        }
        String n = null;
        try {
            n = MapMidlet.mm.getAppProperty("radar-name");
        } catch (Throwable t) {}
        // the number alone: a '#' would end the request's query (HttpUtil.urlEncode keeps it)
        name = (n == null || n.length() == 0) ? String.valueOf(clientId) : n;
        statusText = ResourceStrings.get(163);
        // The thread starts here. instance is not set by the constructor.
        new Thread(this).start();
    }

    /**
     * The other users of the last good reply, as BtDevice elements.
     */
    public final Enumeration nodes() {
        return nodeList.elements();
    }

    /**
     * Ends the client without waiting for its thread: an open request is closed, and nothing is
     * changed any more after it. Calling it again does nothing.
     */
    public final void stop() {
        // Set before notifying, so the waiting loop sees it when it wakes.
        stopped = true;
        if (instance == this) {
            instance = null;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        // Closing the stream and connection can end a read blocked in update. The error that
        // follows is not reported, because stopped is already set.
        closeConnection();
    }

    public final void run() {
        while (!stopped) {
            try {
                update();
            } catch (Throwable t) {
                if (!stopped) {
                    state = 2;
                    statusText = t.toString();
                }
            } finally {
                // Each round closes its connection, whether it succeeded or failed.
                closeConnection();
            }
            if (stopped) {
                break;
            }
            try {
                ScreenManager.instance.repaint();
            } catch (Throwable t) {}
            // The stopped check and the wait share the lock with stop's notify, so a stop cannot
            // slip in between them and leave the thread waiting a full period.
            synchronized (lock) {
                if (!stopped) {
                    try {
                        lock.wait(PERIOD);
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    /**
     * One report and reply. The node list is replaced only when every line of the reply parses.
     */
    private void update() throws IOException {
        String base = Settings.radarUrl;
        StringBuffer url = new StringBuffer(base);
        // Uses & when the configured URL already has a query.
        url.append(base.indexOf('?') < 0 ? '?' : '&');
        url.append("id=").append(clientId);
        url.append("&name=").append(HttpUtil.urlEncode(name));
        url.append("&score=").append(UserState.score);
        // Without a fix only id, name and score are sent.
        if (NmeaTracker.fixStatus > 0) {
            url.append("&lat=").append(NmeaTracker.latitude);
            url.append("&lon=").append(NmeaTracker.longitude);
            url.append("&heading=").append(NmeaTracker.courseDegrees);
            url.append("&speed=").append(NmeaTracker.speed);
        }

        HttpConnection c = HttpUtil.openConnection(url.toString());
        if (c == null) {
            throw new IOException(base);
        }
        // Published under this lock so that closeConnection, called from stop, can close it.
        synchronized (this) {
            conn = c;
        }
        // If stop ran before conn was set, its closeConnection found nothing. Returning here lets
        // run's finally close the connection.
        if (stopped) {
            return;
        }
        int rc = c.getResponseCode();
        if (rc != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + rc);
        }
        InputStream is = c.openInputStream();
        synchronized (this) {
            in = is;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
        byte[] b = new byte[512];
        int r;
        while ((r = is.read(b, 0, b.length)) >= 0) {
            buf.write(b, 0, r);
        }
        // A reply that finishes after stop is dropped.
        if (stopped) {
            return;
        }
        parse(new String(buf.toByteArray(), "UTF-8"));
    }

    private void parse(String text) throws IOException {
        long now = System.currentTimeMillis();
        Vector list = new Vector();
        Hashtable names = new Hashtable();
        int pos = 0;
        while (pos < text.length()) {
            int nl = text.indexOf('\n', pos);
            if (nl < 0) {
                nl = text.length();
            }
            String line = text.substring(pos, nl).trim();
            // The last line needs no trailing newline. trim also drops a carriage return.
            pos = nl + 1;
            if (line.length() == 0) {
                continue;
            }
            // The six numbers are taken from the right, so a name may hold commas.
            String[] f = new String[6];
            // Example: "Team A, north,50.1,8.6,90,12.5,30,7" gives the name "Team A, north", then
            // lat 50.1, lon 8.6, heading 90, speed 12.5, age 30 and score 7.
            int end = line.length();
            for (int i = 5; i >= 0; i--) {
                int p = line.lastIndexOf(',', end - 1);
                // A line with fewer than six commas fails the whole reply, and the old list stays.
                if (p < 0) {
                    throw new IOException(line);
                }
                f[i] = line.substring(p + 1, end).trim();
                end = p;
            }
            String nodeName = line.substring(0, end);
            BtDevice node;
            try {
                double lat = Double.parseDouble(f[0]);
                double lon = Double.parseDouble(f[1]);
                double heading = Double.parseDouble(f[2]);
                double speed = Double.parseDouble(f[3]);
                long age = Long.parseLong(f[4]);
                int score = Integer.parseInt(f[5]);
                // The same object is kept for a name from one reply to the next, so a target set
                // on it by the users list stays with it.
                node = names.get(nodeName) == null ? (BtDevice) byName.get(nodeName) : null;
                if (node == null) {
                    node = new BtDevice();
                    node.name = nodeName;
                }
                node.lat = lat;
                node.lon = lon;
                node.heading = heading;
                node.speed = speed;
                // Age in seconds becomes an absolute time in ms: an age of 30 means 30000 ms
                // before now.
                node.timestamp = now - age * 1000L;
                node.score = score;
            } catch (NumberFormatException e) {
                throw new IOException(line);
            }
            list.addElement(node);
            if (names.get(nodeName) == null) {
                names.put(nodeName, node);
            }
        }
        if (stopped) {
            return;
        }
        // Both tables are replaced at once. An Enumeration from nodes() keeps walking the old
        // vector.
        byName = names;
        nodeList = list;
        if (following) {
            // Every node of the new list gets applyToTarget.
            for (int i = 0; i < list.size(); i++) {
                ((BtDevice) list.elementAt(i)).applyToTarget();
            }
        }
        state = 1;
    }

    private void closeConnection() {
        InputStream is;
        HttpConnection c;
        // Fields are taken and cleared under the lock, so each stream is closed once, even when
        // run and stop both call this. The closing happens outside the lock.
        synchronized (this) {
            is = in;
            c = conn;
            in = null;
            conn = null;
        }
        try {
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {}
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {}
    }
}
