/*
 * A message dialog with a single button that runs an optional Runnable and then closes. The
 * constructor inflates the given layout, or the normal message layout when the id is 0, sets the
 * window to three quarters of the screen width, wires the button to onClick and installs a show
 * listener. The text setters can be called any time before show(), because the show listener reads
 * the final title and message to set their visibility and alignment.
 */
package net.zenvotro.component.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.util.ScreenUtils;

public class OneButtonDialog extends BaseDialog implements View.OnClickListener {
	
	protected LinearLayout contentContainer;
    private Button oneButton;

    private TextView titleView;
    private TextView messageView;
    private ImageView titleIcon;
    private ImageView imageView;

    /**
     * Set by setButtonCallback; when it is null, the button only dismisses the dialog.
     */
    private Runnable buttonCallback;
    
    public OneButtonDialog(Context context, int resourceId) {
        super(context, R.style.win_dialog_style);
        this.setContentView(resourceId == 0 ? R.layout.component_dlg_cmmn_messagedialog_normal_layout : resourceId);
        contentContainer = (LinearLayout) this.findViewById(R.id.win_dialog_main);
        oneButton = (Button)this.findViewById(R.id.win_dialog_one_btn);
        oneButton.setOnClickListener(this);
        this.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // For example, a 1080-pixel screen gives 810; the cast drops any fraction.
        params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.75);
        this.getWindow().setAttributes(params);

        titleView = (TextView)findViewById(R.id.dlg_cmmn_alert_title);
        titleIcon = (ImageView)findViewById(R.id.dlg_cmmn_alert_title_left_icon);
        messageView = (TextView)findViewById(R.id.dlg_cmmn_alert_msg);
        imageView = (ImageView)findViewById(R.id.dlg_cmmn_alert_image);
        // Dialog keeps a single show listener, so a later setOnShowListener call replaces this
        // layout logic.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // An empty title is hidden instead of being left as a blank row.
                if (TextUtils.isEmpty(titleView.getText().toString())) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                }
                // Exactly one line is centred; any other count, 0 included, aligns the text left
                // and centres it vertically.
                if (messageView.getLineCount() == 1) {
                    messageView.setGravity(Gravity.CENTER);
                } else {
                    messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
            }
        });
    }

    public ImageView getTitleIcon() {
        return titleIcon;
    }

    public void setContent(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view, 0);
    }

    public void setButtonCallback(Runnable runnable) {
        this.buttonCallback = runnable;
    }

    public void setTitleText(String text) {
        titleView.setText(text == null ? "" : text);
    }

    public void setMessageText(String text) {
        messageView.setText(text == null ? "" : text);
    }

    public void setButtonText(String text) {
        // Unlike the title and message setters, this one passes null through unchanged.
        oneButton.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.win_dialog_one_btn) {
            // The callback runs before dismiss(), so a dismiss listener sees its effects.
            if (buttonCallback != null) buttonCallback.run();
            dismiss();
        }
    }

    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }
}
