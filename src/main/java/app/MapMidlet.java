/*
 * Starts the program and runs every screen other than the map. On first start it copies
 * application or system properties into Settings and shows a loading screen while the
 * ScreenManager canvas is built. It then makes the shared commands and puts the stored overlay
 * records back on the map. After that it is the one listener for every form and list it builds.
 * commandAction tells screens apart by comparing the sender with the fields that hold the last
 * built instance of each screen. recordType and recordEntry link the records list to the later
 * target, delete, clear and export commands, so they must match the list on show.
 */
package app;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BlinkTask;
import unnamed.Constants;
import unnamed.DeviceListForm;
import unnamed.ItemPickerList;
import unnamed.KmlDownloader;
import unnamed.LoadingCanvas;
import unnamed.MapLoader;
import unnamed.MapMarker;
import unnamed.NetRadar;
import unnamed.NmeaTracker;
import unnamed.ObexSender;
import unnamed.ProgressCanvas;
import unnamed.RecordSource;
import unnamed.ResourceStrings;
import unnamed.ScreenManager;
import unnamed.SearchCanvas;
import unnamed.Settings;
import unnamed.SmsSender;
import unnamed.SoundPlayer;
import unnamed.StatsCanvas;
import unnamed.WaypointList;

/**
 * The MIDlet: shows the loading screen, builds the map canvas, and holds the forms and lists that
 * the canvas's commands open (go to, settings, save mark, marks, more, Bluetooth, SMS).
 */
public class MapMidlet extends MIDlet implements CommandListener {

    /**
     * Set in the constructor so that other classes can reach the MIDlet and its timer, as
     * BackgroundTask does through MapMidlet.mm.timer.
     */
    public static MapMidlet mm;
    /**
     * Set once in the constructor. It is static so that static helpers such as showmsg can change
     * the screen.
     */
    public static Display display_;
    /** Port of the SMS receiver ("sms://:" + port). */
    public static String smsPort;
    /** The one timer shared by the canvas, the GPS watchdog and the key lock. */
    public Timer timer = new Timer();
    /** Last start-up stage the canvas constructor reported. */
    private static int stage;

    /**
     * Non-null only while startApp runs the ScreenManager constructor, so setLoadingStage repaints
     * it only during start-up.
     */
    private static LoadingCanvas loadingCanvas;
    /**
     * The repeating backlight task, kept so that setLight can cancel it before it schedules
     * another. At most one runs at a time.
     */
    private TimerTask lightTask;

    // More list entries (string numbers); the first four list the records of TYPES
    private static final int[] MORE = {11, 298, 12, 15, 18, 219, 242, 90, 19, 20, 21, 34, 184};
    /**
     * Record type of More entries 0 to 3, read by showRecords. Type 4 records are KML overlays,
     * and only type 3 offers the target command.
     */
    private static final byte[] TYPES = {2, 3, 1, 4};
    // the numbered options that the settings form switches (string numbers 92 up)
    private static final byte[] FLAGS = {0, 1, 2, 7, 9, 10, 14};

    /**
     * These commands are created in startApp and shared by every form and list, and commandAction
     * matches them by identity. Screens can therefore only be built after startApp has run.
     */
    private Command okCommand, backCommand, targetCommand, deleteCommand, clearCommand, exportCommand,
            pickCommand;
    /**
     * Each field holds the most recently built instance, and forms are rebuilt on each show.
     * Comparing the sender with these fields tells commandAction which screen sent a command.
     */
    private Form goToForm, markForm, settingForm, fileForm, kmlForm, smsForm;
    private List listMore, listMarks, listRecords, listFormats, listLayers, listBT;
    /**
     * formOk and applySettings read these fields back. nameField is shared by the save-mark form
     * and the KML form, so it refers to the one built last.
     */
    private TextField latField, lonField, nameField, serialField, tileField, radarField, pathField,
            urlField, numberField, textField, layerField;
    /**
     * The settings form's groups. applySettings reads them in the same order as the Settings
     * values they were filled from.
     */
    private ChoiceGroup typeGroup, sourceGroup, optionGroup, coordGroup, flagGroup;
    /**
     * Read by formOk to choose between the GPS position and the map centre. get_formSaveMark
     * resets it, so showSaveMarkForm sets it after that call.
     */
    private boolean markAtGps;
    /**
     * Index of the More entry whose records list is on show, kept so that delete and clear can
     * rebuild the same list.
     */
    private int recordEntry;
    /**
     * Type of the listed records. The select, target, delete, clear and format commands all use
     * it, so it must stay matched to listRecords.
     */
    private byte recordType;
    /**
     * Phone numbers typed in the SMS form or taken from the last received message. Entries are
     * added only when not already present, and the pick command offers them.
     */
    private Vector numbers = new Vector();

    public MapMidlet() {
        mm = this;
        display_ = Display.getDisplay(this);
    }

    /** The application property key, else the system property key, else value. */
    private String property(String key, String value) {
        // The application property comes first and the system property second, so a descriptor
        // value wins over the phone's.
        String v = getAppProperty(key);
        if (v == null) {
            v = System.getProperty(key);
        }
        // A key that is set in neither place keeps the passed default, such as the current
        // Settings value.
        return v != null ? v : value;
    }

    public void startApp() {
        // A canvas already exists when the MIDlet is started again after a pause, so only the map
        // is shown. Without this return a second canvas and new commands would be built.
        if (ScreenManager.instance != null) {
            backToMap();
            return;
        }
        // the servers and devices the program talks to
        smsPort = property("sms-port", "5000");
        // Each of these keeps its built-in Settings default when the property is absent.
        Settings.tileServerUrl = property("tile-url", Settings.tileServerUrl);
        Settings.serialPort = property("gps-url", Settings.serialPort);
        Settings.radarUrl = property("radar-url", Settings.radarUrl);
        Settings.keepAliveAddress = property("keepalive-address", Settings.keepAliveAddress);
        // The loading screen is shown before the ScreenManager constructor because that
        // constructor is the step that reports its stages through setLoadingStage.
        loadingCanvas = new LoadingCanvas();
        display_.setCurrent(loadingCanvas);
        ScreenManager canvas = new ScreenManager();
        // Cleared so that later calls to setLoadingStage no longer repaint it.
        loadingCanvas = null;
        // labels are read after the canvas has chosen the language
        okCommand = new Command(ResourceStrings.get(6), Command.OK, 1);
        backCommand = new Command(ResourceStrings.get(3), Command.BACK, 10);
        targetCommand = new Command(ResourceStrings.get(183), Command.ITEM, 2);
        deleteCommand = new Command(ResourceStrings.get(7), Command.ITEM, 3);
        clearCommand = new Command(ResourceStrings.get(1), Command.ITEM, 4);
        exportCommand = new Command(ResourceStrings.get(8), Command.ITEM, 5);
        pickCommand = new Command(ResourceStrings.get(61), Command.ITEM, 2);
        // The canvas handles its own commands. This MIDlet listens only on the screens it builds
        // itself.
        canvas.setCommandListener(canvas);
        backToMap();
        ScreenManager.scheduleTimer();
        // Selects type 4 so that getRecordCount counts the overlay records, which showOverlay then
        // loads by index.
        canvas.selectRecordType((byte) 4);
        for (int i = 0; i < canvas.getRecordCount(); i++) {
            // Each overlay is tried on its own, so one failing record is skipped and the rest are
            // still shown.
            try {
                showOverlay(i);
            } catch (Throwable t) {
            }
        }
    }

    /** Draws and downloads the i-th listed KML overlay record, unless it is already shown. */
    private void showOverlay(int i) {
        // The index counts within the record type last passed to selectRecordType.
        KmlDownloader overlay = (KmlDownloader) ScreenManager.instance.memory.loadRecord(i, (byte) 4);
        // Counting without dropping: a result of 0 means the record is not on the map yet, so
        // selecting it twice does not add a second copy.
        if (dropOverlays(overlay.id, false) == 0) {
            ScreenManager.instance.overlayItems.addElement(overlay);
            overlay.startFetching();
        }
    }

    /**
     * Counts the overlays shown with that record id (any id when id is 0); with drop it also
     * stops and removes them.
     */
    private int dropOverlays(int id, boolean drop) {
        Vector shown = ScreenManager.instance.overlayItems;
        int n = 0;
        // Walks backwards so that removeElementAt does not shift entries not yet visited. For
        // example, ids [5, 7, 5] with id 5 and drop set remove index 2 and then index 0, and the
        // method returns 2.
        for (int i = shown.size() - 1; i >= 0; i--) {
            KmlDownloader overlay = (KmlDownloader) shown.elementAt(i);
            if (id == 0 || overlay.id == id) {
                n++;
                if (drop) {
                    // Stops the overlay's fetching before it leaves the list.
                    overlay.cancel();
                    shown.removeElementAt(i);
                }
            }
        }
        return n;
    }

    public void pauseApp() {
    }

    /**
     * The canvas's exit thread calls this after it has saved everything, so it only stops the
     * timer; it must not start that exit again.
     */
    public void destroyApp(boolean unconditional) {
        // Cancelling the shared timer also ends the backlight task and any blink task.
        timer.cancel();
    }

    public static void setLoadingStage(int n) {
        // Stored for the loading canvas to read when it repaints.
        stage = n;
        if (loadingCanvas != null) {
            loadingCanvas.repaint();
        }
    }

    public static void showmsg(String title, String text, AlertType type, Displayable next) {
        // The alert shows first, and next becomes current once the alert is dismissed.
        display_.setCurrent(new Alert(title, text, null, type), next);
    }

    public static Alert getSelectWarningAlert() {
        // Shown by commandAction when a list command needs an entry but nothing is selected.
        return new Alert(ResourceStrings.get(76), ResourceStrings.get(61), null, AlertType.WARNING);
    }

    // ------ Sounds: each plays on its own thread, and only with sound on ---------

    public static void playSatLostSound() {
        play(SoundPlayer.SOUND_SAT_LOST);
    }

    public static void playSatFoundSound() {
        play(SoundPlayer.SOUND_SAT_FOUND);
    }

    public static void playConnLostSound() {
        play(SoundPlayer.SOUND_ERROR);
    }

    public static void playGPSAddTrackPoint() {
        // A short tone on a new thread, instead of a SoundPlayer, so that track logging does not
        // wait for the sound.
        if (Settings.soundEnabled) {
            new Thread() {
                public void run() {
                    SoundPlayer.playTone((byte) 8);
                }
            }.start();
        }
    }

    private static void play(byte sound) {
        if (Settings.soundEnabled) {
            // Only constructing the SoundPlayer is needed to play the sound.
            new SoundPlayer(sound);
        }
    }

    // ------ Display ---------

    public void backToMap() {
        display_.setCurrent(ScreenManager.instance);
    }

    private void show(Displayable d) {
        display_.setCurrent(d);
    }

    /**
     * Light on with pending set keeps the backlight lit by flashing it again every 5 s; any other
     * state ends that and leaves the backlight to the phone.
     */
    public void setLight() {
        // Any earlier task is cancelled first, so that switching the light off or on again never
        // leaves two tasks flashing.
        if (lightTask != null) {
            lightTask.cancel();
            lightTask = null;
        }
        if (Settings.lightOn && Settings.lightPending) {
            lightTask = new TimerTask() {
                public void run() {
                    display_.flashBacklight(10000);
                }
            };
            // Each run asks for 10 s of light and runs every 5 s, so the flashes overlap and the
            // light stays on between runs.
            timer.schedule(lightTask, 0, 5000);
        } else {
            // A flash of 0 ms ends any flash in progress and hands the backlight back to the
            // phone.
            display_.flashBacklight(0);
        }
    }

    /** Shows the lock glyph for one blink, on entering and on leaving the key lock. */
    public void setKeyLockTimer() {
        // Runs BlinkTask on the shared timer every 1.5 s.
        timer.schedule(new BlinkTask(), 0, 1500);
    }

    /**
     * Every form gets OK and Back and this listener. title is a string number.
     */
    private Form newForm(int title) {
        Form f = new Form(ResourceStrings.get(title));
        f.addCommand(okCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        return f;
    }

    private List newList(int title) {
        // IMPLICIT, so choosing an entry sends List.SELECT_COMMAND to commandAction.
        List l = new List(ResourceStrings.get(title), Choice.IMPLICIT);
        l.addCommand(backCommand);
        l.setCommandListener(this);
        return l;
    }

    // ------ Forms and lists ---------

    /** Go to: the map centre in the chosen coordinate format. */
    public Displayable getGoToForm() {
        ScreenManager sm = ScreenManager.instance;
        goToForm = newForm(0);
        // The fields start at the map centre. Kind 1 writes a latitude and kind 2 a longitude, in
        // the current coordinate format, up to 20 characters.
        latField = new TextField(ResourceStrings.get(44), Constants.formatCoord(
                Constants.yToLatitude(sm.scrollY, sm.zoomLevel), (byte) 1, Settings.coordFormat), 20, TextField.ANY);
        lonField = new TextField(ResourceStrings.get(45), Constants.formatCoord(
                Constants.xToLongitude(sm.scrollX, sm.zoomLevel), (byte) 2, Settings.coordFormat), 20, TextField.ANY);
        goToForm.append(latField);
        goToForm.append(lonField);
        return goToForm;
    }

    public void showSettingForm() {
        ScreenManager sm = ScreenManager.instance;
        settingForm = newForm(14);
        // Thirteen map-type flags, filled by the canvas. The length matches the tables in
        // typeLabel.
        boolean[] types = new boolean[13];
        sm.collectFlags(types);
        typeGroup = new ChoiceGroup(ResourceStrings.get(35), Choice.MULTIPLE);
        for (int i = 0; i < types.length; i++) {
            typeGroup.append(typeLabel(i), null);
        }
        typeGroup.setSelectedFlags(types);
        sourceGroup = new ChoiceGroup(ResourceStrings.get(36), Choice.EXCLUSIVE);
        for (int i = 37; i <= 39; i++) {
            sourceGroup.append(ResourceStrings.get(i), null);
        }
        // gpsSource is the index of string 37, 38 or 39, and applySettings stores the chosen index
        // back.
        sourceGroup.setSelectedIndex(Settings.gpsSource, true);
        serialField = new TextField(ResourceStrings.get(40), Settings.serialPort, 200, TextField.ANY);
        tileField = new TextField(ResourceStrings.get(43), Settings.tileServerUrl, 200, TextField.URL);
        radarField = new TextField(ResourceStrings.get(46), Settings.radarUrl, 200, TextField.URL);
        optionGroup = new ChoiceGroup(ResourceStrings.get(47), Choice.MULTIPLE);
        for (int i = 48; i <= 51; i++) {
            optionGroup.append(ResourceStrings.get(i), null);
        }
        optionGroup.setSelectedFlags(new boolean[] {Settings.soundEnabled, Settings.fullScreen,
                Settings.autoRecord, Settings.logNmea});
        // each format shows the map centre's latitude written in it
        coordGroup = new ChoiceGroup(ResourceStrings.get(168), Choice.EXCLUSIVE);
        for (int i = 1; i <= 3; i++) {
            coordGroup.append(Constants.formatCoord(Constants.yToLatitude(sm.scrollY, sm.zoomLevel), (byte) 1, i), null);
        }
        // coordFormat counts from 1 and the group from 0, so format 2 selects entry 1.
        // applySettings adds the 1 back.
        coordGroup.setSelectedIndex(Settings.coordFormat - 1, true);
        flagGroup = new ChoiceGroup(ResourceStrings.get(91), Choice.MULTIPLE);
        for (int i = 0; i < FLAGS.length; i++) {
            flagGroup.append(ResourceStrings.get(92 + i), null);
            // Entry i switches option FLAGS[i] and is labelled with string 92 + i. For example,
            // entry 3 switches option 7.
            flagGroup.setSelectedIndex(i, Settings.isOptionSet(FLAGS[i]));
        }
        // the external packed map files, paths as the map-file form takes them, each ending in ';'
        StringBuffer files = new StringBuffer();
        // Paths a and b give the text "a;b;", which applySettings splits on ';' again.
        for (int i = 0; i < Settings.externalLayers.length; i++) {
            files.append(Settings.externalLayers[i]).append(';');
        }
        layerField = new TextField(ResourceStrings.get(99), files.toString(), 400, TextField.ANY);
        settingForm.append(typeGroup);
        settingForm.append(sourceGroup);
        settingForm.append(serialField);
        settingForm.append(tileField);
        settingForm.append(radarField);
        settingForm.append(optionGroup);
        settingForm.append(coordGroup);
        settingForm.append(flagGroup);
        settingForm.append(layerField);
        show(settingForm);
    }

    /**
     * Label of map type flag i, as the canvas's info text names it: the type's name and its detail
     * level, or the layer text for the offline type 8.
     */
    private static String typeLabel(int i) {
        // The null at index 2 is never read, because type 2 returns before the lookup.
        final String[] names = {Constants.modeName0, Constants.modeName4, null, Constants.modeName12,
                Constants.modeName16, Constants.modeName20, Constants.modeName24};
        // flag index -> type / 4 and detail, as collectFlags maps them
        final byte[] type = {2, 0, 0, 0, 1, 1, 3, 3, 4, 4, 4, 5, 6};
        final byte[] detail = {1, 1, 3, 2, 1, 2, 1, 2, 1, 3, 2, 2, 2};
        // Type 2 is the offline map. Its label is string 208, the same text as the first entry of
        // the layers list.
        if (type[i] == 2) {
            return ResourceStrings.get(208);
        }
        // For example, i = 3 gives type 0 and detail 2, so the label is modeName0 followed by
        // string 90.
        return names[type[i]] + ResourceStrings.get(detail[i] == 1 ? 151 : detail[i] == 2 ? 90 : 258);
    }

    private void applySettings() {
        ScreenManager sm = ScreenManager.instance;
        boolean[] types = new boolean[13];
        typeGroup.getSelectedFlags(types);
        boolean any = false;
        for (int i = 0; i < types.length; i++) {
            any |= types[i];
        }
        // With no type ticked the old tables and view are kept, so the canvas is never left
        // without a map type.
        if (any) {
            // Saved before buildTables replaces the tables, so that the current type can be chosen
            // again afterwards.
            byte current = (byte) (sm.layoutMode | sm.detail);
            Settings.mapTypes = types;
            sm.buildTables(types);
            // the first offered type, then the current one again when it is still offered
            sm.setLayerFlags((byte) (sm.layoutModeTable[0] | sm.detailTable[0][0]));
            sm.setLayerFlags(current);
        }
        Settings.gpsSource = (byte) sourceGroup.getSelectedIndex();
        Settings.serialPort = serialField.getString();
        Settings.tileServerUrl = tileField.getString();
        Settings.radarUrl = radarField.getString();
        boolean[] options = new boolean[4];
        optionGroup.getSelectedFlags(options);
        Settings.soundEnabled = options[0];
        Settings.fullScreen = options[1];
        Settings.autoRecord = options[2];
        Settings.logNmea = options[3];
        // Group index 0 to 2 becomes format 1 to 3.
        Settings.coordFormat = (byte) (coordGroup.getSelectedIndex() + 1);
        for (int i = 0; i < FLAGS.length; i++) {
            Settings.setFlag(FLAGS[i], flagGroup.isSelected(i));
        }
        // The pause command is removed first and added back only with option 0 set, so it is never
        // added twice.
        sm.removeCommand(sm.pauseCommand);
        if (Settings.isOptionSet((byte) 0)) {
            sm.addCommand(sm.pauseCommand);
        }
        // an external layer is named by its file name
        Vector paths = new Vector();
        Vector names = new Vector();
        // The extra ';' ends the last path. For example, "a/b.map;c.map" gives the paths "a/b.map"
        // and "c.map" and the names "b.map" and "c.map". Empty pieces such as those from ";;" are
        // skipped.
        String s = layerField.getString() + ';';
        for (int i = 0, j; (j = s.indexOf(';', i)) >= 0; i = j + 1) {
            String path = s.substring(i, j).trim();
            if (path.length() > 0) {
                paths.addElement(path);
                // A path with no '/' gives lastIndexOf of -1, so the whole path becomes the name.
                names.addElement(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        // Paths and names are filled together, so index j names the same layer in both arrays.
        Settings.externalLayers = new String[paths.size()];
        paths.copyInto(Settings.externalLayers);
        Settings.externalLayerNames = new String[names.size()];
        names.copyInto(Settings.externalLayerNames);
        sm.setFullScreenMode(Settings.fullScreen);
        sm.resetView();
        backToMap();
    }

    public void showSaveMarkForm(boolean atGps) {
        Displayable f = get_formSaveMark();
        // Set after get_formSaveMark, which resets the flag to false.
        markAtGps = atGps;
        show(f);
    }

    /** Save mark: a name for a mark at the map centre (or at the GPS position). */
    public Displayable get_formSaveMark() {
        markForm = newForm(5);
        // The name starts as a time stamp, so OK without typing still saves a named mark.
        nameField = new TextField(ResourceStrings.get(223), Constants.timeStamp(), 30, TextField.ANY);
        markForm.append(nameField);
        markAtGps = false;
        return markForm;
    }

    /** The marks: go to one, make it the target, delete one or all. */
    public void showNavigateForm() {
        ScreenManager sm = ScreenManager.instance;
        listMarks = newList(17);
        // List index i is mark i, which commandAction relies on when it calls getMark(i).
        for (int i = 0; i < sm.getMarkCount(); i++) {
            listMarks.append(sm.getMark(i).name, null);
        }
        listMarks.addCommand(targetCommand);
        listMarks.addCommand(deleteCommand);
        listMarks.addCommand(clearCommand);
        show(listMarks);
    }

    public void showMoreForm() {
        show(get_listMore());
    }

    public Displayable get_listMore() {
        // The More list is built once and reused. Only its SMS receiving entry changes.
        if (listMore == null) {
            listMore = newList(88);
            for (int i = 0; i < MORE.length; i++) {
                listMore.append(ResourceStrings.get(MORE[i]), null);
            }
        }
        // SMS receiving: start or stop
        listMore.set(10, ResourceStrings.get(ScreenManager.instance.smsReceiver == null ? 21 : 24), null);
        return listMore;
    }

    /**
     * i is the More list index and follows the order of MORE. Entries 0 to 3 fall to the default
     * branch and list records.
     */
    private void moreAction(int i) {
        ScreenManager sm = ScreenManager.instance;
        switch (i) {
            case 4:
                sm.saveRoute();
                showmsg(ResourceStrings.get(18), ResourceStrings.get(172), AlertType.INFO, listMore);
                break;
            case 5:
                // Lists the waypoints of the active target, or of a new type 2 source when no
                // target is set.
                show(new WaypointList(sm.activeTarget != null ? sm.activeTarget : RecordSource.create((byte) 2)));
                break;
            case 6:
                show(new StatsCanvas());
                break;
            case 7:
                // On OK, formOk loads the map file at this path.
                fileForm = newForm(90);
                pathField = new TextField(ResourceStrings.get(55), Settings.logFolder, 200, TextField.ANY);
                fileForm.append(pathField);
                show(fileForm);
                break;
            case 8:
                listLayers = newList(19);
                // Entry 0 is the offline map. It is followed by the external layers marked "E" and
                // then the internal ones marked "I", and setMapLayer receives the list index as it
                // is.
                listLayers.append(ResourceStrings.get(208), null);
                for (int j = 0; j < Settings.externalLayerNames.length; j++) {
                    listLayers.append("E " + Settings.externalLayerNames[j], null);
                }
                for (int j = 0; j < Settings.internalLayerNames.length; j++) {
                    listLayers.append("I " + Settings.internalLayerNames[j], null);
                }
                show(listLayers);
                break;
            case 9:
                kmlForm = newForm(20);
                urlField = new TextField(ResourceStrings.get(52), "http://", 200, TextField.URL);
                nameField = new TextField(ResourceStrings.get(223), null, 30, TextField.ANY);
                kmlForm.append(urlField);
                kmlForm.append(nameField);
                show(kmlForm);
                break;
            case 10:
                if (sm.smsReceiver == null) {
                    sm.startSmsReceiver();
                } else {
                    sm.stopSmsReceiver();
                }
                // Rebuilds entry 10 so that it shows the new receiver state.
                get_listMore();
                break;
            case 11:
                showSMSSendForm();
                break;
            case 12:
                // No radar instance is running, so there are no devices to list.
                if (NetRadar.instance == null) {
                    showmsg(ResourceStrings.get(184), ResourceStrings.get(179), AlertType.INFO, listMore);
                    break;
                }
                Vector v = new Vector();
                // The radar's nodes are copied into a Vector for DeviceListForm.
                for (Enumeration e = NetRadar.instance.nodes(); e.hasMoreElements();) {
                    v.addElement(e.nextElement());
                }
                DeviceListForm users = new DeviceListForm();
                users.setUsers(v);
                // Tells the device list which object to start a session on.
                ScreenManager.btCaller = sm;
                show(users);
                break;
            default:
                showRecords(i);
        }
    }

    /** The records of one type: load, make target (tracks), delete, clear, export. */
    private void showRecords(int entry) {
        ScreenManager sm = ScreenManager.instance;
        recordEntry = entry;
        // entry is 0 to 3 here, so TYPES has a value for it.
        recordType = TYPES[entry];
        sm.selectRecordType(recordType);
        listRecords = newList(MORE[entry]);
        for (int i = 0; i < sm.getRecordCount(); i++) {
            // Each entry shows the record's name with its size in brackets, and list index i is
            // record i of recordType.
            listRecords.append(sm.getRecordName(i) + " (" + sm.getRecordSize(i) + ")", null);
        }
        if (recordType == 3) {
            listRecords.addCommand(targetCommand);
        }
        listRecords.addCommand(deleteCommand);
        listRecords.addCommand(clearCommand);
        listRecords.addCommand(exportCommand);
        show(listRecords);
    }

    /** Sends record i of the listed type over OBEX in Settings.format, behind a progress screen. */
    private void export(int i) {
        // Record i of the listed type, where i is the selection in listRecords.
        RecordSource r = ScreenManager.instance.memory.loadRecord(i, recordType);
        final ObexSender sender = new ObexSender(listRecords, r);
        show(new ProgressCanvas(ResourceStrings.get(8), r.name, sender, listRecords));
        // Started after the progress screen is shown, so the alert that ends the transfer stays on top.
        display_.callSerially(new Runnable() {
            public void run() {
                sender.start();
            }
        });
    }

    /** With found, connects to the device found by the search; otherwise shows the Bluetooth list. */
    public void showBTForm(String address, String channel, boolean found) {
        // Without a found device or an address the Bluetooth list is shown instead of a
        // connection.
        if (!found || address == null) {
            show(get_listBT());
            return;
        }
        Settings.savedAddress = address;
        Settings.savedChannel = channel;
        Settings.gpsAddress = "btspp://" + address + ":" + channel + ";authenticate=false;encrypt=false;master=false";
        Settings.gpsDeviceName = address;
        // The session starts on the object stored in btCaller, such as the canvas after the radar
        // device list.
        ScreenManager.btCaller.startSession();
    }

    /** Bluetooth: search, or the last device found. */
    public Displayable get_listBT() {
        listBT = newList(9);
        // Entry 0 is always the search. A second entry appears only when a saved address differs
        // from the default, and commandAction treats any entry above 0 as that device.
        listBT.append(ResourceStrings.get(59), null);
        if (Settings.savedAddress.compareTo(Constants.DEFAULT_ADDRESS) != 0) {
            listBT.append(Settings.savedAddress, null);
        }
        return listBT;
    }

    /** SMS: a number and the position text, sent through the SMS receiver's connection. */
    public void showSMSSendForm() {
        ScreenManager sm = ScreenManager.instance;
        smsForm = newForm(34);
        numberField = new TextField(ResourceStrings.get(53), null, 20, TextField.PHONENUMBER);
        // Uses the GPS fix when fixStatus is above 0, and the map centre otherwise.
        double lat = NmeaTracker.fixStatus > 0 ? NmeaTracker.latitude : Constants.yToLatitude(sm.scrollY, sm.zoomLevel);
        double lon = NmeaTracker.fixStatus > 0 ? NmeaTracker.longitude : Constants.xToLongitude(sm.scrollX, sm.zoomLevel);
        // The text is "lat,lon,zoom", at most 160 characters.
        textField = new TextField(ResourceStrings.get(54), lat + "," + lon + "," + sm.zoomLevel, 160, TextField.ANY);
        smsForm.append(numberField);
        smsForm.append(textField);
        smsForm.addCommand(pickCommand);
        show(smsForm);
    }

    // ------ The one command listener ---------

    public void commandAction(Command c, Displayable d) {
        ScreenManager sm = ScreenManager.instance;
        try {
            // Back from the format list returns to the records list. Screens opened from More
            // return to More, and all others return to the map.
            if (c == backCommand) {
                if (d == listFormats) {
                    show(listRecords);
                } else if (d == listRecords || d == fileForm || d == listLayers || d == kmlForm || d == smsForm) {
                    show(get_listMore());
                } else {
                    backToMap();
                }
            } else if (c == okCommand) {
                formOk(d, sm);
            } else if (c == List.SELECT_COMMAND) {
                // Only lists send SELECT_COMMAND here, so the cast holds.
                int i = ((List) d).getSelectedIndex();
                if (d == listMore) {
                    moreAction(i);
                } else if (d == listMarks) {
                    MapMarker m = sm.getMark(i);
                    // navActive is cleared before the view moves, as the go-to form also does.
                    ScreenManager.navActive = false;
                    sm.setViewport(m.latitude, m.longitude, m.zoom);
                    backToMap();
                } else if (d == listRecords) {
                    // Overlay records are drawn on top of the map instead of being loaded as the
                    // current record.
                    if (recordType == 4) {
                        showOverlay(i);
                    } else {
                        sm.loadRecord(i, recordType);
                    }
                    backToMap();
                } else if (d == listFormats) {
                    // Format 0 to 2 matches strings 56 to 58. The records list keeps its selection
                    // while the format list is shown, so export uses that selection.
                    Settings.format = (byte) i;
                    export(listRecords.getSelectedIndex());
                } else if (d == listLayers) {
                    // a stored layer is drawn with the offline map type
                    if (i > 0) {
                        sm.setLayerFlags((byte) 9);
                    }
                    sm.setMapLayer((byte) i);
                    sm.resetView();
                    backToMap();
                } else if (d == listBT) {
                    // Entry 0 starts a device search on a new SearchCanvas shown first.
                    if (i == 0) {
                        SearchCanvas search = new SearchCanvas();
                        show(search);
                        search.startSearch();
                    } else {
                        showBTForm(Settings.savedAddress, Settings.savedChannel, true);
                    }
                }
            } else if ((c == targetCommand || c == deleteCommand || c == exportCommand)
                    && ((List) d).getSelectedIndex() < 0) {
                // an empty list has no entry to act on
                display_.setCurrent(getSelectWarningAlert(), d);
            } else if (c == targetCommand) {
                // The list has a selected entry here, because the branch above handles an index
                // below 0.
                int i = ((List) d).getSelectedIndex();
                if (d == listMarks) {
                    sm.setMarkerTarget(sm.getMark(i));
                } else {
                    // The record is loaded first so that selectPendingRoute can pick up the newly
                    // loaded route.
                    sm.loadRecord(i, recordType);
                    sm.selectPendingRoute();
                }
                backToMap();
            } else if (c == deleteCommand) {
                int i = ((List) d).getSelectedIndex();
                if (d == listMarks) {
                    sm.deleteMark(sm.getMark(i));
                    // The list is rebuilt so that its indices match the remaining marks.
                    showNavigateForm();
                } else {
                    if (recordType == 4) {
                        // The overlay's record id is read before the record is deleted, so that
                        // any copy on the map is stopped and removed.
                        dropOverlays(sm.memory.loadRecord(i, recordType).id, true);
                    }
                    sm.deleteRecord(i, recordType);
                    showRecords(recordEntry);
                }
            } else if (c == clearCommand) {
                if (d == listMarks) {
                    sm.deleteAllMarks();
                    showNavigateForm();
                } else {
                    if (recordType == 4) {
                        // Id 0 matches every shown overlay.
                        dropOverlays(0, true);
                    }
                    sm.clearRecordType(recordType);
                    showRecords(recordEntry);
                }
            } else if (c == exportCommand) {
                // A format list is built for each export command, and its selection leads to
                // export.
                listFormats = newList(8);
                for (int i = 56; i <= 58; i++) {
                    listFormats.append(ResourceStrings.get(i), null);
                }
                show(listFormats);
            } else if (c == pickCommand) {
                // the last sender's address is "sms://NUMBER"; the list offers the number alone
                String sender = sm.smsReceiver != null && sm.smsReceiver.sender != null ? sm.smsReceiver.sender.substring(6) : null;
                // A missing sender or a number already in the list is not added again.
                if (sender != null && !numbers.contains(sender)) {
                    numbers.addElement(sender);
                }
                // The picker writes the chosen number into numberField and returns to the SMS
                // form.
                show(new ItemPickerList(numberField, smsForm, numbers.elements(), ResourceStrings.get(53)));
            }
        } catch (Throwable t) {
            // Any failure, including a cast or index error, becomes an error alert that returns to
            // the screen that sent the command.
            showmsg(ResourceStrings.get(16), t.toString(), AlertType.ERROR, d);
        }
    }

    private void formOk(Displayable d, ScreenManager sm) {
        if (d == goToForm) {
            // Both values are read in the current coordinate format, as getGoToForm wrote them.
            double lat = Constants.parseCoord(latField.getString(), Settings.coordFormat);
            double lon = Constants.parseCoord(lonField.getString(), Settings.coordFormat);
            ScreenManager.navActive = false;
            sm.setCenter(lat, lon);
            backToMap();
        } else if (d == markForm) {
            if (markAtGps) {
                // The GPS position is saved with the current zoom. The other call marks the map
                // centre.
                sm.addMark(nameField.getString(), NmeaTracker.latitude, NmeaTracker.longitude, sm.zoomLevel);
            } else {
                sm.addMark(nameField.getString());
            }
            backToMap();
        } else if (d == settingForm) {
            applySettings();
        } else if (d == fileForm) {
            String path = pathField.getString();
            // MapLoader loads the file behind a progress screen that returns to the map.
            show(new ProgressCanvas(ResourceStrings.get(90), path, new MapLoader(path, sm), sm));
        } else if (d == kmlForm) {
            KmlDownloader overlay = new KmlDownloader();
            overlay.url = urlField.getString();
            overlay.caption = nameField.getString();
            overlay.name = overlay.caption;
            overlay.resourcePath = Constants.EMPTY;
            // The overlay is stored as a record before it is shown, so it returns on the next
            // start through startApp.
            sm.memory.saveRecord(overlay);
            sm.overlayItems.addElement(overlay);
            overlay.startFetching();
            backToMap();
        } else if (d == smsForm) {
            // The receiver is started first because the message is sent through its connection.
            if (sm.smsReceiver == null) {
                sm.startSmsReceiver();
            }
            String number = numberField.getString();
            if (!numbers.contains(number)) {
                numbers.addElement(number);
            }
            // The typed number is kept for the pick command before the SmsSender is made.
            new SmsSender(number, textField.getString());
        }
    }
}
