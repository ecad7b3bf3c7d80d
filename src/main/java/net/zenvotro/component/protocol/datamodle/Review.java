/*
 * Holds one review read from a JSON object string: name, level, time, content and star, all kept
 * as strings in public fields.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Review {

    private static final String TAG = Review.class.getSimpleName();

    public String name;
    public String level;
    public String time;
    public String content;
    public String star;

    public Review() {
    }

    /**
     * Keys that are absent or JSON null are skipped through isNull. A JSONException is logged and
     * leaves the remaining fields null.
     */
    public Review(String json) {
        JSONObject jo;

        try {
            jo = new JSONObject(json);

            if (!jo.isNull("name")) {
                setName(jo.getString("name"));
            }

            if (!jo.isNull("level")) {
                setLevel(jo.getString("level"));
            }

            if (!jo.isNull("time")) {
                setTime(jo.getString("time"));
            }

            if (!jo.isNull("content")) {
                setContent(jo.getString("content"));
            }

            if (!jo.isNull("star")) {
                setStar(jo.getString("star"));
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStar(String star) {
        this.star = star;
    }
}
