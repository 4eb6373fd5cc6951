package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/** Sends exported data over an OBEX connection */
public final class ObexSender extends Thread 
        implements ProgressCancellable {
    private String serverUrl = "irdaobex://discover";
    private ClientSession session = null;
    private Operation operation = null;
    private OutputStream outStream = null;
    public Displayable display;
    public RecordSource source;
    public StatusListener listener;

    public ObexSender(Displayable inDisplay, RecordSource data) {
        display = inDisplay;
        source = data;
    }

    // Implements Runnable
    public final void run() {
        // A listener must be set through setProgressListener before start, or this call throws
        // outside the try block.
        listener.showStatus((byte) -1, "Connecting to Receiver....");
        try {
            // Open the connection using the OBEX Client Connector API
            session = (ClientSession)Connector.open(serverUrl);
            HeaderSet response = session.connect(null);
            listener.showStatus((byte) -1,"Connected..... ");

            ByteArrayOutputStream out = new ByteArrayOutputStream(20000);
            DataOutputStream dOut = new DataOutputStream(out);

            // Format 0 is binary, 1 is CSV and 2 is GPX. Any other value sends an empty body.
            if (Settings.format==0) {
                source.writeBinary(dOut);
            } else if (Settings.format==1) {
                source.writeCsv(dOut);
            } else if (Settings.format==2) {
                source.writeGpx(dOut);
            }
            byte data[] = out.toByteArray();

            // Set headers (on a set the session created, as put requires) and check for error code
            HeaderSet headers = session.createHeaderSet();
            headers.setHeader(HeaderSet.LENGTH, new Long(data.length));
            headers.setHeader(HeaderSet.NAME, RecordSource.exportFileName(source));

            // The transfer fails unless the response code is OK (0xa0)
            int code = response.getResponseCode();
            // This checks the code from the connect reply. If it is not OK, an alert is shown, the
            // session is closed and nothing is sent.
            if (code != ResponseCodes.OBEX_HTTP_OK) {
                ScreenManager.showAlert(
                    new Alert ("Error"), display);
                // disconnect clears session here, so the cleanup skipped by this return would find
                // nothing more to close.
                if (session != null) {
                    disconnect();
                }
                return;
            }
            //proceed to transfer file
            operation =
                session.put(headers);
            outStream = operation.openOutputStream();
            listener.showStatus((byte) -1,"Sending..... ");
            outStream.write(data);
            outStream.flush();
            // getResponseCode ends the put; the receiver must take it with OK
            code = operation.getResponseCode();
            if (code != ResponseCodes.OBEX_HTTP_OK) {
                throw new IOException("OBEX " + Integer.toHexString(code));
            }
            ScreenManager.showAlert(
                new Alert("SENT!"), display);

        }
        catch (Throwable t) {
            ScreenManager.showAlert(
                new Alert(
                    ResourceStrings.get(16),
                    t.toString(),
                    null, AlertType.ERROR), display);
        }
        // Cleared so no status is reported after the transfer ends; a sender needs a new listener
        // before it can run again.
        listener = null;
        
        cleanup();
    }

    // Disconnect the session
    private void disconnect() {
        if (session != null) {
            try {
                // The inner finally makes sure close runs even when the OBEX disconnect fails.
                try {
                    // close connection to server
                    session.disconnect(null);
                } finally {
                    session.close();
                }
            } catch(Throwable e) {
                //No-op
            }
            session = null;
        }
    }

    // Close the streams and connections
    private void closeStreams() {
        // The inner finally closes the operation even when closing the stream fails.
        try {
            try {
                if (outStream != null) outStream.close();
            } finally {
                if (operation != null) operation.close();
            }
        } catch (IOException ioe) {
            String err = "Failure closing connections:" + ioe.toString();
            outStream = null;
            operation = null;
        }
    }

    // Close the streams and the session
    private void cleanup() {
        // end transmission
        closeStreams();
        disconnect();
    }

    public final void setProgressListener(StatusListener l) {
        listener  = l;
    }

    /**
     * Cancelling has no effect; the transfer always runs to the end.
     */
    public final void cancel() {
    }
}
