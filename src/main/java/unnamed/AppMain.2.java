package unnamed;

import app.MapMidlet;

import biz.dsei.mobilezoo.Reporter;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Single canvas whose touch, key and soft-command handlers all drive the same fields. Whenever
 * dirty2 is set, the horizontal and vertical axes are swapped.
 */
public final class AppMain extends Canvas implements CommandListener, Runnable {
    public static AppMain instance;
    public Polyline polyline;
    /**
     * scrollX and bufferSize form the two-axis position. Key moves keep each between 0 and
     * TileGrid.getField(gridSize), and touch moves keep a margin of 5 from both ends.
     */
    public int scrollX;
    public int bufferSize;
    public int gridSize = 1;
    public byte[] dataBuffer;
    public byte[][] cells;
    public GeoMath activeTarget;
    public GeoMath secondTarget;
    private boolean paused;
    private boolean locked;
    private boolean active;
    public int index;
    private Command cmdBack;
    private Command cmdBack2;
    private Command cmdExtra;
    private Command cmdPrev;
    private Command cmdSelect;
    private Command cmdPan;
    private Command cmdRoute;
    private Command cmdSearch;
    private Command cmdHelp;
    public Command cmdExit;
    private boolean exiting;
    public static boolean navActive;
    /**
     * Touch buttons and map movement work only in mode 1. The centre key sends every mode other
     * than 1 and 3 back to 1.
     */
    public static byte screenMode = 1;
    private static int modeArg;
    public static byte infoPage = 0;
    public static byte compassMode = 0;
    private boolean firstFrame = true;
    private boolean suspended;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int centerX2;
    public static int centerY2;
    public boolean dirty = true;
    public boolean dirty2;
    private static boolean builtinMode;
    public int lastTouchX;
    public int lastTouchY;
    public int savedScrollX;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int nextBtnY;
    public int buttonSize;
    public int actionWX;
    public int actionVX;
    public int actionWY;
    public int actionVY;
    public int columnCount;
    public int fullScreenY;
    public int midLeftX;
    public int midLeftY;
    public int actionGX;
    public int actionGY;
    public int farLeftX;
    public int farLeftY;
    public boolean dragging;
    private boolean moved;
    /**
     * Arrow step in units per key event. It resets to 1 on every press and release and grows on
     * repeats, up to 10 on screens narrower than 140 pixels and up to 20 otherwise.
     */
    private static byte keyStep = 1;
    // last four digit/star key codes, newest first
    private int[] cornerOffsets = {0, 0, 0, 0};
    private float mapZoom = 1.0F;
    private long lastKeyTime;
    private boolean longPressFired;
    public static boolean debugMode2;
    private boolean bluetoothMode;
    private HudPanel hudPanel;
    public byte mapFlags;
    public byte panDirY;
    private MotionThread radar;

    /**
     * Switches between normal mode and a bare mode that has no commands and no listener; in bare
     * mode handleKey lets only the star key through. With setting 10 on, the light follows the
     * mode: off in bare mode, on when leaving it.
     */
    private void toggleCommands() {
        // Latches: once setting 10 has been seen, debugMode2 stays true even if the setting is
        // later cleared.
        debugMode2 = debugMode2 || Settings.isEnabled((byte) 10);
        builtinMode = !builtinMode;
        boolean lightState;
        if (builtinMode) {
            setCommandListener(null);
            removeCommand(cmdBack);
            removeCommand(cmdBack2);
            removeCommand(cmdExtra);
            removeCommand(cmdPrev);
            removeCommand(cmdPan);
            removeCommand(cmdRoute);
            removeCommand(cmdSearch);
            removeCommand(cmdHelp);
            removeCommand(cmdExit);
            removeCommand(cmdSelect);
            MapMidlet.mm.setKeyLockTimer();
            if (!Settings.isEnabled((byte) 10)) {
                return;
            }
            lightState = false;
        } else {
            setCommandListener(this);
            addCommand(cmdBack);
            addCommand(cmdBack2);
            // The extra command is offered only when the device reports a pointer, keyboard or
            // touch. The exit command is added only with setting 0.
            if (DeviceInfo.hasPointer() || DeviceInfo.hasKeyboard() || DeviceInfo.hasTouch()) {
                addCommand(cmdExtra);
            }
            addCommand(cmdSelect);
            addCommand(cmdPrev);
            addCommand(cmdPan);
            addCommand(cmdRoute);
            addCommand(cmdSearch);
            addCommand(cmdHelp);
            if (Settings.isEnabled((byte) 0)) {
                addCommand(cmdExit);
            }
            MapMidlet.mm.setKeyLockTimer();
            if (!Settings.isEnabled((byte) 10)) {
                return;
            }
            lightState = true;
        }
        Settings.lightOn = lightState;
        Settings.lightPending = true;
        MapMidlet.mm.setLight();
    }

    /**
     * A drag counts only after a press that reached the final branch of pointerPressed, which
     * clears dragging and stores the anchor. A press on a button or in navigation mode leaves
     * dragging set, so the drag that follows is ignored.
     */
    public final void pointerDragged(int x, int y) {
        if (dragging) {
            return;
        }
        if (this.lastTouchX != x || this.lastTouchY != y) {
            moved = true;
            // Offsets are measured from the anchor, not from the previous event, so repeated drag
            // events do not accumulate. With dirty2 set, the horizontal sign flips and the two
            // offsets trade axes.
            int dx = dirty2 ? (-this.lastTouchX + x) : (this.lastTouchX - x);
            int dy = this.lastTouchY - y;
            if (dx > 0) {
                // The move is dropped, not clamped, when anchor plus offset would come within 5 of
                // either end of TileGrid.getField(gridSize).
                if (savedScrollX + dx < TileGrid.getField(gridSize) - 5) {
                    scrollX = savedScrollX + (dirty2 ? dy : dx);
                }
            } else if (savedScrollX + dx > 5) {
                scrollX = savedScrollX + (dirty2 ? dy : dx);
            }
            if (dy > 0) {
                if (this.minX + dy < TileGrid.getField(gridSize) - 5) {
                    bufferSize = this.minX + (dirty2 ? dx : dy);
                }
            } else if (this.minX + dy > 5) {
                bufferSize = this.minX + (dirty2 ? dx : dy);
            }
            repaint();
        }
    }

    /**
     * Buttons are tested in a fixed order and the first hit wins. Bounds are strict, so a touch
     * exactly on a button edge misses it.
     */
    public final void pointerPressed(int x, int y) {
        moved = true;
        dragging = true;
        if (screenMode == 1) {
            // With dirty2 set, the touch is mapped into turned coordinates: touch y is compared
            // with the button x, and screenHeight minus touch x with the button y.
            if (!dirty2 && x > minY && x < minY + buttonSize && y > maxY && y < maxY + buttonSize
                    || dirty2 && y > minY && y < minY + buttonSize && (screenHeight - x) > maxY && (screenHeight - x) < maxY + buttonSize) {
                scrollBy(1);
                repaint();
                return;
            }
            if (!dirty2 && x > maxX && x < maxX + buttonSize && y > nextBtnY && y < nextBtnY + buttonSize
                    || dirty2 && y > maxX && y < maxX + buttonSize && (screenHeight - x) > nextBtnY && (screenHeight - x) < nextBtnY + buttonSize) {
                scrollBy(-1);
                repaint();
                return;
            }
            if (!dirty2 && x > actionWX && x < actionWX + buttonSize && y > actionWY && y < actionWY + buttonSize
                    || dirty2 && y > actionWX && y < actionWX + buttonSize && (screenHeight - x) > actionWY && (screenHeight - x) < actionWY + buttonSize) {
                nextView();
                repaint();
                return;
            }
            if (!dirty2 && x > actionVX && x < actionVX + buttonSize && y > actionVY && y < actionVY + buttonSize
                    || dirty2 && y > actionVX && y < actionVX + buttonSize && (screenHeight - x) > actionVY && (screenHeight - x) < actionVY + buttonSize) {
                prevView();
                repaint();
                return;
            }
            if (!dirty2 && x > columnCount && x < columnCount + buttonSize && y > fullScreenY && y < fullScreenY + buttonSize
                    || dirty2 && y > columnCount && y < columnCount + buttonSize && (screenHeight - x) > fullScreenY && (screenHeight - x) < fullScreenY + buttonSize) {
                Settings.fullScreen = !Settings.fullScreen;
                setFullScreenMode(Settings.fullScreen);
                repaint();
                return;
            }
            if (!dirty2 && x > midLeftX && x < midLeftX + buttonSize && y > midLeftY && y < midLeftY + buttonSize
                    || dirty2 && y > midLeftX && y < midLeftX + buttonSize && (screenHeight - x) > midLeftY && (screenHeight - x) < midLeftY + buttonSize) {
                if (screenMode == 1) {
                    navActive = !navActive;
                }
                repaint();
                return;
            }
            if (!dirty2 && x > actionGX && x < actionGX + buttonSize && y > actionGY && y < actionGY + buttonSize
                    || dirty2 && y > actionGX && y < actionGX + buttonSize && (screenHeight - x) > actionGY && (screenHeight - x) < actionGY + buttonSize) {
                buildMenu();
                repaint();
                return;
            }
            if (!dirty2 && x > farLeftX && x < farLeftX + buttonSize && y > farLeftY && y < farLeftY + buttonSize
                    || dirty2 && y > farLeftX && y < farLeftX + buttonSize && (screenHeight - x) > farLeftY && (screenHeight - x) < farLeftY + buttonSize) {
                dirty2 = !dirty2;
                dirty = true;
                repaint();
                return;
            }
        }
        // The HUD panel sees a touch only after every button has missed.
        if (hudPanel != null && hudPanel.onTouch(x, y)) {
            return;
        }
        if (navActive) {
            // screen split into thirds: edges act as direction keys
            int w1 = screenWidth / 3;
            // For a 240 by 320 screen, w1 = 80, w2 = 160, h1 = 106 and h2 = 212. Corners and the
            // centre cell take the early return without a repaint.
            int w2 = w1 + w1;
            int h1 = screenHeight / 3;
            int h2 = h1 + h1;
            if (h1 > y && x > w1 && x < w2) {
                // With dirty2 set, each edge acts as the direction a quarter turn away.
                if (dirty2) {
                    applyPattern(false);
                } else {
                    nextPattern();
                }
            } else if (h2 < y && x > w1 && x < w2) {
                if (dirty2) {
                    applyPattern(true);
                } else {
                    prevPattern();
                }
            } else if (w1 > x && y > h1 && y < h2) {
                if (dirty2) {
                    prevPattern();
                } else {
                    applyPattern(false);
                }
            } else if (w2 < x && y > h1 && y < h2) {
                if (dirty2) {
                    nextPattern();
                } else {
                    applyPattern(true);
                }
            } else {
                return;
            }
            repaint();
        } else {
            // Only this path clears moved and dragging, so only after it can a drag or release
            // take effect. minX keeps bufferSize as the vertical drag anchor.
            moved = false;
            dragging = false;
            if (dirty2) {
            }
            lastTouchX = x;
            lastTouchY = y;
            savedScrollX = scrollX;
            minX = bufferSize;
        }
    }

    /**
     * A tap with no movement between press and release jumps the view by the tap's distance from
     * centerX and centerY. Example: with centerX 120, a tap at x 150 gives dx 30, so scrollX
     * becomes savedScrollX + 30 if that stays inside the margin.
     */
    public final void pointerReleased(int x, int y) {
        if (moved) {
            return;
        }
        int dx = dirty2 ? centerX - x : x - centerX;
        int dy = y - centerY;
        if (dx > 0) {
            if (savedScrollX + dx < TileGrid.getField(gridSize) - 5) {
                scrollX = savedScrollX + (dirty2 ? dy : dx);
            }
        } else if (savedScrollX + dx > 5) {
            scrollX = savedScrollX + (dirty2 ? dy : dx);
        }
        if (dy > 0) {
            if (minX + dy < TileGrid.getField(gridSize) - 5) {
                bufferSize = minX + (dirty2 ? dx : dy);
            }
        } else if (minX + dy > 5) {
            bufferSize = minX + (dirty2 ? dx : dy);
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
        // The history is newest first, so this matches keys typed in the order *, *, 2, 8.
        return (cornerOffsets[3] == 42 && cornerOffsets[2] == 42 && cornerOffsets[1] == 50 && cornerOffsets[0] == 56) && true;
    }

    // eventType: 1 pressed, 2 released, 3 repeated
    private void handleKey(byte eventType, int keyCode) {
        // Step order matters. The key history is recorded before the bare-mode filter, so it fills
        // in any mode. Releases clear panning before any filtering. Star, 4, 5 and 6 do nothing on
        // press and act either on a short release or on a long hold.
        if (exiting) {
            repaint();
            return;
        }
        boolean isGpsMode = Settings.isEnabled((byte) 7);
        boolean wakeMotion = false;
        if (eventType == 1) {
            if (keyCode == 42 || keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52
                    || keyCode == 53 || keyCode == 54 || keyCode == 55 || keyCode == 56 || keyCode == 57) {
                // Shifts the history one slot toward the end, dropping the oldest entry. The '#'
                // key and non-digit keys are not recorded.
                for (int j = cornerOffsets.length - 1; j > 0; j--) {
                    cornerOffsets[j] = cornerOffsets[j - 1];
                }
                cornerOffsets[0] = keyCode;
            }
        }
        // In bare mode only star gets past this point, so holding star is the only way out.
        if (builtinMode && keyCode != 42) {
            return;
        }
        if (eventType == 2) {
            // Any release stops GPS panning and resets the step, whichever key it was.
            mapFlags = 0;
            panDirY = 0;
            keyStep = 1;
            if (keyCode != 42 && keyCode != 52 && keyCode != 54 && keyCode != 53) {
                return;
            }
            // A hold that already fired its long-press action must not also fire the short-press
            // action on release.
            if (longPressFired) {
                return;
            }
            if (builtinMode) {
                return;
            }
        }
        if (eventType == 1) {
            // The motion thread runs only while setting 7 is on. Turning the setting off sets the
            // thread's stop flag and wakes threads waiting on this monitor.
            if (!isGpsMode) {
                if (radar != null) {
                    radar.stopped = true;
                    synchronized (this) {
                        notifyAll();
                    }
                }
                radar = null;
            } else if (radar == null) {
                radar = new MotionThread();
                radar.start();
            }
            longPressFired = false;
            keyStep = 1;
            lastKeyTime = System.currentTimeMillis();
            // These four keys act on release or on long hold, so the press only records the time.
            if (keyCode == 42 || keyCode == 52 || keyCode == 54 || keyCode == 53) {
                return;
            }
        }
        if (eventType == 3) {
            if (keyCode == 53) {
                // Holding 5, 6 or 4 for 1300 ms opens its form; star needs only 50 ms.
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                // Moving lastKeyTime 1,000,000 ms (about 17 minutes) ahead blocks further repeats
                // of the same hold. The next press resets it.
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                showWaypointForm();
                repaint();
                return;
            } else if (keyCode == 54) {
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                MapMidlet.mm.showSettingForm();
                return;
            } else if (keyCode == 52) {
                if (lastKeyTime + 1300 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                longPressFired = true;
                MapMidlet.mm.showSMSSendForm();
                return;
            } else if (keyCode == 42) {
                if (lastKeyTime + 50 > System.currentTimeMillis()) {
                    return;
                }
                lastKeyTime = System.currentTimeMillis() + 1000000;
                toggleCommands();
                longPressFired = true;
                return;
            } else {
                // Each repeat of any other key makes arrow movement one unit larger, up to 10
                // below 140 pixels of width or 20 otherwise.
                if (((screenWidth < 140)) && keyStep < 10) {
                    keyStep++;
                } else {
                    if (!((screenWidth < 140)) && keyStep < 20) {
                        keyStep++;
                    }
                }
            }
        }
        // Long-hold actions return above, so they do not refresh the idle time.
        IdleTimer.lastActivity = System.currentTimeMillis();
        if (eventType == 2 && keyCode != 42 && keyCode != 52 && keyCode != 54 && keyCode != 53) {
            return;
        }
        // The HUD panel gets the key first. The screen's own bindings run only when the panel
        // declines and no pause, lock or active state is set.
        boolean handled = hudPanel != null && hudPanel.onHudKey(keyCode);
        if (!handled && !paused && !locked && !active) {
            switch (keyCode) {
                case 35:
                    if (screenMode == 1) {
                        prevView();
                    }
                    handled = true;
                    break;
                case 42:
                    buildMenu();
                    handled = true;
                    break;
                case 48:
                    if (screenMode == 1) {
                        nextView();
                    } else if (screenMode == 5) {
                        if (infoPage == 4) {
                            GpsData.resetAltitudeRange();
                        } else if (infoPage == 3) {
                            GpsData.resetAccelerationRange();
                        } else if (infoPage == 5) {
                            GpsData.resetClimbRange();
                        } else if (infoPage == 2) {
                            GpsData.resetSpeedRange();
                        }
                    }
                    handled = true;
                    break;
                case 49:
                    if (screenMode == 1) {
                        scrollBy(1);
                    } else if (screenMode == 8) {
                        if (compassMode == 2) {
                            if (activeTarget != null) {
                                activeTarget.offset++;
                            }
                        } else if (mapZoom < 128) {
                            mapZoom *= 2;
                        }
                    }
                    handled = true;
                    break;
                case 50:
                    nextPattern();
                    handled = true;
                    break;
                case 51:
                    if (screenMode == 1) {
                        scrollBy(-1);
                    } else if (screenMode == 8) {
                        if (compassMode == 2) {
                            if (activeTarget != null) {
                                activeTarget.offset--;
                            }
                        } else if (mapZoom > 0.01) {
                            mapZoom *= ((float) .5);
                        }
                    }
                    handled = true;
                    break;
                case 52:
                    // Same toggle as the far-left touch button.
                    dirty2 = !dirty2;
                    dirty = true;
                    handled = true;
                    break;
                case 54:
                    toggleLight();
                    handled = true;
                    break;
                case 56:
                    prevPattern();
                    handled = true;
                    break;
                case 53:
                    if (screenMode == 1) {
                        navActive = !navActive;
                    } else if (screenMode == 3) {
                        firstFrame = !firstFrame;
                    } else {
                        modeArg = 0;
                        screenMode = 1;
                    }
                    handled = true;
                    break;
                case 55:
                    if (screenMode == 1) {
                        scrollBy(3);
                    }
                    handled = true;
                    break;
                case 57:
                    if (screenMode == 1) {
                        scrollBy(-3);
                    }
                    handled = true;
                    break;
            }
            if (!handled) {
                // Keys are read as game actions only when no digit binding claimed them.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (Settings.debugKeys) {
                            centerY2++;
                            break;
                        }
                        if (screenMode == 1 && !navActive) {
                            // In GPS mode an arrow only sets a direction in mapFlags or panDirY.
                            // The first direction wins until the next release, and waiting threads
                            // are woken instead of a repaint.
                            if (isGpsMode) {
                                if (dirty2) {
                                    if (mapFlags == 0) {
                                        mapFlags = -1;
                                    }
                                } else {
                                    if (panDirY == 0) {
                                        panDirY = -1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (dirty2) {
                                    // Without GPS the position moves by keyStep. A step that would
                                    // reach 0 or the field size is dropped, not clamped.
                                    if (scrollX - keyStep > 0) {
                                        scrollX -= (keyStep);
                                    }
                                } else {
                                    if (bufferSize - keyStep > 0) {
                                        bufferSize -= (keyStep);
                                    }
                                }
                            }
                        } else {
                            prevPattern();
                        }
                        break;
                    case Canvas.LEFT:
                        if (Settings.debugKeys) {
                            centerX2++;
                            break;
                        }
                        if (screenMode == 1) {
                            if (isGpsMode) {
                                if (dirty2) {
                                    if (panDirY == 0) {
                                        panDirY = 1;
                                    }
                                } else {
                                    if (mapFlags == 0) {
                                        mapFlags = -1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (dirty2) {
                                    if (bufferSize + keyStep < TileGrid.getField(gridSize)) {
                                        bufferSize += (keyStep);
                                    }
                                } else {
                                    if (scrollX - keyStep > 0) {
                                        scrollX -= (keyStep);
                                    }
                                }
                            }
                        } else {
                            applyPattern(false);
                        }
                        break;
                    case Canvas.RIGHT:
                        if (Settings.debugKeys) {
                            centerX2--;
                            break;
                        }
                        if (screenMode == 1) {
                            if (isGpsMode) {
                                if (dirty2) {
                                    if (panDirY == 0) {
                                        panDirY = -1;
                                    }
                                } else {
                                    if (mapFlags == 0) {
                                        mapFlags = 1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (dirty2) {
                                    if (bufferSize - keyStep > 0) {
                                        bufferSize -= (keyStep);
                                    }
                                } else {
                                    if (scrollX + keyStep < TileGrid.getField(gridSize)) {
                                        scrollX += (keyStep);
                                    }
                                }
                            }
                        } else {
                            applyPattern(true);
                        }
                        break;
                    case Canvas.DOWN:
                        if (Settings.debugKeys) {
                            centerY2--;
                            break;
                        }
                        if (screenMode == 1 && !navActive) {
                            if (isGpsMode) {
                                if (dirty2) {
                                    if (mapFlags == 0) {
                                        mapFlags = 1;
                                    }
                                } else {
                                    if (panDirY == 0) {
                                        panDirY = 1;
                                    }
                                }
                                wakeMotion = true;
                            } else {
                                if (dirty2) {
                                    if (scrollX + keyStep < TileGrid.getField(gridSize)) {
                                        scrollX += (keyStep);
                                    }
                                } else {
                                    if (bufferSize + keyStep < TileGrid.getField(gridSize)) {
                                        bufferSize += (keyStep);
                                    }
                                }
                            }
                        } else {
                            nextPattern();
                        }
                        break;
                    case Canvas.FIRE:
                        if (screenMode == 1) {
                            navActive = !navActive;
                        } else if (screenMode == 3) {
                            firstFrame = !firstFrame;
                        } else {
                            modeArg = 0;
                            screenMode = 1;
                        }
                        break;
                }
            }
        }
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
     * then off with pending set, and from there back to on with pending set. debugMode2 is latched
     * on.
     */
    private static void toggleLight() {
        debugMode2 = true;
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
     * Reporting is marked done without running on the "j2me" platform or any platform ending in
     * "JAVASDK". Otherwise the flag is set before the attempt, so a failing attempt is not
     * retried, and any Throwable is swallowed.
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
                polyline.loadData();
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
     * The flag is set before the tasks are constructed, so a constructor that throws is not
     * retried, and its error is swallowed.
     */
    private void startServices() {
        if (!bluetoothMode) {
            try {
                bluetoothMode = true;
                new BackgroundTask();
                new BackgroundTask(0L);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Only sets entries to true and never clears them, so the caller passes a reset array with at
     * least 13 entries. Rows of cells pair with dataBuffer by index, so cells needs at least
     * dataBuffer.length rows. Mapping as dataBuffer value, then cell value to flag index: 0: 1->1,
     * 3->2, 2->3; 4: 1->4, 2->5; 8: 1->0; 12: 1->6, 2->7; 16: 1->8, 3->9, 2->10; 20: 2->11; 24:
     * 2->12. Other values are ignored.
     */
    public final void collectFlags(boolean[] flags) {
        for (int i = 0; i < dataBuffer.length; i++) {
            if (dataBuffer[i] == 0) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 1) {
                        flags[1] = true;
                    }
                    if (cells[i][j] == 3) {
                        flags[2] = true;
                    }
                    if (cells[i][j] == 2) {
                        flags[3] = true;
                    }
                }
            }
            if (dataBuffer[i] == 4) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 1) {
                        flags[4] = true;
                    }
                    if (cells[i][j] == 2) {
                        flags[5] = true;
                    }
                }
            }
            if (dataBuffer[i] == 8) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 1) {
                        flags[0] = true;
                    }
                }
            }
            if (dataBuffer[i] == 12) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 1) {
                        flags[6] = true;
                    }
                    if (cells[i][j] == 2) {
                        flags[7] = true;
                    }
                }
            }
            if (dataBuffer[i] == 16) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 1) {
                        flags[8] = true;
                    }
                    if (cells[i][j] == 3) {
                        flags[9] = true;
                    }
                    if (cells[i][j] == 2) {
                        flags[10] = true;
                    }
                }
            }
            if (dataBuffer[i] == 20) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 2) {
                        flags[11] = true;
                    }
                }
            }
            if (dataBuffer[i] == 24) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] == 2) {
                        flags[12] = true;
                    }
                }
            }
        }
    }
}
