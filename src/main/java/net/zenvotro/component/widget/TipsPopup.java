/*
 * Shows a full-screen tip image at most once per name, recording in PreferenceStore that it has
 * been shown. If the stored flag is already false, the constructor builds nothing, and showAt and
 * setPreviewImage do nothing while dismiss finds no window. Tapping the image dismisses the popup.
 * Dismissing it, or setting a new preview image, recycles the bitmap it holds.
 */
package net.zenvotro.component.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.StatusBarUtils;

public class TipsPopup {

    private PopupWindow popupWindow;
    private ImageView imageView;
    private String tipsKey;
    private int popupWidth, popupHeight;
    private Bitmap previewBitmap;
    private Activity activity;
    /**
     * Read once at construction; showAt stores false but leaves this field true, so the same
     * instance can still be shown again.
     */
    private boolean shown = true;

    public TipsPopup(Activity act, String name) {
        // One preference key per tip name, so each name is tracked separately.
        tipsKey = "tips_show_::::::" + name;
        shown = PreferenceStore.getBooleanOr(act, tipsKey, true);
        if (shown) {
            activity = act;
            View contentView = LayoutInflater.from(activity).inflate(
                    R.layout.component_wgt_widget_tips_window_layout, null);
            imageView = (ImageView) contentView.findViewById(R.id.tip_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            popupWidth = ScreenUtils.getScreenWidth(activity);
            popupHeight = ScreenUtils.getScreenHeight(activity);
            popupWindow = new PopupWindow(contentView, popupWidth, popupHeight);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    recycleBitmap();
                }
            });
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = popupWidth;
            // The image is the screen height less the status bar height, inside a popup that is
            // the full screen height.
            layoutParams.height = popupHeight - StatusBarUtils.getStatusBarHeight(activity);
            imageView.setLayoutParams(layoutParams);
        }
    }

    private void recycleBitmap() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The new bitmap is set before the old one is recycled, so the view never draws a recycled
     * bitmap. Any bitmap passed in gets recycled here later, on replacement or dismissal, so
     * callers must not keep using it.
     */
    public void setPreviewImage(Bitmap bitmap) {
        if (shown) {
            imageView.setImageBitmap(bitmap);
            recycleBitmap();
            previewBitmap = bitmap;
        }
    }

    public void showAt(View parent) {
        if (shown) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            // The flag is saved when the tip is shown, not when it is dismissed, so a later
            // TipsPopup with this name builds nothing.
            PreferenceStore.putBoolean(activity, tipsKey, false);
        }
    }
}
