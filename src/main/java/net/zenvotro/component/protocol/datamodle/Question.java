/*
 * Fills a quiz question from JSON through fillFromJson. It reads an id, title, point, resource
 * URL, a list of QuestionOption choices, a further title and an answer flag. Each field is copied
 * only when its key is present.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Question {

    private final static String TAG = Question.class.getSimpleName();

    private String questionId;

    private String questionTitle;

    /**
     * Kept as the raw string from "point".
     */
    private String point;

    private String resUrl;

    private List<QuestionOption> options;

    private String title;

    /**
     * Read from the top-level "isRight" key as a string, while each option carries its own isRight
     * as an int.
     */
    private String answerFlag;

    public String getQuestionId() {
        return questionId;
    }

    public void fillFromJson(String questionInfo) {
        try {

            JSONObject jsonObject = new JSONObject(questionInfo);

            if (jsonObject.has("questionId")) {
                questionId = jsonObject.getString("questionId");
            }

            if (jsonObject.has("questionTitle")) {
                questionTitle = jsonObject.getString("questionTitle");
            }

            if (jsonObject.has("point")) {
                point = jsonObject.getString("point");
            }

            if (jsonObject.has("resUrl")) {
                resUrl = jsonObject.getString("resUrl");
            }

            // The option list is fetched as a string and parsed again as a JSON array. Every
            // option must have "title" and an integer "isRight". A missing one throws, which keeps
            // the options read so far and skips the "title" and "isRight" reads below.
            if (jsonObject.has("questionOption")) {
                options = new ArrayList<QuestionOption>();
                JSONArray array = new JSONArray(jsonObject.getString("questionOption"));
                for (int i=0; i<array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    QuestionOption q = new QuestionOption(object.getString("title"), object.getInt("isRight"));
                    options.add(q);

                }
            }

            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }

            if (jsonObject.has("isRight")) {
                answerFlag = jsonObject.getString("isRight");
            }

        } catch (JSONException e) {
            // A parse error leaves fields read before the failure set and the rest unchanged.
            Logger.error(TAG, e.getMessage());
        }
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getPoint() {
        return point;
    }

    public String getResUrl() {
        return resUrl;
    }

    public List<QuestionOption> getOptions() {
        return options;
    }

    public String getTitle() {
        return title;
    }
}
