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
        // Any earlier session is stopped first, so two sessions never feed fixes at the same time.
        stop();
        current = new LocationTracker(g);
        // This link is what lets stopping the tracker end the session too.
        g.session = current;
    }

    public static void stop() {
        if (current != null) {
            current.stopTracking();
        }
        // Cleared even when nothing ran, so calling stop() twice is harmless.
        current = null;
    }

    /**
     * Ends the session: no more fixes reach the tracker after this call.
     */
    public abstract void stopTracking();

    public void close() {
        stopTracking();
    }
}
