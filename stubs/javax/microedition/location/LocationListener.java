/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

/**
 * Receives the fixes and state changes of a LocationProvider.
 */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
