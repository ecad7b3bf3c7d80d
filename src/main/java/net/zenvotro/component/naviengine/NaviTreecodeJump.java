/*
 * Opens the navigation node for a tree code. The code is read through TreeItem.getOrLoad and
 * handed to the load callback. When that throws DaoException, a TreeLoader fetches the node and
 * the jump is retried with the loaded code. The default callback's doAction handles a direct child
 * of the root as a page index for the main screen, and sends every other node to
 * NaviEngine.doAction with the extra params and bundle. A callback passed to the constructor
 * replaces this default behaviour.
 */
package net.zenvotro.component.naviengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.MainCoreBaseActivity;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.base.BaseObject;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.CollectionUtils;

import org.json.JSONException;

public class NaviTreecodeJump extends BaseObject {
	private static final String TAG = NaviTreecodeJump.class.getSimpleName();
	/**
	 * Default callback: failures are ignored and a loaded node goes to doAction.
	 */
	private NaviLoadCallBack mLoadCallBack = new NaviLoadCallBack() {

        @Override
        public void onLoadFailed() {
        }

        @Override
        public void onLoadSuccess(TreeItem item) {
        	doAction(item);
        }
	};

	private Activity mActivity;
	private Bundle mExtraBundle;
	private String mExtraParams;
	private boolean mIsMainCoreBaseActivity = false;

    public NaviTreecodeJump(Activity activity) {
    	mActivity = activity;
    }

    public NaviTreecodeJump(Activity activity, NaviLoadCallBack callback) {
        mActivity = activity;
        mLoadCallBack = callback;
    }

    private void doAction(TreeItem item) {

        TreeItem tree = null;
        try {
            // The root is rebuilt from ResourceBase.getRootName(). If that throws, tree stays null
            // and the item goes to NaviEngine.
            tree = new TreeItem(ResourceBase.getRootName());
        } catch (JSONException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        } catch (DaoException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        }
        // Page handling needs a root whose fv is not "FV_2300" and an item whose parent code is
        // the root name.
        if (tree != null && !"FV_2300".equals(tree.getFv())
                && ResourceBase.getRootName().equals(item.getParentCode())) {

            Intent intent = new Intent();
            // index is the item's position among the root's child codes. If the code is absent,
            // index ends as the list size, so three children and no match give 3, and an empty
            // list gives 0.
            final ArrayList<String> childCodes = tree.copyChildCodes();
            int index = 0;
            if (!CollectionUtils.isCollectionEmpty(childCodes)) {
                Iterator<String> iterator = childCodes.iterator();
                while (iterator.hasNext()) {
                    String childCode = iterator.next();
                    if (TextUtils.equals(childCode, item.getTreeCode())) {
                        break;
                    }
                    index++;
                }
            }
            // When toMainActivity starts the main activity, a show-page broadcast with the same
            // index is also sent. When the top activity is already a MainCoreBaseActivity, the
            // index is only stored in FeedbackMessages.lastIndex.
            if (toMainActivity(index)) {
            	  intent.setAction("net.zenvotro.action.ACTION_SHOW_PAGE");
                  intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", index);
                  mActivity.sendBroadcast(intent);
            } else {
                FeedbackMessages.lastIndex = index;
            }
        } else {
            NaviEngine.doAction(null, item, mActivity, mExtraParams, mExtraBundle);
        }
    }

    /**
     * Static entry that applies an optional bundle before jumping; the extra params stay null.
     */
    public static void doJump(Activity act, Bundle extra, String treeCode) {
    	NaviTreecodeJump r = new NaviTreecodeJump(act);
        if (extra != null) {
        	r.setExtraBundle(extra);
        }

        r.doJump(treeCode);
    }

    public static void jumpByTreecode(Activity act, String treeCode) {
        new NaviTreecodeJump(act).doJump(treeCode);
    }

    public void doJump(final String treeCode) {
        // An empty code is ignored. A JSONException is only logged, so the callback hears nothing,
        // while a DaoException starts an asynchronous load.
        if (TextUtils.isEmpty(treeCode)) {
            return;
        }

        try {
            TreeItem rawNode = TreeItem.getOrLoad(treeCode);
            mLoadCallBack.onLoadSuccess(rawNode);
        } catch (JSONException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        } catch (DaoException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
            TreeLoader loader = new TreeLoader(AppContext.getContext(), treeCode);
            // The flag set by setCanLoadRoot decides whether the loader forces a reload.
            loader.setForceReload(mIsMainCoreBaseActivity);
            loader.setListener(new TreeLoader.Listener() {

                @Override
                public void onLoaded(int backCode, TreeItem treeItem) {
                    // backCode 0 counts as success, and the loaded code is then jumped to again.
                    // If that code differs from the requested one, the item's parent code is set
                    // to the requested code first. A null item or an empty code ends the jump
                    // silently.
                    if (backCode == 0) {
                        if (treeItem != null && !TextUtils.isEmpty(treeItem.getTreeCode())) {
                            if (!treeItem.getTreeCode().equals(treeCode)) {
                                treeItem.setParentCode(treeCode);
                            }
                            doJump(treeItem.getTreeCode());
                        }
                    } else {
                        mLoadCallBack.onLoadFailed();
                    }
                }
            });
            loader.startLoad();
        }
    }

    /**
     * Same flow as doJump, but jActivity is finished after a synchronous success, or after the
     * asynchronous load reports back whatever its result. An empty code or a JSONException leaves
     * it open.
     */
    public void doJumpAndFinish(final Activity jActivity, final String treeCode) {
        if (TextUtils.isEmpty(treeCode)) {
            Logger.timeTraceArgs("bad treecode!");
            return;
        }

        try {
            TreeItem rawNode = TreeItem.getOrLoad(treeCode);
            mLoadCallBack.onLoadSuccess(rawNode);
            jActivity.finish();
        } catch (JSONException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        } catch (DaoException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
            TreeLoader loader = new TreeLoader(AppContext.getContext(), treeCode);
            loader.setForceReload(mIsMainCoreBaseActivity);
            loader.setListener(new TreeLoader.Listener() {

                @Override
                public void onLoaded(int backCode, TreeItem treeItem) {
                    if (backCode == 0) {
                        if (treeItem != null && !TextUtils.isEmpty(treeItem.getTreeCode())) {
                            if (!treeItem.getTreeCode().equals(treeCode)) {
                                treeItem.setParentCode(treeCode);
                            }
                            doJump(treeItem.getTreeCode());
                        }
                    } else {
                        mLoadCallBack.onLoadFailed();
                    }

                    jActivity.finish();
                }
            });
            loader.startLoad();
        }
    }

    /**
     * Sets the flag passed to TreeLoader.setForceReload on the fallback path.
     */
    public void setCanLoadRoot(boolean isTrue) {
        mIsMainCoreBaseActivity = isTrue;
    }

    public NaviTreecodeJump setExtraBundle(Bundle extra) {
        mExtraBundle = extra;
        return this;
    }

    public NaviTreecodeJump setExtraParams(String extra) {
        mExtraParams = extra;
        return this;
    }

    /**
     * Returns true only when the top activity is not a MainCoreBaseActivity subclass. In that case
     * the main intent is started with the page index. asSubclass throws ClassCastException for any
     * other class, and that is mapped to null.
     */
    public boolean toMainActivity(int index) {
        boolean bStartMainFlag = false;
        Class<?> aClass = AppUtils.getTopActivityClass(mActivity);
        Class<? extends MainCoreBaseActivity> tmpClass = null;
        try {
            tmpClass = aClass.asSubclass(MainCoreBaseActivity.class);
        } catch (ClassCastException exception) {
            tmpClass = null;
        }
        if (tmpClass == null) {
            Logger.timeTraceInMain();
            Intent intent = ResourceBase.getMainIntent(mActivity);
            intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", index);
            mActivity.startActivity(intent);
            bStartMainFlag = true;
        } else {
            Logger.error(TAG, "in MainCoreActivity, no need to start the activity");
        }
        return bStartMainFlag;
    }
}
