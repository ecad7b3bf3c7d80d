/*
 * Turns one resource-tree node into a navigation step, starting from a node, its optional parent
 * and the calling activity. The constructor resolves the host activity and the action, borrowing
 * the parent's action when the node has none. The private doAction plays the node's audio and
 * handles the redirecting function codes. It then checks permission and dispatches on the action
 * type to an in-app activity, an installed add-on app, the web container or a fallback runner. The
 * normal and web paths build a Bundle from the node and may divert to login first. They then
 * launch the screen through the parent activity, or embed it in a LocalActivityManager and pass
 * its decor view to a listener. The setters only take effect when called before doAction, and the
 * static helpers open login and register screens.
 */
package net.zenvotro.component.naviengine;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.R;
import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.audio.AudioPlayer;
import net.zenvotro.component.authenticator.PermissionChecker;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.libadapter.wincrm.WinCRMHelper;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.upgrade.AssetApkInstaller;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class NaviEngine extends NaviEngineBase
{
	/**
	 * Bundle key: when true, the target is started inside mLocalActivityManager instead of
	 * launched, and setDecorViewListener must have been called first, or a NullPointerException is
	 * thrown.
	 */
	public static final String ACTIVITY_DECTOR_VIEW = "dectorView";
	/**
	 * Bundle key read as an int in doJumpToNormal; a nonzero value replaces the intent's flags,
	 * CLEAR_TOP included.
	 */
	public static final String STARTFLAG = "startflg";
	
	/**
	 * Keys of the JSON object that the FC_X007 branch builds and stores as the extra params
	 * string.
	 */
	private static final String GROUP_NAME = "group_name";
	private static final String TITLE = "title";
	private static final String TITLE_RIGHT_TO_TREECODE = "title_right_to_treecode";
	private static final String SCAPE_TREECODE = "scape_treecode";
	private static final String JUMP = "jump";
	
	/**
	 * Must be non-null: the constructor calls getAction on it straight away.
	 */
	private TreeItem mResObj = null;
	private TreeItem mParentResObj = null;
    private Activity mParentActivity = null;
    private ViewConfigParser mFcfvManager = null;
    private MenuItem2 mAction = null;
    private NaviNodeListener mNaviExecuteCallback;
    private NaviViewListener decorViewListener;
    protected LocalActivityManager mLocalActivityManager = null;
    /**
     * Passed to receivers as "extra_params" and forwarded to FC_REFER jumps; the FC_X007 branch
     * overwrites whatever was set here.
     */
    private String mBundleExtraParams = null;
    /**
     * Merged into the built bundle last, so its keys override the node's keys of the same name.
     */
    private Bundle mExtraBundle = null;

    
    
    /**
     * resObj may not be null, while parentResObj may be.
     */
    public NaviEngine(TreeItem parentResObj, TreeItem resObj, Activity parentActivity)
	{	
		mParentResObj = parentResObj;
		mResObj = resObj;
		// The host activity found from the passed one is preferred, and the passed activity is
		// kept only when none is found.
		mParentActivity = ResourceDownloaderBaseActivity.findHostActivity(parentActivity);
		if(mParentActivity == null)
		    mParentActivity = parentActivity;
		mFcfvManager = ViewConfigParser.getInstance();
		mAction = mResObj.getAction();
		
        // When neither node has an action, mAction stays null, and the action paths stop at the
        // null check in doAction.
        if (mAction == null && mParentResObj != null)
        {
            mAction = mParentResObj.getAction();
        }		
	}
    
    
    /**
     * A node's options, its mix config with '^' for quotes ({^articletype^:^2^}, as the article
     * details read theirs), also go to the screen as extras: the article lists and the BA info
     * read theirs so.
     */
    private static void putOptions(Intent intent, String mix)
    {
        // Null or empty mix adds no extras.
        if (TextUtils.isEmpty(mix))
        {
            return;
        }
        try
        {
            // Every caret becomes a double quote, so {^a^:^1^} parses as {"a":"1"} and adds the
            // String extra a="1". A caret cannot appear literally in a value, and a string that
            // fails to parse is only logged.
            JSONObject options = new JSONObject(mix.replace("^", "\""));
            for (java.util.Iterator<?> keys = options.keys(); keys.hasNext();)
            {
                String key = (String) keys.next();
                intent.putExtra(key, options.getString(key));
            }
        }
        catch (JSONException e)
        {
            Logger.timeTraceError(e);
        }
    }

    /**
     * From TreeItem to Bundle
     */
    private Bundle buildBundle(Bundle bundle)
    {
		bundle.putString("treecode", mResObj.getTreeCode());
		bundle.putString("title", mResObj.getTitle().getNameUrl());
		bundle.putString("fccode", mResObj.getFc());
		bundle.putString("fvcode", mResObj.getFv());
		// When the "wincrm_debug_flag" preference is exactly "1", cache is forced to "1" whatever
		// the node's own setting is.
		bundle.putString("cache", "1".equals(Preferences.getString(mParentActivity, "wincrm_debug_flag")) ? "1" : mResObj.getCacheSetting());
        // The ordinal comes from mAction, which is the parent's action when the node has none, and
        // reordering the action-type enum changes the number receivers read.
        bundle.putInt("action", mAction.getActionType().ordinal());
        // The parent keys are written only when there is a parent node.
        if (mParentResObj != null)
        {
            bundle.putString("ptreecode", mParentResObj.getTreeCode());
            bundle.putString("pfc", mParentResObj.getFc());
        }
        if (!TextUtils.isEmpty(mBundleExtraParams))
        {
            bundle.putString("extra_params", mBundleExtraParams);
        }
        if(null != mExtraBundle)
        {
        	// putAll runs last, so an extra bundle holding "title" replaces the node's title
        	// written above.
        	bundle.putAll(mExtraBundle);
        }
		return bundle;
    }
    
    
	/**
	 * Order matters: audio first, then the three special function codes, then the permission
	 * check, then dispatch by action type. FC_REFER and FC_REFER_CON return before the permission
	 * and action checks, while FC_X007 falls through into the normal dispatch.
	 */
	private void doAction(Bundle bundle, int requestCode)
	{
	    //Play audio
        if (!TextUtils.isEmpty(mResObj.getConfig().getAudioUrl()))
        {
            // Audio starts before any check, so it still plays when permission is later refused.
            AudioPlayer.getInstance(mParentActivity).play(mResObj.getConfig().getAudioUrl());
        }
        
        String fc = mResObj.getFc();
        // strName is the class name mapped from the function code. Empty means unknown unless
        // WinFcConstant accepts the code as a properties value.
        String strName = ViewConfigParser.getInstance().lookupString(fc);
        
        if ("FC_REFER".equalsIgnoreCase(fc))
        {
            // Jumps to the node's configured refer treecode and forwards the extra params.
            String treeCode = mResObj.getConfig().getReferTreecode();
            
            NaviTreecodeJump jump = new NaviTreecodeJump(mParentActivity);
            jump.setExtraParams(mBundleExtraParams);
            jump.doJump(treeCode);
            
            WinStatUtils.addEvent(mParentActivity, fc, mResObj.getConfig().getEventParam());
            return;
        }
        else if ("FC_REFER_CON".equalsIgnoreCase(fc))
        {
            // The target is the node's own treecode with the city code appended, e.g. "T01" and
            // city "021" give "T01021". Extra params are not forwarded here.
            String treeCode = mResObj.getTreeCode() + PreferenceStore.getCityCode();
            
            NaviTreecodeJump jump = new NaviTreecodeJump(mParentActivity);
            jump.doJump(treeCode);
            
            WinStatUtils.addEvent(mParentActivity, fc, mResObj.getConfig().getEventParam());
            return;
        }
        else if ("FC_X007".equalsIgnoreCase(fc))
        {
            // Packs the node's config into JSON and replaces any extra params set earlier, so the
            // screen reached by the dispatch below receives it as "extra_params". A failing put is
            // logged, and the partly filled object is still used.
            JSONObject obj = new JSONObject();
            try
            {
                obj.put(GROUP_NAME, AppContext.getGroup());
                obj.put(TITLE, mResObj.getConfig().getName());
                obj.put(TITLE_RIGHT_TO_TREECODE, mResObj.getConfig().getReferTreecode());
                obj.put(SCAPE_TREECODE, mResObj.getConfig().getScapeTreecode());
                obj.put(JUMP, mResObj.getConfig().getJump());
            }
            catch (JSONException e)
            {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
            setExtraParams(obj.toString());
            
            WinStatUtils.addEvent(mParentActivity, fc, mResObj.getConfig().getEventParam());
        }

        // A null action or a refused permission for the treecode ends silently.
        if (mAction == null || !PermissionChecker.getInstance().checkPermission(mResObj.getTreeCode()))
        {
            return;
        }
        
        switch (mAction.getActionType())
        {
            // normal, addon and web send an unknown function code to FCNotFoundActivity instead of
            // their target.
            case normal:
                if (TextUtils.isEmpty(strName) && !WinFcConstant.isPropertiesValue(fc))
                {
                    Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,fc,strName});
                    Intent notFound = new Intent(mParentActivity, FCNotFoundActivity.class);
                    doJumpForward(mParentActivity, notFound);
                }
                else
                {
                    doJumpToNormal(bundle, requestCode);
                }
                break;
                
            case addon:
                if (TextUtils.isEmpty(strName) && !WinFcConstant.isPropertiesValue(fc))
                {
                    Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,fc,strName});
                    Intent notFound = new Intent(mParentActivity, FCNotFoundActivity.class);
                    doJumpForward(mParentActivity, notFound);
                }
                else
                {
                    // The add-on event is keyed by the package name, not the function code.
                    WinStatUtils.addEvent(mParentActivity, mAction.getPackageName(), mAction.getEventParam());
                    doJumpToAddOn(bundle);
                }
                break;
                
            case web:
                if (TextUtils.isEmpty(strName) && !WinFcConstant.isPropertiesValue(fc))
                {
                    Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,fc,strName});
                    Intent notFound = new Intent(mParentActivity, FCNotFoundActivity.class);
                    doJumpForward(mParentActivity, notFound);
                }
                else
                {
                    doJumpToWeb(bundle, requestCode);
                }
                break;
                
            case execute:
                // Here an execute callback lets even an unknown function code run.
                if (TextUtils.isEmpty(strName) && !WinFcConstant.isPropertiesValue(fc) && mNaviExecuteCallback == null)
                {
                    Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,fc,strName});
                    Intent notFound = new Intent(mParentActivity, FCNotFoundActivity.class);
                    doJumpForward(mParentActivity, notFound);
                }
                else
                {
                    WinStatUtils.addEvent(mParentActivity, fc, mResObj.getConfig().getEventParam());
                    NaviFallbackRunner fallback = new NaviFallbackRunner(mParentActivity, mResObj, mNaviExecuteCallback);
                    fallback.run();
                }
                break;
        }
	}
    
    /**
     * Empty extraParams and a null bundle leave the engine's own values unset. doAction() does
     * nothing when the resolved action is null.
     */
    public static void doAction(TreeItem parentResObj, TreeItem resObj, Activity parent, String extraParams,Bundle bundle)
    {
        NaviEngine engine = new NaviEngine(parentResObj, resObj, parent);
        if (!TextUtils.isEmpty(extraParams))
        {
            engine.setExtraParams(extraParams);
        }
        if(null != bundle)
        {
        	engine.setExtraBundle(bundle);
        }
        engine.doAction();
    }  

    
    
    /**
     * Launches the first installed package of the add-on, or downloads it when none is installed.
     */
    private void doJumpToAddOn(Bundle bundle)
    {
        String packageName = "";
        boolean isInstalled = false;
        String pn = mAction.getPackageName();
        if (!TextUtils.isEmpty(pn))
        {
            // Package names are separated by '|' and tried in order, so "a.b|c.d" launches c.d
            // only when a.b is not installed.
            String[] arrPn = pn.split("\\|");
            if (arrPn.length > 0)
            {
                for (String p : arrPn)
                {
                    isInstalled = AssetApkInstaller.isPackageInstalled(mParentActivity.getPackageManager(), p);
                    if (isInstalled)
                    {
                        packageName = p;
                        break;
                    }
                }
            }
            if (isInstalled)
            {
                Intent intent =
                        mParentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                // When the installed package has no launch intent, nothing happens.
                if (intent != null)
                {
                    if (bundle == null)
                    {
                        bundle = new Bundle();
                    }
                    bundle = buildBundle(bundle);
                    // The app gets the built bundle under "bundledata" and fromCRM=true. setFlags
                    // replaces any launch-intent flags with NEW_TASK alone.
                    intent.putExtra("fromCRM", true);
                    intent.putExtra("bundledata", bundle);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    doJumpForward(mParentActivity, intent, ANIM_SYSTEM);
                }
            }
            else
            {
                // The download targets the node when it has its own action, otherwise the parent
                // whose action was borrowed.
                NaviDownloadJumper niceJumper = new NaviDownloadJumper(mParentActivity, mResObj.getAction() != null ? mResObj : mParentResObj);
                niceJumper.jump();
            }
        }
        else
        {
            // With no package name it falls back to the normal path with request code 0, which is
            // not -1 and so is launched for a result.
            doJumpToNormal(bundle, 0);
        }
    }
    
    
    public static void doJumpToLogin(Activity act, int req)
    {
    	NaviEngine.doJumpToLogin(act, req, null);
    }
    
    
    public static void doJumpToLogin(Activity act, int req, Bundle bundle)
    {
        Intent i = WinLibInitHelper.getLoginIntent(act, bundle);
        
        if (null != i)
        {
        	// -1 opens login through doJumpForwardFinish; any other value is used as a request
        	// code. A null login intent opens nothing.
        	if (req == -1)
        	{
        		doJumpForwardFinish(act, i);
        	}
        	else
        	{
                doJumpForwardWithResult(act, i, req);
        	}
        }
    }
    
 
    
    private void doJumpToNormal(Bundle bundle, int requestCode)
    {
        if (bundle == null)
        {
            bundle = new Bundle();
        }
        
        bundle = buildBundle(bundle);
        
        // If the user is sent to login or registration, the built bundle is dropped and the target
        // is not opened.
        if (jumpToLoginFirst(bundle))
        {
            return;
        }
        
        String strName = mFcfvManager.lookupString(mResObj.getFc());
        
        // On that channel, the three screens matched by class-name fragment show a toast instead
        // of opening when the named package is installed.
        if (ChannelChecks.isLoreal())
        {
            if (!TextUtils.isEmpty(strName) && 
                (strName.contains("FC_BA_2F00Activity") || strName.contains("FCA000PoiActivity")|| strName.contains("FC_2203_MyQRCode")) && 
                AppUtils.isPackageInstalled(mParentActivity, "lorealba.net.zenvotro.wincrm"))
            {
                ToastHelper.showMessage(mParentActivity, R.string.mmbr_loreal_ba_install);
                return ;
            }
        }
        
        if (TextUtils.isEmpty(strName) && !WinFcConstant.isPropertiesValue(mResObj.getFc()))
        {
            Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,mResObj.getFc(),strName});
            Intent notFound = new Intent(mParentActivity, FCNotFoundActivity.class);
            doJumpForward(mParentActivity, notFound);
            return;
        }
        
        Intent i = null;
        try
        {
            // The class name is loaded through NaviEngine's class loader, and any failure lands in
            // the catch below.
            Class<?> c = NaviEngine.class.getClassLoader().loadClass(strName);
            i = new Intent(mParentActivity, c);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        catch (Exception e)
        {
            Logger.timeTraceError(e);
            // On a load failure, a fallback content-manager class is used only under a parent with
            // code FC_4200. Otherwise the failure is logged and nothing opens.
            if(mParentResObj != null && mParentResObj.getFc() != null && mParentResObj.getFc().equals("FC_4200")){                
                Class<?> c = WinCRMHelper.getFC_4210_ContentMgrActivity();
                if (c != null)
                {
                    i = new Intent(mParentActivity, c);
                }
            }
            else
            {
                Logger.debugObjects(TAG, "can not found activity for " + mResObj.getFc());
                return;
            }
        }         
        
        if (i != null)
        {
        	i.putExtra("bundledata", bundle);
        	putOptions(i, mResObj.getConfig().getMix());
        }

		// getInt yields 0 when the key is absent, so without STARTFLAG the CLEAR_TOP flag set
		// above stays.
		int flowflags = bundle.getInt(STARTFLAG);
		if (flowflags != 0 && i!=null)
		{
			i.setFlags(flowflags);
		}
        if (bundle.containsKey(ACTIVITY_DECTOR_VIEW) && bundle.getBoolean(ACTIVITY_DECTOR_VIEW))
        {
        	if(null == mLocalActivityManager){
				throw new NullPointerException("mLocalActivityManager is null");
			}
			
			try
			{
				if(null != i)
				{
					// Started under the fixed id "crm_decorview". The listener gets the decor view
					// only while it has no parent, so a view already attached elsewhere is not
					// passed again.
					Window window = mLocalActivityManager.startActivity("crm_decorview", i);
					View decorView = window.getDecorView();
					if (null != decorViewListener && null != decorView && decorView.getParent() == null)
					{
						decorViewListener.onClick(decorView);
					}
				}
				
			}catch (ActivityNotFoundException e){
				Logger.timeTraceError(e);
			}
		}
		else
		{
        	// -1 means a plain launch; any other value is passed as the request code.
        	if (-1 == requestCode)
        	{
        		doJumpForward(mParentActivity, i, ANIM_SYSTEM);
        	}
        	else
        	{
        		doJumpForwardWithResult(mParentActivity, i, requestCode, ANIM_SYSTEM);
        	}
		}
    }

    
    
    public static void doJumpToRegister(Activity act, String phoneNum)
    {
        doJumpToRegisterWithResult( act, -1, phoneNum);
    }
    
    public static void doJumpToRegisterWithResult(Activity act, int req, String phoneNum)
    {
        Class<?> clazz = null;
        Method m;
        Intent i = null;
        try
        {
            // The SDK init class is looked up with true first, then with false. getRegistIntent is
            // invoked statically with a null bundle.
            clazz = WinLibInitHelper.getSDKInitClass(act ,true);
            if (null == clazz)
            {
                clazz = WinLibInitHelper.getSDKInitClass(act, false);
            }
            if (null != clazz)
            {
                m = clazz.getMethod("getRegistIntent", Activity.class,Bundle.class);
                i = (Intent)m.invoke(null, act, null);
                // The phone number goes under "pfc", the same key buildBundle uses for the
                // parent's function code.
                i.putExtra("pfc", phoneNum);
                if (req == -1)
                {
                    doJumpForward(act, i);
                }
                else
                {
                    doJumpForwardWithResult(act, i,req);
                }
            }
        }
        catch (NoSuchMethodException e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    private void doJumpToWeb(Bundle bundle, int requestCode)
    {
        if (bundle == null)
        {
            bundle = new Bundle();
        }

        bundle = buildBundle(bundle);
        
        if (jumpToLoginFirst(bundle))
        {
            return;
        }
        
        Intent i = null;
        
        // With no web container class, the non-embedded path opens nothing.
        Class<?> clazz = WinCordovaHelper.getWebActionCommonActivity();
        if (clazz != null)
        {
            i = new Intent(mParentActivity, clazz);
            i.putExtra("bundledata", bundle);
        }
        
        if (bundle.containsKey(ACTIVITY_DECTOR_VIEW) && bundle.getBoolean(ACTIVITY_DECTOR_VIEW))
        {
			if(null == mLocalActivityManager){
				throw new NullPointerException("mLocalActivityManager is null");
			}
			if(null != clazz){
				Window window = mLocalActivityManager.startActivity("crm_decorview", i);
				View decorView = window.getDecorView();
				// Unlike the normal path, the listener gets the decor view without the check for
				// an existing parent.
				if(null != decorViewListener){
					decorViewListener.onClick(decorView);
				}
			}
		}
		else
		{
            if (null != clazz)
            {
            	if (-1 == requestCode)
            	{
            		doJumpForward(mParentActivity, i, ANIM_SYSTEM);
            	}
            	else
            	{
            		doJumpForwardWithResult(mParentActivity, i, requestCode, ANIM_SYSTEM);
            	}
            }
		}
    }
    

   
    /**
     * Sends the user to register or login when the node requires it and nobody is logged in.
     * @return true when a register or login page was opened
     */
    private boolean jumpToLoginFirst(Bundle bundle)
    {
        boolean result = false;
        // Login is enforced only when loginRequired is exactly "1". isLoggedIn receives true on
        // strict-login or account-login channels. Register-first channels go to registration with
        // an empty phone number.
        if ("1".equals(mResObj.getConfig().getLoginRequired()))
        {
        	if (!UserManager.getInstance(mParentActivity).isLoggedIn(ChannelChecks.isStrictLoginChannel() || ChannelChecks.isAccountLoginChannel()))
        	{
        		if(ChannelChecks.isRegisterFirstChannel()){
        			NaviEngine.doJumpToRegisterWithResult(mParentActivity, ComponentConstants.mmbrRegister, "");
        		}
        		else{
        			NaviEngine.doJumpToLogin(mParentActivity, ComponentConstants.loginLabel);
        		}
        		result = true;
        	}
        }
        
        return result;
    }


	@Override
	public void doAction()
	{
		doAction(null);
	}

    @Override
    public void doAction(Bundle bundle)
    {
        // Without a resolved action this is a no-op. The doActionForResult variants lack this
        // guard, so their FC_REFER handling still runs.
        if (mAction != null)
        {
			doAction(bundle, -1);
        }
    }

	@Override
	public void doActionForResult(int reqCde)
	{
		doAction(null, reqCde);
	}

	@Override
	public void doActionForResult(Bundle bundle, int reqCde)
	{
		doAction(bundle, reqCde);
	}

	@Override
	public void doJump(int reqCode)
	{
		doAction();
	}

	@Override
	public void doJump(Bundle bundle, int reqCode)
	{
		doAction(bundle);
	}

    public void removeNaviExecuteCallback()
    {
        // Afterwards an execute action with an unknown function code goes to FCNotFoundActivity.
        mNaviExecuteCallback = null;
    }

    /**
     * Sets the listener for decor views started in the local activity manager.
     * @param decorViewListener
     * @param mLocalActivityManager
     */
    public void setDecorViewListener(NaviViewListener decorViewListener, LocalActivityManager mLocalActivityManager)
    {
        // Both are set together because the embedded path needs the manager and hands decor views
        // to the listener.
        this.decorViewListener = decorViewListener;
        this.mLocalActivityManager = mLocalActivityManager;
    }

    public void setExtraBundle(Bundle bundle)
    {
        this.mExtraBundle = bundle;
    } 

    public void setExtraParams(String params)
    {
        mBundleExtraParams = params;
    }   
    
    /**
     * Sets the callback used by execute actions.
     * @param callback
     */
    public void setNaviExecuteCallback(NaviNodeListener callback)
    {   
        mNaviExecuteCallback = callback;
    }    
    
}
