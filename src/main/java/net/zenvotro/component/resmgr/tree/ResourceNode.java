/*
 * Copies one JSON resource record into a map of typed column values and exposes each column
 * through named getters. The constructor walks resourceColumns without "_id", stores ints for
 * respage, totalpage and quantity and strings for the rest, and keeps only the columns the JSON
 * has. Absent string columns read as null and absent int columns as -1. Several getters are
 * aliases that read the same column. isContentEqual, with the isleaf predicates and parsePrice,
 * compares two records value by value.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceNode extends ResourceBase
{
    /**
     * 产品的具体信息
     */
    private HashMap<String, ColumnValue> valueMap;
    /**
     * Column names in resourceColumns order, which drive the copy from JSON.
     */
    private ArrayList<String> columnNames;
    /**
     * 值为0,或1(0为INTEGER，1为STRING)
     */
    private HashMap<String, Integer> columnTypes;

    public ResourceNode(JSONObject res, Context context) throws JSONException
    {
        super(context);
        // The three collections are rebuilt for every node, so each instance owns its own type
        // table.
        columnNames = new ArrayList<String>();
        columnTypes = new HashMap<String, Integer>();
        valueMap = new HashMap<String, ColumnValue>();
        // Skips "_id", so a record's own id is never copied into valueMap.
        for (int i = 0; i < resourceColumns.length; i++)
        {
            String column = resourceColumns[i];
            if (!column.equals("_id"))
            {
                columnNames.add(column);
                int type = 1;

                if (column.equals("respage") || column.equals("totalpage") || column.equals("quantity")) {
                    type = 0;
                }

                columnTypes.put(column, type);
            }
        }

        for (String columnName : columnNames)
        {
            // A column missing from the JSON gets no entry, which is why the string getters return
            // null and getInt returns -1.
            if (res.has(columnName))
            {
                int type = columnTypes.get(columnName);
                // 0: int, 2: double, 其他: string
                switch (type)
                {
                case 0:
                    // getInt throws JSONException when the value cannot be read as a number. The
                    // constructor passes the exception on, so one bad int column fails the whole
                    // node.
                    valueMap.put(columnName, new ColumnValue(columnTypes.get(columnName), res.getInt(columnName)));
                    break;
                case 2:
                    valueMap.put(columnName, new ColumnValue(columnTypes.get(columnName), res.getDouble(columnName)));
                    break;
                default:
                    valueMap.put(columnName, new ColumnValue(columnTypes.get(columnName), res.getString(columnName)));
                }
            }
        }
    }

    public String getSapCode()
    {
        return getString("sapcode");
    }

    public String getMix()
    {
        return getString("mix");
    }

    public String getSpec()
    {
        return getString("spec");
    }

    public String getLongDesc()
    {
        return getString("reslongdesc");
    }

    public String getIgnore()
    {
        return getString("ignore");
    }

    public String getBgRgb()
    {
        return getString("bgrgb");
    }

    public String getTitleRgb()
    {
        return getString("titlergb");
    }

    public String getBnameRgb()
    {
        return getString("bnamergb");
    }

    public String getOrderBy()
    {
        return getString("orderby");
    }

    public String getDk()
    {
        return getString("dk");
    }

    public String getJump()
    {
        return getString("jump");
    }

    public String getReply()
    {
        return getString("reply");
    }

    public String getSearch()
    {
        return getString("search");
    }

    public String getFilter()
    {
        return getString("filter");
    }

    public String getDiscount()
    {
        return getString("discount");
    }

    public String getBgImage()
    {
        return getString("bgImage");
    }

    public String getMedia()
    {
        return getString("media");
    }

    public String getTipsUrl()
    {
        return getString("tipsurl");
    }

    public String getLongPress()
    {
        return getString("longpress");
    }

    protected int getInt(String columnName)
    {
        // Only for int columns: an entry stored as a String makes ColumnValue.getInt throw
        // ClassCastException.
        ColumnValue value = valueMap.get(columnName);
        return value != null ? value.getInt() : -1;
    }

    /**
     * isleaf 为 "T" 时返回 true
     */
    public boolean isLeafNode()
    {
        // Needs isleaf present: if it is absent, getIsLeaf returns null and this call throws
        // NullPointerException. Example: isleaf "T" gives true here and false from isLeafFlagG and
        // isNotLeaf.
        return (getIsLeaf().equals("T"));
    }

    /**
     * Compares the parsed values field by field and stops at the first difference. Int columns
     * absent from both nodes match, since each side gives -1. Both nodes need isleaf, because
     * isLeafNode is called first.
     */
    public boolean isContentEqual(ResourceNode node)
    {
        // The null-safe TextUtils.equals treats two absent string columns as equal. tipsurl,
        // refertreecode, scapetreecode, acvtcode, msgtype, whiteusers, eventparam, datasrc and
        // phone are not compared at all, so nodes that differ only in those columns count as
        // equal.
        if (node == null)
        {
            Logger.timeTraceInMain();
            return false;
        } else if(isLeafNode() != node.isLeafNode()) {
            Logger.timeTraceInMain();
            return false;
        } else if(isLeafFlagG() != node.isLeafFlagG()) {
            Logger.timeTraceInMain();
            return false;
        } else if(isNotLeaf() != node.isNotLeaf()) {
            Logger.timeTraceInMain();
            return false;
        } else if(getResPage() != node.getResPage()) {
            Logger.timeTraceInMain();
            return false;
        } else if(getTotalPage() != node.getTotalPage()) {
            Logger.timeTraceInMain();
            return false;
        } else if(getQuantity() != node.getQuantity()){
            Logger.timeTraceInMain();
            return false;
        } else if(Float.valueOf(parsePrice()).compareTo(Float.valueOf(node.parsePrice())) != 0) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getIsLeaf(), node.getIsLeaf())) {
            Logger.timeTraceInMain();
            return false;
        } else if (!TextUtils.equals(getTreeCode(), node.getTreeCode())) {
            Logger.timeTraceInMain();
            return false;
        } else if (!TextUtils.equals(getResName(), node.getResName())) {
            Logger.timeTraceInMain();
            return false;
        } else if (!TextUtils.equals(getResDesc(), node.getResDesc())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getResUrl(), node.getResUrl())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getResSubUrl(), node.getResSubUrl())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getPTreeCode(), node.getPTreeCode())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getShowUrl(), node.getShowUrl())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getGuideUrl(), node.getGuideUrl())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getGuide(), node.getGuide())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getTmallUrl(), node.getTmallUrl())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getUpdated(), node.getUpdated())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getCategory(), node.getCategory())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getSerial(), node.getSerial())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getSerialDesc(), node.getSerialDesc())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getProdCode(), node.getProdCode())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getSapCode(), node.getSapCode())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getMix(), node.getMix())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getSpec(), node.getSpec())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getLongDesc(), node.getLongDesc())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getIgnore(), node.getIgnore())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getBgRgb(), node.getBgRgb())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getTitleRgb(), node.getTitleRgb())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getBnameRgb(), node.getBnameRgb())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getOrderBy(), node.getOrderBy())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getDk(), node.getDk())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getJump(), node.getJump())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getReply(), node.getReply())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getSearch(), node.getSearch())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getFilter(), node.getFilter())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getDiscount(), node.getDiscount())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getBgImage(), node.getBgImage())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getMedia(), node.getMedia())) {
            Logger.timeTraceInMain();
            return false;
        } else if(!TextUtils.equals(getLongPress(), node.getLongPress())) {
            Logger.timeTraceInMain();
            return false;
        }

        return true;
    }

    /**
     * isleaf 为 "G" 时返回 true
     */
    public boolean isLeafFlagG()
    {
        // Like isLeafNode, this needs isleaf to be present.
        return (getIsLeaf().equals("G"));
    }

    /**
     * isleaf 为 "F" 时返回 true
     * 
     * @return
     */
    public boolean isNotLeaf()
    {
        // The three isleaf predicates exclude one another, and any value other than T, G or F
        // makes all three false.
        return (getIsLeaf().equals("F"));
    }

    public int getResPage()
    {
        // -1 when respage was absent from the JSON.
        return getInt("respage");
    }

    public int getTotalPage()
    {
        return getInt("totalpage");
    }

    public int getQuantity()
    {
        return getInt("quantity");
    }

    public float parsePrice()
    {
        // -1 marks an absent or empty price. "9.9" gives 9.9f, while non-numeric text such as
        // "free" makes Float.valueOf throw NumberFormatException, which is not caught here.
        float price = -1;
        String value = getString("price");
        if (TextUtils.isEmpty(value) == false)
        {
            price = Float.valueOf(value);
        }
        return price;
    }

    public String getIsLeaf()
    {
        return getString("isleaf");
    }

    public String getTreeCode()
    {
        return getString("treecode");
    }

    protected String getString(String key)
    {
        // Null when the column was absent. For respage, totalpage or quantity the stored Integer
        // makes the cast in ColumnValue.getString throw ClassCastException, so those columns must
        // go through getInt.
        ColumnValue value = valueMap.get(key);
        return value != null ? value.getString() : null;
    }

    public String getPTreeCode()
    {
        return getString("ptreecode");
    }

    public String getShowUrl()
    {
        return getString("showurl");
    }

    public String getGuideUrl()
    {
        return getString("guideurl");
    }

    public String getTmallUrl()
    {
        return getString("tmallurl");
    }

    public String getUpdated()
    {
        return getString("updated");
    }

    public String getCategory()
    {
        return getString("category");
    }

    public String getSerial()
    {
        return getString("serial");
    }

    public String getSerialDesc()
    {
        return getString("serialdesc");
    }

    public String getProdCode()
    {
        return getString("prodcode");
    }
    
    // Named readers of the columns, as the pages and the navigation engine use them.

    public String getName()
    {
        // resname is also read by getResName; aliases share one entry, so they always return the
        // same value.
        return getString("resname");
    }

    public String getDesc()
    {
        return getString("resdesc");
    }

    public String getItemText()
    {
        // Same column as getDesc and getResDesc.
        return getString("resdesc");
    }

    public String getRes()
    {
        // resurl backs getRes, getIconUrl, getImageUrl and getResUrl alike.
        return getString("resurl");
    }

    public String getResSub()
    {
        // ressuburl backs getResSub, getRightImageUrl and getResSubUrl.
        return getString("ressuburl");
    }

    public String getShow()
    {
        return getString("showurl");
    }

    public String getShow2()
    {
        // Reads guideurl, the same column as getGuideUrl, not the guide column that getGuide
        // returns.
        return getString("guideurl");
    }

    public String getGuide()
    {
        return getString("guide");
    }

    public String getIconUrl()
    {
        return getString("resurl");
    }

    public String getImageUrl()
    {
        return getString("resurl");
    }

    public String getRightImageUrl()
    {
        return getString("ressuburl");
    }

    public String getTitleColor()
    {
        return getString("titlergb");
    }

    public String getBackgroundColor()
    {
        return getString("bgrgb");
    }

    public String getBackgroundUrl()
    {
        // bgImage backs getBgImage, getBackgroundUrl and getBackgroundImageUrl.
        return getString("bgImage");
    }

    public String getBackgroundImageUrl()
    {
        return getString("bgImage");
    }

    public String getPopupUrl()
    {
        // tipsurl backs getTipsUrl, getPopupUrl and getPopupImageUrl, and isContentEqual does not
        // compare it.
        return getString("tipsurl");
    }

    public String getPopupImageUrl()
    {
        return getString("tipsurl");
    }

    public String getAudioUrl()
    {
        return getString("media");
    }

    /**
     * isleaf 为 "T" 时返回 true
     */
    public boolean isLeaf()
    {
        // Null-safe form of isLeafNode: a missing isleaf gives false rather than an exception.
        return "T".equals(getIsLeaf());
    }

    /**
     * "0": no login needed, "1": login needed
     */
    public String getLoginFlag()
    {
        // dk also backs getDk, getCheckFlag and getLoginRequired, so all four return the same
        // string.
        return getString("dk");
    }

    public String getCheckFlag()
    {
        return getString("dk");
    }

    public String getLoginRequired()
    {
        return getString("dk");
    }

    /**
     * "1": the page goes on into its first child
     */
    public String getNextFlag()
    {
        // Same column as getJump.
        return getString("jump");
    }

    public String getReferTreecode()
    {
        return getString("refertreecode");
    }

    public String getJumpTarget()
    {
        // Same column as getReferTreecode.
        return getString("refertreecode");
    }

    public String getScapeTreecode()
    {
        return getString("scapetreecode");
    }

    public String getAcvtCode()
    {
        return getString("acvtcode");
    }

    public String getMessageType()
    {
        return getString("msgtype");
    }

    public String getWhiteUsers()
    {
        return getString("whiteusers");
    }

    public String getEventParam()
    {
        return getString("eventparam");
    }

    /**
     * The data source code that the 399 data requests send as "datasrc"
     */
    public String getDataSource()
    {
        return getString("datasrc");
    }

    /**
     * The phone number that contact items dial or text
     */
    public String getPhone()
    {
        return getString("phone");
    }

    public String getResName()
    {
        return getString("resname");
    }

    public String getResDesc()
    {
        return getString("resdesc");
    }

    public String getResUrl()
    {
        return getString("resurl");
    }

    public String getResSubUrl()
    {
        return getString("ressuburl");
    }

    /**
     * price parsed as a number, -1 when absent (see parsePrice)
     */
    public float getPrice()
    {
        return parsePrice();
    }

    /**
     * Boxed cell value. The getters cast without checking the type, so callers must use getInt for
     * Integer values and getString for String values, or a ClassCastException follows.
     */
    public static class ColumnValue
    {
        private int type;
        private Object value;

        public ColumnValue(int type, Object value)
        {
            // type is the columnTypes code the constructor passes: 0 for int, 1 for string.
            this.type = type;
            this.value = value;
        }

        public int getInt()
        {
            return (Integer) value;
        }

        public String getString()
        {
            return (String) value;
        }
    }
}
