/*
 * A tab container controller with no behavior of its own: onCreate only delegates to
 * FCBaseController.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCC000TabContainerController extends FCBaseController {

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
	}

}
