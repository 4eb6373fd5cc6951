/*
 * Sends one text message on a thread started by the constructor, using the connection held by the
 * screen's SMS receiver. The body is a localized line, a fixed link and the given text. Success
 * and failure each show an alert that returns to the "more" list.
 */
package unnamed;

import app.MapMidlet;

import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, ProgressCancellable {

    public String phoneNumber, messageText;

    public SmsSender(String number, String message) {
        this.phoneNumber = number;
        this.messageText = message;
        // Both fields are set before the thread starts, so run sees them.
        new Thread(this).start();
    }

    public final void run() {
        String dest = new StringBuffer().append("sms://").append(this.phoneNumber).toString();
        MessageConnection conn = null;
        try {
            // Uses the connection owned by smsReceiver and does not close it here.
            conn = ScreenManager.instance.smsReceiver.msgConnection;
            TextMessage msg = (TextMessage) conn.newMessage("text", dest);
            StringBuffer sb = new StringBuffer().append(ResourceStrings.get(319)).append("\n http://app.example/wap.wml \n");
            sb.append(messageText);
            msg.setPayloadText(sb.toString());
            conn.send(msg);
            MapMidlet.showmsg("SMS", ResourceStrings.get(79), AlertType.INFO, MapMidlet.mm.get_listMore());
        } catch (Throwable t) {
            // The error alert shows the exception text and the destination address.
            String msgText = new StringBuffer().append(t.toString()).append("\n").append(dest).toString();
            MapMidlet.showmsg(ResourceStrings.get(16), msgText, AlertType.ERROR,
                             MapMidlet.mm.get_listMore());
        }
    }

    public final void setProgressListener(StatusListener l) { }
    public final void cancel() { }
}
