package unnamed;

import java.io.DataInputStream;
import java.util.TimerTask;

/**
 * Watches the NMEA stream of its tracker. When no RMC sentence has come for 15 seconds, it
 * drops the fix and closes the tracker's input stream, so the reader goes down its retry path
 * and, if the device stays away, reports the lost connection.
 */
public final class Watchdog extends TimerTask {

    private NmeaTracker owner;

    public Watchdog(NmeaTracker owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // 15000 ms is 15 seconds since the last RMC sentence on any tracker, as lastSentenceT
            // is static.
            if (System.currentTimeMillis() - NmeaTracker.lastSentenceT > 15000) {
                // The fix is dropped before the close, so it is gone even if the close fails.
                NmeaTracker.fixStatus = 0;
                NmeaTracker.requestRepaint();
                // The next read on the closed stream fails, and the reader closes the connection
                // and opens it again.
                DataInputStream stream = owner.is;
                // Read into a local, so the null check and the close use the same stream.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Throwable t) {
        }
    }
}
