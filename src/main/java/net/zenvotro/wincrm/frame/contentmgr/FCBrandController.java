/*
 * A tab controller that adds no behaviour: its constructor is empty and onCreate only calls
 * FCBaseController's version.
 */
package net.zenvotro.wincrm.frame.contentmgr;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCBrandController extends FCBaseController
{
    public FCBrandController()
    {
    }

    @Override
    public void onCreate(Activity activity, Bundle state)
    {
        super.onCreate(activity, state);
    }
}
