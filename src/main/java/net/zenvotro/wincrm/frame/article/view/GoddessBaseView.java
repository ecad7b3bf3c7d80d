package net.zenvotro.wincrm.frame.article.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

/**
 * Base of the article widgets: a FrameLayout that can show a loading dialog over its activity
 * while a request of the widget runs.
 */
public class GoddessBaseView extends FrameLayout {

    private ProgressDialog2 loadingDialog;

    public GoddessBaseView(Context context) {
        super(context);
    }

    public GoddessBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoddessBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(getContext(), 0, R.string.start_activity_waiting);
        }
        if (!loadingDialog.isShowing()
                && !(getContext() instanceof Activity && ((Activity) getContext()).isFinishing())) {
            loadingDialog.show();
        }
    }

    /**
     * May be called from a request thread; the dialog is dismissed on the main thread.
     */
    protected void hideLoading() {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
