/*
 * Holds a name, title and system number, filled either by the two-argument constructor (name and
 * sysNo) or from JSON through fillFromJson.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class NamedEntity {

    private final static String TAG = NamedEntity.class.getSimpleName();

    private String name;

    private String title;

    private String sysNo;


    public NamedEntity(){

    }

    public NamedEntity(String name, String sysNo) {

        this.name = name;
        this.sysNo = sysNo;
    }


    public String getName() {
        return name;
    }

    /**
     * Overwrites only the fields whose keys are present, so values set earlier, for example by the
     * constructor, survive when the JSON omits them. Malformed input is logged and leaves all
     * fields unchanged.
     */
    public void fillFromJson(String strConnections) {
        try {

            JSONObject jsonObject = new JSONObject(strConnections);

            if (jsonObject.has("name")) {
                name = jsonObject.getString("name");
            }

            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }

            if (jsonObject.has("sysNo")) {
                sysNo = jsonObject.getString("sysNo");
            }

        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public String getSysNo() {
        return sysNo;
    }

    public String getTitle() {
        return title;
    }
}
