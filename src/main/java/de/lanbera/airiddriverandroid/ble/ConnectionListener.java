/*
 * Declares the callbacks through which a BLE connection reports connection changes, key and
 * session exchange progress, device notifications and signal strength to its owner.
 */
package de.lanbera.airiddriverandroid.ble;

public interface ConnectionListener {
    void onConnected();
    void onConnectionFailed(int error);
    void onDisconnected();
    void onError(String message);
    void onKeyUpdated(byte[] ltk);
    void onNotification(Notification event, byte param1, byte param2);
    void onRssiChanged(int rssi);
    void onKeysExchanged(boolean success);
    void onExchangingKeys();
    void onSessionExchanged(int sessionStatus);
    void onSessionKey();
}
