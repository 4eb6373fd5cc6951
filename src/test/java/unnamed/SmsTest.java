/*
 * Drives the SMS feature end to end against the emulated phone. A free UDP port number is reserved
 * as the MIDlet's SMS port before the emulator starts. The receiver is started once from the More
 * list and then reused by every test, and SmsPhone delivers messages to that port. Incoming text
 * is checked on the receiver's single alert, whose apply and save commands move the map or add a
 * mark. Outgoing messages go through the SMS send form and are read back from a UDP socket as
 * sender and body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import java.net.DatagramSocket;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.SmsPhone;

/** Issue 12: a position received by SMS shown and saved as a mark; the own position sent. */
public class SmsTest {

    private static int port;
    private static ScreenManager sm;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system choose a free UDP port. Only the number is kept, and the
        // socket is closed so that the number is free again when messages are addressed to it.
        DatagramSocket s = new DatagramSocket(0);
        port = s.getLocalPort();
        s.close();
        System.setProperty("sms-port", String.valueOf(port));
        sm = Emulator.start();
    }

    /** Starts receiving from the More list (entry 10) unless it runs. */
    private static SmsReceiver receiver() throws Exception {
        // The receiver is kept on the canvas, so only the first test to ask walks the More list.
        // Later calls get the same instance and its one alert.
        if (sm.smsReceiver == null) {
            MapMidlet.mm.showMoreForm();
            List more = (List) Emulator.next(sm);
            more.setSelectedIndex(10, true);
            MapMidlet.mm.commandAction(List.SELECT_COMMAND, more);
        }
        assertNotNull(sm.smsReceiver);
        return sm.smsReceiver;
    }

    /** Sends text from outside to the phone and waits for the SMS alert to show it. */
    private static Alert receive(String from, String text) throws Exception {
        Alert alert = receiver().alert;
        SmsPhone.send(from, "sms://+4940:" + port, text);
        // Polls every 20 ms for up to 5 s (250 rounds). The text is checked as well as the screen
        // because the alert is reused and may still show an earlier test's message.
        for (int i = 0; i < 250 && !(MapMidlet.display_.getCurrent() == alert && text.equals(alert.getString())); i++) {
            Thread.sleep(20);
        }
        assertSame(alert, MapMidlet.display_.getCurrent());
        assertEquals(text, alert.getString());
        assertEquals("From: " + from, alert.getTitle());
        return alert;
    }

    @Test
    public void positionReceivedMovesTheMapAndIsSavedAsMark() throws Exception {
        // The body holds latitude, longitude and zoom separated by commas, which is how the
        // asserts below read it.
        Alert alert = receive("sms://+4930", "48.85,2.35,14");
        SmsReceiver r = sm.smsReceiver;
        r.commandAction(r.applyCommand, alert);
        assertSame(sm, Emulator.next(alert));
        assertEquals(14, sm.zoomLevel);
        // The scroll position is in map pixels, so converting it back at zoom 14 only recovers the
        // degrees to about 0.001.
        assertEquals(48.85, Constants.yToLatitude(sm.scrollY, sm.zoomLevel), 0.001);
        assertEquals(2.35, Constants.xToLongitude(sm.scrollX, sm.zoomLevel), 0.001);

        int marks = sm.getMarkCount();
        // The mark holds the values from the message itself, hence the 1e-9 tolerance.
        r.commandAction(r.saveCommand, alert);
        assertEquals(marks + 1, sm.getMarkCount());
        MapMarker m = sm.getMark(sm.getMarkCount() - 1);
        assertEquals(48.85, m.latitude, 1e-9);
        assertEquals(2.35, m.longitude, 1e-9);
        assertEquals(14, m.zoom);
    }

    @Test
    public void malformedMessageShowsTheErrorAndMovesNothing() throws Exception {
        Alert alert = receive("sms://+4930", "meet at noon");
        SmsReceiver r = sm.smsReceiver;
        int x = sm.scrollX;
        int marks = sm.getMarkCount();
        // Text that isn't three comma-separated numbers makes apply show a screen titled with
        // resource string 16 and leaves the scroll position alone. Save then adds no mark.
        r.commandAction(r.applyCommand, alert);
        Displayable error = Emulator.next(alert);
        assertEquals(ResourceStrings.get(16), error.getTitle());
        assertEquals(x, sm.scrollX);
        r.commandAction(r.saveCommand, alert);
        assertEquals(marks, sm.getMarkCount());
    }

    @Test
    public void theLastSenderIsPickedAsNumberAndTheReplyReachesHim() throws Exception {
        DatagramSocket phone = SmsPhone.listen(0);
        phone.setSoTimeout(5000);
        Alert alert = receive("sms://" + phone.getLocalPort(), "hello");
        MapMidlet.mm.showSMSSendForm();
        Form form = (Form) Emulator.next(alert);
        MapMidlet.mm.commandAction(Emulator.command(form, ResourceStrings.get(61)), form);
        ItemPickerList pick = (ItemPickerList) Emulator.next(form);
        pick.setSelectedIndex(pick.size() - 1, true);
        pick.commandAction(pick.selectCommand, pick);
        assertEquals(String.valueOf(phone.getLocalPort()), ((TextField) form.get(0)).getString());
        MapMidlet.mm.commandAction(Emulator.command(form, ResourceStrings.get(6)), form);
        String[] m = SmsPhone.receive(phone);
        phone.close();
        assertTrue(m[1], m[1].endsWith("\n" + ((TextField) form.get(1)).getString()));
    }

    @Test
    public void positionSentFromTheSmsFormReachesTheListeningPort() throws Exception {
        DatagramSocket listener = SmsPhone.listen(0);
        listener.setSoTimeout(5000);
        Displayable shown = MapMidlet.display_.getCurrent();
        MapMidlet.mm.showSMSSendForm();
        Form form = (Form) Emulator.next(shown);
        ((TextField) form.get(0)).setString(String.valueOf(listener.getLocalPort()));
        String position = ((TextField) form.get(1)).getString();
        Vector v = Emulator.commands(form);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            // Every OK-type command on the form is fired, so no label has to be known.
            if (c.getCommandType() == Command.OK) {
                MapMidlet.mm.commandAction(c, form);
            }
        }
        String[] m = SmsPhone.receive(listener);
        listener.close();
        // The sender seen by the listener is the MIDlet's own SMS port from start().
        assertEquals("sms://" + port, m[0]);
        assertTrue(m[1], m[1].endsWith("\n" + position));
        Displayable sent = Emulator.next(form);
        assertEquals("SMS", sent.getTitle());
    }
}
