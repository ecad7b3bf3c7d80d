/*
 * Holds an event record: its type, item id, file name, user and store ids, activity id, optional
 * position and a creation timestamp. The record is serialized through JsonModel's annotated
 * fields. Each constructor stamps datetime with TimeUtils.getCurrentTime() at construction. The
 * six-argument form sets username equal to userid, while the seven-argument form takes username
 * separately. fromJson runs the inherited mapping and then refills type, storeid, userid and
 * username from the raw JSON when they came back empty.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONObject;

public class M429UserPoint extends JsonModel {

	private static final long serialVersionUID = 1L;
	// location() sets no position, so these stay null, toJson drops them, and a required key
	// would stop fromJson at the first field: a queued point came back empty.
	@JsonField(optional = true)
    public String longitude;
    @JsonField(optional = true)
    public String latitude;
    @JsonField
    public String type = "";
    @JsonField
    public String itemid = "";
    @JsonField
    public String username = "";
    @JsonField
    public String datetime = "";
    @JsonField
    public String filename = "";
    @JsonField(optional = true)
    public String contentId = "";
    /**
     * These three have no default, so a no-argument instance holds null in each until it is set or
     * parsed.
     */
    @JsonField
    public String userid;
    @JsonField
    public String actid;
    @JsonField
    public String storeid;

    public M429UserPoint() {}

    /**
     * Delegates with username equal to userid and with empty actid and storeid. It does not call
     * location().
     */
    public M429UserPoint(String type, String itemid, String filename, String userid) {
        this(type, itemid, filename, userid, userid, "", "");
    }
    
    public M429UserPoint(String type, String itemid, String filename, String actid, String userid, String storeid) {
        this.type = type;
        this.itemid = itemid;
        this.filename = filename;
        this.actid = actid;
        this.datetime = TimeUtils.getCurrentTime();
        // username is set to the same value as userid. This form has no separate username
        // argument.
        this.username = userid;
        this.userid = userid;
        this.storeid = storeid;
        location();
    }
    
    /**
     * This is the only form that takes username apart from userid. It ends after stamping datetime
     * and does not call location().
     */
    public M429UserPoint(String type, String itemid, String filename, String userid, String username, String actid,
            String storeid) {
        this.type = type;
        this.itemid = itemid;
        this.filename = filename;
        this.username = username;
        this.userid = userid;
        this.actid = actid;
        this.storeid = storeid;
        this.datetime = TimeUtils.getCurrentTime();
    }
    
    private void location() {
    }

    @Override
    public void fromJson(String aJson) {
        // The inherited mapping runs first, and only the fields it left null or empty are refilled
        // afterwards.
        super.fromJson(aJson);
        try {
            JSONObject json = new JSONObject(aJson);
            // The keys are read in the order type, storeid, userid, username, using getString,
            // which throws when a key is missing. The catch then ends the refill, so a missing
            // storeid key, for example, also leaves an empty userid and username unfilled.
            if (TextUtils.isEmpty(this.type)) {
                this.type = json.getString("type");
            }
            if (TextUtils.isEmpty(this.storeid)) {
                this.storeid = json.getString("storeid");
            }
            if (TextUtils.isEmpty(this.userid)) {
                this.userid = json.getString("userid");
            }
            if (TextUtils.isEmpty(this.username)) {
                this.username = json.getString("username");
            }
        } catch (Exception e) {
            // ignore.
        }
    }
    
}
