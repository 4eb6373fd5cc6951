/*
 * Tests HttpUtil against an in-process HTTP server, and PaletteEncoder and ItemPickerList against
 * the emulated MIDlet. The server counts requests and answers /r/N with a chain of redirects. For
 * a multipart post it echoes each part as name=value text, so a test can tell that the whole form
 * arrived. HttpUtil passes bodies as base64 strings, hence the text and base64 helpers. The
 * palette tests index real or hand-built ARGB pixels and check the written palette against them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.MapMidlet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 15: HttpUtil against a local HTTP server, PaletteEncoder, ItemPickerList. */
public class UtilTest {

    private static HttpServer server;
    private static String base;
    private static int requests;

    /** /r/N redirects N times (302, 301, 307 in turn) before the body; /post answers with the form's parts. */
    @BeforeClass
    public static void start() throws Exception {
        // Started first because the palette and picker tests use the running MIDlet and its
        // canvas.
        Emulator.start();
        // Port 0 takes a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests++;
                String path = ex.getRequestURI().getPath();
                byte[] body = "map data".getBytes("ISO-8859-1");
                // /r/0 ends the chain and falls through to the body.
                if (path.startsWith("/r/") && !path.equals("/r/0")) {
                    int n = Integer.parseInt(path.substring(3));
                    ex.getResponseHeaders().set("Location", base + "/r/" + (n - 1));
                    // The status comes from n % 3: /r/4 gives 301, /r/3 gives 302, /r/2 gives 307
                    // and /r/1 gives 301. So a chain from /r/4 meets each code.
                    ex.sendResponseHeaders(new int[] {302, 301, 307}[n % 3], -1);
                    // The -1 length means no body is sent, so the exchange is closed here without
                    // writing a stream.
                    ex.close();
                    return;
                }
                if (path.equals("/post")) {
                    body = parts(ex).getBytes("ISO-8859-1");
                }
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** "name=value;" for each part of the posted body, split at the boundary its Content-Type names. */
    private static String parts(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // The boundary is the header text after "boundary=", prefixed with the "--" that precedes
        // it in the body.
        String b = "--" + type.substring(type.indexOf("boundary=") + 9);
        // The \A delimiter only matches at the start of input, so next() returns the whole body.
        String body = new java.util.Scanner(ex.getRequestBody(), "ISO-8859-1").useDelimiter("\\A").next();
        if (!body.startsWith(b + "\r\n") || !body.endsWith("\r\n" + b + "--\r\n")) {
            return "bad body";
        }
        // The -1 limit keeps the empty piece before the first boundary and the "--\r\n" after the
        // last. The loop skips both by running from 1 to length - 2.
        String[] p = body.split(b, -1);
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < p.length - 1; i++) {
            int name = p[i].indexOf("name=\"") + 6;
            // The value runs from after the blank line that ends the part headers to before the
            // CRLF ahead of the next boundary.
            String value = p[i].substring(p[i].indexOf("\r\n\r\n") + 4, p[i].length() - 2);
            // File parts report their size instead of their bytes, so 50000 zero bytes come back
            // as "50000 bytes".
            s.append(p[i], name, p[i].indexOf('"', name)).append('=')
                    .append(p[i].contains("filename") ? value.length() + " bytes" : value).append(';');
        }
        return s.toString();
    }

    private static String text(String base64) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the bytes pass through unchanged.
        return new String(Base64Codec.decodeString(base64, true), "ISO-8859-1");
    }

    private static String base64(String s) throws Exception {
        return Base64Codec.encodeBytes(s.getBytes("ISO-8859-1"), true);
    }

    @Test
    public void httpCallsFollowRedirectsFetchAndPostAForm() throws Exception {
        ScreenManager.downloadCompleted = false;
        int before = ScreenManager.bytesReceived;
        // /r/4 takes four redirects to reach the 8-byte body, which adds 8 to bytesReceived.
        assertEquals("map data", text(HttpUtil.fetchString(base + "/r/4")));
        assertTrue(ScreenManager.downloadCompleted);
        assertEquals(8, ScreenManager.bytesReceived - before);
        HttpConnection c = HttpUtil.openConnection(base + "/r/3");
        assertEquals(200, c.getResponseCode());
        // The connection ends on the URL of the last hop.
        assertTrue(c.getURL().endsWith("/r/0"));
        c.close();

        String boundary = HttpUtil.newBoundary();
        StringBuffer form = new StringBuffer();
        HttpUtil.appendFormParts(form, new String[] {"name", "lat"}, new String[] {"Track 1", "50.1"}, boundary);
        HttpUtil.appendFormPart(form, "note", "", boundary);
        // The file part's header is written by hand. Its data and the closing boundary go to
        // postMultipart separately, as data and trailer.
        form.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.gpx\"\r\n\r\n");
        final Vector progress = new Vector();
        String reply = HttpUtil.postMultipart(base64(form.toString()), new byte[50000],
                base64("\r\n--" + boundary + "--\r\n"), base + "/post", boundary, new StatusListener() {
                    public void showStatus(byte pct, String msg) {
                        progress.addElement(String.valueOf(pct));
                    }
                });
        assertEquals("name=Track 1;lat=50.1;note=;file=50000 bytes;", text(reply));
        // These are the percentages the listener got, in the order postMultipart reported them.
        assertEquals("[5, 10, 40, 80, 100, 95, 100]", progress.toString());
        // the trailer goes out without data, and data without a trailer
        String fields = form.substring(0, form.lastIndexOf("--" + boundary));
        // The form is cut before the file part, so the fields end with their own CRLF and the
        // trailer needs none in front. The call passes no data.
        assertEquals("name=Track 1;lat=50.1;note=;", text(HttpUtil.postMultipart(base64(fields), null,
                base64("--" + boundary + "--\r\n"), base + "/post", boundary, null)));
        // Here the data carries its own closing boundary and no trailer is passed. The single byte
        // "x" is the file.
        assertEquals("name=Track 1;lat=50.1;note=;file=1 bytes;", text(HttpUtil.postMultipart(base64(form.toString()),
                ("x\r\n--" + boundary + "--\r\n").getBytes("ISO-8859-1"), null, base + "/post", boundary, null)));
        // Space, ?, &, @, :, (, ) and % are escaped, while letters and / stay as they are.
        assertEquals("a%20b%3F%26%40%3A%28%29c/%25", HttpUtil.urlEncode("a b?&@:()c/%"));
    }

    @Test
    public void redirectsStopAfterFiveRequestsAndFailuresGiveNothing() throws Exception {
        requests = 0;
        // /r/5 would need six requests. After five, fetchString stops and returns an empty string.
        assertEquals("", text(HttpUtil.fetchString(base + "/r/5")));
        assertEquals(5, requests);
        // A request that can't be completed also gives an empty string, and postMultipart gives
        // null.
        assertEquals("", text(HttpUtil.fetchString("http://127.0.0.1:1/x")));
        assertNull(HttpUtil.postMultipart("", new byte[1], "", "http://127.0.0.1:1/post", "b", null));
    }

    private static byte[] palette(PaletteEncoder enc, ArgbImage image) throws Exception {
        enc.encode(image);
        // computeBitDepth runs between encode and writePalette. The length checked below, 3 <<
        // bitsPerIndex, shows that one 3-byte entry is written for each possible index.
        enc.computeBitDepth();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.writePalette(out);
        return out.toByteArray();
    }

    @Test
    public void paletteIndexesAPaintedMapView() throws Exception {
        ScreenManager sm = ScreenManager.instance;
        // the map itself, without the start's status hint text over it
        sm.statusHint = null;
        Image shot = Image.createImage(sm.getWidth(), sm.getHeight());
        sm.paint(shot.getGraphics());
        ArgbImage image = new ArgbImage();
        image.pixels = new int[shot.getWidth() * shot.getHeight()];
        image.indices = new byte[image.pixels.length];
        shot.getRGB(image.pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        PaletteEncoder enc = new PaletteEncoder();
        byte[] pal = palette(enc, image);
        // Unused entries pad the palette up to 2^bitsPerIndex entries.
        assertEquals(3 << enc.bitsPerIndex, pal.length);
        for (int i = 0; i < image.pixels.length; i++) {
            int k = (image.indices[i] & 0xff) * 3;
            // Each pixel's index must point at an entry holding its own RGB. Alpha is not stored
            // in the palette.
            assertEquals(image.pixels[i] & 0xffffff, (pal[k] & 0xff) << 16 | (pal[k + 1] & 0xff) << 8 | (pal[k + 2] & 0xff));
        }
    }

    @Test
    public void paletteSharesOneTransparentSlotAndRefusesA257thColour() throws Exception {
        ArgbImage image = new ArgbImage();
        image.pixels = new int[] {0xffff0000, 0x0000ff00, 0x100000ff, 0xffff0000, 0x0000ff00, 0xff0000ff};
        image.indices = new byte[6];
        PaletteEncoder enc = new PaletteEncoder();
        // Red, green and blue fill the first three entries. The fourth of the four entries that
        // two index bits allow is zero padding.
        assertArrayEquals(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0}, palette(enc, image));
        // The alpha-0 green and the alpha-0x10 blue both get index 1, the slot of the first
        // non-opaque pixel. The opaque blue gets its own index, 2.
        assertArrayEquals(new byte[] {0, 1, 1, 0, 1, 2}, image.indices);
        assertEquals(1, enc.transparentIndex);
        // the first transparent pixel has an opaque pixel's colour: the shared slot is that one
        image.pixels = new int[] {0xffff0000, 0x00ff0000, 0x0000ff00, 0xff0000ff};
        image.indices = new byte[4];
        enc = new PaletteEncoder();
        enc.encode(image);
        // Transparent red joins opaque red's slot 0, and transparent green then uses that slot
        // too. Opaque blue gets 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, image.indices);

        image.pixels = new int[257];
        image.indices = new byte[257];
        for (int i = 0; i < 257; i++) {
            // Each i gives a different grey, with i = 256 wrapping to 0xff010100, so there are 257
            // distinct opaque colours.
            image.pixels[i] = 0xff000000 | i * 0x010101;
        }
        try {
            new PaletteEncoder().encode(image);
            fail("257 colours");
        } catch (IOException e) {
            assertEquals("canenc", e.getMessage());
        }
        // Indices were written up to the 256th colour before the 257th failed. Index 255, stored
        // as a byte, reads -1.
        assertEquals(-1, image.indices[255]);
    }

    @Test
    public void pickerFillsTheNumberFieldWithANumberUsedBefore() throws Exception {
        MapMidlet.mm.showSMSSendForm();
        Form sms = (Form) Emulator.current(Form.class);
        ((TextField) sms.get(0)).setString("5551234");
        // Sending to 5551234 shows an alert and leaves the number in the history that the picker
        // lists.
        MapMidlet.mm.commandAction(Emulator.command(sms, ResourceStrings.get(6)), sms);
        Emulator.current(Alert.class);
        MapMidlet.mm.showSMSSendForm();
        sms = (Form) Emulator.current(Form.class);
        MapMidlet.mm.commandAction(Emulator.command(sms, ResourceStrings.get(61)), sms);
        ItemPickerList picker = (ItemPickerList) Emulator.current(ItemPickerList.class);
        // The number used before is the picker's first entry.
        assertEquals("5551234", picker.getString(0));
        picker.setSelectedIndex(0, true);
        picker.commandAction(picker.selectCommand, picker);
        assertEquals("5551234", ((TextField) sms.get(0)).getString());
        // Selecting it fills the number field and returns to the same form.
        assertSame(sms, Emulator.current(Form.class));
    }
}
