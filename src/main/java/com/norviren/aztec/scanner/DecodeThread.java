package com.norviren.aztec.scanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norviren.aztec.AztecBarcode;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the main thread. Each R.id.decode message (frame bytes in obj, width
 * and height in arg1 and arg2) is answered to the activity's handler with R.id.decode_succeeded
 * and a DecodeResult, or with R.id.decode_failed; R.id.quit ends the thread.
 */
final class DecodeThread extends Thread {
    private final AztecScannerActivity activity;
    /**
     * ALWAYS_USE_REFLINES, NEVER_USE_REFLINES, or the number of frames decoded without reflines
     * before they are used.
     */
    private final int reflineMode;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;
    private AztecBarcode decoder;
    private ByteBuffer luminance;
    private int attempts;

    DecodeThread(AztecScannerActivity activity, int reflineMode) {
        this.activity = activity;
        this.reflineMode = reflineMode;
    }

    /**
     * Waits until the thread's looper runs, so a handler is always returned.
     */
    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    /**
     * The frame is NV21, so its first width * height bytes are the grey image the decoder reads.
     */
    private void decode(byte[] frame, int width, int height) {
        if (decoder == null) {
            decoder = new AztecBarcode();
        }
        int size = width * height;
        if (luminance == null || luminance.capacity() < size) {
            luminance = ByteBuffer.allocateDirect(size);
        }
        luminance.clear();
        luminance.put(frame, 0, size);
        attempts++;
        boolean useReflines = reflineMode == AztecScannerActivity.ALWAYS_USE_REFLINES
                || (reflineMode > 0 && attempts > reflineMode);
        byte[] data = decoder.detectAndDecode(luminance, width, height, useReflines, false);
        Handler answer = activity.getHandler();
        if (answer == null) {
            return;
        }
        if (data != null && data.length > 0) {
            Message.obtain(answer, R.id.decode_succeeded, new DecodeResult(data)).sendToTarget();
        } else {
            Message.obtain(answer, R.id.decode_failed).sendToTarget();
        }
    }
}
