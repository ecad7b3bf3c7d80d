/*
 * Turns pushed actions of types 501, 502 and 503 into system notifications, although getType
 * reports only 501. processAction checks the message, applies a child-account gate on the vaccine
 * channels and derives a notification id from the type. notification then builds the tap intent
 * from the action's page and kind, wraps it in a back-stack PendingIntent, and shows it through
 * the NotificationHelper fetched in the constructor.
 */
package net.zenvotro.wincrm.frame.action;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

public class Action501502503Process extends ActionProcess{
	
	private static final String TAG = Action501502503Process.class.getSimpleName();
	
	/**
	 * Separator inside actionModel.page between the content directory and an extended tree code,
	 * as in "news$abc".
	 */
	private static final String EXTEND_SPLIT = "$";
	
	public static final String KEY_EXTEND_CODE = "key_extend_code";
	public static final String KEY_TREECODE = "key_treecode";
	public static final String KEY_MSG = "key_msg";

    private NotificationHelper mNoficationManager;
	
	public Action501502503Process(){
        
        mNoficationManager = NotificationHelper.getInstance(WinCRMApp.getAppContext());
        
	}
	
	@Override
	public int getType() {
		return 501;
	}
	
	@Override
	public int getPriority() {
		return 50;
	}
    
	@Override
    public boolean processAction(int type, ActionModel actionModel, Object phrase) {
        boolean ret = true;
        
        String msg = actionModel.msg;
        String page = actionModel.page;
        
        if (null == msg) {
        	ret = false;
        	Logger.debugObjects(new Object[] {TAG, "action without message, error"});
        } else {
            if (ChannelChecks.isVaccineChannel() 
        	    || ChannelChecks.isVaccineChangshaChannel()) {
            	// On the vaccine channels an action is dropped when the logged-in user has no
            	// child entry: its stored row is deleted by content hash and no notification
            	// appears.
            	if (!hasUserChild()) {
                    ActionDao baseDb = ActionDao.getInstance(WinCRMApp.getAppContext());
                    String where = "hashcode=?";
                    String[] whereargs = new String[1];
                    whereargs[0] = actionModel.contentHash;
                    baseDb.deleteAction(where, whereargs);
                    return ret;
            	}
            }
            
            // 501 -> 4, 502 -> 5, 503 -> 7
            int pushTime = 4;
            if (TextUtils.isEmpty(page)) {
                page = ResourceBase.getRootName();
            }
            
            // ORing bits onto 4 keeps the three ids distinct; the value reaches
            // buildRichNotification as its last argument.
            switch (type) {
            case 501:
                break;
            case 502:
                pushTime |= 1;
                break;
            case 503:
                pushTime |= 2;
                pushTime |= 1;
                break;
            // Any other type leaves without a notification yet still counts as handled.
            default:
                return true;
            }
            Logger.traceArgs(TAG, new String[]{"page==" + page});
            
            notification(pushTime, msg, StartFragmentActivity.class,
                    null, actionModel);
            
        }
        
        return ret;
	}

	/**
	 * True only when a current user exists, a user token can be read and that token lists at least
	 * one child item; a null at any step yields false.
	 */
	private boolean hasUserChild(){  
		boolean bHasUserChild = false;
		{
			UserManager userManager = UserManager.getInstance(WinCRMApp.getAppContext());
			if (userManager.getCurrentUser() != null) {			
	        	UserAccount2 user = userManager.getUserToken();
				if (user != null) {
					List<UserAccount2.ChildItem> items = user.getItems();
					if (items != null && !items.isEmpty()) {
						bHasUserChild = true;
					}
				}
			}
		}
		
		return bHasUserChild;
	}

    /**
     * Builds the intent a tap will fire and posts the notification; id is forwarded only on the
     * API 16 and later path, and ticker serves as both ticker and body text.
     */
    private void notification(int id, String ticker, Class<?> cls,
            TreeItem item, ActionModel actionModel) {
        
        int flags = 0;
        boolean isInstall = false;
        Intent intent = new Intent();
        // random type keeps each intent distinct
        intent.setType(UUID.randomUUID().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_MSG, actionModel.msg);
        String contentdir = actionModel.page;
        String treecode = null;
        // Splits the page at the first "$": "news$abc" gives extend code "abc" and tree code
        // "news"; a page without "$" goes whole under KEY_TREECODE with a null extend code, and an
        // empty page adds neither extra.
        if (!TextUtils.isEmpty(contentdir)) {
        	int i = contentdir.indexOf(EXTEND_SPLIT);
    		if (i != -1) {
    			treecode = contentdir.substring(i + 1);
    			contentdir = contentdir.substring(0, i);
    		}
        	intent.putExtra(KEY_EXTEND_CODE, treecode);
        	intent.putExtra(KEY_TREECODE, contentdir);
        }
        
       
        // Normal pages open in the web content activity when WinCordovaHelper supplies one,
        // special pages try to become an install, invalid ones fall back to StartFragmentActivity,
        // and any other kind needs a caller-supplied class.
        if (actionModel.isNormal()) {
            Class<?> cls2 = WinCordovaHelper.getWebContentActivity();
            if (cls2 != null) {
                cls = cls2;
            }
            intent.putExtra("islocal", false);
            intent.putExtra("contenttitle", WinCRMApp.getAppContext()
                    .getString(R.string.lookup_msg));
            intent.putExtra("contentdir", actionModel.page);
        } else if (actionModel.isSpecial()) {
            // For special actions the page is the key handed to queryByMd5; only a matching
            // download record with a file path turns the tap into an install.
            String downloadurl = actionModel.page;
            String destpath = null;
            DownloadDatabase downloadDb = DownloadDatabase
                    .getInstance(WinCRMApp.getAppContext());
            Cursor cursor = downloadDb.queryByMd5(downloadurl);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    destpath = downloadDb.toInfo(cursor).getFilePath();
                }
                cursor.close();
            }

            // The install intent replaces the one built above, so its extras and random type are
            // not carried over, and isInstall stops setClass from changing its target.
            if (null != destpath) {
                intent = ApkInfoUtils.getInstallIntent(
                        WinCRMApp.getAppContext(), destpath);
                isInstall = true;
            }
        } else if (actionModel.isInvalid()) {
            cls = StartFragmentActivity.class;
        } else {
            if (cls == null) {
                return;
            }
        }

        if (cls != null && !isInstall) {
            intent.setClass(WinCRMApp.getAppContext(), cls);
        }
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(WinCRMApp.getAppContext());
        // addParentStack follows the manifest parent chain of cls, so Back from the opened screen
        // walks up through its declared parents.
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(intent);

        flags = flags | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, flags);
        
        Bitmap bm = BitmapFactory.decodeResource(
        		WinCRMApp.getAppContext().getResources(), R.drawable.ic_launcher);
        String title = AppContext.getAppName();
        String content = "";
        
        final int defaultFlags = Notification.FLAG_AUTO_CANCEL;
        
        Notification notification = null;
        
        // Before API 16 the simple builder receives the raw intent and no id; from 16 on the rich
        // builder gets the back-stack PendingIntent and the type-derived id.
        if(Build.VERSION.SDK_INT < 16) {
            
            notification = mNoficationManager.buildSimpleNotification(bm,
                    R.drawable.ic_launcher, ticker, 100, title, ticker, intent, defaultFlags);
            
        } else {
            
            notification = mNoficationManager
                    .buildRichNotification(bm, R.drawable.ic_launcher,
                            ticker, 100, title, content, ticker, title, ticker,
                            pendingIntent, defaultFlags, id);
            
        }
        
        mNoficationManager.showNew(notification);

    }
    
}
