/*
 * Shared base for the resource tree classes. It holds the column-name lists, of which ResourceNode
 * reads resourceColumns, and it keeps each instance's application context and root name. Its
 * static queries build the root name with getRootName, load that root through TreeItem.getOrLoad
 * and inspect its fv value. A load failure (JSONException or DaoException) is logged and turned
 * into a default answer instead of being thrown. Only getMainIntent caches its answer, in
 * launchIntent, so the main screen is chosen once per process.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.zenvotro.component.common.MainDrawerTabActivity;
import net.zenvotro.component.common.MainFullTabActivity;
import net.zenvotro.component.common.MainTabActivity;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ResourceIds;

import org.json.JSONException;

public class ResourceBase
{
    private static final String TAG = ResourceBase.class.getSimpleName();

    /**
     * Column names of a resource record. ResourceNode turns every entry except "_id" into a value
     * it copies from the JSON, typing respage, totalpage and quantity as ints.
     */
    protected static final String[] resourceColumns 
        = { "_id", "treecode", "ptreecode", "totalpage", "respage", "isleaf", "resname", "resdesc", "resurl", "ressuburl", 
        "showurl", "guideurl", "tmallurl", "updated", "quantity", "category", "serial", "serialdesc", "prodcode", "sapcode", 
        "spec", "price", "guide", "mix", "reslongdesc", "filter", "ignore", "bgrgb", "titlergb", "bnamergb", "orderby", "dk", 
        "jump", "reply", "search", "discount", "bgImage", "media", "tipsurl", "longpress",
        "refertreecode", "scapetreecode", "acvtcode", "msgtype", "whiteusers", "eventparam",
        "datasrc", "phone"};

    protected static final String[] titleColumns 
        = {"_id", "treecode", "ptreecode", "fc_code", "fv_code", "title_id",
        "action_id", "res_id", "para_id", "ptitle_id", "cache", "ptitle_type"} ;

    protected static final String[] titleBarColumns 
        = {"_id", "treecode", "ptreecode", "left_title", "left_action_id",
                     "center_title", "center_action_id", "right_title","right_action_id",
                     "title_bg", "title_bg_url", "title_nurl"} ;

    protected static final String[] buttonColumns 
        = { "_id", "user_operation", "type", "name", "fc_code",
                        "fv_code", "normal_url", "pressed_url", "url","package", "exetype"};

    protected static final String[] contentColumns = {"_id","content"};
    protected static final String[] timeColumns = {"_id","treecode","_time"};

    /**
     * Main-screen intent cached by getMainIntent. Once it is set, every later call returns it, so
     * a change of the root's fv only takes effect in a new process.
     */
    private static Intent launchIntent;

    /**
     * Shared by every instance and written only through setConfig.
     */
    static private TreeItem config;
    protected String rootName;
    protected Context context;

    protected ResourceBase(Context context)
    {
        // The application context is kept, so an instance holds no reference to the Activity or
        // Service passed in.
        this.context = context.getApplicationContext();
        // Computed once here, so a later change of language or of the multi-language setting does
        // not update an existing instance.
        this.rootName = getRootName();
    }

    /**
     * 根据根目录配置的 fv 选择主界面的 Intent，加载失败时默认为 MainTabActivity
     * @return
     */
    public synchronized static Intent getMainIntent(Context context)
    {
        // The method is synchronized, so concurrent first calls build only one intent. The cached
        // Intent carries the context of the call that created it, and contexts passed on later
        // calls are ignored. Example: fv "FV_1000" gives MainDrawerTabActivity, "FV_2300" gives
        // MainFullTabActivity, and any other value, null included, gives MainTabActivity.
        Logger.timeTraceInMain();
        if (launchIntent == null)
        {
            try
            {
                TreeItem config = TreeItem.getOrLoad(getRootName());
                if ("FV_1000".equals(config.getFv()))
                {
                    Logger.timeTraceInMain();
                    launchIntent = new Intent(context, MainDrawerTabActivity.class);
                }
                else if ("FV_2300".equals(config.getFv()))
                {
                    Logger.timeTraceInMain();
                    launchIntent = new Intent(context, MainFullTabActivity.class);
                }
                // Reached when fv matched neither value, so the tab layout is the default.
                if (launchIntent == null)
                {
                    Logger.timeTraceInMain();
                    launchIntent = new Intent(context, MainTabActivity.class);
                }
            }
            catch (JSONException e)
            {
                // A load failure still caches the default intent, so later calls do not retry
                // loading the root.
                Logger.timeTraceArgs(TAG, e.getMessage());
                if (launchIntent == null) {
                    launchIntent = new Intent(context, MainTabActivity.class);
                }
            }
            catch (DaoException e)
            {
                Logger.timeTraceArgs(TAG, e.getMessage());
                if (launchIntent == null) {
                    launchIntent = new Intent(context, MainTabActivity.class);
                }
            }
        }
        
        Logger.timeTraceInMain();
        return launchIntent;
    }


    public static void setConfig(TreeItem config)
    {
        ResourceBase.config = config;
    }

    /**
     * 根目录名："root_" 加 group_name 字符串，多语言开启且为英文时再加 "_en"
     * @return  根目录名
     */
    public static String getRootName()
    {
        // Example: group_name "shop" gives "root_shop". It gives "root_shop_en" when the property
        // is exactly the string "1" and the app is in English; any other property value, such as
        // "true", leaves the suffix off.
        int groupNameId = ResourceIds.getStringId("group_name");
        String rootName = "root_" + AppContext.getContext().getString(groupNameId);
        if ("1".equals(ConfigProperties.getInstance().getProperty("MULTI_LANGUAGE_IN_PROTOCOL")) && AppContext.isEnglish()) {
            return rootName + "_en";
        } else {
            return rootName;
        }
    }

    /**
     * 根目录配置能否加载
     * @return  能加载时为 true
     */
    public static boolean isConfigValid()
    {
        // Loading is the whole test: the loaded item is discarded, and either exception is logged
        // and leaves the result false.
        boolean valid = false;
        
        String rootName = getRootName();
        if (!TextUtils.isEmpty(rootName)) {
        	try
			{
				TreeItem.getOrLoad(rootName);
				valid = true;
			}
			catch (DaoException e)
			{
				Logger.timeTraceError(e);
			}
			catch (JSONException e)
			{
				Logger.timeTraceError(e);
			}
        }

        return valid;
    }
    
    /**
     * 根目录 fv 为 FV_1000 时使用抽屉布局
     * @return
     */
    public static boolean isDrawerLayout()
    {
    	// Same FV_1000 test as getMainIntent, but it loads the root on every call instead of
    	// reading the cached intent, and any load failure gives false.
    	boolean drawerLayout = false;
    	try
		{
    		if ("FV_1000".equals(TreeItem.getOrLoad(getRootName()).getFv()))
    		{
    			drawerLayout = true;
    		}
		}
		catch (JSONException e)
		{
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		catch (DaoException e)
		{
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
    	return drawerLayout;

    }
}
