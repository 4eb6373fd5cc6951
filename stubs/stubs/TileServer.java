/*
 * Stand-in for the map tile server and for a web server of KML files (the real servers are renderers
 * and hosts that cannot be had here). Serves, on 127.0.0.1 only:
 *   /tile?x=X&y=Y&zoom=Z  a 256x256 PNG drawn for that tile (its grid, a colour from x, y and zoom, and
 *                         the numbers), so two tiles differ;
 *   /files/NAME           the bytes of NAME from the folder given as the second argument.
 * Usage: java stubs.TileServer PORT [FOLDER]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class TileServer {

    private final HttpServer server;
    /** Number of tile requests answered, for runs and tests. */
    public volatile int tilesServed;
    /** Query string of the last /files/ request (a KML overlay appends the view), for runs and tests. */
    public volatile String lastFileQuery;

    public TileServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tile", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                try {
                    reply(ex, 200, "image/png", tile(Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y")),
                            Integer.parseInt(q.get("zoom"))));
                    tilesServed++;
                } catch (RuntimeException e) {
                    reply(ex, 400, "text/plain", "bad tile request".getBytes());
                }
            }
        });
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(folder, ex.getRequestURI().getPath().substring("/files/".length()));
                lastFileQuery = ex.getRequestURI().getRawQuery();
                if (folder == null || !f.isFile()) {
                    reply(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    String type = f.getName().endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : "application/octet-stream";
                    reply(ex, 200, type, Files.readAllBytes(f.toPath()));
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Draws the PNG of one tile. */
    static byte[] tile(int x, int y, int zoom) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((x * 53 + zoom * 17) & 0xff, (y * 97 + zoom * 31) & 0xff, 160 + (zoom * 5 & 0x3f)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 255, 255);
        g.drawString(x + "," + y + " z" + zoom, 8, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        TileServer s = new TileServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("tile server on 127.0.0.1:" + s.port());
    }
}
