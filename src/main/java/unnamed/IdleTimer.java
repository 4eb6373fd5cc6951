package unnamed;

/**
 * Time of the last key the user pressed, for the key lock and backlight timing.
 */
public final class IdleTimer {

    /**
     * Set at class load, so idle time counts from first use until a key press updates it.
     */
    public static long lastActivity = System.currentTimeMillis();
}
