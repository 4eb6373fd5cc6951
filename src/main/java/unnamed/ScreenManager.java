package unnamed;

import app.MapMidlet;

import biz.dsei.mobilezoo.Reporter;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

// This class handles the map rendering canvas
/**
 * Single canvas whose touch, key and soft-command handlers all drive the same fields. Whenever
 * screenRotated is set, the horizontal and vertical axes are swapped.
 */
public final class ScreenManager extends Canvas implements CommandListener, Runnable {
	/**
	 * Set to the newest canvas by the constructor and cleared in the finally block of run;
	 * scheduleTimer and restartSession reach the canvas only through this field, so they need a
	 * constructed instance that has not yet shut down.
	 */
	public static ScreenManager instance;
    /**
     * Store for marks, tracks, routes and layers; every record method below delegates to it, and
     * run closes and flushes it during shutdown.
     */
    public Memory memory;
	public GeoImageReader layerReader;
	public boolean loading;
	/**
	 * Added to the polar angle in rotateX and rotateY, and subtracted from each NetRadar node
	 * heading, whenever rotateWithHeading is set; with rotateWithHeading clear it is not read
	 * here.
	 */
	public double bearing;                     // map rotation angle (radians)
    /**
     * scrollX and scrollY form the two-axis position. Key moves keep each between 0 and
     * Constants.worldSize(zoomLevel), and touch moves keep a margin of 5 from both ends.
     */
    public int scrollX;
    public int scrollY;
	public int zoomLevel = 1;					// map zoom level
	public int requestedZoom = 1;					// requested zoom level (1-20)
	public static int bytesReceived;
    /**
     * mapType and mapDetail are the applied map type: drawScreen asks for tiles with mapDetail as
     * the tile type, and findOrCreateTile compares mapType with each tile's source type. Only
     * setLayerFlags sets them.
     */
    public byte mapType;
	/**
	 * layoutMode and detail are the requested map type, stepped by advanceLayoutMode and
	 * advanceDetail and sent to RefreshTask; only setLayerFlags makes them equal to mapType and
	 * mapDetail again.
	 */
	public byte layoutMode;
	public byte mapDetail;
	public byte detail;
    /**
     * Built by buildTables: layoutModeTable holds each enabled group's offset (0, 4 ... 24) and
     * detailTable the detail codes enabled in the row with the same index. layoutIndex and
     * detailIndex point into these, so the indices must be checked again whenever the tables are
     * rebuilt smaller.
     */
    public byte[] layoutModeTable;
    public byte[][] detailTable;
	public int layoutIndex;                   // index into layoutModeTable
	public int detailIndex;                   // index into detailTable[layoutIndex]
    /**
     * The current target record: a track, imported track, point set or waypoint list. It is drawn
     * on the map, walked by the target menu and the navigation screen, receives new waypoints, and
     * is saved at exit under trackId or importedTrackId according to its kind.
     */
    public RecordSource activeTarget;
    /**
     * The current route record (kind 3), which may be a recording; drawn on the map and in screen
     * mode 3, and saved at exit under recordingRouteId or routeId.
     */
    public RecordSource activeRoute;
    private boolean adjusting;
    private boolean adjustingAlt;
    private boolean marksVisible;
    private boolean paused;
    public Object lock = new Object();
    public Object drawLock = new Object();
    /**
     * Tile cache in insertion order, oldest first: trimTiles removes from index 0, and
     * findOrCreateTile searches it linearly and appends new tiles.
     */
    public Vector tiles = new Vector();
    /**
     * Emptied together with the tile cache in clearTiles and at the start of run.
     */
    public Vector pendingTiles = new Vector();
    public Vector loadingTiles = new Vector();
    /**
     * Every element is cast to KmlDownloader in drawScreen, which asks each to draw its placemarks
     * over the map in screen mode 1.
     */
    public Vector overlayItems = new Vector();
    public Vector positionListeners = new Vector();
    public Vector fixListeners = new Vector();
    private Vector marks = new Vector();
    public int loadedTiles;
    public int storageVersion;
    public int frameCount;
    /**
     * Recomputed by every extraTileCount call from mapDetail; the value kept here is 9 for detail
     * 3 and 4 otherwise.
     */
    private int extraTiles = 4;
    /**
     * Set from hasPointerEvents at construction; when true, paint draws the touch buttons in
     * screen mode 1. During shutdown run overwrites it with the result of memory.flush, which
     * drawExitScreen prints at stage 7.
     */
    public static boolean pointerEvents;
    private Command goToCommand;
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
    private NmeaTracker gpsConnection;
    /**
     * Shutdown progress from 1 to 7, raised by run and read by drawExitScreen; each higher value
     * adds one more status line to the exit screen.
     */
    private byte exitStage;
    /**
     * Set by startShutdown; from then on paint draws only the exit screen and handleKey only
     * repaints.
     */
    private boolean exiting;
    /**
     * The reconnect countdown task; while it is non-null, paint shows a warning and its
     * secondsLeft above the screen centre. updateSession, connect and reconnect cancel it.
     */
    public RefreshTask reconnectTask;
    /**
     * Follow mode: in screen mode 1 the map centre is moved to the GPS position on each map draw
     * while there is a fix, arrow keys up and down switch screen modes instead of panning, and
     * touch thirds act as direction keys. startSession turns it on; key 5, FIRE and the third-left
     * touch button toggle it.
     */
    public static boolean navActive;
    /**
     * The screen drawn by drawScreen; only values from screenModeOrder are reached, and 1 is the
     * map, on which the touch buttons, panning and zoom keys act.
     */
    public static byte screenMode = 1;
	/**
	 * Order in which keys 2 and 8, the up and down arrows off the map and the touch thirds cycle
	 * the screen modes.
	 */
	private static final byte[] screenModeOrder = {1, 2, 3, 4, 9, 5, 6, 8};
    /**
     * Position in screenModeOrder; stored in Settings at exit and restored by the constructor.
     */
    private static int screenModeIndex;
    /**
     * Selects the readout on screen mode 5; infoPageOrder maps each index to the page of the same
     * number.
     */
    public static byte infoPage = 0;
    private static final byte[] infoPageOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] levelValues = {128, 188, 156, 249, 221, 251, 289, 124};
    private static int infoPageIndex;
	/**
	 * Mode of the navigation screen (8): 1 and 3 turn the view by the GPS course, 2 shows and
	 * edits the target record's targetIndex with keys 1 and 3, and 0 and 2 keep north up.
	 * compassOrder cycles 0, 1, 3, 2.
	 */
	public static byte compassMode = 0;
	private static final byte[] compassOrder = {0, 1, 3, 2};
	private static int compassIndex;
	/**
	 * Passed to every route and target draw call; stepped on screen mode 3 through
	 * trackStyleOrder.
	 */
	public static byte trackStyle = 1;
	private static final byte[] trackStyleOrder = {1, 3, 2, 4};
	private static int trackStyleIndex;
	/**
	 * Passed to the route and target draw calls; toggled by a short key 5 and by FIRE on screen
	 * mode 3.
	 */
	private boolean markEnds = true;
	/**
	 * Coordinate format used on screen mode 6 for both latitude and longitude.
	 */
	public static byte positionFormat = 1;
	private static final byte[] positionFormatOrder = {1, 2, 3};
	private static int positionFormatIndex;
	/**
	 * Screen mode 4 layout: 0 shows only the time, 1 only the date, 2 both one above the other.
	 */
	public static byte clockMode = 0;
	private static final byte[] clockOrder = {0, 1, 2};
	private static int clockIndex;
	/**
	 * Stepped through satelliteLabelOrder when the screen option is changed on screen mode 9.
	 */
	public static byte satelliteLabelMode = 0;
	private static final byte[] satelliteLabelOrder = {0, 1};
	private static int satelliteLabelIndex;
	/**
	 * Phase of the GPS marker blink while there is no fix, flipped by updateBlink at most once
	 * every 4 seconds, measured from lastBlinkTime.
	 */
	private boolean blinkOn;
	private long lastBlinkTime = System.currentTimeMillis();
	/**
	 * Origin of the area being drawn; updateViewport always resets it to 0, so the pane and
	 * overlay code works in coordinates that start at the top left of whatever image it draws
	 * into.
	 */
	public static int clipLeft;
	public static int clipTop;
	/**
	 * Size of the area being drawn: the whole canvas (swapped when rotated) outside paint's pane
	 * code, and the current pane inside it. Touch hit tests and isPointInView also read these
	 * values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Centre of the current pane; the map position scrollX, scrollY is drawn at this point, and
	 * tile, mark and node screen positions are all offsets from it.
	 */
	public static int centerX;
	public static int centerY;
	/**
	 * The map centre in degrees, derived from scrollX and scrollY by drawScreen on screen mode 1;
	 * changeZoom, advanceDetail, advanceLayoutMode and new waypoints start from it, so it holds
	 * the centre of the last map draw.
	 */
	public static double centerLatitude;
    public static double centerLongitude;
	public static boolean lockIconShown;
    private byte scaleStep = 1;
    /**
     * Adjusted by the arrow keys when Settings.debugKeys is set, stored at exit and reloaded at
     * start only when Settings.restoreOffset is set.
     */
    public static int savedOffsetX;
    public static int savedOffsetY;
	/**
	 * Checked at the start of paint: when set, updateViewport recomputes the screen size and
	 * centre and the flag is cleared. Both rotation toggles and sizeChanged set it.
	 */
	public boolean dirty = true;           // Rebuild image cache
    public double centerLat;
    public double centerLon;
    public int[] rgbBuffer;
    public int[] rgbBackup;
	/**
	 * Off-screen image with width and height swapped, used only while screenRotated is set; paint
	 * draws everything into it and then copies it to the screen turned by 90 degrees.
	 */
	public Image backBuffer;
	/**
	 * Toggled by a short key 4 and the fourth-left touch button; it swaps the drawing dimensions,
	 * the touch mapping and the meaning of each arrow key.
	 */
	public boolean screenRotated;
    private boolean redraw;
	/**
	 * Reused scratch image for displayMode 1 to 3; each pane is drawn into it and copied to its
	 * place, so its width must match the pane width, which paint checks.
	 */
	public Image paneImage;
	/**
	 * When set, NetRadar node positions and headings are turned by bearing around the screen
	 * centre.
	 */
	public boolean rotateWithHeading;
    public Image backImage;
	/**
	 * Pane layout: 0 one screen, 1 two halves stacked, 2 a top half and two bottom quarters, 3
	 * four quarters. Read from setting 7, cycled by menu code 16 and stored back at exit.
	 */
	private byte displayMode;
	// image cache for text overlays
	private static Image largeTextBackground;
	private static Image mediumTextBackground;

	private static Image smallTextBackground;
    /**
     * Toggled by menu code 2, whose label switches between strings 27 and 28, and stored in
     * Settings at exit.
     */
    public boolean onlineMode;

	// scale bar values
	private int distanceValue;              // scale bar length in distanceUnit
	private int scaleBarWidth; 		  // scale bar length in pixels
	/**
	 * Unit label chosen by updateScale: resource string 23 for entries of at least 1, string 123
	 * for smaller entries shown multiplied by 1000.
	 */
	private String distanceUnit;
    /**
     * Scale bar lengths in kilometres, largest first, in 5, 2, 1 steps; updateScale picks one
     * entry from it on each map draw.
     */
    private double[] scaleTable = {50000.0, 20000.0, 10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0, 50.0, 20.0, 10.0,
            5.0, 2.0, 1.0, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 5e-05, 2e-05,
            1e-05};

	// highest zoom shown in the info text
	private String maxZoomLabel = "20";

	/**
	 * The single pending view change; each zoom, detail, layout or layer step cancels it and
	 * schedules a new one 1500 ms later, so a run of quick presses produces one task carrying the
	 * last values.
	 */
	public RefreshTask pollTask;
	/**
	 * Line at the top left of the map, rebuilt by updateInfoText after any change of the requested
	 * map type, layer or zoom.
	 */
	public String infoText = Constants.EMPTY;

	/**
	 * The applied overlay layer: 0 none, 1 up to the number of external layers an external
	 * GeoImageReader, higher values internal layers. Changed only by setMapLayer.
	 */
	public byte mapLayer;

	/**
	 * The requested layer, stepped by advanceDetail in layout mode 8 and sent to RefreshTask;
	 * setMapLayer sets it to the layer it applies.
	 */
	private byte savedLayer;
	/**
	 * Static, so it outlives one canvas; while set, every key but star is dropped, the soft
	 * commands are removed and the lock glyph, when shown, has no red strike.
	 */
	private static boolean keyLocked;
    /**
     * Touch position at the press that started a drag; drag offsets are measured from it.
     */
    public int lastTouchX;
    public int lastTouchY;
    /**
     * scrollX and scrollY at that press; both drag and tap set the position from these anchors,
     * not from the current position.
     */
    public int savedScrollX;
    public int savedScrollY;
	/**
	 * Touch button rectangles, recomputed on every paint of screen mode 1 with pointer events and
	 * read by pointerPressed; before the first such paint they are all 0, so no button can be hit.
	 */
	public int firstRightX;
	public int firstLeftX;
	public int firstRightY;
	public int firstLeftY;
	public int buttonSize;
	public int secondLeftX;
	public int secondRightX;
	public int secondLeftY;
	public int secondRightY;
	public int thirdRightX;
	public int thirdRightY;
	public int thirdLeftX;
	public int thirdLeftY;
	public int fourthRightX;
	public int fourthRightY;
	public int fourthLeftX;
	public int fourthLeftY;
    /**
     * Set on every press and cleared only by the plain-map branch of pointerPressed; while set,
     * pointerDragged ignores drags.
     */
    public boolean ignoreDrag;
    /**
     * Set by every press and by any drag that moves, cleared only by a plain-map press;
     * pointerReleased acts only while it is clear, so only a press and release without movement
     * counts as a tap.
     */
    private boolean moved;
    /**
     * Pan distance per arrow step, in scroll units; it returns to 1 on each press and release and
     * grows by one per key repeat, up to 10 on screens narrower than 140 pixels, otherwise up to
     * 20.
     */
    private static byte keyStep = 1;
    // last four digit/star key codes, newest first
    private int[] keyHistory = {0, 0, 0, 0};
    /**
     * Scale factor of the navigation screen, doubled by key 1 while below 128 and halved by key 3
     * while above 0.01; at 1 the ring is drawn one kilometre from the own position.
     */
    private float mapZoom = 1.0F;
    /**
     * Time of the last press; repeats of star, 4, 5 and 6 count as long presses only once it is
     * far enough in the past. After a long press fires it is moved 1000000 ms ahead, so further
     * repeats in the same hold fail the test.
     */
    private long lastKeyTime;
    /**
     * Set when a long press fires and cleared on the next press; the release that ends a long
     * press is then ignored, so a hold never also runs the short-press action.
     */
    private boolean longPressFired;
    /**
     * Static latch: once a light toggle or setting 10 has been seen it stays true.
     */
    public static boolean lightControlled;
	/**
	 * While set, every paint calls reportUsage and startServices; both do their work only once.
	 */
	public static boolean downloadCompleted;
    private boolean servicesStarted;
	/**
	 * Created by scheduleTimer; while its visible flag is set, paint writes resource string 78 at
	 * the screen centre.
	 */
	public StatusHint statusHint;
    /**
     * The waypoint edit form and its items exist only while the form is open; showWaypointForm
     * creates them, and applyWaypointForm and removeWaypoint clear them all.
     */
    private Form editForm;
    private Command saveWaypointCommand;
    private TextField nameField;
    private ChoiceGroup positionChoice;
    private TextField distanceField;
    private TextField bearingField;
    /**
     * Non-null after startSmsReceiver until stopSmsReceiver; saveView stops it at exit.
     */
    public SmsReceiver smsReceiver;
    /**
     * Time of the last repaint made by repaintIfDue.
     */
    private long lastPaintTime;
    /**
     * Set to the canvas that opened the Bluetooth device form in connect.
     */
    public static ScreenManager btCaller;
    /**
     * Open popup menu or null; it gets touches and keys before the map, and buildMenu toggles it.
     */
    private PopupMenu menu;
    /**
     * Pan directions for smooth panning, each -1, 0 or 1: set by the arrow keys and cleared on key
     * release. The first direction set on an axis stays until that release.
     */
    public byte panDirX;
    public byte panDirY;
    /**
     * Started on the first key press with smooth panning on, and stopped on the first press with
     * it off.
     */
    private MotionThread motionThread;

    /**
     * Replaces the target record; passing null clears it.
     */
    public final void setTrack(RecordSource track) {
        this.activeTarget = null;
        this.activeTarget = track;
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

    public final void loadRecord(int i, byte type) {
        // type 3 records are routes, the others are tracks
        if (type == 3) {
            activeRoute = memory.loadRecord(i, type);
            return;
        }
        activeTarget = memory.loadRecord(i, type);
    }

    public final void selectRecordType(byte type) {
        memory.selectRecordType(type);
    }

    public final void deleteRecord(int i, byte type) {
        memory.deleteRecord(i, type);
    }

    public final void clearRecordType(byte type) {
        memory.clearRecordType(type);
    }

    /**
     * Returns how many tiles may be kept beyond Settings.cacheSize. With lowMemory it is always 1,
     * though extraTiles is still updated. Otherwise the base is 9 on layer 3 and 4 elsewhere, plus
     * 3 when neighbours are preloaded. With largeCache the base is raised to 10, so largeCache
     * with preloading gives 13.
     */
    private int extraTileCount() {
        extraTiles = mapDetail == 3 ? 9 : 4;
        if (Settings.lowMemory) {
            return 1;
        }
        int neighbours = Settings.preloadNeighbours ? 3 : 0;
        if (!Settings.largeCache) {
            return extraTiles + neighbours;
        }
        if (extraTiles < 10) {
            return 10 + neighbours;
        }
        return extraTiles + neighbours;
    }

    /**
     * Keeps the cache near its limit before a tile is added. Above zoom 1 it first drops every
     * tile of zoom 1 or of a zoom above the current one, keeping lower zooms. Then it removes up
     * to two of the oldest tiles while the count exceeds cacheSize plus extraTileCount: with
     * cacheSize 12 and 4 extra, 19 tiles shrink to 17.
     */
    private void trimTiles() {
        if (zoomLevel > 1) {
            // Walks from the end so that removing an element never shifts one not yet visited.
            for (int i = tiles.size() - 1; i > -1; i--) {
                Tile tile;
                if ((tile = (Tile) tiles.elementAt(i)).zoom == 1 || tile.zoom > zoomLevel) {
                    tiles.removeElementAt(i);
                }
            }
        }
        // Only this part holds the lock on tiles; extraTileCount is evaluated again for each
        // check.
        synchronized (tiles) {
            if (tiles.size() > Settings.cacheSize + extraTileCount()) {
                tiles.removeElementAt(0);
            }
            if (tiles.size() > Settings.cacheSize + extraTileCount()) {
                tiles.removeElementAt(0);
            }
        }
    }

    /**
     * Drops every tile: interrupts the loader and decoder thread of each cached tile, then empties
     * the pending, loading and cached lists, so the next paint builds the visible tiles from
     * scratch.
     */
    public final void clearTiles() {
        pendingTiles.removeAllElements();
        loadingTiles.removeAllElements();
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = (Tile) tiles.elementAt(i);
            // Each interrupt has its own try, so a failure on one thread neither skips the other
            // nor stops the loop.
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
        // Asks the VM to reclaim the dropped tile images at once.
        System.gc();
    }

    /**
     * Used by the refresh command; loadedTiles restarts at 0 and the next paint creates the
     * visible tiles anew.
     */
    public final void resetView() {
        clearTiles();
        loadedTiles = 0;
        repaint();
    }

    /**
     * Returns the cached tile for a grid position, or makes, caches and returns a new one; null
     * means nothing to draw there. At zoom 1 any cached zoom-1 tile at the same position matches
     * regardless of type, and a new one is always created at 0,0 as a LayerTile. Above zoom 1 a
     * match also needs the same tile type and source map type, so switching type builds new tiles
     * while the old ones wait to be trimmed.
     */
    private Tile findOrCreateTile(int tileX, int tileY, byte type) {
        // Layer 0 together with map type 8 means no tiles at all.
        if (mapLayer == 0 && 8 == mapType) {
            return null;
        }
        // Negative or too large grid positions, which the drawing loop reaches at the world edges,
        // get no tile.
        if (tileX >= 0 && tileY >= 0) {
            if (tileX >= Constants.tilesPerSide(zoomLevel)) {
                return null;
            }
            if (tileY >= Constants.tilesPerSide(zoomLevel)) {
                return null;
            }
            Tile tile = null;
            if (zoomLevel == 1) {
                for (int i = 0; i < tiles.size(); i++) {
                    if ((tile = (Tile) tiles.elementAt(i)).tileX == tileX && tile.tileY == tileY && tile.zoom == zoomLevel) {
                        return tile;
                    }
                }
            } else {
                for (int i = 0; i < tiles.size(); i++) {
                    if ((tile = (Tile) tiles.elementAt(i)).tileX == tileX && tile.tileY == tileY && tile.zoom == zoomLevel
                            && tile.tileType == type && tile.sourceType == mapType) {
                        return tile;
                    }
                }
            }
            // Trimmed before the new tile is appended.
            trimTiles();
            if (zoomLevel == 1) {
                tile = new LayerTile(0, 0, 1, mapType, false);
            } else {
                // Tile type picks the class: 1 LayerTile, 2 RouteTile, 3 MapTile, each given the
                // current zoom and map type.
                if (type == 1) {
                    tile = new LayerTile(tileX, tileY, zoomLevel, mapType, true);
                }
                if (type == 2) {
                    tile = new RouteTile(tileX, tileY, zoomLevel, mapType, true);
                }
                if (type == 3) {
                    tile = new MapTile(tileX, tileY, zoomLevel, mapType, true);
                }
            }
            tiles.addElement(tile);
            return tile;
        }
        return null;
    }

    /**
     * Builds the canvas from stored settings, reporting loading stages to MapMidlet as it goes. A
     * throwable in the main block skips the rest of it, but the commands are still created in the
     * finally block and the cycle indices below are still restored.
     */
    public ScreenManager() {
        instance = this;
        MapMidlet.setLoadingStage(22);
        // Decides once whether the touch buttons are drawn.
        pointerEvents = hasPointerEvents();
        try {
            try {
                memory = new Memory();
                MapMidlet.setLoadingStage(30);
                ResourceStrings.setLanguage(ResourceStrings.languages[Settings.language]);
                MapMidlet.setLoadingStage(31);
                try {
                    // A failure to switch to full screen is ignored, so construction goes on.
                    setFullScreenMode(Settings.fullScreen);
                } catch (Throwable e1) {}
                MapMidlet.setLoadingStage(32);
            } finally {
                // Each soft command is created once with its label and priority; a later label
                // change replaces the whole command.
                saveMarkCommand = new Command(ResourceStrings.get(5), Command.ITEM, 6);
                gpsCommand = new Command(ResourceStrings.get(9), Command.ITEM, 3);
                navigateCommand = new Command(ResourceStrings.get(17), Command.ITEM, 4);
                goToCommand = new Command(ResourceStrings.get(0), Command.ITEM, 7);
                refreshCommand = new Command(ResourceStrings.get(13), Command.ITEM, 8);
                settingsCommand = new Command(ResourceStrings.get(14), Command.ITEM, 9);
                moreCommand = new Command(ResourceStrings.get(88), Command.ITEM, 10);
                pauseCommand = new Command(ResourceStrings.get(283), Command.ITEM, 19);
                netRadarCommand = new Command("NetRadar " + ResourceStrings.get(177), Command.ITEM, 12);
                exitCommand = new Command(ResourceStrings.get(4), Command.ITEM, 20);
                backCommand = new Command(ResourceStrings.get(2), Command.BACK, 10);
                MapMidlet.setLoadingStage(33);
                // An extra item command with the default label is added before the others, only on
                // platforms whose platform property contains the given text.
                if (DeviceInfo.propertyContains("microedition.platform", "SXG75")) {
                    addCommand(new Command(Constants.DEFAULT_LABEL, 8, 1));
                }
                addCommand(goToCommand);
                addCommand(moreCommand);
                addCommand(refreshCommand);
                addCommand(settingsCommand);
                // The pause command is offered only when flag 0 is set.
                if (Settings.isOptionSet((byte) 0)) {
                    addCommand(pauseCommand);
                }
                // The GPS command is offered only when some GPS access API is present.
                if (DeviceInfo.hasBluetoothApi() || DeviceInfo.hasCommPorts() || DeviceInfo.hasLocationApi()) {
                    addCommand(gpsCommand);
                }
                addCommand(saveMarkCommand);
                addCommand(navigateCommand);
                addCommand(netRadarCommand);
                addCommand(exitCommand);
                MapMidlet.setLoadingStage(34);
            }
            storageVersion = Memory.getVersion();
            onlineMode = Settings.onlineMode;
            Tile.setLargeCache(Settings.largeCache);
            MapMidlet.setLoadingStage(35);
            memory.loadMarks(marks);
            MapMidlet.setLoadingStage(36);
            // Must run before setLayerFlags, which looks the stored type up in the tables this
            // builds.
            loadSettings();
            // Tracking and smoothing flags 12 and 13 are copied into NmeaTracker; run writes them
            // back.
            NmeaTracker.trackingEnabled = Settings.isOptionSet((byte) 12);
            NmeaTracker.smoothingOff = Settings.isOptionSet((byte) 13);
            Settings.pendingConnect = false;
            marksVisible = Settings.marksVisible;
            // Drawing offsets from the last run are kept only when restoreOffset is set; otherwise
            // they keep their static values.
            if (Settings.restoreOffset) {
                savedOffsetX = Settings.offsetX;
                savedOffsetY = Settings.offsetY;
            }
            // Steps the option of the current screen mode once, in the direction kept in adjustUp;
            // on screen modes 1 and 2 nothing happens.
            stepScreenOption(Settings.adjustUp);
            MapMidlet.setLoadingStage(37);
            // Type first, then layer; setMapLayer may move the view to an internal layer's stored
            // viewport.
            instance.setLayerFlags(Memory.getMapType());
            instance.setMapLayer(Settings.getSetting((byte) 1));
            savedLayer = mapLayer;
            // The stored zoom and position are applied after the layer, so they win over any
            // viewport the layer set.
            zoomLevel = Settings.zoom;
            requestedZoom = zoomLevel;
            scrollX = Settings.mapX;
            scrollY = Settings.mapY;
            updateInfoText();
            try {
                // A stored track id wins over an imported track id; a failure to open either
                // leaves activeTarget as it was.
                if (Settings.trackId > -1) {
                    activeTarget = Memory.openRecord(Settings.trackId, (byte) 2);
                } else if (Settings.importedTrackId > -1) {
                    activeTarget = Memory.openRecord(Settings.importedTrackId, (byte) 1);
                }
            } catch (Throwable e1) {}
            try {
                if (Settings.routeId > -1) {
                    activeRoute = Memory.openRecord(Settings.routeId, (byte) 3);
                }
            } catch (Throwable e1) {}
            MapMidlet.setLoadingStage(38);
            try {
                // continue the recording route or start a new one
                if (Settings.autoRecord && activeRoute == null) {
                    if (Settings.recordingRouteId > -1 && !Settings.newRecording) {
                        activeRoute = Memory.openRecording(Settings.recordingRouteId);
                    } else {
                        activeRoute = new RecordSource((byte) 3);
                        activeRoute.recording = true;
                        memory.saveRecord(activeRoute);
                    }
                }
            } catch (Exception e1) {}
            displayMode = Settings.getSetting((byte) 7);
            MapMidlet.setLoadingStage(39);
        } catch (Throwable e1) {}
        // The stored indices are restored outside the try, so even a failed setup gets them.
        screenModeIndex = Settings.screenModeIndex;
        infoPageIndex = Settings.infoPageIndex;
        compassIndex = Settings.rotationIndex;
        trackStyleIndex = Settings.trackStyleIndex;
        positionFormatIndex = Settings.positionFormatIndex;
        // Each forward step is undone by a backward one, leaving the index as stored while the
        // mode byte is recomputed from its order table. An out-of-range index is pulled into
        // range: screenModeIndex 9 goes forward to 0 and back to 7, giving screen mode 8.
        nextScreenMode();
        previousScreenMode();
        stepInfoPage(true);
        stepInfoPage(false);
        stepCompassMode(true);
        stepCompassMode(false);
        stepTrackStyle(true);
        stepTrackStyle(false);
        stepPositionFormat(true);
        stepPositionFormat(false);
    }

    /**
     * True whenever an NmeaTracker object is held, not only while data flows.
     */
    public final boolean isGpsConnected() {
        if (gpsConnection != null) {
            return true;
        }
        return false;
    }

    /**
     * Shutdown sequence, run on its own thread by startShutdown. Each stage raises exitStage and
     * repaints, then sleeps. The finally block always destroys and leaves the MIDlet, even when a
     * stage throws.
     */
    public final void run() {
        try {
            // The tile lists are emptied first so no more tiles are drawn during shutdown.
            tiles.removeAllElements();
            pendingTiles.removeAllElements();
            // Removing the listener makes the soft commands inert for the rest of the shutdown.
            setCommandListener(null);
            exitStage = 1;
            try {
                // Whether NetRadar was running is kept in Settings before it is stopped.
                Settings.netRadarActive = NetRadar.instance != null;
                stopRadar();
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            // GPS stage: the session is stopped and the reference dropped, then the thread waits
            // for NmeaTracker to stop running.
            exitStage = 2;
            try {
                if (gpsConnection != null) {
                    try {
                        try {
                            // stopSession runs first and updateSession(false) runs in finally, so
                            // the reference is cleared and the GPS command reset even when
                            // stopping throws.
                            stopSession();
                        } finally {
                            updateSession(false);
                        }
                    } catch (Throwable e1) {}
                    repaint();
                    // wait up to three seconds for the connection to close
                    long deadline = System.currentTimeMillis() + 3000L;
                    try {
                        while (NmeaTracker.running && deadline > System.currentTimeMillis()) {
                            Thread.sleep(30L);
                        }
                    } catch (Throwable e1) {}
                }
            } catch (Throwable e1) {}
            // Stage 3 stores the enabled map types and the mark display and stops SMS listening
            // through saveView.
            exitStage = 3;
            try {
                saveView();
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            // Stage 4 closes the store.
            exitStage = 4;
            try {
                memory.close(false);
            } catch (Throwable e1) {}
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 5;
            // The view is copied into Settings so the constructor can restore it: zoom, position,
            // map type code, online mode, offsets, cycle indices, GPS flags and display mode.
            Settings.zoom = zoomLevel;
            Settings.mapX = scrollX;
            Settings.mapY = scrollY;
            // mapType is a multiple of 4 and mapDetail at most 3, so the sum carries both in one
            // byte, as setLayerFlags splits it again. Example: type 16 with detail 3 is stored as
            // 19.
            Settings.mapTypeAndLayer = (byte) (mapType + mapDetail);
            Settings.onlineMode = onlineMode;
            Settings.offsetX = savedOffsetX;
            Settings.offsetY = savedOffsetY;
            Settings.screenModeIndex = screenModeIndex;
            Settings.infoPageIndex = infoPageIndex;
            Settings.rotationIndex = compassIndex;
            Settings.trackStyleIndex = trackStyleIndex;
            Settings.positionFormatIndex = positionFormatIndex;
            Settings.setFlag((byte) 12, NmeaTracker.trackingEnabled);
            Settings.setFlag((byte) 13, NmeaTracker.smoothingOff);
            Settings.setOption((byte) 7, displayMode);
            // All three ids are reset, so only the records still open are restored on the next
            // start. A waypoint route (type 2) and an imported track (type 1) go to separate ids,
            // taken after the save, which gives a record not stored yet its id.
            Settings.trackId = -1;
            Settings.importedTrackId = -1;
            Settings.routeId = -1;
            try {
                try {
                    if (activeTarget != null) {
                        memory.saveRecord(activeTarget);
                    }
                } catch (Throwable e1) {}
                if (activeTarget != null) {
                    if (activeTarget.kind == 2) {
                        Settings.trackId = activeTarget.id;
                    } else if (activeTarget.kind == 1) {
                        Settings.importedTrackId = activeTarget.id;
                    }
                }
                activeTarget = null;
                try {
                    if (activeRoute != null) {
                        memory.saveRecord(activeRoute);
                    }
                } catch (Throwable e1) {}
                if (activeRoute != null && activeRoute.kind == 3) {
                    if (activeRoute.recording) {
                        Settings.recordingRouteId = activeRoute.id;
                    } else {
                        Settings.routeId = activeRoute.id;
                    }
                }
            } catch (Throwable e1) {}
            // The route is released after saving, and screen mode 3 falls back to the map.
            deselectRoute();
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            // The flush result is kept in pointerEvents and printed at stage 7 as Success or Fail.
            pointerEvents = memory.flush();
            exitStage = 6;
            repaint();
            try {
                Thread.sleep(200L);
            } catch (Throwable e1) {}
            exitStage = 7;
            repaint();
            // serviceRepaints forces the final exit screen to be drawn before the last wait.
            serviceRepaints();
            try {
                Thread.sleep(800L);
            } catch (Throwable e1) {}
        } finally {
            // Runs even after a throwable: clears the display, drops the static instance, destroys
            // the MIDlet and clears MapMidlet.mm.
            showScreen(null);
            instance = null;
            MapMidlet.mm.destroyApp(true);
            MapMidlet.mm.notifyDestroyed();
            MapMidlet.mm = null;
        }
    }

    /**
     * exiting is set before the repaint so the next paint already shows the exit screen; the
     * shutdown itself runs on a new thread, so this returns at once.
     */
    public final void startShutdown() {
        exiting = true;
        repaint();
        new Thread(this).start();
    }

    /**
     * Soft command dispatch for the canvas and for the waypoint edit form; every branch returns
     * after its action, so one command runs one action.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == exitCommand) {
                startShutdown();
                return;
            }
            // Pause clears the display and tells the platform the MIDlet is paused.
            if (command == pauseCommand) {
                showScreen(null);
                MapMidlet.mm.notifyPaused();
                return;
            }
            if (command == goToCommand) {
                showScreen(MapMidlet.mm.getGoToForm());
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
            // The GPS command toggles: with no session it connects; with one it clears the device
            // name, marks the disconnect as manual and drops the session.
            if (command == gpsCommand) {
                if (gpsConnection == null) {
                    connect();
                    return;
                }
                Settings.gpsDeviceName = Constants.DEFAULT_LABEL;
                Settings.manualDisconnect = true;
                updateSession(false);
                return;
            }
            // The NetRadar command toggles its instance; startRadar and stopRadar relabel the
            // command.
            if (command == netRadarCommand) {
                if (NetRadar.instance == null) {
                    startRadar();
                    return;
                }
                stopRadar();
                return;
            }
        } else if (displayable == editForm) {
            if (command == saveWaypointCommand) {
                applyWaypointForm();
                return;
            }
            if (command == backCommand) {
                removeWaypoint();
            }
        }
    }

    /**
     * Any running instance is stopped first, so at most one NetRadar is held; the command is
     * replaced to carry label string 178.
     */
    public final void startRadar() {
        stopRadar();
        removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + ResourceStrings.get(178), Command.ITEM, 12);
        addCommand(netRadarCommand);
        NetRadar.instance = new NetRadar();
        repaint();
    }

    /**
     * Stops and forgets the instance and restores label string 177; it also runs when none is
     * held.
     */
    private void stopRadar() {
        if (NetRadar.instance != null) {
            NetRadar.instance.stop();
        }
        NetRadar.instance = null;
        removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + ResourceStrings.get(177), Command.ITEM, 12);
        addCommand(netRadarCommand);
        repaint();
    }

    /**
     * Releases the route; screen mode 3 shows the route, so without one the screen falls back to
     * the map.
     */
    public final void deselectRoute() {
        if (activeRoute != null) {
            activeRoute.release();
        }
        activeRoute = null;
        if (screenMode == 3) {
            screenMode = 1;
        }
    }

    /**
     * Asks the GPS session to stop but keeps the reference; updateSession(false) drops it.
     */
    public final void stopSession() {
        if (gpsConnection != null) {
            gpsConnection.stop();
        }
    }

    /**
     * Winds a GPS session down. With connect true and a non-internal source it starts a reconnect
     * countdown (first run after 500 ms, then every second) and keeps the session reference, so
     * isGpsConnected stays true. Otherwise it cancels any countdown, swaps the GPS command back to
     * its connect label and drops the reference. Every failure is swallowed.
     */
    public final void updateSession(boolean connect) {
        try {
            if (connect && !Settings.isInternalGps()) {
                reconnectTask = new RefreshTask(30000L);
                MapMidlet.mm.timer.schedule(reconnectTask, 500L, 1000L);
            } else {
                if (reconnectTask != null) {
                    reconnectTask.cancel();
                    reconnectTask = null;
                }
                removeCommand(gpsCommand);
                gpsCommand = new Command(ResourceStrings.get(9), Command.ITEM, 3);
                addCommand(gpsCommand);
            }
            try {
                SessionTracker.stop();
            } catch (Throwable e1) {}
            try {
                if (gpsConnection != null) {
                    gpsConnection.stopTracking();
                }
            } catch (Throwable e1) {}
            // Only a real disconnect forgets the session here; reconnect drops it when it cancels
            // the countdown.
            if (!connect) {
                gpsConnection = null;
            }
            return;
        } catch (Throwable e1) {
            return;
        }
    }

    /**
     * Starts a session for the configured GPS source: internal and serial start at once, Bluetooth
     * first opens the device selection form. Any pending reconnect countdown is cancelled first.
     * If no source kind matches, nothing happens.
     */
    private void connect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (Settings.isInternalGps()) {
            try {
                // The internal source is addressed by a fixed name instead of a URL.
                Settings.gpsAddress = "builtin";
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (Settings.isSerialGps()) {
            try {
                Settings.gpsAddress = Settings.getGpsUrl();
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (Settings.isBluetoothGps()) {
            try {
                // btCaller records this canvas for the Bluetooth form.
                btCaller = this;
                MapMidlet.mm.showBTForm(null, null, false);
                return;
            } catch (Throwable e1) {
                return;
            }
        }
    }

    /**
     * Static; needs instance to be set. Schedules a one-shot RefreshTask after 2200 ms and the new
     * status hint after 5000 ms.
     */
    public static void scheduleTimer() {
        MapMidlet.mm.timer.schedule(new RefreshTask(), 2200L);
        // The status hint shows over the map for the first seconds after the start.
        instance.statusHint = new StatusHint();
        MapMidlet.mm.timer.schedule(instance.statusHint, 5000L);
    }

    /**
     * Restarts a session for the configured source. A pending countdown is cancelled and the old
     * session dropped. Bluetooth restarts only with a stored address other than the default label;
     * otherwise it only repaints.
     */
    public final void reconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
            gpsConnection = null;
        }
        if (Settings.isInternalGps()) {
            try {
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (Settings.isSerialGps()) {
            try {
                Settings.gpsAddress = Settings.getGpsUrl();
                startSession();
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        if (Settings.isBluetoothGps()) {
            try {
                if (Settings.gpsAddress != null && !Settings.gpsAddress.equals(Constants.DEFAULT_LABEL)) {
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
     * Opens a new GPS session with the stored address and returns to the map. Follow mode is
     * switched on, so the map starts tracking the position once there is a fix.
     */
    public final void startSession() {
        navActive = true;
        try {
            SessionTracker.stop();
        } catch (Throwable e1) {}
        // The GPS command is swapped for one carrying the disconnect label, since labels are fixed
        // once created; before the session starts, so a session that fails at once swaps it back.
        removeCommand(gpsCommand);
        gpsCommand = new Command(ResourceStrings.get(10), Command.ITEM, 5);
        addCommand(gpsCommand);
        // The second argument is true for Bluetooth and serial sources, false for the internal
        // one.
        gpsConnection = new NmeaTracker(Settings.gpsAddress, Settings.isBluetoothGps() | Settings.isSerialGps());
        try {
            // Only the internal source is attached to SessionTracker, and its device name is set
            // here.
            if (Settings.isInternalGps()) {
                SessionTracker.start(gpsConnection);
                Settings.gpsDeviceName = "internal";
            }
        } catch (Throwable e1) {}
        MapMidlet.mm.backToMap();
        repaint();
    }

    /**
     * Saves a mark at the map centre at the current zoom, converting scrollX and scrollY to
     * degrees. marks is reloaded from the store after each change, so the drawn list matches what
     * was stored.
     */
    public final void addMark(String name) {
        MapMarker mark = new MapMarker(Constants.yToLatitude(scrollY, zoomLevel), Constants.xToLongitude(scrollX, zoomLevel), zoomLevel, name, 0);
        memory.addMark(mark);
        memory.loadMarks(marks);
    }

    /**
     * Same, for a given position and zoom.
     */
    public final void addMark(String name, double lat, double lon, int markZoom) {
        MapMarker mark = new MapMarker(lat, lon, markZoom, name, 0);
        memory.addMark(mark);
        memory.loadMarks(marks);
    }

    /**
     * Deletion goes through the static Memory methods; the list is reloaded after.
     */
    public final void deleteMark(MapMarker mark) {
        Memory.deleteMark(mark);
        memory.loadMarks(marks);
    }

    public final void deleteAllMarks() {
        Memory.deleteAllMarks();
        memory.loadMarks(marks);
    }

    /**
     * Moves to the next screen mode and leaves any adjustment state. Example: from index 7 (mode
     * 8) it wraps to index 0, the map.
     */
    private void nextScreenMode() {
        adjusting = false;
        adjustingAlt = false;
        screenModeIndex = screenModeIndex > screenModeOrder.length - 2 ? 0 : screenModeIndex + 1;
        screenMode = screenModeOrder[screenModeIndex];
    }

    /**
     * Moves to the previous screen mode; index 0, the map, wraps to index 7 (mode 8).
     */
    private void previousScreenMode() {
        adjusting = false;
        adjustingAlt = false;
        screenModeIndex = (screenModeIndex > 0 ? screenModeIndex : screenModeOrder.length) - 1;
        screenMode = screenModeOrder[screenModeIndex];
    }

    /**
     * Steps the option that belongs to the current screen: track style on 3, clock layout on 4,
     * satellite labels on 9, info page on 5, position format on 6, compass mode on 8. Screens 1
     * and 2 have none.
     */
    private void stepScreenOption(boolean forward) {
        if (screenMode == 3) {
            stepTrackStyle(forward);
            return;
        }
        if (screenMode == 4) {
            stepClockMode(forward);
            return;
        }
        if (screenMode == 9) {
            stepSatelliteLabel(forward);
            return;
        }
        if (screenMode == 5) {
            stepInfoPage(forward);
            return;
        }
        if (screenMode == 6) {
            stepPositionFormat(forward);
            return;
        }
        if (screenMode == 8) {
            stepCompassMode(forward);
        }
    }

    /**
     * Same wrap-around as the screen modes over the eight info pages. Index 7 goes forwards to 0,
     * and index 0 goes backwards to 7.
     */
    private static void stepInfoPage(boolean forward) {
        if (forward) {
            infoPageIndex = infoPageIndex > infoPageOrder.length - 2 ? 0 : infoPageIndex + 1;
        } else {
            infoPageIndex = (infoPageIndex > 0 ? infoPageIndex : infoPageOrder.length) - 1;
        }
        infoPage = infoPageOrder[infoPageIndex];
    }

    /**
     * Locks or unlocks the keys. Locking drops the listener and every soft command, so no key but
     * a long star press acts; unlocking puts them back. With setting 10 the backlight is turned
     * off on lock and on again on unlock.
     */
    private void toggleKeyLock() {
        // Latches: once setting 10 has been seen, lightControlled stays true even if the setting is
        // later cleared.
        lightControlled = lightControlled || Settings.isOptionSet((byte) 10);
        keyLocked = !keyLocked;
        boolean lightState;
        if (keyLocked) {
            setCommandListener(null);
            removeCommand(goToCommand);
            removeCommand(saveMarkCommand);
            removeCommand(gpsCommand);
            removeCommand(navigateCommand);
            removeCommand(refreshCommand);
            removeCommand(settingsCommand);
            removeCommand(moreCommand);
            removeCommand(exitCommand);
            removeCommand(pauseCommand);
            removeCommand(netRadarCommand);
            MapMidlet.mm.setKeyLockTimer();
            // Without setting 10 the light is left as it is.
            if (!Settings.isOptionSet((byte) 10)) {
                return;
            }
            lightState = false;
        } else {
            setCommandListener(this);
            addCommand(goToCommand);
            addCommand(saveMarkCommand);
            // On unlock the GPS command comes back only when DeviceInfo reports a pointer,
            // keyboard or touch screen.
            if (DeviceInfo.hasPointer() || DeviceInfo.hasKeyboard() || DeviceInfo.hasTouch()) {
                addCommand(gpsCommand);
            }
            addCommand(netRadarCommand);
            addCommand(navigateCommand);
            addCommand(refreshCommand);
            addCommand(settingsCommand);
            addCommand(moreCommand);
            addCommand(exitCommand);
            if (Settings.isOptionSet((byte) 0)) {
                addCommand(pauseCommand);
            }
            MapMidlet.mm.setKeyLockTimer();
            if (!Settings.isOptionSet((byte) 10)) {
                return;
            }
            lightState = true;
        }
        // Both light values are set before setLight is called.
        Settings.lightOn = lightState;
        Settings.lightPending = true;
        MapMidlet.mm.setLight();
    }

    /**
     * A drag counts only after a press that reached the final branch of pointerPressed, which
     * clears ignoreDrag and stores the anchor. A press on a button, in navigation mode or outside
     * mode 1 leaves ignoreDrag set, so the drag that follows is ignored.
     */
    public final void pointerDragged(int x, int y) {
        if (ignoreDrag) {
            return;
        }
        // Example: anchor savedScrollX 1000 and a drag from x 100 to x 60 without rotation give dx
        // 40, so scrollX becomes 1040 if that is below the field size minus 5.
        if (this.lastTouchX != x || this.lastTouchY != y) {
            moved = true;
            // Offsets are measured from the anchor, not from the previous event, so repeated drag
            // events do not accumulate. With screenRotated set, the horizontal sign flips and the two
            // offsets trade axes: dx is the move of scrollX and dy that of scrollY.
            int dx = screenRotated ? (this.lastTouchY - y) : (this.lastTouchX - x);
            int dy = screenRotated ? (-this.lastTouchX + x) : (this.lastTouchY - y);
            if (dx > 0) {
                // The move is dropped, not clamped, when anchor plus offset would come within 5 of
                // either end of Constants.worldSize(zoomLevel).
                if (savedScrollX + dx < Constants.worldSize(zoomLevel) - 5) {
                    scrollX = savedScrollX + dx;
                }
            } else if (savedScrollX + dx > 5) {
                scrollX = savedScrollX + dx;
            }
            if (dy > 0) {
                if (this.savedScrollY + dy < Constants.worldSize(zoomLevel) - 5) {
                    scrollY = this.savedScrollY + dy;
                }
            } else if (this.savedScrollY + dy > 5) {
                scrollY = this.savedScrollY + dy;
            }
            repaint();
        }
    }

    /**
     * Touch press. In screen mode 1 the eight buttons are tested first: first right zooms in,
     * first left out, second left steps the detail, second right the layout, third right full
     * screen, third left follow mode, fourth right the menu and fourth left rotation. Then the
     * menu, then follow mode's direction thirds, and last a plain map press sets the drag anchor.
     * The tests use strict comparisons, so a press on a button's edge pixel misses it.
     */
    public final void pointerPressed(int x, int y) {
        moved = true;
        ignoreDrag = true;
        if (screenMode == 1) {
            // With screenRotated set, the touch is mapped into turned coordinates: touch y is compared
            // with the button x, and screenHeight minus touch x with the button y.
            if (!screenRotated && x > firstRightX && x < firstRightX + buttonSize && y > firstRightY && y < firstRightY + buttonSize
                    || screenRotated && y > firstRightX && y < firstRightX + buttonSize && (screenHeight - x) > firstRightY && (screenHeight - x) < firstRightY + buttonSize) {
                changeZoom(1);
                repaint();
                return;
            }
            if (!screenRotated && x > firstLeftX && x < firstLeftX + buttonSize && y > firstLeftY && y < firstLeftY + buttonSize
                    || screenRotated && y > firstLeftX && y < firstLeftX + buttonSize && (screenHeight - x) > firstLeftY && (screenHeight - x) < firstLeftY + buttonSize) {
                changeZoom(-1);
                repaint();
                return;
            }
            if (!screenRotated && x > secondLeftX && x < secondLeftX + buttonSize && y > secondLeftY && y < secondLeftY + buttonSize
                    || screenRotated && y > secondLeftX && y < secondLeftX + buttonSize && (screenHeight - x) > secondLeftY && (screenHeight - x) < secondLeftY + buttonSize) {
                advanceDetail();
                repaint();
                return;
            }
            if (!screenRotated && x > secondRightX && x < secondRightX + buttonSize && y > secondRightY && y < secondRightY + buttonSize
                    || screenRotated && y > secondRightX && y < secondRightX + buttonSize && (screenHeight - x) > secondRightY && (screenHeight - x) < secondRightY + buttonSize) {
                advanceLayoutMode();
                repaint();
                return;
            }
            if (!screenRotated && x > thirdRightX && x < thirdRightX + buttonSize && y > thirdRightY && y < thirdRightY + buttonSize
                    || screenRotated && y > thirdRightX && y < thirdRightX + buttonSize && (screenHeight - x) > thirdRightY && (screenHeight - x) < thirdRightY + buttonSize) {
                Settings.fullScreen = !Settings.fullScreen;
                setFullScreenMode(Settings.fullScreen);
                repaint();
                return;
            }
            if (!screenRotated && x > thirdLeftX && x < thirdLeftX + buttonSize && y > thirdLeftY && y < thirdLeftY + buttonSize
                    || screenRotated && y > thirdLeftX && y < thirdLeftX + buttonSize && (screenHeight - x) > thirdLeftY && (screenHeight - x) < thirdLeftY + buttonSize) {
                if (screenMode == 1) {
                    navActive = !navActive;
                }
                repaint();
                return;
            }
            if (!screenRotated && x > fourthRightX && x < fourthRightX + buttonSize && y > fourthRightY && y < fourthRightY + buttonSize
                    || screenRotated && y > fourthRightX && y < fourthRightX + buttonSize && (screenHeight - x) > fourthRightY && (screenHeight - x) < fourthRightY + buttonSize) {
                buildMenu();
                repaint();
                return;
            }
            if (!screenRotated && x > fourthLeftX && x < fourthLeftX + buttonSize && y > fourthLeftY && y < fourthLeftY + buttonSize
                    || screenRotated && y > fourthLeftX && y < fourthLeftX + buttonSize && (screenHeight - x) > fourthLeftY && (screenHeight - x) < fourthLeftY + buttonSize) {
                screenRotated = !screenRotated;
                dirty = true;
                repaint();
                return;
            }
        }
        // An open menu gets any touch no button took; onTouch returning true consumes it.
        if (menu != null && menu.onTouch(x, y)) {
            return;
        }
        if (navActive) {
            // screen split into thirds: edges act as direction keys
            int w1 = screenWidth / 3;
            // Example: a 240 by 320 screen gives thirds at 80, 160 across and 106, 212 down; a
            // press at 120, 50 lies in the top middle and, unrotated, shows the next screen mode.
            int w2 = w1 + w1;
            int h1 = screenHeight / 3;
            int h2 = h1 + h1;
            if (h1 > y && x > w1 && x < w2) {
                // With screenRotated set, each edge acts as the direction a quarter turn away.
                if (screenRotated) {
                    stepScreenOption(false);
                } else {
                    nextScreenMode();
                }
            } else if (h2 < y && x > w1 && x < w2) {
                if (screenRotated) {
                    stepScreenOption(true);
                } else {
                    previousScreenMode();
                }
            } else if (w1 > x && y > h1 && y < h2) {
                if (screenRotated) {
                    previousScreenMode();
                } else {
                    stepScreenOption(false);
                }
            } else if (w2 < x && y > h1 && y < h2) {
                if (screenRotated) {
                    nextScreenMode();
                } else {
                    stepScreenOption(true);
                }
            } else {
                // Corners and the middle do nothing and do not repaint.
                return;
            }
            repaint();
        } else if (screenMode == 1) {
            // Only this path clears moved and ignoreDrag, so only after it can a drag or release
            // take effect. savedScrollY keeps scrollY as the vertical drag anchor.
            moved = false;
            ignoreDrag = false;
            if (screenRotated) {
            }
            lastTouchX = x;
            lastTouchY = y;
            savedScrollX = scrollX;
            savedScrollY = scrollY;
        }
    }

    /**
     * A tap without drag centres the map on the tapped point: the offset from the screen centre is
     * added to the anchor taken at the press. Example: centre 120, 160 and a tap at 150, 100
     * unrotated give dx 30 and dy -60, so scrollX grows by 30 and scrollY shrinks by 60, each only
     * inside the 5-unit margins.
     */
    public final void pointerReleased(int x, int y) {
        if (moved) {
            return;
        }
        // With screenRotated set, the two offsets trade axes as in pointerDragged.
        int dx = screenRotated ? y - centerY : x - centerX;
        int dy = screenRotated ? centerX - x : y - centerY;
        // Same drop-not-clamp margins as pointerDragged.
        if (dx > 0) {
            if (savedScrollX + dx < Constants.worldSize(zoomLevel) - 5) {
                scrollX = savedScrollX + dx;
            }
        } else if (savedScrollX + dx > 5) {
            scrollX = savedScrollX + dx;
        }
        if (dy > 0) {
            if (savedScrollY + dy < Constants.worldSize(zoomLevel) - 5) {
                scrollY = savedScrollY + dy;
            }
        } else if (savedScrollY + dy > 5) {
            scrollY = savedScrollY + dy;
        }
        repaint();
    }

    public final void keyPressed(int keyCode) {
        handleKey((byte) 1, keyCode);
    }

    public final void keyReleased(int keyCode) {
        handleKey((byte) 2, keyCode);
    }

    public final void keyRepeated(int keyCode) {
        handleKey((byte) 3, keyCode);
    }

    // true when the keys 8, 2, *, * were the last ones typed
    public final boolean checkCodeEntered() {
        // Index 0 holds the newest key, so the typed order is star, star, 2, 8.
        return (keyHistory[3] == Canvas.KEY_STAR && keyHistory[2] == Canvas.KEY_STAR && keyHistory[1] == Canvas.KEY_NUM2 && keyHistory[0] == Canvas.KEY_NUM8) && true;
    }

    // eventType: 1 pressed, 2 released, 3 repeated
    private void handleKey(byte eventType, int keyCode) {
        // During shutdown keys only trigger a repaint of the exit screen.
        if (exiting) {
            repaint();
            return;
        }
        // Option 7 selects smooth panning: arrows set a direction for MotionThread instead of
        // moving the position.
        boolean smoothPanning = Settings.isOptionSet((byte) 7);
        boolean wakeMotion = false;
        if (eventType == 1) {
            // Digit and star presses are recorded even while keys are locked, since this runs
            // before the lock check.
            if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM4
                    || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9) {
                for (int j = keyHistory.length - 1; j > 0; j--) {
                    keyHistory[j] = keyHistory[j - 1];
                }
                keyHistory[0] = keyCode;
            }
        }
        // Locked keys are dropped except star, whose long press unlocks.
        if (keyLocked && keyCode != Canvas.KEY_STAR) {
            return;
        }
        // Release: panning stops and the step resets. Only star, 4, 5 and 6 act on release, and
        // only if the hold fired no long press and keys are unlocked, so a short press of those
        // keys runs the switch below on release while a long one runs the repeat branch.
        if (eventType == 2) {
            panDirX = 0;
            panDirY = 0;
            keyStep = 1;
            if (keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM5) {
                return;
            }
            if (longPressFired) {
                return;
            }
            if (keyLocked) {
                return;
            }
        }
        // Press: the motion thread is started or stopped to follow option 7; a stopped thread is
        // woken with notifyAll. The press also resets the long-press state and the step.
        if (eventType == 1) {
            if (!smoothPanning) {
                if (motionThread != null) {
                    motionThread.stopped = true;
                    synchronized (this) {
                        notifyAll();
                    }
                }
                motionThread = null;
            } else if (motionThread == null) {
                motionThread = new MotionThread();
                motionThread.start();
            }
            longPressFired = false;
            keyStep = 1;
            lastKeyTime = System.currentTimeMillis();
            // Star, 4, 5 and 6 wait for the release or a repeat, so their press does nothing more.
            if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM5) {
                return;
            }
        }
        // Repeat: 5, 6 and 4 fire their long action once held past 1300 ms, star past 50 ms.
        // Example: a press at 0 and a repeat at 1400 fire, because 0 + 1300 is not above 1400;
        // then lastKeyTime moves 1000000 ms ahead and later repeats return. Any other repeated key
        // enlarges the pan step and is then handled like a press.
        if (eventType == 3) {
            if (keyCode == Canvas.KEY_NUM5) {
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                showWaypointForm();
                repaint();
                return;
            } else if (keyCode == Canvas.KEY_NUM6) {
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                MapMidlet.mm.showSettingForm();
                return;
            } else if (keyCode == Canvas.KEY_NUM4) {
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                MapMidlet.mm.showSMSSendForm();
                return;
            } else if (keyCode == Canvas.KEY_STAR) {
                if (lastKeyTime + 50 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                toggleKeyLock();
                longPressFired = true;
                return;
            } else {
                // Example: on a 240-pixel screen, 25 repeats of an arrow leave keyStep at 20.
                if (((screenWidth < 140)) && keyStep < 10) {
                    keyStep++;
                } else {
                    if (!((screenWidth < 140)) && keyStep < 20) {
                        keyStep++;
                    }
                }
            }
        }
        // Any key that gets this far counts as user activity.
        IdleTimer.lastActivity = System.currentTimeMillis();
        if (eventType == 2 && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM5) {
            return;
        }
        // An open menu gets the key first; if it consumes the key, the switches below are skipped.
        boolean handled = menu != null && menu.onKey(keyCode);
        // Digits are matched before game actions, and every digit case sets handled, so a digit
        // the device also maps to an arrow never pans.
        if (!handled && !adjusting && !adjustingAlt && !paused) {
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    if (screenMode == 1) {
                        advanceLayoutMode();
                    }
                    handled = true;
                    break;
                case Canvas.KEY_STAR:
                    buildMenu();
                    handled = true;
                    break;
                // Key 0 steps the detail on the map, or on screen 5 resets the range shown for the
                // speed, acceleration, altitude or climb page.
                case Canvas.KEY_NUM0:
                    if (screenMode == 1) {
                        advanceDetail();
                    } else if (screenMode == 5) {
                        if (infoPage == 4) {
                            NmeaTracker.resetAltitudeRange();
                        } else if (infoPage == 3) {
                            NmeaTracker.resetAccelerationRange();
                        } else if (infoPage == 5) {
                            NmeaTracker.resetClimbRange();
                        } else if (infoPage == 2) {
                            NmeaTracker.resetSpeedRange();
                        }
                    }
                    handled = true;
                    break;
                // Key 1 zooms in on the map; on the navigation screen it steps the target index
                // forward in compass mode 2, else doubles mapZoom while below 128 (1, 2, 4 ...
                // 128).
                case Canvas.KEY_NUM1:
                    if (screenMode == 1) {
                        changeZoom(1);
                    } else if (screenMode == 8) {
                        if (compassMode == 2) {
                            if (activeTarget != null) {
                                activeTarget.targetIndex++;
                            }
                        } else if (mapZoom < 128) {
                            mapZoom *= 2;
                        }
                    }
                    handled = true;
                    break;
                case Canvas.KEY_NUM2:
                    nextScreenMode();
                    handled = true;
                    break;
                // Key 3 zooms out on the map; on the navigation screen it steps the target index
                // back in compass mode 2, else halves mapZoom while above 0.01, so from 1 it stops
                // at 0.0078125.
                case Canvas.KEY_NUM3:
                    if (screenMode == 1) {
                        changeZoom(-1);
                    } else if (screenMode == 8) {
                        if (compassMode == 2) {
                            if (activeTarget != null) {
                                activeTarget.targetIndex--;
                            }
                        } else if (mapZoom > 0.01) {
                            mapZoom *= ((float) .5);
                        }
                    }
                    handled = true;
                    break;
                // Reached on the release of a short press; a long press opens the SMS form
                // instead.
                case Canvas.KEY_NUM4:
                    screenRotated = !screenRotated;
                    dirty = true;
                    handled = true;
                    break;
                // Reached on the release of a short press; a long press opens the settings form
                // instead.
                case Canvas.KEY_NUM6:
                    toggleLight();
                    handled = true;
                    break;
                case Canvas.KEY_NUM8:
                    previousScreenMode();
                    handled = true;
                    break;
                // Reached on the release of a short press; a long press opens the waypoint form
                // instead.
                case Canvas.KEY_NUM5:
                    if (screenMode == 1) {
                        navActive = !navActive;
                    } else if (screenMode == 3) {
                        markEnds = !markEnds;
                    } else {
                        screenModeIndex = 0;
                        screenMode = 1;
                    }
                    handled = true;
                    break;
                // Keys 7 and 9 zoom by three levels; a step that would leave 1 to 20 is ignored
                // entirely, so 19 plus 3 does nothing.
                case Canvas.KEY_NUM7:
                    if (screenMode == 1) {
                        changeZoom(3);
                    }
                    handled = true;
                    break;
                case Canvas.KEY_NUM9:
                    if (screenMode == 1) {
                        changeZoom(-3);
                    }
                    handled = true;
                    break;
            }
            if (!handled) {
                // Arrow handling runs only for keys no digit case took.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        // With debugKeys the arrows shift the saved drawing offsets instead, on
                        // every screen.
                        if (Settings.debugKeys) {
                            savedOffsetY++;
                            break;
                        }
                        if (screenMode == 1 && !navActive) {
                            // With smoothPanning an arrow only sets a direction in panDirX or panDirY.
                            // The first direction wins until the next release, and waiting threads
                            // are woken instead of a repaint.
                            if (smoothPanning) {
                                if (screenRotated) {
                                    if (panDirX == 0) {
                                        panDirX = -1;
                                    }
                                } else {
                                    if (panDirY == 0) {
                                        panDirY = -1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (screenRotated) {
                                    // Without smoothPanning the position moves by keyStep. A step that would
                                    // reach 0 or the field size is dropped, not clamped.
                                    if (scrollX - keyStep > 0) {
                                        scrollX -= (keyStep);
                                    }
                                } else {
                                    if (scrollY - keyStep > 0) {
                                        scrollY -= (keyStep);
                                    }
                                }
                            }
                        } else {
                            previousScreenMode();
                        }
                        break;
                    case Canvas.LEFT:
                        if (Settings.debugKeys) {
                            savedOffsetX++;
                            break;
                        }
                        // Left and right pan on the map even in follow mode, unlike up and down;
                        // on other screens they step the screen's option.
                        if (screenMode == 1) {
                            if (smoothPanning) {
                                if (screenRotated) {
                                    if (panDirY == 0) {
                                        panDirY = 1;
                                    }
                                } else {
                                    if (panDirX == 0) {
                                        panDirX = -1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                // Rotated, left increases scrollY; unrotated it decreases scrollX.
                                if (screenRotated) {
                                    if (scrollY + keyStep < Constants.worldSize(zoomLevel)) {
                                        scrollY += (keyStep);
                                    }
                                } else {
                                    if (scrollX - keyStep > 0) {
                                        scrollX -= (keyStep);
                                    }
                                }
                            }
                        } else {
                            stepScreenOption(false);
                        }
                        break;
                    case Canvas.RIGHT:
                        if (Settings.debugKeys) {
                            savedOffsetX--;
                            break;
                        }
                        if (screenMode == 1) {
                            if (smoothPanning) {
                                if (screenRotated) {
                                    if (panDirY == 0) {
                                        panDirY = -1;
                                    }
                                } else {
                                    if (panDirX == 0) {
                                        panDirX = 1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (screenRotated) {
                                    if (scrollY - keyStep > 0) {
                                        scrollY -= (keyStep);
                                    }
                                } else {
                                    if (scrollX + keyStep < Constants.worldSize(zoomLevel)) {
                                        scrollX += (keyStep);
                                    }
                                }
                            }
                        } else {
                            stepScreenOption(true);
                        }
                        break;
                    case Canvas.DOWN:
                        if (Settings.debugKeys) {
                            savedOffsetY--;
                            break;
                        }
                        // Down pans only on the map outside follow mode; elsewhere it shows the
                        // next screen mode, as up shows the previous one.
                        if (screenMode == 1 && !navActive) {
                            if (smoothPanning) {
                                if (screenRotated) {
                                    if (panDirX == 0) {
                                        panDirX = 1;
                                    }
                                } else {
                                    if (panDirY == 0) {
                                        panDirY = 1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (screenRotated) {
                                    if (scrollX + keyStep < Constants.worldSize(zoomLevel)) {
                                        scrollX += (keyStep);
                                    }
                                } else {
                                    if (scrollY + keyStep < Constants.worldSize(zoomLevel)) {
                                        scrollY += (keyStep);
                                    }
                                }
                            }
                        } else {
                            nextScreenMode();
                        }
                        break;
                    // FIRE acts like a short press of key 5.
                    case Canvas.FIRE:
                        if (screenMode == 1) {
                            navActive = !navActive;
                        } else if (screenMode == 3) {
                            markEnds = !markEnds;
                        } else {
                            screenModeIndex = 0;
                            screenMode = 1;
                        }
                        break;
                }
            }
        }
        // Smooth panning wakes threads waiting on this canvas instead of repainting; every other
        // path repaints.
        if (wakeMotion) {
            synchronized (this) {
                notifyAll();
            }
        } else {
            repaint();
        }
    }

    /**
     * Cycles three states: from off it goes to on with pending set, then on with pending cleared,
     * then off with pending set, and from there back to on with pending set. lightControlled is latched
     * on.
     */
    private static void toggleLight() {
        lightControlled = true;
        if (!Settings.lightOn) {
            Settings.lightOn = true;
            Settings.lightPending = true;
        } else {
            if (Settings.lightPending) {
                Settings.lightPending = false;
                Settings.lightOn = true;
            } else {
                if (!Settings.lightPending) {
                    Settings.lightPending = true;
                    Settings.lightOn = false;
                }
            }
        }
        MapMidlet.mm.setLight();
    }

    /**
     * Sends one usage report, as recorded in Settings.usageReported. Two platform property values
     * mark the report done without sending it. The flag is set and flushed before the report
     * starts, so a failing report is not retried. Called from paint while downloadCompleted is
     * set; later calls find the flag set and do nothing.
     */
    private void reportUsage() {
        if (!Settings.usageReported) {
            String platform = System.getProperty("microedition.platform");
            if (platform.equals("j2me")) {
                Settings.usageReported = true;
            }
            if (platform.endsWith("JAVASDK")) {
                Settings.usageReported = true;
            }
        }
        if (!Settings.usageReported) {
            try {
                Settings.usageReported = true;
                memory.flush();
                Reporter reporter =
                        new Reporter("stats.example", "MapMobNavigator", MapMidlet.mm.getAppProperty("MIDlet-Version"),
                        null, MapMidlet.mm, this,
                        true);
                reporter.a();
            } catch (Throwable ex) {
            }
            Settings.usageReported = true;
        }
    }

    /**
     * Creates the background tasks once; the flag is set first, so a constructor that throws is
     * not retried on each paint.
     */
    private void startServices() {
        if (!servicesStarted) {
            try {
                servicesStarted = true;
                new BackgroundTask();
                new BackgroundTask(0L);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Only sets entries to true and never clears them, so the caller passes a reset array with at
     * least 13 entries. Rows of detailTable pair with layoutModeTable by index, so detailTable needs at least
     * layoutModeTable.length rows. Mapping as layoutModeTable value, then cell value to flag index: 0: 1->1,
     * 3->2, 2->3; 4: 1->4, 2->5; 8: 1->0; 12: 1->6, 2->7; 16: 1->8, 3->9, 2->10; 20: 2->11; 24:
     * 2->12. Other values are ignored.
     */
    public final void collectFlags(boolean[] flags) {
        // The inverse of buildTables: passing the collected flags to buildTables gives the same
        // tables, which is how saveView stores the enabled map types.
        for (int i = 0; i < layoutModeTable.length; i++) {
            if (layoutModeTable[i] == 0) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 1) {
                        flags[1] = true;
                    }
                    if (detailTable[i][j] == 3) {
                        flags[2] = true;
                    }
                    if (detailTable[i][j] == 2) {
                        flags[3] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 4) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 1) {
                        flags[4] = true;
                    }
                    if (detailTable[i][j] == 2) {
                        flags[5] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 8) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 1) {
                        flags[0] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 12) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 1) {
                        flags[6] = true;
                    }
                    if (detailTable[i][j] == 2) {
                        flags[7] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 16) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 1) {
                        flags[8] = true;
                    }
                    if (detailTable[i][j] == 3) {
                        flags[9] = true;
                    }
                    if (detailTable[i][j] == 2) {
                        flags[10] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 20) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 2) {
                        flags[11] = true;
                    }
                }
            }
            if (layoutModeTable[i] == 24) {
                for (int j = 0; j < detailTable[i].length; j++) {
                    if (detailTable[i][j] == 2) {
                        flags[12] = true;
                    }
                }
            }
        }
    }

	// Each step method moves its index forward or back through its order table, wrapping around.
	private static void stepCompassMode(boolean forward) {
		if (forward) {
			compassIndex = (compassIndex > compassOrder.length - 2) ? 0 : (compassIndex + 1);
		} else {
			compassIndex = (compassIndex > 0) ? compassIndex : compassOrder.length;
			--compassIndex;
		}
		compassMode = compassOrder[compassIndex];
	}

	private static void stepTrackStyle(boolean forward) {
		if (forward) {
			trackStyleIndex = (trackStyleIndex > trackStyleOrder.length - 2) ? 0 : (trackStyleIndex + 1);
		} else {
			// Example: backwards from index 0 the index becomes 4, then 3, selecting track style
			// 4.
			trackStyleIndex = (trackStyleIndex > 0) ? trackStyleIndex : trackStyleOrder.length;
			--trackStyleIndex;
		}
		trackStyle = trackStyleOrder[trackStyleIndex];
	}

	private static void stepPositionFormat(boolean forward) {
		if (forward) {
			positionFormatIndex = (positionFormatIndex > positionFormatOrder.length - 2) ? 0 : (positionFormatIndex + 1);
		} else {
			positionFormatIndex = (positionFormatIndex > 0) ? positionFormatIndex : positionFormatOrder.length;
			--positionFormatIndex;
		}
		positionFormat = positionFormatOrder[positionFormatIndex];
	}

	private static void stepClockMode(boolean forward) {
		if (forward) {
			clockIndex = (clockIndex > clockOrder.length - 2) ? 0 : (clockIndex + 1);
		} else {
			clockIndex = (clockIndex > 0) ? clockIndex : clockOrder.length;
			--clockIndex;
		}
		clockMode = clockOrder[clockIndex];
	}

	private static void stepSatelliteLabel(boolean forward) {
		if (forward) {
			satelliteLabelIndex = (satelliteLabelIndex > satelliteLabelOrder.length - 2) ? 0 : (satelliteLabelIndex + 1);
		} else {
			satelliteLabelIndex = (satelliteLabelIndex > 0) ? satelliteLabelIndex : satelliteLabelOrder.length;
			--satelliteLabelIndex;
		}
		satelliteLabelMode = satelliteLabelOrder[satelliteLabelIndex];
	}

	/**
	 * Flips the phase when more than 4 seconds passed since the last flip and returns it; the GPS
	 * marker is drawn only in the on phase while there is no fix, so it blinks.
	 */
	private boolean updateBlink() {
		if (lastBlinkTime + 4000L < System.currentTimeMillis()) {
			lastBlinkTime = System.currentTimeMillis();
			blinkOn = !blinkOn;
		}
		return blinkOn;
	}

	/**
	 * The route is drawn only when one is open.
	 */
	private void drawRoute(Graphics graphics, int mode) {
		if (activeRoute != null) {
			activeRoute.draw(graphics, trackStyle, markEnds, mode);
		}
	}

	/**
	 * Accepts points up to one screen size outside each edge: with clipLeft 0 and width 240, x
	 * from -240 to 480 passes.
	 */
	public static boolean isPointInView(int x, int y) {
		if (x - (screenWidth - clipLeft) > screenWidth || x + (screenWidth - clipLeft) < clipLeft) {
			return false;
		}
		if (y - (screenHeight - clipTop) > screenHeight || y + (screenHeight - clipTop) < clipTop) {
			return false;
		}
		return true;
	}

	/**
	 * Only marks the geometry dirty; the next paint recomputes it.
	 */
	public final void sizeChanged(int w, int h) {
		dirty = true;
	}

	/**
	 * Black screen with status lines that accumulate as exitStage rises; the last two appear at
	 * stage 7 together with the flush result.
	 */
	private void drawExitScreen(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(clipLeft, clipTop, screenWidth,screenHeight);
		graphics.setColor(0xffffff);
		graphics.setFont(Constants.statusFont);
		final int h = graphics.getFont().getHeight();
		graphics.drawString("Exiting...",0,0,Graphics.LEFT | Graphics.TOP);
		if(exitStage>1)graphics.drawString("NetRadar closed.",0,h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>2)graphics.drawString("GPS closing...",0,h+h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>3)graphics.drawString("GPS closed.",0,h+h+h,Graphics.LEFT | Graphics.TOP);
		if(exitStage>4)graphics.drawString("Cache flushed.",0,h*4,Graphics.LEFT | Graphics.TOP);
		if(exitStage>5)graphics.drawString("Track saved.",0,h*5,Graphics.LEFT | Graphics.TOP);
		if(exitStage>6){
			String msg=pointerEvents?"Success":"Fail";
			graphics.drawString("Options saved: "+msg,0,h*6,Graphics.LEFT | Graphics.TOP);
			graphics.drawString("Bye Bye...",0,h*7,Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * When rotated is set, the canvas is drawn rotated through backBuffer, so width and height swap.
	 * This also resets the clip origin to 0,0, which the pane code relies on to undo its halving.
	 */
	private void updateViewport(boolean rotated) {
		clipLeft = 0;
		clipTop = 0;
		if (rotated) {
			screenHeight = getWidth();
			screenWidth = getHeight();
		} else {
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		centerX = (clipLeft + screenWidth) / 2;
		centerY = (clipTop + screenHeight) / 2;
	}

	/**
	 * Draws one frame. While rotated it draws into backBuffer and blits it turned at the end. It
	 * draws the panes of displayMode, through paneImage when split, then the touch buttons, status
	 * hint, reconnect warning, menu and lock glyph over the whole screen.
	 */
	public final void paint(Graphics graphics) {

		if (exiting) {
			drawExitScreen(graphics);
			return;
		}

		final Graphics screenGraphics;
		final boolean rotated;
		
		// backBuffer is created with swapped dimensions, again when the canvas size has changed, and
		// later blitted with TRANS_ROT90. When rotation is off, it is dropped to free memory.
		if (rotated = screenRotated) {
			if (backBuffer == null || backBuffer.getWidth() != getHeight() || backBuffer.getHeight() != getWidth()) {backBuffer = Image.createImage(getHeight(),getWidth());}
			screenGraphics = graphics;
			// From here on graphics is the back buffer's; the real screen is kept in
			// screenGraphics for the final blit.
			graphics = backBuffer.getGraphics();
		} else {backBuffer = null; screenGraphics = null;}

		// Update screen context
		if (dirty) {
			updateViewport(rotated);
			dirty = false;
		}

		// displayMode 1..3 split the screen into panes, each drawn into paneImage and copied out
	    Graphics g = null;
        // Panes for modes 1 and 2 are full width and half height, mode 3 half of both; an image of
        // the wrong width is replaced. If it cannot be made, the canvas falls back to a single
        // screen.
        if (displayMode > 0) {
            try {
                if (paneImage != null &&
                        (displayMode <=2 ? paneImage.getWidth() != screenWidth : paneImage.getWidth() != screenWidth / 2)) {
                    paneImage = null;
                }
                if (paneImage == null) {
                    paneImage = Image.createImage(displayMode <= 2 ? screenWidth : screenWidth / 2, screenHeight / 2);
                }
                g = paneImage.getGraphics();
            } catch (Throwable e) {
                // displayMode stays 0 until the menu cycles it again.
                paneImage = null;
                g = null;
                displayMode = 0;
            }
        }

        if (displayMode == 0) {
            paneImage = null;
            drawScreen(graphics);
        } else {
            // Mode 2: the top half uses the current screenMode, and the bottom quarters use
            // settings 4 and 5. Each setting must be 0..7 to index screenModeOrder.
            if (displayMode == 2) {
                // The user's screen mode is kept aside while the other panes borrow screenMode,
                // and restored afterwards so input and the buttons see it.
                final byte backup = screenMode;
                screenHeight /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,0,Graphics.LEFT | Graphics.TOP);
                // Each further pane resets the full geometry with updateViewport and then halves
                // it, since drawScreen reads only the static geometry.
                screenMode = screenModeOrder[Settings.getSetting((byte) 4)];
                updateViewport(rotated);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = screenModeOrder[Settings.getSetting((byte) 5)];
                updateViewport(rotated);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,screenWidth,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = backup;
                // Restoring the full geometry lets the overlays below cover the whole screen.
                updateViewport(rotated);
            } else if (displayMode == 3) {
                // Example: on 240 by 320 each quarter is 120 by 160 with centre 60, 80, copied to
                // 0,0, then 120,0, 0,160 and 120,160.
                final byte backup = screenMode;
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,0,Graphics.LEFT | Graphics.TOP);
                screenMode = screenModeOrder[Settings.getSetting((byte) 4)];
                updateViewport(rotated);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,screenWidth,0,Graphics.LEFT | Graphics.TOP);
                screenMode = screenModeOrder[Settings.getSetting((byte) 5)];
                updateViewport(rotated);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = screenModeOrder[Settings.getSetting((byte) 6)];
                updateViewport(rotated);
                screenHeight /= 2;
                screenWidth /= 2;
                centerY = (clipTop + screenHeight) / 2;
                centerX = (clipLeft + screenWidth) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,screenWidth,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = backup;
                updateViewport(rotated);
            } else if (displayMode == 1) {
                // Two full-width halves: the user's screen on top and the setting-4 screen below.
                final byte backup = screenMode;
                screenHeight /= 2;
                centerY = (clipTop + screenHeight) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,0,Graphics.LEFT | Graphics.TOP);
                screenMode = screenModeOrder[Settings.getSetting((byte) 4)];
                updateViewport(rotated);
                screenHeight /= 2;
                centerX = (clipLeft + screenWidth) / 2;
                centerY = (clipTop + screenHeight) / 2;
                drawScreen(g);
                graphics.drawImage(paneImage,0,screenHeight,Graphics.LEFT | Graphics.TOP);
                screenMode = backup;
                updateViewport(rotated);
            }
        }

		int lh = Constants.labelFont.getHeight();
		// button icons in two columns at the right edge, shadow first
		if (screenMode == 1 && pointerEvents) {
			// Buttons are a third larger than the label line. Example: label height 16 gives
			// 21-pixel buttons; on a 240-wide screen the right column is at x 217, the left at
			// 194, and the rows at y 63, 84, 105 and 126.
			lh=lh*4/3;
			
			firstRightY = lh*3; firstLeftY = lh*3; buttonSize = lh; secondRightY = lh*4; 
			secondLeftY = lh*4; thirdRightY = lh*5; thirdLeftY = lh*5; fourthRightY = lh*6; fourthLeftY = lh*6; firstRightX = screenWidth - lh - 2; firstLeftX = screenWidth - lh - 2 - lh - 2; secondRightX = screenWidth - lh - 2; secondLeftX = screenWidth - lh - 2 - lh - 2; thirdRightX = screenWidth - lh - 2; thirdLeftX = screenWidth - lh - 2 - lh - 2; fourthRightX = thirdRightX; fourthLeftX = thirdLeftX; 
			
			// Each icon is drawn twice, one pixel down and right in the shadow colour, then in the
			// text colour.
			graphics.setColor(Settings.shadowColor);
			drawIcon(graphics, firstRightX + 1, firstRightY + 1, lh, (byte) 2);
			drawIcon(graphics, firstLeftX + 1, firstLeftY + 1, lh, (byte) 1);
			drawIcon(graphics, secondRightX + 1, secondRightY + 1, lh, (byte) 5);
			drawIcon(graphics, secondLeftX + 1, secondLeftY + 1, lh, (byte) 4);
			drawIcon(graphics, thirdRightX + 1, thirdRightY + 1, lh, (byte) 3);
			drawIcon(graphics, thirdLeftX + 1, thirdLeftY + 1, lh, (byte) 6);
			drawIcon(graphics, fourthRightX + 1, fourthRightY + 1, lh, (byte) 7);
			drawIcon(graphics, fourthLeftX + 1, fourthLeftY + 1, lh, (byte) 8);
			graphics.setColor(Settings.textColor);
			drawIcon(graphics, firstRightX, firstRightY, lh, (byte) 2);
			drawIcon(graphics, firstLeftX, firstLeftY, lh, (byte) 1);
			drawIcon(graphics, secondRightX, secondRightY, lh, (byte) 5);
			drawIcon(graphics, secondLeftX, secondLeftY, lh, (byte) 4);
			drawIcon(graphics, thirdRightX, thirdRightY, lh, (byte) 3);
			drawIcon(graphics, thirdLeftX, thirdLeftY, lh, (byte) 6);
			drawIcon(graphics, fourthRightX, fourthRightY, lh, (byte) 7);
			drawIcon(graphics, fourthLeftX, fourthLeftY, lh, (byte) 8);
		}

		if (statusHint != null && statusHint.visible){
			graphics.setColor(0);
			graphics.drawString(ResourceStrings.get(78),centerX+1,centerY+1,Graphics.HCENTER | Graphics.TOP);
    		graphics.setColor(0xa0ff20);
    		graphics.drawString(ResourceStrings.get(78),centerX,centerY,Graphics.HCENTER | Graphics.TOP);
		}

		// alert message
		if (reconnectTask != null) {
			// Black band two lines high above the centre, with the warning text and the countdown.
			graphics.setFont(Constants.labelFont);
			final int dY = Constants.labelFont.getHeight();
			graphics.setColor(0);
			graphics.fillRect(0,centerY-dY-dY-dY-dY,screenWidth,dY+dY);
			graphics.setColor(0xff3020);
			graphics.drawString(ResourceStrings.get(163),centerX,centerY-dY-dY-dY,Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString(Constants.formatCountdown(reconnectTask.secondsLeft),centerX,centerY-dY-dY,Graphics.HCENTER | Graphics.BOTTOM);
		}

		// Runs on every paint while downloadCompleted stays set.
		if (downloadCompleted) {reportUsage();startServices();}

		// The open menu is drawn over the panes.
		if (menu != null) {
			menu.draw(graphics);
		}

		// block glyph, struck through in red unless keyLocked is set
		if (lockIconShown){
			// The glyph spans the middle half of the width at two thirds of the height, in units
			// of about width/18: on 240 pixels the unit is 13.
			final int s = (3*screenWidth)/4;
			final int ss = screenWidth/4;
			final int ys = (2*screenHeight)/3;
			final int unitX = (s-ss)/9;
			final int unitY = unitX;
			graphics.setColor(0xffff30);
			graphics.fillRect(ss,ys+unitY,unitX*6,unitY);
			graphics.fillRect(ss,ys+unitY,unitX,unitY+unitY+unitY);
			graphics.fillRect(ss+unitX+unitX,ys+unitY,unitX,unitY+unitY);
			graphics.fillRect(ss+unitX*6,ys-unitY,unitX*3,unitY);
			graphics.fillRect(ss+unitX*6,ys+unitX*3,unitX*3,unitY);
			graphics.fillRect(ss+unitX*6,ys-unitY,unitX,unitY*4);
			graphics.fillRect(ss+unitX*8,ys-unitY,unitX,unitY*4);
			if(!keyLocked){
			graphics.setColor(0xff0000);
			graphics.drawLine(ss-unitX,ys+unitX*4,ss+unitX*10,ys-unitY);
			graphics.drawLine(ss-unitX,ys+unitX*4-1,ss+unitX*10,ys-unitY-1);
			graphics.drawLine(ss-unitX,ys+unitX*4-2,ss+unitX*10,ys-unitY-2);
			}
		}

		if (rotated) {
            // Copies the back buffer turned by 90 degrees; on failure only the largest square from
            // its corner is copied.
            try {screenGraphics.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
			} catch (Throwable e) {
				final int size = screenWidth < screenHeight ? screenWidth : screenHeight;
				screenGraphics.drawRegion(backBuffer, 0, 0, size, size, Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// draws a pin marker with a round head and an optional label; larger on wide screens
	private static void drawPinMarker(Graphics g, int px, int py, String label, boolean showLabel) {
		// Tip at px, py with the round head scale pixels right and up: 24 with a 24-pixel head on
		// screens wider than 200, else 15 with 16. The black copy one pixel down and right is the
		// shadow.
		int scale = (ScreenManager.screenWidth > 200) ? 24 : 15;
		int arcR = (ScreenManager.screenWidth > 200) ? 24 : 16;
		int hw = (ScreenManager.screenWidth > 200) ? 6 : 3;
		g.setColor(0x000000);
		g.fillTriangle(px + 1, py + 1, (px + (scale - hw)) + 1, (py + (-scale - hw)) + 1, (px + (scale + hw)) + 1, (py + (-scale + hw)) + 1);
		g.fillArc((px + scale) + 1 - (arcR / 2), (py + (-scale)) + 1 - (arcR / 2), arcR, arcR, 0, 360);
		g.setColor(0xffdfcf);
		g.fillTriangle(px, py, px + (scale - hw), py + (-scale - hw), px + (scale + hw), py + (-scale + hw));
		g.fillArc((px + scale) - (arcR / 2), (py + (-scale)) - (arcR / 2), arcR, arcR, 0, 360);
		// The label sits on a light box above the tip, shifted 4 pixels right.
		if (showLabel) {
			int labelOffset = (ScreenManager.screenWidth > 200) ? 16 : 8;
			g.setColor(0xffdfcf);
			int lw = g.getFont().stringWidth(label) + 1;
			int lh = g.getFont().getHeight();
			int labelY = (py + (-labelOffset)) - lh;
			g.fillRect((px - lw / 2 - 1) + 4, labelY, lw + 2, lh);
			g.setColor(0x204070);
			g.drawString(label, (px - lw / 2) + 4, py + (-labelOffset), Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws the NetRadar nodes, or a status line at the screen center when there is nothing to show.
	 */
	private void drawRadarNodes(final Graphics g) {
		// The caller's font is put back after each node, since nodes are drawn in the large font.
		final Font f = g.getFont();
		final int lineH = f.getHeight();

		final String infoName = "NetRadar:";

		// Any state other than 1 shows only the status text, with a one-pixel shadow.
		if (NetRadar.instance.state != 1) {
			g.setColor(0x000000);
			g.drawString(infoName, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(NetRadar.instance.statusText, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.TOP|Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(infoName, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(NetRadar.instance.statusText, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.TOP|Graphics.HCENTER);
			return;
		}

		final Enumeration en = NetRadar.instance.nodes();
		if (en == null) return;

		// found stays false when the enumeration is empty, which shows string 179 instead.
		boolean found = false;
		while (en.hasMoreElements()) {
			found = true;
			final BtDevice node = (BtDevice) en.nextElement();

			final Font nodeFont = Constants.fontLarge;
			final int nodeH = nodeFont.getHeight();
			g.setFont(nodeFont);
			try {
				// Screen position relative to the map centre, as for marks; a failure for one node
				// skips only that node.
				int x = Constants.projectX(node.lon, zoomLevel) -
					scrollX + ScreenManager.centerX;
				int y = Constants.projectY(node.lat, zoomLevel) -
						scrollY + ScreenManager.centerY;

				// rotate screen position to match the rotated map
				if (rotateWithHeading) {
					final int oldx = x;
					final int oldy = y;
					x = rotateX(oldx, oldy);
					y = rotateY(oldx, oldy);
				}

				// only draw nodes that are inside the view
				if (isPointInView(x, y)) {

					// the arrow points in the node's heading
					double angle = Constants.toRadians(node.heading) - (Math.PI/2);

					// Heading 0 points up and 90 to the right, since 90 degrees less a quarter
					// turn is angle 0 on the screen x axis.
					if (rotateWithHeading) {
						angle -= bearing;
					}

					// the two back corners of the arrow, 120 degrees either side of the heading
					final double aLeft = angle + 2.0943951023931957;
					final double aRight = angle - 2.0943951023931957;

					// Arrow size grows with speed in steps: speed 7 gives level 5 and factor 8, so
					// on a 240-pixel screen size 16, tip length 32 and back corners at 6 + 26/6 =
					// 10 pixels.
					final int level = (int) node.speed - 2;

					final int size = arrowSize(level);
					final int len = size + size;
					final int len2 = 6 + ((len - 6) / 6);

					g.setColor(0x000000);
					g.fillTriangle((int)(1 + x + len * Math.cos(angle))
									, (int)(1 + y + len * Math.sin(angle))
									, (int)(1 + x + len2 * Math.cos(aLeft))
									, (int)(1 + y + len2 * Math.sin(aLeft))
									, (int)(1 + x + len2 * Math.cos(aRight))
									, (int)(1 + y + len2 * Math.sin(aRight)));
					g.setColor(0xFFFF10);

					g.fillTriangle((int)(x + len * Math.cos(angle))
							, (int)(y + len * Math.sin(angle))
							, (int)(x + len2 * Math.cos(aLeft))
							, (int)(y + len2 * Math.sin(aLeft))
							, (int)(x + len2 * Math.cos(aRight))
							, (int)(y + len2 * Math.sin(aRight)));

					// center dot
					g.setColor(0x000000);
					g.drawArc(x-2, y-2, 4, 4, 0, 360);

					// The box is as wide as the wider of the two lines, measured as half widths
					// plus one.
					final int nameWidth = 1+(nodeFont.stringWidth(node.name)/2);

					final int nodeWidth = 1+(nodeFont.stringWidth((int)node.speed+" "+ResourceStrings.get(22))/ 2);

					int width = nameWidth;
					if (width < nodeWidth) width = nodeWidth;

					final String topInfo, bottomInfo;

					// the node's score decides which of the two lines holds the name
					if (node.score > UserState.score) {
						topInfo = node.name;
						bottomInfo = (int)node.speed+" "+ResourceStrings.get(22);
					} else {
						bottomInfo = node.name;
						topInfo = (int)node.speed+" "+ResourceStrings.get(22);
					}
					// The box goes above the node when the arrow angle is below pi, else below it;
					// in both cases the line farther from the node is coloured by age.
					if (angle < Math.PI) {

						// text box above the node, joined to it by two lines
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x- width, y-6-nodeH-nodeH, width+width, nodeH+nodeH);
						g.drawLine(x-width, y-6, x, y);
						g.drawLine(x-width+width+width, y-6, x, y);

						g.setStrokeStyle(Graphics.SOLID);
						drawTextColored(g, bottomInfo, x, y-6, Graphics.BOTTOM|Graphics.HCENTER, 0xffffff);
						// green if seen within 3 minutes, yellow within 30 minutes, else red
						drawTextColored(g, topInfo, x, y-6-nodeH, Graphics.BOTTOM|Graphics.HCENTER, (node.timestamp + 180000L > System.currentTimeMillis())?
								0x00FF00
							:(node.timestamp + 1800000L > System.currentTimeMillis())?
								0xFFFF00
								:0xFF0000);
					} else {
						// text box below the node
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x- width, y+6, width+width, nodeH+nodeH);
						g.drawLine(x-width, y+6, x, y);
						g.drawLine(x-width+width+width, y+6, x, y);

						g.setStrokeStyle(Graphics.SOLID);
						drawTextColored(g, topInfo, x, y+6, Graphics.TOP|Graphics.HCENTER, 0xffffff);
						drawTextColored(g, bottomInfo, x, y+6+nodeH, Graphics.TOP|Graphics.HCENTER, (node.timestamp + 180000L > System.currentTimeMillis())?
								0x00FF00
							:(node.timestamp + 1800000L > System.currentTimeMillis())?
								0xFFFF00
								:0xFF0000);
					}
				}
			} catch (Exception e) {
			}
			// Restores the caller's font before the next node.
			g.setFont(f);
		}
		// Nothing drawn means no node, so string 179 appears where the status text would.
		if (!found) {
			g.setColor(0x000000);
			g.drawString(infoName, ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(ResourceStrings.get(179), ScreenManager.centerX+1, ScreenManager.centerY+1+lineH, Graphics.TOP|Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(infoName, ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(ResourceStrings.get(179), ScreenManager.centerX, ScreenManager.centerY+lineH, Graphics.TOP|Graphics.HCENTER);
		}
	}

	// draws outlined text in the given color, restoring the default text color afterwards
	private static void drawTextColored(final Graphics g, final String str,
									final int x, final int y, final int anchor, final int color) {
		// drawTextOutlined takes its colour from Settings.textColor, so the shared value is
		// swapped for the call and put back.
		final int saveColor = Settings.textColor;
		Settings.textColor = color;
		drawTextOutlined(g, str, x, y, anchor);
		Settings.textColor = saveColor;
	}

	/**
	 * Drops the three backgrounds; drawTiledText rebuilds them on next use.
	 */
	public static void clearImageCache() {
		largeTextBackground = null;
		mediumTextBackground = null;
		smallTextBackground = null;
	}

	// tiles a background image behind the text; returns whether it was drawn
	private static boolean drawTiledText(Graphics g, String str, int x, int y, int anchor) {
		boolean drawn = false;

		// All three backgrounds are built together, each twice the sample text's width in its bold
		// font and one line high.
		if (smallTextBackground == null) {
			smallTextBackground = Constants.createTextBackground((Constants.fontSmallBold.stringWidth(Constants.sampleText) * 2), Constants.fontSmallBold.getHeight());
			mediumTextBackground = Constants.createTextBackground((Constants.fontMediumBold.stringWidth(Constants.sampleText) * 2), Constants.fontMediumBold.getHeight());
			largeTextBackground = Constants.createTextBackground((Constants.fontLargeBold.stringWidth(Constants.sampleText) * 2), Constants.fontLargeBold.getHeight());
		}

		// Fonts other than the six known ones use the small background.
		Image background = smallTextBackground;
		Font f;

		// select the background image for the font in use
		if (((f=g.getFont()) == Constants.fontSmall) || (f == Constants.fontSmallBold)) {
			background = smallTextBackground;
		} else if ((f == Constants.fontMedium) || (f == Constants.fontMediumBold)) {
			background = mediumTextBackground;
		} else if ((f == Constants.fontLarge) || (f == Constants.fontLargeBold)) {
			background = largeTextBackground;
		}
		final int width = f.stringWidth(str);
		final int tileWidth = background.getWidth();
		// Number of tiles needed. Example: width 100 and tileWidth 40 give 3 tiles of 40, 40 and
		// 100 % 80 = 20 pixels.
		final int tileCount = width / tileWidth + 1;
		int newAnchor = anchor;
		// horizontally centred text is drawn as left-anchored text
		if ((newAnchor & Graphics.HCENTER) == (Graphics.HCENTER)) {
			// Top stays top and every other vertical anchor becomes bottom; x is moved left by
			// half the text width.
			newAnchor = (newAnchor & Graphics.TOP)
					== (Graphics.TOP) ? Graphics.TOP | Graphics.LEFT
					: Graphics.BOTTOM | Graphics.LEFT;
			x = x - width / 2;
		}
		// Left and right anchors lay tiles outwards from x; the last tile is cut to the remaining
		// width.
		if ((newAnchor & Graphics.LEFT) == (Graphics.LEFT))
		{
			// TOP | LEFT
			if ((newAnchor & Graphics.TOP) == (Graphics.TOP))
			{
				for (int i = 0; i < tileCount; i++) {
					g.drawRegion(background, 0, 0,(i + 1) * tileWidth <=
												 width? tileWidth
												 	 : width % ((i==0)?
															tileWidth:
															i * tileWidth)
								 , background.getHeight(),
								 0,
								 x + i * tileWidth, y, Graphics.TOP | Graphics.LEFT);
				}
			} // BOTTOM | LEFT
			else if ((newAnchor & Graphics.BOTTOM) == (Graphics.BOTTOM)) {
				for (int i = 0; i < tileCount; i++) {
					g.drawRegion(background, 0, 0, (i + 1) * tileWidth <= width ? tileWidth
									: width % ((i==0)?tileWidth:i * tileWidth), background
									.getHeight(),
							0,
							x + i * tileWidth, y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			drawn = true;
		} // RIGHT
		else
		{
			// An anchor with neither left nor right returns false and draws nothing.
			if ((newAnchor & Graphics.RIGHT) != (Graphics.RIGHT)) {
				return drawn;
			}
			if ((newAnchor & Graphics.TOP) == (Graphics.TOP))
			{ // TOP | RIGHT
				for (int i = 0; i < tileCount; i++) {

					g.drawRegion(background, 0, 0, (i + 1) * tileWidth <= width ? tileWidth
									: width % ((i==0)?tileWidth:i * tileWidth), background.getHeight(),
							0,
							x - i * tileWidth, y, Graphics.TOP | Graphics.RIGHT);
				}
			} // BOTTOM | RIGHT
			else if ((newAnchor & Graphics.BOTTOM) == (Graphics.BOTTOM)) {
				for (int i = 0; i < tileCount; i++) {
					g.drawRegion(background, 0, 0, (i + 1) * tileWidth <= width ? tileWidth
									: width % ((i==0)?tileWidth:i * tileWidth), background.getHeight(),
							0,
							x - i * tileWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			drawn = true;
		}
		return drawn;
	}

	/**
	 * Draws text over the map: with option 9 on tiled backgrounds, otherwise with a one-pixel
	 * shadow. The fallback also drops the cached backgrounds.
	 */
	private static void drawTextOutlined(final Graphics g, final String str,
								 final int x, final int y, final int anchor) {

		boolean drawn = false;

		if (Settings.isOptionSet((byte)9)) {
			drawn = drawTiledText(g, str, x, y, anchor);
			if (drawn) {
				g.setColor(Settings.textColor);
				g.drawString(str, x, y, anchor);
			}
		}

		if (drawn) return;

		largeTextBackground = null;
		mediumTextBackground = null;
		smallTextBackground = null;

		g.setColor(Settings.shadowColor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(Settings.textColor);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Colour comes before the anchor, and the shadow colour last.
	 */
	private static void drawTextShadowed(final Graphics g, final String str,
								 final int x, final int y, final int color, final int anchor,
								 final int shadow) {
		g.setColor(shadow);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	// draw wireframe triangle edges from point A
	private static void drawTriangleEdges(final Graphics g, final int x, final int y,
									 final int bx, final int by, final int cx, final int cy) {
		g.drawLine(x, y, bx, by);
		g.drawLine(x, y, cx, cy);
		g.drawLine(cx, cy, bx, by);
	}

	// draw wireframe triangle edges with a translate offset for the shadow
	private static void drawTriangleEdgesOffset(final Graphics g, final int x, final int y,
									 final int bx, final int by, final int cx, final int cy, final int tx, final int ty) {
		g.drawLine(x+tx, y+ty, bx+tx, by+ty);
		g.drawLine(x+tx, y+ty, cx+tx, cy+ty);
		g.drawLine(cx+tx, cy+ty, bx+tx, by+ty);
	}

	// x of a screen point rotated about the screen center by the bearing
	public final int rotateX(final int x, final int y) {
		// Turns the point about the screen centre by bearing, in y-up coordinates, so a positive
		// bearing turns counterclockwise. Example: bearing pi/2 moves a point 10 pixels right of
		// centre to 10 pixels above it. The result is truncated to an int.
		final int relX = x - ScreenManager.centerX;
		final int relY = ScreenManager.centerY-y;
		final double r = Math.sqrt(relX*relX+relY*relY);
		return (int) (r * Math.cos(Constants.atan2(
				(double) relY, (double) relX)+this.bearing) + ScreenManager.centerX);
	}

	// y of a screen point rotated about the screen center by the bearing
	public final int rotateY(final int x, final int y) {
		final int relX = x - ScreenManager.centerX;
		final int relY = ScreenManager.centerY-y;
		final double r = Math.sqrt(relX*relX+relY*relY);
		return (int) (ScreenManager.centerY - r *
					  Math.sin(Constants.atan2((double) relY, (double) relX) + this.bearing));
	}

	// size step of a node's arrow, scaled to the screen width
	private static int arrowSize(int level) {
		// Levels below 1 count as 2; the factor rises from 3 to 11 and is scaled by screen width /
		// 120, so on 120 pixels level 1 gives 3.
		if (level < 1) {
			level = 2;
		}

		return (((level < 2)?3:
				 (level < 3)?5:
				 (level < 4)?6:
				 (level < 5)?7:
				 (level < 8)?8:
				 (level < 12)?9:
				 (level < 50)?10:11)
						   * ScreenManager.screenWidth)/120;
	}

	// picks the scale bar length from the scale table for the given latitude, zoom level
	// and window height; lengths below 1 km are shown in metres.
	// also computes scaleBarWidth, the scale bar length in pixels
	private void updateScale(double lat, final int zoom, int winHeight) {
		// How many kilometres winHeight pixels span at this latitude: winHeight over
		// pixelsPerDegree(zoom), taken as an angle, as a share of a full turn of 40000 km, times
		// cos(latitude).
		lat = Constants.clampLatitude(lat);
		final double spanDegrees = winHeight / Constants.pixelsPerDegree(zoom);
		final double spanRadians = Constants.toRadians(spanDegrees);
		final double kmPerWinH = (40000) * spanRadians / (2 * Math.PI) * Math.cos(Constants.toRadians(lat));
		// find the largest entry that fits; beyond either end of the table its end entry is taken
		int selected = 0;
        // Walks from the small end and stops at the first entry larger than the span, then takes
        // the next smaller one: a span of 3 km stops at 5 and selects 2. Spans of 50000 km or more
        // keep entry 0.
        for (int i = scaleTable.length - 2; i >= 0; i--) {
			if (kmPerWinH < scaleTable[i]) {
				selected = i + 1;
				break;
			}
		}
		// Entries of at least 1 are shown in km; smaller ones truncate to 0 and are shown in
		// metres, so 0.2 gives 200.
		distanceValue = (int) scaleTable[selected];
		if (distanceValue > 0) {
			distanceUnit = ResourceStrings.get(23);
		} else {
			distanceValue = (int) (scaleTable[selected] * 1000);
			distanceUnit = ResourceStrings.get(123);
		}
		// 6366.197723675814 is 40000/(2 pi), the same circumference, so dividing by it and by
		// cos(latitude) turns the chosen length back into an angle before multiplying by
		// pixelsPerRadian(zoom).
		scaleBarWidth = (int) (scaleTable[selected]
				/ (6366.197723675814 * Math.cos(Constants.toRadians(lat)))
				* Constants.pixelsPerRadian(
				zoom));
	}

	private void changeZoom(final int dir) {
		// Steps that would leave the 1..20 range are ignored and nothing is rescheduled; zoomLevel,
		// the zoom actually drawn, is not changed here.
		if (requestedZoom + dir < 1) return;
		if (requestedZoom + dir > 20) return;
		// Any pending request is cancelled so only the latest is sent after 1500 ms, with the
		// current centre, requested type and layer.
		requestedZoom += dir;
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
				requestedZoom,
				centerLatitude,
				centerLongitude,
				layoutMode,
				detail,
				savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}

	// use latitude longitude and zoom level to calculate the centered position of
	// the canvas
    public final void setCenter(final double latitude, final double longitude) {
		// Projects with the current zoomLevel, so the zoom must be set first.
		scrollX = Constants.projectX(longitude, this.zoomLevel);
		scrollY = Constants.projectY(latitude, this.zoomLevel);
	}

	/**
	 * Sets both zooms so the drawn and requested zoom agree, then projects the position at the new
	 * zoom.
	 */
	public final void setViewport(final double latitude, final double longitude, final int zoom) {
		zoomLevel = zoom;
		requestedZoom = zoom;

		scrollX = Constants.projectX(longitude, this.zoomLevel);
		scrollY = Constants.projectY(latitude, this.zoomLevel);
		updateInfoText();
	}

	// keep the given MapMarker in activeTarget so it can be drawn as a marker
	public final void setMarkerTarget(final MapMarker item) {
	  	// Replaces any target with a new record holding only the item.
	  	activeTarget = new RecordSource((byte) 2);
		activeTarget.add(item);
	}

	/**
	 * Replaces any target with a new record holding one waypoint at altitude 0, and returns that
	 * point.
	 */
	public final Waypoint addTrackPoint( final double latitude,
										  final double longitude,
										  final String note) {
		final Waypoint point;
		activeTarget = new RecordSource((byte) 2);
		point = new Waypoint( latitude, longitude,0, note);
		activeTarget.addPoint(point);
		return point;
	}

	/**
	 * Builds the map line from the requested type, layer and zoom. Example: layout 0, detail 2 and
	 * requested zoom 5 give modeName0, string 90 and " M:5/20".
	 */
	private void updateInfoText() {
		final StringBuffer buffer = new StringBuffer();
		if (layoutMode == 0)
		{
			buffer.append(Constants.modeName0);
		} else if (layoutMode == 4)
		{
			buffer.append(Constants.modeName4);
		} else if (layoutMode == 8)
		{
			// In layout 8 the layer name stands for the type: 0 is string 208, 1 up to the number
			// of external layers gives "E " and the external name, higher values "I " and the
			// internal name. An index out of range leaves the name off.
			try {
				if (savedLayer == 0) {
					buffer.append(ResourceStrings.get(208));
				} else if (savedLayer <= Settings.externalLayerNames.length) {
					buffer.append('E').append(' ')
							.append(Settings.externalLayerNames[savedLayer - 1]);
				} else
					buffer.append('I').append(' ')
							.append(Settings.internalLayerNames[savedLayer - Settings.externalLayerNames.length - 1]);
			} catch (Throwable e) {}
		} else if (layoutMode == 12)
		{
			buffer.append(Constants.modeName12);
		} else if (layoutMode == 16)
		{
			buffer.append(Constants.modeName16);
		} else if (layoutMode == 20)
		{
			buffer.append(Constants.modeName20);
		} else if (layoutMode == 24)
		{
			buffer.append(Constants.modeName24);
		}
		if (layoutMode != 8) {
			if (detail == 1) {
				buffer.append(ResourceStrings.get(151));
			} else if (detail == 2) {
				buffer.append(ResourceStrings.get(90));
			} else if (detail == 3) {
				buffer.append(ResourceStrings.get(258));
			}
		}
		buffer.append(' ').append('M').append(':').append(requestedZoom).append('/').append(
				maxZoomLabel);
		infoText = buffer.toString();
	}

	/**
	 * Finds a stored type code in the tables and selects it as both applied and requested type.
	 * Bits 0x7c hold the layout offset and bits 0x03 the detail: 0x11 is layout 16, detail 1. A
	 * code not in the tables changes nothing but the info text.
	 */
	public final void setLayerFlags(final byte typeCode) {
		byte typeLayout = (byte) (typeCode & 0x7c);
		byte typeDetail = (byte) (typeCode & 0x03);
		for (int t = 0; t < layoutModeTable.length; t++) {
			if (typeLayout == layoutModeTable[t]) {
				for (int d = 0; d < detailTable[t].length; d++) {
					if (typeDetail == detailTable[t][d]) {
						layoutIndex = t;
						detailIndex = d;
						mapType = layoutModeTable[layoutIndex];
						mapDetail = detailTable[layoutIndex][detailIndex];
						layoutMode = mapType;
						detail = mapDetail;
						// break leaves only the detail loop; each layout offset appears once in
						// the table, so no later row matches.
						break;
					}
				}
			}
		}
		updateInfoText();
	}

	/**
	 * Applies an overlay layer. A reader for the previous layer is cancelled. An external layer
	 * gets a GeoImageReader; an internal one is selected in the store and, with option 1 set,
	 * moves the view to its stored viewport. Asking for the current layer again does nothing.
	 */
	public final void setMapLayer(final byte layer) {
		if (layer == mapLayer) return;
		// The requested layer follows the applied one, as setLayerFlags does for the map type, so
		// a later zoom or view change keeps this layer.
		savedLayer = layer;

		if (layerReader != null) {
			layerReader.cancel();
			layerReader = null;
		}

		if ((layer > 0) &&
			(layer <= Settings.externalLayers.length)) {
			layerReader = new GeoImageReader(Settings.externalLayers[layer - 1],
								!Settings.isOptionSet((byte)1));
		} else
		if ((layer > 0) &&
			(Settings.internalLayers.length > 0)) {
			// Internal layers are numbered from 1 after the external ones, and each has three
			// viewport entries (latitude, longitude, zoom). Example: with 2 external layers, layer
			// 4 is internal 2 and reads entries 3, 4 and 5.
			memory.selectLayer(layer - Settings.externalLayers.length);
			if (Settings.isOptionSet((byte)1)) {
				final int idx = (layer - Settings.externalLayers.length - 1) * 3;
				setViewport(Settings.layerViewports[idx],
							Settings.layerViewports[idx + 1],
							(int)Settings.layerViewports[idx + 2]);
			}
		}
		// The layer is stored as byte setting 1, which the constructor reads back.
		mapLayer = layer;
		Settings.setOption((byte)1, layer);
		updateInfoText();
	}

	// steps to the next detail level, or to the next layer in mode 8
	private void advanceDetail() {
		// Example: with 2 external and 1 internal layer, savedLayer steps 0, 1, 2, 3, 0.
		if (layoutMode == 8) {
			savedLayer = (savedLayer >= (Settings.externalLayers.length + Settings.internalLayers.length)) ? 0 : (byte)(savedLayer + 1);
		} else {
			detailIndex = (detailIndex >= (detailTable[layoutIndex].length - 1)) ? 0 : (detailIndex + 1);
			detail = detailTable[layoutIndex][detailIndex];
		}
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
				requestedZoom,
				centerLatitude,
				centerLongitude,
				layoutMode,
				detail,
				savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}

	// steps to the next layout mode
	private void advanceLayoutMode() {
		// The layout wraps after the last table row. Example: at detail index 2, moving to a row
		// with two details resets the index to 0.
		layoutIndex = (layoutIndex >= (layoutModeTable.length - 1)) ? 0 : (layoutIndex + 1);
		layoutMode = layoutModeTable[layoutIndex];

		// The detail index is kept if the new mode has that many levels; otherwise it resets to 0.
		// mapType and mapDetail are left as they are.
		if (detailIndex > (detailTable[layoutIndex].length - 1)) detailIndex = 0;
		detail = detailTable[layoutIndex][detailIndex];
		if (pollTask != null)
			pollTask.cancel();

		pollTask = new RefreshTask(
			requestedZoom,
			centerLatitude,
			centerLongitude,
			layoutMode,
			detail,
			savedLayer
		);
		MapMidlet.mm.timer.schedule(pollTask, 1500);
		updateInfoText();
	}


    // Groups the enabled flags into slices: layoutModeTable holds each slice's offset, detailTable the codes inside it
    public final void buildTables(boolean[] states) {
        // Rebuilds the map-type tables from the 13 enabled-type flags, so states needs at least 13
        // entries. First it counts the groups, then assigns their offsets, then fills each group's
        // row.
        layoutModeTable = null;
        detailTable = null;
        int slices = 0;
        int sliceIndex = 0;
        if (states[1] | states[2] | states[3]) {
            ++slices;
        }
        if (states[4] | states[5]) {
            ++slices;
        }
        if (states[0]) {
            ++slices;
        }
        if (states[6] | states[7]) {
            ++slices;
        }
        if (states[8] | states[9] | states[10]) {
            ++slices;
        }
        if (states[11]) {
            ++slices;
        }
        if (states[12]) {
            ++slices;
        }
        layoutModeTable = new byte[slices];
        detailTable = new byte[slices][];
        // Offsets belong to the group, not to its position: a group keeps 0, 4, 8 ... 24 whatever
        // groups are absent. Example: only states[2] and states[5] set gives layoutModeTable {0, 4} and
        // detailTable {{3}, {2}}.
        if (states[1] | states[2] | states[3]) {
            layoutModeTable[0] = 0;
            ++sliceIndex;
        }
        if (states[4] | states[5]) {
            layoutModeTable[sliceIndex] = 4;
            ++sliceIndex;
        }
        if (states[0]) {
            layoutModeTable[sliceIndex] = 8;
            ++sliceIndex;
        }
        if (states[6] | states[7]) {
            layoutModeTable[sliceIndex] = 12;
            ++sliceIndex;
        }
        if (states[8] | states[9] | states[10]) {
            layoutModeTable[sliceIndex] = 16;
            ++sliceIndex;
        }
        if (states[11]) {
            layoutModeTable[sliceIndex] = 20;
            ++sliceIndex;
        }
        if (states[12]) {
            layoutModeTable[sliceIndex] = 24;
        }
        // Within a row the codes follow fixed orders: groups 0 and 16 use 1, 3, 2, groups 4 and 12
        // use 1, 2, group 8 uses 1, groups 20 and 24 use 2. Example: only flags 1 and 3 give row
        // {1, 2}.
        int idx = 0;
        int count0 = 0;
        if (states[1] | states[2] | states[3]) {
            if (states[1]) {
                ++count0;
            }
            if (states[2]) {
                ++count0;
            }
            if (states[3]) {
                ++count0;
            }
            detailTable[0] = new byte[count0];
            int pos0 = 0;
            if (states[1]) {
                detailTable[0][0] = 1;
                ++pos0;
            }
            if (states[2]) {
                detailTable[0][pos0] = 3;
                ++pos0;
            }
            if (states[3]) {
                detailTable[0][pos0] = 2;
            }
            ++idx;
        }
        int count4 = 0;
        if (states[4] | states[5]) {
            if (states[4]) {
                ++count4;
            }
            if (states[5]) {
                ++count4;
            }
            detailTable[idx] = new byte[count4];
            int pos4 = 0;
            if (states[4]) {
                detailTable[idx][0] = 1;
                ++pos4;
            }
            if (states[5]) {
                detailTable[idx][pos4] = 2;
            }
            ++idx;
        }
        int count8 = 0;
        if (states[0]) {
            if (states[0]) {
                ++count8;
            }
            detailTable[idx] = new byte[count8];
            if (states[0]) {
                detailTable[idx][0] = 1;
            }
            ++idx;
        }
        int count12 = 0;
        if (states[6] | states[7]) {
            if (states[6]) {
                ++count12;
            }
            if (states[7]) {
                ++count12;
            }
            detailTable[idx] = new byte[count12];
            int pos12 = 0;
            if (states[6]) {
                detailTable[idx][0] = 1;
                ++pos12;
            }
            if (states[7]) {
                detailTable[idx][pos12] = 2;
            }
            ++idx;
        }
        int count16 = 0;
        if (states[8] | states[9] | states[10]) {
            if (states[8]) {
                ++count16;
            }
            if (states[9]) {
                ++count16;
            }
            if (states[10]) {
                ++count16;
            }
            detailTable[idx] = new byte[count16];
            int pos16 = 0;
            if (states[8]) {
                detailTable[idx][0] = 1;
                ++pos16;
            }
            if (states[9]) {
                detailTable[idx][pos16] = 3;
                ++pos16;
            }
            if (states[10]) {
                detailTable[idx][pos16] = 2;
            }
            ++idx;
        }
        int count20 = 0;
        if (states[11]) {
            if (states[11]) {
                ++count20;
            }
            detailTable[idx] = new byte[count20];
            if (states[11]) {
                detailTable[idx][0] = 2;
            }
            ++idx;
        }
        int count24 = 0;
        if (states[12]) {
            if (states[12]) {
                ++count24;
            }
            detailTable[idx] = new byte[count24];
            if (states[12]) {
                detailTable[idx][0] = 2;
            }
        }
    }

    /**
     * Long press of key 5. With setting 0 equal to 1 it opens the save-mark form. Otherwise it
     * appends a waypoint to the target, creating a type-2 record if there is none, and opens a
     * form to rename or move it; the waypoint is added before the form opens, so Back must remove
     * it again.
     */
    private void showWaypointForm() {
        if (Settings.getSetting((byte) 0) == 1) {
            showScreen(MapMidlet.mm.get_formSaveMark());
        } else {
            if (activeTarget == null) {
                activeTarget = RecordSource.create((byte) 2);
            }
            Waypoint wp;
            // In follow mode with a session the point is the GPS position, otherwise the map
            // centre with altitude 0 and a numbered name.
            if (gpsConnection != null && navActive) {
                wp = new Waypoint(NmeaTracker.latitude, NmeaTracker.longitude, NmeaTracker.altitude, Constants.currentLabel);
            } else {
                wp = new Waypoint(centerLatitude, centerLongitude, 0, "WP #" + Settings.waypointCounter);
            }
            // The counter advances even when the GPS label is used.
            Settings.waypointCounter++;
            activeTarget.addPoint(wp);
            editForm = new Form(ResourceStrings.get(219));
            this.nameField = new TextField(ResourceStrings.get(223), wp.name, 30, TextField.ANY);
            editForm.append(this.nameField);
            // Distance defaults to 100 with up to 4 digits, bearing to 90 with up to 3.
            distanceField = new TextField(ResourceStrings.get(248) + ", " + ResourceStrings.get(123) + "\n", "100", 4, TextField.NUMERIC);
            bearingField = new TextField(ResourceStrings.get(269) + ", °\n", "90", 3, TextField.NUMERIC);
            String[] choices = new String[2];
            choices[0] = ResourceStrings.get(270);
            choices[1] = ResourceStrings.get(271);
            Image[] images = new Image[2];
            // The second choice (index 1) asks to move the point by distance and bearing.
            this.positionChoice = new ChoiceGroup(ResourceStrings.get(272), ChoiceGroup.EXCLUSIVE, choices, images);
            editForm.append(positionChoice);
            editForm.append(this.distanceField);
            editForm.append(this.bearingField);
            editForm.setCommandListener(this);
            saveWaypointCommand = new Command(ResourceStrings.get(6), Command.ITEM, 1);
            editForm.addCommand(saveWaypointCommand);
            editForm.addCommand(this.backCommand);
            showScreen(editForm);
        }
    }

    /**
     * Applies the form to the current point and saves the target; the finally block clears the
     * form and returns to the map even if saving throws.
     */
    private void applyWaypointForm() {
        try {
            activeTarget.current().name = this.nameField.getString();
            if (this.positionChoice.getSelectedIndex() > 0) {
                // An empty numeric field makes parseDouble throw; the point then stays where it is
                // and is saved with its new name.
                try {
                    activeTarget.current().project(Double.parseDouble(this.distanceField.getString()), Double.parseDouble(this.bearingField.getString()));
                } catch (NumberFormatException e) {
                }
            }

            memory.saveRecord(activeTarget);
        } finally {
            this.editForm = null;
            saveWaypointCommand = null;
            nameField = null;
            distanceField = null;
            bearingField = null;
            positionChoice = null;

            showScreen(this);
        }
    }

    /**
     * Removes the waypoint showWaypointForm added, then closes the form.
     */
    private void removeWaypoint() {
        try {
            activeTarget.remove(activeTarget.current());
        } finally {
            editForm = null;
            saveWaypointCommand = null;
            nameField = null;
            distanceField = null;
            bearingField = null;
            positionChoice = null;

            showScreen(this);
        }
    }

    /**
     * The target becomes a copy of the route, if there is one.
     */
    public final void selectPendingRoute() {
        if (activeRoute == null) {
            return;
        }
        activeTarget = activeRoute.duplicate();
    }

    /**
     * Stops listening and forgets the receiver.
     */
    public final void stopSmsReceiver() {
        if (smsReceiver != null) {
            smsReceiver.stopListening();
            smsReceiver = null;

        }
    }

    /**
     * A failure to start plays the error sound.
     */
    public final void startSmsReceiver() {
        try {
            smsReceiver = new SmsReceiver();
            smsReceiver.startListening();

        } catch (Throwable e) {
            AlertType.ERROR.playSound(MapMidlet.display_);
        }
    }

    /**
     * Throttles repaints to one per 700 ms; calls within that time are dropped, not delayed.
     */
    public final void repaintIfDue() {
        if (lastPaintTime + 700 < System.currentTimeMillis()) {
            repaint();
            lastPaintTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves all marks, in list order, as one new type-2 record named with string 5.
     */
    public final void saveRoute() {
        RecordSource route = RecordSource.create((byte) 2);
        for (int i = 0; i < marks.size(); ++i) {
            route.add((MapMarker) marks.elementAt(i));
        }
        route.name = ResourceStrings.get(5);
        memory.saveRecord(route);
    }

    /**
     * Draws the last three digits of value right to left around centerX, each a third of the width
     * minus 4. Leading zeros are dimmed: 42 shows 4 and 2 in the current colour and a dim 0, and 7
     * shows two dim zeros. Values of 1000 and up show only the last three digits; negative values
     * give negative digits, which drawDigit skips.
     */
    private void drawThreeDigits(Graphics g, int value, int y, boolean fullHeight) {
        int digitWidth = (screenWidth / 3) - 4;
        // fullHeight picks full height minus 4 instead of half height minus 3.
        int digitHeight = ((fullHeight) ? screenHeight : (screenHeight / 2)) - ((fullHeight) ? 4 : 3);
        int x = centerX + (digitWidth / 2);
        drawDigit(g, value % 10, digitWidth - 3, digitHeight - 2, x, y + 2);//drawing first
        if (value < 10) {
            g.setColor(0x404000);
        }
        x = centerX - (digitWidth / 2);
        value /= 10;
        drawDigit(g, value % 10, digitWidth - 3, digitHeight - 2, x, y + 2); //drawing second
        if (value < 10) {
            g.setColor(0x404000);
        }
        x = centerX - (digitWidth * 3 / 2);
        drawDigit(g, value / 10 % 10, digitWidth - 3, digitHeight - 2, x, y + 2);// drawing third
    }

    // Draws one seven-segment style digit from filled bars
    private static void drawDigit(Graphics g, int digit, int width, int height, int x, int y) {
        // The digit lies on a grid 3 cells wide and 5 tall, each cell kx by ky, and every bar is
        // one cell thick. Integer division can leave the digit up to 2 px narrower than width and 4
        // px shorter than height. Values outside 0 to 9 draw nothing.
        int ky = height / 5,
                kx = width / 3;
        // Example: width 37 and height 62 give kx 12 and ky 12, a digit 36 by 60.
        if (digit == 0) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 1) {
            g.fillRect(x + kx + kx, y, kx, ky * 5);
        } else if (digit == 2) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 3) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 4) {
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
        } else if (digit == 5) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x + kx + kx, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 6) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x + kx + kx, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 7) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
        } else if (digit == 8) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (digit == 9) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        }
    }

    /**
     * Draws a touch button icon in the current colour: a square of side size - 4, with ks a
     * quarter and hs half of it. Type 1 adds a bar, 2 a plus, 3 a symbol that depends on full
     * screen, 6 a cross or plus by follow mode, and 4, 5, 7 and 8 a text label. Example: size 21
     * gives a 17-pixel square, ks 4 and hs 8.
     */
    private static void drawIcon(Graphics g, int x, int y, int size, byte type) {
        int ks = (size - 4) / 4,
                hs = (size - 4) / 2;
        g.drawRect(x, y, size - 4, size - 4);
        if ((type == 1) || (type == 2)) {
            g.fillRect(x, y + hs - (ks / 2), size - 4, ks);
        }
        if (type == 2) {
            g.fillRect(x + hs - (ks / 2), y, ks, size - 4);
        }

        if (type == 4) {
            g.drawString(Constants.iconLabel4, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 5) {
            g.drawString(Constants.iconLabel5, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 3) {
            if (Settings.fullScreen) {
                g.fillRect(x + ks, y + ks + ks, hs, hs);
                g.fillRect(x + ks + ks, y + ks, hs, hs);
            } else {
                g.fillRect(x + ks, y + ks, (size - 4) - hs, ks);
                g.drawRect(x + ks, y + ks, (size - 4) - hs, hs);
            }
        }
        if (type == 6) {
            if (navActive) {
                g.drawLine(x, y, x + size - 4, y + size - 4);
                g.drawLine(x + size - 4, y, x, y + size - 4);
            } else {
                g.drawLine(x, y + hs, x + size - 4, y + hs);
                g.drawLine(x + hs, y, x + hs, y + size - 4);
            }
        }
        if (type == 7) {
            g.drawString(Constants.iconLabel7, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 8) {
            g.drawString(Constants.iconLabel8, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Restarts through the static instance, which may be a different object from this one.
     */
    public final void restartSession() {
        instance.startSession();
    }

    // Closes the popup menu if open, otherwise builds and shows it
    private void buildMenu() {
        // Calling it with a menu open closes it, so the star key and the menu button toggle it.
        if (menu != null) {
            menu.close();
            menu = null;
            return;
        }
        menu = new PopupMenu(this);
        // Each item carries its label, an action code for onMenuAction and the key that picks it.
        MenuItem viewMenu = new MenuItem("1 - " + ResourceStrings.get(313), (byte) 15, Canvas.KEY_NUM1);
        String label = ResourceStrings.get(marksVisible ? 25 : 26);
        viewMenu.add(new MenuItem(label, (byte) 1, Canvas.KEY_NUM1));
        // The display-mode label shows the current pane count: mode 0 one, 1 two, 2 three, 3 four.
        if (displayMode == 0) {
            label = ResourceStrings.get(314) + "(1)";
        } else if (displayMode == 1) {
            label = ResourceStrings.get(314) + "(2)";
        } else if (displayMode == 2) {
            label = ResourceStrings.get(314) + "(3)";
        } else {
            label = ResourceStrings.get(314) + "(4)";
        }
        viewMenu.add(new MenuItem(label, (byte) 16, Canvas.KEY_NUM2));
        label = ResourceStrings.get(onlineMode ? 27 : 28);
        menu.add(viewMenu).add(new MenuItem(label, (byte) 2, Canvas.KEY_NUM2));
        // The target submenu exists only when the target record has a target point, so codes 4 to
        // 8, 17 and 18 find activeTarget set.
        if ((activeTarget != null) && (activeTarget.target() != null)) {
            MenuItem targetMenu = new MenuItem(ResourceStrings.get(29), (byte) 3, Canvas.KEY_NUM3);
            targetMenu.add(new MenuItem(ResourceStrings.get(30), (byte) 4, Canvas.KEY_NUM1)).add(new MenuItem(ResourceStrings.get(31), (byte) 5, Canvas.KEY_NUM2)).add(new MenuItem(ResourceStrings.get(32), (byte) 6, Canvas.KEY_NUM3)).add(new MenuItem(ResourceStrings.get(33), (byte) 7, Canvas.KEY_NUM4));

            if (activeTarget.pointCount > 0) {
                targetMenu.add(new MenuItem("5 - " + ResourceStrings.get(68), (byte) 8, Canvas.KEY_NUM5));
                // Saving is offered only for a record without a stored id.
                if (activeTarget.id < 1) {
                    targetMenu.add(new MenuItem("6 - " + ResourceStrings.get(6), (byte) 17, Canvas.KEY_NUM6));
                }
            }
            targetMenu.add(new MenuItem("7 - " + ResourceStrings.get(0), (byte) 18, Canvas.KEY_NUM7));
            menu.add(targetMenu);
        }
        if (NetRadar.instance != null) {
            menu.add(new MenuItem(ResourceStrings.get(185), (byte) 14, Canvas.KEY_NUM4));
        }
        // GPS options appear only with a session; the track submenu with a route or a session.
        if (gpsConnection != null) {
            label = ResourceStrings.get(Settings.gpsPrimaryOption ? 198 : 197);
            String secondaryLabel = ResourceStrings.get(Settings.gpsSecondaryOption ? 204 : 205);
            menu.add(new MenuItem(label, (byte) 12, Canvas.KEY_NUM5)).add(new MenuItem(secondaryLabel, (byte) 13, Canvas.KEY_NUM6));

        }
        if ((activeRoute != null) || (gpsConnection != null)) {
            MenuItem trackMenu = new MenuItem(ResourceStrings.get(298), (byte) 9, Canvas.KEY_NUM7);
            String trackingLabel = ResourceStrings.get(NmeaTracker.trackingEnabled ? 299 : 300);
            String smoothingLabel = ResourceStrings.get(NmeaTracker.smoothingOff ? 302 : 301);
            trackMenu.add(new MenuItem(trackingLabel, (byte) 10, Canvas.KEY_NUM1));
            if (gpsConnection != null) {
                trackMenu.add(new MenuItem(smoothingLabel, (byte) 11, Canvas.KEY_NUM2));
            }
            menu.add(trackMenu);
        }

    }

    /**
     * Carries out a menu action and updates the item's label to the new state; Settings.changed is
     * set after every code, even unknown ones.
     */
    public final void onMenuAction(MenuItem item, byte code) {
        switch (code) {
            case 1:
                if (marksVisible) {
                    if (Settings.getSetting((byte) 2) == 0) {
                        Settings.setOption((byte) 2, (byte) 1);

                    } else {
                        // The cycle is off, then on with option 2 at 0, then on with option 2 at
                        // 1, then off. The label tracks only marksVisible, so both "on" steps show the
                        // same text.
                        marksVisible = !marksVisible;

                    }
                } else {
                    Settings.setOption((byte) 2, (byte) 0);
                    marksVisible = !marksVisible;

                }
                Settings.restored = marksVisible;
                item.label = ResourceStrings.get(marksVisible ? 25 : 26);
                break;

            case 2:
                onlineMode = !onlineMode;

                item.label = ResourceStrings.get(onlineMode ? 27 : 28);
                break;

            case 4:
                activeTarget.first();
                break;

            case 5:
                activeTarget.last();
                break;

            case 6:
                activeTarget.previous();
                break;

            case 7:
                activeTarget.next();
                break;

            case 8:
                if (activeTarget.pointCount > 0) {
                    activeTarget.reverse();
                }
                break;

            case 10:
                NmeaTracker.trackingEnabled = !NmeaTracker.trackingEnabled;
                item.label = ResourceStrings.get(NmeaTracker.trackingEnabled ? 299 : 300);
                break;

            case 11:
                NmeaTracker.smoothingOff = !NmeaTracker.smoothingOff;
                item.label = ResourceStrings.get(NmeaTracker.smoothingOff ? 302 : 301);

                break;

            case 12:
                Settings.gpsPrimaryOption = !Settings.gpsPrimaryOption;
                item.label = ResourceStrings.get(Settings.gpsPrimaryOption ? 198 : 197);

                break;

            case 13:
                Settings.gpsSecondaryOption = !Settings.gpsSecondaryOption;
                item.label = ResourceStrings.get(Settings.gpsSecondaryOption ? 204 : 205);

                break;

            // Stops NetRadar and calls buildMenu, which closes the open menu.
            case 14:
                try {
                    NetRadar.instance.stop();
                } catch (Throwable ex) {
                }
                buildMenu();
                break;
            // Saves an unsaved target and closes the menu.
            case 17:
                if (activeTarget.id < 1) {
                    memory.saveRecord(activeTarget);
                }
                buildMenu();
                break;
            case 18:
                // The menu offers this entry only when target() is non-null.
                setCenter(activeTarget.target().latitude, activeTarget.target().longitude);
                break;

            case 16:
                // Cycles 0, 1, 2, 3, 0; the label then shows the new pane count.
                displayMode = (displayMode < 3) ? ++displayMode : 0;
                String label = ResourceStrings.get(314);
                if (displayMode == 0) {
                    label += "(1)";
                } else if (displayMode == 1) {
                    label += "(2)";
                } else if (displayMode == 2) {
                    label += "(3)";
                } else {
                    label += "(4)";
                }
                item.label = label;
                break;

            default:
                break;
        }
        Settings.changed = true;
    }

    /**
     * null clears the display, as pause and shutdown use it.
     */
    public static void showScreen(Displayable screen) {
        MapMidlet.display_.setCurrent(screen);
    }

    public static void showAlert(Alert alert, Displayable next) {
        // The alert shows first, and next becomes current once the alert is dismissed.
        MapMidlet.display_.setCurrent(alert, next);
    }


    /**
     * Draws the screen of the current screenMode into the pane that paint has set up (clipLeft,
     * clipTop, screenWidth, screenHeight, centerX, centerY) and leaves those values as they are.
     * Mode 1 is the map, 2 the speed readout, 3 the recorded track, 4 the clock, 5 the info pages,
     * 6 the position, 8 the navigation view and 9 the satellites and compass.
     */
    private void drawScreen(Graphics g) {
        final int left = clipLeft;
        final int top = clipTop;
        g.setFont(Constants.fontMedium);
        final int lh = g.getFont().getHeight();
        // The map gets a light background, every other screen black.
        g.setColor(screenMode == 1 ? 0xe0e0d0 : 0x000000);
        g.fillRect(left, top, screenWidth, screenHeight);
        if (screenMode == 1) {
            // While following, the map centre is the GPS position.
            if (navActive && gpsConnection != null && NmeaTracker.fixStatus > 0) {
                setCenter(NmeaTracker.latitude, NmeaTracker.longitude);
            }
            // The centre in degrees, which the zoom and layer changes (RefreshTask) and a new
            // waypoint start from.
            centerLatitude = Constants.yToLatitude(scrollY, zoomLevel);
            centerLongitude = Constants.xToLongitude(scrollX, zoomLevel);
            // The tiles that cover the pane, in the map type and detail that were applied.
            if (mapDetail > 0) {
                // size is one tile's side in map units, and x0, y0 are the map coordinates of the
                // pane's top-left corner. Example: size 256, scrollX 1000 and centerX 120 give x0
                // 880, so with width 240 columns 3 and 4 are drawn.
                final int size = Constants.worldSize(zoomLevel) / Constants.tilesPerSide(zoomLevel);
                final int x0 = scrollX - (centerX - left);
                final int y0 = scrollY - (centerY - top);
                for (int ty = y0 / size; ty * size < y0 + screenHeight; ty++) {
                    for (int tx = x0 / size; tx * size < x0 + screenWidth; tx++) {
                        final Tile tile = findOrCreateTile(tx, ty, mapDetail);
                        if (tile == null) {
                            continue;
                        }
                        // The zoom-1 tile is made without loading; it is loaded once it is drawn.
                        if (!tile.loaded && tile.loaderThread == null && tile.status == null && tile.zoom == 1) {
                            tile.loadImmediately();
                        }
                        // Tiles are placed relative to centerX and centerY, which matches x0 and
                        // y0 because the pane origin is 0.
                        final int sx = tile.tileX * size - scrollX + centerX;
                        final int sy = tile.tileY * size - scrollY + centerY;
                        if (tile.image != null) {
                            g.drawImage(tile.image, sx, sy, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(0x808080);
                            g.drawRect(sx, sy, size - 1, size - 1);
                            if (tile.status != null) {
                                g.drawString(tile.status, sx + size / 2, sy + size / 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            if (tile.progress > 0) {
                                g.drawString(tile.progress + "%", sx + size / 2, sy + size / 2, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                }
            }
            // Draw order sets the stacking: tiles, KML placemarks, route, target, marks, GPS
            // arrow, NetRadar, then the text.
            for (int i = 0; i < overlayItems.size(); i++) {
                ((KmlDownloader) overlayItems.elementAt(i)).drawPlacemarks(g, centerX, centerY);
            }
            drawRoute(g, screenMode);
            if (activeTarget != null) {
                activeTarget.draw(g, trackStyle, markEnds, screenMode);
            }
            // Marks are shown while marksVisible is set, with labels when byte option 2 is 1.
            if (marksVisible) {
                for (int i = 0; i < marks.size(); i++) {
                    final MapMarker mark = (MapMarker) marks.elementAt(i);
                    final int mx = Constants.projectX(mark.longitude, zoomLevel) - scrollX + centerX;
                    final int my = Constants.projectY(mark.latitude, zoomLevel) - scrollY + centerY;
                    if (isPointInView(mx, my)) {
                        drawPinMarker(g, mx, my, mark.name, Settings.getSetting((byte) 2) == 1);
                    }
                }
            }
            // The GPS position with its course; it blinks while there is no fix.
            if (gpsConnection != null && (NmeaTracker.fixStatus > 0 || updateBlink())) {
                drawArrow(g, Constants.projectX(NmeaTracker.longitude, zoomLevel) - scrollX + centerX,
                        Constants.projectY(NmeaTracker.latitude, zoomLevel) - scrollY + centerY,
                        NmeaTracker.courseDegrees, lh);
            }
            if (NetRadar.instance != null) {
                drawRadarNodes(g);
            }
            // The info line and the scale label use the small font.
            g.setFont(Constants.fontSmall);
            drawTextOutlined(g, infoText, left + 2, top + 2, Graphics.LEFT | Graphics.TOP);
            // The scale bar is at most half the pane wide, and at most 200 pixels, which stays
            // inside scaleTable even at zoom 1.
            updateScale(centerLatitude, zoomLevel, Math.min(screenWidth / 2, 200));
            // Scale bar at the bottom left with end ticks 4 pixels high and a shadow line.
            final int bx = left + 4;
            final int by = top + screenHeight - 4;
            g.setColor(Settings.shadowColor);
            g.drawLine(bx + 1, by + 1, bx + scaleBarWidth + 1, by + 1);
            g.setColor(Settings.textColor);
            g.drawLine(bx, by, bx + scaleBarWidth, by);
            g.drawLine(bx, by, bx, by - 4);
            g.drawLine(bx + scaleBarWidth, by, bx + scaleBarWidth, by - 4);
            drawTextOutlined(g, distanceValue + " " + distanceUnit, bx + 2, by - 2, Graphics.LEFT | Graphics.BOTTOM);
        } else if (screenMode == 2) {
            // Speed readout as three large digits over the full pane.
            g.setColor(0xffff40);
            drawThreeDigits(g, (int) NmeaTracker.speed, top, true);
        } else if (screenMode == 3) {
            drawRoute(g, screenMode);
        } else if (screenMode == 4) {
            // Without a session the default time and an empty date are shown.
            g.setFont(Constants.fontLarge);
            final String time = gpsConnection != null ? gpsConnection.formatTime() : NmeaTracker.DEFAULT_TIME;
            final String date = gpsConnection != null ? gpsConnection.formatDate() : Constants.EMPTY;
            final int h = g.getFont().getHeight();
            if (clockMode != 1) {
                drawTextShadowed(g, time, centerX, centerY - (clockMode == 2 ? h : h / 2), 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            }
            if (clockMode != 0) {
                drawTextShadowed(g, date, centerX, clockMode == 2 ? centerY : centerY - h / 2, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            }
        } else if (screenMode == 5) {
            // Info pages: 2 speed, 3 acceleration, 4 altitude and 5 climb with the range that key 0
            // resets; 0 course, 1 fix type with the dilutions, 6 average speed, 7 distance.
            int value;
            String first;
            String second;
            if (infoPage == 2) {
                value = (int) NmeaTracker.speed;
                first = ResourceStrings.get(22);
                second = (int) NmeaTracker.minSpeed + " - " + (int) NmeaTracker.maxSpeed;
            } else if (infoPage == 3) {
                value = (int) NmeaTracker.acceleration;
                first = Constants.EMPTY;
                second = (int) NmeaTracker.minAcceleration + " - " + (int) NmeaTracker.maxAcceleration;
            } else if (infoPage == 4) {
                value = NmeaTracker.altitude;
                first = ResourceStrings.get(123);
                second = NmeaTracker.minAltitude + " - " + NmeaTracker.maxAltitude;
            } else if (infoPage == 5) {
                value = NmeaTracker.climbRate;
                first = Constants.EMPTY;
                second = (int) NmeaTracker.minClimb + " - " + (int) NmeaTracker.maxClimb;
            } else if (infoPage == 1) {
                value = NmeaTracker.fixType;
                first = NmeaTracker.pdop + " " + NmeaTracker.hdop + " " + NmeaTracker.vdop;
                second = Constants.EMPTY;
            } else if (infoPage == 6) {
                value = (int) NmeaTracker.averageSpeed;
                first = ResourceStrings.get(22);
                // totalSeconds holds milliseconds
                final long seconds = NmeaTracker.totalSeconds / 1000;
                // Example: totalSeconds 3725000 is 3725 s, shown as hours 1, minutes 2, seconds 5.
                second = Constants.twoDigits((int) (seconds / 3600)) + ':'
                        + Constants.twoDigits((int) (seconds / 60 % 60)) + ':'
                        + Constants.twoDigits((int) (seconds % 60));
            } else if (infoPage == 7) {
                value = (int) NmeaTracker.distance;
                first = Constants.EMPTY;
                second = Constants.EMPTY;
            } else {
                value = NmeaTracker.courseInt;
                first = "°";
                second = Constants.EMPTY;
            }
            // The value takes the top half as three digits; the two text lines sit below the
            // middle.
            g.setColor(0xffff40);
            drawThreeDigits(g, value, top, false);
            drawTextShadowed(g, first, centerX, top + screenHeight / 2 + 2, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            drawTextShadowed(g, second, centerX, top + screenHeight / 2 + 2 + lh, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
        } else if (screenMode == 6) {
            // The position in the coordinate format that positionFormat selects (1, 2 or 3).
            final double lat = gpsConnection != null ? NmeaTracker.latitude : Constants.yToLatitude(scrollY, zoomLevel);
            // Without a session the map centre is shown and the altitude line is left out.
            final double lon = gpsConnection != null ? NmeaTracker.longitude : Constants.xToLongitude(scrollX, zoomLevel);
            g.setFont(Constants.fontLarge);
            final int h = g.getFont().getHeight();
            drawTextShadowed(g, Constants.formatCoord(lat, (byte) 1, positionFormat), centerX, centerY - h - h / 2, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            drawTextShadowed(g, Constants.formatCoord(lon, (byte) 2, positionFormat), centerX, centerY - h / 2, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            if (gpsConnection != null) {
                drawTextShadowed(g, NmeaTracker.altitude + " " + ResourceStrings.get(123), centerX, centerY + h / 2, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            }
        } else if (screenMode == 8) {
            drawNavigation(g, lh);
        } else if (screenMode == 9) {
            // The satellite screen needs a session; the session paints its own view under the time
            // and fix-type line.
            if (gpsConnection != null) {
                drawTextShadowed(g, gpsConnection.formatTime() + " " + NmeaTracker.fixType + "D", left + 2, top, 0xffffff, Graphics.LEFT | Graphics.TOP, 0x404040);
                gpsConnection.paint(g, lh);
            }
        }
    }

    /**
     * Screen mode 8: the points of the target record around the own position, mapZoom times one
     * kilometre per half pane, with the arrow to the target. compassMode 1 and 3 turn the view with
     * the course; compassMode 2 shows the record's offset, which keys 1 and 3 change.
     */
    private void drawNavigation(Graphics g, int lh) {
        // Own position: the GPS fix with a session, else the map centre.
        final double lat = gpsConnection != null ? NmeaTracker.latitude : Constants.yToLatitude(scrollY, zoomLevel);
        final double lon = gpsConnection != null ? NmeaTracker.longitude : Constants.xToLongitude(scrollX, zoomLevel);
        final int radius = (screenWidth < screenHeight ? screenWidth : screenHeight) / 2;
        // scale is pixels per kilometre: with mapZoom 1 a point one kilometre away lies on the
        // ring of radius half the smaller side.
        final double scale = mapZoom * radius;
        // turn is subtracted from every bearing, so the course points up in compass modes 1 and 3.
        final double turn = (compassMode == 1 || compassMode == 3) ? NmeaTracker.courseDegrees : 0;
        g.setColor(0x404040);
        g.drawArc(centerX - (int) scale, centerY - (int) scale, (int) scale * 2, (int) scale * 2, 0, 360);
        if (activeTarget == null) {
            return;
        }
        final Waypoint target = activeTarget.target();
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < activeTarget.records.size(); i++) {
            final Waypoint p = (Waypoint) activeTarget.records.elementAt(i);
            final double d = RecordSource.distance(lat, lon, p.latitude, p.longitude) * scale;
            final double b = Constants.toRadians(RecordSource.bearing(lat, lon, p.latitude, p.longitude) - turn);
            // Bearing 0 is up, clockwise. Example: mapZoom 1, radius 120 and a point 0.5 km due
            // east give d 60 and a dot at centerX + 60, centerY.
            final int x = centerX + (int) (d * Math.sin(b));
            final int y = centerY - (int) (d * Math.cos(b));
            g.setColor(0x40ff40);
            if (i > 0) {
                g.drawLine(lastX, lastY, x, y);
            }
            // The target point is red, the others green, and consecutive points are joined in
            // record order.
            g.setColor(p == target ? 0xff4040 : 0x40ff40);
            g.fillRect(x - 2, y - 2, 5, 5);
            lastX = x;
            lastY = y;
        }
        if (target != null) {
            final double km = RecordSource.distance(lat, lon, target.latitude, target.longitude);
            drawArrow(g, centerX, centerY, RecordSource.bearing(lat, lon, target.latitude, target.longitude) - turn, radius / 2);
            if (target.name != null) {
                drawTextShadowed(g, target.name, centerX, clipTop + 1, 0xffffff, Graphics.HCENTER | Graphics.TOP, 0x404040);
            }
            // Below 1 km the distance is shown in whole metres, else with one truncated decimal:
            // 2.37 km shows 2.3.
            drawTextShadowed(g, km < 1 ? (int) (km * 1000) + " " + ResourceStrings.get(123)
                    : (int) km + "." + (int) (km * 10) % 10 + " " + ResourceStrings.get(23),
                    centerX, clipTop + screenHeight - 1, 0xffffff, Graphics.HCENTER | Graphics.BOTTOM, 0x404040);
        }
        if (compassMode == 2) {
            drawTextShadowed(g, String.valueOf(activeTarget.targetIndex), clipLeft + 2, clipTop + 1 + lh, 0xffff40, Graphics.LEFT | Graphics.TOP, 0x404040);
        }
    }

    // arrow from (x, y) towards degrees (0 is up, clockwise), with a one pixel shadow
    private static void drawArrow(Graphics g, int x, int y, double degrees, int size) {
        // Back corners lie 2.5 radians either side of the tip direction at half the size. Example:
        // degrees 0 and size 20 put the tip 20 pixels straight above x, y.
        final double a = Constants.toRadians(degrees);
        final int tx = x + (int) (size * Math.sin(a));
        final int ty = y - (int) (size * Math.cos(a));
        final int lx = x + (int) (size / 2 * Math.sin(a + 2.5));
        final int ly = y - (int) (size / 2 * Math.cos(a + 2.5));
        final int rx = x + (int) (size / 2 * Math.sin(a - 2.5));
        final int ry = y - (int) (size / 2 * Math.cos(a - 2.5));
        g.setColor(0x000000);
        drawTriangleEdgesOffset(g, tx, ty, lx, ly, rx, ry, 1, 1);
        g.setColor(0xff2020);
        drawTriangleEdges(g, tx, ty, lx, ly, rx, ry);
    }

    /**
     * Builds the map-type tables from the types enabled in Settings, so that setLayerFlags finds
     * the stored type right after.
     */
    private void loadSettings() {
        buildTables(Settings.mapTypes);
    }

    /**
     * Exit stage 3: stops the SMS listener and keeps what the exit does not store itself, the
     * enabled map types and the mark display.
     */
    private void saveView() {
        stopSmsReceiver();
        // collectFlags writes up to index 12, so the array needs 13 entries.
        final boolean[] types = new boolean[13];
        collectFlags(types);
        Settings.mapTypes = types;
        Settings.marksVisible = marksVisible;
    }
}
