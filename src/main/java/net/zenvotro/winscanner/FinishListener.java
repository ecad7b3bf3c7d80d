/*
 * Finishes the given activity both when a dialog button is pressed and when the dialog is
 * cancelled.
 */
package net.zenvotro.winscanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the scanner screen when its error dialog is confirmed or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activityToFinish.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The button pressed is ignored, so every button finishes the activity.
        activityToFinish.finish();
    }
}
