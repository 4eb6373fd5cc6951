package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.MapMidlet;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.GpsDevice;

/** Bluetooth search for a GPS receiver on bluecove's emulated stack, choosing it, connecting. */
public class BluetoothTest {

    /**
     * The map canvas returned by Emulator.start(); every command is looked up on it by label.
     */
    static ScreenManager canvas;
    static GpsDevice gps1;
    static GpsDevice gps2;
    static String address1;
    static String address2;

    @BeforeClass
    public static void start() throws Exception {
        gps1 = new GpsDevice(0);
        gps1.setPosition(60.1, 24.9);
        address1 = gps1.startBluetooth();
        gps2 = new GpsDevice(0);
        gps2.setPosition(59.4, 24.7);
        address2 = gps2.startBluetooth();
        // the phone's own device on the emulated stack, for every thread of the program
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes this thread's emulated stack the default, so threads the MIDlet starts share the
        // phone's device instead of getting one of their own.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        canvas = Emulator.start();
        // Settings are static and shared with the other test classes, so this class sets its own
        // source before it connects.
        Settings.gpsSource = 0;
        Settings.soundEnabled = false;
    }

    static Command command(int label) throws Exception {
        return Emulator.command(canvas, ResourceStrings.get(label));
    }

    /** GPS command, then Search in the Bluetooth list; returns the search once both receivers are listed. */
    static SearchCanvas search() throws Exception {
        // The label-10 command is only present in some states (the first test asserts it after
        // connecting), so triggering it first lets search() start from a known state.
        if (command(10) != null) {
            canvas.commandAction(command(10), canvas);
        }
        canvas.commandAction(command(9), canvas);
        assertTrue(Emulator.waitFor(3000, () -> MapMidlet.display_.getCurrent() instanceof List));
        List list = (List) MapMidlet.display_.getCurrent();
        // Setting the index alone fires no command in MIDP, so SELECT_COMMAND is delivered to the
        // MIDlet by hand.
        list.setSelectedIndex(0, true);
        MapMidlet.mm.commandAction(List.SELECT_COMMAND, list);
        assertTrue(Emulator.waitFor(3000, () -> MapMidlet.display_.getCurrent() instanceof SearchCanvas));
        final SearchCanvas search = (SearchCanvas) MapMidlet.display_.getCurrent();
        // Allows up to 20 s for discovery, because choose() reads the first two entries of the
        // searcher's names.
        assertTrue(Emulator.waitFor(20000, () -> search.searcher.count >= 2));
        return search;
    }

    /** Moves the selection to the receiver with that address. */
    static void choose(SearchCanvas search, String address) {
        // getKeyCode maps the game actions to this device's key codes.
        int down = search.getKeyCode(Canvas.DOWN);
        int up = search.getKeyCode(Canvas.UP);
        search.keyPressed(down);
        // The second key press depends on slot 0: with the target in slot 0 the presses are down,
        // up; with it in slot 1 they are down, down.
        search.keyPressed(search.searcher.names[0].endsWith(address) ? up : down);
    }

    @Test
    public void searchFindsTheReceiverAndChoosingItConnectsAndFixesArrive() throws Exception {
        SearchCanvas search = search();
        choose(search, address1);
        search.commandAction(search.commandSelect, search);
        assertTrue(Emulator.waitFor(10000, () -> MapMidlet.display_.getCurrent() == canvas));
        assertEquals(address1, Settings.savedAddress);
        // The URL carries the saved address and channel, so both were stored when the choice was
        // made.
        assertTrue(Settings.gpsAddress.startsWith("btspp://" + address1 + ":" + Settings.savedChannel));
        assertTrue(Emulator.waitFor(10000, () -> NmeaTracker.fixStatus > 0 && Math.abs(NmeaTracker.latitude - 60.1) < 0.001));
        assertTrue(command(10) != null);
    }

    @Test
    public void selectWithoutAChoiceWarnsAndASecondSelectWhileConnectingIsIgnored() throws Exception {
        SearchCanvas search = search();
        // A select with no receiver chosen must put up an Alert instead of connecting.
        search.commandAction(search.commandSelect, search);
        assertTrue(Emulator.waitFor(3000, () -> MapMidlet.display_.getCurrent() instanceof Alert));
        choose(search, address2);
        search.commandAction(search.commandSelect, search);
        choose(search, address1);
        // This select arrives while the connection to address2 is still being made, and the checks
        // below expect it to be ignored.
        search.commandAction(search.commandSelect, search);
        assertTrue(Emulator.waitFor(10000, () -> MapMidlet.display_.getCurrent() == canvas));
        // Gives a second connect one more second to overwrite savedAddress, so one that was not
        // ignored would show up as address1.
        Thread.sleep(1000);
        assertEquals(address2, Settings.savedAddress);
        assertTrue(Emulator.waitFor(10000, () -> NmeaTracker.fixStatus > 0 && Math.abs(NmeaTracker.latitude - 59.4) < 0.001));
    }
}
