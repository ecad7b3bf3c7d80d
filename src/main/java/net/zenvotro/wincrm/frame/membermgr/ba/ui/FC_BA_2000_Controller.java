/*
 * A controller that adds nothing to FCBaseController; its onCreate only calls the superclass.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FC_BA_2000_Controller extends FCBaseController {
	
    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
    }
}
