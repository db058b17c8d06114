/*
 * Camera scanning screen that links the camera, the decode loop, the overlay and feedback.
 * onResume builds a new CameraManager and hands it to the viewfinder and the light listener. It
 * then opens the camera through initCamera, either at once or when surfaceCreated fires, and
 * initCamera creates the ScanHandler that drives decoding. Decoded results come back through
 * onSuccessfulDecode, which returns the data and finishes when a caller is waiting for a result.
 * onPause takes things down in order: it stops the handler and its decode thread, unregisters the
 * sensor, and closes the beep player and then the camera.
 */
package com.norviren.aztec.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norviren.aztec.scanner.control.CameraManager;
import com.norviren.aztec.scanner.control.FlashMode;

import java.io.IOException;

public class AztecScannerActivity extends Activity implements DecodingListener, SurfaceHolder.Callback {
    /**
     * Intent extra that onCreate reads into attemptCount.
     */
    public static final String ATTEMPTS_KEY = "attempts";
    public static final int ALWAYS_USE_REFLINES = -1;
    public static final int NEVER_USE_REFLINES = 0;
    private static final String logTag = AztecScannerActivity.class.getSimpleName();
    public static final String RESULT_DATA = "RESULT_DATA";
    /**
     * Request code that startForResult passes to startActivityForResult.
     */
    public static final int RESULT_REQUEST_CODE = 1;
    public static final int HISTORY_REQUEST_CODE = 47820;
    /**
     * Replaced on every onResume, because onPause closes the previous driver.
     */
    CameraManager cameraManager;
    BeepManager beepManager;
    /**
     * Set by ScanHandler when a decode succeeds and cleared by showViewfinder. While it is
     * non-null, Back restarts scanning instead of leaving.
     */
    DecodeResult lastResult;
    /**
     * Null from onResume until initCamera builds it, and again after onPause, so getHandler may
     * return null.
     */
    private ScanHandler decodeHandler;
    /**
     * If non-null when initCamera creates a handler, it is posted to that handler as a
     * decode_succeeded message and then cleared.
     */
    private DecodeResult pendingResult;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume can open the
     * camera at once.
     */
    private boolean hasSurface;
    private String pendingLabel;
    private ViewfinderView viewfinderView;
    /**
     * Its cameraManager and lightSensor are filled in onResume and cleared in onPause.
     */
    private OrientationListener orientationListener;
    /**
     * The value is handed to ScanHandler as its refline mode. ALWAYS_USE_REFLINES is kept when the
     * intent has no extras.
     */
    private int attemptCount = ALWAYS_USE_REFLINES;

    /**
     * The decoded data comes back under RESULT_DATA.
     */
    public static void startForResult(Activity activity, int attempts) {
        Intent scanner = new Intent(activity, AztecScannerActivity.class);
        scanner.putExtra(ATTEMPTS_KEY, attempts);
        activity.startActivityForResult(scanner, RESULT_REQUEST_CODE);
    }

    /**
     * Both the OK button and cancelling the dialog go to a FinishListener for this activity.
     */
    private void showCameraErrorDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(getString(R.string.msg_camera_framework_bug));
        alertDialogBuilder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        alertDialogBuilder.setOnCancelListener(new FinishListener(this));
        alertDialogBuilder.show();
    }

    /**
     * The driver has to be open before the ScanHandler is built, because the ScanHandler
     * constructor starts the preview and requests the first frame right away.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Guards against a second open, for example when surfaceCreated arrives after onResume has
        // already opened the camera.
        if (cameraManager.isOpen()) {
            Log.w(logTag, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (decodeHandler == null) {
                // Constructing the handler starts its decode thread, starts the preview and
                // requests the first frame.
                decodeHandler = new ScanHandler(this, cameraManager, attemptCount);
            }
            if (decodeHandler == null) {
                pendingResult = null;
                return;
            }
            if (pendingResult != null) {
                Message message = Message.obtain(decodeHandler, R.id.decode_succeeded, pendingResult);
                decodeHandler.sendMessage(message);
            }
            pendingResult = null;
        } catch (IOException ioe) {
            Log.w(logTag, ioe);
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(logTag, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If extras exist but lack the key, getInt returns 0, which is NEVER_USE_REFLINES. Only
        // null extras give ALWAYS_USE_REFLINES.
        attemptCount = getIntent().getExtras() != null ? getIntent().getExtras().getInt(ATTEMPTS_KEY) : ALWAYS_USE_REFLINES;
        // Keeps the display awake and hides the status bar while scanning.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanner);
        // Stays false until surfaceCreated, so onResume waits for the callback.
        this.hasSurface = false;
        // The constructor already prepares the player. onResume calls initMediaPlayer again to
        // rebuild it after onPause closed it.
        beepManager = new BeepManager(this);
        orientationListener = new OrientationListener(this);
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a result is shown restarts scanning instead of leaving. The focus key is
        // swallowed, and the camera key goes to the default handling. Volume up turns the torch on
        // and volume down turns it off.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lastResult != null) {
                // A zero delay posts restart_preview immediately. ScanHandler only requests a new
                // frame if its state is SUCCESS.
                restartPreviewAfterDelay(0L);
                return true;
            }
        } else if (keyCode != KeyEvent.KEYCODE_CAMERA) {
            if (keyCode != KeyEvent.KEYCODE_FOCUS) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    cameraManager.setTorch(true);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    cameraManager.setTorch(false);
                    return true;
                }
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null while paused or before the camera has opened.
     */
    public Handler getHandler() {
        return this.decodeHandler;
    }

    public void handleFailPreview(Bitmap bitmap, float scale) {
    }

    /**
     * If no activity can handle the VIEW intent, a long toast is shown instead of the exception
     * propagating.
     */
    public void openLink(View view) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://barcode-scanner.example/info"));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * When there is no handler, only the viewfinder is restored. Either way lastResult is cleared,
     * so the next Back leaves the activity.
     */
    public void restartPreviewAfterDelay(long delayMillis) {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMillis);
        }
        showViewfinder();
    }

    /**
     * Clearing lastResult here is what turns Back back into a normal exit.
     */
    private void showViewfinder() {
        viewfinderView.setVisibility(View.VISIBLE);
        lastResult = null;
    }

    @Override // android.app.Activity
    protected void onPause() {
        // Setting DONE first means any later restart_preview falls through in requestDecode, which
        // only proceeds from SUCCESS, so no new frames are requested.
        ScanHandler scanHandler = this.decodeHandler;
        if (scanHandler != null) {
            scanHandler.state = ScanState.DONE;
            scanHandler.cameraManager.stopPreview();
            // Asks the decode thread to quit and waits at most 500 ms for it; an interruption
            // simply ends the wait.
            Message.obtain(scanHandler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                scanHandler.decodeThread.join(500L);
            } catch (InterruptedException ex) {
            }
            // Drops results that are already queued so that none is handled after the pause.
            scanHandler.removeMessages(R.id.decode_succeeded);
            scanHandler.removeMessages(R.id.decode_failed);
            // Nulling the handler makes the next initCamera build a fresh one with a new decode
            // thread.
            this.decodeHandler = null;
        }
        // Only unregisters when a sensor was registered. Nulling cameraManager stops
        // onSensorChanged from toggling the torch on a camera that is about to close.
        if (orientationListener.lightSensor != null) {
            ((SensorManager) orientationListener.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(orientationListener);
            orientationListener.cameraManager = null;
            orientationListener.lightSensor = null;
        }
        beepManager.close();
        // The camera is closed last, after the handler has stopped requesting preview frames.
        cameraManager.closeDriver();
        // Removes the callback that onResume added while it waited for a surface, so a late
        // surfaceCreated cannot open the camera after the pause.
        if (!this.hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // The same instance is shared with the viewfinder and the orientation listener below.
        cameraManager = new CameraManager(getApplication());
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        // initCamera builds a new handler once the camera opens.
        decodeHandler = null;
        lastResult = null;
        PreferenceManager.getDefaultSharedPreferences(this);
        // Lets the screen rotate with the device sensor while scanning.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showViewfinder();
        beepManager.initMediaPlayer();
        orientationListener.cameraManager = cameraManager;
        PreferenceManager.getDefaultSharedPreferences(orientationListener.context);
        // The light sensor is used only in AUTO flash mode.
        if (FlashMode.getDefault() == FlashMode.AUTO) {
            SensorManager sensorManager = (SensorManager) orientationListener.context.getSystemService(Context.SENSOR_SERVICE);
            orientationListener.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (orientationListener.lightSensor != null) {
                sensorManager.registerListener(orientationListener, orientationListener.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        this.pendingLabel = null;
        final SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder holder = surfaceView.getHolder();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Log.i("SIZE", "W: " + size.x + " H: " + size.y);
        // A surface that survived the pause is used at once. Otherwise initCamera runs from
        // surfaceCreated.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    /**
     * The result is returned with RESULT_OK only when started for a result. Otherwise
     * the decode stops here and scanning resumes only through Back.
     */
    @Override // com.norviren.aztec.scanner.DecodingListener
    public void onSuccessfulDecode(final DecodeResult result) {
        // getCallingActivity is non-null only when the activity was started with
        // startActivityForResult, as in startForResult.
        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_DATA, result.data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs from ScanHandler.requestDecode on every new frame request. It resets the frame to the
     * laser color and drops any result image, so onDraw goes back to the pulsing outline.
     */
    public void drawViewfinder() {
        viewfinderView.currentColor = viewfinderView.laserColor;
        Bitmap bitmap = viewfinderView.resultBitmap;
        viewfinderView.resultBitmap = null;
        // The field is nulled before the bitmap is recycled, so onDraw never reaches a recycled
        // bitmap.
        if (bitmap != null) {
            bitmap.recycle();
        }
        viewfinderView.invalidate();
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Log.i("SIZE2", "W: " + size.x + " H: " + size.y);
        // A null holder is only logged here; initCamera then throws IllegalStateException for it.
        if (surfaceHolder == null) {
            Log.e(logTag, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Opens the camera only once for each surface.
        if (!this.hasSurface) {
            this.hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // With this false, the next onResume waits for surfaceCreated before opening the camera.
        this.hasSurface = false;
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
}
