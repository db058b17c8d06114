/*
 * Camera directions in the order of Camera.CameraInfo's facing codes (0 back, 1 front), so
 * CameraOpener maps a code by indexing values().
 */
package com.norviren.aztec.scanner.control.camera;

public enum CameraFacing {
    BACK,
    FRONT
}
