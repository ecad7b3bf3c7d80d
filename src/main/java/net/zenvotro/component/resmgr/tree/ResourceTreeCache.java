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
    private JSONObject json4;
    private String filter3;
    private ResourceNode dataHolder;
    private String offspringContains = "0";
    private ArrayList<String> childTreeCodes = new ArrayList<String>();
    private String treeCode3;
    private String parentTreeCode;
    public HashMap<String, String> resultMap = new HashMap<String, String>();

    public ResourceTreeCache(Context context, JSONObject config) {
        super(context);
        this.json4 = config;
        this.filter3 = "";
    }

    /**
     * Appends the filter only when it is non-empty and not already a substring of filter3.
     */
    private void getOrLoad(String filter) {
        if (!TextUtils.isEmpty(filter) && !this.filter3.contains(filter)) {
            this.filter3 += filter;
        }
    }

    private void getParam() {
        //读取filter数据--自己列表中图片
        filter3 = "";

        try {
            dataHolder = new ResourceNode(this.json4, this.context);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }

        getOrLoad(dataHolder.getFilter());
        //读取treeCode
        if (this.json4.has("treecode")) {
            try {
                treeCode3 = this.json4.getString("treecode");
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        //如果treecode不空，则读取父亲编号
        if (!TextUtils.isEmpty(treeCode3)) {
            String state = null;
            //如果是有FC
            if (this.json4.has("fc")) {
                try {
                    state = this.json4.getString("fc");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
                if (TextUtils.equals(state, "FC_1120")) {
                    offspringContains = "1";
                }
            }
            //读取title数据--标题中的图片
            if (this.json4.has("title")) {
                JSONObject titlesObj;
                try {
                    //对标题中的图片进行了封装！！！
                    titlesObj = this.json4.getJSONObject("title");
                    PageLayout.normalizeItems(titlesObj);
                    this.json4.put("title", titlesObj);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }

            }
            if (this.json4.has("ptreecode")) {
                try {
                    this.parentTreeCode = this.json4.getString("ptreecode");
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            //获取item列表中中的数据！！
            if (this.json4.has("items")) {
                JSONArray array = null;
                try {
                    array = this.json4.getJSONArray("items");
                } catch (JSONException e1) {
                    Logger.timeTraceError(e1);
                }

                int count = 0;

                if (array != null) {
                    count = array.length();
                }

                for (int i = 0; i < count; i++) {
                    ResourceTreeCache json;
                    try {
                        json = new ResourceTreeCache(this.context, (JSONObject) array.get(i));
                        json.getParam();
                        // Child filters and the FC_1120 flag are merged upward before this node's
                        // own entry is written.
                        getOrLoad(json.filter3);
                        childTreeCodes.add(json.treeCode3);
                        resultMap.putAll(json.resultMap);
                        // Raises this node's flag to "1" when any child reports "1"; it is never
                        // lowered.
                        removeFromCache(json.offspringContains);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
                this.json4.remove("items");

            //获取子列表住代码数组--和上面的items中的数据是一样的
                try {
                    // Written only when the node has items; leaf nodes carry no childtreecodelist.
                    this.json4.put("childtreecodelist", new JSONArray(childTreeCodes));
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            //存放filter
            try {
                this.json4.put("filter", filter3);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            //放入是否包括子代
            try {
                this.json4.put("OffspringContains_FC_1120", offspringContains);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            resultMap.put(treeCode3, this.json4.toString());
            if (rootName.equals(parentTreeCode)) {
                PreferenceStore.putString(this.context, this.treeCode3, filter3);
            }
        }
    }

    private void removeFromCache(String childOffspringContains) {
        if (TextUtils.equals("0", offspringContains) 
        		&& TextUtils.equals("1", childOffspringContains)) {
            offspringContains = "1";
        }
    }

    /**
     * Cleared first so a repeated run does not save entries left from an earlier config. All nodes
     * go out in a single saveContents call.
     */
    public void getAction() {
        resultMap.clear();
        getParam();
        //保存文件！！
        ContentDao contentDao = new ContentDao();
    	contentDao.logEnabled();
        contentDao.saveContents(resultMap);
    }
}
