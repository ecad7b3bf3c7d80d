/*
 * Stores pushed type-507 actions as scheduled rows in the action database instead of acting on
 * them at once. processAction picks a base date, which is the first child's birthday on the
 * vaccine channels and the current time elsewhere. doProcess then either trims pending copies of
 * an action already executed or replaces its rows with a fresh one whose priority and expiry come
 * from its extras. When the vaccine channels find no usable child, every stored 507 row is
 * deleted.
 */
package net.zenvotro.wincrm.frame.action;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONException;
import org.json.JSONObject;

public class Action507Process extends ActionProcess {

    private static final String TAG = Action507Process.class.getSimpleName();
    
    private ActionDao mBaseDBOperator;
    
    private UserManager mUserMgr;
    
    public Action507Process() {
        
        mBaseDBOperator = ActionDao.getInstance(WinCRMApp.getAppContext());
        
        mUserMgr = UserManager.getInstance(WinCRMApp.getAppContext());
        
    }
    
    @Override
    public int getType() {
        return 507;
    }

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean processAction(int type, ActionModel actionModel, Object in) {
        // Returns true for type 507 whatever happens below, and false for any other type, which is
        // otherwise ignored.
        boolean ret = false;
        
        if (type == getType()) {
            
            ret = true;
            Calendar calendar = Calendar.getInstance();
            if (ChannelChecks.isVaccineChannel() 
                    || ChannelChecks.isVaccineChangshaChannel()) {
                if (ChannelChecks.isVaccineChannel()
                        || ChannelChecks.isVaccineChangshaChannel()) {
                    if (null == mUserMgr.getCurrentUser()) {
                        deleteAll(type);
                    } else {
                        UserAccount2 user = mUserMgr.getUserToken();
                        if (null == user) {
                            deleteAll(type);
                        } else {
                            List<UserAccount2.ChildItem> items = user.getItems();
                            if (null != items && !items.isEmpty()) {
                                // Only the first child in the list sets the base date; its
                                // birthday must parse with the yyyy-MM-dd pattern.
                                Date birthday = TimeUtils.parseDate(items.get(
                                        0).getBirthday(), "yyyy-MM-dd");
                                calendar.setTime(birthday);
                                doProcess(actionModel, type, calendar);
                            } else {
                                deleteAll(type);
                            }
                        }
                    }
                }
            } else {
                doProcess(actionModel, type, calendar);
            }
        }
        
        return ret;
    }
    
    private void doProcess(ActionModel actionModel, int type, Calendar calendar) {
        
        // An action that already has a row with exe above 0 is not stored again; only its pending
        // rows with exe=0 are removed, leaving the executed record in place.
        if (isActionExed(type, actionModel.actionId)) {
            String where = "type=? and actionId=? and exe=0";
            String[] vaccinArgs = new String[2];
            vaccinArgs[0] = Integer.toString(type);
            vaccinArgs[1] = actionModel.actionId;
            mBaseDBOperator.deleteAction(where, vaccinArgs);
        } else {// 保存行为到数据库等待执行
            // Deleting every row for this type and actionId before adding keeps a single stored
            // copy per action when the same push arrives twice.
            String where = "type=? and actionId=?";
            String[] whereargs = new String[2];
            whereargs[0] = Integer.toString(type);
            whereargs[1] = actionModel.actionId;
            mBaseDBOperator.deleteAction(where, whereargs);
            
            // Keys from extrasJson are copied into extras as strings, overwriting equal keys; a
            // JSONException is logged and ends the copy where it occurred.
            if (!TextUtils.isEmpty(actionModel.extrasJson)) {
                try {
                    JSONObject json = new JSONObject(actionModel.extrasJson);
                    Iterator<String> iterator = json.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        actionModel.extras.put(key, json.getString(key));
                    } 
                } catch (JSONException e) {
                    Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
                }
            }
            
            Map<String, String> params = actionModel.extras;
            if (params != null) {
                // order and period must be integer strings, since Integer.parseInt throws on
                // anything else.
                if (params.containsKey("order")) {
                    String order = params.get("order");
                    actionModel.priority = Integer.parseInt(order);
                }

                if (params.containsKey("period")) {
                    String period = params.get("period");
                    // Expiry is the base date plus period days: with period 30 and a birthday as
                    // base, the action expires 30 days after the birth date, and a negative period
                    // moves it earlier.
                    calendar.add(Calendar.DATE, Integer.parseInt(period));
                    actionModel.expireDate = TimeUtils.formatDate(calendar
                            .getTimeInMillis());
                }
            }

            saveAction(actionModel);
        }
    }
    
    /**
     * Removes every stored row of the given type, whatever its actionId or exe state.
     */
    private void deleteAll(int type) {
        String where = "type=?";
        String[] whereargs = new String[1];
        whereargs[0] = Integer.toString(type);
        mBaseDBOperator.deleteAction(where, whereargs);
    }

    /**
     * 保存行为
     * 
     * @param action
     */
    private void saveAction(ActionModel action) {
        mBaseDBOperator.addAction(action);
    }

    /**
     * 判断该行为是否已经被执行过
     * 
     * @param type
     * @param actionId
     * @return true or false
     */
    private boolean isActionExed(int type, String actionId) {
        // True as soon as one matching row with exe above 0 exists; a query failure is logged and
        // counted as not executed, and the cursor is closed on every path.
        Cursor cursor = null;
        try {
            String where = "type=? and actionId=? and exe>0";
            String[] whereargs = new String[2];
            whereargs[0] = Integer.toString(type);
            whereargs[1] = actionId;
            cursor = mBaseDBOperator.queryAction(null, where,
                    whereargs, null, null, null);
            boolean ret =  cursor.moveToNext();
            
            return ret;
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[] {getClass().getSimpleName(), "getAction error:" + e.getMessage()});
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return false;
    }
}
