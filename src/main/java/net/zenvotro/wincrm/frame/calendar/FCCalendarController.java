/*
 * A tab controller that adds nothing of its own; onCreate only passes through to FCBaseController.
 */
package net.zenvotro.wincrm.frame.calendar;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCCalendarController extends FCBaseController {

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
	}

}
