package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The program's settings and saved state, all static. Memory loads them from a RecordStore with
 * read() at start and saves them with write(). The server addresses (tile server, NetRadar,
 * keep-alive host) and the serial GPS port are not saved: they are defaults the MIDlet may replace
 * from its application properties.
 */
public final class Settings {

    /** Version of the layout written by write(); read() refuses any other. */
    private static final int VERSION = 1;

    /** Numbered boolean options (isOptionSet/setFlag) and byte options (getSetting/setOption). */
    private static boolean[] flags = new boolean[16];
    private static byte[] options = new byte[8];

    static {
        // Defaults for when nothing is saved; read() overwrites them from the record.
        flags[1] = true;
        flags[12] = true;
        flags[13] = true;
        options[4] = 1;
        options[5] = 2;
        options[6] = 3;
    }

    // ------ Display ---------

    public static int language = 0;
    public static boolean fullScreen = false;
    public static int textColor = 0xffffff;
    public static int shadowColor = 0x000000;
    public static byte coordFormat = 1;
    public static boolean onlineMode = true;
    public static boolean marksVisible = true;
    public static boolean headingUp = false;
    public static boolean debugKeys = false;
    /**
     * lightOn and lightPending are not in write(), so each run starts from these values.
     */
    public static boolean lightOn = true;
    public static boolean lightPending = false;

    // ------ Tile cache ---------

    public static boolean lowMemory = false;
    public static boolean preloadNeighbours = true;
    public static boolean largeCache = false;
    public static int cacheSize = 12;
    /**
     * Not saved; this default holds unless the MIDlet replaces it.
     */
    public static String tileServerUrl = "http://127.0.0.1:8080/tile?x=";
    /** Map types offered (13 entries, as ScreenManager.collectFlags fills them). */
    public static boolean[] mapTypes = {
        true, true, true, true, true, true, true, true, true, true, true, true, true
    };

    // ------ Last view ---------

    /** Zoom 1..20 and the global pixel centre at that zoom: latitude 50, longitude 10. */
    public static int zoom = 4;
    /**
     * These fit a Mercator world 2048 pixels wide at zoom 4: (10 + 180) / 360 * 2048 is about
     * 1080, and latitude 50 gives about 694.
     */
    public static int mapX = 1080;
    public static int mapY = 694;
    public static byte mapTypeAndLayer = 3;
    public static boolean restoreOffset = false;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean adjustUp = true;
    public static int screenModeIndex = 0;
    public static int infoPageIndex = 0;
    public static int rotationIndex = 0;
    public static int trackStyleIndex = 0;
    public static int positionFormatIndex = 0;

    // ------ Map layers ---------

    /** Packed image files (external layers 1..E) and their names. */
    public static String[] externalLayers = new String[0];
    public static String[] externalLayerNames = new String[0];
    /** Imported layers kept in Memory and their names. */
    public static String[] internalLayers = new String[0];
    public static String[] internalLayerNames = new String[0];
    /** Latitude, longitude and zoom of each internal layer, three slots per layer. */
    public static float[] layerViewports = new float[0];

    // ------ Records ---------

    public static int trackId = -1;
    public static int importedTrackId = -1;
    public static int routeId = -1;
    public static int recordingRouteId = -1;
    public static boolean autoRecord = false;
    public static boolean newRecording = false;
    public static int waypointCounter = 1;
    /** Export format: 0 binary, 1 CSV, 2 GPX. */
    public static byte format = 2;

    // ------ GPS ---------

    /** GPS source: 0 Bluetooth, 1 serial port, 2 the phone's own location API. */
    public static byte gpsSource = 0;
    /** Serial port name, or a whole connection URL such as socket://127.0.0.1:port. */
    public static String serialPort = "COM0";
    /** Address of the GPS connection; cleared when it fails unless keepDevice is set. */
    public static String gpsAddress = Constants.DEFAULT_LABEL;
    public static String gpsDeviceName = Constants.DEFAULT_LABEL;
    public static boolean manualDisconnect = false;
    public static boolean pendingConnect = false;
    public static boolean keepDevice = true;
    /** Bluetooth address and channel saved by the device search. */
    public static String savedAddress = Constants.DEFAULT_ADDRESS;
    public static String savedChannel = null;
    public static boolean gpsPrimaryOption = false;
    public static boolean gpsSecondaryOption = false;
    public static boolean soundEnabled = true;
    public static boolean netRadarActive = false;
    /** NetRadar server URL and the keep-alive socket's "host:port"; not saved. */
    public static String radarUrl = "http://127.0.0.1:8081/radar";
    public static String keepAliveAddress = "127.0.0.1:5190";

    // ------ Track log ---------

    /** Odometer in metres. */
    public static float distance = 0;
    public static boolean navigationActive = true;
    /** Bit 1 logs by time (trackInterval, ms), bit 2 by distance (trackDistance, km). */
    public static int trackLogMode = 3;
    /**
     * Mode 3 sets both bits, so by default a point is logged every 10000 ms (10 s) and every 0.05
     * km (50 m).
     */
    public static long trackInterval = 10000L;
    public static double trackDistance = 0.05;
    public static boolean logOnTurns = true;
    public static boolean trackWorkerAllowed = true;
    public static boolean trackWorkerEnabled = true;
    public static boolean logNmea = false;
    /** Folder of the NMEA log, a path after "file:///" starting with a root of the phone. */
    public static String logFolder = "c/";
    public static int nmeaLogCounter = 0;

    // ------ State ---------

    public static boolean restored = false;
    public static boolean usageReported = false;
    /** Set after every menu action that may have changed a setting. */
    public static boolean changed = false;

    public static boolean isOptionSet(byte n) {
        // n must be 0..15; any other value throws ArrayIndexOutOfBoundsException.
        return flags[n];
    }

    public static void setFlag(byte n, boolean v) {
        flags[n] = v;
    }

    public static byte getSetting(byte n) {
        // n must be 0..7; any other value throws ArrayIndexOutOfBoundsException.
        return options[n];
    }

    public static void setOption(byte n, byte v) {
        options[n] = v;
    }

    public static boolean isBluetoothGps() {
        return gpsSource == 0;
    }

    public static boolean isSerialGps() {
        return gpsSource == 1;
    }

    public static boolean isInternalGps() {
        return gpsSource == 2;
    }

    /**
     * Connection URL of the serial GPS: serialPort itself when it is a URL, otherwise a comm:
     * URL for that port at 4800 baud, the NMEA rate.
     */
    public static String getGpsUrl() {
        if (serialPort.indexOf(':') >= 0) {
            return serialPort;
        }
        return "comm:" + serialPort + ";baudrate=4800";
    }

    // ------ Persistence ---------

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // A presence flag comes before the string, so null survives the round trip; writeUTF
        // itself cannot take null.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        // The count comes first so readStrings() can size its array; a null array throws
        // NullPointerException here.
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            writeString(out, a[i]);
        }
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] a = new String[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = readString(in);
        }
        return a;
    }

    /**
     * Loads every saved setting, in the order write() stores them.
     */
    public static void read(DataInputStream in) throws IOException {
        // Checked before any field is touched, so a record of another version leaves every setting
        // unchanged. An IOException further on leaves the fields read so far changed and the rest
        // at their earlier values.
        if (in.readInt() != VERSION) {
            throw new IOException("settings version");
        }
        // Each array's length is stored with it. Extra saved entries are read and dropped, and
        // missing ones keep their defaults, so resizing flags or options does not shift the fields
        // after them.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            boolean v = in.readBoolean();
            if (i < flags.length) {
                flags[i] = v;
            }
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte v = in.readByte();
            if (i < options.length) {
                options[i] = v;
            }
        }
        // Not range-checked here; it indexes ResourceStrings.languages.
        language = in.readInt();
        fullScreen = in.readBoolean();
        textColor = in.readInt();
        shadowColor = in.readInt();
        coordFormat = in.readByte();
        onlineMode = in.readBoolean();
        marksVisible = in.readBoolean();
        headingUp = in.readBoolean();
        debugKeys = in.readBoolean();

        lowMemory = in.readBoolean();
        preloadNeighbours = in.readBoolean();
        largeCache = in.readBoolean();
        cacheSize = in.readInt();
        // mapTypes follows the same rule as flags: extra entries are read and dropped, missing
        // ones keep their defaults.
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            boolean v = in.readBoolean();
            if (i < mapTypes.length) {
                mapTypes[i] = v;
            }
        }

        zoom = in.readInt();
        mapX = in.readInt();
        mapY = in.readInt();
        mapTypeAndLayer = in.readByte();
        restoreOffset = in.readBoolean();
        offsetX = in.readInt();
        offsetY = in.readInt();
        adjustUp = in.readBoolean();
        screenModeIndex = in.readInt();
        infoPageIndex = in.readInt();
        rotationIndex = in.readInt();
        trackStyleIndex = in.readInt();
        positionFormatIndex = in.readInt();

        externalLayers = readStrings(in);
        externalLayerNames = readStrings(in);
        internalLayers = readStrings(in);
        internalLayerNames = readStrings(in);
        // Filled into a new array and assigned only when complete.
        float[] viewports = new float[in.readInt()];
        for (int i = 0; i < viewports.length; i++) {
            viewports[i] = in.readFloat();
        }
        layerViewports = viewports;

        trackId = in.readInt();
        importedTrackId = in.readInt();
        routeId = in.readInt();
        recordingRouteId = in.readInt();
        autoRecord = in.readBoolean();
        newRecording = in.readBoolean();
        waypointCounter = in.readInt();
        format = in.readByte();

        gpsSource = in.readByte();
        // gpsAddress, gpsDeviceName, savedChannel and logFolder may be read back as null.
        gpsAddress = readString(in);
        gpsDeviceName = readString(in);
        manualDisconnect = in.readBoolean();
        pendingConnect = in.readBoolean();
        keepDevice = in.readBoolean();
        savedAddress = readString(in);
        savedChannel = readString(in);
        gpsPrimaryOption = in.readBoolean();
        gpsSecondaryOption = in.readBoolean();
        soundEnabled = in.readBoolean();
        netRadarActive = in.readBoolean();

        distance = in.readFloat();
        navigationActive = in.readBoolean();
        trackLogMode = in.readInt();
        trackInterval = in.readLong();
        trackDistance = in.readDouble();
        logOnTurns = in.readBoolean();
        trackWorkerAllowed = in.readBoolean();
        trackWorkerEnabled = in.readBoolean();
        logNmea = in.readBoolean();
        logFolder = readString(in);
        nmeaLogCounter = in.readInt();

        restored = in.readBoolean();
        usageReported = in.readBoolean();
        // Only savedAddress falls back to its default when it was saved as null.
        if (savedAddress == null) {
            savedAddress = Constants.DEFAULT_ADDRESS;
        }
    }

    /**
     * Stores every saved setting.
     */
    public static void write(DataOutputStream out) throws IOException {
        // The order of the writes below is the layout read() expects field by field. A field
        // added, removed or moved here must change the same way in read(), or every later field is
        // read from the wrong bytes.
        out.writeInt(VERSION);
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
        out.writeInt(options.length);
        for (int i = 0; i < options.length; i++) {
            out.writeByte(options[i]);
        }
        out.writeInt(language);
        out.writeBoolean(fullScreen);
        out.writeInt(textColor);
        out.writeInt(shadowColor);
        out.writeByte(coordFormat);
        out.writeBoolean(onlineMode);
        out.writeBoolean(marksVisible);
        out.writeBoolean(headingUp);
        out.writeBoolean(debugKeys);

        out.writeBoolean(lowMemory);
        out.writeBoolean(preloadNeighbours);
        out.writeBoolean(largeCache);
        out.writeInt(cacheSize);
        out.writeInt(mapTypes.length);
        for (int i = 0; i < mapTypes.length; i++) {
            out.writeBoolean(mapTypes[i]);
        }

        out.writeInt(zoom);
        out.writeInt(mapX);
        out.writeInt(mapY);
        out.writeByte(mapTypeAndLayer);
        out.writeBoolean(restoreOffset);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        out.writeBoolean(adjustUp);
        out.writeInt(screenModeIndex);
        out.writeInt(infoPageIndex);
        out.writeInt(rotationIndex);
        out.writeInt(trackStyleIndex);
        out.writeInt(positionFormatIndex);

        writeStrings(out, externalLayers);
        writeStrings(out, externalLayerNames);
        writeStrings(out, internalLayers);
        writeStrings(out, internalLayerNames);
        // Three floats per internal layer, written as one flat array.
        out.writeInt(layerViewports.length);
        for (int i = 0; i < layerViewports.length; i++) {
            out.writeFloat(layerViewports[i]);
        }

        out.writeInt(trackId);
        out.writeInt(importedTrackId);
        out.writeInt(routeId);
        out.writeInt(recordingRouteId);
        out.writeBoolean(autoRecord);
        out.writeBoolean(newRecording);
        out.writeInt(waypointCounter);
        out.writeByte(format);

        out.writeByte(gpsSource);
        writeString(out, gpsAddress);
        writeString(out, gpsDeviceName);
        out.writeBoolean(manualDisconnect);
        out.writeBoolean(pendingConnect);
        out.writeBoolean(keepDevice);
        writeString(out, savedAddress);
        writeString(out, savedChannel);
        out.writeBoolean(gpsPrimaryOption);
        out.writeBoolean(gpsSecondaryOption);
        out.writeBoolean(soundEnabled);
        out.writeBoolean(netRadarActive);

        out.writeFloat(distance);
        out.writeBoolean(navigationActive);
        out.writeInt(trackLogMode);
        out.writeLong(trackInterval);
        out.writeDouble(trackDistance);
        out.writeBoolean(logOnTurns);
        out.writeBoolean(trackWorkerAllowed);
        out.writeBoolean(trackWorkerEnabled);
        out.writeBoolean(logNmea);
        writeString(out, logFolder);
        out.writeInt(nmeaLogCounter);

        out.writeBoolean(restored);
        out.writeBoolean(usageReported);
    }
}
