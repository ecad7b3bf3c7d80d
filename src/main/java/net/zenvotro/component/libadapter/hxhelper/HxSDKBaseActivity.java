/*
 * Base FragmentActivity that caches the system NotificationManager for subclasses in onCreate and
 * notifies ZenvotroHXReflectHelper.activityResumed on every resume. back(View) finishes the
 * activity and fits an android:onClick handler.
 */
package net.zenvotro.component.libadapter.hxhelper;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class HxSDKBaseActivity extends FragmentActivity {
	protected NotificationManager notificationManager;

	public void back(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZenvotroHXReflectHelper.activityResumed();
	}

}
