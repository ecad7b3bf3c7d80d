/*
 * Two-button confirm dialog with a title, a message and an optional image, inflated from the given
 * layout or from a default one when 0 is passed. A button click goes to that button's
 * DialogCallback if one is set, and the callback then owns closing the dialog. Otherwise the
 * button's Runnable runs, if there is one, and the dialog dismisses itself. Title visibility and
 * message alignment are decided when the dialog is shown, from the text the setters have put in
 * place.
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

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    protected LinearLayout mainLayout;

    private Button leftButton;

    private Button rightButton;

    private ImageView leftIcon;

    private TextView titleView;

    private TextView messageView;
    
    private ImageView imageView;
    
    private Runnable leftAction;
    
    private Runnable rightAction;
    
    private DialogCallback leftCallback;
    
    private DialogCallback rightCallback;
    
    public ConfirmDialog(Context context, int layout) {

        super(context, R.style.win_dialog_style);
        
        // 0 means no layout was given. A custom layout still has to contain both button ids,
        // because click listeners are set on them right away.
        if (layout == 0) {
            layout = R.layout.component_dlg_cmmn_confirmdialog_normal_layout;
        }
        
        setContentView(layout);

        mainLayout = (LinearLayout) findViewById(R.id.win_dialog_main);
        leftButton = (Button) findViewById(R.id.win_dialog_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (Button) findViewById(R.id.win_dialog_right_btn);
        rightButton.setOnClickListener(this);
        leftIcon = (ImageView) findViewById(R.id.dlg_cmmn_alert_title_left_icon);

        // Outside taps don't cancel the dialog. Width is three quarters of the screen width, so
        // 1080 pixels gives 810.
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.75);
        getWindow().setAttributes(lp);

		titleView = (TextView) findViewById(R.id.dlg_cmmn_alert_title);
		messageView = (TextView) findViewById(R.id.dlg_cmmn_alert_msg);
		
		imageView = (ImageView) findViewById(R.id.dlg_cmmn_alert_image);
		
	
        this.setOnShowListener(new DialogInterface.OnShowListener() {

        	@Override
        	public void onShow(DialogInterface dialogInterface) {

        		// An empty title, including the empty string that setTitleText stores for null,
        		// hides the title row.
        		if (TextUtils.isEmpty(titleView.getText().toString())) {
        			titleView.setVisibility(View.GONE);
        		} else {
        			titleView.setVisibility(View.VISIBLE);
        		}

        		// A single-line message is centred; longer messages are left-aligned and
        		// vertically centred.
        		if (messageView.getLineCount() == 1) {
        			messageView.setGravity(Gravity.CENTER);
        		} else {
        			messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        		}
        	}
        });
    }

    public ImageView getLeftIcon() {
    	return this.leftIcon;
    }
    
    
    public void setImageResource(int resid){
    	
    	imageView.setBackgroundResource(resid);
        imageView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Removes every child of mainLayout and puts the given view in their place.
     */
    public void setMainContent(View view) {
        mainLayout.removeAllViews();
        mainLayout.addView(view, 0);
    }

    public void setLeftAction(Runnable action){
    	this.leftAction = action;
    }
    
    public void setTitleText(String title) {

        if (title == null) {
            title = "";
        }
        titleView.setText(title);
    }

    public void setLeftCallback(DialogCallback leftCallback) {
        this.leftCallback = leftCallback;
    }

    public void setRightButtonVisibility(int visibility){
        rightButton.setVisibility(visibility);
    }
    
    public void setRightAction(Runnable action){
    	this.rightAction = action;
    }
    
    public void setMessage(String message) {

        if (message == null) {
            message = "";
        }
        messageView.setText(message);
    }

    public void setRightCallback(DialogCallback rightCallback) {
        this.rightCallback = rightCallback;
    }

    public void setLeftButtonText(String text) {
    	leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
    	rightButton.setText(text);
    }

   @Override
    public void onClick(View view) {

        // A callback takes precedence over the Runnable for the same button, and on that path the
        // dialog is not dismissed, so the callback must call dismiss itself if the dialog should
        // close.
        int id = view.getId();
        if (id == R.id.win_dialog_left_btn) {
			if (leftCallback != null) {
				leftCallback.onAction(this);
			} else {
				if (leftAction != null) {
					leftAction.run();
				}

				dismiss();
			}

		} else if (id == R.id.win_dialog_right_btn) {
			if (rightCallback != null) {
				rightCallback.onAction(this);
			} else {
				if (rightAction != null) {
					rightAction.run();
				}

				dismiss();
			}
		}
    }
   
   /**
    * Sends resource titles to the custom title view instead of the window title.
    */
   @Override
   public void setTitle(int resid) {
	   titleView.setText(resid);
   }
  
}
