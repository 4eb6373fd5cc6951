/*
 * Stand-in for the phone network's SMS service: microemu-jsr-120's sms:// connection of the same
 * name does nothing. This class comes first on the class path (target/classes before the jar).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

import stubs.SmsPhone;

/**
 * Answers sms:// through MicroEmulator's protocol lookup and carries text messages between sms
 * ports on this machine (stubs.SmsPhone). "sms://:PORT" is a server connection that receives what
 * is sent to PORT and whose messages come from sms://PORT; "sms://NUMBER[:PORT]" is a client
 * connection that only sends, by default to that address.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private String address;
    private int port = -1;
    private DatagramSocket socket;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException(name);
        }
        if (name.startsWith("sms://:")) {
            port = Integer.parseInt(name.substring(7));
            socket = SmsPhone.listen(port);
            Thread reader = new Thread("sms:" + port) {
                public void run() {
                    read();
                }
            };
            reader.setDaemon(true);
            reader.start();
        } else {
            address = name;
        }
        return this;
    }

    private void read() {
        try {
            while (true) {
                String[] m = SmsPhone.receive(socket);
                MessageListener l;
                synchronized (inbox) {
                    inbox.addElement(new Text(m[0], m[1], new Date()));
                    inbox.notifyAll();
                    l = listener;
                }
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            }
        } catch (IOException e) {
            // the connection was closed
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        // Only text messages are made here: a type such as MessageConnection.BINARY_MESSAGE gets
        // an IllegalArgumentException, whereas JSR-120 connections also make binary messages.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(to, null, null);
    }

    public int numberOfSegments(Message m) {
        String s = ((TextMessage) m).getPayloadText();
        return s == null || s.length() <= 160 ? 1 : (s.length() + 152) / 153;
    }

    public Message receive() throws IOException {
        if (port < 0) {
            throw new IOException("a client connection receives nothing");
        }
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message m = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return m;
        }
    }

    public void send(Message m) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (m.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        String text = ((TextMessage) m).getPayloadText();
        SmsPhone.send("sms://" + (port < 0 ? 0 : port), m.getAddress(), text == null ? "" : text);
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (port < 0) {
            throw new IOException("a client connection receives nothing");
        }
        synchronized (inbox) {
            listener = l;
        }
    }

    public void close() throws IOException {
        synchronized (inbox) {
            closed = true;
            inbox.notifyAll();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** A text message: the address is the receiver's when sending, the sender's when received. */
    static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time;

        Text(String address, String text, Date time) {
            this.address = address;
            this.text = text;
            this.time = time;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
