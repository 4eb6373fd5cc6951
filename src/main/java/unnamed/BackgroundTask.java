package unnamed;

import app.MapMidlet;

import java.util.TimerTask;

/**
 * Starts the background network services once the first download has worked: the keep-alive
 * connection (KeepAliveThread) that holds the phone's data link open. Only one keep-alive thread
 * runs however many tasks are made.
 */
public final class BackgroundTask extends TimerTask {

    private static KeepAliveThread keepAlive;

    /**
     * Starts the services at once.
     */
    public BackgroundTask() {
        // This constructor starts the services on the caller's thread, not on the timer.
        run();
    }

    /**
     * Starts the services on the MIDlet's timer after delay milliseconds.
     */
    public BackgroundTask(long delay) {
        MapMidlet.mm.timer.schedule(this, delay);
    }

    public final void run() {
        // Locking on the class stops two tasks running at once from both starting a thread.
        synchronized (BackgroundTask.class) {
            // A thread that has ended is replaced by a new one.
            if (keepAlive == null || !keepAlive.isAlive()) {
                keepAlive = new KeepAliveThread();
                keepAlive.start();
            }
        }
    }
}
