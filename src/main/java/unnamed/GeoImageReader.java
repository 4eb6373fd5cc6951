package unnamed;

import app.MapMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/** Reads the index of a packed image file and loads images from it */
public final class GeoImageReader implements Runnable {

    private String path;
    private volatile Connection connection;
    private boolean indexed;
    private boolean quiet;
    public volatile boolean finished;
    private volatile boolean cancelled;
    private double latitude;
    private double longitude;
    private int zoom;

    // Number of image records in the file
    public int count;
    private Vector entries;

    public long dataOffset;

    public byte[] buffer = new byte[40000];
    private byte[] recordBuffer = new byte[13];

    private int[] recordValues = new int[13];

    private void startThread() {
        if (indexed)
            entries = new Vector();
        Thread t = new Thread(this);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    public GeoImageReader(String inPath, boolean inQuiet) {
        path = inPath;
        quiet = inQuiet;
        startThread();
    }

    /**
     * A cancel makes loadImage return false at once instead of waiting for the header read to
     * finish.
     */
    public final void cancel() {
        finished = false;
        cancelled = true;
        try {
            if (connection != null) connection.close();
        } catch (Throwable t) {} 
    }

    public final void run() {
        try {
            readIndex();
        } finally {
            finished = true;
        }
    }
    
    private void readIndex() {
        InputStream in = null;
        try {
            try {
                connection = Connector.open("file:///" + path, Connector.READ);
                in = ((FileConnection)connection).openInputStream();
                // Degrees plus minutes over 60. Example: bytes 45 and 30 give 45.5.
                latitude = in.read() + (in.read() / 60.0);
                longitude = in.read() + (in.read() / 60.0);
                zoom = in.read();
                int c = 0;
                // Big-endian 4-byte count. A read() at end of stream returns -1, which corrupts
                // the value rather than throwing.
                c += in.read() << 24;
                c += in.read() << 16;
                c += in.read() << 8;
                c += in.read();
                count = c;
                // Records are only read into entries when indexed is true. Nothing shown ever sets
                // indexed, so it stays false and loadImage falls back to scanEntry.
                if (indexed) {
                    for (int i = 0; i < c; i++) {
                        int first = 0;
                        first += in.read() << 24;
                        first += in.read() << 16;
                        first += in.read() << 8;
                        first += in.read();
                        int second = 0;
                        second += in.read() << 24;
                        second += in.read() << 16;
                        second += in.read() << 8;
                        second += in.read();
                        int id = 0;
                        id += in.read() << 24;
                        id += in.read() << 16;
                        id += in.read() << 8;
                        id += in.read();
                        // Skip the unused byte of the record
                        in.read();
                        ImageEntry e = new ImageEntry(
                                id, first,
                                second, 0, (byte) 9);
                        int size = 0;
                        size += in.read() << 24;
                        size += in.read() << 16;
                        size += in.read() << 8;
                        size += in.read();
                        e.size = size;
                        int offset = 0;
                        offset += in.read() << 24;
                        offset += in.read() << 16;
                        offset += in.read() << 8;
                        offset += in.read();
                        // Offset is relative to dataOffset, not to the start of the file.
                        e.offset = offset;
                        entries.addElement(e);
                    }
                }
                //Offset of first image should be 9 even if none are read
                dataOffset = ((count * 21) + 9);
                if (!quiet)
                    ScreenManager.instance.setViewport(latitude, longitude, zoom);
            } finally {
                // If opening failed, in is still null and the opening error is the one reported.
                if (in != null)
                    in.close();
            }
        } catch (Throwable t) {
            // A file that cannot be opened or read is reported, unless the reader was cancelled.
            if (!cancelled)
                MapMidlet.showmsg(ResourceStrings.get(16), t.toString(), AlertType.ERROR, ScreenManager.instance);
        }
    }

    /**
     * Searches from the end, so when records repeat, the last matching one wins.
     */
    private ImageEntry findEntry(final Tile tile) {
        ImageEntry ce = null;
        for (int i = entries.size()-1; i>=0; i--) {
            ce = (ImageEntry)entries.elementAt(i);
            if (ce.zoom == tile.zoom && ce.tileX == tile.tileX && ce.tileY == tile.tileY) {
                return ce;
            }
        }
        return null;
    }

    /**
     * Blocks until the header has been read or the reader is cancelled. It returns false when
     * cancelled or when no entry matches. After the header is read it returns true even if the
     * image failed to load, so callers must check tile.image.
     */
    public final boolean loadImage(final Tile tile) {
        try {
            while (!finished && !cancelled)
                Thread.sleep(100);
        } catch (Throwable t) {}
        if (cancelled)
            return false;
        ImageEntry e = null;
        if (indexed && (e = findEntry(tile)) == null)
            return false;
        // scanEntry and the read both reuse the shared connection and buffers, so only one load
        // may run at a time.
        synchronized (this) {
            if (!indexed && (e = scanEntry(tile)) == null)
                return false;
            InputStream in = null;
            try {
                in = ((FileConnection)connection).openInputStream();
                try {
                    //Skip to the offset of the png data
                    long toSkip = dataOffset + e.offset;
                    // skip may move fewer bytes than asked. Giving up after 100 tries keeps a
                    // stalled stream from looping forever.
                    int tries = 100;
                    while (toSkip > 0) {
                        toSkip -= in.skip(toSkip);
                        if (--tries == 0) throw new Exception("Underskip!");
                    }
                    int size = e.size;
                    long available = ((FileConnection)connection).fileSize()
                            - dataOffset - e.offset;
                    // Rejects a size that is negative or runs past the end of the file before the
                    // buffer is grown to that size.
                    if (size < 0 || size > available)
                        throw new IOException("Invalid image size");
                    // The buffer only grows and is kept for later loads. Clearing the old one
                    // first lets it be collected before the new allocation.
                    if (e.size > buffer.length) {
                        buffer = null;
                        buffer = new byte[e.size];
                    }
                    int curread = 0;
                    // A single read may return fewer bytes than requested,
                    // so keep reading until the desired size is reached.
                    while (curread != size) {
                        int read = in.read(buffer, curread, (size - curread));
                        if (read < 0)
                            throw new IOException("Unexpected end of file");
                        curread += read;
                    }

                    // Frees memory before decoding, since createImage needs room beside the
                    // buffer.
                    System.gc();
                    tile.image = Image.createImage(
                                 buffer, 0, size);
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                //Don't do much of anything if we get this error
            }
            return true;
        }
    }

    /**
     * Reads the records one by one until one matches tile, without keeping the index. It returns null
     * on no match or on any error. Must be called while holding this object's lock because
     * recordBuffer and recordValues are shared.
     */
    private ImageEntry scanEntry(Tile tile) {
        ImageEntry e = null;
        int i=0;
        try {
            InputStream in = ((FileConnection)connection).openInputStream();
            try {
                // Skips the 9-byte header to reach the first record. Reading the bytes keeps the
                // stream aligned where skip may move fewer.
                for (int k = 0; k < 9; k++) in.read();
                
                for (i=0; i<count; i++) {
                    // A single read may return fewer bytes than requested
                    int tread = 0;
                    // Reads id fields plus the spare byte, 13 bytes, leaving size and offset
                    // unread.
                    while (tread != recordBuffer.length) {
                        int read = in.read(recordBuffer, tread,
                                 recordBuffer.length - tread);
                        if (read < 0)
                            throw new IOException("Unexpected end of file");
                        tread += read;
                    }
                    //Convert the signed bytes of the first 12 bytes
                    //to unsigned values
                    
                    for (int j=11;j>=0; j--)
                        if (recordBuffer[j]<0)
                            recordValues[j] = recordBuffer[j] + 256;
                        else
                            recordValues[j] = recordBuffer[j];
                    int first = 0;
                    first += (recordValues[0]) << 24;
                    first += (recordValues[1]) << 16;
                    first += (recordValues[2]) << 8;
                    first += (recordValues[3]);
                    int second = 0;
                    second += (recordValues[4]) << 24;
                    second += (recordValues[5]) << 16;
                    second += (recordValues[6]) << 8;
                    second += (recordValues[7]);
                    int id = 0;
                    id += (recordValues[8]) << 24;
                    id += (recordValues[9]) << 16;
                    id += (recordValues[10]) << 8;
                    id += (recordValues[11]);
                    
                    if (tile.tileY == second 
                             && tile.tileX == first && tile.zoom == id) {
                        e = new ImageEntry(
                                id, first,
                                second, 0, (byte) 9);
                    }

                    // Only a matching record reads its size and offset. Others skip those 8 bytes
                    // to stay aligned on the 21-byte record boundary.
                    if (e != null) {
                        //This is the desired entry, read in the rest
                        int size = 0;
                        size += in.read() << 24;
                        size += in.read() << 16;
                        size += in.read() << 8;
                        size += in.read();
                        e.size = size;
                        int iOffset = 0;
                        iOffset += in.read() << 24;
                        iOffset += in.read() << 16;
                        iOffset += in.read() << 8;
                        iOffset += in.read();
                        e.offset = iOffset;
                    } else {
                        //Skip the 8 bytes we're not interested in
                        for (int k = 0; k < 8; k++) in.read();
                    }
                    if (e != null)
                        break;
                }
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            //Don't do much of anything if we get this error
        } 
        return e;
    }

}
