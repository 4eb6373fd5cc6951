/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

/**
 * What a caller asks of a location provider. The stand-in device meets every request, so the
 * values are not kept.
 */
public class Criteria {
    public static final int NO_REQUIREMENT = 0;

    public Criteria() {
    }

    /**
     * These setters are ignored in this stub; JSR-179 Criteria keeps each setting.
     */
    public void setHorizontalAccuracy(int accuracy) {
    }

    public void setVerticalAccuracy(int accuracy) {
    }

    public void setPreferredResponseTime(int time) {
    }

    public void setPreferredPowerConsumption(int level) {
    }

    public void setCostAllowed(boolean costAllowed) {
    }

    public void setSpeedAndCourseRequired(boolean required) {
    }

    public void setAltitudeRequired(boolean required) {
    }

    public void setAddressInfoRequired(boolean required) {
    }
}
