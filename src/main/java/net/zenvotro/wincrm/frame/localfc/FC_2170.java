/*
 * Local function handler that asks the user to confirm logging out and then tears the session
 * down. execute only posts the dialog to the main thread and returns true at once. The real work
 * runs later in the dialog's negative callback: it forces logout, blanks the stored start-page ad
 * string, zeroes the cart count, finishes every activity on the stack and sends MSG_LOGOUT.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ShoppingCartCache;
import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.stat.ActivityStack;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

public class FC_2170 extends LocalFCBase implements LocalFcHandler {

	/**
	 * Overwrites the startpage_ad preference with an empty string rather than removing the key.
	 */
	private void clearOldUserData(Activity activity) {
		
		PreferenceStore.putString(activity,
                "startpage_ad", "");
	}
	
	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		UtilsThread.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				MessageOptions options = new MessageOptions();
				options.message = activity.getString(R.string.logout_confirm);
				// The teardown is bound to the negative button, so it runs only when that button
				// of the message dialog is pressed.
				options.negativeCallback = new Runnable() {
					@Override
					public void run() {
                        // Does nothing when no user is logged in; the flag passed to isLoggedIn is
                        // true only for the EDP or consumer channel.
                        if (UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
                        	UserManager.getInstance(activity).forceLogout(activity);
                            clearOldUserData(activity);
                            ShoppingCartCache.setCartCount(0);
    						ActivityStack.finishAll();
    						MsgCenter.send(activity, MsgType.MSG_LOGOUT);
                        }
					}
				};
				DialogFactory.createMessageDialog(activity, options);
			}
		});
		return true;
	}
}
