/*
 * An account snapshot built by fromJson from one JSON object: nine scalar values read as strings,
 * plus a reward list parsed item by item through RewardItem.fromJson. The class is Serializable,
 * so a whole account, rewards included, can travel in an Intent or a Bundle. getUserId and getId
 * return the same value as getAccountId.
 */
package net.zenvotro.component.usermgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BA 帐户：积分、排名、等级，以及要播放动画的奖励列表
 */
public class UserAccount implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized accounts readable while the class's fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String accountId;
    private String userToken;
    private String score;
    private String useScore;
    private String allScore;
    private String ration;
    private String rank;
    private String level;
    private String star;
    private List<RewardItem> rewards = new ArrayList<RewardItem>();

    public UserAccount()
    {
    }

    /**
     * Never returns null: text that is not a JSON object leaves the fields empty.
     */
    public static UserAccount fromJson(String body)
    {
        UserAccount account = new UserAccount();
        try
        {
            JSONObject json = new JSONObject(body);
            // A missing key gives null rather than "", and a numeric value comes back as its text;
            // for example, "score": 120 becomes "120".
            account.accountId = json.optString("accountId", null);
            // The JSON key is "token", but the value is stored as userToken.
            account.userToken = json.optString("token", null);
            account.score = json.optString("score", null);
            account.useScore = json.optString("useScore", null);
            account.allScore = json.optString("allScore", null);
            account.ration = json.optString("ration", null);
            account.rank = json.optString("rank", null);
            account.level = json.optString("level", null);
            account.star = json.optString("star", null);
            // A missing "rewards" key, or one that is not an array, leaves the list empty.
            JSONArray array = json.optJSONArray("rewards");
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    // A non-object element throws JSONException. The fields and the rewards parsed
                    // before that element stay, so a partly filled account is returned.
                    account.rewards.add(RewardItem.fromJson(array.getJSONObject(i)));
                }
            }
        }
        catch (JSONException e)
        {
            // Parse failures are only logged; the caller still gets the account, with whatever was
            // set before the failure.
            Logger.timeTraceError(e);
        }
        return account;
    }

    public String getAccountId()
    {
        return accountId;
    }

    // the account id under the names the article pages use
    public String getUserId()
    {
        return accountId;
    }

    public String getId()
    {
        return accountId;
    }

    public String getUserToken()
    {
        return userToken;
    }

    public String getScore()
    {
        return score;
    }

    public String getUseScore()
    {
        return useScore;
    }

    public String getAllScore()
    {
        return allScore;
    }

    public String getRation()
    {
        return ration;
    }

    public String getRank()
    {
        return rank;
    }

    public String getLevel()
    {
        return level;
    }

    public String getStar()
    {
        return star;
    }

    /**
     * This returns the live list, so changes the caller makes to it change this account.
     */
    public List<RewardItem> getRewards()
    {
        return rewards;
    }

    public void setRewards(List<RewardItem> rewards)
    {
        // The list is replaced by reference; a null here makes a later addReward throw.
        this.rewards = rewards;
    }

    public void addReward(RewardItem reward)
    {
        rewards.add(reward);
    }
}
