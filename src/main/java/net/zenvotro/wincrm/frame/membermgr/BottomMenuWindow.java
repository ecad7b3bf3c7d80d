/*
 * Builds a bottom popup menu from an inflated vertical layout plus three buttons created in code:
 * gallery, take photo and cancel. Each tap is reported to one registered listener as a numeric
 * index. The constructor sizes and styles the popup differently per channel. Call setMenuListener
 * before showing the menu, because a tap with no listener neither dismisses the popup nor reports
 * anything.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.wincrm.R;

public class BottomMenuWindow extends PopupWindow implements View.OnClickListener {
	private LinearLayout container;
	private Button galleryButton;
	private Button takePhotoButton;
	private Button cancelButton;
	private BottomMenuListener listener;

	public BottomMenuWindow(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		container = (LinearLayout) inflater.inflate(
				R.layout.wincrm_wgt_bottommenuwindow_layout, null);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(20, 20, 20, 20);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		galleryButton = new Button(context);
		galleryButton.setText(context.getString(R.string.ams_photo_from_gallery));
		// On the baby channel the labels of the first two buttons are swapped, but the indices in
		// onClick stay tied to the fields, so index 0 then comes from the button labelled take
		// photo.
		if (ChannelChecks.isBabyChannel()) {
			galleryButton.setText(context.getString(R.string.take_photo));
		}
		galleryButton.setTextSize(20.0f);
		galleryButton.setPadding(20, 0, 20, 0);
		galleryButton.setGravity(Gravity.CENTER);
		galleryButton.setOnClickListener(this);
		container.addView(galleryButton, layoutParams);

		takePhotoButton = new Button(context);
		takePhotoButton.setText(context.getString(R.string.take_photo));
		if (ChannelChecks.isBabyChannel()) {
			takePhotoButton.setText(context.getString(R.string.ams_photo_from_gallery));
		}
		takePhotoButton.setTextSize(20.0f);
		takePhotoButton.setPadding(20, 0, 20, 0);
		takePhotoButton.setGravity(Gravity.CENTER);
		takePhotoButton.setOnClickListener(this);
		// The top margin is set on the shared params just before each add: 10 above the second
		// button, and later 30 above cancel.
		layoutParams.setMargins(0, 10, 0, 0);
		container.addView(takePhotoButton, layoutParams);

		cancelButton = new Button(context);
		cancelButton.setText(context.getString(R.string.cancel));
		cancelButton.setTextSize(20.0f);
		cancelButton.setPadding(20, 0, 20, 0);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setOnClickListener(this);
		layoutParams.setMargins(0, 30, 0, 0);
		container.addView(cancelButton, layoutParams);

		// On the consumer and baby channels the popup is as wide as the screen minus 40 px (1080
		// becomes 1040), gets a drawable background and is touchable outside. The context must be
		// an Activity here, or the cast throws ClassCastException.
		if (ChannelChecks.isConsumerChannel() || ChannelChecks.isBabyChannel()) {
			DisplayMetrics dm = new DisplayMetrics();
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			setContentView(container);

			setWidth(dm.widthPixels - 40);
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			setBackgroundDrawable(activity.getResources().getDrawable(
					R.xml.component_bottom_menu_window));
			setOutsideTouchable(true);
		} else {
			// Other channels fill the parent's width and set no background.
			setContentView(container);
			setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	public void setMenuListener(BottomMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, a tap does nothing, not even dismiss.
		if (listener != null) {
			dismiss();

			if (v == galleryButton) {
				listener.onItemSelected(0);
			} else if (v == takePhotoButton) {
				listener.onItemSelected(1);
			} else if (v == cancelButton) {
				// Cancel reports 3, not 2, so listeners must compare against exactly 0, 1 and 3.
				listener.onItemSelected(3);
			}
		}
	}

	public interface BottomMenuListener {
		void onItemSelected(int index);
	}
}
