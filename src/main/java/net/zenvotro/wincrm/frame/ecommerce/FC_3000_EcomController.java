/*
 * Controller with no behaviour of its own; its onCreate only delegates to FCBaseController.
 */
package net.zenvotro.wincrm.frame.ecommerce;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FC_3000_EcomController extends FCBaseController {

	@Override
	public void onCreate(Activity act, Bundle argsSys) {
		super.onCreate(act, argsSys);
	}
}
