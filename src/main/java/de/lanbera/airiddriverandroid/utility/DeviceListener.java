package de.lanbera.airiddriverandroid.utility;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.Card;

/**
 * Every callback except onDetached is delivered through ConnectTask.onProgressUpdate on the UI
 * thread. onDetached runs on whichever thread calls unregister, unregisterAll or finalize.
 */
public interface DeviceListener {
    /**
     * Is called when the Listener should immediately stop referencing the DeviceConnector,
     * closing its own resources.
     */
    void onDetached();

    /**
     * Will be called whenever a Card is inserted.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onCardInserted(AirIdCardTerminal terminal, Card card);

    /**
     * Will be called whenever a Card is removed.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onCardRemoved(AirIdCardTerminal terminal);

    /**
     * Called on the UI thread once the terminal is connected and paired, before waiting for cards.
     * onPairing and onPaired reach listeners on the UI thread as well.
     */
    void onConnected(AirIdCardTerminal terminal);

    /**
     * Will be called when the connection to a Terminal has ended.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onDisconnected(AirIdCardTerminal terminal);

    /**
     * Will be called if tasks are aborted due to an exception.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onError(String description);

    /**
     * Will be called whenever the given filter is fulfilled. This means, the terminal matches the
     * pattern and a connection is being established.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onFound(AirIdCardTerminal terminal);

    /**
     * Will be called after the terminal has been released.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onLost(AirIdCardTerminal terminal);

    /**
     * Called if device is paired (success=true) or not (success=false).
     * This is done automatically by DeviceConnector.enablePairing(true)
     */
    void onPaired(AirIdCardTerminal device, boolean success);

    /**
     * Called if pairing action is in progress.
     * This is done automatically by DeviceConnector.enablePairing(true)
     */
    void onPairing(AirIdCardTerminal terminal);

    /**
     * Will be called after the cancelable scan has been started.
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onScanning(String name);

    /**
     * Will be called after the actual start with corresponding {@see DeviceConnector}
     *
     * @ui-thread This method must be called on the ui thread.
     */
    void onStarted();

    /**
     * Will be called after the DeviceConnector's scan-thread has been fully stopped.
     *
     * @param isAutoStop should be true if the DeviceConnector stopped due to error. False if manual.
     * @ui-thread This method must be called on the ui thread.
     */
    void onStopped(boolean isAutoStop);
}
