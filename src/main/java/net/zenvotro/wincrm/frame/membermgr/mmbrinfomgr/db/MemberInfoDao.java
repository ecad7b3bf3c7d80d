/*
 * Moves member data between server JSON, model objects and the member database tables.
 * storeMemberData hands each section present in a response to a store method. That method reads
 * every known key (a missing key mostly becomes null), builds a model object, and inserts or
 * updates it according to shouldInsert. The private *Values methods map model getters to table
 * columns. getJourney and getActivity read columns back through the setters paired with those
 * getters, after getCurrentUserId has resolved the current user from the stored mobile number. All
 * database access goes through the shared MemberDbManager instance.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import net.zenvotro.component.protocol.CityManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model.MemberDetail;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model.MemberSummary;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model.SigninRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoDao {

    private MemberDbManager manager = null;

    /**
     * Every dao instance uses the same manager singleton and therefore the same database helper.
     */
    public MemberInfoDao(Context context) {
        this.manager = MemberDbManager.getInstance();
    }

    /**
     * insertUser, insertActivity and insertJourney return the new row id, or -1 when the insert
     * fails. Every column of these three tables is NOT NULL, so a single null field in the model
     * is enough to make the insert fail.
     */
    public long insertUser(CityManager info) {
        ContentValues values = userValues(info);
        return manager.insert("AudiA3_User", values);
    }


    public long insertActivity(MemberSummary activity) {
        ContentValues values = activityValues(activity);
        return manager.insert("AudiA3_Activity_Info", values);
    }

    public long insertJourney(MemberDetail journeySchedule) {
        ContentValues values = journeyValues(journeySchedule);
        return manager.insert("AudiA3_Journey", values);
    }

    /**
     * Returns null only when the resolved user id is empty; otherwise it returns a MemberDetail
     * that stays empty when no journey row matches. Only the first matching row is read, and the
     * query has no ordering, so SQLite decides which row comes first among several.
     */
    public MemberDetail getJourney(Context context) {
        String userId = getCurrentUserId(context);
        Cursor data = null;
        MemberDetail schedule = null;
        if (!TextUtils.isEmpty(userId)) {
            data = manager.query("AudiA3_Journey", null, "user_id=?", new String[]{userId}, null, null);
            schedule = new MemberDetail();
            if (data != null && data.moveToNext()) {
                // Columns are read back through the setters paired with the getters that
                // journeyValues writes them from: journey_id is written from getMemberName and
                // read into setMemberName. Both methods must change together.
                schedule.setMemberName(data.getString(data.getColumnIndex("journey_id")));
                schedule.setGender(data.getString(data.getColumnIndex("user_id")));
                schedule.setBirthday(data.getString(data.getColumnIndex("reach_time")));
                schedule.setMobile(data.getString(data.getColumnIndex("reach_airline_number")));
                schedule.setEmail(data.getString(data.getColumnIndex("hotleid")));
                schedule.setAddress(data.getString(data.getColumnIndex("hotel_name")));
                schedule.setCity(data.getString(data.getColumnIndex("hotel_address")));
                schedule.setProvince(data.getString(data.getColumnIndex("hotel_startup_time")));
                schedule.setZipCode(data.getString(data.getColumnIndex("hotel_startup_point")));
                schedule.setCardNumber(data.getString(data.getColumnIndex("startup_airline_number")));
                schedule.setJoinDate(data.getString(data.getColumnIndex("airportPickUpInfo")));
                schedule.setPoints(data.getString(data.getColumnIndex("airportOffInfo")));
                schedule.setCardLevel(data.getString(data.getColumnIndex("arrivalAddress")));
                schedule.setBalance(data.getString(data.getColumnIndex("last_update_time")));
                schedule.setRemark(data.getString(data.getColumnIndex("hotel_free_Service")));
                schedule.setCreateTime(data.getString(data.getColumnIndex("hotel_diner_service")));
                schedule.setUpdateTime(data.getString(data.getColumnIndex("contact")));
            }
        }
        // Closed on every path, including when no row matched.
        if (data != null) {
            data.close();
        }
        return schedule;
    }

    /**
     * Writes at most one row per user and station, and the lookup count decides the action. With a
     * count of 0 the record is inserted, with 1 that row is overwritten, and with 2 or more
     * nothing is written. The count is logged before the decision.
     */
    public void saveSignin(SigninRecord signin) {
        ContentValues values = signinValues(signin);
        // Looks up by user and station rather than by signin id, so a later record for the same
        // station replaces the earlier one.
        Cursor data = manager.query("AudiA3_signin", null, "user_id=? and signin_station_id=?", new String[]{signin.getUserId(), signin.getStationId()}, null, null);
        if (data != null) {
           Logger.timeTraceArgs(new String[]{"AAAA", "" + data.getCount()});
            if (data.getCount() == 0) {
                manager.insert("AudiA3_signin", values);
            } else if (data.getCount() == 1) {
                manager.update("AudiA3_signin", values, "user_id=? and signin_station_id=?", signin.getUserId(), signin.getStationId());
            }
            data.close();
        }
    }

    /**
     * Each array element must be a JSON object; otherwise getJSONObject throws and the loop stops,
     * with earlier elements already written. The loop index becomes the model's first constructor
     * argument. With shouldInsert false each element only updates an existing row, so an activity
     * not yet stored is not added.
     */
    public void storeActivities(org.json.JSONArray activities, boolean shouldInsert) throws JSONException {

        for(int i = 0;i < activities.length();i++) {
            JSONObject json = activities.getJSONObject(i);

            // has() guards each key, so an absent field yields null instead of a JSONException.
            String activityId = json.has("activitieId") ? json.getString("activitieId") : null;
            String custId = json.has("custid") ? json.getString("custid") : null;
            String assemblyTime = json.has("assemblyTime") ? json.getString("assemblyTime") : null;
            String placeGroupNo = json.has("placeGroupNo") ? json.getString("placeGroupNo") : null;
            String placeDesc = json.has("placeDescription") ? json.getString("placeDescription") : null;
            String roadGroupNo = json.has("roadGroupNo") ? json.getString("roadGroupNo") : null;
            String roadDesc = json.has("roadDescription") ? json.getString("roadDescription") : null;
            String plateNumber = json.has("plateNumber") ? json.getString("plateNumber") : null;
            String lastUpdateTime = json.has("lastUpdateTime") ? json.getString("lastUpdateTime") : null;



            MemberSummary activity = new MemberSummary(i,activityId,custId,assemblyTime,placeGroupNo,placeDesc,roadGroupNo,roadDesc,plateNumber,lastUpdateTime);
            if(shouldInsert) {
                insertActivity(activity);
            }else{
                updateActivity(activity);
            }
        }
    }

    /**
     * Sections run in a fixed order: customer, activities, signatures, schedule. A JSONException
     * from the customer part propagates and skips every later section. Any exception from
     * activities is swallowed and one from signatures is logged, so neither stops the sections
     * after it.
     */
    public void storeMemberData(JSONObject data, boolean shouldInsert) throws JSONException{
        if(data.has("customer")) {
            storeCustomer(data.getJSONObject("customer"),shouldInsert);
        }

        if(data.has("activities")) {
            try{
                storeActivities(data.getJSONArray("activities"), shouldInsert);
            }catch (Exception e){
                // ignored
            }

        }

        if(data.has("signatures")) {
            try {
                storeSigninList(data.getJSONArray("signatures"), shouldInsert);
            }catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
        if(data.has("schedule")) {
            storeSchedule(data.getJSONObject("schedule"), shouldInsert);
        }

    }

    /**
     * True when at least one user row has this mobile number; the cursor is closed before
     * returning.
     */
    public boolean hasUserWithMobile(String mobile) {
        Cursor data = manager.query("AudiA3_User", null, "mobile_number=?", new String[]{mobile}, null, null);
        boolean hasUser = false;
        if (data != null) {
            if(data.moveToNext()) {
                hasUser = true;
            }
            data.close();
        }
        return hasUser;
    }

    /**
     * This and the following update methods never insert. They return the number of rows changed,
     * which is 0 when no row has the matching key.
     */
    public int updateUser(CityManager info) {
        ContentValues values = userValues(info);
        return manager.update("AudiA3_User", values, "user_id=?", info.getUserId());
    }

    public int updateActivity(MemberSummary activity) {
        ContentValues values = activityValues(activity);
        // Matches on activity_id, which activityValues fills from getName, so the key is the same
        // value the row was inserted with.
        return manager.update("AudiA3_Activity_Info", values, "activity_id=?", activity.getName());
    }

    public int updateJourney(MemberDetail schedule) {
        ContentValues values = journeyValues(schedule);
        return manager.update("AudiA3_Journey", values, "journey_id=?", schedule.getMemberName());
    }

    public int updateSignin(SigninRecord signin) {
        ContentValues values = signinValues(signin);
        return manager.update("AudiA3_signin", values, "signin_id=?", signin.getId());
    }

    /**
     * ContentValues keys become column names in the generated SQL, so they must match the names
     * that MemberDbHelper creates.
     */
    private ContentValues userValues(CityManager user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("user_name", user.getUserName());
        values.put("mobile_number", user.getMobileNumber());
        values.put("is_bind", user.getIsBind());
        values.put("bind_time", user.getIsBind());
        values.put("app_reg_code", user.getAppRegCode());
        values.put("two2src", user.getTwo2src());
        values.put("last_update_time", user.getLastUpdateTime());
        return values;
    }

    private ContentValues activityValues(MemberSummary activity) {
        ContentValues values = new ContentValues();
        values.put("activity_id", activity.getName());
        values.put("user_id", activity.getPhone());
        values.put("aggregate_time", activity.getEmail());
        values.put("ground_group_id", activity.getCardNumber());
        values.put("ground_info", activity.getStatus());
        values.put("road_group_id", activity.getJoinDate());
        values.put("road_group_info", activity.getRemark());
        values.put("car_number", activity.getCreateTime());
        values.put("last_update_time", activity.getUpdateTime());
        return values;
    }

    private ContentValues journeyValues(MemberDetail journeySchedule) {
        ContentValues values = new ContentValues();
        values.put("journey_id", journeySchedule.getMemberName());
        values.put("user_id", journeySchedule.getGender());
        values.put("reach_time", journeySchedule.getBirthday());
        values.put("reach_airline_number", journeySchedule.getMobile());
        values.put("hotleid", journeySchedule.getEmail());
        values.put("hotleid", journeySchedule.getEmail());
        values.put("hotel_name", journeySchedule.getAddress());
        values.put("hotel_address", journeySchedule.getCity());
        values.put("hotel_startup_time", journeySchedule.getProvince());
        values.put("hotel_startup_point", journeySchedule.getZipCode());
        values.put("startup_airline_number", journeySchedule.getCardNumber());
        values.put("arrivalAddress", journeySchedule.getCardLevel());
        values.put("airportPickUpInfo", journeySchedule.getJoinDate());
        values.put("airportOffInfo", journeySchedule.getPoints());
        values.put("last_update_time", journeySchedule.getBalance());
        values.put("hotel_diner_service",journeySchedule.getCreateTime());
        values.put("hotel_free_Service",journeySchedule.getRemark());
        values.put("contact",journeySchedule.getUpdateTime());
        return values;
    }

    private ContentValues signinValues(SigninRecord signin) {
        ContentValues values = new ContentValues();
        // The id is boxed as an Integer. The signin_id column has TEXT affinity, so SQLite stores
        // its text form: 42 becomes "42".
        values.put("signin_id", Integer.valueOf(signin.getSigninId()));
        values.put("user_id", signin.getUserId());
        values.put("signin_status", signin.getStatus());
        values.put("signin_station_id", signin.getStationId());
        values.put("signin_date", signin.getSigninDate());
        values.put("signin_type_id", signin.getTypeId());
        values.put("signin_type_name", signin.getTypeName());
        return values;
    }

    /**
     * Only the first matching user row counts. The result is never null, because user_id is a NOT
     * NULL column and the fallback is a fixed id. Callers' empty checks therefore only catch a
     * stored empty user_id.
     */
    private String getCurrentUserId(Context context) {
        String userId = null;
        String userMobile = PreferenceStore.getString(context, "usernumber");

        // without a stored number or a matching user the default user "001" is used
        if (TextUtils.isEmpty(userMobile)) {
            userMobile = "001";
        }
        if (!TextUtils.isEmpty(userMobile)) {
            Cursor data = MemberDbManager.getInstance().query("AudiA3_User", null, "mobile_number=?", new String[]{userMobile}, null, null);
            // getCount is checked before moveToFirst, so an empty result takes the fixed id
            // instead of reading a cursor with no row.
            if (data != null && data.getCount() != 0) {
                data.moveToFirst();
                userId = data.getString(data.getColumnIndex("user_id"));
            } else {
                userId = "001";
            }
            if (data != null) {
                data.close();
            }
        }
        return userId;
    }

    /**
     * Returns a new, empty MemberSummary when no activity row matches. Otherwise it fills that
     * object from the first matching row, using the same column-to-setter pairs as activityValues.
     */
    public MemberSummary getActivity(Context context) {
       String userId = getCurrentUserId(context);
        Cursor data = manager.query("AudiA3_Activity_Info", null, "user_id=?", new String[]{userId}, null, null);
        MemberSummary activity = new MemberSummary();
        if (data != null && data.getCount() != 0) {
            if (data.moveToNext()) {
                activity.setName(data.getString(data.getColumnIndex("activity_id")));
                activity.setPhone(data.getString(data.getColumnIndex("user_id")));
                activity.setEmail(data.getString(data.getColumnIndex("aggregate_time")));
                activity.setCardNumber(data.getString(data.getColumnIndex("ground_group_id")));
                activity.setStatus(data.getString(data.getColumnIndex("ground_info")));
                activity.setJoinDate(data.getString(data.getColumnIndex("road_group_id")));
                activity.setRemark(data.getString(data.getColumnIndex("road_group_info")));
                activity.setUpdateTime(data.getString(data.getColumnIndex("last_update_time")));
            }
            data.close();
        }
        return activity;
    }

    /**
     * Every missing key becomes null except departureTime, which becomes an empty string, and the
     * first constructor argument is fixed at 1. With shouldInsert false an existing journey is
     * overwritten by journey_id, and nothing is added if none matches.
     */
    private void storeSchedule(JSONObject schedule,boolean shouldInsert) throws JSONException{
        String scheduleId = schedule.has("scheduleId") ? schedule.getString("scheduleId") : null;
        String custid = schedule.has("custid") ? schedule.getString("custid") : null;
        String arrivalTime = schedule.has("arrivalTime") ? schedule.getString("arrivalTime") : null;
        String arrivalAirplaneNo = schedule.has("arrivalAirplaneNo") ? schedule.getString("arrivalAirplaneNo") : null;
        String hotelId = schedule.has("hotelId") ? schedule.getString("hotelId") : null;
        String hotelName = schedule.has("hotelName") ? schedule.getString("hotelName") : null;
        String hotelAddress = schedule.has("hotelAddress") ? schedule.getString("hotelAddress") : null;
        String hotelLeaveTime = schedule.has("hotelLeaveTime") ? schedule.getString("hotelLeaveTime") : null;
        String hotelLeaveAddress = schedule.has("hotelLeaveAddress") ? schedule.getString("hotelLeaveAddress") : null;
        String departureAirplanNo = schedule.has("departureAirplanNo") ? schedule.getString("departureAirplanNo") : null;
        String arrivalAddress = schedule.has("arrivalAddress") ? schedule.getString("arrivalAddress") : null;
        String airportPickUpInfo = schedule.has("airportPickUpInfo") ? schedule.getString("airportPickUpInfo") : null;
        String airportOffInfo = schedule.has("airportOffInfo") ? schedule.getString("airportOffInfo") : null;
        String lastUpdateTime = schedule.has("lastUpdateTime") ? schedule.getString("lastUpdateTime") : null;
        String hotelDinerService = schedule.has("hotelDinerService") ? schedule.getString("hotelDinerService") : null;
        String hotelFreeService = schedule.has("hotelFreeService") ? schedule.getString("hotelFreeService") : null;
        String contact = schedule.has("contact") ? schedule.getString("contact") : null;
        String departureTime = schedule.has("departureTime") ? schedule.getString("departureTime") : "";

        MemberDetail journeySchedule = new MemberDetail(1,scheduleId,custid,arrivalTime,arrivalAirplaneNo,hotelId,hotelName,hotelAddress,hotelLeaveTime,hotelLeaveAddress,departureAirplanNo,arrivalAddress,airportPickUpInfo,airportOffInfo,lastUpdateTime,hotelFreeService,hotelDinerService,contact,departureTime);
        if(shouldInsert) {
            insertJourney(journeySchedule);
        }else {
            updateJourney(journeySchedule);
        }
    }

    /**
     * two2src and bindTime come from fixed strings rather than from the JSON. With shouldInsert
     * true, a missing key leaves a null in a NOT NULL column, so the insert stores nothing and
     * returns -1. With shouldInsert false the user row is updated by user_id.
     */
    public void storeCustomer(JSONObject customer,boolean shouldInsert) throws JSONException{
        String custid = customer.has("custid") ? customer.getString("custid") : null;
        String name = customer.has("name") ? customer.getString("name") : null;
        String mobile = customer.has("mobile") ? customer.getString("mobile") : null;
        String isValid = customer.has("isValid") ? customer.getString("isValid") : null;
        String validTime = customer.has("validTime") ? customer.getString("validTime") : null;
        String lastUpdateTime = customer.has("lastUpdateTime") ? customer.getString("lastUpdateTime") : null;
        String appCode = customer.has("regcode") ? customer.getString("regcode") : null;
        String two2src = "AAA";
        String bindTime = "img.png";
        CityManager user = new CityManager(1,custid,name,mobile,isValid,validTime,two2src,bindTime,lastUpdateTime);
        if(shouldInsert) {
            insertUser(user);
        }else {
            updateUser(user);
        }
    }

    /**
     * Every record gets the fixed status "1" and the loop index as its first argument. Inserting
     * goes through saveSignin, which may still overwrite the existing row for the same user and
     * station. Updating matches the signin_id column against getId() instead.
     */
    private void storeSigninList(JSONArray signinList, boolean shouldInsert) throws JSONException {
        for(int i = 0; i < signinList.length(); i ++) {
            JSONObject json = signinList.getJSONObject(i);

            String signinId = json.has("signId") ? json.getString("signId") : null;
            String userId = json.has("custid") ? json.getString("custid") : null;
            String signinTypeId = json.has("signTypeId") ? json.getString("signTypeId") : null;
            String signinTypeName = json.has("signTypeName") ? json.getString("signTypeName") : null;
            String stationId = json.has("stationId") ? json.getString("stationId") : null;
            String signinData = json.has("signatureTime") ? json.getString("signatureTime") : null;

            SigninRecord signin = new SigninRecord(i,signinId,userId,"1",stationId,signinData,signinTypeId,signinTypeName);

            if(shouldInsert) {
                saveSignin(signin);
            }else{
                updateSignin(signin);
            }
        }

    }
}
