package unnamed;

/**
 * Receives progress messages from long-running tasks.
 */
public interface StatusListener {

    /**
     * Reports a status message.
     * @param progress Progress in percent
     * @param statusMessage A human readable status message
     */
    public void showStatus(byte progress, String statusMessage);

}
