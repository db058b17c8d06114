/*
 * Runs AztecScannerActivity under Robolectric with a shadow back camera and checks what it
 * returns. Setup launches the activity for a result from a FragmentActivity host and builds it
 * from the captured intent. It then creates the preview surface by hand and takes the Camera the
 * activity opened. Each test feeds that camera preview frames or key presses and reads the result
 * the activity sets, and teardown destroys the activity.
 */
package com.norviren.aztec.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;
import com.norviren.aztec.scanner.control.camera.CameraInstance;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The camera button's job: AztecScannerActivity started for a result as ScannerLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AztecScannerActivityTest {
    private FragmentActivity host;
    private Intent started;
    private final AtomicReference<ActivityResult> delivered = new AtomicReference<>();
    private ActivityController<AztecScannerActivity> scanner;
    private Camera camera;

    @Before
    public void startScanner() {
        // A single back-facing camera at index 0, mounted at 90 degrees, gives the activity a
        // camera to open under ShadowCamera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // ShadowMediaPlayer rejects a data source it has no media info for, and this provider
        // answers every source with default info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).create();
        host = hostController.get();
        // The launcher has to be registered before the host starts, because AndroidX refuses
        // registration once the lifecycle is STARTED.
        ActivityResultLauncher<Intent> launcher =
                host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), delivered::set);
        hostController.start().resume();
        Intent intent = new Intent(host, AztecScannerActivity.class);
        intent.putExtra("attempts", 15);
        launcher.launch(intent);
        // Under Robolectric the launch only records the intent, so the scanner is built from that
        // same intent.
        IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        started = forResult.intent;
        scanner = Robolectric.buildActivity(AztecScannerActivity.class, started);
        shadowOf(scanner.get()).setCallingActivity(host.getComponentName());
        scanner.setup();
        // The system creates the preview surface once the window shows.
        SurfaceView preview = scanner.get().findViewById(R.id.preview_view);
        // The callbacks are iterated over a copy, so a callback that changes the holder's list
        // does not upset the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera manager's private camera field holds the instance whose Camera the activity
        // opened, and the tests drive that Camera's shadow.
        CameraInstance instance = ReflectionHelpers.getField(scanner.get().cameraManager, "camera");
        camera = instance.camera;
    }

    @After
    public void stopScanner() {
        scanner.pause().stop().destroy();
    }

    @Test
    public void returnsTheBytesOfAnAztecCodeSeenAfterFramesWithout() throws Exception {
        byte[] ticket = new byte[120];
        // The bytes vary across the whole range: for i = 7, 7 * 37 + 11 = 270, which is stored as
        // 14.
        for (int i = 0; i < ticket.length; i++) {
            ticket[i] = (byte) (i * 37 + 11);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] empty = frame(size.width, size.height, null);
        // ZXing's encoder with at least 33 percent error correction and 0 layers, which lets it
        // pick the smallest size that fits.
        byte[] withCode = frame(size.width, size.height, Encoder.encode(ticket, 33, 0).getMatrix());

        // Only one frame is taken per request: a code frame is read only if the empty one was
        // answered by asking for the next frame.
        shadowOf(camera).invokePreviewCallback(empty);
        // Each round runs the main looper's pending work, offers the code frame again and sleeps
        // 10 ms. The wait ends when the activity finishes, or after 1000 rounds and at least 10 s.
        for (int i = 0; i < 1000 && !scanner.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(camera).invokePreviewCallback(withCode);
            Thread.sleep(10);
        }
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertArrayEquals(ticket, result.getByteArrayExtra(AztecScannerActivity.RESULT_DATA));

        // Hands the result back as the system would, and the launcher's callback stores it. The
        // literal key checks that callers find the bytes under RESULT_DATA.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, result);
        assertArrayEquals(ticket, delivered.get().getData().getByteArrayExtra("RESULT_DATA"));
    }

    @Test
    public void volumeKeysSwitchTheTorchAndBackCancels() {
        Camera.Parameters parameters = camera.getParameters();
        // Lists off and torch as supported and writes the parameters back, so the activity has a
        // torch mode to switch to.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        assertNull(shadowOf(scanner.get()).getResultIntent());
    }

    private void press(int keyCode) {
        scanner.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        scanner.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idling the main looper runs whatever the key handling posted, before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 preview frame: white, with the code drawn 4 pixels a module in its middle. */
    private static byte[] frame(int width, int height, BitMatrix code) {
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size; 640 by
        // 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Luma 0xFF is white and chroma 0x80 is neutral, so the frame has no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        if (code != null) {
            int scale = 4;
            // Centres the code: a 30-module code at 4 pixels a module spans 120 pixels, so on a
            // 640-wide frame it starts at (640 - 120) / 2 = 260.
            int left = (width - code.getWidth() * scale) / 2;
            int top = (height - code.getHeight() * scale) / 2;
            for (int y = 0; y < code.getHeight() * scale; y++) {
                for (int x = 0; x < code.getWidth() * scale; x++) {
                    // Integer division maps each pixel back to its module, and a set module
                    // darkens only the luma byte, to 0.
                    if (code.get(x / scale, y / scale)) {
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
