/*
 * Abstracts anything that can turn a payload into a Request2.
 */
package de.lanbera.airiddriverandroid.ble;

public interface CommandCode {
    Request2 buildRequest(byte... data);
}
