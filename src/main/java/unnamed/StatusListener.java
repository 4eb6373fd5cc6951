package unnamed;

/**
 * Receives progress messages from long-running tasks.
 */
public interface StatusListener {

    /**
     * Reports a status message.
     * @param statusCode Status code
     * @param statusMessage A human readable status message
     */
    public void showStatus(byte statusCode, String statusMessage);

}
