package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the device at the other end of the phone's IrDA port: an OBEX server over TCP
 * (what bluecove's tcpobex speaks) on 127.0.0.1. It answers CONNECT, PUT and DISCONNECT and writes
 * the body of each PUT to FOLDER/NAME, NAME being the object's NAME header with path characters
 * replaced ("received" when there is none); a PUT whose file cannot be written is answered with
 * 0xD0 (internal server error).
 * <p>
 * Run: {@code java -cp target/classes stubs.ObexReceiver <port> <folder>}; the phone's IrDA
 * stand-in (org.microemu.cldc.irdaobex.Connection) reaches it through the system property
 * irda-peer, default 127.0.0.1:8083.
 */
public final class ObexReceiver implements Runnable {

    private static final int MAX_PACKET = 4096;

    private final ServerSocket server;
    private final File folder;
    /** The file written last, or null. */
    public volatile File received;

    public ObexReceiver(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "ObexReceiver");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                new Thread("OBEX session") {
                    public void run() {
                        try {
                            session(new DataInputStream(s.getInputStream()), s.getOutputStream());
                        } catch (IOException e) {
                            System.out.println("OBEX session ended: " + e);
                        } finally {
                            try {
                                s.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One OBEX session: packets are opcode, 16-bit length (of the whole packet), data. */
    private void session(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String name = null;
        while (true) {
            int op = in.read();
            if (op < 0) {
                return;
            }
            byte[] data = new byte[in.readUnsignedShort() - 3];
            in.readFully(data);
            if (op == 0x80) {
                // CONNECT: OBEX 1.0, no flags, our largest packet
                reply(out, 0xA0, new byte[] {0x10, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET});
            } else if (op == 0x81) {
                reply(out, 0xA0, new byte[0]);
                return;
            } else if ((op & 0x7f) == 0x02) {
                for (int i = 0; i < data.length;) {
                    int hi = data[i] & 0xff;
                    int kind = hi >> 6;
                    int len = kind == 2 ? 2 : kind == 3 ? 5 : ((data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff));
                    if (hi == 0x01) {
                        name = new String(data, i + 3, len - 3, "UTF-16BE");
                        int end = name.indexOf('\0');
                        name = end >= 0 ? name.substring(0, end) : name;
                    } else if (hi == 0x48 || hi == 0x49) {
                        body.write(data, i + 3, len - 3);
                    }
                    i += len;
                }
                if (op == 0x82) {
                    int code = 0xA0;
                    try {
                        save(name, body.toByteArray());
                    } catch (IOException e) {
                        code = 0xD0;
                    }
                    body.reset();
                    name = null;
                    reply(out, code, new byte[0]);
                } else {
                    reply(out, 0x90, new byte[0]);
                }
            } else {
                // not implemented
                reply(out, 0xD1, new byte[0]);
            }
        }
    }

    private static void reply(OutputStream out, int code, byte[] data) throws IOException {
        int len = 3 + data.length;
        out.write(new byte[] {(byte) code, (byte) (len >> 8), (byte) len});
        out.write(data);
        out.flush();
    }

    private void save(String name, byte[] body) throws IOException {
        name = name == null || name.length() == 0 ? "received" : name.replace('/', '_').replace('\\', '_');
        File f = new File(folder, name);
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(body);
        } finally {
            out.close();
        }
        received = f;
        System.out.println("received " + f + " (" + body.length + " bytes)");
    }

    public static void main(String[] args) throws Exception {
        ObexReceiver r = new ObexReceiver(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        System.out.println("OBEX receiver on 127.0.0.1:" + r.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
