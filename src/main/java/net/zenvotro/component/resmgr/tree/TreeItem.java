/*
 * Represents one resource tree node whose JSON is stored in ContentDao under its tree code, with
 * lazily parsed values such as fc, fv, filter, cache setting, title, action, param and the list of
 * child tree codes. getOrLoad hands out shared instances from a static cache; entries not looked
 * up for five minutes are dropped by a task that posts itself again every minute on the
 * UtilsThread queue handler. saveChildren is the write path: it rebuilds the child codes, filter
 * and offspring flag from given child items, writes them into the JSON, replaces the stored
 * content and removes the cached instance. Getters fill their fields on first use and keep them,
 * so equals, hashCode and the alias methods read through the same cached values.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeItem extends ResourceBase {

    private static final String TAG = TreeItem.class.getSimpleName();

    /**
     * Pairs a shared item with the time of its last lookup through getOrLoad, in milliseconds,
     * which evictStale compares with the current time.
     */
    private static class CacheEntry {
        TreeItem item;
        long timestamp;
    }
    /**
     * Keyed by tree code; it is touched only by static synchronized methods, so all access locks
     * on the TreeItem class.
     */
    private static Map<String, CacheEntry> cache = new HashMap<>();
    /**
     * Returns the cached item and refreshes its timestamp, or loads a new one with the
     * TreeItem(String) constructor and caches it. A failed load throws before anything is cached,
     * so a missing code is looked up in the store again on the next call. The store read happens
     * while the class lock is held.
     */
    public static synchronized TreeItem getOrLoad(String treeCode)
            throws ContentDao.DaoException, JSONException{
        TreeItem ret;

        if (cache.containsKey(treeCode)) {
            CacheEntry entry = cache.get(treeCode);
            ret = entry.item;
            entry.timestamp = System.currentTimeMillis();
            cache.put(treeCode, entry);
        } else {
            ret = new TreeItem(treeCode);
            CacheEntry entry = new CacheEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.item = ret;
            cache.put(treeCode, entry);
        }
        return ret;
    }

    /**
     * saveChildren calls this after rewriting the stored content, so the next getOrLoad reads the
     * new content instead of returning the old instance.
     */
    public static synchronized void removeFromCache(String treeCode) {
        cache.remove(treeCode);
    }

    static {
        // Posted when the class is first initialised; the first eviction waits one minute, and
        // each run of evictStale posts the next one.
        Runnable removeTask = new Runnable() {
            @Override
            public void run() {
                TreeItem.evictStale();
            }
        };
        // cache cleanup runs once a minute
        UtilsThread.getQueueHandler().postDelayed(removeTask,
                60000L);
    }

    // drops entries not used for five minutes and schedules the next run
    private static synchronized void evictStale() {
        // E.g. at now = 1,000,000 ms the cut-off is 700,000 ms, so an entry last used at 650,000
        // ms is removed and one used at 750,000 ms is kept.
        long now = System.currentTimeMillis();
        long earlyEnough = now - 300000L;
        // Keys are gathered first and removed in a second loop, since removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException.
        Map<String, Boolean> needRemove = new HashMap<>();
        for (Map.Entry<String, CacheEntry> cur : cache.entrySet()) {
            if (cur.getValue().timestamp < earlyEnough) {
                needRemove.put(cur.getKey(), true);
            }
        }

        for (String treeCode : needRemove.keySet()) {
            cache.remove(treeCode);
        }

        // Scheduling the next run here keeps eviction going; without it only the run posted by the
        // static block would happen.
        Runnable next = new Runnable() {
            @Override
            public void run() {
                TreeItem.evictStale();
            }
        };
        UtilsThread.getQueueHandler().postDelayed(next,
                60000L);
    }

    /**
     * Backing JSON for all lazy getters; saveChildren writes into it and then stores its text.
     */
    private JSONObject json = null;

    /**
     * Lazy caches; each stays null until its getter succeeds.
     */
    private ResourceFormat param = null;
    private ResourceNode config = null;

    private MenuItem2 action = null;
    private PageLayout title = null;

    /**
     * String caches; getters reload them while they are null or empty, so an empty stored value is
     * read again on every call.
     */
    private String treeCode = null;
    private String fc = null;
    private String fv = null;
    private String parentCode = null;
    /**
     * Every constructor sets this to "", which appendFilter relies on because it calls contains on
     * the field directly.
     */
    private String filter;
    /**
     * Falls back to "0" when "cache" is missing or cannot be read.
     */
    private String cacheValue = null;
    private String offspringContains = null;

    private TreeItem() {
        super(AppContext.getContext());
        this.filter = "";
    }

    /**
     * Loads the item's JSON text from ContentDao. An empty code or one the store does not hold
     * throws DaoException, and text that is not a JSON object throws JSONException, so an item
     * built here has parsed json.
     */
    public TreeItem(String treeCode) throws ContentDao.DaoException,
            JSONException {
        super(AppContext.getContext());
        if (TextUtils.isEmpty(treeCode) ||
                !(new ContentDao().hasTreecode(treeCode))) {
            throw new ContentDao.DaoException(treeCode + "not in db exception");
        }
        Logger.timeTraceInMain(treeCode);
        // The content is fetched once for the log and again for parsing, each time through a new
        // ContentDao.
        Logger.timeTraceInMain(new ContentDao().getContent(treeCode));
        this.json = new JSONObject(new ContentDao().getContent(treeCode));
        this.filter = "";
    }

    /**
     * Wraps JSON the caller already has, without checking the store; the object is kept by
     * reference.
     */
    public TreeItem(JSONObject json, Context context) {
        super(context);
        this.json = json;
        this.filter = "";
    }

    /**
     * Filled lazily by loadChildCodes and replaced by saveChildren; being final, the same list
     * object serves as the lock in both.
     */
    private final ArrayList<String> childCodes = new ArrayList<>();

    /**
     * Reading the count may first fill the child list from json.
     */
    public int getChildCount() {
        return loadChildCodes().size();
    }

    /**
     * Returns null for an index at or past the end, e.g. index 3 with three children; only that
     * end is checked, so the index must not be negative.
     */
    public String getChildCode(int index) {
        return ((loadChildCodes().size() == 0) || index >= loadChildCodes().size()) ? null :
                loadChildCodes().get(index);
    }

    public String getTreeCode() {
        if (TextUtils.isEmpty(this.treeCode)) {
            if (json.has("treecode")) {
                try {
                    this.treeCode = json.getString("treecode");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.treeCode;
    }

    public String getParentCode() {
        if (TextUtils.isEmpty(this.parentCode)) {
            if (json.has("ptreecode")) {
                try {
                    this.parentCode = json.getString("ptreecode");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.parentCode;
    }

    public String getFc() {
        if (TextUtils.isEmpty(this.fc)) {
            if (json.has("fc")) {
                try {
                    this.fc = json.getString("fc");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.fc;
    }

    public String getFv() {
        if (TextUtils.isEmpty(this.fv)) {
            if (json.has("fv")) {
                try {
                    this.fv = json.getString("fv");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.fv;
    }

    /**
     * Returns the raw "cache" string, "0" when the key is missing or unreadable.
     */
    public String getCacheSetting() {
        if (TextUtils.isEmpty(cacheValue)) {
            if (json.has("cache")) {
                try {
                    cacheValue = json.getString("cache");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                    cacheValue = "0";
                }
            } else {
                cacheValue = "0";
            }
        }
        return cacheValue;
    }

    /**
     * A debug preference "wincrm_debug_flag" of "1" forces the flag to "1", making this false
     * whatever the item holds. Otherwise it is true unless the cache setting is exactly "1"; e.g.
     * "0", a missing key or "true" all give true.
     */
    public boolean isCacheBypassed() {
        String cacheFlag =
                "1".equals(Preferences.getString(AppContext.getContext(),
                        "wincrm_debug_flag")) ? "1" : getCacheSetting();
        return !"1".equals(cacheFlag);
    }

    /**
     * Reads "filter" only while the field is empty; once saveChildren sets a value it is not read
     * from json again.
     */
    public String getFilter() {

        if (TextUtils.isEmpty(this.filter)) {
            if (json.has("filter")) {
                try {
                    this.filter = json.getString("filter");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return this.filter;
    }

    /**
     * Appends without a separator and skips a part already present as a substring. E.g. with
     * filter "ab", adding "b" leaves "ab" and adding "c" gives "abc".
     */
    private void appendFilter(String filter) {
        if (!TextUtils.isEmpty(filter)) {
            if (!this.filter.contains(filter)) this.filter = this.filter + filter;
        }
    }

    /**
     * Only moves the flag from "0" to "1" when the child reports "1"; any other current value is
     * kept, so it never returns to "0" here.
     */
    private void updateOffspringContains(String childOffspringContains) {
        if ((TextUtils.equals("0", getOffspringContains())) && TextUtils.equals("1", childOffspringContains)) {
            this.offspringContains = "1";
        }
    }

    /**
     * Reads the JSON list only while the in-memory list is empty, so an item with no children
     * checks json on every call. saveChildren keeps json's list in step with this field, so a
     * reload after an empty save yields the same empty list. The adds hold the lock saveChildren
     * uses; a JSON error partway keeps the codes read so far.
     */
    private ArrayList<String> loadChildCodes() {
        if (childCodes.size() == 0 && json.has("childtreecodelist")) {
            try {
                JSONArray childArray = json.getJSONArray("childtreecodelist");
                synchronized(childCodes) {
                    for (int i = 0; i < childArray.length(); i++) {
                        childCodes.add(childArray.getString(i));
                    }
                }

            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        return childCodes;
    }

    /**
     * Returns "OffspringContains_FC_1120", or "0" when that key is missing or unreadable;
     * containsFc1120 tests it for "1".
     */
    private String getOffspringContains() {

        if (TextUtils.isEmpty(this.offspringContains)) {
            if (json.has("OffspringContains_FC_1120")) {
                try {
                    offspringContains = json.getString("OffspringContains_FC_1120");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                    offspringContains = "0";
                }
            } else {
                offspringContains = "0";
            }

        }

        return this.offspringContains;
    }

    /**
     * Builds a MenuItem2 from the "action" object once; null while the key is absent or not an
     * object, and retried on the next call.
     */
    public MenuItem2 getAction() {

        if (action == null) {
            if (json.has("action")) {
                try {
                    JSONObject actionJson = json.getJSONObject("action");
                    action = new MenuItem2(actionJson, context);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }

        return action;
    }

    /**
     * Changes only the in-memory list, not json or the store; index must lie within the current
     * child count, or ArrayList.set throws.
     */
    public void setChildCode(int index, String code) {
        if (loadChildCodes() != null) loadChildCodes().set(index, code);
    }

    /**
     * Replaces the children with the codes of list, in list order. The filter is rebuilt from the
     * config's filter plus each child's filter. The offspring flag becomes "1" when this item's fc is
     * "FC_1120" or any child's flag is "1". A null list changes nothing.
     */
    public void saveChildren(ArrayList<TreeItem> list) {
        if (list != null) {
            synchronized (childCodes) {
                childCodes.clear();
                // The filter is reset before rebuilding, so parts from children no longer in the
                // list do not remain.
                this.filter = "";
                appendFilter(getConfig().getFilter());
                // Reads the fc field directly, so this counts only after getFc or setFc has filled
                // it. offspringContains is not reset first, so a flag already "1" stays "1".
                if (TextUtils.equals(fc, "FC_1120")) offspringContains = "1";
                for (int i = 0; i < list.size(); i++) {
                    TreeItem treeItem = list.get(i);
                    // The order of list becomes the child order, and each child's getTreeCode is
                    // added as returned.
                    String childCode = treeItem.getTreeCode();
                    childCodes.add(childCode);
                    appendFilter(treeItem.getFilter());
                    updateOffspringContains(treeItem.getOffspringContains());
                }

                // Writes filter, child list and flag into json, then replaces the stored row:
                // delete it, drop the cached instance, save the new text. A JSONException from the
                // puts skips the store update, leaving the store unchanged.
                try {
                    this.json.put("filter", this.filter);
                    this.json.put("childtreecodelist",
                            new JSONArray(childCodes));
                    this.json.put("OffspringContains_FC_1120",
                            getOffspringContains());
                    ContentDao contentDao = new ContentDao();
                    contentDao.deleteTreecode(getTreeCode());
                    removeFromCache(getTreeCode());
                    HashMap<String, String> map = new HashMap<>();
                    map.put(getTreeCode(), this.json.toString());
                    contentDao.saveContents(map);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());

                }
            }
        }
    }

    /**
     * When "param" exists but is not an object, the format is still built, with a null JSON
     * object.
     */
    public ResourceFormat getParam() {
        if (param == null) {
            if (json.has("param")) {
                JSONObject paramJson = null;
                try {
                    paramJson = json.getJSONObject("param");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
                param = new ResourceFormat(paramJson, context);
            }
        }
        return param;
    }

    /**
     * Linear search with TextUtils.equals, so a null code matches a null entry; -1 when not found
     * or when there are no children.
     */
    public int indexOfChildCode(String treeCode) {
        if (!CollectionUtils.isCollectionEmpty(loadChildCodes())) {
            for (int i = 0; i < loadChildCodes().size(); i++) {
                if (TextUtils.equals(loadChildCodes().get(i), treeCode)) return i;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Wraps the "title" object in a PageLayout once; null while the key is absent.
     */
    public PageLayout getTitle() {
        if (title == null) {
            if (json.has("title")) {
                try {
                    JSONObject titleJson = json.getJSONObject("title");
                    title = new PageLayout(titleJson, context);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return title;
    }

    /**
     * Built from the item's whole JSON, not a sub-object; a failed build is retried on the next
     * call.
     */
    public ResourceNode getConfig() {
        if (config == null) {
            try {
                config = new ResourceNode(json, context);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        return config;
    }

    /**
     * Sets only the field; json keeps its "ptreecode", and getParentCode returns the set value
     * unless it is empty.
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Sets the field saveChildren checks; json is not changed.
     */
    public void setFc(String fc) {
        this.fc = fc;
    }

    public boolean containsFc1120() {

        return TextUtils.equals(getOffspringContains(), "1");

    }

    /**
     * Compares fc, fv, tree code, filter, cache setting, offspring flag, title, action, param,
     * config and child codes, stopping at the first difference. Each getter may parse json first,
     * and the title comparison can load the title's side items from ContentDao.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TreeItem that = (TreeItem) o;
        Logger.timeTraceInMain(json.toString());
        Logger.timeTraceInMain(that.json.toString());
        if (!(getFc() == null ?
                that.getFc() == null : getFc().equals(that.getFc()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getFv() == null ?
                that.getFv() == null : getFv().equals(that.getFv()))) {
            Logger.timeTraceInMain();
            return false;
        }

        // a different parent code is only logged, it does not make the items differ
        if (!(getParentCode() == null ?
                that.getParentCode() == null : getParentCode().equals(that.getParentCode()))) {
            Logger.timeTraceInMain();
        }

        if (!(getTreeCode() == null ?
                that.getTreeCode() == null : getTreeCode().equals(that.getTreeCode()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getFilter() == null ?
                that.getFilter() == null : getFilter().equals(that.getFilter()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getCacheSetting() == null ?
                that.getCacheSetting() == null : getCacheSetting().equals(that.getCacheSetting()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getOffspringContains() == null ?
                that.getOffspringContains() == null : getOffspringContains().equals(that.getOffspringContains()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getTitle() == null ?
                that.getTitle() == null : getTitle().equals(that.getTitle()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getAction() == null ?
                that.getAction() == null : getAction().equals(that.getAction()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if (!(getParam() == null ?
                that.getParam() == null : getParam().equals(that.getParam()))) {
            Logger.timeTraceInMain();
            return false;
        }

        // Config is compared with isContentEqual rather than equals.
        if (!(getConfig() == null ?
                that.getConfig() == null : getConfig().isContentEqual(that.getConfig()))) {
            Logger.timeTraceInMain();
            return false;
        }

        if ( !CollectionUtils.isSameStringList(loadChildCodes(), that.loadChildCodes())) {
            Logger.timeTraceInMain();
            return false;
        }
        Logger.timeTraceInMain();
        return true;
    }

    /**
     * A fresh list, so callers can change it without touching this item's children.
     */
    public ArrayList<String> copyChildCodes() {
        ArrayList<String> result = new ArrayList<>();
        result.addAll(loadChildCodes());
        return result;
    }

    /**
     * True as soon as one child code is found in the store; false with no children or when none is
     * stored.
     */
    public boolean hasStoredChildren() {
        if (loadChildCodes().size() != 0) {
            ContentDao reader = new ContentDao();
            for (String treeCode : loadChildCodes()) {
                if (reader.hasTreecode(treeCode)) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the fields equals compares by their own equals, each null counted as 0, using
        // the 31 multiplier. The parent code, which equals ignores, and the config and child
        // codes, which it compares by content and in any order, are left out.
        int result = (getFc() != null ? getFc().hashCode() : 0);
        result = 31 * result + (getFv() != null ? getFv().hashCode() : 0);
        result = 31 * result + (getTreeCode() != null ? getTreeCode().hashCode() : 0);
        result = 31 * result + (getFilter() != null ? getFilter().hashCode() : 0);
        result = 31 * result + (getCacheSetting() != null ? getCacheSetting().hashCode() : 0);
        result = 31 * result + (getOffspringContains() != null ? getOffspringContains().hashCode() : 0);
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getAction() != null ? getAction().hashCode() : 0);
        result = 31 * result + (getParam() != null ? getParam().hashCode() : 0);
        return result;
    }

    // Other names the pages read these members by.

    public String getFcCode() {
        return getFc();
    }

    public String getFvCode() {
        return getFv();
    }

    public String getCacheValue() {
        return getCacheSetting();
    }

    public boolean isNoCache() {
        return isCacheBypassed();
    }

    /**
     * This and getChildTreeCodes each return a new copy on every call, as copyChildCodes does.
     */
    public ArrayList<String> getChildCodes() {
        return copyChildCodes();
    }

    public ArrayList<String> getChildTreeCodes() {
        return copyChildCodes();
    }

    public String getChild(int index) {
        return getChildCode(index);
    }

    public ResourceFormat getFormat() {
        return getParam();
    }

    /**
     * getDetail, getResData and getNodeData all return the same cached ResourceNode.
     */
    public ResourceNode getDetail() {
        return getConfig();
    }

    public ResourceNode getResData() {
        return getConfig();
    }

    public ResourceNode getNodeData() {
        return getConfig();
    }
}
