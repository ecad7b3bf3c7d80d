package net.zenvotro.component.common;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

public class FCBlankController extends FCBaseController {

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Fills content only if super.onCreate left it empty. FVDefaultBlank receives the same bundle.
        if (content == null) {
            content = new FVDefaultBlank();
            content.onCreate(activity, bundle);
        }
    }

}
