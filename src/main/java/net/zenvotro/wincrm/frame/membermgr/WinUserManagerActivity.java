/*
 * Base for member activities. onCreate requests a window without a title and caches the
 * UserManager instance and the activity itself in fields for subclasses, which can use them only
 * after calling super.onCreate.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.stat.WinStatBaseActivity;

public abstract class WinUserManagerActivity extends WinStatBaseActivity {
    protected UserManager userManager;
    protected Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, so subclasses should call
        // setContentView only after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        userManager = UserManager.getInstance(this);
        activity = this;
    }
}
