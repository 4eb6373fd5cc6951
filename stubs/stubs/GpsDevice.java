/*
 * Stand-in for a GPS receiver (a device that cannot be had here). It sends NMEA 0183 sentences
 * (GGA, RMC, GSA, GSV) with valid checksums, once a second, for a position that it is given or that
 * moves along a path, to every client of a TCP socket on 127.0.0.1 (the program's serial GPS URL
 * socket://127.0.0.1:PORT points at it) and, after startBluetooth(), to every client of its
 * serial-port (SPP) service "GPS" on bluecove's emulated Bluetooth stack.
 * Usage: java stubs.GpsDevice PORT LAT,LON [LAT,LON ...] [speedKmh] [bt]
 * With bt it is also a Bluetooth device: it starts the emulated stack's registry on port 8090
 * (system property bluecove.emu.rmiRegistryPort), which a phone run with the system properties
 * bluecove.stack=emulator and bluecove.emu.rmiRegistryPort=8090 joins.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class GpsDevice implements Runnable {

    private final ServerSocket server;
    /** Output streams of the connected clients, and what stop() closes. */
    private final List<OutputStream> clients = new ArrayList<OutputStream>();
    private final List<Closeable> open = new ArrayList<Closeable>();
    private double[] path = {0, 0};
    private double speedKmh;
    private long startTime = System.currentTimeMillis();
    private volatile boolean fix = true;
    private volatile boolean running = true;
    private volatile boolean sending = true;

    public GpsDevice(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this, "gps-accept");
        accept.setDaemon(true);
        accept.start();
        Thread send = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    if (sending) {
                        broadcast(sentences());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "gps-send");
        send.setDaemon(true);
        send.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sets a fixed position. */
    public synchronized void setPosition(double lat, double lon) {
        setPath(new double[] {lat, lon}, 0);
    }

    /** Moves from point to point of {lat0, lon0, lat1, lon1, ...} at the given speed, from now on. */
    public synchronized void setPath(double[] latLon, double speedKmh) {
        this.path = latLon.clone();
        this.speedKmh = speedKmh;
        this.startTime = System.currentTimeMillis();
    }

    /** With false the receiver reports no fix (GGA quality 0, GSA mode 1, RMC status V). */
    public void setFix(boolean fix) {
        this.fix = fix;
    }

    /** With false the once-a-second sentences stop; send() still reaches the clients. */
    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /** Sends text as it is (sentences with "\r\n") to every client now. */
    public void send(String text) {
        broadcast(text);
    }

    public void run() {
        while (running) {
            try {
                Socket s = server.accept();
                add(s.getOutputStream(), s);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void add(OutputStream out, Closeable connection) {
        synchronized (clients) {
            clients.add(out);
            open.add(connection);
        }
    }

    /**
     * Offers the sentences also as the serial-port service "GPS" of a discoverable device of its
     * own on bluecove's emulated stack (a stack of this thread, so a phone in the same JVM keeps
     * its own). Without the system property bluecove.emu.rmiRegistryPort the stack's devices live
     * in this JVM. Returns the device's Bluetooth address once the service is open.
     */
    public String startBluetooth() throws Exception {
        final Object[] result = new Object[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
                    if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) {
                        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", "0");
                    }
                    LocalDevice local = LocalDevice.getLocalDevice();
                    local.setDiscoverable(DiscoveryAgent.GIAC);
                    final StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                            "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
                    synchronized (clients) {
                        open.add(notifier::close);
                    }
                    synchronized (result) {
                        result[0] = local.getBluetoothAddress();
                        result.notifyAll();
                    }
                    while (running) {
                        StreamConnection c = notifier.acceptAndOpen();
                        add(c.openOutputStream(), c::close);
                    }
                } catch (Exception e) {
                    synchronized (result) {
                        if (result[0] == null) {
                            result[0] = e;
                        }
                        result.notifyAll();
                    }
                }
            }
        }, "gps-bluetooth");
        t.setDaemon(true);
        synchronized (result) {
            t.start();
            long end = System.currentTimeMillis() + 10000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                result.wait(1000);
            }
        }
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (String) result[0];
    }

    /** Closes the socket, the Bluetooth service and every client. */
    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (clients) {
            for (Closeable c : open) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
            open.clear();
            clients.clear();
        }
    }

    private void broadcast(String text) {
        synchronized (clients) {
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    OutputStream out = clients.get(i);
                    out.write(text.getBytes("US-ASCII"));
                    out.flush();
                } catch (IOException e) {
                    clients.remove(i);
                }
            }
        }
    }

    /** Position, course and speed now: {lat, lon, course, speedKmh}. */
    synchronized double[] state() {
        double km = speedKmh * (System.currentTimeMillis() - startTime) / 3600000.0;
        for (int i = 0; i + 3 < path.length; i += 2) {
            double leg = distanceKm(path[i], path[i + 1], path[i + 2], path[i + 3]);
            double course = bearing(path[i], path[i + 1], path[i + 2], path[i + 3]);
            if (km <= leg) {
                double f = leg == 0 ? 0 : km / leg;
                return new double[] {path[i] + (path[i + 2] - path[i]) * f, path[i + 1] + (path[i + 3] - path[i + 1]) * f, course, speedKmh};
            }
            km -= leg;
        }
        return new double[] {path[path.length - 2], path[path.length - 1], 0, 0};
    }

    String sentences() {
        double[] st = state();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String time = String.format(Locale.US, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        String date = String.format(Locale.US, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        String lat = coord(st[0], 2) + (st[0] < 0 ? ",S" : ",N");
        String lon = coord(st[1], 3) + (st[1] < 0 ? ",W" : ",E");
        StringBuilder b = new StringBuilder();
        // Satellite count, dilution, altitude and geoid height are fixed here, unlike a real
        // receiver, which reports measured values.
        b.append(sentence("GPGGA," + time + "," + lat + "," + lon + "," + (fix ? 1 : 0) + ",08,0.9,123.4,M,46.9,M,,"));
        b.append(sentence("GPRMC," + time + "," + (fix ? "A" : "V") + "," + lat + "," + lon + ","
                + String.format(Locale.US, "%.1f,%.1f", st[3] / 1.852, st[2]) + "," + date + ",,"));
        b.append(sentence("GPGSA,A," + (fix ? 3 : 1) + ",04,05,09,12,24,25,29,31,,,,,1.8,0.9,1.5"));
        b.append(sentence("GPGSV,2,1,08,04,40,083,46,05,17,308,41,09,07,344,39,12,28,211,43"));
        b.append(sentence("GPGSV,2,2,08,24,62,125,45,25,33,270,40,29,11,030,35,31,50,160,44"));
        return b.toString();
    }

    static String coord(double v, int degDigits) {
        v = Math.abs(v);
        int deg = (int) v;
        return String.format(Locale.US, "%0" + degDigits + "d%07.4f", deg, (v - deg) * 60);
    }

    /** "$" + body + "*" + checksum + CRLF. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + String.format("*%02X\r\n", sum);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.sin((p2 - p1) / 2) * Math.sin((p2 - p1) / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(Math.toRadians(lon2 - lon1) / 2) * Math.sin(Math.toRadians(lon2 - lon1) / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        return (deg + 360) % 360;
    }

    public static void main(String[] args) throws Exception {
        boolean bt = args[args.length - 1].equals("bt");
        if (bt) {
            args = java.util.Arrays.copyOf(args, args.length - 1);
            System.setProperty("bluecove.emu.rmiRegistry", "true");
            if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) {
                System.setProperty("bluecove.emu.rmiRegistryPort", "8090");
            }
        }
        int n = args.length - 1;
        double speed = 0;
        if (n > 1 && args[args.length - 1].indexOf(',') < 0) {
            speed = Double.parseDouble(args[args.length - 1]);
            n--;
        }
        double[] p = new double[n * 2];
        for (int i = 0; i < n; i++) {
            String[] ll = args[i + 1].split(",");
            p[i * 2] = Double.parseDouble(ll[0]);
            p[i * 2 + 1] = Double.parseDouble(ll[1]);
        }
        GpsDevice d = new GpsDevice(Integer.parseInt(args[0]));
        d.setPath(p, speed);
        System.out.println("GPS stand-in on socket://127.0.0.1:" + d.port());
        if (bt) {
            System.out.println("GPS stand-in on Bluetooth " + d.startBluetooth());
        }
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            d.stop();
        }
    }
}
