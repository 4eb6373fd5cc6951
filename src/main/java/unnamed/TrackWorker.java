package unnamed;

/**
 * Watches the distance to the navigation target, which the tracker sets on every fix, and
 * plays the next-waypoint sound once when the target comes within reach.
 */
public final class TrackWorker extends Thread {

    /**
     * Distance to the target in meters, -1 while none is known.
     */
    public volatile int remainingMeters = -1;
    public volatile boolean stopRequested;

    /**
     * Meters from the target at which the sound plays.
     */
    private static final int REACH_METERS = 50;

    public final void run() {
        int lastMeters = -1;
        while (!stopRequested) {
            int meters = remainingMeters;
            // Plays when the distance falls into reach; it plays again only after the distance
            // has grown beyond reach, as it does when the target moves to the next point.
            if (meters >= 0 && meters <= REACH_METERS && lastMeters > REACH_METERS) {
                if (Settings.soundEnabled) {
                    new SoundPlayer(SoundPlayer.SOUND_NEXT_WPT);
                }
            }
            lastMeters = meters;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
