package de.lanbera.airiddriverandroid;

/**
 * Receives the results of {@link AirIdCardTerminals#startScan}.
 */
public interface AirIdScanListener {
    /**
     * Called for every sighting of a terminal, so the same terminal may be reported more than once.
     */
    void onDeviceFound(AirIdCardTerminal terminal);

    void onScanFailed(int errorCode);

    void onScanStopped();
}
