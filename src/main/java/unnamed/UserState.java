package unnamed;

/**
 * The user's own NetRadar score, sent with each position report and compared with the other
 * users' scores on the map.
 */
public final class UserState {

    /**
     * Not in Settings.write(), so it starts at 0 on every run.
     */
    public static int score;
}
