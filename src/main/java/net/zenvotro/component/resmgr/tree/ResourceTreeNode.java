/*
 * Parses a resource tree JSON, such as the one TreePageRequest receives, into per-node entries and
 * stores them. Rows that already exist are updated and the rest are inserted. parse recurses
 * through a node's items and through the items of its title's left and right objects, gathering
 * every descendant's serialized config into entries. Each items array is replaced by tree codes,
 * and the config gains childtreecodelist, filter and OffspringContains_FC_1120. save must follow
 * parse, since only parse fills entries. A non-leaf node without item children takes its child
 * codes from TreeItem.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get fixed resources on platform by API JSON.
 */
public class ResourceTreeNode extends ResourceBase {
    private JSONObject config;
    private String filter;
    private String offspringContains = "0";
    private String treeCode;
    private String parentTreeCode;
    private ArrayList<String> childTreeCodes = new ArrayList<String>();
    /**
     * Maps tree code to the serialized config of this node and every parsed descendant; parse
     * fills it and save writes it.
     */
    private HashMap<String, String> entries = new HashMap<String, String>();

    public ResourceTreeNode(Context context, JSONObject config) {
        super(context);
        this.config = config;
        this.filter = "";
    }

    public String getTreeCode() {
        return this.treeCode;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * Splits entries by whether storage already holds content. Codes already stored are saved one
     * at a time and TreeItem.removeFromCache is called for each. New codes are gathered and
     * written in a single saveContents call. Example: entries {A, B} with only A stored gives
     * saveContent(A), then saveContents({B}).
     */
    public void save() {
        Logger.timeTraceInMain();
        HashMap<String, String> insertEntries = new HashMap<String, String>();
        ContentDao dao = new ContentDao();
        for (Map.Entry<String, String> entryItem : entries.entrySet()) {
            Logger.timeTraceInMain();
            String treeCode = entryItem.getKey();
            String content = entryItem.getValue();
            if (hasContent(treeCode)) {
                Logger.timeTraceInMain(treeCode);
                dao.saveContent(treeCode, content);
                TreeItem.removeFromCache(treeCode);
                Logger.timeTraceInMain(treeCode);
            } else {
                insertEntries.put(treeCode, content);
            }
        }
        Logger.timeTraceInMain();
        dao.saveContents(insertEntries);
    }

    public boolean hasContent(String treeCode) {
        // Null and empty content both count as absent, since TextUtils.isEmpty is true for either.
        return !TextUtils.isEmpty(new ContentDao().getContent(treeCode));
    }

    private void updateOffspringContains(String contains) {
        // The flag only rises from "0" to "1"; a child never clears it.
        if (TextUtils.equals("0", offspringContains) 
                	&& TextUtils.equals("1", contains)) {
            offspringContains = "1";
        }
    }

    /**
     * Plain string concatenation with a substring check. With filter "ab", a filter "b" is
     * skipped, while "c" makes it "abc".
     */
    private void appendFilter(String filter) {
        if (!TextUtils.isEmpty(filter) && !this.filter.contains(filter)) {
            this.filter += filter;
        }
    }
    
    /**
     * A JSONException while reading treecode, fc, ptreecode or the items array goes to the caller.
     * Failures inside title or within a single child are logged and skipped.
     */
    public void parse() throws JSONException {
        // Entries and filter are reset, so calling parse again does not add to the previous
        // run's results.
        entries.clear();
        filter = "";
        ResourceNode dataHolder = new ResourceNode(this.config, this.context);
        appendFilter(dataHolder.getFilter());
        if (this.config.has("treecode")) {
            this.treeCode = this.config.getString("treecode");
        }
        if (this.config.has("fc")) {
            String fc = this.config.getString("fc");
            if (TextUtils.equals(fc, "FC_1120")) {
                offspringContains = "1";
            }
        }
        if (this.config.has("ptreecode")) {
            this.parentTreeCode = this.config.getString("ptreecode");
        }
        //获取TITAL中的ITEMS
        if (this.config.has("title")) {
            JSONObject titlesObj;
            try {
                titlesObj = this.config.getJSONObject("title");

                //获取TITAL中的LEFT
                if (titlesObj.has("left")) {
                    try {
                        JSONObject leftObj = titlesObj.getJSONObject("left");

                        // An items value that serializes as exactly "[]" is left untouched; any
                        // other items array is parsed.
                        if (leftObj.has("items") && !leftObj.getString("items").equals("[]")) {
                            JSONArray leftItemsArry;
                            ArrayList<String> leftChildTreeCodes = new ArrayList<String>();
                            leftItemsArry = leftObj.getJSONArray("items");

                            for (int i = 0; i < leftItemsArry.length(); i++) {
                                JSONObject leftItemObject;
                                try {
                                    leftItemObject = (JSONObject) leftItemsArry.get(i);
                                    // Only title children that carry a treecode are listed, but
                                    // every one is parsed and its entries merged. Their filter and
                                    // offspring flag are not merged into this node.
                                    if (leftItemObject.has("treecode")) {
                                        leftChildTreeCodes.add(leftItemObject.getString("treecode"));
                                    }

                                    ResourceTreeNode node = new ResourceTreeNode(this.context, leftItemObject);

                                    node.parse();
                                    this.entries.putAll(node.entries);
                                } catch (JSONException e) {
                                    Logger.timeTraceError(e);
                                }
                            }
                            // Title items are replaced by their tree codes, so the stored title
                            // holds codes rather than full child configs.
                            leftObj.put("items", new JSONArray(leftChildTreeCodes));
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
                if (titlesObj.has("right")) {
                    try {
                        JSONObject rightObj = titlesObj.getJSONObject("right");

                        if (rightObj.has("items") && !rightObj.getString("items").equals("[]")) {
                            JSONArray rightItemsArry;
                            ArrayList<String> rightChildTreeCodes = new ArrayList<String>();
                            rightItemsArry = rightObj.getJSONArray("items");

                            for (int j = 0; j < rightItemsArry.length(); j++) {
                                JSONObject rightItemObject;
                                try {
                                    rightItemObject = (JSONObject) rightItemsArry.get(j);
                                    if (rightItemObject.has("treecode")) {
                                        rightChildTreeCodes.add(rightItemObject.getString("treecode"));
                                    }

                                    ResourceTreeNode node = new ResourceTreeNode(this.context, rightItemObject);

                                    node.parse();
                                    this.entries.putAll(node.entries);
                                } catch (JSONException e) {
                                    Logger.timeTraceError(e);
                                }
                            }
                            rightObj.put("items", new JSONArray(rightChildTreeCodes));
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
                this.config.put("title", titlesObj);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        if (this.config.has("items")) {
            // A failure to read items itself is thrown, while a bad single child is only logged
            // and skipped.
            JSONArray array = this.config.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item;
                ResourceTreeNode node;
                try {
                    item = (JSONObject) array.get(i);
                    node = new ResourceTreeNode(this.context, item);
                    node.parse();
                    appendFilter(node.filter);
                    childTreeCodes.add(node.treeCode);
                    entries.putAll(node.entries);
                    updateOffspringContains(node.offspringContains);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            this.config.remove("items");
        }
        // Title children are not counted here. If there are no item children and the node is not a
        // leaf, the codes come from TreeItem.getOrLoad instead. If that load throws,
        // childtreecodelist is left unset.
        if (childTreeCodes.size() == 0 && !dataHolder.isLeafNode()) {
            try {
                TreeItem item = TreeItem.getOrLoad(treeCode);
                this.config.put("childtreecodelist", new JSONArray(item.copyChildCodes()));
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        } else {
            this.config.put("childtreecodelist", new JSONArray(childTreeCodes));
        }
        this.config.put("filter", filter);
        this.config.put("OffspringContains_FC_1120", offspringContains);
        // This is stored after the children are merged, so the node's own entry replaces any child
        // entry with the same code.
        this.entries.put(treeCode, this.config.toString());
        Logger.timeTraceInMain(this.treeCode);
        Logger.timeTraceInMain(this.config.toString());
        
        // Nodes directly under rootName also record their filter in preferences under their tree
        // code.
        if (rootName.equals(parentTreeCode)) {
            PreferenceStore.putString(this.context, this.treeCode, filter);
        }
    }
}
