/*
 * Holds a decoded reply: its status and raw payload bytes.
 */
package de.lanbera.airiddriverandroid.ble;

public class Response2 {
    public ResponseStatus status;
    public byte[] data;
}
