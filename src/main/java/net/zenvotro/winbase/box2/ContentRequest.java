/*
 * Sends command 11398, optionally with the download phase, and parses a reply holding counters and
 * a list of content entries. Each entry under content."398s" is kept both as its raw JSON string
 * and as a parsed DownloadListResponse. Entries whose category is "resource" are skipped while the
 * BOX_RESOURCE_FLAG property is "0", which is also its default. reset clears both lists and
 * restores the counters, so after a send the getters describe only that reply.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.DownloadListResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRequest extends BoxRequest {

    private static final String TAG = ContentRequest.class.getSimpleName();

    private List<DownloadListResponse> contents = new ArrayList<DownloadListResponse>();

    private List<String> rawContents = new ArrayList<>();

    private int count;
    private int maxConnLimit;
    private int inList;


    public ContentRequest(Context context) {
        super(context);
        // -1 for count and maxConnLimit means the reply did not carry the value; an inList of 0
        // reads as false.
        count = -1;
        maxConnLimit = -1;
        inList = 0;
    }

    @Override
    public int getCmdType() {
        return 11398;
    }

    @Override
    public void onResponse(int type, int error, String info) {
        if (info != null && error == 0) {
            try {
                JSONObject jSONObject = new JSONObject(info);
                if (!jSONObject.isNull("count")){
                    // Values are read as strings and then parsed, so "3" and 3 in the reply both
                    // give 3.
                    count = Integer.parseInt(jSONObject.optString("count"));
                }
                if (!jSONObject.isNull("inlist")){
                    inList = Integer.parseInt(jSONObject.optString("inlist"));
                }
                if (!jSONObject.isNull("maxcnnlimit")) {
                    maxConnLimit =  Integer.parseInt(jSONObject.optString("maxcnnlimit"));
                }
                if (jSONObject.has("content")) {
                    JSONObject resourceObj = jSONObject.getJSONObject("content");
                    if (resourceObj.has("398s")) {
                        JSONArray array = resourceObj.getJSONArray("398s");

                        if (null != array && array.length() > 0) {
                            int len = array.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject entryObj = array.getJSONObject(i);
                                if (entryObj.has("category")) {
                                    String cate = entryObj.getString("category");
                                    // The flag is read for each entry; with the default "0",
                                    // resource entries are dropped unless the property holds
                                    // another value.
                                    String flag = ConfigProperties.getInstance().getPropertyOrDefault("BOX_RESOURCE_FLAG", "0");

                                    if ("resource".equals(cate) && "0".equals(flag)) {
                                        continue;
                                    }
                                }
                                // The raw string and the parsed object are added together for each
                                // kept entry.
                                rawContents.add(entryObj.toString());

                                DownloadListResponse content = new DownloadListResponse();
                                content.parse(entryObj.toString());
                                contents.add(content);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                // A parse error part-way through keeps the entries already added.
                Logger.timeTraceArgs(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public String getContent() {
        JSONObject jo = new JSONObject();
        try {
            // downloadstate is sent only when isColarEnabled is true; otherwise the body is "{}"
            // and carries only the common fields.
            if (CycleConfig.isColarEnabled()) {
                jo.put("downloadstate", String.valueOf(BoxActions.phase));
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }

    @Override
    public int getSendMode() {
        return 0;
    }

    @Override
    public byte[] getExtraBytes() {
        return null;
    }

    @Override
    public void reset() {
        count = -1;
        inList = 0;
        maxConnLimit = -1;
        contents.clear();
        rawContents.clear();
    }

    /**
     * Returns the live list, which the next reset clears.
     */
    public List<String> getContents() {
        return rawContents;
    }

    public int getCount() {
        return count;
    }

    public int getMaxConnLimit() {
        return maxConnLimit;
    }

    /**
     * Only an inlist value of exactly 1 counts as true.
     */
    public boolean isInList() {
        return inList == 1;
    }

}
