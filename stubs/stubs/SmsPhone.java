package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the phone network's SMS service on this machine. The phones are sms ports: each is
 * a UDP port on 127.0.0.1, and a text message is one datagram, "FROM\nTEXT" in UTF-8, FROM being
 * the sender's address. A message to sms://NUMBER:PORT goes to PORT; one to sms://NUMBER goes to
 * the phone whose number is that port (its digits, after an optional '+').
 * <p>
 * The phone's sms:// connection (org.microemu.cldc.sms.Connection) uses this; from outside:
 * {@code java -cp target/classes stubs.SmsPhone send NUMBER[:PORT] TEXT [FROM]} sends one message,
 * {@code java -cp target/classes stubs.SmsPhone listen PORT} prints each message that arrives.
 */
public final class SmsPhone {

    private SmsPhone() {
    }

    /** The UDP port that a message to address (sms://NUMBER[:PORT]) goes to. */
    static int portOf(String address) throws IOException {
        String a = address.startsWith("sms://") ? address.substring(6) : address;
        int colon = a.indexOf(':');
        String p = colon >= 0 ? a.substring(colon + 1) : (a.startsWith("+") ? a.substring(1) : a);
        try {
            int port = Integer.parseInt(p);
            if (port > 0 && port < 65536) {
                return port;
            }
        } catch (NumberFormatException e) {
        }
        throw new IOException("no phone on this machine answers " + address);
    }

    public static void send(String from, String to, String text) throws IOException {
        byte[] data = (from + "\n" + text).getBytes("UTF-8");
        DatagramSocket s = new DatagramSocket();
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), portOf(to)));
        } finally {
            s.close();
        }
    }

    public static DatagramSocket listen(int port) throws IOException {
        return new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    /** Waits for the next message on s: {from, text}. */
    public static String[] receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        s.receive(p);
        String m = new String(p.getData(), 0, p.getLength(), "UTF-8");
        int nl = m.indexOf('\n');
        return nl < 0 ? new String[] {"sms://0", m} : new String[] {m.substring(0, nl), m.substring(nl + 1)};
    }

    public static void main(String[] args) throws IOException {
        if (args.length >= 3 && args[0].equals("send")) {
            send("sms://" + (args.length > 3 ? args[3] : "0"), args[1], args[2]);
        } else if (args.length == 2 && args[0].equals("listen")) {
            DatagramSocket s = listen(Integer.parseInt(args[1]));
            System.out.println("listening for SMS on port " + args[1]);
            while (true) {
                String[] m = receive(s);
                System.out.println("From: " + m[0] + "\n" + m[1] + "\n--");
                System.out.flush();
            }
        } else {
            System.err.println("usage: SmsPhone send NUMBER[:PORT] TEXT [FROM] | listen PORT");
            System.exit(2);
        }
    }
}
