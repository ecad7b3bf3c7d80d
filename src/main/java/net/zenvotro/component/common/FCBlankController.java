package net.zenvotro.component.common;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCBlankController extends FCBaseController {

    @Override
    public void init(Activity activity, Bundle bundle) {
        super.init(activity, bundle);
        // Fills content only if super.init left it empty. FVDefaultBlank receives the same bundle.
        if (content == null) {
            content = new FVDefaultBlank();
            content.onCreate(activity, bundle);
        }
    }

}
