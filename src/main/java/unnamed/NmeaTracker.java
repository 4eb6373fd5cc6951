/*
 * Reads NMEA sentences from a stream connection on a background thread, checks their checksums and
 * turns GGA, RMC, GSA and GSV sentences into shared static position, speed, course, fix and
 * statistics fields, plus per-instance satellite tables. run opens the connection and alternates
 * readSentences with pause; readSentences assembles complete lines in a buffer and passes each to
 * handleSentence, which dispatches by sentence type. handleGga smooths coordinates and altitude,
 * then drives track logging, listener calls and movement detection; handleRmc smooths speed and
 * course and feeds the distance and statistics updates. The constructor starts a Watchdog timer
 * task and an optional TrackWorker, and both are stopped when the reader thread ends. paint draws
 * a compass with the satellites in view, using the arrays the GSV and GSA handlers fill.
 */
package unnamed;

import app.MapMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NmeaTracker implements Runnable {

    /**
     * Used by Connector.open in run and again when readSentences reopens the connection after a
     * read error.
     */
    private String connUrl = Constants.EMPTY; //  currently opened connection url

    /**
     * When true, every smoothing window in handleGga and handleRmc shrinks to one sample, so each
     * new value passes through unaveraged.
     */
    public static boolean smoothingOff;

    public static boolean trackingEnabled = true; // false suspends track point logging

    /**
     * Smoothed over the speed history by handleRmc; its value also picks the window sizes of the
     * position, altitude and course averages.
     */
    public static float speed; // km/h
    // 0 - No GPS, 1 - GPS, 2 - DGPS (SBAS)
    public static int fixStatus;
    /**
     * Signed, since handleGga negates southern latitudes and western longitudes before averaging.
     */
    public static double latitude;   // smoothed NMEA latitude
    public static double longitude;  // smoothed NMEA longitude
    /**
     * Average of the GGA altitude samples, each truncated to an int before it is stored.
     */
    public static int altitude;

    // position of the last GGA fix
    private double prevLat;
    /**
     * Updated only after checkTrackTriggers has run, so during the triggers this pair still holds
     * the fix before the current one, which logTrackPoint(true) records.
     */
    private double prevLon;

    /**
     * Set by updateClimbRate from the altitude change divided by the elapsed time, truncated to an
     * int.
     */
    public static int climbRate; // in meters per second

    /**
     * Only recomputed while handleRmc sees enough speed, so it keeps the last course while
     * standing still.
     */
    public static float courseDegrees; // in degrees 0..359, 0 is north
    /**
     * Truncated, not rounded: 359.7 becomes 359.
     */
    public static int courseInt; // same, as integer

    // fix type reported by GSA (1 - none, 2 - 2D, 3 - 3D)
    public static int fixType;

    /**
     * Intermediate averages from handleGga, copied to latitude, longitude and altitude only after
     * all three have been computed.
     */
    private static double smoothedLat;
    private static double smoothedLon;
    private static int smoothedAlt;

    /**
     * The Position Dilution of Precision
     */
    public static float pdop;
    /**
     * The Horizontal Dilution of Precision
     */
    public static float hdop;
    /**
     * The Vertical Dilution of Precision
     */
    public static float vdop;

    /**
     * Returned by formatTime while hour, minute and second are all zero.
     */
    public static String DEFAULT_TIME = "00:00:00";

    /**
     * Filled by handleRmc after passing the fix time through calendar, which uses the default time
     * zone, so these hold the fix time in that zone.
     */
    public byte utcMinute, utcHour, utcSecond;
    /**
     * Cached result of formatTime with the three values it was built from; rebuilt only when the
     * time changes.
     */
    private String timeTemp;
    private byte timeTempMinute;
    private byte timeTempHour;
    private byte timeTempSecond;
    /**
     * Full four-digit year, because handleRmc adds 2000 to the two-digit NMEA year.
     */
    public short utcYear;
    public byte utcMonth;
    public byte utcDay;
    /**
     * Cached result of formatDate with the values it was built from.
     */
    private String dateTemp;
    private byte dateTempMonth;
    private byte dateTempDay;
    private short dateTempYear;

    /**
     * Filter/smoothing history arrays
     */
    private float[] speedHistory = {0, 0, 0};
    /**
     * Each history below works as a ring: the index points at the newest sample, the Filled flag
     * says the first sample has been copied into every slot, and the FullSize counter, capped at
     * the array length, limits the averaging window after resetState.
     */
    private int speedHistoryIndex;
    private boolean speedHistoryFilled;
    private byte speedHistoryFullSize;

    /**
     * Four slots, so the latitude and longitude windows hold at most four samples.
     */
    private float[] lats = {0, 0, 0, 0};
    private int latIndex;
    private boolean latHistoryFilled;
    private byte latHistoryFullSize;

    private float[] lons = {0, 0, 0, 0};
    private int lonIndex;
    private boolean lonHistoryFilled;
    private byte lonHistoryFullSize;

    /**
     * Five slots, used in full only below 6 km/h.
     */
    private int[] altHistory = {0, 0, 0, 0, 0};
    private int altHistoryIndex;
    private boolean altHistoryFilled;
    private byte altHistoryFullSize;

    /**
     * Three slots; the course window is three samples below 10 km/h and two above.
     */
    private float[] courseHistory = {0, 0, 0};
    private int courseHistoryIndex;
    private boolean courseHistoryFilled;
    private byte courseHistoryFullSize;

    /**
     * Statistical parameters
     */
    public static int minAltitude = 20000;
    /**
     * Start values lie outside real readings so the first updateStatistics call replaces both;
     * resetAltitudeRange restores them.
     */
    public static int maxAltitude = -1000;
    public static float maxClimb;
    public static float minClimb;
    /**
     * Both start at zero, so the minimum never rises above zero and the maximum never falls below
     * it.
     */
    public static float minAcceleration, maxAcceleration;
    public static float acceleration; // in m/(s*s)
    public static float maxSpeed;
    /**
     * Large start value so the first speed seen becomes the minimum.
     */
    public static float minSpeed = 5000;
    public static float averageSpeed;
    /**
     * Reassigned at the end of updateStatistics from the current time minus timeStarted.
     */
    public static long totalSeconds;

    /**
     * Static, so it is set once when the class loads and is shared by every tracker instance.
     */
    private static long timeStarted = System.currentTimeMillis();
    public static boolean statsUpdated; // stats were updated by a locationUpdated event
    // time of last distance increase
    private long lastDistanceTime;
    /**
     * Speed at the previous updateMotion call, used as v1 in accelerationFor.
     */
    private float lastSpeed;
    public static float distance; // since last reset

    /**
     * lastAlt and lastClimbMeasured form the climb-rate baseline; a zero time means none has been
     * taken since resetState.
     */
    private static int lastAlt;
    private static long lastClimbMeasured;
    /**
     * Set by stop; run checks it after each read and skips connectionLost when it is set.
     */
    public boolean stopped;
    public static boolean running;  // true if tracking thread is running
    /**
     * Earliest time at which requestRepaint will ask for the next repaint.
     */
    private static long lastRepaint;
    /**
     * Time of the last background route save; run sets it at start, so the first save comes no
     * earlier than ten minutes later.
     */
    private long lastLogTime;
    /**
     * Time of the last track point; run clears it, so the time-interval mode logs a point on the
     * first fix.
     */
    private long lastSignificantChange;

    /**
     * The distance, turn, stop and start triggers in checkTrackTriggers all measure against this
     * point.
     */
    private double tpLat; // lat and lon of last track point
    private double tpLon;
    /**
     * Course and speed at the last track point, compared by the turn, stop and start checks.
     */
    private float tpCourse;
    private float tpSpeed;
    /**
     * Milliseconds left until the next background save, as computed in logTrackPoint.
     */
    public long trackPointSavePostponed;

    /**
     * Each image is loaded on first use by getSatImage and then kept.
     */
    private Image satGrayImg;
    private Image satGreenImg;
    private Image satRedImg;
    /**
     * Static flag that makes the found and lost sounds play once per change of fix state.
     */
    private static boolean satelliteFound = false;

    /**
     * Created by the constructor when both settings allow it; checkTrackTriggers writes
     * remainingMeters into it and run asks it to stop when reading ends.
     */
    public TrackWorker trackWorker;
    /**
     * Closed and cleared by stop.
     */
    public SessionTracker session;
    /**
     * Timer task watching the data stream.
     */
    private Watchdog watchdog;
    /**
     * Set once a GSA sentence parses; until then the GSA fix type is ignored by handleGga and
     * getSatImage.
     */
    private boolean hasGsa;
    /**
     * Number of leading slots in the sat* arrays that paint draws; handleGsv sets it.
     */
    public int maxSatelliteCount; // set by locationUpdated

    // -1 - unused
    public int[] usedSatIds = new int[20];
    /**
     * satIds, satAzimuths, satElevations and satSnrs are parallel arrays indexed by a satellite's
     * position within the current GSV cycle, up to 20 satellites.
     */
    public int[] satIds = new int[20];
    public int[] satAzimuths = new int[20];
    public int[] satElevations = new int[20];
    public int[] satSnrs = new int[20];
    /**
     * Next free slot in the sat* arrays; reset to zero by the first GSV sentence of each cycle.
     */
    private int satSentenceCounter;
    /**
     * Both calendars are created in run before any sentence is read.
     */
    private Calendar utcCalendar;
    private Calendar calendar;

    /**
     * Set to null by closeStreams, which makes readSentences open it again.
     */
    private StreamConnection connection;
    /**
     * NMEA log file opened at most once per tracker while Settings.logNmea is on.
     */
    private StreamConnection logConnection;
    private OutputStream logStream;
    private OutputStream commandStream;
    /**
     * Set before the open is attempted, so a failed open is not retried on every read.
     */
    public boolean logStarted;
    /**
     * One read takes at most 500 bytes, half of lineBuf, so after a dropped line the copy always
     * fits.
     */
    private byte[] readBuf = new byte[500]; // string read buffer
    /**
     * Holds a partial line between reads; lineBufLength counts its valid bytes from index 0.
     */
    private byte[] lineBuf = new byte[1000];
    private int lineBufLength;
    /**
     * Static and refreshed by every RMC sentence, whether or not it carries a valid fix.
     */
    public static long lastSentenceT = System.currentTimeMillis();
    /**
     * Start time of the latest readSentences call; pause measures its delay from here.
     */
    private long lastPollT = System.currentTimeMillis();


    /**
     * Reader thread; run notifies waiters on it when reading ends and then clears it.
     */
    private Thread thr;
    /**
     * 2 after a successful open in run, 0 when the open failed; run reads only while it is 2.
     */
    private byte connState;
    /**
     * Counts consecutive failures; cleared after a successful open and after every read that
     * returns data.
     */
    private int retry;
    /**
     * Stream to read the NMEA sentences.
     */
    public DataInputStream is;

    // stuff for filtering out false movement messages
    private double[] ringLat = new double[8];
    /**
     * Last eight accepted positions from recordFix, written round-robin at nextRing.
     */
    private double[] ringLon = new double[8];
    private int nextRing;
    /**
     * The position accepted before the last one, used by recordFix to reject points that jump back
     * and forth.
     */
    private double prevRecordedLat;
    private double prevRecordedLon;
    /**
     * recordFix decrements it for each accepted position and computes moving only once it is below
     * zero; resetState and speeds above 13 km/h set it to 12.
     */
    private int ringCounter = 9;  // number of points before we can calculate our movedInDirection
    /**
     * The device is currently moving
     */
    public static boolean moving;
    // where are we moving towards
    public static double movingDirection;


    /**
     * Format UTC time of NMEA fix to string
     *
     * @return
     */
    public final String formatTime() {
        // All-zero fields give DEFAULT_TIME without touching the cache.
        if (utcMinute == 0 && utcHour == 0 && utcSecond == 0) {
            return DEFAULT_TIME;
        } else {
            // Reuses the cached string while the three fields match; hour 9, minute 5, second 3
            // builds "09:05:03".
            if (utcMinute == timeTempMinute && utcHour == timeTempHour
                    && utcSecond == timeTempSecond) {
                return timeTemp;
            } else {
                timeTempMinute = utcMinute;
                timeTempHour = utcHour;
                timeTempSecond = utcSecond;

                timeTemp = new StringBuffer().append(Constants.twoDigits(timeTempHour)).append( ':' ).append(
                        Constants.twoDigits(timeTempMinute)).append( ':' ).append(
                        Constants.twoDigits(timeTempSecond)).toString();
                return timeTemp;
            }
        }
    }

    /**
     * Format UTC date of NMEA fix to string
     *
     * @return
     */
    public final String formatDate() {
        // An all-zero date gives the empty string, so callers show nothing until RMC supplies a
        // date.
        if (utcYear == 0 && utcMonth == 0 && utcDay == 0) {
            return Constants.EMPTY;
        } else {
            if (utcYear == dateTempYear && utcMonth == dateTempMonth
                    && utcDay == dateTempDay) {
                return dateTemp;
            } else {
                dateTempYear = utcYear;
                dateTempMonth = utcMonth;
                dateTempDay = utcDay;

                // Year printed unpadded, month and day padded to two digits, joined with '-'.
                dateTemp = new StringBuffer().append(Constants.intToString(dateTempYear)).append(
                        '-' ).append(Constants.twoDigits(dateTempMonth)).append(
                        '-' ).append(Constants.twoDigits(dateTempDay)).toString();

                return dateTemp;
            }
        }
    }

    /**
     * Reset the statistics
     */
    public static void resetAltitudeRange() {
        minAltitude = 20000;
        maxAltitude = -1000;

        // statsUpdated stays false until updateStatistics runs again.
        statsUpdated = false;
    }

    public static void resetClimbRange() {
        maxClimb = minClimb = 0;
        statsUpdated = false;
    }

    public static void resetAccelerationRange() {
        maxAcceleration = minAcceleration = 0;
        statsUpdated = false;
    }

    public static void resetSpeedRange() {
        minSpeed = 5000;
        maxSpeed = 0;
        statsUpdated = false;
    }


    /**
     * Updates some statistics that need to be calculated with
     * each incoming sentence of GPS data. Called by updateMotion().
     */
    public static final void updateStatistics() {
        // Each min/max pair compares the current static values, so the ranges only see values
        // present at the moments this method is called.
        if (altitude < minAltitude) {
            minAltitude = altitude;
        }
        if (altitude > maxAltitude) {
            maxAltitude = altitude;
        }
        if (climbRate < minClimb) {
            minClimb = climbRate;
        }
        if (climbRate > maxClimb) {
            maxClimb = climbRate;
        }
        if (speed < minSpeed) {
            minSpeed = speed;
        }
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        if (acceleration < minAcceleration) {
            minAcceleration = acceleration;
        }
        if (acceleration > maxAcceleration) {
            maxAcceleration = acceleration;
        }
        // The division uses the totalSeconds value left by the previous call, since it is
        // refreshed only after this point.
        if (totalSeconds > 10) { // does not show much sense in dividing a smaller value
            averageSpeed = Constants.round(distance * 3600d / totalSeconds);
        } else {
            averageSpeed = 0;
        }
        totalSeconds = System.currentTimeMillis() - timeStarted;
        statsUpdated = true;
    }


    private static float distanceDelta(long timeDiffMillis) {
        // Speed in km/h times milliseconds divided by 3600 gives meters: 36 km/h over 1000 ms adds
        // 10.
        return speed * (1f / 3600) * timeDiffMillis;
    }

    private float accelerationFor(long timeDiffMillis) {
        //a = (v2 - v1) / t
        return (speed - lastSpeed) * 277.77777f / timeDiffMillis;
    }

    /**
     * Updates the accumulated distance, acceleration and time spent.
     */
    public final void updateMotion() {
        // Called by handleRmc after each RMC sentence; the interval runs from the previous call.
        long now = System.currentTimeMillis();
        long timeDiffMillis = now - lastDistanceTime;

        // don't add to distance if speed is too small - otherwise even a resting GPS
        // will show some small increase in distance in tracklogs (due to position errors).
        // also, don't add anything on the first measurement after a period of inactivity
        if (fixStatus > 0 && speed > 3 &&
                lastDistanceTime > 0) {
            float distanceTraveled = distanceDelta(timeDiffMillis);
            Settings.distance += distanceTraveled;
            distance += distanceTraveled;

            acceleration = Constants.round(accelerationFor(timeDiffMillis));
            updateStatistics();

        }


        // The baseline moves forward even when nothing was added, so a slow stretch is never
        // counted later as one long interval.
        lastDistanceTime = now;

        lastSpeed = speed;
    }

    public final void resetState() {
        // Called when handleGga sees the fix lost. Clearing the Filled flags makes the next sample
        // refill its whole ring, and zeroing FullSize shrinks the averaging windows until new
        // samples arrive.
        ringCounter = 12;
        moving = false;
        lastDistanceTime = 0;
        lastClimbMeasured = 0;


        speedHistoryFilled = false;
        speedHistoryFullSize = 0;
        latHistoryFilled = false;
        latHistoryFullSize = 0;
        courseHistoryFilled = false;
        courseHistoryFullSize = 0;
        lonHistoryFilled = false;
        lonHistoryFullSize = 0;
        altHistoryFilled = false;
        altHistoryFullSize = 0;
    }

    public static void updateClimbRate() {
        // The first call after resetState only stores the baseline.
        if (lastClimbMeasured > 0) {
            long now = System.currentTimeMillis();
            long timeDiff = (now - lastClimbMeasured);
            // Altitude rising from 100 to 106 over 2000 ms gives 6 / 2.0 = 3.
            climbRate = (int) ((altitude - lastAlt) / (timeDiff * 0.001f));
        }
        lastAlt = altitude;
        lastClimbMeasured = System.currentTimeMillis();
    }


    public final void stop() {
        // The reader loop sees stopped only after its current read and pause, so the thread ends
        // shortly after this returns.
        stopped = true;
        // cancel watching the satellite sentences data flow
        if (watchdog != null) {
            watchdog.cancel();
        }
        if (session != null) {
            session.close();
            running = false;
        }
        session = null;
    }

    public static void requestRepaint() {
        // repaint at most every 400 ms
        if (lastRepaint < System.currentTimeMillis()) {
            lastRepaint = System.currentTimeMillis() + 400;
            ((Canvas) ScreenManager.instance).repaint();
        }
    }

    private void logTrackPoint(boolean keepTimestamp) {
        // Restarts the time-interval trigger and makes this point the reference for the distance,
        // turn, stop and start checks.
        lastSignificantChange = System.currentTimeMillis();
        tpLat = latitude;
        tpLon = longitude;
        tpCourse = courseDegrees;
        tpSpeed = speed;

        Waypoint tp;
        // With keepTimestamp, the point takes the previous fix's position but the current time, so
        // a turn is recorded where it began.
        if (keepTimestamp && lastSignificantChange > 0 && latHistoryFilled &&
                lonHistoryFilled) {
            tp = new Waypoint(this.prevLat, this.prevLon, altitude,
                    lastSignificantChange);
        } else {
            tp = new Waypoint(latitude, longitude, altitude,
                    lastSignificantChange);
        }
        tp.speed = speed;
        ScreenManager.instance.activeRoute.addPoint(tp);

        // save the track in the background at most every 10 minutes
        trackPointSavePostponed = lastLogTime - System.currentTimeMillis() +
                600000;
        if (trackPointSavePostponed <= 0) {
            lastLogTime = System.currentTimeMillis();
            trackPointSavePostponed = lastLogTime - System.currentTimeMillis() +
                    600000;
            // The route is saved on a new thread so the reader thread is not blocked by storage.
            new Thread(ScreenManager.instance.activeRoute).start();
        }
        MapMidlet.playGPSAddTrackPoint();
    }

    /**
     * Computes if a Waypoint should be written.
     *
     * @return
     */
    private final boolean shouldLogPoint(double distance, double courseChange, double distanceLimit, double minAngle, double speedLimit) {
        // distance is in the units of RecordSource.distance, km going by the 3 m = 0.003 comments. Speed
        // is in km/h. E.g. above 80 km/h and 0.3 distance a point is logged only if the course
        // changed more than 12 degrees.
        if (distance > distanceLimit && speed > speedLimit) {
            // Only reached when both the distance and speed limits are exceeded; the point is
            // logged only if the course change is also larger than minAngle.
            if (courseChange > minAngle) {
                logTrackPoint(true);
            }
            // Returning false ends the tier chain in checkTrackTriggers, logged or not.
            return false;  // don't continue further logging
        }
        return true;
    }

    /**
     * Perform all actions that need to be performed with each incoming
     * position: notifies listeners, updates the route and logs track points.
     */
    public final void checkTrackTriggers() {
        // Position listeners get the smoothed position on every fix, before any of the track
        // checks below.
        if (ScreenManager.instance.positionListeners.size() != 0) {
            // Iterating from the end keeps the loop valid if a listener removes itself from the
            // vector.
            for (int i = ScreenManager.instance.positionListeners.size() - 1; i >= 0; i--) {
                PositionListener ptl = (PositionListener) ScreenManager.instance.positionListeners.elementAt(i);
                System.currentTimeMillis();
                ptl.onPosition(latitude, longitude, altitude);
            }
        }

        RecordSource target;
        if ((target = ScreenManager.instance.activeTarget) != null) {
            if (Settings.navigationActive) {
                target.update();
            }
            if (trackWorker != null) {
                // distanceTo returns kilometers, converted to whole meters for the worker.
                trackWorker.remainingMeters = (int) (target.distanceTo(latitude, longitude) * 1000.0);
            }
        }

        // add track point if
        // 1) time elapsed since last trackpoint longer than the interval setting
        // 2) distance between gps position and trackpoint greater than a setting
        // 3) direction or speed changed significantly
        if (!trackingEnabled) {
            return;
        }
        if (ScreenManager.instance.activeRoute == null) {
            return;
        }
        // Bit 1 of trackLogMode enables logging by time; it is checked first and ends the method
        // when it logs.
        if ((Settings.trackLogMode & 1) == 1 &&
                lastSignificantChange + Settings.trackInterval <= System.currentTimeMillis()) {
            logTrackPoint(false);
            return;
        }
        // log by distance
        double distance = RecordSource.distance(tpLat, tpLon, latitude, longitude);
        // Bit 2 enables logging by distance from the last track point, in the same kilometer units
        // as Settings.trackDistance.
        if ((Settings.trackLogMode & 2) == 2 && distance >= (Settings.trackDistance)) {
            logTrackPoint(false);
            return;
        }
        // Folds the difference into 0..180 degrees: courses 350 and 10 give 340, folded to 20.
        double courseChange = Math.abs(this.courseDegrees - tpCourse);
        if (courseChange > 180) {
            courseChange = 360 - courseChange;
        }
        // log on stops, starts and turns
        if (Settings.logOnTurns) {
            // Stops and starts are checked before the speed tiers, which run from fastest to
            // slowest. At 60 km/h, 0.15 km from the last point and a 14° turn, the 80 km/h tier is
            // skipped, the 50 km/h tier matches on distance and speed, 14° does not exceed 15°,
            // and the chain ends with nothing logged.
            if (!shouldLogStop(distance)) {
                return;
            }
            if (!shouldLogStart()) {
                return;
            }
            if (!shouldLogPoint(distance, courseChange, 0.3, 12, 80)) {
                return;
            }
            if (!shouldLogPoint(distance, courseChange, 0.1, 15, 50)) {
                return;
            }
            if (!shouldLogPoint(distance, courseChange, 0.04, 20, 20)) {
                return;
            }
            if (!shouldLogPoint(distance, courseChange, 0.03, 30, 12)) {
                return;
            }
            if (!shouldLogPoint(distance, courseChange, 0.02, 50, 5)) {
                return;
            }
        }
    }

    /**
     * Figures out, if a Waypoint should be written, when the user has slowed down.
     *
     * @param distance
     * @return
     */
    private boolean shouldLogStop(double distance) {
        // if user stopped, make sure we get the next track point soon
        if (distance > 0.02 && speed < 1 && tpSpeed > 5) {
            // E.g. 6 km/h at the last point, 0.5 km/h now and 25 m away logs a point and ends the
            // checks.
            logTrackPoint(false);
            return false;

        }
        return true;
    }

    /**
     * Figures out, if a Waypoint should be written when the user has started moving.
     *
     * @return
     */
    private boolean shouldLogStart() {
        // Logs when speed rises above 5 km/h after a point taken below 1 km/h.
        if (speed > 5 && tpSpeed < 1) {
            logTrackPoint(false);
            return false;
        }
        return true;
    }

    /**
     * Picks one of three images: no fix, a fix reported by GSA as below 3D, or any other fix. If
     * an image fails to load, its field stays null and null is returned.
     */
    public final Image getSatImage() {
        Image result;
        if (fixStatus > 0) {
            // Without GSA, any fix gets the second image, since fixType is not checked.
            if (fixType < 3 && hasGsa) {
                if (satRedImg == null) {
                    try {
                        satRedImg = Image.createImage("/img/sat2.png");
                    } catch (IOException e) {
                    }
                }
                result = satRedImg;
            } else {
                if (satGreenImg == null) {
                    try {
                        satGreenImg = Image.createImage("/img/sat.png");
                    } catch (IOException e) {
                    }
                }
                result = satGreenImg;
            }
        } else {
            // "No fix"
            if (satGrayImg == null) {
                try {
                    satGrayImg = Image.createImage("/img/sat0.png");
                } catch (IOException e) {
                }
            }
            result = satGrayImg;
        }
        return result;
    }

    /**
     * Plays the lost sound only on the change from found to lost.
     */
    private static void onSatLost() {
        if (!satelliteFound) return;
        satelliteFound = false;
        MapMidlet.playSatLostSound();
    }

    /**
     * @return true to skip the current sentence
     */
    private static boolean onSatFound() {
        // Returns true only on the change from lost to found, which makes handleGga drop that
        // first sentence after the sound.
        if (!satelliteFound) {
            satelliteFound = true;
            MapMidlet.playSatFoundSound();
            return true;
        }
        return false;
    }

    /**
     * With startSeparateThread false, only the URL is stored: no thread, watchdog or worker is
     * started.
     */
    public NmeaTracker(String connUrl, boolean startSeparateThread) {
        this.connUrl = connUrl;

        if (startSeparateThread) {
            thr = new Thread(this);

            if (watchdog != null) {
                watchdog.cancel();
            }
            watchdog = new Watchdog(this);
            // The watchdog first runs 15 seconds after start and then every 7 seconds.
            MapMidlet.mm.timer.scheduleAtFixedRate(watchdog,
                    15000, 7000);
            if (Settings.trackWorkerAllowed && Settings.trackWorkerEnabled) {
                trackWorker = new TrackWorker();
                trackWorker.setPriority(Thread.MIN_PRIORITY + 1);
                trackWorker.start();
            }
            // The reader starts last, so the cleanup when it ends finds the watchdog and worker.
            thr.start();
        }
    }

    /*****************************************************
     *              NMEA sentence parser start
     *****************************************************/

    private static int parseTwoDigit(byte[] buf, byte startAt) {
        // No field check is made: "093015" read from index 0 gives 9, from index 2 gives 30.
        return (buf[startAt] - '0') * 10 + (buf[startAt + 1] - '0');
    }

    /**
     * Parses an unsigned integer field. Returns -1 if the field is empty.
     *
     * @param startAt
     */
    private static int parseInt(byte[] buf, byte startAt) {

        // An empty field, followed at once by ',' or '*', returns -1, which callers use to end a
        // list.
        if (buf[startAt] == ',' || buf[startAt] == '*') {
            return -1;
        }

        int sum = 0;

        // Digits are summed until ',', '.' or '*', so "12.5," gives 12.
        while (buf[startAt] != ',' && buf[startAt] != '.' &&
                buf[startAt] != '*') {
            sum *= 10;
            sum += (buf[startAt] - '0');
            startAt++;
        }

        return sum;
    }

    /**
     * Plain byte read; callers compare it to hemisphere and status letters.
     */
    private static int charAt(byte[] buf, byte startAt) {
        return buf[startAt];
    }

    /**
     * Parses a float value with at most one decimal out of NMEA string,
     * starting from string index startAt.
     *
     * @param startAt
     */
    private static float parseFloat(byte[] buf, byte startAt) {

        // Reads the integer part and at most one decimal: "-5.27," gives -5.2.
        boolean negative = false;
        if (buf[startAt] == '-') {
            negative = true;
            startAt++;
        }

        float sum = buf[startAt] - '0';
        startAt++;

        while (buf[startAt] != ',' && buf[startAt] != '.') {
            sum = sum * 10 + (buf[startAt] - '0');
            startAt++;
        }

        // Only the first digit after the point is added; any further digits are ignored.
        if (buf[startAt] == '.' && buf[startAt] != ',' &&
                buf[startAt] != '*') {
            sum += (buf[(byte) (startAt + 1)] - '0') * 0.1f;
        }

        return negative ? -sum : sum;
    }

    /**
     * Takes the DDMM.MMMM latitude form (as present in NMEA sentences) and
     * converts it to degrees.
     *
     * @param startAt
     * @return
     */
    private static float parseLatitude(byte[] buf, byte startAt) {

        // An empty field returns 0, which handleGga treats as no position.
        if (buf[startAt] == ',') {
            return 0;
        }

        // "4807.0380" gives 48 degrees and 7.038 minutes (index +4 is the point and is skipped),
        // so 48 + 7.038 / 60 ≈ 48.1173.
        float degrees = ((float) (buf[startAt] - '0')) * 10 + (buf[(byte) (startAt + 1)] - '0');
        float minutes = ((float) (buf[(byte) (startAt + 2)] - '0')) * 10 + (buf[(byte) (startAt + 3)] - '0') +
                (buf[(byte) (startAt + 5)] - '0') * 0.1f +
                (buf[(byte) (startAt + 6)] - '0') * 0.01f +
                (buf[(byte) (startAt + 7)] - '0') * 0.001f +
                (buf[(byte) (startAt + 8)] - '0') * 0.0001f;

        return degrees + minutes * (1f / 60);
    }

    /**
     * Takes the DDDMM.MMMM longitude form and converts it to degrees.
     */
    private static float parseLongitude(byte[] buf, byte startAt) {

        if (buf[startAt] == ',') {
            return 0;
        }

        // Three degree digits: "01131.0000" gives 11 + 31 / 60 ≈ 11.5167.
        float degrees = (((float) (buf[startAt] - '0')) * 10 + (buf[(byte) (startAt + 1)] - '0')) * 10 +
                (buf[(byte) (startAt + 2)] - '0');
        float minutes = ((float) (buf[(byte) (startAt + 3)] - '0')) * 10 + (buf[(byte) (startAt + 4)] - '0') +
                (buf[(byte) (startAt + 6)] - '0') * 0.1f +
                (buf[(byte) (startAt + 7)] - '0') * 0.01f +
                (buf[(byte) (startAt + 8)] - '0') * 0.001f +
                (buf[(byte) (startAt + 9)] - '0') * 0.0001f;

        return degrees + minutes * (1f / 60);
    }

    /**
     * Returns the index just after the fieldNumber-th comma, so field 1 starts after the first comma.
     * Returns -1 if the line ends first.
     */
    private static byte findField(byte[] buf, final byte fieldNumber) {
        // Scans from the start of the buffer and stops at the first '\n', so only the first line
        // in lineBuf is searched even when more data follows.
        byte currField = 0;

        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == ',') {
                currField++;
                if (currField == fieldNumber) {
                    return (byte) (i + 1);
                }
            } else if (buf[i] == '\n') {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Checks the correctness of NMEA sentence. This is done by comparing the
     * checksum provided with the sentence and the one we compute on the fly
     * while reading it.
     *
     * @return true if sentence is valid
     */

    private static boolean verifyChecksum(byte[] nmeaSentence) {
        // XORs every byte after the leading '$' up to '*', then compares the result with the two
        // hex digits that follow '*'.
        byte checksum = 0;
        int checksumIndex = 0;

        // Starting at 1 leaves the '$' out of the checksum.
        for (int characterWithin = 1; characterWithin < nmeaSentence.length; characterWithin++) {
            if (nmeaSentence[characterWithin] == '*') {
                checksumIndex = characterWithin + 1;
                break;
            }

            checksum ^= nmeaSentence[characterWithin];
        }

        // The two characters after '*' form the high and low nibble; a computed XOR of 0x4A
        // matches only "4A".
        int givenChecksum = (HexUtil.hexValue((char) nmeaSentence[
                checksumIndex]) << 4) +
                HexUtil
                        .hexValue((char) nmeaSentence[checksumIndex + 1]);

        if ((givenChecksum ^ checksum) == 0) {
            return true;
        }

        return false;
    }

    private void handleGga(byte[] sentence) {
        try {
            // GGA field 6 is the fix quality, 2 and 3 the latitude and hemisphere, 4 and 5 the
            // longitude and hemisphere, and 9 the altitude.
            int status = parseInt(sentence, findField(sentence, (byte) 6));
            // A zero quality, or a GSA fix type below 2 once GSA has been seen, counts as no fix:
            // histories are reset and the lost sound may play.
            if (status == 0 || (fixType < 2 && hasGsa)) {
                // loss of fix
                fixStatus = 0;
                resetState();
                onSatLost();
                return;
            }
            // The first fix after a loss is skipped, so its position is not used.
            if (onSatFound()) {
                return;
            }

            float latF = parseLatitude(sentence, findField(sentence, (byte) 2));
            float lonF = parseLongitude(sentence, findField(sentence, (byte) 4));
            // An empty coordinate field parses as 0 and the sentence is dropped.
            if (latF == 0 || lonF == 0) {
                return;
            }

            if (charAt(sentence, findField(sentence, (byte) 3)) == 'S') {
                latF = -latF;
            }
            // signed coordinates for smoothing
            latIndex = (latIndex == lats.length - 1) ? 0 : latIndex + 1;
            // The index advances before the write, so latIndex always points at the newest sample.
            lats[latIndex] = latF;

            // The first sample after a reset fills every slot, so the average does not mix in
            // positions from before the loss.
            if (!latHistoryFilled) {
                latHistoryFilled = true;

                for (int i = lats.length - 1; i >= 0; i--) {
                    lats[i] = latF;
                }
            }

            if (latHistoryFullSize < lats.length) {
                latHistoryFullSize++;
            }

            // Fewer samples at higher speed: 8 km/h averages three, 30 km/h uses only the newest
            // one.
            int hSize = (speed < 6 ? 4 : (speed < 10 ? 3 : (speed < 25 ? 2 :
                    1)));
            byte filteredHistory = (byte) hSize;
            if (hSize > latHistoryFullSize) { // only with slow refresh rates
                filteredHistory = latHistoryFullSize;
            }

            if (smoothingOff) {
                filteredHistory = 1;
            }

            float latAgg = 0;
            byte i = filteredHistory;
            int x = latIndex;

            // Walks backward from the newest sample, wrapping from 0 to the last slot; with a
            // window of 3 at latIndex 1 it reads slots 1, 0 and 3.
            do {
                latAgg += lats[x];
                x = (x == 0 ? lats.length :
                        x) - 1;
            } while (--i > 0);

            latAgg /= filteredHistory;
            smoothedLat = latAgg;


            // The longitude ring works the same way as the latitude ring above, with its own index
            // and counters.
            if (charAt(sentence, findField(sentence, (byte) 5)) == 'W') {
                lonF = -lonF;
            }

            lonIndex = (lonIndex == lons.length - 1) ? 0 : lonIndex + 1;
            lons[lonIndex] = lonF;

            if (!lonHistoryFilled) {
                lonHistoryFilled = true;

                for (int k = lons.length - 1; k >= 0; k--) {
                    lons[k] = lonF;
                }
            }

            if (lonHistoryFullSize < lons.length) {
                lonHistoryFullSize++;
            }

            hSize = (speed < 6 ? 4 : (speed < 10 ? 3 : (speed < 25 ? 2 : 1)));
            filteredHistory = (byte) hSize;
            if (hSize > lonHistoryFullSize) { // only with slow refresh rates
                filteredHistory = lonHistoryFullSize;
            }

            if (smoothingOff) {
                filteredHistory = 1;
            }

            float lonAgg = 0;
            i = filteredHistory;
            x = lonIndex;

            do {
                lonAgg += lons[x];
                x = (x == 0 ? lons.length :
                        x) - 1;
            } while (--i > 0);

            lonAgg /= filteredHistory;
            smoothedLon = lonAgg;


            // altitude
            altHistoryIndex = (altHistoryIndex == altHistory.length - 1 ? 0 :
                    altHistoryIndex + 1);

            // Altitude is truncated to an int before it enters the ring.
            int altInt = (int) parseFloat(sentence, findField(sentence, (byte) 9));
            altHistory[altHistoryIndex] = altInt;

            if (!altHistoryFilled) {
                altHistoryFilled = true;

                for (int k = altHistory.length - 1; k >= 0; k--) {
                    altHistory[k] = altInt;
                }
            }

            // count of samples that have filled the altHistory
            if (altHistoryFullSize < altHistory.length) {
                altHistoryFullSize++;
            }

            // Below 6 km/h altitude uses all five slots, one more than the position windows.
            hSize = (speed < 6 ? 5 : (speed < 10 ? 3 : (speed < 25 ? 2 : 1)));
            byte filteredAltHistory = (byte) hSize;
            if (hSize > altHistoryFullSize) { // only with slow refresh rates
                filteredAltHistory = altHistoryFullSize;
            }

            if (smoothingOff) {
                filteredAltHistory = 1;
            }

            float altAgg = 0;
            i = filteredAltHistory;
            x = altHistoryIndex;

            do {
                altAgg += altHistory[x];
                x = (x == 0 ? altHistory.length :
                        x) - 1;
            } while (--i > 0);

            smoothedAlt = (int) (altAgg / filteredAltHistory);

            // The three shared values are published together, after all averages are done.
            altitude = smoothedAlt;
            latitude = smoothedLat;
            longitude = smoothedLon;


            // perform all actions - for example, logging and updating the map - that are required
            // after a new position has arrived
            checkTrackTriggers();

            // Climb rate and the previous-fix pair are updated after the triggers, so
            // logTrackPoint(true) still sees the fix before this one.
            updateClimbRate();
            prevLat = latitude;
            this.prevLon = longitude;

            // fixStatus takes this sentence's quality only here, so during the triggers above it
            // still holds the previous value.
            fixStatus = status;

            // Fix listeners get the raw, unsmoothed coordinates and altitude of this sentence,
            // unlike the position listeners.
            int listenerIndex = ScreenManager.instance.fixListeners.size() - 1;
            for (; listenerIndex >= 0; listenerIndex--) {
                PositionListener ptl =
                        (PositionListener) ScreenManager.instance.fixListeners.
                                elementAt(listenerIndex);
                System.currentTimeMillis();
                ptl.onPosition(latF,
                        lonF, altInt);
            }

            // Movement detection also runs on raw coordinates and compares them with the smoothed
            // shared position.
            recordFix(latF, lonF);

            requestRepaint();
        } catch (Exception e) {
            // Any parse failure in the sentence is treated as no fix.
            fixStatus = 0;
        }
    }

    private void handleRmc(byte[] sentence) {
        // Set for every RMC before parsing, including those with a void status.
        lastSentenceT = System.currentTimeMillis();

        try {

            // RMC field 2 is the status; speed and course are only used when it is 'A'.
            if (charAt(sentence, findField(sentence, (byte) 2)) == 'A') {
                // speed over ground, knots to km/h
                float speedFloat = parseFloat(sentence, findField(sentence, (byte) 7)) * 1.852f;

                // The speed ring follows the same pattern as the position rings, with three slots.
                speedHistoryIndex = (speedHistoryIndex == speedHistory.length - 1 ? 0 : speedHistoryIndex + 1);
                speedHistory[speedHistoryIndex] = speedFloat;

                if (!speedHistoryFilled) {
                    for (int k = speedHistory.length - 1; k >= 0; k--) {
                        speedHistory[k] = speedFloat;
                    }
                    speedHistoryFilled = true;
                }

                // count of samples that have filled the history
                if (speedHistoryFullSize < speedHistory.length) {
                    speedHistoryFullSize++;
                }

                // The window is chosen from the previous smoothed speed, before it is replaced
                // below.
                int hSize = (speed < 10 ? 3 : (speed < 25 ? 2 : 1));
                byte filteredSpeedHistory = (byte) hSize;
                if (hSize > speedHistoryFullSize) { // only with slow refresh rates
                    filteredSpeedHistory = speedHistoryFullSize;
                }

                if (smoothingOff) {
                    filteredSpeedHistory = 1;
                }

                float speedAgg = 0;
                byte i = filteredSpeedHistory;
                int x = speedHistoryIndex;

                do {
                    speedAgg += speedHistory[x];
                    x = (x == 0 ? speedHistory.length :
                            x) - 1;
                } while (--i > 0);

                speedAgg /= filteredSpeedHistory;
                speed = speedAgg;

                // Above 13 km/h the movement countdown in recordFix restarts at 12.
                if (speed > 13) {
                    ringCounter = 12;
                }

                // only average course over certain minimum speed to avoid displaying
                // wierd numbers
                if (speedFloat > 2 && speed > 3) {
                    // RMC field 8 is the course over ground in degrees.
                    float rawCourse = parseFloat(sentence, findField(sentence, (byte) 8));

                    courseHistoryIndex = (courseHistoryIndex ==
                            courseHistory.length - 1 ? 0 :
                            courseHistoryIndex + 1);
                    courseHistory[courseHistoryIndex] = rawCourse;

                    if (!courseHistoryFilled) {
                        for (int k = courseHistory.length - 1; k >= 0; k--) {
                            courseHistory[k] = rawCourse;
                        }
                        courseHistoryFilled = true;
                    }

                    // count of samples that have filled the history
                    if (courseHistoryFullSize < courseHistory.length) {
                        courseHistoryFullSize++;
                    }

                    // average of three samples below 10 km/h, else of two
                    hSize = (speed < 10 ? 3 : 2);
                    byte filteredCourseHistory = (byte) hSize;
                    if (hSize > courseHistoryFullSize) { // only with slow refresh rates
                        filteredCourseHistory = courseHistoryFullSize;
                    }

                    if (smoothingOff) {
                        filteredCourseHistory = 1;
                    }

                    // average the course as a sum of unit vectors
                    i = filteredCourseHistory;
                    x = courseHistoryIndex;

                    // Averaging unit vectors handles the wrap at north: 350° and 10° sum to a
                    // vector pointing at 0°, where a plain average would give 180°.
                    float cosSum = (float) Math.cos(courseHistory[x] * 0.017453292519943295);
                    float sinSum = (float) Math.sin(courseHistory[x] * 0.017453292519943295);

                    while (--i > 0) {
                        x = (x == 0 ? courseHistory.length :
                                x) - 1;
                        cosSum += (float) Math.cos(courseHistory[x] *
                                0.017453292519943295);
                        sinSum += (float) Math.sin(courseHistory[x] *
                                0.017453292519943295);
                    }

                    try {
                        // atan2 yields -180..180 degrees; negative results are shifted into
                        // 0..360.
                        courseDegrees = (float) (Constants.atan2(sinSum, cosSum) * 57.29577951308232d);
                        if (courseDegrees < 0) {
                            courseDegrees = 360 + courseDegrees;
                        }
                    } catch (Throwable e) {
                        // If atan2 fails, the newest raw course is used unaveraged.
                        courseDegrees = courseHistory[courseHistoryIndex];
                    }

                    courseInt = ((int) (courseDegrees));
                }
            }

            /* time */
            try {
                // RMC field 1 holds hhmmss and field 9 ddmmyy; each pair is read with
                // parseTwoDigit.
                byte pos = findField(sentence, (byte) 1);
                utcCalendar.set(Calendar.HOUR_OF_DAY, parseTwoDigit(sentence, pos));
                pos += 2;
                utcCalendar.set(Calendar.MINUTE, parseTwoDigit(sentence, pos));
                pos += 2;
                utcCalendar.set(Calendar.SECOND, parseTwoDigit(sentence, pos));
                pos = findField(sentence, (byte) 9);
                utcCalendar.set(Calendar.DATE, parseTwoDigit(sentence, pos));
                pos += 2;
                utcCalendar.set(Calendar.MONTH, parseTwoDigit(sentence, pos) - 1);
                pos += 2;
                // Two-digit years are placed in the 2000s.
                utcCalendar.set(Calendar.YEAR, 2000 + parseTwoDigit(sentence, pos));

                // Copying the instant into calendar converts it to the default time zone before
                // the fields are read out.
                calendar.setTime(utcCalendar.getTime());

                utcHour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                utcMinute = (byte) calendar.get(Calendar.MINUTE);
                utcSecond = (byte) calendar.get(Calendar.SECOND);
                utcYear = (short) calendar.get(Calendar.YEAR);
                utcMonth = (byte) (calendar.get(Calendar.MONTH) + 1);
                utcDay = (byte) calendar.get(Calendar.DATE);
            } catch (Throwable e) {
            }

            // update motion statistics
            updateMotion();

            // Repaints are throttled by requestRepaint, so calling it on every sentence is cheap.
            requestRepaint();
        } catch (Exception e) {
            // A failed RMC parse resets speed and course to zero.
            speed = 0;
            courseDegrees = 0;
            courseInt = 0;
        }
    }

    private void handleGsa(byte[] buf) {
        try {
            // GSA field 2 is the fix type, fields 3 to 14 the satellite IDs used, and 15 to 17 the
            // PDOP, HDOP and VDOP.
            fixType = parseInt(buf, findField(buf, (byte) 2));


            // Every slot is cleared to -1 so IDs from an earlier sentence do not stay marked as
            // used.
            for (int i = 0; i < usedSatIds.length; i++) {
                usedSatIds[i] = -1;
            }

            // parses the used satellite ID's
            byte searchedField = 3;
            byte fieldStart = findField(buf, searchedField);

            int cnt = 0;

            int satId;

            // Takes at most 12 IDs and stops at the first empty field, where parseInt returns -1.
            while (cnt < 12 && (satId = parseInt(buf, fieldStart)) >= 0) {
                usedSatIds[cnt] = satId;
                searchedField++;
                fieldStart = findField(buf, searchedField);
                cnt++;
            }

            // parses position DOP
            pdop = parseFloat(buf, findField(buf, (byte) 15));
            // parses horizontal DOP
            hdop = parseFloat(buf, findField(buf, (byte) 16));
            // parses vertical DOP
            vdop = parseFloat(buf, findField(buf, (byte) 17));

            // Only set after every field has parsed.
            hasGsa = true;
        } catch (Exception e) {
            // A failed parse sets fixType to 0, which handleGga then treats as no fix once GSA has
            // been seen.
            fixType = 0;
        }
    }

    /**
     * Parse $GPGSV messages for satellite details.
     *
     * @param buf
     */
    private void handleGsv(byte[] buf) {
        try {

            // GSV field 1 is the sentence count and field 2 the sentence number; each satellite
            // then takes four fields starting at field 4.
            int sentenceNumber = parseInt(buf, findField(buf, (byte) 2));
            if (sentenceNumber == 1) { // first of the GSV sentences
                satSentenceCounter = 0;
            }
            // loop through all satellites in view: puts information
            // into allocated arrays, starting from empty position
            // each time when the message begins

            byte fieldCount = 0;
            byte fieldStart;
            // Reads groups of id, elevation, azimuth and SNR until no field is left or all 20
            // slots are used; sentence 2 of 3 with four satellites moves the counter from 4 to 8.
            while ((fieldStart = (findField(buf, (byte) (4 + fieldCount)))) >
                    0 && satSentenceCounter <
                    satIds.length) {
                satIds[
                        satSentenceCounter] = parseInt(buf, fieldStart);
                satElevations[
                        satSentenceCounter] = parseInt(buf, findField(buf, (byte) (4 + fieldCount + 1)));
                satAzimuths[
                        satSentenceCounter] = parseInt(buf, findField(buf, (byte) (4 + fieldCount + 2)));
                satSnrs[
                        satSentenceCounter] = parseInt(buf, findField(buf, (byte) (4 + fieldCount + 3)));
                if (satSnrs[satSentenceCounter] < 0) {
                    satSnrs[satSentenceCounter] = 0;  // parsing returns -1 if no snr is known
                }
                // Next group starts four fields further on.
                fieldCount += 4;
                satSentenceCounter++;
            }

            // maxSatelliteCount grows within a cycle and is set by its last sentence, so paint
            // draws no slots left from an earlier, longer cycle.
            if (satSentenceCounter > maxSatelliteCount
                    || sentenceNumber == parseInt(buf, findField(buf, (byte) 1))) {
                maxSatelliteCount = satSentenceCounter;
            }

            requestRepaint();
        } catch (Exception e) {
            // a malformed satellite group ends the list; the GSA fix type stays as it is
        }
    }

    private final void handleSentence(byte buf[]) {
        // Lines with a wrong checksum are ignored.
        if (verifyChecksum(buf) == false) {
            return;
        }

        // Bytes 3 to 5 follow '$' and a two-letter talker ID, so the type match works for any
        // talker.
        if (buf[3] == 'G' && buf[4] == 'G' && buf[5] == 'A') {
            handleGga(buf);
        } else if (buf[3] == 'R' && buf[4] == 'M' && buf[5] == 'C') {
            handleRmc(buf);
        } else if (buf[3] == 'G' && buf[4] == 'S' && buf[5] == 'A') {
            handleGsa(buf);
        } else if (buf[3] == 'G' && buf[4] == 'S' && buf[5] == 'V') {
            handleGsv(buf);
        }

    }

    /**
     * Unlike stop, this also closes the connection, which unblocks a read in progress; failures in
     * either step are ignored.
     */
    public final void stopTracking() {
        try {
            stop();
        } catch (Throwable e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Reads from the connection, writes to log file and passes the read data
     * to <code>handleSentence</code> for further processing.
     *
     * @return true if read should be done again
     */
    private boolean readSentences() {
        // Records the poll time for pause, then lazily opens the NMEA log file when logging is on.
        lastPollT = System.currentTimeMillis();
        if (Settings.logNmea) {
            if (!logStarted && logConnection == null) {
                logStarted = true;
                String logName = Settings.logFolder +
                        "NMEA" + Constants.intToString(Settings.nmeaLogCounter++) +
                        ".TXT";
                try {
                    logConnection = (StreamConnection) Connector.open(
                            "file:///" + logName,
                            Connector.WRITE);
                    ((FileConnection) logConnection)
                            .create();
                    logStream = ((OutputConnection) logConnection)
                            .openOutputStream();
                } catch (Throwable e) {
                }
            }
        }
        // Reached after closeStreams cleared the connection; it reopens with timeouts enabled and
        // alerts once per failure.
        if (connection == null) {
            try {
                connection = (StreamConnection) Connector.open(
                        this.connUrl, Connector.READ, true);
                connState = 2;
                retry = 0;
            } catch (IOException e) {
                retry++;

                if (Settings.isOptionSet((byte) 2)) {
                    MapMidlet.display_.vibrate(500);
                }
                SoundPlayer.playTone((byte) 4);

                try {
                    Thread.sleep(900); // don't hog the CPU
                } catch (InterruptedException e2) {
                }

                // More than five failed opens in a row end the reader loop.
                if (retry > 5) {
                    return false;
                }

                // try again
                return true;
            }
        }

        try {
            if (is == null) {
                is = ((InputConnection) connection).openDataInputStream();
                if (is == null) {
                    return false;
                }
            }
            // With no data waiting it returns at once, and the loop pauses before polling again.
            if (is.available() == 0) {
                // no data
                return true;
            }

            int bytesRead = is.read(readBuf);

            if (bytesRead <= 0) {
                return true;
            }

            // Raw bytes are logged as read, before line splitting or checksum checks.
            if (logStream != null) {
                try {
                    logStream.write(readBuf, 0, bytesRead);
                } catch (Throwable e) {
                }
            }

            retry = 0;

            // a line longer than the "line" buffer cannot be a sentence: drop it
            if (lineBufLength + bytesRead > lineBuf.length) {
                // When the new data does not fit, the partial line is discarded.
                lineBufLength = 0;
            }

            // Copy the data from the "read" buffer to end of the "line" buffer
            for (int i = 0; i < bytesRead; i++) {
                lineBuf[lineBufLength + i] = readBuf[i];
            }
            lineBufLength += bytesRead;

            boolean foundLine = false;
            do {
                foundLine = false;
                // process the "line" buffer, looking for new lines
                for (int i = 0; i < lineBufLength; i++) {
                    // Each pass handles the first line, shifts the rest to the front and starts
                    // the scan again from index 0, until no '\n' is left.
                    if (lineBuf[i] == '\n') {
                        try {
                            // The whole buffer is passed; the parsers use only the first line
                            // because findField stops at '\n' and the checksum stops at '*'.
                            handleSentence(lineBuf);
                        } catch (Throwable e) {
                            // keep reading the following sentences
                        }

                        foundLine = true;
                        // remove the processed line from the buffer
                        int b;
                        // Moves the bytes after the newline to the front: with a newline at 9 and
                        // 25 bytes in the buffer, bytes 10 to 24 become 0 to 14 and the length
                        // becomes 15.
                        for (b = i + 1;
                             b <
                                     lineBufLength; b++) {
                            lineBuf[b - i -
                                    1] = lineBuf[b];
                        }
                        lineBufLength -= i + 1;
                        break;
                    }
                }

            } while (foundLine == true);

        } catch (IOException e) {
            // connection closed
            retry++;
            SoundPlayer.playTone((byte) 4);

            // Closing everything makes the next readSentences call reopen the connection.
            closeStreams();
        }

        // Read errors return true so the loop keeps trying; only repeated failed opens return
        // false.
        return true;
    }

    /**
     * Closes all open streams: input, output (option 14 command, location log), connection and
     * resets the relevant handles to null.
     */
    private void closeStreams() {
        // Each close is guarded separately, so one failure does not keep the others open.
        try {
            if (is != null) {
                is.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (commandStream != null) {
                commandStream.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
        }
        is = null;
        commandStream = null;
        connection = null;
        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (logConnection != null) {
                logConnection.close();
            }
        } catch (Throwable e) {
        }

        logStream = null;
        logConnection = null;
    }

    /**
     * Sets up the calendars and timing fields, opens the connection, then polls until reading
     * fails or stop is called; cleanup and the lost-connection report run even when the first open
     * fails.
     */
    public final void run() {
        running = true;

        // utcCalendar interprets the RMC fields as GMT; calendar then expresses that instant in
        // the default zone.
        utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utcCalendar.setTime(new Date());
        calendar = Calendar.getInstance(TimeZone.getDefault());

        System.gc();

        lastRepaint = System.currentTimeMillis();
        lastSignificantChange = 0;
        lastLogTime = System.currentTimeMillis();
        try {
            // The first open uses Connector's default mode, unlike the read-only reopen in
            // readSentences.
            connection = (StreamConnection) Connector.open(this.
                    connUrl);
            connState = 2;

            if (Settings.isOptionSet((byte) 14)) {
                try {
                    commandStream = ((OutputConnection) connection).openOutputStream();
                    commandStream.write("$STA\r\n".getBytes());
                } catch (Throwable e) {
                }
            }

        } catch (Exception e) {
            // failed to connect to the device
            if (!Settings.keepDevice) {
                // Unless the device is to be kept, a failed open clears the stored GPS address.
                Settings.gpsAddress = Constants.EMPTY;
            }
            connState = 0;
        }

        try {
            try {
                // Each cycle is one read, a stop check and a pause.
                while (connState == 2) {
                    if (!readSentences()) {
                        break;
                    }

                    if (stopped) {
                        break;
                    }
                    pause();
                }
            } finally {
                // The watchdog and worker are stopped and the streams closed however the loop
                // ends, including by an exception.
                if (watchdog != null) {
                    watchdog.cancel();
                }
                watchdog = null;
                if (trackWorker != null) {
                    trackWorker.stopRequested = true;
                }
                trackWorker = null;

                closeStreams();
            }

            ((Canvas) ScreenManager.instance).repaint();

            // Wakes any thread waiting on the reader thread object for it to finish.
            synchronized (thr) {
                thr.notify();
            }
        } finally {
            try {
                // Only an ending not caused by stop is reported, and the session is then updated
                // with Settings.keepDevice as the reconnect flag.
                if (!stopped) {
                    connectionLost(Settings.keepDevice);
                }
            } finally {
                thr = null;
                running = false;
            }
        }

    }

    /**
     * Plays the lost sound and lets ScreenManager rebuild the session, reconnecting when asked.
     */
    private static void connectionLost(boolean reconnect) {
        MapMidlet.playConnLostSound();
        ScreenManager.instance.updateSession(reconnect);
    }


    private void pause() {
        try {
            // Measures how long the last poll took, sleeps 50 ms, then tops up to 200 ms: a 30 ms
            // poll gets 50 + 170 ms of sleep.
            long time = System.currentTimeMillis() - lastPollT;
            Thread.yield();

            Thread.sleep(50); // pause from polls

            Thread.yield();

            if (time < 200) {
                Thread.sleep(200 - time);
            }
        } catch (InterruptedException e) {
        }
    }


    // filter false direction/speed messages
    private double lastRecordedLat;
    private double lastRecordedLon;

    /**
     * Records a raw position only when it is more than 3 m from the last recorded one and more
     * than 6 m from the one before, then decides whether the device is moving.
     */
    private final void recordFix(double latitude, double longitude) {

        // if moved more than 3 m from the last recorded position
        if (RecordSource.distance(lastRecordedLat, lastRecordedLon, latitude, longitude) > 0.003) {
            // and more than 6 m from the one before it (position not jumping back and forth)
            if (RecordSource.distance(prevRecordedLat, prevRecordedLon, latitude, longitude)
                    > 0.006) {
                // The accepted point shifts the two-point history used by both distance tests.
                prevRecordedLat = lastRecordedLat;
                prevRecordedLon = lastRecordedLon;

                lastRecordedLat = latitude;
                lastRecordedLon = longitude;

                // Counts down to the point where the ring holds only positions recorded since the
                // last reset.
                ringCounter--;
                nextRing = (nextRing >= ringLat.length - 1 ? 0 : nextRing + 1);
                ringLat[nextRing] = latitude;
                ringLon[nextRing] = longitude;

                if (ringCounter < 0) {
                    // have filled up the ring. Calculate
                    double meanLat = 0, meanLon = 0;
                    for (int c = ringLat.length - 1; c >= 0; c--) {
                        meanLat += ringLat[c];
                        meanLon += ringLon[c];
                    }
                    // The mean of the eight ring positions serves as a reference point behind the
                    // current position.
                    meanLat /= ringLat.length;
                    meanLon /= ringLat.length;

                    // The parameters shadow the static fields, hence the class-qualified names;
                    // moving means the smoothed position is more than 2 m from the ring mean, and
                    // the direction is the bearing from that mean.
                    moving = RecordSource.distance(meanLat, meanLon, NmeaTracker.latitude, NmeaTracker.longitude) > 0.002; // 2m
                    if (moving) {
                        movingDirection = RecordSource.bearing(
                                meanLat, meanLon, NmeaTracker.latitude,
                                NmeaTracker.longitude);
                    }
                } else {
                    moving = false;
                }
            }
        }
    }

    /**
     * Draws a compass ring with spokes and satellites placed by azimuth and elevation, rotated by
     * the course in heading-up mode.
     */
    public final void paint(Graphics g, int yTranslate) {
        final int COMPASS_COLOR = 0xFFFF00;

        // compass size is limited so that it stays clear of the info bars
        g.setColor(COMPASS_COLOR);
        g.setFont(Constants.font);
        final int DET_STRING_HEIGHT = g.getFont().getHeight();
        // Uses the screen width when the width plus one text line plus yTranslate fits the height;
        // with width 240, height 320, font 16 and yTranslate 0 the size is 240, then 228 after the
        // division below, giving radius 114.
        int compassCenterY = ScreenManager.screenWidth + DET_STRING_HEIGHT +
                yTranslate < ScreenManager.screenHeight ?
                ScreenManager.screenWidth : ScreenManager.screenHeight -
                DET_STRING_HEIGHT -
                yTranslate;

        // Shrinking by 1.05 leaves a margin around the ring.
        compassCenterY = (int) (compassCenterY / 1.05);

        final int compassSize = compassCenterY;
        final int compassRadius = compassSize / 2;

        final int compassCenterX = ScreenManager.centerX;
        // The center moves down by half of yTranslate.
        compassCenterY = ScreenManager.centerY + yTranslate / 2;
        final int COMPASS_MARK_SIZE = compassSize / 12;
        if (Settings.headingUp) { // north mark
            g.setColor(0x00c000);
            g.fillTriangle(compassCenterX - COMPASS_MARK_SIZE,
                    compassCenterY + compassRadius,
                    compassCenterX + COMPASS_MARK_SIZE,
                    compassCenterY + compassRadius,
                    compassCenterX,
                    compassCenterY - compassRadius + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE / 2);
        }

        g.setColor(0xFFFFFF);

        // Four drawArc calls with one-pixel offsets, added to the two above, thicken the outer
        // ring to about two pixels.
        g.drawArc(compassCenterX - compassRadius, compassCenterY - compassRadius,
                compassSize + 1, compassSize + 1, 0, 360);
        g.drawArc(compassCenterX - compassRadius + 1, compassCenterY - compassRadius + 1,
                compassSize - 1, compassSize - 1, 0, 360);
        g.drawArc(compassCenterX - compassRadius, compassCenterY - compassRadius,
                compassSize, compassSize, 0, 360);
        g.drawArc(compassCenterX - compassRadius + 1,
                compassCenterY - compassRadius + 1, compassSize,
                compassSize, 0, 360);
        g.drawArc(compassCenterX - compassRadius,
                compassCenterY - compassRadius + 1, compassSize,
                compassSize, 0, 360);
        g.drawArc(compassCenterX - compassRadius + 1,
                compassCenterY - compassRadius, compassSize, compassSize,
                0, 360);

        // inner circles and direction lines are dotted
        g.setStrokeStyle(Graphics.DOTTED);

        // Dotted inner circles: one inset by two mark sizes from the rim, one with a radius of two
        // mark sizes around the center.
        g.drawArc(compassCenterX - compassRadius + 2 * COMPASS_MARK_SIZE,
                compassCenterY - compassRadius + 2 * COMPASS_MARK_SIZE,
                compassSize + 1 - 2 * COMPASS_MARK_SIZE -
                        2 * COMPASS_MARK_SIZE,
                compassSize + 1 - 2 * COMPASS_MARK_SIZE -
                        2 * COMPASS_MARK_SIZE,
                0, 360);

        g.drawArc(compassCenterX - 2 * COMPASS_MARK_SIZE,
                compassCenterY - 2 * COMPASS_MARK_SIZE,
                1 + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE +
                        COMPASS_MARK_SIZE,
                1 + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE + COMPASS_MARK_SIZE +
                        COMPASS_MARK_SIZE,
                0, 360);

        float spoke = 0;
        while (spoke < 6) {
            // Six lines across the full diameter at 30° steps give twelve directions; subtracting
            // 90° puts 0° at the top of the screen.
            double spokeAngle = (spoke++) * 30f * 0.017453292519943295 -
                    1.5707963267948966;

            // rotate with the course when heading-up mode is on
            if (Settings.headingUp) {
                spokeAngle -= courseDegrees * 0.017453292519943295;
            }

            g.drawLine((int) (compassCenterX + compassRadius * Math.cos(spokeAngle) +
                    0.5),
                    (int) (compassCenterY + compassRadius * Math.sin(spokeAngle) +
                            0.5),
                    (int) (compassCenterX +
                            compassRadius * Math.cos(spokeAngle + Math.PI) + 0.5),
                    (int) (compassCenterY +
                            compassRadius * Math.sin(spokeAngle + Math.PI) + 0.5));
        }

        g.setStrokeStyle(Graphics.SOLID); // reset the drawing style of drawLine

        // Direction letters are drawn only in north-up mode, since in heading-up mode they would
        // not match the rotated spokes.
        if (!Settings.headingUp) {
            g.drawString(Constants.westLabel,
                    compassCenterX - compassRadius + 3,
                    compassCenterY - DET_STRING_HEIGHT,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(Constants.eastLabel,
                    compassCenterX + compassRadius - 3,
                    compassCenterY - DET_STRING_HEIGHT,
                    Graphics.RIGHT | Graphics.TOP);
            g.drawString(Constants.southLabel, compassCenterX + 2,
                    compassCenterY + compassRadius - 1,
                    Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(Constants.northLabel, compassCenterX + 2,
                    compassCenterY - compassRadius + 1,
                    Graphics.LEFT | Graphics.TOP);
        }
        // mark the visible satellites

        final int SATELLITE_SIZE = g.getFont().stringWidth(Constants.satLabelSample);

        for (int i = 0; i < maxSatelliteCount; i++) {
            // Elevation 90° maps to the center and 0° to the rim: at radius 114, 45° gives 114 -
            // 57 = 57.
            int radiusReduced = compassRadius -
                    (satElevations[i] *
                            compassRadius /
                            90);
            if (radiusReduced < 0 || radiusReduced > compassRadius) {
                continue;
            }

            // Azimuth is measured from the top like the spokes, and rotated by the course in
            // heading-up mode.
            double satAngle = satAzimuths[i] * 0.017453292519943295 - 1.5707963267948966;

            // rotate with the course when heading-up mode is on
            if (Settings.headingUp) {
                satAngle -= courseDegrees * 0.017453292519943295;
            }

            int satImgX = (int) (compassCenterX +
                    radiusReduced * Math.cos(satAngle) +
                    0.5);
            int satImgY = (int) (compassCenterY +
                    radiusReduced * Math.sin(satAngle) +
                    0.5);

            int satId = satIds[i];

            boolean satUsed = false;

            // is the satellite used for the fix?
            for (int j = 0; j < usedSatIds.length; j++) {
                // A satellite counts as used when its ID appears among the GSA IDs.
                if (usedSatIds[j] == satId) {
                    satUsed = true;
                    break;
                }
            }

            // Used satellites get one color, unused ones with a known SNR a second, and the rest a
            // third.
            if (satUsed) {
                g.setColor(0x20A020);
            } else if (satSnrs[i] > 0) {
                g.setColor(0xA0A020);
            } else {
                g.setColor(0xC02020);
            }

            g.fillArc(satImgX - SATELLITE_SIZE / 2 - 1,
                    satImgY - SATELLITE_SIZE / 2,
                    SATELLITE_SIZE + 2, SATELLITE_SIZE + 1, 0, 360);
            g.setColor(0xffffff);
            // outer white circle
            g.drawArc(satImgX - SATELLITE_SIZE / 2 - 1,
                    satImgY - SATELLITE_SIZE / 2,
                    SATELLITE_SIZE + 2, SATELLITE_SIZE + 1, 0, 360);
            // inside we'll draw the satellite id (or signal strength)

            int[] showWhat;
            // In mode 0 a satellite without a known SNR gets no label; any other mode shows the
            // ID.
            if (ScreenManager.satelliteLabelMode == 0) {
                // display signal strength if it is known, otherwise nothing
                if (satSnrs[i] > 0) {
                    showWhat = satSnrs;
                } else {
                    continue;
                }
            } else {
                // display id of the satellite
                showWhat = satIds;
            }
            g.drawString(String.valueOf(showWhat[i]),
                    satImgX + 1,
                    satImgY + DET_STRING_HEIGHT / 2 +
                            1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

}
