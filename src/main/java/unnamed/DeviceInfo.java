package unnamed;

/**
 * What the phone offers: optional APIs, ports, input devices and free memory.
 */
public final class DeviceInfo {

    /**
     * Any Throwable, including linkage errors, counts as the class being absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the system property key is set and contains part.
     */
    public static boolean propertyContains(String key, String part) {
        String value = System.getProperty(key);
        return value != null && value.indexOf(part) >= 0;
    }

    /** The Bluetooth API (JSR-82). */
    public static boolean hasBluetoothApi() {
        // The property is checked first; the class lookup is a fallback for phones that don't set
        // it.
        return System.getProperty("bluetooth.api.version") != null
                || hasClass("javax.bluetooth.LocalDevice");
    }

    /** At least one serial port (the comm: connections MIDP lists in microedition.commports). */
    public static boolean hasCommPorts() {
        String ports = System.getProperty("microedition.commports");
        // An empty port list counts as no ports.
        return ports != null && ports.length() > 0;
    }

    /** The location API (JSR-179). */
    public static boolean hasLocationApi() {
        return System.getProperty("microedition.location.version") != null
                || hasClass("javax.microedition.location.LocationProvider");
    }

    /** Pointer presses reach the map canvas. */
    public static boolean hasPointer() {
        // False until ScreenManager.instance exists.
        return ScreenManager.instance != null && ScreenManager.instance.hasPointerEvents();
    }

    /** Pointer drags reach the map canvas, as on a touch screen. */
    public static boolean hasTouch() {
        return ScreenManager.instance != null && ScreenManager.instance.hasPointerMotionEvents();
    }

    /** A full (QWERTY) keyboard, as the phone reports it. */
    public static boolean hasKeyboard() {
        // A substring test, so any keyboard type containing "Full" matches; an unset property
        // gives false.
        return propertyContains("com.nokia.keyboard.type", "Full");
    }

    /** Free heap in bytes. */
    public static long availableMemory() {
        // Free at this moment; the figure can rise after garbage collection.
        return Runtime.getRuntime().freeMemory();
    }
}
