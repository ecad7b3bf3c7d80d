/*
 * Shows a short, centered custom toast built from an inflated layout with an optional icon and a
 * message. Each showMessage call switches to the main thread and builds a fresh helper with its
 * own inflated view. It then sets the message with no icon and posts again through
 * showOnMainThread to showToast, which configures and shows the Toast.
 */
package net.zenvotro.toast;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.util.UtilsThread;

public class ToastHelper {

    private Context context;
    private CharSequence message;
    /**
     * A value of zero or less hides the icon, and both showMessage variants set -1.
     */
    private int iconResId;
    private View view;

    /**
     * Child views of view, found once in the constructor and updated by showToast just before
     * showing.
     */
    private ImageView iconView;
    private TextView messageView;

    // the passed context is not used; the toast is always built on the application context
    private ToastHelper(Context context) {
        this.context = AppContext.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        view = layoutInflater.inflate(ResourceIds.LayoutIds.getWinToastLayoutId(), null);
        iconView = (ImageView) view.findViewById(ResourceIds.ViewIds.getToastIconId());
        messageView = (TextView) view.findViewById(ResourceIds.ViewIds.getToastTextId());
    }

    private void showOnMainThread(final int gravity, final int yOffset) {
        UtilsThread.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                showToast(gravity, yOffset);

            }
        });
    }

    public static void showMessage(final Context context, final int stringId) {

        UtilsThread.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                ToastHelper toastHelper = new ToastHelper(context);
                toastHelper.iconResId = -1;
                // The string resource is resolved here on the main thread with the caller's
                // context, while the layout uses the application context.
                toastHelper.message = context.getString(stringId);

                toastHelper.showOnMainThread(Gravity.CENTER, 0);
            }
        });
    }

    public static void showMessage(final Context context, final CharSequence message) {

        UtilsThread.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                ToastHelper toastHelper = new ToastHelper(context);
                toastHelper.iconResId = -1;
                toastHelper.message = message;
                toastHelper.showOnMainThread(Gravity.CENTER, 0);
            }
        });
    }

    private void showToast(int gravity, int yOffset) {
        // Duration is fixed at LENGTH_SHORT and the horizontal offset at 0. Gravity and vertical
        // offset come from the caller, which for both showMessage variants are center and 0.
        int duration = Toast.LENGTH_SHORT;
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(gravity, 0, yOffset);

        if (iconResId <= 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResId);
        }

        // A null or empty message shows nothing, even though the icon view has already been
        // configured.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            toast.show();
        }
    }
}
