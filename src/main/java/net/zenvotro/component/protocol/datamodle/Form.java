/*
 * Reads a form description from a JSON object string: plain text fields plus three lists (content,
 * mode, title) of NamedEntity pairs built from name and sysNo. parseJson does the work for the
 * string constructor and may be called again on the same object. Each call overwrites only the
 * fields whose keys are present.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Form {

    private static final String TAG = Form.class.getSimpleName();

    private String            company;
    private List<NamedEntity> content;
    private String            contentDesc;
    private List<NamedEntity> mode;
    private String            note;
    private String            sysNo;
    private List<NamedEntity> title;
    private String            titleDesc;

    public Form() {

    }

    public Form(String jsonString) {
        parseJson(jsonString);
    }

    /**
     * Takes the text of a JSON array and returns a new list, which is never null. Each element
     * must be an object with name and sysNo, and the first element missing either ends the loop.
     * Items already added are still returned: for a three-element array whose second element lacks
     * sysNo, the result has one item.
     */
    private List<NamedEntity> parseItems(String jsonString) {
        List<NamedEntity> list = new ArrayList<NamedEntity>();

        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                String name = array.getJSONObject(i).getString("name");
                String sysNo = array.getJSONObject(i).getString("sysNo");
                NamedEntity item = new NamedEntity(name, sysNo);
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return list;
    }

    public String getCompany() {
        return this.company;
    }

    public void parseJson(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);

            if (jo.has("company")) {
                this.company = jo.getString("company");
            }
            if (jo.has("content")) {
                // The array is read as a string and parsed again by parseItems, which catches its
                // own errors, so a bad list does not stop the remaining keys.
                this.content = parseItems(jo.getString("content"));
            }
            if (jo.has("contentDesc")) {
                this.contentDesc = jo.getString("contentDesc");
            }
            if (jo.has("mode")) {
                this.mode = parseItems(jo.getString("mode"));
            }
            if (jo.has("note")) {
                this.note = jo.getString("note");
            }
            if (jo.has("iSysNo")) {
                // The form's own number comes from iSysNo, while list items use the plain sysNo
                // key.
                this.sysNo = jo.getString("iSysNo");
            }
            if (jo.has("title")) {
                this.title = parseItems(jo.getString("title"));
            }
            if (jo.has("titleDesc")) {
                this.titleDesc = jo.getString("titleDesc");
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Null until parseJson has seen a content key.
     */
    public List<NamedEntity> getContents() {
        return content;
    }

    /**
     * @return the title
     */
    public List<NamedEntity> getTitles() {
        return title;
    }

    public String getSysNo() {
        return sysNo;
    }

}
