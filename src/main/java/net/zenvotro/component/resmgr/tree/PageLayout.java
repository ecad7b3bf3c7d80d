/*
 * Reads a page layout's JSON lazily: a left and a right side, each with a type, a name and an
 * items list, plus the page "name" and the "bg", "bgurl" and "nurl" strings. Each getter parses
 * its key on first call and keeps the result in a field, so later calls return the same value; a
 * missing key leaves the field null and is looked up again next time. normalizeItems rewrites raw
 * JSON so that each side's items are tree code strings, the form getLeftNodes and getRightNodes
 * turn into TreeItem objects read from ContentDao. equals and hashCode go through the same
 * getters, so comparing two layouts may load their items from the store.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;

import java.util.ArrayList;

import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLayout extends ResourceBase {

    /**
     * Built together with leftCodes by getLeftNodes; the node at index i belongs to the code at
     * index i, since a code whose item cannot be loaded goes into neither list.
     */
    private ArrayList<TreeItem> leftNodes = null;
    private ArrayList<TreeItem> rightNodes = null;

    /**
     * Parsed once by getLInfo; null until then, or while "left" is missing or is not an object.
     */
    private SideInfo leftInfo = null;
    private SideInfo rightInfo = null;

    /**
     * Every lazy getter reads this object; values already cached in fields do not follow later
     * changes to it.
     */
    private JSONObject json;

    /**
     * Null means not read yet or key absent, so each getter repeats the lookup while its field is
     * null.
     */
    private String bg = null;
    private String bgUrl = null;
    private String nUrl = null;
    private String name = null;

    private ArrayList<String> leftCodes = null;
    private ArrayList<String> rightCodes = null;

    public PageLayout(JSONObject json, Context context) {
        super(context);
        this.json = json;
    }

    /**
     * Replaces the item objects of the left and right parts with their tree codes.
     */
    public static void normalizeItems(JSONObject json) {
        // The JSON is changed in place: each side's "items" array of objects becomes an array of
        // tree code strings, the form getLeftNodes and getRightNodes read. Items without
        // "treecode" are dropped, e.g. [{"treecode":"a"},{"x":1}] becomes ["a"].
        if (json.has("left")) {
            try {
                JSONObject leftJson = json.getJSONObject("left");
                // On a JSONObject, getString of an array yields its text, so an empty array reads
                // "[]" and is left untouched.
                if (leftJson.has("items") &&
                        !leftJson.getString("items").equals("[]")) {
                    ArrayList<String> childCodeArray = new ArrayList<>();
                    JSONArray leftArray = leftJson.getJSONArray("items");
                    for (int i = 0; i < leftArray.length(); i++) {
                        // Each element is cast to JSONObject, so the array must still hold
                        // objects, not codes already written by an earlier call.
                        JSONObject treeItem = (JSONObject)leftArray.get(i);
                        if (treeItem.has("treecode")) {
                            childCodeArray.add(treeItem.getString("treecode"));
                        }
                    }

                    // Replaces the array under the same key of the shared object, so the change is
                    // seen by every holder of json.
                    leftJson.put("items", new JSONArray(childCodeArray));
                }
            } catch (JSONException e) {
                // A JSON error ends work on this side only; the right side below is still
                // processed.
                Logger.timeTraceError(e);
            }
        }

        if (json.has("right")) {
            try {
                JSONObject rightJson = json.getJSONObject("right");
                if (rightJson.has("items") &&
                        !rightJson.getString("items").equals("[]")) {
                    ArrayList<String> childCodeArray = new ArrayList<>();
                    JSONArray rightArray = rightJson.getJSONArray("items");
                    for (int i = 0; i < rightArray.length(); i++) {
                        JSONObject treeItem = (JSONObject)rightArray.get(i);
                        if (treeItem.has("treecode")) {
                            childCodeArray.add(treeItem.getString("treecode"));
                        }
                    }

                    rightJson.put("items", new JSONArray(childCodeArray));
                }
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    }

    /**
     * Returns the cached SideInfo, built from "left" with isRight false so that its "type" key is
     * read; stays null and is retried on the next call when "left" is missing or unreadable.
     */
    private SideInfo getLInfo() {
        if (this.leftInfo == null) {
            if (json.has("left")) {
                try {
                    JSONObject leftJson = json.getJSONObject("left");
                    this.leftInfo = new SideInfo(leftJson, false);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.leftInfo;
    }
    /**
     * Like getLInfo, but isRight true makes SideInfo read "rtype" instead of "type".
     */
    private SideInfo getRInfo() {
        if (this.rightInfo == null) {
            if (json.has("right")) {
                try {
                    JSONObject rightJson = json.getJSONObject("right");
                    this.rightInfo = new SideInfo(rightJson, true);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.rightInfo;
    }
    /**
     * Name of the left side, or null when there is no left side or it has no "name".
     */
    public String getLiStUrl() {
        getLInfo();
        return this.leftInfo == null ? null : this.leftInfo.name;
    }
    /**
     * Reads the top-level "name" key, not either side's name.
     */
    public String getNameUrl() {
        if (this.name == null) {
            if (json.has("name")) {
                try {
                    this.name = json.getString("name");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.name;
    }
    /**
     * The page title text, the same value as getNameUrl.
     */
    public String getText() {
        return getNameUrl();
    }

    /**
     * -1 both when there is no left side and when it has no readable "type".
     */
    public int getLiTy() {
        getLInfo();
        return this.leftInfo == null ? -1 : this.leftInfo.type;
    }
    /**
     * Filled as a side effect of getLeftNodes; stays null when there is no "left".
     */
    public ArrayList<String> getLiIds() {
        if (this.leftCodes == null) {
            getLeftNodes();
        }
        return this.leftCodes;
    }
    /**
     * Filled as a side effect of getRightNodes; stays null when "right" or its "items" is missing.
     */
    public ArrayList<String> getRiIds() {
        if (this.rightCodes == null) {
            getRightNodes();
        }
        return this.rightCodes;
    }
    public String getRiStUrl() {
        getRInfo();
        return this.rightInfo == null ? null : this.rightInfo.name;
    }
    /**
     * -1 when there is no right side or it has no readable "rtype".
     */
    public int getRiTy() {
        getRInfo();
        return this.rightInfo == null ? -1 : this.rightInfo.type;
    }
    /**
     * Returns the top-level "bg" string, cached after the first successful read.
     */
    public String getRiCo() {
        if (this.bg == null) {
            if (json.has("bg")) {
                try {
                    this.bg = json.getString("bg");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.bg;
    }
    /**
     * Returns the "bgurl" string, cached the same way as getRiCo.
     */
    public String getNonFeType() {
        if (this.bgUrl == null) {
            if (json.has("bgurl")) {
                try {
                    this.bgUrl = json.getString("bgurl");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.bgUrl;
    }
    /**
     * Returns the "nurl" string, cached the same way.
     */
    public String getNonFeUrl() {
        if (this.nUrl == null) {
            if (json.has("nurl")) {
                try {
                    this.nUrl = json.getString("nurl");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.nUrl;
    }

    /**
     * Compares, in order, both side infos, right codes, left codes, page name, bg, bgurl and nurl,
     * stopping at the first difference. The code lists come from getRiIds and getLiIds, so the
     * first comparison can build both layouts' TreeItems from ContentDao; codes missing from the
     * store are absent from the lists compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageLayout that = (PageLayout) o;

        // getLInfo runs up to twice per side here; after the first success it only returns the
        // cached field.
        if (!(getLInfo() == null ? that.getLInfo() == null :
                getLInfo().equals(that.getLInfo()))) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!(getRInfo() == null ? that.getRInfo() == null :
                getRInfo().equals(that.getRInfo()))) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!CollectionUtils.isSameStringList(
                this.getRiIds(), that.getRiIds())) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!CollectionUtils.isSameStringList(
                this.getLiIds(), that.getLiIds())) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!(getNameUrl() == null ? that.getNameUrl() == null :
                getNameUrl().equals(that.getNameUrl()))) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!(getRiCo() == null ? that.getRiCo() == null :
                getRiCo().equals(that.getRiCo()))) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!(getNonFeType() == null ? that.getNonFeType() == null :
                getNonFeType().equals(that.getNonFeType()))) {
            Logger.timeTraceInMain();
            return false;
        }
        if (!(getNonFeUrl() == null ? that.getNonFeUrl() == null :
                getNonFeUrl().equals(that.getNonFeUrl()))) {
            Logger.timeTraceInMain();
            return false;
        }

        Logger.timeTraceInMain();
        return true;
    }

    /**
     * Builds leftNodes and leftCodes once from the left "items", which must already be tree code
     * strings, as normalizeItems leaves them. Each code is loaded as a TreeItem from ContentDao; a
     * code not in the store throws DaoException and is left out of both lists. E.g. items
     * ["a","b"] with only "a" stored gives one node and codes ["a"].
     */
    public ArrayList<TreeItem> getLeftNodes() {

        if (leftNodes == null) {
            if (json.has("left")) {
                try {
                    // Both lists exist before anything is read, so once "left" is found getLiIds
                    // returns at least an empty list and a later call does not rebuild, even if
                    // parsing below fails.
                    this.leftCodes = new ArrayList<>();
                    this.leftNodes = new ArrayList<>();
                    JSONObject leftJson = json.getJSONObject("left");

                    if (leftJson.has("items")) {
                        JSONArray leftArray = leftJson.getJSONArray("items");
                        for (int i = 0; i < leftArray.length(); i++) {
                            // getString turns a non-string element into its text. A JSONException
                            // here or from TreeItem's own parse is caught outside the loop and
                            // ends it, keeping the items read so far.
                            String childTreeCode = leftArray.getString(i);

                            try {
                                TreeItem treeItem = new TreeItem(childTreeCode);
                                this.leftNodes.add(treeItem);
                                this.leftCodes.add(childTreeCode);
                            } catch (ContentDao.DaoException e) {
                                Logger.timeTraceError(e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return leftNodes;
    }

    /**
     * Mixes the same eight values equals compares, each null as 0, with the 31 multiplier; the
     * code lists add ArrayList hash codes, which depend on element order. Like equals, this may
     * load side items from the store.
     */
    @Override
    public int hashCode() {
        int result = (getLInfo() != null ? getLInfo().hashCode() : 0);
        result = 31 * result + (getRInfo() != null ? getRInfo().hashCode() : 0);
        result = 31 * result + (getRiIds() != null ? getRiIds().hashCode() : 0);
        result = 31 * result + (getLiIds() != null ? getLiIds().hashCode() : 0);
        result = 31 * result + (getNameUrl() != null ? getNameUrl().hashCode() : 0);
        result = 31 * result + (getRiCo() != null ? getRiCo().hashCode() : 0);
        result = 31 * result + (getNonFeType() != null ? getNonFeType().hashCode() : 0);
        result = 31 * result + (getNonFeUrl() != null ? getNonFeUrl().hashCode() : 0);
        return result;
    }

    /**
     * Same as getLeftNodes for "right", except rightCodes is created only when "items" exists, so
     * a right side without items gives an empty node list here while getRiIds stays null.
     */
    public ArrayList<TreeItem> getRightNodes() {

        if (rightNodes == null) {
            if (json.has("right")) {
                try {
                    rightNodes = new ArrayList<>();
                    JSONObject rightJson = json.getJSONObject("right");

                    if (rightJson.has("items")) {
                        rightCodes = new ArrayList<>();
                        JSONArray rightArray = rightJson.getJSONArray("items");
                        for (int i = 0; i < rightArray.length(); i++) {
                            String childTreeCode = rightArray.getString(i);
                            try {
                                TreeItem treeItem = new TreeItem(childTreeCode);
                                rightNodes.add(treeItem);
                                rightCodes.add(childTreeCode);
                            } catch (ContentDao.DaoException e) {
                                Logger.timeTraceError(e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return rightNodes;
    }

    /**
     * Type and name of one side; a type of -1 means its key was absent or unreadable.
     */
    public static class SideInfo {
        String name;
        int type = -1;

        /**
         * Any exception is logged by its message only; a failed type read skips the name read,
         * leaving name null.
         */
        public SideInfo(JSONObject json, boolean isRight) {
            try {
                if (isRight) {
                    if (json.has("rtype")) {
                        this.type = json.getInt("rtype");
                    }
                } else {
                    if (json.has("type")) {
                        this.type = json.getInt("type");
                    }
                }

                if (json.has("name")) {
                    this.name = json.getString("name");
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(new String[]{e.getMessage()});
            }
        }

        /**
         * Equal when the types match and the names are both null or equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SideInfo lInfo = (SideInfo) o;

            if (this.type != lInfo.type) {
                return false;
            }

            return !(this.name != null ? !this.name
                    .equals(lInfo.name) : lInfo.name != null);

        }

        /**
         * E.g. name null and type 2 gives 31 * 0 + 2 = 2.
         */
        @Override
        public int hashCode() {
            int result = (this.name != null ? this.name.hashCode() : 0);
            result = 31 * result + this.type;
            return result;
        }
    }
}
