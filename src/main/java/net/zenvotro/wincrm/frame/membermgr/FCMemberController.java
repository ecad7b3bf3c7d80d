/*
 * Tab controller for the member module; onCreate only delegates to FCBaseController and adds
 * nothing of its own.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCMemberController extends FCBaseController {

	@Override
	public void onCreate(Activity activity, Bundle bundle) {
		super.onCreate(activity, bundle);
	}

}
