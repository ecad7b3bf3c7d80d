/*
 * Reads the name and title of a questionnaire JSON object given as text.
 */
package net.zenvotro.wincrm.frame.contentshare.pagecache.model;

import java.io.Serializable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire implements Serializable{
    private static final String TAG = Questionnaire.class.getSimpleName();
    private String name;
    private String title;

    public Questionnaire(String questionnaire) {
        try {
            // Malformed JSON is logged, not thrown, and leaves both fields null; a missing key
            // leaves only that field null.
            JSONObject o = new JSONObject(questionnaire);
            if(o.has("name")){
                this.name = o.getString("name");
            }
            if(o.has("title")){
                this.title = o.getString("title");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
