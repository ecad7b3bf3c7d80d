/*
 * Flattens a nested resource JSON config into one map of tree code to node JSON and writes that
 * map to storage. save clears the map and runs parse, which reads filter, treecode, fc, title and
 * ptreecode. parse then recursively parses each entry of items as a child cache and merges the
 * child's filter, tree code, offspring flag and map into this node. The items array is replaced by
 * a childtreecodelist, and filter and offspring flag are written back into the config before the
 * node is stored under its own code. A node whose treecode is empty adds nothing to the map.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get fixed resources on platform by API JSON.
 */
public class ResourceTreeCache extends ResourceBase {
    /**
     * Node JSON. parse edits it in place, normalizing title, removing items and adding keys,
     * before it is serialized into resultMap.
     */
    private JSONObject config;
    private String filter;
    private ResourceNode dataHolder;
    /**
     * Becomes "1" when this node's fc is FC_1120 or any parsed child reports "1"; otherwise stays
     * "0".
     */
    private String offspringContains = "0";
    private ArrayList<String> childTreeCodes = new ArrayList<String>();
    private String treeCode;
    private String parentTreeCode;
    /**
     * Maps tree code to the serialized config of this node and of every descendant that has a tree
     * code; parse fills it.
     */
    public HashMap<String, String> resultMap = new HashMap<String, String>();

    public ResourceTreeCache(Context context, JSONObject config) {
        super(context);
        this.config = config;
        this.filter = "";
    }

    /**
     * Appends the filter only when it is non-empty and not already a substring of filter.
     */
    private void appendFilter(String filter) {
        if (!TextUtils.isEmpty(filter) && !this.filter.contains(filter)) {
            this.filter += filter;
        }
    }

    private void parse() {
        //读取filter数据--自己列表中图片
        filter = "";

        try {
            dataHolder = new ResourceNode(this.config, this.context);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }

        appendFilter(dataHolder.getFilter());
        //读取treeCode
        if (this.config.has("treecode")) {
            try {
                treeCode = this.config.getString("treecode");
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        //如果treecode不空，则读取父亲编号
        if (!TextUtils.isEmpty(treeCode)) {
            String fc = null;
            //如果是有FC
            if (this.config.has("fc")) {
                try {
                    fc = this.config.getString("fc");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
                // Only this exact fc value sets the flag; any other or missing value leaves it
                // unchanged.
                if (TextUtils.equals(fc, "FC_1120")) {
                    offspringContains = "1";
                }
            }
            //读取title数据--标题中的图片
            if (this.config.has("title")) {
                JSONObject titlesObj;
                try {
                    //对标题中的图片进行了封装！！！
                    titlesObj = this.config.getJSONObject("title");
                    // Title items are normalized by PageLayout and the object is put back under
                    // the same key.
                    PageLayout.normalizeItems(titlesObj);
                    this.config.put("title", titlesObj);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }

            }
            if (this.config.has("ptreecode")) {
                try {
                    this.parentTreeCode = this.config.getString("ptreecode");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            //获取item列表中中的数据！！
            if (this.config.has("items")) {
                JSONArray array = null;
                try {
                    array = this.config.getJSONArray("items");
                } catch (JSONException e1) {
                    Logger.timeTraceError(e1);
                }

                int count = 0;

                if (array != null) {
                    count = array.length();
                }

                // A child that fails to read is logged and skipped while the rest still merge. A
                // child with an empty treecode adds nothing to the map, but its code still goes
                // into childTreeCodes.
                for (int i = 0; i < count; i++) {
                    ResourceTreeCache node;
                    try {
                        node = new ResourceTreeCache(this.context, (JSONObject) array.get(i));
                        node.parse();
                        appendFilter(node.filter);
                        childTreeCodes.add(node.treeCode);
                        resultMap.putAll(node.resultMap);
                        updateOffspringContains(node.offspringContains);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
                // items is removed so the stored parent JSON holds only child codes, not full
                // copies of the children.
                this.config.remove("items");

            //获取子列表住代码数组--和上面的items中的数据是一样的
                try {
                    this.config.put("childtreecodelist", new JSONArray(childTreeCodes));
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            //存放filter
            try {
                this.config.put("filter", filter);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            //放入是否包括子代
            try {
                this.config.put("OffspringContains_FC_1120", offspringContains);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            // This is put after the children are merged, so if a child shares this code, the
            // parent's entry wins.
            resultMap.put(treeCode, this.config.toString());
            // For a node directly under rootName, the accumulated filter is also saved in
            // preferences, keyed by its tree code.
            if (rootName.equals(parentTreeCode)) {
                PreferenceStore.putString(this.context, this.treeCode, filter);
            }
        }
    }

    private void updateOffspringContains(String childOffspringContains) {
        // The flag only rises from "0" to "1"; a child never clears it.
        if (TextUtils.equals("0", offspringContains) 
        		&& TextUtils.equals("1", childOffspringContains)) {
            offspringContains = "1";
        }
    }

    public void save() {
        // Cleared first so entries from an earlier save are not written again.
        resultMap.clear();
        parse();
        //保存文件！！
        ContentDao contentDao = new ContentDao();
    	contentDao.logEnabled();
        contentDao.saveContents(resultMap);
    }
}
