/*
 * Opens a camera without configuring it: the requested index when one is given, otherwise the
 * first back-facing camera, or camera 0 if none faces back. It returns null when the device has no
 * cameras or the requested index doesn't exist. Otherwise it wraps the camera, its facing and its
 * orientation in a CameraInstance.
 */
package com.norviren.aztec.scanner.control.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Simply opens a camera, no configuration whatsoever.
 */
public final class CameraOpener {
    private static final String TAG = CameraOpener.class.getName();

    private CameraOpener() {
    }

    public static CameraInstance openCamera(int cameraIndex) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Log.w(TAG, "No cameras!");
            return null;
        }

        // A negative index means no specific camera was requested, and the search below picks one.
        boolean explicitRequest = cameraIndex >= 0;

        Camera.CameraInfo cameraInfo = null;

        if (!explicitRequest) {
            // Select a camera if no explicit camera requested
            int index = 0;
            while (index < numCameras) {
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                // This depends on facing being 0 or 1 to match the enum order; any other code
                // would index past the end of values().
                CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
                if (reportedFacing == CameraFacing.BACK) {
                    break;
                }
                index++;
            }
            // equals numCameras when no back-facing camera was found
            cameraIndex = index;
        } else if (cameraIndex < numCameras) {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);
        }

        Camera camera;
        // After the search, an out-of-range index means either an explicit index too large or no
        // back camera found.
        if (cameraIndex < numCameras) {
            Log.i(TAG, "Opening camera #" + cameraIndex);
            // Camera.open throws a RuntimeException when the camera can't be opened, and this
            // method does not catch it.
            camera = Camera.open(cameraIndex);
        } else {
            if (explicitRequest) {
                Log.w(TAG, "Requested camera does not exist: " + cameraIndex);
                camera = null;
            } else {
                // Example: with two front cameras the search ends at index 2, equal to numCameras,
                // so camera 0 is opened here.
                Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
                camera = Camera.open(0);
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
            }
        }

        // camera is null only when an explicit index is out of range.
        if (camera == null) {
            return null;
        }
        // cameraInfo is filled on every path that opens a camera, so it is non-null here.
        CameraFacing foundFacing = CameraFacing.values()[cameraInfo.facing];

        int orientation = cameraInfo.orientation;

        return new CameraInstance(cameraIndex, camera, foundFacing, orientation);
    }

}
