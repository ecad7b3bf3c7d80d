/*
 * Holds one activity entry parsed from a JSON object string, together with its list of Reminder
 * alerts. The two-argument constructor copies each known key into a field, builds one Reminder per
 * element of the alert array, and turns the ruletype text into an int, remapping it when v1Fmt is
 * set. Parse errors are logged, not thrown, so a caller can get a partly filled object. Fields
 * with no JSON key (flag, position, category, extra) are filled only through setters;
 * ActivityPage, for example, sets category.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
 * Class Activity3: 详情数据结构描述
 *
 */

public class Activity3 {

    private static final String TAG = Activity3.class.getSimpleName();

    private String id;
    private String owner;
    private String title;
    private int flag;
    private String startDate;
    private String endDate;
    private ArrayList<Reminder> alerts;
    private String info;
    private String actionId;
    private String actionType;
    private int ruleType;
    private String category;
    private String extra;
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setRuleType(int type) {
        this.ruleType = type;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getTitle() {
        return this.title;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return this.info;
    }

    public void setStartDate(String date) {
        this.startDate = date;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public void setEndDate(String date) {
        this.endDate = date;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return this.actionId;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return this.actionType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getRuleType() {
        return this.ruleType;
    }

    public int getFlag() {
        return this.flag;
    }

    public String getExtra() {
        return this.extra;
    }

    /**
     * Null unless the parsed JSON had an alert key; this returns the field itself, so changes to
     * the list show up in this object.
     */
    public ArrayList<Reminder> getAlerts() {
        return this.alerts;
    }

    public Activity3() {

    }

    /**
     * All keys are read one after another inside a single try. A JSONException, from bad text or
     * from an alert value that is not an array, stops parsing at that key: fields read earlier
     * keep their values and later ones stay at their defaults.
     */
    public Activity3(String jsonStr, boolean v1Fmt) {
        try {
            JSONObject jo = new JSONObject(jsonStr);
            if (jo.has("id")) {
                id = jo.getString("id");
            }
            if (jo.has("owner")) {
                owner = jo.getString("owner");
            }
            if (jo.has("startdate")) {
                this.startDate = jo.getString("startdate");
            }
            if (jo.has("enddate")) {
                endDate = jo.getString("enddate");
            }
            if (jo.has("title")) {
                this.title = jo.getString("title");
            }
            if (jo.has("info")) {
                this.info = jo.getString("info");
            }
            if (jo.has("alert")) {
                JSONArray ja = jo.getJSONArray("alert");
                this.alerts = new ArrayList<Reminder>();
                for (int i = 0; i < ja.length(); i++) {
                    // Each element is turned back into text with toString and handed to Reminder,
                    // which parses it again under the same v1Fmt flag.
                    Reminder alert = new Reminder(ja.get(i).toString(), v1Fmt);
                    this.alerts.add(alert);
                }
            }
            if (jo.has("actionid")) {
                this.actionId = jo.getString("actionid");
            }
            if (jo.has("actiontype")) {
                this.actionType = jo.getString("actiontype");
            }

            if (jo.has("ruletype")) {
                String ruleTypeStr = jo.getString("ruletype");
                // -1 marks no usable value. If parseInt fails, or the text is literally -1,
                // ruleType keeps its previous value, which is 0 for a new object.
                int newRuleType = -1;
                try {
                    newRuleType = Integer.parseInt(ruleTypeStr);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }

                if (newRuleType != -1) {
                    // Without v1Fmt the parsed number is stored unchanged, so "3" stays 3; with
                    // v1Fmt the same "3" becomes 1.
                    if (v1Fmt) {
                        // Old format numbers rule types from 1; map 1 to 0 and everything else to 1
                        if (newRuleType == 1) {
                            newRuleType = 0;
                        } else if (newRuleType == 2) {
                            newRuleType = 1;
                        } else {
                            newRuleType = 1;
                        }
                    }
                    this.ruleType = newRuleType;
                }
            }
        } catch (JSONException e) {
            // Only logged; fields set before the failure remain, and the rest keep their defaults.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
