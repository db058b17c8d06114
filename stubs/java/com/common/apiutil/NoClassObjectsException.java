// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil): reported when the device service's
// classes could not be loaded.
package com.common.apiutil;

public class NoClassObjectsException extends CommonException {
    public NoClassObjectsException() {
        super("device service classes not loaded");
    }
}
