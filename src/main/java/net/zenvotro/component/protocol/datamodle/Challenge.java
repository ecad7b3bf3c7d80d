/*
 * Holds one challenge round, read from JSON whose fields sit under a nested challenge object; the
 * object is created empty and then filled by parse. setTime, isBoss and itemTyp are stored as ints
 * and the other values as strings. The question text is handed to a Question through fillFromJson.
 * extra never comes from JSON and is set only through setExtra.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Challenge {

    private static final String TAG = Challenge.class.getSimpleName();

    private String challengeId;
    private String recordId;
    private String itemId;
    private String round; // 期数
    private String rate;
    private String clearPoint; // 清零时间
    private int setTime; //答题设定时间
    private String setTimeUnit; //答题设定时间单位
    private int bossFlag; //boss标志位
    private int itemType; //题型
    private String itemLevel;  // 难度

    private Question question;

    private String extra;

    public String getChallengeId() {
        return challengeId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * Does nothing when the challenge key is absent. A field is overwritten only when its key is
     * present, so calling parse twice merges the second input over the first.
     */
    public void parse(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);

            if (jo.has("challenge")) {
                // The challenge value is read as a string and parsed again into its own
                // JSONObject.
                JSONObject challengeJo = new JSONObject(jo.getString("challenge"));
                if (challengeJo.has("challengeId")) {
                    this.challengeId = challengeJo.getString("challengeId");
                }
                if (challengeJo.has("recordId")) {
                    this.recordId = challengeJo.getString("recordId");
                }
                if (challengeJo.has("itemId")) {
                    this.itemId = challengeJo.getString("itemId");
                }

                if (challengeJo.has("round")) {
                    this.round = challengeJo.getString("round");
                }

                if (challengeJo.has("rate")) {
                    this.rate = challengeJo.getString("rate");
                }

                if (challengeJo.has("clearPoint")) {
                    this.clearPoint = challengeJo.getString("clearPoint");
                }

                if(challengeJo.has("setTime")) {
                    // Only JSONException is caught. A non-numeric setTime, isBoss or itemTyp
                    // therefore throws NumberFormatException out of parse, and fields read before
                    // it stay set.
                    this.setTime = Integer.parseInt(challengeJo.getString("setTime"));
                }

                if(challengeJo.has("setTimeUnit")) {
                    this.setTimeUnit = challengeJo.getString("setTimeUnit");
                }

                if(challengeJo.has("isBoss")) {
                    this.bossFlag = Integer.parseInt(challengeJo.getString("isBoss"));
                }

                if(challengeJo.has("itemTyp")) {
                    this.itemType = Integer.parseInt(challengeJo.getString("itemTyp"));
                }

                if(challengeJo.has("itemLevel")) {
                    this.itemLevel = challengeJo.getString("itemLevel");
                }

                if (challengeJo.has("question")) {
                    // A new Question replaces any earlier one before it is filled from the
                    // question string.
                    this.question = new Question();
                    this.question.fillFromJson(challengeJo.getString("question"));
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getRate() {
        return this.rate;
    }

    public String getClearPoint() {
        return this.clearPoint;
    }

    public int getSetTime() {
        return this.setTime;
    }

    public int getBossFlag() {
        return this.bossFlag;
    }

    public int getItemType() {
        return this.itemType;
    }

    public String getItemLevel() {
        return this.itemLevel;
    }

    public Question getQuestion() {
        return this.question;
    }

    public String getExtra() {
        return this.extra;
    }
}
