package unnamed;

/**
 * Watches the remaining distance along the navigation target (through its target point to its
 * last point), which the tracker sets on every fix, and plays the next-waypoint sound once when
 * the end of the route comes within reach. Reaching the points before it is announced by
 * RecordSource.update, which then moves the target on, so no point is announced twice.
 */
public final class TrackWorker extends Thread {

    /**
     * Remaining distance of the target record in meters, -1 while none is known.
     */
    public volatile int remainingMeters = -1;
    public volatile boolean stopRequested;

    /**
     * Remaining meters at which the sound plays, the arrival radius of RecordSource.update.
     */
    private static final int REACH_METERS = 50;

    public final void run() {
        // Starting at -1 means a target already within reach when the thread starts plays no
        // sound. For example, readings of 120 then 40 play it; 40 then 30 do not.
        int lastMeters = -1;
        while (!stopRequested) {
            int meters = remainingMeters;
            // Plays when the distance falls into reach; it plays again only after the distance
            // has grown beyond reach, as it does when another target is chosen.
            if (meters >= 0 && meters <= REACH_METERS && lastMeters > REACH_METERS) {
                if (Settings.soundEnabled) {
                    new SoundPlayer(SoundPlayer.SOUND_NEXT_WPT);
                }
            }
            lastMeters = meters;
            // Polled once a second, so a distance that drops into reach and leaves it again within
            // one second is missed. An interrupt does not end the loop; only stopRequested does.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
