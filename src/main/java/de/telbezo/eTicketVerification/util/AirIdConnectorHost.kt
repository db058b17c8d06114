package de.telbezo.eTicketVerification.util

import de.lanbera.airiddriverandroid.utility.DeviceConnector

/**
 * The activity that owns the app's one AirID DeviceConnector (MainActivity); the Bluetooth screen
 * connects through it.
 */
interface AirIdConnectorHost {
    val connector: DeviceConnector
}
