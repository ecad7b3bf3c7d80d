/*
 * Shows a member-center page chosen from view configuration. On create it looks up the class name
 * for fcCode. When none is configured and the code is not a known properties value, it logs the
 * miss, jumps to the not-found screen and finishes this activity. Otherwise it builds the page for
 * fcCode and fvCode, falling back to a blank page, hands it the "bundledata" extras and shows its
 * content view. Activity results, back presses and lifecycle events are then passed on to that
 * page object.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.FVDefaultBlank;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;

public class FC_2000_MemberCenterActivity extends ResourceDownloaderBaseActivity {
    private LifecycleCallback page;

    private void loadPage() {
        ViewConfigParser parser = ViewConfigParser.getInstance();
        String className = parser.lookupString(this.fcCode);
        // Both checks must hold to redirect, so a code listed in properties still goes on to
        // findView even when it has no class name.
        if (TextUtils.isEmpty(className) && !WinFcConstant.isPropertiesValue(this.fcCode))
        {
            Logger.timeTraceInMain(new String[] {
                FCNotFoundActivity.TAG, this.fcCode, className
            });
            Intent intent = new Intent(this, FCNotFoundActivity.class);
            NaviEngine.doJumpForwardFinish(this, intent);
            return;
        }

        // findView may return null, and the blank page keeps page non-null for the later lifecycle
        // calls in the normal path.
        page = parser.findView(fcCode, fvCode);
        if (page == null)
            page = new FVDefaultBlank();

        Bundle extra = getIntent().getBundleExtra("bundledata");
        page.onCreate(this, extra);
        setContentView(page.getContentView());
        this.autoLoad = false;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        page.onActivityResult(requestCode, resultCode, data); 
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the page reports needsLogin, and the activity only closes when
        // no login is required.
        if (!page.needsLogin())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (page != null)
            page.onPause();
    }

    @Override
    public void onPause() {
        super.onPause();
        page.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onStop();
    }
}
