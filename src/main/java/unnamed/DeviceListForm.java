/*
 * Shows a list of BtDevice entries, each with an icon picked by how long ago it was last seen.
 * Selecting a row opens a shared options list, and each option points the map screen
 * ScreenManager.btCaller at that entry. setUsers replaces the vector and rebuilds the rows.
 * commandAction tells the screens apart by the Displayable passed in, then updates the static
 * ScreenManager.navActive and NetRadar.instance.following flags. The options list is built lazily
 * and discarded by each setUsers call.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Displays the NetRadar users list to the user
 */
public final class DeviceListForm extends List implements CommandListener, Runnable {

    /**
     * Row i of the list is always element i of this vector, because setUsers appends rows in
     * vector order; commandAction relies on this when it maps a selected row back to its BtDevice.
     */
    public Vector users;
    public Image iconOld;
    public Image iconMedium;
    public Image iconRecent;
    /**
     * The same back command is added to both this list and the options list, so commandAction
     * decides what it means from the Displayable that fired it.
     */
    private Command backCommand = new Command(ResourceStrings.get(3), Command.BACK, 10);
    private Command secondaryCommand;
    private Command switchCommand;
    private javax.microedition.lcdui.List parentList;
    private javax.microedition.lcdui.List optionsList;
    public BtDevice selectedEntry;

    // Constructor
    public DeviceListForm() {
        super(ResourceStrings.get(184), Choice.IMPLICIT);
        // Add commands
        if (NetRadar.instance.following)
            switchCommand = new Command(ResourceStrings.get(196), Command.ITEM, 4);
        addCommand(backCommand);
        if (NetRadar.instance.following)
            addCommand(switchCommand);
        setCommandListener(this);
        // Create icons
        try {
            // The sheet holds three 20x18 tiles stacked vertically: y=0 recent, y=18 medium, y=36
            // old. The image must be at least 20x54 pixels.
            Image all = Image.createImage("/img/userlist.png");
            iconRecent = Image.createImage(all, 0, 0, 20, 18, 0);
            iconMedium = Image.createImage(all, 0, 18, 20, 18, 0);
            iconOld = Image.createImage(all, 0, 36, 20, 18, 0);
        } catch (IOException io) {
            // Icons are not initialized
        }
    }

    // Set new device list and re-display elements in list
    public final void setUsers(Vector v) {
        users = v;
        // Dropping the options list makes the next row selection build a fresh one through
        // getOptionsList.
        optionsList = null;
        deleteAll();
        // Icons reflect the timestamps at the moment of this call and are not refreshed until
        // setUsers runs again; a null vector throws here.
        for (int i = 0; i < users.size(); i++) {
            BtDevice user = (BtDevice) users.elementAt(i);
            append(user.name, iconForLastSeen(user.timestamp));
        }
    }

    // Get options list, creating it on first use
    private javax.microedition.lcdui.List getOptionsList() {
        if (optionsList == null) {
            optionsList = new javax.microedition.lcdui.List(ResourceStrings.get(87), Choice.IMPLICIT);
            // Append order fixes the indices 0, 1 and 2 that commandAction's switch reads.
            optionsList.append(ResourceStrings.get(0), null);
            optionsList.append(ResourceStrings.get(183), null);
            optionsList.append(ResourceStrings.get(195), null);
            optionsList.addCommand(backCommand);
            // Registering this form lets option selections reach commandAction with d equal to
            // optionsList.
            optionsList.setCommandListener(this);
        }
        return optionsList;
    }

    public final void run() {
    }

    // Interaction and user action tracking 
    public final void commandAction(Command c, Displayable d) {
        // Stays null when no branch matches, so the current screen is left as it is.
        Displayable target = null;
        if (d == parentList) {
            if (c == backCommand)
                target = this;
            else if (c == secondaryCommand) {
            }
            // =======================
            // Это список параметров
            // =======================
        } else if (d == optionsList) {
            if (c == backCommand)
                target = this;
            else if (c == List.SELECT_COMMAND) {
                // Option 0 shows the user on the map and clears following; 1 makes the user the
                // navigation target once; 2 makes it the target and turns following on.
                switch (optionsList.getSelectedIndex()) {
                    case 0:
                        ScreenManager.navActive = false;
                        NetRadar.instance.following = false;
                        ScreenManager.btCaller.setCenter(selectedEntry.lat, selectedEntry.lon);
                        target = ScreenManager.btCaller;
                        break;
                    case 1:
                        ScreenManager.navActive = true;
                        // Cases 1 and 2 do the same work and differ only in the navActive and
                        // following flags they set.
                        selectedEntry.target = ScreenManager.btCaller.addTrackPoint(selectedEntry.lat, selectedEntry.lon, selectedEntry.name);
                        selectedEntry.target.projected = false;
                        NetRadar.instance.following = false;
                        target = ScreenManager.btCaller;
                        break;
                    case 2:
                        ScreenManager.navActive = false;
                        selectedEntry.target = ScreenManager.btCaller.addTrackPoint(selectedEntry.lat, selectedEntry.lon, selectedEntry.name);
                        selectedEntry.target.projected = false;
                        NetRadar.instance.following = true;
                        target = ScreenManager.btCaller;
                        break;
                }
            }
            // =======================
            // Это список устройств
            // =======================
        } else if (d == this) {
            // Turns navigation on and following off, then goes straight to the map without
            // choosing an entry.
            if (c == switchCommand) {
                NetRadar.instance.following = false;
                ScreenManager.navActive = true;
                target = ScreenManager.btCaller;
            } else if (c == backCommand)
                target = ScreenManager.btCaller;
            else if (c == List.SELECT_COMMAND) {
                // Assumes the list rows match the users vector order set in setUsers.
                selectedEntry = (BtDevice) users.elementAt(getSelectedIndex());
                // The title is reset on every selection because one options list is reused for all
                // entries.
                getOptionsList().setTitle(selectedEntry.name);
                target = getOptionsList();
            }
        }
        if (target != null)
            ScreenManager.showScreen(target);
    }

    // Return active icon based on supplied time
    private Image iconForLastSeen(long t) {
        // Thresholds are 3 minutes (180000 ms) and 30 minutes (1800000 ms). Example: an entry seen
        // 5 minutes ago fails the first test but passes the second, so it gets iconMedium. A
        // timestamp in the future gets iconRecent.
        if (t + 3 * 60 * 1000 > System.currentTimeMillis())
            return iconRecent;
        else if (t + 30 * 60 * 1000 > System.currentTimeMillis())
            return iconMedium;
        else
            return iconOld;
    }

}
