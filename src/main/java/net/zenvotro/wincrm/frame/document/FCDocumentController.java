package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.TabSpecController;

/**
 * Adds nothing to TabSpecController. onCreate only delegates.
 */
public class FCDocumentController extends TabSpecController {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }
}
