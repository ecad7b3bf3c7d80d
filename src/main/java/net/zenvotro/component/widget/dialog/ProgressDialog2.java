/*
 * Progress dialog with a title, a message, an optional percentage label and a spinning image. show
 * starts the spin after the window appears, and cancel and dismiss stop it after closing; all
 * three log any exception instead of throwing it. The spin uses StepInterpolator, so the image
 * turns in discrete jumps.
 */
package net.zenvotro.component.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.log.Logger;

public class ProgressDialog2 extends BaseDialog {


	private static final String TAG = ProgressDialog2.class.getSimpleName();
	public Context context;
	public TextView titleView;
	public TextView messageView;
	public ImageView progressBar;
	public TextView progressValue;
	public Button oneButton;
	public Animation spinAnimation;

	public ProgressDialog2(Context context) {

		super(context, R.style.dialog);
		setContentView(R.layout.component_wgt_widget_progress_dialog_layout);

		this.context = context;

		titleView = (TextView) findViewById(R.id.title);
		messageView = (TextView) findViewById(R.id.message);
		progressBar = (ImageView) findViewById(R.id.progress_bar);
		progressValue = (TextView) findViewById(R.id.progress_value);

		oneButton = (Button) findViewById(R.id.win_dialog_one_btn);
	}

	public ProgressDialog2(Context context, int title, int message) {
		this(context);
		setTitle(title);
		setMessage(message);
	}

	public ProgressDialog2(Context context, String title, String message) {

		this(context);
		setMessage(message);
		setTitleText(title);
	}

	/**
	 * Loads a fresh animation on each call; cancel and dismiss stop whichever one was started
	 * last.
	 */
	public void startSpinAnimation() {
		spinAnimation = AnimationUtils.loadAnimation(context, R.anim.component_progress_rotate);
		spinAnimation.setInterpolator(new StepInterpolator());
		progressBar.startAnimation(spinAnimation);
	}

	public void setMessage(int resid) {
		messageView.setText(resid);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Clamps the value to 0..100 and reveals the label, so -5 shows "0%" and 150 shows "100%".
	 */
	public void setProgress(int progress) {

		if (progress < 0) {
			progress = 0;
		}

		if (progress > 100) {
			progress = 100;
		}
		progressValue.setVisibility(View.VISIBLE);
		progressValue.setText(progress + "%");
	}


	public void setTitleText(String title) {

		// Null or empty text hides the title view. A later non-empty title sets the text but does
		// not make the view visible again.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void cancel() {

		// Any exception while closing is logged at debug level and not rethrown.
		try {

			super.cancel();
			if (spinAnimation != null) {

				spinAnimation.cancel();
			}
		} catch (Exception e) {

			Logger.debug(TAG, e.getMessage());
		}
	}

	@Override
	public void dismiss() {

		try {

			super.dismiss();
			if (spinAnimation != null) {

				spinAnimation.cancel();
			}
		} catch (Exception e) {

			Logger.debug(TAG, e.getMessage());
		}
	}

	@Override
	public void setTitle(int title) {

		// A resource id of 0 or less hides the title instead of setting text.
		if (title > 0) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {

		try {

			super.show();
			startSpinAnimation();
		} catch (Exception e) {

			Logger.debug(TAG, e.getMessage());
		}
	}

	/** Snaps the rotation to twelve discrete steps. */
	public static class StepInterpolator extends LinearInterpolator {

    	@Override
		public float getInterpolation(float input) {
			// Truncates input down to a multiple of 1/12. For example, 0.2 becomes 2.4 steps, then
			// 2, then about 0.167, so the angle holds still between steps.
			return 0.083333336F * (int) (input / 0.083333336F);
		}
   }

}
