package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Repeatedly opens a socket to the keep-alive host (Settings.keepAliveAddress, "host:port") and
 * holds it open for thirty seconds, until stopRequested is set.
 */
public final class KeepAliveThread extends Thread {

    /**
     * Read between connections only, so a stop takes effect up to thirty seconds late.
     */
    public boolean stopRequested = false;

    public final void run() {

        try {
            while (!stopRequested) {

                try {
                    SocketConnection conn = (SocketConnection)
                            Connector.open("socket://" + Settings.keepAliveAddress);
                    try {
                        InputStream is = conn.openInputStream();
                        Thread.sleep(30000L);
                        is.close();
                    } finally {
                        conn.close();
                    }
                } catch (Throwable t) {}

                // Short pause so a failing open does not spin the loop.
                Thread.sleep(200L);
            }
        } catch (Throwable e) {

        }
    }
}
