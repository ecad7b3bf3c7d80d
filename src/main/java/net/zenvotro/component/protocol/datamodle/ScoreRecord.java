/*
 * Converts a parsed JSONObject into a serializable score record of type, score, sType and flag,
 * all held as strings.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ScoreRecord implements Serializable {

    private String type;
    private String score;
    private String sType;
    private String flag;


    /**
     * Each key is copied only when present, and sType comes from the lowercase key "stype". On a
     * JSONException the error goes to Logger.timeTraceError and null is returned. Callers must
     * therefore check for null rather than expect a partial record.
     */
    public static ScoreRecord fromJson(JSONObject jsonObject) {

        ScoreRecord item = new ScoreRecord();
        try {
            if (jsonObject.has("type")) {
                item.setType(jsonObject.getString("type"));
            }
            if(jsonObject.has("score")){
                item.setScore(jsonObject.getString("score"));
            }
            if(jsonObject.has("stype")){
                item.setSType(jsonObject.getString("stype"));
            }
            if(jsonObject.has("flag")){
                item.setFlag(jsonObject.getString("flag"));
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
            item = null;
        }
        return item;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSType() {
        return sType;
    }

    public void setSType(String sType) {
        this.sType = sType;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
