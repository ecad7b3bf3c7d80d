/*
 * Converts an already parsed JSONObject into a serializable reward entry with icon, title, reward,
 * info, type, treeCode, invalidIcon and decReward values, all held as strings. fromJson copies
 * each field through its setter only when the key is present, so absent keys leave fields null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分奖励更多item
 */
public class RewardItem  implements Serializable {


    private String icon;
    private String title;
    private String reward;
    private String info;
    private String type;

    private String treeCode;
    private String invalidIcon;
    private String decReward;

    /**
     * The input must be non-null, because has is called on it directly. Returns null if any
     * getString throws, so callers must check the result. The tree code is read from the lowercase
     * key "treecode", while "invalidIcon" and "decReward" keep their mixed case.
     */
    public static RewardItem fromJson(JSONObject jsonObject){

        RewardItem item = new RewardItem();
        try {

            if (jsonObject.has("icon")) {
                item.setIcon(jsonObject.getString("icon"));
            }

            if (jsonObject.has("title")) {
                item.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("reward")){
                item.setReward(jsonObject.getString("reward"));
            }

            if(jsonObject.has("info")){
                item.setInfo(jsonObject.getString("info"));
            }

            if (jsonObject.has("type")) {
                item.setType(jsonObject.getString("type"));
            }

            if (jsonObject.has("treecode")) {
                item.setTreeCode(jsonObject.getString("treecode"));
            }

            if (jsonObject.has("invalidIcon")) {
                item.setInvalidIcon(jsonObject.getString("invalidIcon"));
            }

            if (jsonObject.has("decReward")) {
                item.setDecReward(jsonObject.getString("decReward"));
            }
        }
        catch (JSONException e) {
            // Prints the stack trace rather than using Logger, then drops the partly filled item.
            e.printStackTrace();
            item = null;
        }

        return item;
    }




    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getInfo() {
        return info;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getDecReward() {
        return decReward;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTreeCode(String treeCode) {
        this.treeCode = treeCode;
    }

    public void setInvalidIcon(String invalidIcon) {
        this.invalidIcon = invalidIcon;
    }

    public void setDecReward(String decReward) {
        this.decReward = decReward;
    }
}
