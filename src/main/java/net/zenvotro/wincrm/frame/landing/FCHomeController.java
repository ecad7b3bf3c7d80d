/*
 * Controller that adds no behaviour of its own: the empty constructor and the onCreate override
 * only defer to FCBaseController, so every lifecycle effect comes from the base class.
 */
package net.zenvotro.wincrm.frame.landing;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

/**
 * 首页
 *
 */
public class FCHomeController extends FCBaseController {

    public static final String TAG = FCHomeController.class.getSimpleName();

    public FCHomeController() {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }
}
