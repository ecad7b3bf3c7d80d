/*
 * Models a customer account with parent details, an overdue flag and a list of child records. It
 * is built either from JSON text or from an id and password, and toJson serialises it back to
 * text. The JSON constructor reads each top-level key only if present and turns every element of
 * the "items" array into a ChildItem by re-parsing that element's text. addItem creates the child
 * list on first use and clearItems empties it. The methods at the end expose the same fields under
 * other names (children, province code, city code) and only delegate. Both classes are
 * Serializable, so the string fields and the child list are serialised together.
 */
package net.zenvotro.component.usermgr;

import java.io.Serializable;
import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户账户信息
 */

public class UserAccount2 implements Serializable {

    private String customerId;

    private String password;

    private String parentName;

    private String parentMobile;

    private String parentProvinceId;

    private String parentCityId;

    private String isOverdue;

    private ArrayList<ChildItem> items;

    /**
     * Missing keys leave their fields null, and items is created only when an "items" key exists,
     * so input without it leaves items null.
     */
    public UserAccount2(String body) {

        try {

            JSONObject jsonObject = new JSONObject(body);

            if (jsonObject.has("customerId")) {
                customerId = jsonObject.getString("customerId");
            }

            if (jsonObject.has("password")) {
                password = jsonObject.getString("password");
            }

            if (jsonObject.has("parentName")) {
                parentName = jsonObject.getString("parentName");
            }

            if (jsonObject.has("parentMobile")) {
                parentMobile = jsonObject.getString("parentMobile");
            }

            if (jsonObject.has("parentProvinceId")) {
                parentProvinceId = jsonObject.getString("parentProvinceId");
            }

            if (jsonObject.has("parentCityId")) {
                parentCityId = jsonObject.getString("parentCityId");
            }

            if (jsonObject.has("isOverdue")) {
                isOverdue = jsonObject.getString("isOverdue");
            }

            // Each element is turned back into text and parsed by ChildItem(String). A string or
            // number element fails that parse; ChildItem logs the failure and the item is still
            // added, with every field null. For example, ["x"] yields one empty ChildItem.
            if (jsonObject.has("items")) {
                JSONArray itemArray = jsonObject.getJSONArray("items");
                items = new ArrayList<UserAccount2.ChildItem>();
                for (int i = 0; i < itemArray.length(); i++) {
                    items.add(new ChildItem(itemArray.get(i).toString()));
                }
            }

        } catch (JSONException exc) {
            // A failure stops parsing at the key that caused it. Earlier fields keep their values,
            // and if "items" is not an array, items stays null.
            Logger.timeTraceArgs(exc.getMessage());
        }
    }

    /**
     * Every other field stays null and items stays null, so children are attached afterwards
     * through addItem or addChild.
     */
    public UserAccount2(String customerId, String password) {
        this.customerId = customerId;
        this.password = password;
    }

    // 转换成json字符串
    public String toJson() {
        // Writes the id, password, area ids and overdue flag; org.json's put drops a key whose
        // value is null. parentName and parentMobile are read by the JSON constructor but not
        // written here, so a parse-then-toJson round trip leaves them out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customerId", getCustomerId());
            jsonObject.put("password", getPassword());
            jsonObject.put("parentProvinceId", getParentProvinceId());
            jsonObject.put("parentCityId", getParentCityId());
            jsonObject.put("isOverdue", getOverdue());
            ArrayList<ChildItem> childItems = getItems();
            //当宝贝信息不为空时添加进json
            if (!childItems.isEmpty()) {
                JSONArray jsonArr = new JSONArray();
                for (int i = 0; i < childItems.size(); i++) {
                    ChildItem cis = childItems.get(i);
                    JSONObject json = new JSONObject();
                    // A missing id becomes an empty string, so every element carries "itemId",
                    // while name, birthday and sex are omitted when null. For example,
                    // createItem(null, "A", null, "1") is written as
                    // {"itemId":"","name":"A","sex":"1"}.
                    String itemId = cis.getItemId() == null ? "" : cis.getItemId();
                    json.put("itemId", itemId);
                    if (cis.getName() != null) {
                        json.put("name", cis.getName());
                    }
                    if (cis.getBirthday() != null) {
                        json.put("birthday", cis.getBirthday());
                    }
                    if (cis.getSex() != null) {
                        json.put("sex", cis.getSex());
                    }
                    jsonArr.put(json);
                }
                // The array is attached only after every child is converted, so a failure inside
                // the loop leaves "items" out entirely.
                jsonObject.put("items", jsonArr);
            }
        } catch (Exception exc) {
            // Any exception is caught here, so the method returns the JSON built up to the failure
            // instead of throwing.
            Logger.timeTraceArgs(exc.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Only builds the child. It appears in toJson only after it is passed to addItem or addChild.
     */
    public ChildItem createItem(String itemId, String name, String birthday, String sex) {

        return new ChildItem(itemId, name, birthday, sex);
    }

    /**
     * One child record. The JSON constructor reads ten string keys, but the four-argument
     * constructor sets only id, name, birthday and sex. The account's toJson writes only those
     * four, so description, blood, born number, hospital name and the two timestamps are held in
     * memory but never serialised by this code.
     */
    public static class ChildItem implements Serializable {

        private String itemId;

        private String name;

        private String birthday;

        private String sex;

        private String description;

        private String blood;

        private String bornNumber;

        private String bornHospitalName;

        private String createTime;

        private String updateTime;

        /**
         * Same pattern as the account: a key is read only if present, and a parse failure is
         * logged while the item is still created.
         */
        public ChildItem(String body) {

            try {

                JSONObject jsonObject = new JSONObject(body);

                if (jsonObject.has("itemId")) {
                    itemId = jsonObject.getString("itemId");
                }

                if (jsonObject.has("name")) {
                    name = jsonObject.getString("name");
                }

                if (jsonObject.has("birthday")) {
                    birthday = jsonObject.getString("birthday");
                }

                if (jsonObject.has("sex")) {
                    sex = jsonObject.getString("sex");
                }

                if (jsonObject.has("description")) {
                    description = jsonObject.getString("description");
                }

                if (jsonObject.has("blood")) {
                    blood = jsonObject.getString("blood");
                }

                if (jsonObject.has("bornNumber")) {
                    bornNumber = jsonObject.getString("bornNumber");
                }

                if (jsonObject.has("bornHospitalName")) {
                    bornHospitalName = jsonObject.getString("bornHospitalName");
                }

                if (jsonObject.has("createTime")) {
                    createTime = jsonObject.getString("createTime");
                }

                if (jsonObject.has("updateTime")) {
                    updateTime = jsonObject.getString("updateTime");
                }

            } catch (JSONException exc) {
                Logger.timeTraceArgs(exc.getMessage());
            }
        }

        public ChildItem(String itemId, String name, String birthday, String sex) {
            this.itemId = itemId;
            this.name = name;
            this.birthday = birthday;
            this.sex = sex;
        }

        public String getItemId() {
            return itemId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getSex() {
            return sex;
        }

        // the child id and gender as the member and vaccine screens name them
        public String getChildId() {
            return itemId;
        }

        /**
         * The gender accessors share the sex field, so a value set through either name is seen by
         * both.
         */
        public String getGender() {
            return sex;
        }

        public void setGender(String gender) {
            this.sex = gender;
        }
    }

    public void setOverdue(String overdue) {
        isOverdue = overdue;
    }

    /**
     * Creating the list lazily lets an account built without "items", or through the id and
     * password constructor, still take children.
     */
    public void addItem(ChildItem item) {

        if (items == null) {
            items = new ArrayList<UserAccount2.ChildItem>();
        }
        items.add(item);
    }

    public String getOverdue() {
        return isOverdue;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setParentProvinceId(String parentProvinceId) {
        this.parentProvinceId = parentProvinceId;
    }

    public String getPassword() {
        return password;
    }

    public void setParentCityId(String parentCityId) {
        this.parentCityId = parentCityId;
    }

    public ArrayList<ChildItem> getItems() {
        return items;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Empties the list but keeps it non-null, so a later toJson leaves out "items" because the
     * list is empty.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    public String getParentProvinceId() {
        return parentProvinceId;
    }

    public String getParentCityId() {
        return parentCityId;
    }

    // the names the member info screen uses for the children and the parent's area
    public ArrayList<ChildItem> getChildren() {
        return getItems();
    }

    public void addChild(ChildItem item) {
        addItem(item);
    }

    public void clearChildren() {
        clearItems();
    }

    /**
     * The province and city code accessors read and write parentProvinceId and parentCityId, the
     * same fields toJson writes.
     */
    public String getProvinceCode() {
        return getParentProvinceId();
    }

    public void setProvinceCode(String provinceCode) {
        setParentProvinceId(provinceCode);
    }

    public String getCityCode() {
        return getParentCityId();
    }

    public void setCityCode(String cityCode) {
        setParentCityId(cityCode);
    }
}
