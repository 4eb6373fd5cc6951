package unnamed;

import java.util.TimerTask;

/**
 * Timer work of the map canvas, in one of three modes chosen by the constructor: the deferred
 * start-up work, the GPS reconnect countdown, and applying a changed view (zoom, map type, layer)
 * once the keys have been still for a moment.
 */
public final class RefreshTask extends TimerTask {

    private static final byte START = 0;
    private static final byte RECONNECT = 1;
    private static final byte VIEW = 2;

    private final byte mode;

    /** Reconnect mode: seconds left until the reconnect, shown in the canvas's alert band. */
    public int secondsLeft;

    private long remaining;

    private int zoom;
    private double latitude;
    private double longitude;
    private byte layoutMode;
    private byte detail;
    private byte layer;

    /**
     * Start-up work, run once after the canvas is shown: restarts the radar when it was running at
     * the last exit, and the GPS session when one was set up and not closed by hand (unless one
     * runs already).
     */
    public RefreshTask() {
        mode = START;
    }

    /**
     * Reconnect countdown, run every second: the canvas reconnects the GPS once ms have passed.
     */
    public RefreshTask(long ms) {
        mode = RECONNECT;
        remaining = ms;
        // Whole seconds, rounded down: 5000 ms shows 5.
        secondsLeft = (int) (ms / 1000L);
    }

    /**
     * Applies the given zoom, centre, map type (layoutMode and detail) and layer to the canvas.
     */
    public RefreshTask(int zoom, double latitude, double longitude, byte layoutMode, byte detail, byte layer) {
        mode = VIEW;
        this.zoom = zoom;
        this.latitude = latitude;
        this.longitude = longitude;
        this.layoutMode = layoutMode;
        this.detail = detail;
        this.layer = layer;
    }

    public final void run() {
        ScreenManager canvas = ScreenManager.instance;
        // With no canvas there is nothing to act on; the task does nothing.
        if (canvas == null) {
            return;
        }
        try {
            if (mode == START) {
                if (Settings.netRadarActive && NetRadar.instance == null) {
                    canvas.startRadar();
                }
                if (!Settings.manualDisconnect && Settings.gpsAddress != null
                        && !Settings.gpsAddress.equals(Constants.DEFAULT_LABEL) && !canvas.isGpsConnected()) {
                    canvas.reconnect();
                }
            } else if (mode == RECONNECT) {
                // Only the canvas's pending countdown counts. One that has reconnected or was
                // replaced stops, also where a timer runs a task again after its own cancel().
                if (canvas.reconnectTask != this) {
                    cancel();
                    return;
                }
                remaining -= 1000L;
                // Rounds up so a part second still shows: 1500 ms left shows 2, and nothing is
                // left at 0.
                secondsLeft = remaining > 0 ? (int) ((remaining + 999L) / 1000L) : 0;
                if (remaining <= 0) {
                    // reconnect() cancels this task and clears the canvas's field.
                    canvas.reconnect();
                }
                canvas.repaint();
            } else {
                canvas.setViewport(latitude, longitude, zoom);
                // layoutMode and detail go to the canvas as one byte, combined by OR.
                canvas.setLayerFlags((byte) (layoutMode | detail));
                canvas.setMapLayer(layer);
                canvas.clearTiles();
                // Clears the canvas's reference only if it still points to this task, so a newer
                // pending task is kept.
                if (canvas.pollTask == this) {
                    canvas.pollTask = null;
                }
                canvas.repaint();
            }
        } catch (Throwable t) {
        }
    }
}
