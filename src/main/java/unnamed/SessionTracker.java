package unnamed;

/**
 * A GPS session fed by the phone's own location API. It is attached to the NmeaTracker that
 * holds the position, so stopping that tracker ends the session too.
 */
public abstract class SessionTracker {

    /**
     * The running session, or null.
     */
    public static SessionTracker current;

    /**
     * Stops any running session and starts a new one that writes its fixes into g.
     */
    public static void start(NmeaTracker g) {
        stop();
        current = new LocationTracker(g);
        g.trackName = current;
    }

    public static void stop() {
        if (current != null) {
            current.restart();
        }
        current = null;
    }

    /**
     * Ends the session: no more fixes reach the tracker after this call.
     */
    public abstract void restart();

    public void close() {
        restart();
    }
}
