/*
 * Connects to a location provider on a background thread and copies each fix into the static
 * fields of NmeaTracker, then notifies position listeners and requests a repaint. The constructor
 * starts a thread whose run picks a provider under successively looser criteria and registers this
 * object as its listener. stopTracking starts a second thread through the same run, which detaches
 * the listener. Provider state is cached by providerStateChanged, and locationUpdated publishes
 * coordinates only while that state is AVAILABLE, otherwise clearing the shared fix fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Gets location updates in a separate thread.
 */
public final class LocationTracker extends SessionTracker implements LocationListener, Runnable {
    /**
     * Held as Object and cast to LocationProvider where used; stays null until a provider is
     * found, which run checks before detaching.
     */
    private Object provider = null;
    /**
     * Cached provider state, seeded by startTracking and refreshed by providerStateChanged;
     * locationUpdated publishes only when it equals AVAILABLE.
     */
    private int state = -632576;
    private Location lastLocation;

    private NmeaTracker data;

    public Thread thread;

    /**
     * Chooses the job run performs: false acquires a provider, true detaches the listener.
     */
    private boolean stopRequested;


    /**
     * Provider lookup and the first getLocation call can block for a long time, so they run on the
     * new thread and the caller returns at once.
     */
    public LocationTracker(NmeaTracker data) {
        
        NmeaTracker.fixStatus = 0;
        this.data = data;
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops tracking in a separate thread, removing the location listener
     * from the provider.
     */
    public void stopTracking() {
        // The fix status is cleared immediately, while the provider is detached on a separate
        // thread that run handles with stopRequested set.
        NmeaTracker.fixStatus = 0;
        data = null;
        stopRequested = true;
        thread = new Thread(this);
        thread.start();
    }


    /**
     * Tries a strict Criteria, then a relaxed one, then null criteria (which accepts any
     * provider), and starts tracking with the first non-null result. A LocationException ends the
     * search and marks the session off. If every lookup returns null, the method ends without
     * registering a listener.
     */
    private void requestProvider() {

        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(50);
        criteria.setVerticalAccuracy(100);
        criteria.setPreferredResponseTime(0); // No response time required
        
        criteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT); // Don't care about power consumption
        criteria.setCostAllowed(false); // Don't allow paid data
        criteria.setSpeedAndCourseRequired(true);
        criteria.setAltitudeRequired(true);
        criteria.setAddressInfoRequired(true); 


        // Drops the accuracy and address requirements of the strict criteria, but still asks for
        // speed, course and altitude.
        Criteria relaxedCriteria = new Criteria();
        relaxedCriteria.setPreferredResponseTime(0); // No response time required
        relaxedCriteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT); // Don't care about power consumption
        relaxedCriteria.setCostAllowed(false); // Don't allow paid data
        relaxedCriteria.setSpeedAndCourseRequired(true);
        relaxedCriteria.setAltitudeRequired(true);


        try
        {
            provider = LocationProvider.getInstance(criteria);

            if(provider != null)
            {
                this.startTracking();
                return;
            }

            // if the previous did not work, try relaxed criteria

            provider = LocationProvider.getInstance(relaxedCriteria);

            if(provider != null)
            {
                this.startTracking();
                return;
            }

           // Still nope, then try a default

           provider = LocationProvider.getInstance(null);

           if(provider != null)
            {
                this.startTracking();
                return;
            }
            
        }catch(LocationException lex)
        {
            thread = null;
            ScreenManager.instance.updateSession(false);
        }
    }



    private void startTracking() {
        LocationProvider lp = (LocationProvider)provider;
        // Each -1 asks the provider for its default interval, timeout and maximum age.
        lp.setLocationListener(this, -1, -1, -1);
        this.data.resetState();
        NmeaTracker.fixStatus = 0;
        NmeaTracker.fixType = 1;
        try {
            // Blocks for up to 360 seconds for a first location; failure is ignored because the
            // listener delivers later fixes.
            lastLocation = lp.getLocation(360);
        } catch (Throwable e) {
        }
        // Seeds state so that locationUpdated can test for AVAILABLE before any state callback
        // arrives.
        providerStateChanged(lp, lp.getState());
    }

    public void locationUpdated(LocationProvider lp, Location location) {
        lastLocation = location;
        try {
            try {
                // The date and time fields come from the device clock at the moment of the update,
                // not from the fix.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTime(new Date());

                this.data.utcHour = (byte) cal.get(Calendar.HOUR_OF_DAY);
                this.data.utcMinute = (byte) cal.get(Calendar.MINUTE);
                this.data.utcSecond = (byte) cal.get(Calendar.SECOND);
                this.data.utcYear = (short) cal.get(Calendar.YEAR);
                this.data.utcMonth = (byte) (cal.get(Calendar.MONTH) + 1);
                this.data.utcDay = (byte) cal.get(Calendar.DAY_OF_MONTH);

            } catch (Throwable e) {
            }

            if (state == LocationProvider.AVAILABLE) {
                Coordinates lastKnownCoords = lastLocation.getQualifiedCoordinates();
                if (lastKnownCoords == null) {
                    return;
                }
                double lat = lastKnownCoords.getLatitude();
                double lon = lastKnownCoords.getLongitude();
                // A position within 0.0002 degrees of 0,0 on both axes is treated as no fix and
                // clears the shared state.
                if (Math.abs(lat) < 0.0002 && Math.abs(lon) < 0.0002) {
                    NmeaTracker.fixStatus = 0;
                    NmeaTracker.fixType = 1;
                    this.data.resetState();
                    return;
                }


                NmeaTracker.fixStatus = 5;
                NmeaTracker.fixType = 3;

                NmeaTracker.latitude = lat;
                NmeaTracker.longitude = lon;
                // A NaN altitude casts to 0.
                NmeaTracker.altitude = (int) lastKnownCoords.getAltitude();




                // Speed in km/h
                NmeaTracker.speed = (int)(lastLocation.getSpeed() * 36) / 10.0F;
                // getSpeed is in m/s; multiplying by 36, truncating and dividing by 10 gives km/h
                // with one decimal, e.g. 2.57 m/s gives 92 and then 9.2. At low speed the course
                // is noisy, so the previous heading is kept.
                if (NmeaTracker.speed > 3) { // Update heading only when speed is above 3 km/h
                    NmeaTracker.courseDegrees = lastLocation.getCourse();
                    NmeaTracker.courseInt = (int) NmeaTracker.courseDegrees;
                }

                // Walking the indices downward means a listener that removes itself at index i
                // does not shift the entries still to be visited.
                for (int i = ScreenManager.instance.fixListeners.size() - 1; i >= 0; i--) {
                    PositionListener listener = (PositionListener) ScreenManager.instance.fixListeners.elementAt(i);
                    System.currentTimeMillis();
                    listener.onPosition(
                            NmeaTracker.latitude, NmeaTracker.longitude, NmeaTracker.altitude
                    );
                }



                // Runs only after the shared latitude, longitude, altitude and speed have been
                // written, since these updates read them.
                this.data.updateMotion();
                NmeaTracker.updateStatistics();
                this.data.checkTrackTriggers();
                NmeaTracker.updateClimbRate();
            } else {
                // When the provider is not AVAILABLE, the fix is cleared and the method returns
                // before requesting a repaint.
                NmeaTracker.fixStatus = 0;
                NmeaTracker.fixType = 1;
                this.data.resetState();
                return;
            }
            NmeaTracker.requestRepaint();
        } catch (Throwable e) {
        }
    }

    public void providerStateChanged(LocationProvider lp, int newState) {
        // The newState argument is ignored; the state is read again from the provider.
        state = lp.getState();
    }

    public void run() {
        // The same Runnable serves both threads; stopTracking sets the flag before starting its
        // thread.
        if (stopRequested) {
            LocationProvider lp = (LocationProvider) provider;
            if (lp != null) {
                // Setting a null listener unregisters this tracker from the provider.
                lp.setLocationListener(null, -1, -1, -1);
            }
            thread = null;
        } else {
            requestProvider();
        }
    }



}
