package unnamed;

import app.MapMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AppMain extends Canvas implements CommandListener, Runnable {
    public static AppMain instance;
    public static InputState inputState;
    public Memory memory;
    public Viewport viewport;
    public int mapX;
    public int mapY;
    public int zoom = 1;
    public int lastZoom = 1;
    public static int screenWidth;
    public static int screenHeight;
    public byte mapType;
    public byte mapMode;
    public byte mapLayer;
    public byte layerFlag;
    public byte[] buffer;
    public byte[][] buffers;
    public int offsetX;
    public int offsetY;
    public RecordSource track;
    public RecordSource route;
    private boolean adjusting;
    private boolean adjustingAlt;
    private boolean showInfo;
    private boolean paused;
    public Object lock = new Object();
    public Object drawLock = new Object();
    public Vector tiles = new Vector();
    public Vector pendingTiles = new Vector();
    public Vector loadingTiles = new Vector();
    public Vector overlayItems = new Vector();
    public Vector trackPoints = new Vector();
    public Vector routePoints = new Vector();
    private Vector marks = new Vector();
    public int loadedTiles;
    public int storageVersion;
    public int frameCount;
    private int extraTiles = 4;
    public static boolean pointerEvents;
    private Command helloCommand;
    private Command saveMarkCommand;
    private Command gpsCommand;
    private Command navigateCommand;
    private Command netRadarCommand;
    private Command refreshCommand;
    private Command settingsCommand;
    private Command moreCommand;
    private Command exitCommand;
    private Command backCommand;
    public Command pauseCommand;
    private GpsConnection gpsConnection;
    private byte exitStage;
    private boolean exiting;
    public RefreshTask reconnectTask;
    public static boolean gpsStarted;
    public static byte adjustMode = 1;
    private static final byte[] adjustModes = {1, 2, 3, 4, 9, 5, 6, 8};
    private static int adjustModeIndex;
    public static byte waveform = 0;
    private static final byte[] waveforms = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] levelValues = {128, 188, 156, 249, 221, 251, 289, 124};
    private static int waveformIndex;
    public static byte rotationMode = 0;
    private static final byte[] rotationModes = {0, 1, 3, 2};
    private static int rotationIndex;
    public static byte gridMode = 1;
    private static final byte[] gridModes = {1, 3, 2, 4};
    private static int gridIndex;
    private boolean firstPaint = true;
    public static byte unitMode = 1;
    private static final byte[] unitModes = {1, 2, 3};
    private static int unitIndex;
    public static byte infoMode = 0;
    private static final byte[] infoModes = {0, 1, 2};
    private static int infoIndex;
    public static byte toggleMode = 0;
    private static final byte[] toggleModes = {0, 1};
    private static int toggleIndex;
    private boolean dirty;
    private long startTime = System.currentTimeMillis();
    public static int cursorX;
    public static int cursorY;
    public static int centerX;
    public static int centerY;
    public static int lastX;
    public static int lastY;
    public static double latitude;
    public static double longitude;
    public static boolean hasFix;
    private byte scaleStep = 1;
    public static int savedOffsetX;
    public static int savedOffsetY;
    public boolean autoCenter = true;
    public double centerLat;
    public double centerLon;
    public int[] rgbBuffer;
    public int[] rgbBackup;
    public Image mapImage;
    public boolean mapImageReady;
    private boolean redraw;
    public Image overlayImage;
    public boolean overlayReady;
    public Image backImage;
    private byte displayOption;
    private static Image arrowImage;
    private static Image pointImage;
    private static Image cursorImage;
    public boolean showGrid;
    private int dragX;
    private int dragY;
    private String statusText;
    private double[] scaleSteps = {50000.0, 20000.0, 10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0, 50.0, 20.0, 10.0,
            5.0, 2.0, 1.0, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 5e-05, 2e-05,
            1e-05};
    private String scaleLabel = "20";
    public RefreshTask refreshTask;
    public String gpsName = Constants.DEFAULT_LABEL;
    public byte sourceIndex;
    private byte initialSource;
    private static boolean initialized;
    public int panelLeft;
    public int panelTop;
    public int panelRight;
    public int panelBottom;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoHeight;
    public int scaleX;
    public int scaleY;
    public int scaleWidth;
    public int scaleHeight;
    public int statusX;
    public int statusY;
    public int statusWidth;
    public int statusHeight;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int lineHeight;
    public boolean fullScreen;
    private boolean layoutDirty;
    private static byte layoutMode = 1;
    private int[] margins = {0, 0, 0, 0};
    private float zoomFactor = 1.0F;
    private long lastKeyTime;
    private boolean keyDown;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    private boolean dragging;
    public ControlLayer controlLayer;
    private Form inputForm;
    private Command okCommand;
    private TextField nameField;
    private ChoiceGroup choiceGroup;
    private TextField latField;
    private TextField lonField;
    public RadarView radarView;
    private long lastUpdate;
    public static AppMain btCaller;
    private ConfigView configView;
    public byte selectedA;
    public byte selectedB;
    private QuickMenu quickMenu;

    public final void setTrack(RecordSource track) {
        this.track = null;
        this.track = track;
    }

    public final int getMarkCount() {
        return marks.size();
    }

    public final MapMarker getMark(int i) {
        return (MapMarker) marks.elementAt(i);
    }

    public final String getRecordName(int i) {
        return memory.getRecordName(i);
    }

    public final int getRecordSize(int i) {
        return memory.getRecordSize(i);
    }

    public final int getRecordCount() {
        return memory.getRecordCount();
    }

    public final void loadRecord(int i, byte b) {
        // type 3 records are routes, the others are tracks
        if (b == 3) {
            route = memory.loadRecord(i, b);
            return;
        }
        track = memory.loadRecord(i, b);
    }

    public final void selectRecordType(byte b) {
        memory.selectRecordType(b);
    }

    public final void deleteRecord(int i, byte b) {
        memory.deleteRecord(i, b);
    }

    public final void clearRecordType(byte b) {
        memory.clearRecordType(b);
    }

    /**
     * Returns how many tiles may be kept beyond BtConfig.cacheSize. With lowMemory it is always 1,
     * though extraTiles is still updated. Otherwise the base is 9 on layer 3 and 4 elsewhere, plus
     * 3 when neighbours are preloaded. With largeCache the base is raised to 10, so largeCache
     * with preloading gives 13.
     */
    private int extraTileCount() {
        extraTiles = mapLayer == 3 ? 9 : 4;
        if (BtConfig.lowMemory) {
            return 1;
        }
        int neighbours = BtConfig.preloadNeighbours ? 3 : 0;
        if (!BtConfig.largeCache) {
            return extraTiles + neighbours;
        }
        if (extraTiles < 10) {
            return 10 + neighbours;
        }
        return extraTiles + neighbours;
    }

    /**
     * At zoom 1 the list is left as it is. Deeper, tiles from zoom 1 and from zooms above the
     * current one are dropped first.
     */
    private void trimTiles() {
        if (zoom > 1) {
            for (int i = tiles.size() - 1; i > -1; i--) {
                ImageTile tile;
                if ((tile = (ImageTile) tiles.elementAt(i)).zoom == 1 || tile.zoom > zoom) {
                    tiles.removeElementAt(i);
                }
            }
        }
        // Index 0 is the oldest tile, since new tiles are appended. At most two are dropped per
        // call. Called just before one add, so the list can end one over cacheSize +
        // extraTileCount().
        synchronized (tiles) {
            if (tiles.size() > BtConfig.cacheSize + extraTileCount()) {
                tiles.removeElementAt(0);
            }
            if (tiles.size() > BtConfig.cacheSize + extraTileCount()) {
                tiles.removeElementAt(0);
            }
        }
    }

    /**
     * Queues are emptied, then each tile's threads are interrupted and their references dropped. A
     * failure on one tile does not stop the rest.
     */
    public final void clearTiles() {
        pendingTiles.removeAllElements();
        loadingTiles.removeAllElements();
        for (int i = 0; i < tiles.size(); i++) {
            ImageTile tile = (ImageTile) tiles.elementAt(i);
            try {
                if (tile.loaderThread != null) {
                    tile.loaderThread.interrupt();
                }
                tile.loaderThread = null;
            } catch (Throwable e1) {}
            try {
                if (tile.decoderThread != null) {
                    tile.decoderThread.interrupt();
                }
                tile.decoderThread = null;
            } catch (Throwable e1) {}
        }
        tiles.removeAllElements();
        System.gc();
    }

    private void resetView() {
        clearTiles();
        loadedTiles = 0;
        repaint();
    }

    /**
     * Returns null for source 0 with map type 8, for negative tile numbers, and for numbers at or
     * past tilesPerSide(zoom). A match at zoom 1 ignores tile type and map type. Deeper zooms must
     * match both.
     */
    private ImageTile findOrCreateTile(int tileX, int tileY, byte type) {
        if (sourceIndex == 0 && 8 == mapType) {
            return null;
        }
        if (tileX >= 0 && tileY >= 0) {
            if (tileX >= Constants.tilesPerSide(zoom)) {
                return null;
            }
            if (tileY >= Constants.tilesPerSide(zoom)) {
                return null;
            }
            ImageTile tile = null;
            if (zoom == 1) {
                for (int i = 0; i < tiles.size(); i++) {
                    if ((tile = (ImageTile) tiles.elementAt(i)).tileX == tileX && tile.tileY == tileY && tile.zoom == zoom) {
                        return tile;
                    }
                }
            } else {
                for (int i = 0; i < tiles.size(); i++) {
                    if ((tile = (ImageTile) tiles.elementAt(i)).tileX == tileX && tile.tileY == tileY && tile.zoom == zoom
                            && tile.tileType == type && tile.mapType == mapType) {
                        return tile;
                    }
                }
            }
            // Trimmed before the add, so the cache limit is applied to the tiles already held.
            trimTiles();
            if (zoom == 1) {
                // At zoom 1 a new tile is always placed at 0,0, whatever tileX and tileY were
                // asked for.
                tile = new Tile2(0, 0, 1, mapType, false);
            } else {
                if (type == 1) {
                    tile = new Tile2(tileX, tileY, zoom, mapType, true);
                }
                if (type == 2) {
                    tile = new RouteTile(tileX, tileY, zoom, mapType, true);
                }
                if (type == 3) {
                    tile = new MapTile(tileX, tileY, zoom, mapType, true);
                }
            }
            tiles.addElement(tile);
            return tile;
        }
        return null;
    }

    public AppMain() {
        instance = this;
        MapMidlet.ulp(22);
        pointerEvents = hasPointerEvents();
        try {
            // The finally block makes sure the commands exist even if Memory or language setup
            // throws. Such a throw still skips the rest of the setup below through the outer
            // catch.
            try {
                memory = new Memory();
                MapMidlet.ulp(30);
                ResourceStrings.setLanguage(ResourceStrings.languages[BtConfig.language]);
                MapMidlet.ulp(31);
                try {
                    setFullScreenMode(BtConfig.fullScreen);
                } catch (Throwable e1) {}
                MapMidlet.ulp(32);
            } finally {
                saveMarkCommand = new Command(ResourceStrings.get(5), 8, 6);
                gpsCommand = new Command(ResourceStrings.get(9), 8, 3);
                navigateCommand = new Command(ResourceStrings.get(17), 8, 4);
                helloCommand = new Command(ResourceStrings.get(0), 8, 7);
                refreshCommand = new Command(ResourceStrings.get(13), 8, 8);
                settingsCommand = new Command(ResourceStrings.get(14), 8, 9);
                moreCommand = new Command(ResourceStrings.get(88), 8, 10);
                pauseCommand = new Command(ResourceStrings.get(283), 8, 19);
                netRadarCommand = new Command("NetRadar " + ResourceStrings.get(177), 8, 12);
                exitCommand = new Command(ResourceStrings.get(4), 8, 20);
                backCommand = new Command(ResourceStrings.get(2), 2, 10);
                MapMidlet.ulp(33);
                // On that platform an extra command with priority 1 is added ahead of the others.
                if (DeviceInfo.propertyContains("microedition.platform", "SXG75")) {
                    addCommand(new Command(Constants.DEFAULT_LABEL, 8, 1));
                }
                addCommand(helloCommand);
                addCommand(moreCommand);
                addCommand(refreshCommand);
                addCommand(settingsCommand);
                if (BtConfig.getFlag((byte) 0)) {
                    addCommand(pauseCommand);
                }
                if (DeviceInfo.hasBluetoothApi() || DeviceInfo.hasCommPorts() || DeviceInfo.hasLocationApi()) {
                    addCommand(gpsCommand);
                }
                addCommand(saveMarkCommand);
                addCommand(navigateCommand);
                addCommand(netRadarCommand);
                addCommand(exitCommand);
                MapMidlet.ulp(34);
            }
            storageVersion = Memory.getVersion();
            showGrid = BtConfig.showGrid;
            ImageTile.setLargeCache(BtConfig.largeCache);
            MapMidlet.ulp(35);
            memory.loadMarks(marks);
            MapMidlet.ulp(36);
            loadSettings();
            GpsConnection.logEnabled = BtConfig.getFlag((byte) 12);
            GpsConnection.soundEnabled = BtConfig.getFlag((byte) 13);
            BtConfig.pendingConnect = false;
            showInfo = BtConfig.showInfo;
            if (BtConfig.restoreOffset) {
                savedOffsetX = BtConfig.offsetX;
                savedOffsetY = BtConfig.offsetY;
            }
            applyPattern(BtConfig.adjustUp);
            MapMidlet.ulp(37);
            instance.setMapType(Memory.getMapType());
            instance.setSourceIndex(BtConfig.getByteOption((byte) 1));
            initialSource = sourceIndex;
            zoom = BtConfig.zoom;
            lastZoom = zoom;
            mapX = BtConfig.mapX;
            mapY = BtConfig.mapY;
            updateLayout();
            try {
                // A recorded track takes precedence over an imported one. A failed open leaves
                // track null.
                if (BtConfig.trackId > -1) {
                    track = Memory.openRecord(BtConfig.trackId, (byte) 2);
                } else if (BtConfig.importedTrackId > -1) {
                    track = Memory.openRecord(BtConfig.importedTrackId, (byte) 1);
                }
            } catch (Throwable e1) {}
            try {
                if (BtConfig.routeId > -1) {
                    route = Memory.openRecord(BtConfig.routeId, (byte) 3);
                }
            } catch (Throwable e1) {}
            MapMidlet.ulp(38);
            try {
                // continue the recording route or start a new one
                if (BtConfig.autoRecord && route == null) {
                    // An unfinished recording is reopened unless a new one was requested.
                    // Otherwise a new type 3 route is created and saved at once.
                    if (BtConfig.recordingRouteId > -1 && !BtConfig.newRecording) {
                        route = Memory.openRecording(BtConfig.recordingRouteId);
                    } else {
                        route = new RecordSource((byte) 3);
                        route.recording = true;
                        memory.saveRecord(route);
                    }
                }
            } catch (Exception e1) {}
            displayOption = BtConfig.getByteOption((byte) 7);
            MapMidlet.ulp(39);
        } catch (Throwable e1) {}
        adjustModeIndex = BtConfig.adjustModeIndex;
        waveformIndex = BtConfig.waveformIndex;
        rotationIndex = BtConfig.rotationIndex;
        gridIndex = BtConfig.gridIndex;
        unitIndex = BtConfig.unitIndex;
        // Each forward-then-back pair leaves a stored index between 0 and length-1 unchanged and
        // sets the public static mode byte from it. An out-of-range stored index ends on the last
        // entry. These run outside the try, so the modes are set even when setup above threw.
        nextAdjustMode();
        previousAdjustMode();
        cycleWaveform(true);
        cycleWaveform(false);
        cycleRotation(true);
        cycleRotation(false);
        cycleGrid(true);
        cycleGrid(false);
        cycleUnits(true);
        cycleUnits(false);
    }

    /**
     * True whenever a GpsConnection object is held, not only while data flows.
     */
    public final boolean isGpsConnected() {
        if (gpsConnection != null) {
            return true;
        }
        return false;
    }

    /**
     * Shutdown sequence, run on its own thread by startWorker. Each stage raises exitStage and
     * repaints, then sleeps. The finally block always destroys and leaves the MIDlet, even when a
     * stage throws.
     */
    public final void run() {
        try {
            tiles.removeAllElements();
            pendingTiles.removeAllElements();
            // No commands are handled once shutdown has started.
            setCommandListener(null);
            exitStage = 1;
            try {
                // Must be read before stopRadar(), which sets NetRadar.instance to null.
                BtConfig.netRadarActive = NetRadar.instance != null;
                stopRadar();
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 2;
            try {
                if (gpsConnection != null) {
                    try {
                        try {
                            stopSession();
                        } finally {
                            updateSession(false);
                        }
                    } catch (Throwable e1) {}
                    repaint();
                    // wait up to three seconds for the connection to close
                    long deadline = System.currentTimeMillis() + 3000L;
                    try {
                        while (GpsConnection.busy && deadline > System.currentTimeMillis()) {
                            Thread.sleep(30L);
                        }
                    } catch (Throwable e1) {}
                }
            } catch (Throwable e1) {}
            exitStage = 3;
            try {
                saveView();
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 4;
            try {
                memory.close(false);
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 5;
            BtConfig.zoom = zoom;
            BtConfig.mapX = mapX;
            BtConfig.mapY = mapY;
            BtConfig.mapTypeAndLayer = (byte) (mapType + mapLayer);
            BtConfig.showGrid = showGrid;
            BtConfig.offsetX = savedOffsetX;
            BtConfig.offsetY = savedOffsetY;
            BtConfig.adjustModeIndex = adjustModeIndex;
            BtConfig.waveformIndex = waveformIndex;
            BtConfig.rotationIndex = rotationIndex;
            BtConfig.gridIndex = gridIndex;
            BtConfig.unitIndex = unitIndex;
            BtConfig.setFlag((byte) 12, GpsConnection.logEnabled);
            BtConfig.setFlag((byte) 13, GpsConnection.soundEnabled);
            BtConfig.setByteOption((byte) 7, displayOption);
            // All three ids are reset, so only the records still open are restored on the next
            // start. A recorded track (type 2) and an imported one (type 1) go to separate ids.
            BtConfig.trackId = -1;
            BtConfig.importedTrackId = -1;
            BtConfig.routeId = -1;
            try {
                if (track != null) {
                    if (track.type == 2) {
                        BtConfig.trackId = track.id;
                    } else if (track.type == 1) {
                        BtConfig.importedTrackId = track.id;
                    }
                }
                try {
                    if (track != null) {
                        memory.saveRecord(track);
                    }
                } catch (Throwable e1) {}
                track = null;
                try {
                    if (route != null) {
                        memory.saveRecord(route);
                    }
                } catch (Throwable e1) {}
                // A route still recording is stored as recordingRouteId, which the constructor
                // reopens when auto recording is on.
                if (route != null && route.type == 3) {
                    if (route.recording) {
                        BtConfig.recordingRouteId = route.id;
                    } else {
                        BtConfig.routeId = route.id;
                    }
                }
            } catch (Throwable e1) {}
            deselectRoute();
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            pointerEvents = memory.flush();
            exitStage = 6;
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 7;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(800L);
            } catch (Throwable e1) {}
        } finally {
            showScreen((Displayable) null);
            instance = null;
            MapMidlet.mm.destroyApp(true);
            MapMidlet.mm.notifyDestroyed();
            MapMidlet.mm = null;
        }
    }

    /**
     * run() sleeps for over a second and may wait up to 3 s more for GPS. A new thread keeps that
     * wait off the event thread.
     */
    public final void startWorker() {
        exiting = true;
        repaint();
        new Thread(this).start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == exitCommand) {
                startWorker();
                return;
            }
            if (command == pauseCommand) {
                showScreen((Displayable) null);
                MapMidlet.mm.notifyPaused();
                return;
            }
            if (command == helloCommand) {
                showScreen(MapMidlet.mm.getHelloForm());
                return;
            }
            if (command == refreshCommand) {
                resetView();
                return;
            }
            if (command == settingsCommand) {
                MapMidlet.mm.showSettingForm();
                return;
            }
            if (command == saveMarkCommand) {
                MapMidlet.mm.showSaveMarkForm(false);
                return;
            }
            if (command == navigateCommand) {
                MapMidlet.mm.showNavigateForm();
                return;
            }
            if (command == moreCommand) {
                MapMidlet.mm.showMoreForm();
                return;
            }
            if (command == gpsCommand) {
                if (gpsConnection == null) {
                    connect();
                    return;
                }
                // Manual disconnect: the device name is cleared and the flag is set before the
                // session is torn down.
                BtConfig.gpsDeviceName = Constants.DEFAULT_LABEL;
                BtConfig.manualDisconnect = true;
                updateSession(false);
                return;
            }
            if (command == netRadarCommand) {
                if (NetRadar.instance == null) {
                    startRadar();
                    return;
                }
                stopRadar();
                return;
            }
        } else if (displayable == inputForm) {
            if (command == okCommand) {
                onFormOk();
                return;
            }
            if (command == backCommand) {
                onFormBack();
            }
        }
    }

    /**
     * Stops any running instance first, so at most one NetRadar exists. Command labels cannot be
     * changed, so a new Command with the other label replaces the old one.
     */
    public final void startRadar() {
        stopRadar();
        removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + ResourceStrings.get(178), 8, 12);
        addCommand(netRadarCommand);
        NetRadar.instance = new NetRadar();
        repaint();
    }

    /**
     * Also used when no radar is running. It then only resets the command label.
     */
    private void stopRadar() {
        if (NetRadar.instance != null) {
            NetRadar.instance.stop();
        }
        NetRadar.instance = null;
        removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + ResourceStrings.get(177), 8, 12);
        addCommand(netRadarCommand);
        repaint();
    }

    /**
     * Adjust mode 3 falls back to mode 1 once no route is held.
     */
    public final void deselectRoute() {
        if (route != null) {
            route.release();
        }
        route = null;
        if (adjustMode == 3) {
            adjustMode = 1;
        }
    }

    public final void stopSession() {
        if (gpsConnection != null) {
            gpsConnection.close();
        }
    }

    /**
     * With connect true and an external GPS, a reconnect task is scheduled to start after 500 ms
     * and repeat every second. Otherwise any pending task is cancelled and the command gets its
     * connect label back.
     */
    public final void updateSession(boolean connect) {
        try {
            if (connect && !BtConfig.isInternalGps()) {
                reconnectTask = new RefreshTask(30000L);
                MapMidlet.mm.timer.schedule(reconnectTask, 500L, 1000L);
            } else {
                if (reconnectTask != null) {
                    reconnectTask.cancel();
                    reconnectTask = null;
                }
                removeCommand(gpsCommand);
                gpsCommand = new Command(ResourceStrings.get(9), 8, 3);
                addCommand(gpsCommand);
            }
            try {
                SessionTracker.stop();
            } catch (Throwable e1) {}
            try {
                if (gpsConnection != null) {
                    gpsConnection.shutdown();
                }
            } catch (Throwable e1) {}
            // When reconnecting, the shut-down connection object is kept, so isGpsConnected()
            // stays true until reconnect() clears it.
            if (!connect) {
                gpsConnection = null;
            }
            return;
        } catch (Throwable e1) {
            return;
        }
    }

    /**
     * Any pending reconnect is cancelled before a new connection is chosen. For Bluetooth only the
     * device form is shown, with this canvas left in btCaller. The session starts from there.
     */
    private void connect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (BtConfig.isInternalGps()) {
            try {
                BtConfig.gpsAddress = "builtin";
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (BtConfig.isSerialGps()) {
            try {
                BtConfig.gpsAddress = BtConfig.getGpsUrl();
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (BtConfig.isBluetoothGps()) {
            try {
                btCaller = this;
                MapMidlet.mm.showBTForm(null, null, false);
                return;
            } catch (Throwable e1) {
                return;
            }
        }
    }

    public static void scheduleTimer() {
        MapMidlet.mm.timer.schedule(new RefreshTask(), 2200L);
    }

    /**
     * gpsConnection is cleared only when a reconnect task was pending.
     */
    public final void reconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
            gpsConnection = null;
        }
        if (BtConfig.isInternalGps()) {
            try {
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (BtConfig.isSerialGps()) {
            try {
                BtConfig.gpsAddress = BtConfig.getGpsUrl();
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (BtConfig.isBluetoothGps()) {
            try {
                // Bluetooth restarts only when a device address is known, meaning not null and not
                // the default label.
                if (BtConfig.gpsAddress != null && !BtConfig.gpsAddress.equals(Constants.DEFAULT_LABEL)) {
                    startSession();
                }
                repaint();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
    }

    /**
     * Any previous SessionTracker is stopped before the new connection is made. Only the internal
     * GPS is handed to SessionTracker.
     */
    public final void startSession() {
        gpsStarted = true;
        try {
            SessionTracker.stop();
        } catch (Throwable e1) {}
        gpsConnection = new GpsConnection(BtConfig.gpsAddress, BtConfig.isBluetoothGps() | BtConfig.isSerialGps());
        try {
            if (BtConfig.isInternalGps()) {
                SessionTracker.start(gpsConnection);
                BtConfig.gpsDeviceName = "internal";
            }
        } catch (Throwable e1) {}
        // The GPS command is swapped for one carrying the disconnect label, since labels are fixed
        // once created.
        removeCommand(gpsCommand);
        gpsCommand = new Command(ResourceStrings.get(10), 8, 5);
        addCommand(gpsCommand);
        MapMidlet.mm.back2Map();
        repaint();
    }

    /**
     * The mark is placed at the current map centre, converted at the current zoom. Marks are
     * reloaded after every change so the list matches storage.
     */
    public final void addMark(String name) {
        MapMarker mark = new MapMarker(Constants.yToLatitude(mapY, zoom), Constants.xToLongitude(mapX, zoom), zoom, name, 0);
        memory.addMark(mark);
        memory.loadMarks(marks);
    }

    public final void addMark(String name, double lat, double lon, int markZoom) {
        MapMarker mark = new MapMarker(lat, lon, markZoom, name, 0);
        memory.addMark(mark);
        memory.loadMarks(marks);
    }

    public final void deleteMark(MapMarker mark) {
        Memory.deleteMark(mark);
        memory.loadMarks(marks);
    }

    public final void deleteAllMarks() {
        Memory.deleteAllMarks();
        memory.loadMarks(marks);
    }

    /**
     * Steps forwards with wrap-around. With eight modes, index 7 goes to 0 and index 3 to 4. Both
     * directions also clear the adjusting flags.
     */
    private void nextAdjustMode() {
        adjusting = false;
        adjustingAlt = false;
        adjustModeIndex = adjustModeIndex > adjustModes.length - 2 ? 0 : adjustModeIndex + 1;
        adjustMode = adjustModes[adjustModeIndex];
    }

    /**
     * Steps backwards with wrap-around. Index 0 goes to the last entry, 7 with the eight modes.
     */
    private void previousAdjustMode() {
        adjusting = false;
        adjustingAlt = false;
        adjustModeIndex = (adjustModeIndex > 0 ? adjustModeIndex : adjustModes.length) - 1;
        adjustMode = adjustModes[adjustModeIndex];
    }

    private void applyPattern(boolean forward) {
        if (adjustMode == 3) {
            cycleGrid(forward);
            return;
        }
        if (adjustMode == 4) {
            cycleInfo(forward);
            return;
        }
        if (adjustMode == 9) {
            cycleToggle(forward);
            return;
        }
        if (adjustMode == 5) {
            cycleWaveform(forward);
            return;
        }
        if (adjustMode == 6) {
            cycleUnits(forward);
            return;
        }
        if (adjustMode == 8) {
            cycleRotation(forward);
        }
    }

    /**
     * Same wrap-around as the adjust modes over the eight waveforms. Index 7 goes forwards to 0,
     * and index 0 goes backwards to 7.
     */
    private static void cycleWaveform(boolean forward) {
        if (forward) {
            waveformIndex = waveformIndex > waveforms.length - 2 ? 0 : waveformIndex + 1;
        } else {
            waveformIndex = (waveformIndex > 0 ? waveformIndex : waveforms.length) - 1;
        }
        waveform = waveforms[waveformIndex];
    }
}
