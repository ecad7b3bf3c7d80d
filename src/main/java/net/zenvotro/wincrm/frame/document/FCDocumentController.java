/*
 * Controller for the document frame that keeps all FCBaseController behaviour; its single override
 * forwards the activity and saved state unchanged.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

/**
 * Adds nothing to FCBaseController. onCreate only delegates.
 */
public class FCDocumentController extends FCBaseController {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }
}
