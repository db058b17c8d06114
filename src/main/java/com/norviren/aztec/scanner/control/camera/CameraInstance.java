/*
 * Holds an opened camera with its index, facing and sensor orientation, as returned by
 * CameraOpener; the index is used only in toString.
 */
package com.norviren.aztec.scanner.control.camera;

import android.hardware.Camera;

/**
 * Represents an open camera returned by {@link CameraOpener}.
 */
public final class CameraInstance {
    public final Camera camera;
    private final int id;
    public final CameraFacing facing;
    public final int orientation;

    public CameraInstance(int id, Camera camera, CameraFacing facing, int orientation) {
        this.id = id;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    @Override
    public final String toString() {
        // For example, "Camera #0 : BACK,90".
        return "Camera #" + id + " : " + facing + ',' + orientation;
    }

}
