package net.zenvotro.component.widget.dialog;

import android.content.Context;

/**
 * The waiting dialog of the GSK and local screens: a ProgressDialog2 under the name they use.
 */
public class LoadingDialog extends ProgressDialog2 {

    public LoadingDialog(Context context, int title, int message) {
        super(context, title, message);
    }

    public LoadingDialog(Context context, String title, String message) {
        super(context, title, message);
    }
}
