package unnamed;

import app.MapMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ScreenManager extends Canvas implements CommandListener, Runnable {

    public static ScreenManager instance;
    public RadarData store;
    public int status;
    public byte[] dataBuffer;
    public byte[][] cells;
    public RecordSource activeTarget;
    public RecordSource activeRoute;
    private boolean active;
    private boolean restored;
    private boolean paused;
    private Vector markers = new Vector<>();
    public int selectedIndex;
    private Command backCommand;
    private NmeaTracker navigation;
    public static boolean navActive;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static double defaultLatitude;
    public static double defaultLongitude;
    public static int offsetX;
    public static int offsetY;
    private byte displayMode;
    public boolean alphaEnabled;
    public int buttonSize;
    public int columnCount;
    public int columnSize;
    public int rowCount;
    public int rowSize;
    public int spacing;
    private Form editForm;
    private Command cmdAlt;
    private TextField hostField;
    private ChoiceGroup optionGroup;
    private TextField portField;
    private TextField bearingField;
    public SmsReceiver mapState;
    private long lastPaintTime;
    private PopupMenu menu;

    // Groups the enabled flags into slices: dataBuffer holds each slice's offset, cells the codes inside it
    public final void buildTables(boolean[] states) {
        // Both tables are rebuilt from scratch, and states needs at least 13 entries. With nothing
        // enabled, both end up as empty arrays, not null.
        dataBuffer = null;
        cells = (byte[][]) null;
        // Groups are counted, offset and filled in one fixed order: {1,2,3}, {4,5}, {0}, {6,7},
        // {8,9,10}, {11}, {12}. All three passes must test the same conditions in that order, or a
        // slice's offset and its codes land at different indexes.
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
        dataBuffer = new byte[slices];
        cells = new byte[slices][];
        // Offsets belong to the group, not to its position: a group keeps 0, 4, 8 ... 24 whatever
        // groups are absent. Example: only states[2] and states[5] set gives dataBuffer {0, 4} and
        // cells {{3}, {2}}.
        if (states[1] | states[2] | states[3]) {
            dataBuffer[0] = 0;
            ++sliceIndex;
        }
        if (states[4] | states[5]) {
            dataBuffer[sliceIndex] = 4;
            ++sliceIndex;
        }
        if (states[0]) {
            dataBuffer[sliceIndex] = 8;
            ++sliceIndex;
        }
        if (states[6] | states[7]) {
            dataBuffer[sliceIndex] = 12;
            ++sliceIndex;
        }
        if (states[8] | states[9] | states[10]) {
            dataBuffer[sliceIndex] = 16;
            ++sliceIndex;
        }
        if (states[11]) {
            dataBuffer[sliceIndex] = 20;
            ++sliceIndex;
        }
        if (states[12]) {
            dataBuffer[sliceIndex] = 24;
        }
        int idx = 0;
        int cnt = 0;
        if (states[1] | states[2] | states[3]) {
            if (states[1]) {
                ++cnt;
            }
            if (states[2]) {
                ++cnt;
            }
            if (states[3]) {
                ++cnt;
            }
            cells[0] = new byte[cnt];
            int off = 0;
            if (states[1]) {
                cells[0][0] = 1;
                ++off;
            }
            if (states[2]) {
                // states[2] is coded 3 and states[3] is coded 2, so codes do not follow flag
                // order. The {8,9,10} group does the same.
                cells[0][off] = 3;
                ++off;
            }
            if (states[3]) {
                cells[0][off] = 2;
            }
            ++idx;
        }
        int t2 = 0;
        if (states[4] | states[5]) {
            if (states[4]) {
                ++t2;
            }
            if (states[5]) {
                ++t2;
            }
            cells[idx] = new byte[t2];
            int n4 = 0;
            if (states[4]) {
                cells[idx][0] = 1;
                ++n4;
            }
            if (states[5]) {
                cells[idx][n4] = 2;
            }
            ++idx;
        }
        int t3 = 0;
        if (states[0]) {
            if (states[0]) {
                ++t3;
            }
            cells[idx] = new byte[t3];
            if (states[0]) {
                cells[idx][0] = 1;
            }
            ++idx;
        }
        int t4 = 0;
        if (states[6] | states[7]) {
            if (states[6]) {
                ++t4;
            }
            if (states[7]) {
                ++t4;
            }
            cells[idx] = new byte[t4];
            int n14 = 0;
            if (states[6]) {
                cells[idx][0] = 1;
                ++n14;
            }
            if (states[7]) {
                cells[idx][n14] = 2;
            }
            ++idx;
        }
        int t5 = 0;
        if (states[8] | states[9] | states[10]) {
            if (states[8]) {
                ++t5;
            }
            if (states[9]) {
                ++t5;
            }
            if (states[10]) {
                ++t5;
            }
            cells[idx] = new byte[t5];
            int n24 = 0;
            if (states[8]) {
                cells[idx][0] = 1;
                ++n24;
            }
            if (states[9]) {
                cells[idx][n24] = 3;
                ++n24;
            }
            if (states[10]) {
                cells[idx][n24] = 2;
            }
            ++idx;
        }
        int t6 = 0;
        if (states[11]) {
            if (states[11]) {
                ++t6;
            }
            cells[idx] = new byte[t6];
            if (states[11]) {
                cells[idx][0] = 2;
            }
            ++idx;
        }
        int t7 = 0;
        if (states[12]) {
            if (states[12]) {
                ++t7;
            }
            cells[idx] = new byte[t7];
            if (states[12]) {
                cells[idx][0] = 2;
            }
        }
    }

    private void showWaypointForm() {
        // When option 0 is 1, the separate save form is used and no waypoint is added here.
        if (Settings.getOption((byte) 0) == 1) {
            showScreen(MapMidlet.mm.get_formSaveMark());
        } else {
            if (activeTarget == null) {
                activeTarget = RecordSource.create((byte) 2);
            }
            Waypoint wp;
            if (navigation != null && navActive) {
                // Uses the GPS fix only while a tracker exists and navActive is set; otherwise it
                // uses the default position and a numbered name.
                wp = new Waypoint(NmeaTracker.latitude, NmeaTracker.longitude, NmeaTracker.altitude, GeoFormat.currentLabel);
            } else {
                wp = new Waypoint(defaultLatitude, defaultLongitude, 0, "WP #" + Settings.waypointCounter);
            }
            // Advances on both paths, including when the GPS label is used.
            Settings.waypointCounter++;
            // The waypoint is already in the list while the form is open; applyWaypointForm edits
            // it through current().
            activeTarget.addWaypoint(wp);
            editForm = new Form(Strings.get(219));
            this.hostField = new TextField(Strings.get(223), wp.name, 30, 0);
            editForm.append(this.hostField);
            // Both fields use constraint 2 (numeric) and are limited to 4 and 3 characters, so the
            // distance is at most 9999 and the bearing at most 999.
            portField = new TextField(Strings.get(248) + ", " + Strings.get(123) + "\n", "100", 4, 2);
            bearingField = new TextField(Strings.get(269) + ", °\n", "90", 3, 2);
            String[] strs = new String[2];
            strs[0] = Strings.get(270);
            strs[1] = Strings.get(271);
            Image[] IMG = new Image[2];
            // Type 1 is an exclusive choice. Index 0 keeps the position; any other index projects
            // it by the distance and bearing fields.
            this.optionGroup = new ChoiceGroup(Strings.get(272), 1, strs, (Image[]) IMG);
            editForm.append(optionGroup);
            editForm.append(this.portField);
            editForm.append(this.bearingField);
            editForm.setCommandListener(this);
            // Type 8 makes this an item command.
            cmdAlt = new Command(Strings.get(6), 8, 1);
            editForm.addCommand(cmdAlt);
            editForm.addCommand(this.backCommand);
            showScreen(editForm);
        }
    }

    private void applyWaypointForm() {
        try {
            activeTarget.current().name = this.hostField.getString();
            if (this.optionGroup.getSelectedIndex() > 0) {
                // An empty numeric field makes parseDouble throw. The finally block still clears
                // the form and returns to the canvas, but nothing is saved.
                activeTarget.current().project(Double.parseDouble(this.portField.getString()), Double.parseDouble(this.bearingField.getString()));
            }

            store.save(activeTarget);
        } finally {
            // Runs even when renaming, projecting or saving throws, so the canvas is always shown
            // again.
            this.editForm = null;
            cmdAlt = null;
            hostField = null;
            portField = null;
            bearingField = null;
            optionGroup = null;

            showScreen(this);
        }
    }

    private void removeWaypoint() {
        try {
            activeTarget.remove(activeTarget.current());
        } finally {
            editForm = null;
            cmdAlt = null;
            hostField = null;
            portField = null;
            bearingField = null;
            optionGroup = null;

            showScreen(this);
        }
    }

    public final void selectPendingRoute() {
        if (activeRoute == null) {
            return;
        }
        activeTarget = activeRoute.duplicate();
    }

    private void closeLoader() {
        if (mapState != null) {
            mapState.stop();
            mapState = null;

        }
    }

    private void openLoader() {
        try {
            mapState = new SmsReceiver();
            mapState.start();

        } catch (Throwable e) {
            // Any failure, including one in the constructor, is reported only by the error sound.
            AlertType.ERROR.playSound(MapMidlet.display_);
        }
    }

    public final void repaintIfDue() {
        // Allows at most one repaint per 700 ms. Because lastPaintTime starts at 0, the first call
        // always repaints.
        if (lastPaintTime + 700 < System.currentTimeMillis()) {
            repaint();
            lastPaintTime = System.currentTimeMillis();
        }
    }

    public final void saveRoute() {
        RecordSource route = RecordSource.create((byte) 2);
        // Markers are added in list order to a new record, which is saved under a fixed name.
        for (int i = 0; i < markers.size(); ++i) {
            route.add((MapMarker) markers.elementAt(i));
        }
        route.name = Strings.get(5);
        store.save(route);
    }

    private void drawThreeDigits(Graphics g, int threeDigitsAmount, int y, boolean moveRight) {
        // Each digit gets a third of the width. Example: width 240 gives 76, so the ones digit
        // sits at centerX+38, the tens at centerX-38 and the hundreds at centerX-114, drawn right
        // to left.
        int lineWeight = (screenWidth / 3) - 4;
        // moveRight picks full height minus 4 instead of half height minus 3.
        int lineHeight = ((moveRight) ? screenHeight : (screenHeight / 2)) - ((moveRight) ? 4 : 3);
        int x = centerX + (lineWeight / 2);
        drawDigit(g, threeDigitsAmount % 10, lineWeight - 3, lineHeight - 2, x, y + 2);//drawing first
        // Once the remaining value is a single digit, the digits still to draw are leading zeros
        // and come out in the dim colour. That colour stays set on g after return.
        if (threeDigitsAmount < 10) {
            g.setColor(0x404000);
        }
        x = centerX - (lineWeight / 2);
        threeDigitsAmount /= 10;
        drawDigit(g, threeDigitsAmount % 10, lineWeight - 3, lineHeight - 2, x, y + 2); //drawing second
        if (threeDigitsAmount < 10) {
            g.setColor(0x404000);
        }
        x = centerX - (lineWeight * 3 / 2);
        // Only the last three digits show, so 1234 draws as 234. A negative value gives negative
        // remainders, which drawDigit draws as nothing.
        drawDigit(g, threeDigitsAmount / 10 % 10, lineWeight - 3, lineHeight - 2, x, y + 2);// drawing third
    }

    // Draws one seven-segment style digit from filled bars
    private static void drawDigit(Graphics g, int data, int dx, int dy, int x, int y) {
        // The digit lies on a grid 3 cells wide and 5 tall, each cell kx by ky, and every bar is
        // one cell thick. Integer division can leave the digit up to 2 px narrower than dx and 4
        // px shorter than dy. Values outside 0 to 9 draw nothing.
        int ky = dy / 5,
                kx = dx / 3;
        if (data == 0) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 1) {
            g.fillRect(x + kx + kx, y, kx, ky * 5);
        } else if (data == 2) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 3) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 4) {
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
        } else if (data == 5) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x + kx + kx, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 6) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x + kx + kx, y + ky * 2, kx, ky * 3);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 7) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
        } else if (data == 8) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 5);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        } else if (data == 9) {
            g.fillRect(x, y, kx * 3, ky);
            g.fillRect(x, y, kx, ky * 3);
            g.fillRect(x + kx + kx, y, kx, ky * 5);
            g.fillRect(x, y + ky * 2, kx * 3, ky);
            g.fillRect(x, y + ky * 4, kx * 3, ky);
        }
    }

    private static void drawIcon(Graphics g, int x, int y, int size, byte type) {
        // Shapes fit the inner square of side size-4. Example: size 24 gives a 20 px square, ks 5
        // and hs 10. Types not tested below draw only the frame.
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
            g.drawString(GeoFormat.iconLabel4, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 5) {
            g.drawString(GeoFormat.iconLabel5, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 3) {
            if (Settings.alternateIcons) {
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
            g.drawString(GeoFormat.iconLabel7, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (type == 8) {
            g.drawString(GeoFormat.iconLabel8, x + hs, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void shutdownTracking() {
        instance.startSession();
    }

    // Closes the popup menu if open, otherwise builds and shows it
    private void buildMenu() {
        if (menu != null) {
            menu.close();
            menu = null;
            return;
        }
        menu = new PopupMenu(this);
        // Each item carries an action code handled in onMenuAction and a key code; 0x31 to 0x37
        // are the keys '1' to '7'. Codes 3, 9 and 15 only head submenus and have no case there.
        MenuItem aq = new MenuItem("1 - " + Strings.get(313), (byte) 15, 0x31);
        String tmpVal = Strings.get(restored ? 25 : 26);
        aq.add(new MenuItem(tmpVal, (byte) 1, 0x31));
        if (displayMode == 0) {
            tmpVal = Strings.get(314) + "(1)";
        } else if (displayMode == 1) {
            tmpVal = Strings.get(314) + "(2)";
        } else if (displayMode == 2) {
            tmpVal = Strings.get(314) + "(3)";
        } else {
            tmpVal = Strings.get(314) + "(4)";
        }
        aq.add(new MenuItem(tmpVal, (byte) 16, 0x32));
        tmpVal = Strings.get(alphaEnabled ? 27 : 28);
        menu.add(aq).add(new MenuItem(tmpVal, (byte) 2, 0x32));
        if ((activeTarget != null) && (activeTarget.target() != null)) {
            MenuItem aq4 = new MenuItem(Strings.get(29), (byte) 3, 0x33);
            aq4.add(new MenuItem(Strings.get(30), (byte) 4, 0x31)).add(new MenuItem(Strings.get(31), (byte) 5, 0x32)).add(new MenuItem(Strings.get(32), (byte) 6, 0x33)).add(new MenuItem(Strings.get(33), (byte) 7, 0x34));

            if (activeTarget.pointCount > 0) {
                aq4.add(new MenuItem("5 - " + Strings.get(68), (byte) 8, 0x35));
                // Offered under the same recordId test that case 17 repeats before saving.
                if (activeTarget.recordId < 1) {
                    aq4.add(new MenuItem("6 - " + Strings.get(6), (byte) 17, 0x36));
                }
            }
            aq4.add(new MenuItem("7 - " + Strings.get(0), (byte) 18, 0x37));
            menu.add(aq4);
        }
        if (RadarModel.instance != null) {
            menu.add(new MenuItem(Strings.get(185), (byte) 14, 0x34));
        }
        if (navigation != null) {
            tmpVal = Strings.get(Settings.gpsPrimaryOption ? 198 : 197);
            String tmpTxt1 = Strings.get(Settings.gpsSecondaryOption ? 204 : 205);
            menu.add(new MenuItem(tmpVal, (byte) 12, 0x35)).add(new MenuItem(tmpTxt1, (byte) 13, 0x36));

        }
        if ((activeRoute != null) || (navigation != null)) {
            MenuItem aq5 = new MenuItem(Strings.get(298), (byte) 9, 0x37);
            String action1Msg = Strings.get(NmeaTracker.trackEnabled ? 299 : 300);
            String action2Msg = Strings.get(NmeaTracker.trackFromGps ? 302 : 301);
            aq5.add(new MenuItem(action1Msg, (byte) 10, 0x31));
            if (navigation != null) {
                aq5.add(new MenuItem(action2Msg, (byte) 11, 0x32));
            }
            menu.add(aq5);
        }

    }

    public final void onMenuAction(MenuItem item, byte code) {
        switch (code) {
            case 1:
                if (restored) {
                    if (Settings.getOption((byte) 2) == 0) {
                        Settings.setOption((byte) 2, (byte) 1);

                    } else {
                        // The cycle is off, then on with option 2 at 0, then on with option 2 at
                        // 1, then off. The label tracks only restored, so both "on" steps show the
                        // same text.
                        restored = !restored;

                    }
                } else {
                    Settings.setOption((byte) 2, (byte) 0);
                    restored = !restored;

                }
                Settings.restored = restored;
                item.label = Strings.get(restored ? 25 : 26);
                break;

            case 2:
                alphaEnabled = !alphaEnabled;

                item.label = Strings.get(alphaEnabled ? 27 : 28);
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
                // Repeats the pointCount check the menu applies before offering this entry.
                if (activeTarget.pointCount > 0) {
                    activeTarget.reverse();
                }
                break;

            case 10:
                NmeaTracker.trackEnabled = !NmeaTracker.trackEnabled;
                item.label = Strings.get(NmeaTracker.trackEnabled ? 299 : 300);
                break;

            case 11:
                NmeaTracker.trackFromGps = !NmeaTracker.trackFromGps;
                item.label = Strings.get(NmeaTracker.trackFromGps ? 302 : 301);

                break;

            case 12:
                Settings.gpsPrimaryOption = !Settings.gpsPrimaryOption;
                item.label = Strings.get(Settings.gpsPrimaryOption ? 198 : 197);

                break;

            case 13:
                Settings.gpsSecondaryOption = !Settings.gpsSecondaryOption;
                item.label = Strings.get(Settings.gpsSecondaryOption ? 204 : 205);

                break;

            case 14:
                try {
                    RadarModel.instance.stop();
                } catch (Throwable ex) {
                }
                // The menu is still open here, so this call closes it rather than rebuilding it.
                // Case 17 behaves the same way.
                buildMenu();
                break;
            case 17:
                if (activeTarget.recordId < 1) {
                    store.save(activeTarget);
                }
                buildMenu();
                break;
            case 18:
                // Casts the target to Waypoint; the menu offers this entry only when target() is
                // non-null.
                centerOn(((Waypoint) activeTarget.target()).latitude, ((Waypoint) activeTarget.target()).longitude);
                break;

            case 16:
                // Cycles 0 to 3. The label must be built exactly as in buildMenu so both places
                // show the same text.
                displayMode = (displayMode < 3) ? ++displayMode : 0;
                String strVal = Strings.get(314);
                if (displayMode == 0) {
                    strVal += "(1)";
                } else if (displayMode == 1) {
                    strVal += "(2)";
                } else if (displayMode == 2) {
                    strVal += "(3)";
                } else {
                    strVal += "(4)";
                }
                item.label = strVal;
                break;

            default:
                break;
        }
        // Set for every code, including submenu headers and codes not handled above.
        Settings.changed = true;
    }

    public static void showScreen(Displayable mes) {
        MapMidlet.display_.setCurrent(mes);
    }

    public static void showAlert(Alert alert, Displayable mes) {
        // The alert shows first, and mes becomes current once the alert is dismissed.
        MapMidlet.display_.setCurrent(alert, mes);
    }

}
