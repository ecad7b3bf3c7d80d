/*
 * Hosts a page handler chosen from the view configuration by the activity's fc and fv codes, and
 * forwards lifecycle calls, activity results and back presses to it. onCreate looks up a class
 * name for fcCode. If none is configured and the code is not a known properties value, it forwards
 * to FCNotFoundActivity. Otherwise it creates the handler with the intent's "bundledata" bundle
 * and shows the handler's view. Any setup exception is only logged, so pageHandler can stay null,
 * and every later callback checks for that.
 */
package net.zenvotro.wincrm.frame.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;

public class FC_9100_Setting extends ResourceDownloaderBaseActivity {
    
    private static final String TAG = FC_9100_Setting.class.getSimpleName();

    /**
     * Stays null if setup redirects or throws, so every forwarding method checks it first.
     */
    private LifecycleCallback pageHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.timeTraceInMain();
        super.onCreate(savedInstanceState);
        try {
            autoLoad = false;
            ViewConfigParser viewCfgParser = ViewConfigParser.getInstance();
            String className = viewCfgParser.lookupString(this.fcCode);
            
            if (TextUtils.isEmpty(className) && !WinFcConstant.isPropertiesValue(fcCode)) {
                Logger.timeTraceInMain(FCNotFoundActivity.TAG, fcCode, className);
                
                // Returns without creating a handler, so the forwarding methods below do nothing
                // for this activity.
                Intent intent = new Intent(this, FCNotFoundActivity.class);
                NaviEngine.doJumpForward(this, intent);
                return;
            }
            
            // The handler must exist before setContentView because the content view comes from it.
            pageHandler = viewCfgParser.findView(fcCode, fvCode);
            pageHandler.onCreate(this, this.getIntent().getBundleExtra("bundledata"));
            
            setContentView(pageHandler.getContentView());
        } catch (Exception e) {
            Logger.traceArgs(TAG, fcCode, fvCode);
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        Logger.timeTraceInMain();
    }
    
    @Override
    public void onSuccess() {
        Logger.timeTraceInMain();
    }


    @Override
    protected void onContentReady() {
    }

    @Override
    public void onDestroy(){
        Logger.timeTraceInMain();
        super.onDestroy();
        if (pageHandler != null) {
            pageHandler.onPause();
        }
        Logger.timeTraceInMain();
    }

    @Override
    public void onPause(){
        Logger.timeTraceInMain();
        super.onPause();
        if (pageHandler != null) {
            pageHandler.onDestroy();
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onResume() {
        Logger.timeTraceInMain();
        super.onResume();
        if (pageHandler != null) {
            pageHandler.onStop();
        }
        Logger.timeTraceInMain();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        
        if (pageHandler != null) {
            // Passes results on to the handler, which may have started the request.
            pageHandler.onActivityResult(requestCode, resultCode, data);
        }
    }  
    
    @Override
    public void onBackPressed() {
        Logger.timeTraceInMain();
        // Back leaves only when there is no handler or the handler reports needsLogin as false;
        // otherwise the press is ignored.
        boolean exit = pageHandler == null ? true : !pageHandler.needsLogin();
        if (exit) {
            super.onBackPressed();
        }
        Logger.timeTraceInMain();
    }
	
}
