/*
 * Concrete FCBaseController with no added behavior; onCreate only delegates upward.
 */
package net.zenvotro.component.common.tabspec;

import android.app.Activity;
import android.os.Bundle;

public class FCPageController extends FCBaseController {

    @Override
    public void onCreate(Activity activity, Bundle extras) {
        super.onCreate(activity, extras);
    }
}
