/*
 * Turns one field definition from a form template JSON object into the fields the item views read.
 * Letter codes for "itemtype" and "itemdatatype" become small integers, "1" flags become booleans,
 * and the "itemoptions" array becomes a list of ItemOption. getTypeCode and getDataTypeCode map
 * the integers back to letters when a view builds its answer JSON. Parsing stops at the first
 * JSONException: fields read before that point keep their values and the rest keep their defaults.
 */
package net.zenvotro.wincrm.frame.document;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentItem {

    private static final String TAG = DocumentItem.class.getSimpleName();

    /**
     * Item type letters; parseJson maps them in order to 0..6, and getTypeCode maps them back.
     */
    private static String TYPE_EDIT = "E";
    private static String TYPE_LABEL = "L";
    private static String TYPE_RADIO = "R";
    private static String TYPE_CHECKBOX = "C";
    private static String TYPE_INPUT = "I";
    private static String TYPE_SELECT = "S";
    private static String TYPE_PHOTO = "P";

    /**
     * Data type letters, mapped to 0..5 in the same way. They are independent of the item type
     * letters that share the same text.
     */
    private static String DATA_STRING = "S";
    private static String DATA_DATE = "D";
    private static String DATA_FLOAT = "F";
    private static String DATA_INTEGER = "I";
    private static String DATA_EMAIL = "E";
    private static String DATA_PHONE = "P";

    private String itemKey;
    private String itemName;
    private String hint;
    private String itemValue;
    private String regex;
    /**
     * A value of 0 means EditTextItemView applies no length limit; otherwise the value comes from
     * "itemlen".
     */
    private int maxLength = 0;

    /**
     * Integer type code 0..6; stays 0 when "itemtype" is absent.
     */
    private int itemType;
    private int dataType;

    private boolean required = false;
    private boolean readonly;

    /**
     * An explicitly empty "itembg" is replaced by transparent in getBackgroundColor.
     */
    private String backgroundColor = "#ffffff";

    private String actionCode;

    /**
     * Null unless the JSON has a non-empty "itemoptions" array, which is why callers test for an
     * empty collection.
     */
    private List<ItemOption> options;

    public DocumentItem(JSONObject object) {
        parseJson(object);
    }

    /**
     * Every key is optional. A key that is present with an unconvertible value throws
     * JSONException, which skips all later keys.
     */
    private void parseJson(JSONObject object) {
        try {
            if (object.has("itemkey")) {
                itemKey = object.getString("itemkey");
            }

            if (object.has("itemname")) {
                itemName = object.getString("itemname");
            }

            if (object.has("itemdesc")) {
                setHint(object.getString("itemdesc"));
            }

            if (object.has("itemtype")) {
                String type = object.getString("itemtype");
                // The first four letters are compared ignoring case and the last three exactly. So
                // "c" becomes checkbox (3), but "p" falls through to label (1).
                if (type.equalsIgnoreCase(TYPE_EDIT)) {
                    itemType = 0;
                } else if (type.equalsIgnoreCase(TYPE_LABEL)) {
                    itemType = 1;
                } else if (type.equalsIgnoreCase(TYPE_RADIO)) {
                    itemType = 2;
                } else if (type.equalsIgnoreCase(TYPE_CHECKBOX)) {
                    itemType = 3;
                } else if (type.equals(TYPE_INPUT)) {
                    itemType = 4;
                } else if (type.equals(TYPE_SELECT)) {
                    itemType = 5;
                } else if (type.equals(TYPE_PHOTO)) {
                    itemType = 6;
                } else {
                    // Unknown type letters fall back to the label type.
                    itemType = 1;
                }
            }

            if (object.has("itemvalue")) {
                itemValue = object.getString("itemvalue");
            }

            // A present but empty "itemlen" gets a default based on itemType, so this must come
            // after the type is parsed. An empty value on a "P" item gives 1; on an "E" item it
            // gives 100. An absent "itemlen" leaves maxLength at 0.
            if (object.has("itemlen")) {
            	if (!TextUtils.isEmpty(object.getString("itemlen"))) {
            		// getInt throws when the text is not numeric, ending the parse here.
            		maxLength = object.getInt("itemlen");
            	} else {
            		// photo items default to a single entry
            		if (itemType == 6) {
            			maxLength = 1;
            		} else {
            			maxLength = 100;
            		}
            	}
            }

            if (object.has("itemdatatype")) {
                // The local name shadows the field, hence this.dataType below.
                String dataType = object.getString("itemdatatype");
                if (dataType.equalsIgnoreCase(DATA_STRING)) {
                    this.dataType = 0;
                } else if (dataType.equalsIgnoreCase(DATA_DATE)) {
                    this.dataType = 1;
                } else if (dataType.equalsIgnoreCase(DATA_FLOAT)) {
                    this.dataType = 2;
                } else if (dataType.equalsIgnoreCase(DATA_INTEGER)) {
                    this.dataType = 3;
                } else if (dataType.equalsIgnoreCase(DATA_EMAIL)) {
                    this.dataType = 4;
                } else if (dataType.equalsIgnoreCase(DATA_PHONE)) {
                    this.dataType = 5;
                } else {
                    // Unknown data type letters fall back to string (0).
                    this.dataType = 0;
                }
            }

            if (object.has("required")) {
                // Only the exact text "1" counts as true; "true" leaves the flag false.
                required = "1".equals(object.getString("required"));
            }

            if (object.has("readonly")) {
                readonly = "1".equals(object.getString("readonly"));
            }

            if (object.has("itemregx")) {
                // Empty and non-empty values alike end up stored as given.
                String regx = object.getString("itemregx");
                if ("".equals(regx)) {
                    this.regex = "";
                } else {
                    this.regex = regx;
                }
            }

            if (object.has("itemoptions")) {
                JSONArray array = object.getJSONArray("itemoptions");
                // An empty array leaves options null rather than an empty list.
                if (array != null && array.length() > 0) {
                    this.options = new ArrayList<ItemOption>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject optionObject = array.getJSONObject(i);
                        // Each option field stays null when its key is missing from the entry.
                        ItemOption option = new ItemOption();

                        if (optionObject.has("itemkey")) {
                            option.optionKey = optionObject.getString("itemkey");
                        }

                        if (optionObject.has("itemname")) {
                            option.optionName = optionObject.getString("itemname");
                        }

                        if (optionObject.has("itemdesc")) {
                            option.optionDesc = optionObject.getString("itemdesc");
                        }

                        if (optionObject.has("itemvalue")) {
                            option.optionValue = optionObject.getString("itemvalue");
                        }
                        this.options.add(option);
                    }
                }
            }

            if (object.has("itembg")) {
                this.backgroundColor = object.getString("itembg");
            }

            if (object.has("actioncode")) {
                this.actionCode = object.getString("actioncode");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Inverse of the itemType mapping in parseJson. Any value outside 0..6 returns null, and
     * JSONObject.put with a null value removes the key rather than storing it.
     */
    public String getTypeCode(int type) {
        String value = null;
        switch (type) {
        case 0:
            value = TYPE_EDIT;
            break;
        case 1:
            value = TYPE_LABEL;
            break;
        case 2:
            value = TYPE_RADIO;
            break;
        case 3:
            value = TYPE_CHECKBOX;
            break;
        case 4:
            value = TYPE_INPUT;
            break;
        case 5:
            value = TYPE_SELECT;
            break;
        case 6:
            value = TYPE_PHOTO;
            break;
        }
        return value;
    }

    public void setItemValue(String value) {
        this.itemValue = value;
    }

    public String getItemKey() {
        return itemKey;
    }

    /**
     * Inverse of the dataType mapping; any value outside 0..5 returns null.
     */
    public String getDataTypeCode(int dataType) {
        String value = null;
        switch (dataType) {
        case 0:
            value = DATA_STRING;
            break;
        case 1:
            value = DATA_DATE;
            break;
        case 2:
            value = DATA_FLOAT;
            break;
        case 3:
            value = DATA_INTEGER;
            break;
        case 4:
            value = DATA_EMAIL;
            break;
        case 5:
            value = DATA_PHONE;
            break;
        }
        return value;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getItemValue() {
        return itemValue;
    }

    public int getItemType() {
        return itemType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public String getRegex() {
        return regex;
    }

    @Override
    public int hashCode() {
        // Items with the same key hash alike; items without a key fall back to identity hashing.
        return itemKey == null ? super.hashCode() : itemKey.hashCode();
    }

    public String getHint() {
        return hint;
    }

    public int getDataType() {
        return dataType;
    }

    public List<ItemOption> getOptions() {
        return options;
    }

    /**
     * Color.parseColor throws IllegalArgumentException when the stored text is not a recognised
     * color string.
     */
    public int getBackgroundColor() {
        if (TextUtils.isEmpty(backgroundColor)) {
            backgroundColor = "#00000000";
        }
        return Color.parseColor(backgroundColor);
    }

    public String getActionCode() {
        return actionCode;
    }

    /**
     * Holder for one choice; optionKey is what answers and checkbox tags use to identify it.
     */
    public static class ItemOption {
        public String optionKey;
        public String optionName;
        public String optionDesc;
        public String optionValue;
    }
}
