package de.lanbera.airiddriverandroid;

import android.util.SparseArray;

/**
 * Listener for Events sent by the CardTerminal
 */
public interface AirIdCardTerminalListener {
    /**
     * Handle changing Status for the AirIdCard
     * @param status New Card Status
     */
    void onCardStatusChanged(CardStatus status);

    /**
     * Handle changing Signal Strength
     * @param rssi New Rssi Value
     */
    @Deprecated
    void onSignalStrengthChanged(short rssi);

    /**
     * Handle changing Battery Level
     * @param battery New Battery Level
     */
    void onBatteryLevelChanged(short battery);

    /**
     * Handle changing USB Connection Status
     * @param status USB Connection Status
     */
    void onUsbCableStatusChanged(short status);

    /**
     * Handle a Key Exchange result
     * @param hasKeys Whether keys have successfully been exchanged
     */
    void onKeysExchanged(boolean hasKeys);

    /**
     * Handle changing the terminal's encryption status
     * @param encrypted New Encryption Status
     */
    @Deprecated
    void onEncryptionStatusChanged(AirIdSettings.Encryption encrypted);

    /**
     * Handle changing the array of bonded devices
     * @param devices New device array
     * @param length Device array length
     */
    void onBondedDevicesChanged(SparseArray<String> devices, int length);

    /**
     * Receive the terminal's device descriptor
     * @param descriptor The terminal's device descriptor
     */
    void onDeviceDescriptorReceived(DeviceDescriptor descriptor);

    /**
     * Called if the Terminal is beginning with the Key Exchange
     */
    void onExchangingKeys();

    /**
     * Handle changing Errors
     * @param description Description of Error
     */
    void onError(String description);

    /**
     * Called on a Session Key event
     */
    void onSessionKey();

    /**
     * Called if the Terminal's key is reset
     */
    void onResetKey();

    /**
     * Called if the Terminal exchanged its sessions
     * @param sessionStatus 1 if a session key was negotiated, 0 if that failed, -1 if the device does not support it
     */
    void onSessionExchanged(int sessionStatus);
}
