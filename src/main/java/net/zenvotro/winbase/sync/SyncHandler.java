/*
 * Receives network replies as a single shared ChannelListener and turns them into stored data and
 * scheduled actions. A type -1 reply carries navigation data; when its dver is -1 or higher than
 * the stored one, a type 302 request follows under this handler's id. A successful 302 reply is
 * parsed into an ActionConfig, may replace the ws URL and is logged as an info row. Each of its
 * actions is then upserted through ActionDao and passed to ActionScheduler. Types 301, 388 and 398
 * store results, show error toasts, or start downloads.
 */
package net.zenvotro.winbase.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.action.ActionScheduler;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.db.MdmColumns;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.notification.DownloadUpdateThread;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionConfig;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.navi.model.ServerConfig;
import net.zenvotro.winbase.navi.model.UpdateInfo;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.TimeUtils;

public class SyncHandler implements ChannelListener
{
    private static final String TAG = SyncHandler.class.getSimpleName();
    /**
     * Created lazily by getInstance; SyncService also obtains and registers this same object.
     */
    private static SyncHandler instance;

    private Context context;

    private ActionDao storage;

    private RequestManager dispatcher;
    /**
     * Id under which this object was registered with RequestManager; the 302 follow-up request is
     * sent with it.
     */
    private int handlerId;

    private ChannelConfig config;

    /**
     * Fixed to false; when set, handleActions rewrites start times and the 302 branch parses an
     * embedded payload instead of the server content.
     */
    private boolean useTestData = false;

    /**
     * Registers with RequestManager under a freshly generated id, then caches the shared
     * ChannelConfig and ActionDao instances.
     */
    private SyncHandler(Context context)
    {
        super();
        this.context = context;
        dispatcher = RequestManager.getInstance(this.context);
        handlerId = RequestManager.generateRequestId();
        dispatcher.registerListener(handlerId, this);

        config = ChannelConfig.getInstance(context);

        storage = ActionDao.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls cannot create and register two handlers; only the
     * application context is kept, so the singleton does not hold on to an Activity or Service.
     */
    public static synchronized SyncHandler getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SyncHandler(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Upserts one action: it finds an existing row by hashcode or actionId, updates it or inserts
     * a new one, and stores the resulting row id on the model.
     */
    private void saveAction(int type, int schedualFlag, ActionModel actionModel)
    {
        // check if action is in database
        String whereClause;
        String[] whereArgs;
        if (actionModel.actionId.equals("0"))
        {// 0 就是没有指定唯一ID所以就用哈希值了
            whereClause = "hashcode=?";
            whereArgs = new String[] { actionModel.contentHash };
        }
        else
        {
            whereClause = "actionId=?";
            whereArgs = new String[] { actionModel.actionId };
        }

        // Only the first matching row is read, but the update below uses the same where clause, so
        // it changes every row that matches.
        Cursor cursor = storage.queryAction(MdmColumns.actionColumns, whereClause, whereArgs, null, null, null);
        boolean isNewAction = true;
        long rowId = 0;
        // A null cursor is treated like no match, so the action is inserted.
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                isNewAction = false;
                cursor.moveToFirst();
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                // The stored exe value is added to the caller's flag; handleActions passes 0, so
                // with exe 2 stored, actionToValues receives 2 rather than 0.
                schedualFlag += cursor.getInt(cursor.getColumnIndex("exe"));
            }

            cursor.close();
        }

        if (!isNewAction)
        {
            storage.updateAction(storage.actionToValues(schedualFlag, actionModel), whereClause, whereArgs);
        }
        else
        {
            // On insert the row id comes from addAction, while on update it is the _id read from
            // the cursor.
            rowId = storage.addAction(actionModel);
        }

        // Written back onto the model, so ActionScheduler.schedule receives it with its database
        // row id in the next step of handleActions.
        actionModel.rowId = rowId;
    }

    /**
     * Inserts a new info row built from the version string and the full response on every call; no
     * existing row is looked up or replaced.
     */
    private void saveResult(int type, String version, String path, ResponseParser response)
    {
        // insert a row for new info
        ContentValues values = storage.infoToValues(version, response);
        storage.insertInfo(values);
    }

    /**
     * Walks the three keyed groups of an ActionConfig in a fixed order: action, post, then get.
     * Each key is passed to saveAction, and each model is saved before it is scheduled with kind
     * code 2, 1 or 0 respectively.
     */
    private void handleActions(ActionConfig actionConf)
    {
        int positionKey;

        if (actionConf.actionItems.size() > 0)
        {
            int size = actionConf.actionItems.size();
            for (int i = 0; i < size; ++i)
            {
                positionKey = actionConf.actionItems.keyAt(i);
                List<ActionModel> actionModels = actionConf.actionItems.valueAt(i);
                // Null or empty groups are skipped, so they produce no rows and no schedules.
                if (actionModels == null || actionModels.size() <= 0)
                {
                    continue;
                }

                int actionCount = actionModels.size();
                for (int j = 0; j < actionCount; ++j)
                {
                    ActionModel model = actionModels.get(j);

                    if (useTestData)
                    {
                        // Test mode spaces actions 30 seconds apart, one day ahead: j = 0 gives
                        // now + 86,430,000 ms and j = 1 gives now + 86,460,000 ms.
                        model.startTime = TimeUtils.formatTime(System.currentTimeMillis() + ((j + 1) * 30 * 1000) + (60 * 60 * 24 * 1000));
                    }

                    saveAction(positionKey, 0, model);

                    ActionScheduler.schedule(context, 2, model);
                }
            }
        }

        if (actionConf.postItems.size() > 0)
        {
            int size = actionConf.postItems.size();
            for (int i = 0; i < size; ++i)
            {
                positionKey = actionConf.postItems.keyAt(i);
                List<ActionModel> actionModels = actionConf.postItems.valueAt(i);
                if (actionModels == null || actionModels.size() <= 0)
                {
                    continue;
                }

                int actionCount = actionModels.size();
                for (int j = 0; j < actionCount; ++j)
                {
                    ActionModel model = actionModels.get(j);

                    saveAction(positionKey, 0, model);

                    ActionScheduler.schedule(context, 1, model);
                }
            }
        }

        if (actionConf.getItems.size() > 0)
        {
            int size = actionConf.getItems.size();
            for (int i = 0; i < size; ++i)
            {
                positionKey = actionConf.getItems.keyAt(i);
                List<ActionModel> actionModels = actionConf.getItems.valueAt(i);
                if (actionModels == null || actionModels.size() <= 0)
                {
                    continue;
                }

                int actionCount = actionModels.size();
                for (int j = 0; j < actionCount; ++j)
                {
                    ActionModel model = actionModels.get(j);

                    saveAction(positionKey, 0, model);

                    ActionScheduler.schedule(context, 0, model);
                }
            }
        }
    }

    @Override
    public void onResponse(int type, int id, ResponseParser response, String errContent)
    {
        // A missing response or any error text drops the reply without logging, so the branches
        // below only see a parsed response.
        if (response == null || errContent != null)
        {
            return;
        }

        switch (type)
        {
            case -1:
                // The previously stored dver, compared below with the dver in the fresh navigation
                // data.
                int oldDver = Preferences.getInt(context, "dver");

                config.saveNavi(response.content);

                ServerConfig serverConfig = new ServerConfig();
                serverConfig.parse(response.content);
                // A server dver of -1 always triggers a config fetch; otherwise a fetch happens
                // only when it is higher. For example, stored 5 with server 6 fetches, and server
                // 5 does not.
                if (-1L == serverConfig.dver || oldDver < serverConfig.dver)
                {
                    String extras = ActionUrlBuilder.buildConfigParams(null);
                    // The request is tagged type 302, which is the case below that handles its
                    // reply.
                    dispatcher.sendRequest(handlerId, 302, serverConfig.query, extras, true);
                }
                break;
            case 302:
                if (response.error == 0)
                {
                    // Written only after a successful reply, so a failed 302 keeps the old dver
                    // for the next -1 comparison; the value is cast to fit the int preference.
                    Preferences.putInt(context, "dver", (int) config.getVersion());

                    ActionConfig actionConf = new ActionConfig();
                    String content = response.content;
                    if (useTestData)
                    {
                        // Test mode discards the server content and parses a fixed embedded
                        // payload instead.
                        content = "{\"action\":[{\"actionid\":\"ff8080814e00fa08014e01375e9200cd\",\"cmdConfTyp\":\"action\",\"delay\":0,\"msg\":\"惠下单消息测试\",\"page\":\"root_fenvitra\",\"pagetype\":\"-1\",\"starttime\":\"2015-06-17 19:10:58\",\"type\":\"503\"},{\"actionid\":\"ff8080814e01de5f014e044017cb0002\",\"cmdConfTyp\":\"action\",\"delay\":0,\"msg\":\"2015年6月18日09:20:08张三\",\"page\":\"root_fenvitra\",\"pagetype\":\"-1\",\"starttime\":\"2015-06-18 09:19:35\",\"type\":\"503\"},{\"actionid\":\"ff8080814e01de5f014e0489dbba00a1\",\"cmdConfTyp\":\"action\",\"delay\":0,\"msg\":\"端午节要到了，我是送粽子的\",\"page\":\"root_fenvitra\",\"pagetype\":\"-1\",\"starttime\":\"2015-06-18 10:40:14\",\"type\":\"503\"}],\"get\":[{\"actionid\":\"0\",\"delay\":1,\"extras\":\"\",\"filter\":\"\",\"isperiod\":1,\"pagetype\":\"-1\",\"period\":1,\"tag\":\"all\",\"type\":\"301\"},{\"actionid\":\"0\",\"delay\":0,\"extras\":{\"category\":\"upgrade|resource\"},\"filter\":\"\",\"isperiod\":1,\"pagetype\":\"-1\",\"period\":0,\"tag\":\"all\",\"type\":\"398\"},{\"actionid\":\"0\",\"delay\":2,\"extras\":\"\",\"filter\":\"\",\"isperiod\":1,\"pagetype\":\"-1\",\"period\":0,\"tag\":\"all\",\"type\":\"370\"}],\"post\":[{\"actionid\":\"0\",\"delay\":120,\"extras\":{\"amount\":\"-1\",\"dice\":\"100\",\"netenv\":\"1\"},\"filter\":\"\",\"isperiod\":1,\"pagetype\":\"\",\"period\":0,\"tag\":\"all\",\"type\":\"433\"},{\"actionid\":\"0\",\"delay\":180,\"extras\":{\"amount\":\"-1\",\"dice\":\"100\",\"netenv\":\"1\"},\"filter\":\"\",\"isperiod\":1,\"pagetype\":\"-1\",\"period\":0,\"tag\":\"all\",\"type\":\"444\"}],\"type\":\"302\",\"ver\":\"1.0.0\",\"ws\":\"ws://uat.example:1811/pushMessage\"}";
                    }

                    actionConf.parse(content);

                    String currentUrl = config.getWsUrl();
                    // The ws URL is replaced only when the reply carries one that differs; a null
                    // wsUrl keeps the current value.
                    if (actionConf.wsUrl != null && !actionConf.wsUrl.equals(currentUrl))
                    {// 更新当前全局变量中的WS的地址
                        config.setWsUrl(actionConf.wsUrl);
                    }

                    // The info row is written before any action is stored, and no file path is
                    // passed.
                    saveResult(type, String.valueOf(config.getVersion()), null, response);

                    handleActions(actionConf);
                }
                break;
            case 301:
                // Unlike 388 and 398, this branch never checks response.error. The info row is
                // saved, and the parsed UpdateInfo goes to a new download thread whenever
                // downloads are allowed.
                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.parse(response.content);

                // insert a row for new info
                saveResult(type, String.valueOf(config.getVersion()), null, response);

                if (AppContext.isDownloadAllowed()){
                    DownloadUpdateThread downloadThread = new DownloadUpdateThread(updateInfo, false);
                    downloadThread.start();
                }
                break;

            case 388:
                // Error -1 shows the string resource named load_acvt_no_nw; a lookup result of 0
                // means no such resource was found, and no toast is shown.
                if (response.error == -1)
                {
                    int resId = ResourceIds.getStringId("load_acvt_no_nw");
                    if (resId != 0)
                    {
                        ToastHelper.showMessage(context, resId);
                    }
                }
                else if (response.error != 0)
                {
                    // Other nonzero codes are mapped to a message through ErrorCodes; a null or
                    // empty message shows nothing.
                    String errMsg = ErrorCodes.getErrorMessage(response.error);
                    if (!TextUtils.isEmpty(errMsg))
                    {
                        ToastHelper.showMessage(context, errMsg);
                    }
                }
                else
                {
                    // Only a zero error code stores the reply.
                    saveResult(type, String.valueOf(config.getVersion()), null, response);
                }
                break;

            case 398:
                if (response.error == -1)
                {
                    int resId = ResourceIds.getStringId("load_acvt_no_nw");
                    if (resId != 0)
                    {
                        ToastHelper.showMessage(context, resId);
                    }
                }
                else if (response.error != 0)
                {
                    String errMsg = ErrorCodes.getErrorMessage(response.error);
                    if (!TextUtils.isEmpty(errMsg))
                    {
                        ToastHelper.showMessage(context, errMsg);
                    }
                }
                else if (response.error == 0)
                {
                    // On success the reply is stored first. It is then forwarded unparsed, as the
                    // model extra of a local broadcast with the download service action, so only
                    // receivers in this process get it.
                    saveResult(type, String.valueOf(config.getVersion()), null, response);

                    Logger.debug(TAG, "received download action.");
                    Intent download = new Intent();
                    download.setAction(DownloadActions.getDownloadServiceAction());
                    download.putExtra("model", response.content);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(download);
                }
                break;
            default:
                // Any other type is only logged.
                Logger.debug(TAG, "this type is not handled by SyncHandler. Please check:" + type);
                break;
        }
    }
}
