/*
 * One digit cell of the countdown. It picks its digit from hours, minutes or seconds according to
 * its time type and draws it as an ImageView with a bar background and a digit image from a black
 * or white set. updateCountdown may be called off the main thread, so it only computes the digit
 * and posts a Handler message. The handler either shows the first digit directly (what 1) or, on a
 * change (what 2), fades the old image out and scales a new one in. The handler holds the view
 * only weakly, so queued messages do not keep a removed view alive.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.timecount;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import net.zenvotro.wincrm.R;

public class TimerView extends LinearLayout {
	/**
	 * Colour type: 0 uses black digits on the gray bar, 1 uses white digits on the red bar. It
	 * indexes barResources, so only 0 and 1 are valid.
	 */
	private int type = 0;
	/**
	 * 4/5 hour tens/ones, 0/1 minute tens/ones, 2/3 second tens/ones. It is also the view id set
	 * by TimerGroupView.
	 */
	private int timetype;
	private Handler handler;
	private Animation scaleInAnimation;
	private Animation alphaOutAnimation;
	private final Context context;
	/**
	 * The digit last sent for display. digit holds the latest computed one, which the change
	 * handler draws.
	 */
	private int shownDigit;
	private int digit;
	private int state;

	private final int[] blackDigits = {
		R.drawable.wincrm_bg_prod_clock_time_number_black0,
		R.drawable.wincrm_bg_prod_clock_time_number_black1,
		R.drawable.wincrm_bg_prod_clock_time_number_black2,
		R.drawable.wincrm_bg_prod_clock_time_number_black3,
		R.drawable.wincrm_bg_prod_clock_time_number_black4,
		R.drawable.wincrm_bg_prod_clock_time_number_black5,
		R.drawable.wincrm_bg_prod_clock_time_number_black6,
		R.drawable.wincrm_bg_prod_clock_time_number_black7,
		R.drawable.wincrm_bg_prod_clock_time_number_black8,
		R.drawable.wincrm_bg_prod_clock_time_number_black9 };
	private final int[] whiteDigits = {
		R.drawable.wincrm_bg_prod_clock_time_number_white0,
		R.drawable.wincrm_bg_prod_clock_time_number_white1,
		R.drawable.wincrm_bg_prod_clock_time_number_white2,
		R.drawable.wincrm_bg_prod_clock_time_number_white3,
		R.drawable.wincrm_bg_prod_clock_time_number_white4,
		R.drawable.wincrm_bg_prod_clock_time_number_white5,
		R.drawable.wincrm_bg_prod_clock_time_number_white6,
		R.drawable.wincrm_bg_prod_clock_time_number_white7,
		R.drawable.wincrm_bg_prod_clock_time_number_white8,
		R.drawable.wincrm_bg_prod_clock_time_number_white9 };
	private int[] currentDigits = blackDigits;

	private final int[] barResources = {
		R.drawable.wincrm_bg_prod_clock_time_bar_gray,
		R.drawable.wincrm_bg_prod_clock_time_bar_red };

	public TimerView(Context context, int timetype) {
		super(context);
		this.context = context;
		this.timetype = timetype;
		this.initAnimations();
	}

	public TimerView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initAnimations();
	}

	private void showDigit(int digit) {
		clearViews();
		ImageView imageView = new ImageView(context);
		this.applyDigit(imageView, digit);
		this.addView(imageView);
	}

	/**
	 * Both drawables are chosen from the current colour type. getDrawable must be a BitmapDrawable
	 * for the cast to succeed.
	 */
	private void applyDigit(final ImageView imageView, int digit) {
		imageView.setBackgroundResource(barResources[type]);
		imageView.setImageResource(currentDigits[digit]);
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		if (bitmap.isRecycled()) {
			bitmap.recycle();
		}
		this.shownDigit = digit;
	}

	/**
	 * Example: 7 h 42 min gives type 4 → 0, type 5 → 7, type 0 → 4, type 1 → 2. Above 99 hours
	 * every cell shows the pattern 99:59:59 no matter the time type.
	 */
	private int computeDigit(int hours, int minutes, int seconds) {
		int digit = 0;
		if (hours > 99) {
			// tens digits of minutes and seconds show 5, all others 9
			if ((timetype == 0)
				|| (timetype == 2)) {
				digit = 5;
			} else {
				digit = 9;
			}
			return digit;
		}

		switch (timetype) {
		case 4:
			digit = hours / 10;
			break;
		case 5:
			digit = hours % 10;
			break;
		case 0:
			digit = minutes / 10;
			break;
		case 1:
			digit = minutes % 10;
			break;
		case 2:
			digit = seconds / 10;
			break;
		case 3:
			digit = seconds % 10;
			break;
		default:
			break;
		}
		// Hours above 99 returned earlier, so this caps only minutes or seconds above 99.
		if (digit > 9) {
			digit = 9;
		}
		return digit;
	}

	private void initAnimations() {
		scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.component_scale_in);
		alphaOutAnimation = AnimationUtils.loadAnimation(context, R.anim.component_alpha_out);
		// Handler() binds to the looper of the thread that builds the view, so messages are
		// handled on that thread.
		handler = new TimerHandler(this);
	}

	public void clearViews() {
		removeAllViews();
	}

	public void updateCountdown(int hours, int minutes, int seconds) {
		this.digit = this.computeDigit(hours, minutes, seconds);
		// The first update shows the digit without animation. shownDigit is set right away so the
		// check below does not also post a change.
		if (getChildCount() == 0) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = digit;
			handler.sendMessage(msg);
			shownDigit = digit;
		}
		if (shownDigit != digit) {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = digit;
			handler.sendMessage(msg);
		}
	}

	public int getState() {
		return state;
	}

	public int getTimetype() {
		return timetype;
	}

	public int getType() {
		return type;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTimetype(final int timetype) {
		this.timetype = timetype;
	}

	public void setType(int type) {
		this.type = type;
		if (type == 0) {
			this.currentDigits = blackDigits;
		} else if (type == 1) {
			this.currentDigits = whiteDigits;
		}
	}

	private static class TimerHandler extends Handler {
		private final WeakReference<TimerView> viewRef;

		public TimerHandler(TimerView view) {
			viewRef = new WeakReference<TimerView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			TimerView view = viewRef.get();
			if (view != null) {
				int digit = msg.arg1;
				if (msg.what == 1) {
					view.showDigit(digit);
				} else {
					ImageView imageView = new ImageView(view.context);
					// Draws view.digit, the newest computed value, rather than msg.arg1. If
					// several changes are queued, each draws the latest digit.
					view.applyDigit(imageView, view.digit);
					imageView.startAnimation(view.scaleInAnimation);
					// The old image is removed right after its fade-out starts, so only the new
					// image stays in the cell.
					if (view.getChildAt(0) != null) {
						(view.getChildAt(0)).startAnimation(view.alphaOutAnimation);
						view.removeViewAt(0);
					}
					view.addView(imageView);
				}
			}
		}
	}

}
