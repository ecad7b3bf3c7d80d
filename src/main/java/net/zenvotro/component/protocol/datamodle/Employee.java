/*
 * Builds an employee profile from a JSON object string: identity and location fields, score
 * figures, and a list of Counter entries, each made from a counterID and a counterName. The JSON
 * constructor reads every key in turn inside one try. If no JSONException occurs, it stores the
 * new object in the static instance field, so that field holds the last employee parsed without
 * error.
 */
package net.zenvotro.component.protocol.datamodle;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.component.protocol.AgentList.Counter;
import net.zenvotro.winbase.log.Logger;

/**
 * 柜员信息
 */
public class Employee {
    /**
     * Assigned only at the end of the JSON constructor; a parse that throws leaves the earlier
     * value in place.
     */
    private static Employee instance;

    private static final String TAG = Employee.class.getSimpleName();

    private ArrayList<Counter> counters;
    private String baid;
    private String name;
    private String avatar;
    private String supervisor;
    private String entryTime;
    private String region;
    private String city;
    private String level;
    private String star;
    private String useScore; //使用积分
    private String allScore; //积分
    private String ration;   //比率
    private String rank;   //排名
    private String superior;   //上级
    private String trainer;   //导师
    private String contact;
    private String address;

    public String getAvatar() {
        return avatar;
    }

    public void setUseScore(String useScore) {
        this.useScore = useScore;
    }

    public void setCounters(ArrayList<Counter> counters) {
        this.counters = counters;
    }

    /**
     * Returns the list set by setCounters or by the JSON constructor, not a copy; null when
     * counters were absent.
     */
    public ArrayList<Counter> getCounters() {
        return counters;
    }

    public void setAllScore(String allScore) {
        this.allScore = allScore;
    }

    public String getName() {
        return name;
    }

    public void setRation(String ration) {
        this.ration = ration;
    }

    public String getSupervisor() {
        return supervisor;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setSuperior(String superior) {
        this.superior = superior;
    }

    public String getLevel() {
        return level;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public String getStar() {
        return star;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getUseScore() {
        return useScore;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Employee() {
    }

    /**
     * The first group of keys is tested with isNull, which skips a key that is absent or holds
     * JSON null. The later score, superior, trainer, contact and address keys are tested only with
     * has.
     */
    public Employee(String json, Context context) {
        JSONObject jo;
        try {
            jo = new JSONObject(json);

            if (!jo.isNull("baid")) {
                baid = jo.getString("baid");
            }


            if (!jo.isNull("name")) {
                name = jo.getString("name");
            }

            if (!jo.isNull("avator")) {
                avatar = jo.getString("avator");
            }

            if (!jo.isNull("counters")) {
                // getJSONArray and getJSONObject throw if counters is not an array of objects.
                // That ends parsing and leaves later fields and instance unset.
                JSONArray counterJa = jo.getJSONArray("counters");
                JSONObject counterJo;

                String counterId;
                String counterName;
                ArrayList<Counter> counters = new ArrayList<Counter>();

                for (int i = 0; i < counterJa.length(); i++) {
                    counterJo = counterJa.getJSONObject(i);

                    // A missing or null counterID or counterName becomes null instead of skipping
                    // the entry, so a finished loop gives one Counter per array element.
                    counterId = !counterJo.isNull("counterID") ? counterJo.getString("counterID") : null;
                    counterName = !counterJo.isNull("counterName") ? counterJo.getString("counterName") : null;

                    counters.add(new Counter(counterId, counterName));
                }

                // The list is installed only after the whole array is read, so a failure in the
                // middle of the loop keeps counters null.
                setCounters(counters);
            }


            if (!jo.isNull("supervisor")) {
                supervisor = jo.getString("supervisor");
            }

            if (!jo.isNull("entry_time")) {
                entryTime = jo.getString("entry_time");
            }

            if (!jo.isNull("region")) {
                region = jo.getString("region");
            }

            if (!jo.isNull("city")) {
                city = jo.getString("city");
            }

            if (!jo.isNull("level")) {
                level = jo.getString("level");
            }

            if (!jo.isNull("star")) {
                star = jo.getString("star");
            }

            if (jo.has("useScore")) {
                setUseScore(jo.getString("useScore"));
            }

            if (jo.has("allScore")) {
                setAllScore(jo.getString("allScore"));
            }

            if (jo.has("ration")) {
                setRation(jo.getString("ration"));
            }

            if (jo.has("rank")) {
                setRank(jo.getString("rank"));
            }

            if (jo.has("superior")) {
                setSuperior(jo.getString("superior"));
            }

            if (jo.has("trainer")) {
                setTrainer(jo.getString("trainer"));
            }

            if (jo.has("contact")) {
                setContact(jo.getString("contact"));
            }

            if (jo.has("address")) {
                setAddress(jo.getString("address"));
            }

            // Reached only after every key above was read without a JSONException.
            instance = this;

        } catch (JSONException e) {
            // Only logged; the object stays partly filled and instance is not updated.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
