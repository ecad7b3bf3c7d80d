/*
 * Parses a JSON object into an integer count and a list of ScheduleItems, one per element of the
 * "records" array, each built from that element's JSON text.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class RecordList {

    private final static String TAG = RecordList.class.getSimpleName();

    /**
     * Public and also settable. It is read from "count" with getInt, so a non-numeric value throws
     * and is logged.
     */
    public int count;

    /**
     * Null when "records" is missing or empty.
     */
    public List<ScheduleItems> records;

    public RecordList(String strJson) {
        try {

            JSONObject jsonObject = new JSONObject(strJson);

            //数量
            if (jsonObject.has("count")) {
                setCount(jsonObject.getInt("count"));
            }

            if (jsonObject.has("records")) {
                JSONArray array = jsonObject.getJSONArray("records");
                int length = array.length();
                if (length > 0) {

                    // Filled locally and stored only after every element succeeds, so a failure
                    // partway through the array leaves records null rather than partial.
                    List<ScheduleItems> recordsList = new ArrayList<>();

                    for (int i=0; i<length; i++) {
                        recordsList.add(new ScheduleItems(array.getString(i)));

                    }
                    setRecords(recordsList);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRecords(List<ScheduleItems> records) {
        this.records = records;
    }

    public List<ScheduleItems> getRecords() {
        return records;
    }
}
