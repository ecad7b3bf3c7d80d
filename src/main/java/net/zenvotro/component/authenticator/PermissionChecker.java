/*
 * Decides whether the current user may edit a big node, and only enforces this for the
 * WinRetailDealer channel. It reads the node's whiteUsers config through TreeItem.getOrLoad.
 * Access is allowed when the user id is empty, when the list is empty, "[]" or could not be read,
 * or when the list contains the user id. Otherwise it shows a no-permission toast and returns
 * false. One shared instance is handed out by getInstance.
 */
package net.zenvotro.component.authenticator;

import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.R;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;

/**
 * 零售员确认是否可以编辑当前大节点
 */
public class PermissionChecker {

	private static final String TAG = PermissionChecker.class.getSimpleName();

	private PermissionChecker(){
	}
	private String getUserId(){
		CustomerInfo customer = UserManager.getUserInfo(AppContext.getContext());
		// A missing customer yields "", which checkPermission treats as allowed.
		return customer != null ? customer.getUserId() : "";
	}
	private static PermissionChecker instance = new PermissionChecker();
	public static PermissionChecker getInstance(){
		return instance;
	}
	private static boolean containsUser(String whiteUsers, String userId) {
		// Splits on runs of brackets, commas, quotes and whitespace. For example, ["u1", "u2"]
		// gives "", "u1", "u2". The leading empty token never matches, because the caller only
		// passes a non-empty id.
		for (String entry : whiteUsers.split("[\\[\\],\"\\s]+")) {
			if (entry.equals(userId)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断当前用户是否在该节点配置的白名单中
	 * 
	 * @param bigNodeCode
	 * @return
	 */
	public boolean checkPermission(String bigNodeCode) {
		if (ChannelChecks.isWinRetailDealer()){
			String userId = getUserId();
			if (TextUtils.isEmpty(userId)){
				return true;
			}
			
			TreeItem item;
			String whiteUsers = null;
			try {
				item = TreeItem.getOrLoad(bigNodeCode);
                whiteUsers = item.getConfig().getWhiteUsers();
            } catch (JSONException e) {
            	Logger.timeTraceArgs(TAG, e.toString());
			} catch (ContentDao.DaoException e) {
				Logger.timeTraceArgs(TAG, e.toString());
			}
			
			// Example: whiteUsers ["u1"] with user u2 is denied with a toast, while "[]" or an
			// empty value lets anyone through.
			if (!TextUtils.isEmpty(whiteUsers)
					&& !whiteUsers.equals("[]")
					&& !containsUser(whiteUsers, userId)){
				ToastHelper.showMessage(
						AppContext.getContext(), 
						AppContext.getContext().getResources().getString(R.string.no_permit));
				return false;
			} 
		}
		return true;
	}
}
