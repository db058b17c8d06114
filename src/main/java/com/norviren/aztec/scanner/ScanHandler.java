/*
 * Drives the decode loop on the thread that created it. requestDecode asks the camera to send a
 * preview frame to the decode thread's handler. Results arrive as decode_succeeded or
 * decode_failed messages. A failure requests another frame straight away. A success stores the
 * result on the activity, beeps and passes it to onSuccessfulDecode, and scanning resumes only
 * through restart_preview.
 */
package com.norviren.aztec.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norviren.aztec.scanner.control.CameraManager;

public final class ScanHandler extends Handler {
    private static final String logTag = "c";
    private final AztecScannerActivity activity;
    final DecodeThread decodeThread;
    final CameraManager cameraManager;
    ScanState state;
    private int reflineMode;

    ScanHandler(AztecScannerActivity activity, CameraManager cameraManager, int reflineMode) {
        this.activity = activity;
        this.reflineMode = reflineMode;
        this.decodeThread = new DecodeThread(activity, reflineMode);
        this.decodeThread.start();
        // Starting in SUCCESS lets the constructor's requestDecode pass its check.
        this.state = ScanState.SUCCESS;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        requestDecode();
    }

    private void requestDecode() {
        // Calls made during DECODING or after onPause set DONE are ignored.
        if (this.state == ScanState.SUCCESS) {
            this.state = ScanState.DECODING;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
            this.activity.drawViewfinder();
        }
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            requestDecode();
            return;
        }
        if (message.what == R.id.decode_succeeded) {
            this.state = ScanState.SUCCESS;
            DecodeResult result = activity.lastResult = (DecodeResult) message.obj;
            activity.beepManager.playBeepAndVibrate();
            activity.onSuccessfulDecode(result);
            return;
        }
        if (message.what == R.id.decode_failed) {
            // Requests the next frame without redrawing the viewfinder.
            this.state = ScanState.DECODING;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
        } else if (message.what == R.id.return_scan_result) {
            // The message object has to be an Intent.
            this.activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            this.activity.finish();
        }
    }
}
