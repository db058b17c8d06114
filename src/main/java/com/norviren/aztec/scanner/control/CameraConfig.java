/*
 * Sets up an opened camera in one configure call. It reads the screen size and rotation, turns the
 * preview to the display, and picks the largest supported preview size within the pixel cap. It
 * also chooses continuous-picture focus when the camera offers it, then records the preview size
 * the camera reports. screenResolution and previewResolution stay null until configure has run, so
 * readers must call it first.
 */
package com.norviren.aztec.scanner.control;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norviren.aztec.scanner.control.camera.CameraFacing;
import com.norviren.aztec.scanner.control.camera.CameraInstance;

import java.util.List;

/**
 * Picks the preview size and focus mode of an opened camera and turns the preview to the display.
 */
final class CameraConfig {
    /**
     * Larger previews cost more decode time per frame than they gain.
     */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    private final Context context;
    Point screenResolution;
    Point previewResolution;

    CameraConfig(Context context) {
        this.context = context;
    }

    void configure(CameraInstance instance) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenResolution = new Point();
        display.getSize(screenResolution);
        // getRotation gives 0 to 3 quarter turns, so this is 0, 90, 180 or 270 degrees.
        int displayDegrees = display.getRotation() * 90;
        // Front cameras are mirrored, so their angle is negated. For example, a back camera at 90
        // with the display at 90 gives (90 - 90 + 360) % 360 = 0, and a front camera at 270 with
        // the display at 90 gives (360 - 0) % 360 = 0.
        int rotation = instance.facing == CameraFacing.FRONT
                ? (360 - (instance.orientation + displayDegrees) % 360) % 360
                : (instance.orientation - displayDegrees + 360) % 360;
        Camera camera = instance.camera;
        camera.setDisplayOrientation(rotation);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                // A size with the same pixel count as the current best does not replace it, so the
                // earlier listed one wins.
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
        }
        // If no size is listed or none fits under the cap, the camera keeps its current preview
        // size.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Read back after setParameters, so previewResolution holds the size the camera reports
        // even when best was null.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewResolution = new Point(previewSize.width, previewSize.height);
    }
}
