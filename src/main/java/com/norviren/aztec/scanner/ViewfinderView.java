/*
 * Draws the scanner overlay. Four bands shade everything outside the camera's framing rectangle.
 * Inside it, the view draws either a result bitmap or a pulsing outline. Each outline draw
 * advances one alpha step and schedules a redraw of just the frame area 80 ms later, so the pulse
 * keeps running until a bitmap is set. The activity's drawViewfinder clears the bitmap and resets
 * currentColor.
 */
package com.norviren.aztec.scanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.norviren.aztec.scanner.control.CameraManager;

public final class ViewfinderView extends View {
    /**
     * Eight alpha steps with 80 ms between redraws give one full pulse every 640 ms.
     */
    private static final int[] PULSE_ALPHAS = {0, 64, 128, 192, 255, 192, 128, 64};
    Bitmap resultBitmap;
    private CameraManager cameraManager;
    private final int coolOffColor;
    final int laserColor;
    private final int maskColor;
    private final int resultColor;
    private final int resultPointColor;
    private int pulseIndex;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int currentColor;

    public ViewfinderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Resources resources = getResources();
        this.maskColor = resources.getColor(R.color.scanner_viewfinder_mask);
        this.resultColor = resources.getColor(R.color.scanner_result_view);
        this.laserColor = resources.getColor(R.color.scanner_viewfinder_laser);
        this.coolOffColor = resources.getColor(R.color.scanner_viewfinder_cooloff);
        this.resultPointColor = resources.getColor(R.color.scanner_possible_result_points);
        this.pulseIndex = 0;
        this.currentColor = this.laserColor;
    }

    public final void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        int bandColor;
        // Nothing is drawn until a camera manager is set and both rectangles are available.
        if (cameraManager == null) {
            return;
        }
        Rect framingRect = cameraManager.getFramingRect();
        Rect previewRect = this.cameraManager.getPreviewFramingRect();
        if (framingRect == null || previewRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (this.resultBitmap != null) {
            bandColor = this.resultColor;
        } else {
            bandColor = this.maskColor;
        }
        paint.setColor(bandColor);
        // The bands above and below span the full width. The side bands cover rows top through
        // bottom inclusive, and the +1 offsets keep the right and bottom frame edges unshaded. For
        // example, with right = 300, the right band starts at 301.
        canvas.drawRect(0.0f, 0.0f, width, framingRect.top, this.paint);
        canvas.drawRect(0.0f, framingRect.top, framingRect.left, framingRect.bottom + 1, this.paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, this.paint);
        canvas.drawRect(0.0f, framingRect.bottom + 1, width, height, this.paint);
        if (this.resultBitmap != null) {
            // The result image is drawn at alpha 160 of 255, scaled into the frame. Returning here
            // schedules no redraw, so the pulse stops.
            this.paint.setAlpha(160);
            canvas.drawBitmap(this.resultBitmap, null, framingRect, this.paint);
            return;
        }
        this.paint.setColor(this.currentColor);
        this.paint.setAlpha(PULSE_ALPHAS[this.pulseIndex]);
        this.pulseIndex = (this.pulseIndex + 1) % PULSE_ALPHAS.length;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(3.0f);
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom, this.paint);
        // Resets the style so that the next draw fills its bands.
        this.paint.setStyle(Paint.Style.FILL);
        // The redraw area extends 6 px past each side of the frame, so it covers the 3 px outline
        // stroke.
        postInvalidateDelayed(80L, framingRect.left - 6, framingRect.top - 6, framingRect.right + 6, framingRect.bottom + 6);
    }
}
