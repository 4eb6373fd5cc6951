/*
 * Long tasks accept a progress listener and can be stopped.
 */
package unnamed;

public interface ProgressCancellable {
    void setProgressListener(StatusListener listener);
    void cancel();
}
