package com.norviren.aztec.scanner.control;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.norviren.aztec.scanner.control.camera.CameraInstance;
import com.norviren.aztec.scanner.control.camera.CameraOpener;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera of one scanner session: opens and configures it, runs the preview, switches the
 * torch and hands single preview frames to the decode thread.
 */
public final class CameraManager {
    private final CameraConfig config;
    private final PreviewCallbackHandler previewCallback;
    private CameraInstance camera;
    private Rect framingRect;
    private Rect previewFramingRect;
    private boolean previewing;

    public CameraManager(Context context) {
        this.config = new CameraConfig(context);
        this.previewCallback = new PreviewCallbackHandler(config);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the back camera (camera 0 if there is none) and shows its preview on the holder.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        CameraInstance theCamera = camera;
        if (theCamera == null) {
            theCamera = CameraOpener.openCamera(-1);
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = theCamera;
        }
        config.configure(theCamera);
        theCamera.camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.camera.release();
            camera = null;
            framingRect = null;
            previewFramingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Does nothing on a camera without a torch.
     */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(mode);
            camera.camera.setParameters(parameters);
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the preview width and
     * height in arg1 and arg2 and the frame bytes in obj.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            camera.camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The centred square, in screen coordinates, where the code should be held.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = config.screenResolution;
            if (camera == null || screen == null) {
                return null;
            }
            int side = Math.min(screen.x, screen.y) * 5 / 8;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing rect in preview frame coordinates.
     */
    public synchronized Rect getPreviewFramingRect() {
        if (previewFramingRect == null) {
            Rect rect = getFramingRect();
            Point preview = config.previewResolution;
            Point screen = config.screenResolution;
            if (rect == null || preview == null) {
                return null;
            }
            previewFramingRect = new Rect(rect.left * preview.x / screen.x, rect.top * preview.y / screen.y,
                    rect.right * preview.x / screen.x, rect.bottom * preview.y / screen.y);
        }
        return previewFramingRect;
    }
}
