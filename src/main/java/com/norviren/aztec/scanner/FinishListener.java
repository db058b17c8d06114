/*
 * Lets one listener object close an activity from a dialog: a button click and a cancel both call
 * finish on the activity given to the constructor, so the dialog cannot leave the user in the
 * activity.
 */
package com.norviren.aztec.scanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the scanner when its camera error dialog is confirmed or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Held for the listener's lifetime; finish is the only call made on it.
     */
    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        activityToFinish.finish();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        activityToFinish.finish();
    }
}
