package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Offline maps with the network off: a map file imported into an internal layer, a packed image
 * file as an external layer, and a cancelled import. MicroEmulator's file:// root is a folder of
 * this test.
 */
public class OfflineMapTest {

    private static final int RED = 0xd02020;
    private static final int BLUE = 0x2020d0;
    private static File root;
    private static ScreenManager c;

    @BeforeClass
    public static void fileRoot() throws Exception {
        File home = Files.createTempDirectory("offline").toFile();
        // MicroEmulator's file root lies under user.home, so a temporary home keeps these files
        // apart from any others.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        c = Emulator.start();
        // With the network off, tiles can only come from the offline layers.
        c.onlineMode = false;
    }

    private static byte[] png(int rgb) throws IOException {
        // Every pixel of a single-colour 256 x 256 tile shows which tile was drawn.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Header of both formats: 50°0' N, 0°0' E, zoom 5 and the tile count. */
    private static DataOutputStream header(OutputStream bytes, int count) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        // The first four bytes are degrees and minutes of latitude and longitude and the fifth is
        // the zoom. With the 4-byte count, the header takes 9 bytes.
        out.write(new byte[] {50, 0, 0, 0, 5});
        out.writeInt(count);
        return out;
    }

    /** One tile record of a map file: x, y, zoom, a spare byte, the length and the PNG. */
    private static void mapTile(DataOutputStream out, int x, int y, int rgb) throws IOException {
        byte[] p = png(rgb);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(5);
        out.writeByte(0);
        out.writeInt(p.length);
        out.write(p);
        out.flush();
    }

    /** Chooses entry i of the More list, then entry j of the list it shows. */
    private static Displayable more(int i, int j) throws Exception {
        List list = (List) MapMidlet.mm.get_listMore();
        list.setSelectedIndex(i, true);
        Displayable before = MapMidlet.display_.getCurrent();
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, list);
        Displayable d = Emulator.next(before);
        if (j >= 0) {
            ((List) d).setSelectedIndex(j, true);
            MapMidlet.mm.commandAction(List.SELECT_COMMAND, d);
        }
        return d;
    }

    private static void command(Displayable d, int label) throws Exception {
        Vector commands = Emulator.commands(d);
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.elementAt(i);
            if (cmd.getLabel().equals(ResourceStrings.get(label))) {
                // A progress canvas handles its own commands; every other screen passes them to
                // the MIDlet.
                CommandListener l = d instanceof ProgressCanvas ? (CommandListener) d : MapMidlet.mm;
                l.commandAction(cmd, d);
                return;
            }
        }
    }

    /** Imports file:///c/name through the More list's import form; returns the screen it shows. */
    private static Displayable importMap(String name) throws Exception {
        // Entry 7 of the More list is the import form, and resource string 6 labels its confirm
        // command.
        Form form = (Form) more(7, -1);
        ((TextField) form.get(0)).setString("c/" + name);
        command(form, 6);
        return Emulator.next(form);
    }

    private static void awaitLayers(int n) throws Exception {
        // Polls for up to 10 s for the layer count to reach n.
        for (int i = 0; i < 100 && Settings.internalLayers.length < n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, Settings.internalLayers.length);
    }

    /** Waits until the map shows red left of the centre and blue right of it. */
    private static void awaitRedBlue() throws Exception {
        int left = 0;
        int right = 0;
        for (int i = 0; i < 100 && (left != RED || right != BLUE); i++) {
            Thread.sleep(100);
            // Samples 20 px either side of the centre, one point in each of the two tiles.
            left = MapViewTest.painted(c, -20, 0);
            right = MapViewTest.painted(c, 20, 0);
        }
        assertEquals(Integer.toHexString(RED), Integer.toHexString(left));
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(right));
    }

    @Test
    public void anImportedMapFileIsDrawnAtItsPlace() throws Exception {
        int layers = Settings.internalLayers.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, 2);
        mapTile(out, 7, 5, RED);
        mapTile(out, 8, 5, BLUE);
        Files.write(new File(root, "test.map").toPath(), bytes.toByteArray());
        importMap("test.map");
        awaitLayers(layers + 1);
        // choosing the layer jumps to its own view (option 1): the centre is 0° E, tiles 7 | 8
        more(8, Settings.externalLayers.length + layers + 1);
        assertEquals(5, c.zoomLevel);
        awaitRedBlue();
        // a zoom keeps the chosen layer
        byte layer = c.mapLayer;
        // Key 49 zooms in one level; the test then waits for the refresh to finish.
        c.keyPressed(49);
        c.keyReleased(49);
        for (int i = 0; i < 50 && c.pollTask != null; i++) {
            Thread.sleep(100);
        }
        assertEquals(6, c.zoomLevel);
        assertEquals(layer, c.mapLayer);
    }

    @Test
    public void aPackedImageFileIsScannedAndItsImagesDrawn() throws Exception {
        byte[][] images = {png(0x20d020), png(RED), png(BLUE)};
        int[][] records = {{9, 9}, {7, 5}, {8, 5}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, records.length);
        int offset = 0;
        for (int i = 0; i < records.length; i++) {
            // A packed record holds x, y, zoom, a spare byte, length and offset, which is 21
            // bytes. Offsets count from the first image, after all records.
            out.writeInt(records[i][0]);
            out.writeInt(records[i][1]);
            out.writeInt(5);
            out.writeByte(0);
            out.writeInt(images[i].length);
            out.writeInt(offset);
            offset += images[i].length;
        }
        for (int i = 0; i < images.length; i++) {
            out.write(images[i]);
        }
        Files.write(new File(root, "packed.img").toPath(), bytes.toByteArray());
        // given in the settings form, the file is listed as an external layer
        Displayable before = MapMidlet.display_.getCurrent();
        MapMidlet.mm.showSettingForm();
        Form form = (Form) Emulator.next(before);
        ((TextField) form.get(8)).setString("c/packed.img");
        command(form, 6);
        // Entry 8 of the More list lists the layers, with the external file at index 1.
        assertEquals("E packed.img", ((List) more(8, 0)).getString(1));
        // the reader centres the map on the file's position (option 1) and serves its tiles
        c.setViewport(10, 10, 3);
        more(8, 1);
        assertTrue(c.infoText, c.infoText.startsWith("E packed.img "));
        awaitRedBlue();
        // Image data starts after the 9-byte header and 3 records of 21 bytes, which is 72.
        assertEquals(9 + 3 * 21, c.layerReader.dataOffset);
        // No record has x 7 and y 6, so no image can be read.
        Tile missing = new LayerTile(7, 6, 5, (byte) 8, false);
        assertFalse(c.layerReader.loadImage(missing));
    }

    @Test
    public void cancellingAnImportStopsBetweenTiles() throws Exception {
        int layers = Settings.internalLayers.length;
        File fifo = new File(root, "slow.map");
        // mkfifo needs a Unix-like system. The named pipe lets the test hand the import one tile
        // at a time.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Displayable progress = importMap("slow.map");
        // opened for reading and writing, the pipe does not wait for the loader to open it
        RandomAccessFile fd = new RandomAccessFile(fifo, "rw");
        OutputStream pipe = new FileOutputStream(fd.getFD());
        // Only the header and the first of the 3 declared tiles are written, so the loader blocks
        // on the second.
        mapTile(header(pipe, 3), 1, 1, RED);
        // the first tile opens the new layer's store; the loader then waits for the second
        String store = "layer" + (layers + 1);
        // The new layer's store is named "layer" followed by the new layer count.
        for (int i = 0; i < 100 && !Arrays.asList(listStores()).contains(store); i++) {
            Thread.sleep(50);
        }
        // The extra 200 ms lets the loader reach the blocking read of the second tile before the
        // cancel.
        Thread.sleep(200);
        // Resource string 2 labels the progress screen's cancel command.
        command(progress, 2);
        // the tile being read is finished, the next one is not read
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        mapTile(new DataOutputStream(rest), 2, 2, RED);
        mapTile(new DataOutputStream(rest), 3, 3, RED);
        // The second tile is the one being read at the cancel, so it is kept; the third must not
        // be stored.
        pipe.write(rest.toByteArray());
        fd.close();
        awaitLayers(layers + 1);
        c.memory.selectLayer(layers + 1);
        assertTrue(c.memory.loadLayerTile(new LayerTile(1, 1, 5, (byte) 8, false)));
        assertTrue(c.memory.loadLayerTile(new LayerTile(2, 2, 5, (byte) 8, false)));
        assertFalse(c.memory.loadLayerTile(new LayerTile(3, 3, 5, (byte) 8, false)));
    }

    private static String[] listStores() {
        String[] names = RecordStore.listRecordStores();
        return names != null ? names : new String[0];
    }
}
