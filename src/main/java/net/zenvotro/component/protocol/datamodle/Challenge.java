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
     * All fields sit inside the challenge value, which is read as text and parsed again. Without
     * that key nothing changes. Fields whose keys are missing keep their earlier values.
     */
    public void parse(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);

            if (jo.has("challenge")) {
                JSONObject jo2 = new JSONObject(jo.getString("challenge"));
                if (jo2.has("challengeId")) {
                    this.challengeId = jo2.getString("challengeId");
                }
                if (jo2.has("recordId")) {
                    this.recordId = jo2.getString("recordId");
                }
                if (jo2.has("itemId")) {
                    this.itemId = jo2.getString("itemId");
                }

                if (jo2.has("round")) {
                    this.round = jo2.getString("round");
                }

                if (jo2.has("rate")) {
                    this.rate = jo2.getString("rate");
                }

                if (jo2.has("clearPoint")) {
                    this.clearPoint = jo2.getString("clearPoint");
                }

                // Integer.parseInt throws NumberFormatException on non-numeric text. That is not a
                // JSONException, so it leaves this method and the fields after it stay unset. The
                // same holds for isBoss and itemTyp.
                if(jo2.has("setTime")) {
                    this.setTime = Integer.parseInt(jo2.getString("setTime"));
                }

                if(jo2.has("setTimeUnit")) {
                    this.setTimeUnit = jo2.getString("setTimeUnit");
                }

                // The boss flag is read from the key isBoss.
                if(jo2.has("isBoss")) {
                    this.bossFlag = Integer.parseInt(jo2.getString("isBoss"));
                }

                // The item type is read from the key itemTyp.
                if(jo2.has("itemTyp")) {
                    this.itemType = Integer.parseInt(jo2.getString("itemTyp"));
                }

                if(jo2.has("itemLevel")) {
                    this.itemLevel = jo2.getString("itemLevel");
                }

                // A new Question replaces any earlier one before it is filled.
                if (jo2.has("question")) {
                    this.question = new Question();
                    this.question.fillFromJson(jo2.getString("question"));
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
