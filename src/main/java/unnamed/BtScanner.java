package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Bluetooth search for SearchCanvas: a JSR-82 inquiry collects the names of the devices found,
 * and a serial-port service search on the chosen device saves its address and channel in
 * Settings.savedAddress and Settings.savedChannel.
 */
public final class BtScanner implements DiscoveryListener {

    /** Serial Port Profile service class. */
    private static final long SERIAL_PORT = 0x1101L;

    public SearchCanvas owner;
    /** Devices found so far; names holds their names in the first count slots. */
    public int count;
    public String[] names = new String[0];
    /** Set when the service search on the chosen device has ended. */
    public boolean ready;
    /** Set while the inquiry runs. */
    public boolean searching;

    private DiscoveryAgent agent;
    private final Vector devices = new Vector();
    private int transId;
    private boolean serviceSearch;

    public BtScanner(SearchCanvas owner) {
        this.owner = owner;
        try {
            // Catches any Throwable, including a missing or switched-off stack; a null agent turns
            // every method into a no-op and makes isActive false.
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (Throwable t) {
            agent = null;
        }
    }

    /**
     * True when the phone has a working Bluetooth stack.
     */
    public final boolean isActive() {
        return agent != null;
    }

    /**
     * Forgets the previous results and starts a general inquiry.
     */
    public final void startScan() {
        // Stops any running inquiry and service search first, so a new inquiry never overlaps an
        // old one.
        cancel(true);
        synchronized (devices) {
            devices.removeAllElements();
            // Replaced under the same lock that deviceDiscovered grows it under, so names and
            // count always change together.
            names = new String[8];
            count = 0;
        }
        ready = false;
        // The address stays at this default until servicesDiscovered finds a serial-port URL.
        Settings.savedAddress = Constants.DEFAULT_ADDRESS;
        if (agent == null) {
            return;
        }
        searching = true;
        try {
            // A false return means no inquiry began, and no inquiryCompleted call will clear the
            // flag.
            if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                searching = false;
            }
        } catch (Throwable t) {
            searching = false;
        }
    }

    /**
     * Stops the inquiry; with all set, also a running service search.
     */
    public final void cancel(boolean all) {
        if (agent == null) {
            return;
        }
        if (searching) {
            try {
                agent.cancelInquiry(this);
            } catch (Throwable t) {
            }
            searching = false;
        }
        if (all && serviceSearch) {
            try {
                agent.cancelServiceSearch(transId);
            } catch (Throwable t) {
            }
            serviceSearch = false;
        }
    }

    /**
     * Searches the serial-port service of device idx; ready is set when the search has ended.
     * Does nothing while a service search runs.
     */
    public final void connect(int idx) {
        // Only one service search runs at a time, and idx must index a device found by the current
        // inquiry.
        if (agent == null || serviceSearch || idx < 0 || idx >= devices.size()) {
            return;
        }
        ready = false;
        cancel(false);
        serviceSearch = true;
        try {
            // The transaction id is kept so that cancel(true) can stop this search.
            transId = agent.searchServices(null, new UUID[] {new UUID(SERIAL_PORT)},
                    (RemoteDevice) devices.elementAt(idx), this);
        } catch (Throwable t) {
            // If the search cannot start, ready is still set so that a caller polling it does not
            // wait forever.
            serviceSearch = false;
            ready = true;
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        String name = null;
        try {
            // false asks for the cached name without contacting the device; a null, empty or
            // failed name falls back to the address.
            name = device.getFriendlyName(false);
        } catch (Throwable t) {
        }
        if (name == null || name.length() == 0) {
            name = device.getBluetoothAddress();
        }
        synchronized (devices) {
            // Repeat discoveries of the same device are dropped, so names has one entry per
            // device.
            if (devices.contains(device)) {
                return;
            }
            devices.addElement(device);
            String[] n = names;
            if (count >= n.length) {
                // Grows 8 to 20 to 44, copying only the filled slots.
                String[] m = new String[n.length * 2 + 4];
                System.arraycopy(n, 0, m, 0, count);
                n = m;
            }
            n[count] = name;
            // count is raised only after the slot is filled and the array is published, so the
            // first count entries are never null.
            names = n;
            count++;
        }
    }

    public final void inquiryCompleted(int discType) {
        searching = false;
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null) {
                continue;
            }
            // btspp://001122334455:1;authenticate=false;... gives address and channel
            int start = url.indexOf("://") + 3;
            int colon = url.indexOf(':', start);
            if (colon < 0) {
                continue;
            }
            int end = url.indexOf(';', colon);
            if (end < 0) {
                end = url.length();
            }
            Settings.savedChannel = url.substring(colon + 1, end);
            Settings.savedAddress = url.substring(start, colon);
            return;
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        // Runs for every response code, including errors and no match, so ready alone doesn't mean
        // an address was found.
        serviceSearch = false;
        ready = true;
    }
}
