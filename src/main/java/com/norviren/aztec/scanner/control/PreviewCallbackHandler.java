/*
 * Relays camera preview frames to a Handler one frame at a time. setHandler arms the relay; the
 * next onPreviewFrame sends one message carrying the preview width and height as arg1 and arg2 and
 * the frame bytes as obj, then disarms it. Each further frame needs another setHandler call.
 * Frames arriving while disarmed, or before config has a preview resolution, are logged and
 * dropped.
 */
package com.norviren.aztec.scanner.control;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class PreviewCallbackHandler implements Camera.PreviewCallback {

    private static final String TAG = PreviewCallbackHandler.class.getSimpleName();

    private final CameraConfig config;
    private Handler handler;
    private int messageWhat;

    PreviewCallbackHandler(CameraConfig config) {
        this.config = config;
    }

    /**
     * Sets the handler that will be used to deliver preview images
     */
    final void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.messageWhat = what;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = config.previewResolution;
        // Reads the field once into a local, so the null check and the send use the same handler.
        Handler thePreviewHandler = handler;
        if (cameraResolution != null && thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(messageWhat,
                    cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            // Clearing the handler makes the relay one-shot, so later frames go to the log branch
            // until setHandler is called again.
            handler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler or resolution available");
        }
    }
}
