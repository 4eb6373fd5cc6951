/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

import java.util.Vector;

/**
 * A provider on the phone's GPS device. The device reports the fixes it is given through
 * feed(), and after fail() it answers with a LocationException, so runs and tests can drive it.
 * For a run, the system property location-fixes ("LAT,LON LAT,LON ...") gives it fixes of its
 * own: from the first provider on, one a second in that order, the last one repeated.
 */
public class LocationProvider {
    public static final int AVAILABLE = 1;

    private static final Object device = new Object();
    /**
     * Providers that have a listener; each fix goes to all of them.
     */
    private static final Vector providers = new Vector();
    private static Location lastLocation;
    /**
     * Message of the LocationException the device answers with, or null while it works.
     */
    private static String failure;

    private static Thread feeder;

    private LocationListener listener;

    private LocationProvider() {
    }

    /**
     * Returns a new provider on the device, which meets any criteria, unless the device has been
     * made to fail.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        synchronized (device) {
            if (failure != null) {
                throw new LocationException(failure);
            }
            final String fixes = System.getProperty("location-fixes");
            if (fixes != null && feeder == null) {
                feeder = new Thread() {
                    public void run() {
                        String[] points = fixes.trim().split("\\s+");
                        for (int i = 0; ; i = Math.min(i + 1, points.length - 1)) {
                            String[] p = points[i].split(",");
                            feed(Double.parseDouble(p[0]), Double.parseDouble(p[1]), 0, 0, 0);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                };
                feeder.setDaemon(true);
                feeder.start();
            }
        }
        return new LocationProvider();
    }

    /**
     * Every fix given to the device goes to the listener at once, so the interval, timeout and
     * age are not used. A null listener stops the updates of this provider.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        // Nothing is checked in this stub; JSR-179 throws IllegalArgumentException for, among
        // others, an interval below -1.
        synchronized (device) {
            this.listener = listener;
            if (listener == null) {
                providers.removeElement(this);
            } else if (!providers.contains(this)) {
                providers.addElement(this);
            }
        }
    }

    /**
     * Returns the last fix, waiting up to timeout seconds (-1: the default of 60) for a first one.
     */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        // A timeout of 0 or below -1 is not refused in this stub; JSR-179 throws
        // IllegalArgumentException.
        long end = System.currentTimeMillis() + (timeout < 0 ? 60 : timeout) * 1000L;
        synchronized (device) {
            while (lastLocation == null && failure == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new LocationException("timeout");
                }
                device.wait(left);
            }
            if (failure != null) {
                throw new LocationException(failure);
            }
            return lastLocation;
        }
    }

    /**
     * Always AVAILABLE in this stub, even after fail(); JSR-179 can also report a provider as
     * unavailable.
     */
    public int getState() {
        return AVAILABLE;
    }

    /**
     * Gives the device one fix: speed over ground in m/s, course in degrees. The listeners get it
     * on the caller's thread.
     */
    public static void feed(double latitude, double longitude, float altitude, float speed, float course) {
        Location location = new Location(new QualifiedCoordinates(latitude, longitude, altitude), speed, course);
        LocationProvider[] targets;
        synchronized (device) {
            lastLocation = location;
            targets = new LocationProvider[providers.size()];
            providers.copyInto(targets);
            device.notifyAll();
        }
        for (int i = 0; i < targets.length; i++) {
            LocationListener l = targets[i].listener;
            if (l != null) {
                l.locationUpdated(targets[i], location);
            }
        }
    }

    /**
     * Makes getInstance and getLocation throw a LocationException with this message; null makes
     * the device work again.
     */
    public static void fail(String message) {
        synchronized (device) {
            failure = message;
            device.notifyAll();
        }
    }
}
