/*
 * A title-and-message dialog without buttons, opened at three quarters of the screen width. The
 * constructor inflates the given layout, or a default one when the id is 0, looks up the title,
 * icon, message and content views by id, and turns off closing by outside touch. Callers fill it
 * through the setters before show().
 */
package net.zenvotro.component.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.util.ScreenUtils;

public class NoButtonDialog extends BaseDialog implements View.OnClickListener {
	
	/**
	 * Parent for custom content; setContent empties it first.
	 */
	protected LinearLayout contentContainer;

    private TextView titleView;
    private TextView messageView;
    private ImageView titleIcon;
    private ImageView imageView;

    public NoButtonDialog(Context context, int resourceId) {
        super(context, R.style.ScoreDialogStyle);
        // A custom layout must hold the ids looked up below; a missing id leaves its field null,
        // and the setter that uses it throws.
        this.setContentView(resourceId == 0 ? R.layout.component_dlg_cmmn_nobutton_dialog_layout : resourceId);
        contentContainer = (LinearLayout) this.findViewById(R.id.win_dialog_main);
        titleIcon = (ImageView)findViewById(R.id.dlg_cmmn_alert_title_left_icon);
        titleView = (TextView)findViewById(R.id.dlg_cmmn_alert_title);
        this.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // For example, a 1080-pixel screen gives 810; the cast drops any fraction.
        params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.75);
        this.getWindow().setAttributes(params);
        messageView = (TextView)findViewById(R.id.dlg_cmmn_alert_msg);
        imageView = (ImageView)findViewById(R.id.dlg_cmmn_alert_image);
    }

    public ImageView getTitleIcon() {
        return titleIcon;
    }

    public void setBackgroundResource2(int resId) {
        // android.R.id.content is the frame that holds the inflated layout, so child 0 is that
        // layout's root view.
        ViewGroup layout = (ViewGroup)this.getWindow().getDecorView().findViewById(android.R.id.content);
        layout.getChildAt(0).setBackgroundResource(resId);
    }

    public void setContent(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view, 0);
    }

    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    public void setTitleText(String text) {
        // null is shown as an empty title rather than passed to setText.
        titleView.setText(text == null ? "" : text);
    }

    public void setMessageText(String text) {
        messageView.setText(text == null ? "" : text);
    }

    @Override
    public void onClick(View view) {

    }

}
