/*
 * Routes three kinds of broadcast. Action broadcasts are copied into an intent for ActionService,
 * hidden-action broadcasts retry the URL they carry, and boot or clock changes reload pending
 * actions from ActionDao and schedule them again. The database read and the service start each run
 * on a new thread, which keeps onReceive short.
 */
package net.zenvotro.winbase.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.util.CollectionUtils;

public class ActionReceiver extends BroadcastReceiver {
    private static final String TAG = ActionReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "receive action:" + intent.getAction());
        if (ActionNames.getActionName().equals(intent.getAction())) {
            sendActionIntent(context, intent);
        } else if (ActionNames.getHiddenActionName().equals(intent.getAction())) {
            String url = intent.getStringExtra("url");
            // The retry runs on the receiving thread with the URL extra, which is null when the
            // broadcast has none.
            new HiddenActionProcess().retryAction(url);

        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            recoverActions(context);
        }
    }

    // reschedules stored actions that have not been executed yet
    private void recoverActions(final Context context) {
    
        new Thread(new Runnable() {

            @Override
            public void run() {
                ActionDao actionDao = ActionDao.getInstance(context);
                // Picks actions with a non-zero id that have not run yet (exe 0), plus every id
                // "0" action whatever its count; ActionService deletes id "0" actions after
                // running them, so those still stored are pending.
                String selection = "(actionId!=? AND exe=?) OR (actionId=?)";
                String[] selectionArgs = new String[] {
                        "0", Integer.toString(0), "0"
                };
                List<ActionModel> actions = actionDao.loadActions(selection, selectionArgs, null, null, null, 0);
                if (!CollectionUtils.isCollectionEmpty(actions)) {
                    for (ActionModel action : actions) {
                        int priority = 0;
                        Logger.debug(TAG, "recover:" + action.toString());
                        // Type decides the priority: 501 gives 2, 432 gives 1, 387 gives 0.
                        if (action.type > 499) {
                            priority = 2;
                        } else if (action.type > 399) {
                            priority = 1;
                        }
                        ActionScheduler.schedule(context, priority, action);
                    }
                }
            }
            
        }).start();
    }

    private void sendActionIntent (final Context context, final Intent intent) {
    
        new Thread(new Runnable () {

            @Override
            public void run() {
                Intent act = new Intent(context , ActionService.class);
                // Missing extras become -1 for type and action and null for the strings; they are
                // passed on as they are.
                int type = intent.getIntExtra("type", -1);
                int action = intent.getIntExtra("action", -1);
                String actionId = intent.getStringExtra("actionId");
                String hashcode = intent.getStringExtra("hash");
                Logger.debug(TAG, "type:" + type + " action:" + action + " actionId:" +
                        actionId + " hash:" + hashcode);
                act.setAction(ActionNames.getActionName());
                // The hash goes into the MIME type, so intents for different actions are not equal
                // under Intent.filterEquals.
                act.setType("action/" + hashcode);
                act.putExtra("type", type);
                act.putExtra("action", action);
                act.putExtra("actionId", actionId);
                act.putExtra("hash", hashcode);
                context.startService(act);
            }
        }).start();
    }
}
