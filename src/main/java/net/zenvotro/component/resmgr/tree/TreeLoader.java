package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviLoadCallBack;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.page.TreePageRequest;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.updater.UpdateManager;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ListUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads a tree node from the cache or from the server and notifies a listener.
 */

public class TreeLoader implements ProtocolListener{

    private static final String TAG = TreeLoader.class.getSimpleName();
    /**
     * Request for the current tree code or root code. onProtocolResult reads the returned tree
     * from it, so it is replaced on every reload.
     */
    private TreePageRequest loader;

    private Context context;

    private Listener listener;

    private CustomerInfo userInfo;

    // the root node ID for all nodes
    private String rootCode;

    // the start node ID
    private String treeCode;

    /**
     * Children resolved by dispatchResult. The same list is cleared and refilled on each dispatch,
     * then handed to saveChildren.
     */
    private ArrayList<TreeItem> nodes = new ArrayList<TreeItem>();

    /**
     * Number of children resolved in the current dispatch. It is compared with the node's child
     * count and reset to 0 once they match. Reference children add to it only when their jump
     * succeeds, which may be after dispatchResult has returned.
     */
    private int loadedCount = 0;
    /**
     * False when the constructor got a null or empty tree code. The root code then drives loading
     * until a server result supplies a first child.
     */
    private boolean hasTreeCode = true;

    //the group name of the root (sub)node
    private String ownTreeCode;
    /**
     * 0 means idle or last request failed, 1 means a request is in flight, 2 means a result was
     * delivered from cache or server. loadTree(true) refuses to start while it is 1.
     */
    private int loadState;
    private boolean forceReload = false;

    private int currentIndex;

    /**
     * Maps child code plus city code to the child's position in nodes, so a reference child
     * resolved later can be put back in its slot.
     */
    private HashMap<String, Integer> treeIndex;




    /**
     * Polls every 500 ms on the main handler until all children of the node are counted in
     * loadedCount, then filters and notifies the listener once. The node is held weakly; if it has
     * been collected, polling stops without a notification.
     */
    private class NodeNotifier implements Runnable {

        private WeakReference<TreeItem> nodeRef;

        private int position;

        public NodeNotifier(int position, TreeItem node) {
            this.position=position;
            nodeRef = new WeakReference<TreeItem>(node);
        }

        @Override
        public void run() {

            TreeItem node = nodeRef.get();

            // maybe collected
            if (node != null) {

                // Same completion rule as in dispatchResult; the reset lets the next dispatch
                // count from zero. Checked under the loader's lock, as dispatchResult and the
                // jump callbacks update the count on other threads.
                synchronized (TreeLoader.this) {
                    if (loadedCount == node.copyChildCodes().size()) {
                        loadedCount = 0;

                        // This is a substring test, not a match against two values: serials "def",
                        // "filter", "f|f" and "def|filter" all pass. The same test is used in
                        // dispatchResult.
                        if (!TextUtils.isEmpty(node.getConfig().getSerial())
                                && "def|filter".contains(node.getConfig().getSerial())) {
                            node = filterNodes(node);
                        }

                        if (listener != null) {
                            listener.onLoaded(position, node);
                        }
                    } else {
                        UtilsThread.getMainHandler().postDelayed(new NodeNotifier(position, node), 500L);
                    }
                }
            }
        }
    }

    /**
     * construction
     * when tree code is empty, use group  as root tree code
     * @param treeCode start tree node
     */
    public TreeLoader(Context context, String treeCode) {
        this(context, treeCode, null);
    }

    /**
     * construction
     * @param treeCode start tree node
     * @param rootCode root tree node, used when the tree code is empty
     */
    public  TreeLoader(Context context,  String treeCode, String rootCode) {

        // Only the application context is kept, so the loader does not hold on to the passed one.
        // The user info below is still read through the passed context.
        this.context = context.getApplicationContext();

        userInfo = UserManager.getUserInfo(context);

        loadState = 0;

        currentIndex = 0;

        // record the passed tree code
        this.treeCode = treeCode;

        // Null and empty tree codes are treated alike.
        if (TextUtils.isEmpty(this.treeCode)) {
            hasTreeCode = false;
        }

        // the root node ID for all nodes
        this.rootCode = rootCode;

        // the group name of the root (sub)node
        ownTreeCode = ResourceBase.getRootName();

    }


    /**
     * Full-text search node(first load)
     *
     * @param tag tag
     * @return tree codes of the root's children whose saved tags contain the tag
     */
    public static ArrayList<String> findCodesByTag(Context context, String tag) {

        // Only direct children of the root name are searched, against the title strings
        // recordAllTag saved for them. Matching is by substring, and an empty tag never matches. A
        // load error ends the search and returns the codes found so far.
        ArrayList<String> codes = new ArrayList<String>();

        try {
            TreeItem root = TreeItem.getOrLoad(ResourceBase.getRootName());

            if (root != null) {

                int size = root.copyChildCodes().size();

                for (int i = 0; i < size; i++) {
                    // Search all tags under this node
                    TreeItem node = TreeItem.getOrLoad(root.getChildCode(i));
                    String tags = PreferenceStore.getString(context, node.getTreeCode());

                    Logger.debugObjects(TAG, "get all tag: " + tags + " for tree code: " + node.getTreeCode());

                    if (tags != null) {

                        if (tags.contains(tag) && !tag.equals("")) {
                            codes.add(node.getTreeCode());
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (DaoException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return codes;
    }

    /**
     * parse the filter tags of a node
     * @param node
     * @return
     */
    private ArrayList<String> parseTagList(TreeItem node) {

        // Duplicates are dropped and first-seen order is kept. A null node or null filter gives an
        // empty list; a JSON error keeps the tags read before it.
        ArrayList<String> tags = new ArrayList<String>();

        if (node != null) {
            // filter structure
            String filter = node.getConfig().getFilter();

            if (filter != null) {
                JSONArray filterArray;

                try {
                    filterArray = new JSONArray(filter);

                    for (int i = 0; i < filterArray.length(); i++) {
                        String tag = filterArray.getString(i);

                        if (!tags.contains(tag)) {
                            tags.add(tag);
                        }
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        return tags;
    }

    /**
     * set the index passed to the listener
     *
     * @param res index
     */
    private void setCurrentIndex(int res) {
        this.currentIndex = res;
    }


    /**
     * notify change
     * loads the children of the node and notifies the listener,
     * rechecking later while children are still being resolved
     * @param index
     * @param node
     */
    private synchronized void dispatchResult(int index, TreeItem node) {

        // Nothing is resolved or counted when no listener is set.
        if (listener!=null) {

            if (node == null) {
                // notify changed
                if (listener != null) {
                    listener.onLoaded(index, node);
                }
            } else {
                int count = 0;

                // When the action flag is false, the node's children are loaded before notifying.
                // Otherwise the node is passed on as is, after filtering.
                if (!node.getConfig().isLeafNode()) {

                    // the operator of this node is sub node
                    ArrayList<String> childrenIds = node.copyChildCodes();

                    if (childrenIds != null) {
                        count = childrenIds.size();

                        if (count > 0) {
                            // create the child node array
                            nodes.clear();

                            // create children node form
                            treeIndex = new HashMap<String, Integer>();

                            // load each child node
                            for (int i = 0; i < count; i++) {
                                try {
                                    String nodeId = childrenIds.get(i);
                                    TreeItem curNode = TreeItem.getOrLoad(nodeId);
                                    nodes.add(curNode);

                                    // Example: child "N1" with city code "C9" gives key "N1C9",
                                    // which is also the code passed to doJump below.
                                    String treeId = nodeId + PreferenceStore.getCityCode();
                                    treeIndex.put(treeId, nodes.size() - 1);

                                    // a reference node is resolved through a tree code jump
                                    if ("FC_REFER_CON".equals(curNode.getFc())) {

                                        // The jump may complete after this loop ends. The listener
                                        // is then notified either below, if every child is already
                                        // counted, or later by NodeNotifier.
                                        NaviTreecodeJump jumper = new NaviTreecodeJump(null, new NaviLoadCallBack() {

                                            @Override
                                            public void onLoadSuccess(TreeItem node) {

                                                // The position is looked up by the resolved node's
                                                // own tree code, so that code has to equal the key
                                                // stored above. A failed jump counts the child and
                                                // leaves the reference node in its slot.
                                                synchronized (TreeLoader.this) {
                                                    int index = treeIndex.get(node.getTreeCode());
                                                    if (index >= 0) {
                                                        loadedCount++;
                                                        nodes.set(index, node);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onLoadFailed() {
                                                synchronized (TreeLoader.this) {
                                                    loadedCount++;
                                                }
                                            }
                                        });

                                        jumper.doJump(treeId);

                                    } else {
                                        loadedCount++;

                                        // update
                                        if (nodes.size() > i) {
                                            // The element was just added. After a child was
                                            // skipped by an exception, the list is shorter than i
                                            // + 1 and this replacement is left out.
                                            nodes.set(i, curNode);
                                        }
                                    }
                                } catch (DaoException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // set the children
                            node.saveChildren(nodes);
                        }
                    }

                    // An empty child list also meets this when loadedCount is 0, so the listener
                    // is notified at once.
                    if (loadedCount == node.copyChildCodes().size()) {

                        loadedCount = 0;

                        if (!TextUtils.isEmpty(node.getConfig().getSerial())
                                && "def|filter".contains(node.getConfig().getSerial())) {
                            node = filterNodes(node);
                        }

                        if (listener != null) {
                            listener.onLoaded(index, node);
                        }

                    } else {

                        // Some reference child is still resolving; NodeNotifier retries until the
                        // count is complete.
                        UtilsThread.getMainHandler().postDelayed(new NodeNotifier(index, node), 500L);
                    }

                } else {

                    if (!TextUtils.isEmpty(node.getConfig().getSerial())
                            && "def|filter".contains(node.getConfig().getSerial())) {
                        node = filterNodes(node);
                    }

                    if (listener != null) {
                        listener.onLoaded(index, node);
                    }
                }
            }
        }
    }


    /**
     * filter node support
     * @param node
     * @return
     */
    private TreeItem filterNodes(TreeItem node) {

        // With the gender-tag channel, the user's gender replaces the account tag. Both values may
        // hold several entries separated by "|", which split needs escaped because it takes a
        // regex. Example: "a|b" gives tags [a, b].
        String supportTag = WinAccountManager.getInstance(context).getTag(null);
        if (ChannelChecks.isGenderTagChannel()) {
            supportTag = userInfo.getGender();
        }
        String supportedAccounts = WinAccountManager.getInstance(context).getAccountKey(null);

        ArrayList<String> tags = new ArrayList<String>();

        // Post-adaptation to the support label
        if (!TextUtils.isEmpty(supportTag)) {
            String[] tagList = supportTag.split("\\|");
            for (int i = 0; i < tagList.length; i++) {
                tags.add(tagList[i]);
            }
        }

        ArrayList<String> accounts = new ArrayList<String>();

        if (!TextUtils.isEmpty(supportedAccounts)) {
            String[] acctArr = supportedAccounts.split("\\|");
            for (int i = 0; i < acctArr.length; i++) {
                accounts.add(acctArr[i]);
            }
        }

        ArrayList<TreeItem> filteredNode = new ArrayList<TreeItem>();

        for (int i = 0; i < node.getChildCount(); i++) {

            TreeItem child;

            try {

                child = TreeItem.getOrLoad(node.getChildCode(i));

                ArrayList<String> labels = parseTagList(child);

                // No label, normal display
                if (CollectionUtils.isCollectionEmpty(labels)) {

                    // Children without labels are always kept.
                    filteredNode.add(child);

                } else {

                    // A labelled child is kept when its labels share an entry with the tags or
                    // with the account keys. With no tags, only the account keys decide.
                    if (tags.size() > 0) {

                        if (accounts.size() > 0){

                            if (ListUtils.containsAny(tags, labels) || ListUtils.containsAny(accounts, labels)) {
                                filteredNode.add(child);
                            }
                        } else {
                            if (ListUtils.containsAny(tags, labels)) {
                                filteredNode.add(child);
                            }
                        }

                    } else {

                        if (ListUtils.containsAny(accounts, labels)) {
                            filteredNode.add(child);
                        }

                    }
                }
            } catch (DaoException e) {
                // A child that fails to load is left out of the filtered list.
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        // The node itself is returned, saved with the kept children only.
        node.saveChildren(filteredNode);

        return node;
    }


    /**
     * load node
     * @param force
     */
    private void loadTree(boolean force) {

        // check the loading actions
        if (force && loadState == 1) {

            // A forced load is refused while a request is in flight, so one loader never runs two
            // requests.
            Logger.warn(TAG, "is do loading now, so please waiting ...");

            return;
        }

        // set is it requesting new data ?
        if (force) {
            // Only idle moves to 1 here. A loader already at 2 stays at 2 unless a reload happens
            // below.
            if (loadState == 0) {
                loadState = 1;
            }
        }

        // defaut no refresh
        boolean needReload = false;

        // case1 : group  tree root code
        if (!hasTreeCode && !TextUtils.isEmpty(rootCode)) {

            // No tree code but a root code: serve from cache if possible. treeCode is switched to
            // the first child, while hasTreeCode stays false.
            try {
                TreeItem node = TreeItem.getOrLoad(rootCode);

                boolean hasChilds = !node.getConfig().isLeafNode();

                if (hasChilds) {

                    // Obtain the sub-node, indicating that the sub-tree has been loaded
                    if (CollectionUtils.isCollectionEmpty(node.copyChildCodes())) {
                        // None
                        Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'childs do not cached!!");
                        needReload = true;
                    } else {
                        Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'childs is cached!!");

                        // has notifyer, notify
                        // else return the firstNode
                        if (listener != null) {

                            // Read the first sub node
                            treeCode = node.getChildCode(0);

                            TreeItem firstNode = TreeItem.getOrLoad(treeCode);

                            dispatchResult(0, firstNode);

                            if (force) {
                                // dont need to send request
                                loadState = 2;
                            }
                        }
                    }
                } else {


                    if (listener != null) {

                        dispatchResult(0, node);

                        if (force) {
                            // dont need to send request
                            loadState = 2;
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());

                needReload = true;

            } catch (DaoException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());

                needReload = true;
            }

        } else   {

            if (!hasTreeCode && TextUtils.isEmpty(rootCode)) {
                // case 2, tree code is null, root code is null, return node null
                if (listener != null) {

                    // Neither code given: the listener gets index 0 with a null node, and no
                    // request is made.
                    dispatchResult(0, null);

                    if (force) {
                        // dont need to send the request
                        loadState = 2;
                    }
                }

            } else if (hasTreeCode) {

                // tree code is not null
                Logger.debugObjects(TAG, "tree code: " + this.treeCode + " is not empty!!");

                TreeItem node = null;

                try {
                    node = TreeItem.getOrLoad(this.treeCode);

                    boolean hasChilds = !node.getConfig().isLeafNode();

                    // A node with the action flag set, or with stored children, is served from
                    // cache.
                    if (!hasChilds || node.hasStoredChildren()) {

                            // No sub-level command, or the sub-nodes have been saved
                            Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'childs is cached!!");

                            if (listener != null) {

                                dispatchResult(0, node);

                                if (force) {
                                    // dont need to send request
                                    loadState = 2;
                                }
                            }

                    } else {

                        Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'childs do not cached!!");

                        needReload = true;
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    needReload = true;
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    needReload = true;
                }
            }
        }

        Logger.debugObjects(TAG, "cache: " + force + " " + needReload);

        // Only a forced load goes to the server, and only when the cache could not serve it.
        if (force && needReload) {
            // load all
            refresh();
        }
    }

    /**
     * Record the node title as a tag of its ancestor directly under the root
     */
    private void recordAllTag(TreeItem node) {

        // Get node name
        String tmpTitle = node.getConfig().getName();

        // Walks up from the node's parent to the first ancestor whose parent is ownTreeCode; the
        // node itself is never that ancestor. The walk ends at an empty parent code or at the
        // first load error.
        if (tmpTitle != null) {
            // Find the ancestor of this node whose parent is the root
            String parent = node.getParentCode();

            while (!TextUtils.isEmpty(parent)) {

                try {
                    TreeItem tmpNode = TreeItem.getOrLoad(parent);

                    if (ownTreeCode.equals(tmpNode.getParentCode())) {

                        // Get all tags, if not, create one
                        String oldTitle = PreferenceStore.getString(context, tmpNode.getTreeCode());

                        Logger.debugObjects(TAG, "saved all tag is:" + oldTitle);

                        if (oldTitle == null) {

                            oldTitle = tmpTitle;

                        } else {

                            // Append only if it does not already exist
                            if (!oldTitle.contains(tmpTitle)) {
                                // Titles are joined without a separator. Example: with "Milk"
                                // stored, title "Tea" makes "MilkTea", while "Mil" is not added
                                // because it is already a substring.
                                oldTitle = oldTitle + tmpTitle;
                            }
                        }

                        Logger.debugObjects(TAG, "updated all tag is:" + oldTitle);

                        // Save all tags
                        PreferenceStore.putString(context, tmpNode.getTreeCode(), oldTitle);


                        break;
                    }

                    parent = tmpNode.getParentCode();

                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    break;
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    break;
                }
            }
        }
    }


    /**
     * reloading page from the server
     */
    private void reloadTree() {

        // check the exist code ,notify ui firstly
        loadTree(false);

        // start load

        if (hasTreeCode) {
            // loadTree(false) above only pushes cached data to the listener: it leaves loadState
            // alone and cannot call refresh again. The root code is requested only while no tree
            // code is known.
            loader = new TreePageRequest(context, this.treeCode);
        } else {
            loader = new TreePageRequest(context, this.rootCode);
        }

        loader.setListener(this);
        loader.send(true);

        // let caller know it's loading
        loadState = 1;
    }


    /**
     * return the exist node
     */
    private TreeItem resolveCachedNode() {

        // Cached fallback used when the server returned no tree. Without a tree code it returns
        // the root code's first child, switching treeCode to it, or the root itself when its
        // action flag is set. It returns null when the root has no children or is not cached.
        if (!hasTreeCode) {
            // case 1 : has the group code

            if (!TextUtils.isEmpty(rootCode) && isCached(rootCode)) {

                TreeItem node = null;

                try {
                    node = TreeItem.getOrLoad(rootCode);

                    boolean hasChilds = !node.getConfig().isLeafNode();

                    if (hasChilds) {
                        // Obtain the sub-node, indicating that the sub-tree has been loaded
                        if (CollectionUtils.isCollectionEmpty(node.copyChildCodes())) {
                            // None
                            Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'has not childs!!");

                            // null
                            return null;
                        } else {
                            // If it exists, it returns the first one
                            Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'has childs!!");

                                // Read the first sub node
                                treeCode = node.getChildCode(0);
                            return TreeItem.getOrLoad(treeCode);
                        }
                    } else {
                        // No sub-nodes,
                        return node;
                    }

                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    // On a load error the root is returned anyway if it was loaded.
                    return node;
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    return node;
                }
            }

        } else  {

            // Case 2: Tree code exists, return it if it is cached
            if (isCached(treeCode)) {
                Logger.debugObjects(TAG, "tree code: " + this.treeCode + " is cached!!");

                // build the first node
                try {

                    TreeItem node = TreeItem.getOrLoad(treeCode);

                    boolean hasChilds = !node.getConfig().isLeafNode();
                    if (hasChilds) {
                        // The operation is a sub-level command
                        // Obtain the sub-node, indicating that the sub-tree has been loaded
                        if (CollectionUtils.isCollectionEmpty(node.copyChildCodes())) {
                            // None
                            Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'has not childs!!");

                        } else {

                            Logger.debugObjects(TAG, "tree code: " + this.treeCode + "'has childs!!");

                        }
                    } else {
                        Logger.debugObjects(TAG, "tree code: " + this.treeCode + " hasn't childs");
                    }

                    // With a tree code, the node is returned whether or not its children are
                    // cached; the checks above only log.
                    return node;


                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        return null;
    }


    /**
     * return the loading state
     * @return
     */
    public int getLoadState() {
        return loadState;
    }

    /**
     * set the event callback
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * force reload page data
     *
     * @param forceReload
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * check the given node had been cached?
     *
     * @return true if already cached else false
     */
    public boolean isCached(String itemCode) {
        // A new DAO is created on every call.
        return new ContentDao().hasTreecode(itemCode);
    }

    /**
     * start load
     */
    public void startLoad() {
        loadTree(true);
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * refresh
     */
    public void refresh() {
        // A tree whose code equals the root name is requested again only when forceReload is set;
        // any other code always reloads.
        boolean reload = forceReload || !TextUtils.equals(ResourceBase.getRootName(), treeCode);
        if (reload) {
            reloadTree();
        }
    }

    /**
     * clear event callback
     */
    public void clearListener() {
        listener = null;
    }

    @Override
    public void onProtocolResult(final int resultCode, final ResponseParser response, final String operator) {

        // The result is processed on the queue handler at background priority. The listener may
        // therefore be called from that thread here and from the main thread by NodeNotifier.
        UtilsThread.getQueueHandler().post(new Runnable() {

            @Override
            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // index passed to the listener
                setCurrentIndex(response.error);

                // Get the tree returned by the request
                ResourceTreeNode actionNode = loader.getTree();

                // With an update pending, the node is built from the returned config directly
                // instead of through getOrLoad, and no tags are recorded.
                boolean hasPendingTask = UpdateManager.getInstance(context).hasPendingTask();

                TreeItem node = null;

                if (actionNode == null) {

                    // use cached treecode
                    node = resolveCachedNode();

                } else {

                    try {

                        actionNode.parse();

                    Logger.timeTraceInMain();

                    // an update is pending, build the node from the returned config
                    if (hasPendingTask) {

                        Logger.timeTraceInMain();

                        node = new TreeItem(actionNode.getConfig(), context);

                        Logger.timeTraceInMain();

                    } else {

                        Logger.timeTraceInMain();

                        actionNode.save();

                        Logger.timeTraceInMain();

                        // The returned tree's title is used as the code to load.
                        node = TreeItem.getOrLoad(actionNode.getTreeCode());

                        if (node != null) {

                            Logger.timeTraceInMain();

                            // Record all tags recursively, for full-text search
                            recordAllTag(node);
                        }
                    }
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    } catch (DaoException e) {
                        Logger.timeTraceError(e);
                    }
                }

                /**
                 * Notify the UI tree[node] and device run state.
                 * When node is null, the UI layer will decide
                 */


                Logger.timeTraceInMain();

                // On failure the listener gets index 1 with a null node, and loadState returns to
                // 0 so a later forced load can start.
                if (node == null) {

                    // notify ui of the failure
                    if (listener != null) {
                        dispatchResult(1, null);
                    }

                    // set loaded failed
                    loadState = 0;

                } else {

                    // Success always reports index 0, whatever response.code set above.
                    currentIndex = 0;

                    if (hasTreeCode) {

                        // notify
                        if (listener!=null) {
                            dispatchResult(currentIndex, node);
                        }

                        // Loading success
                        loadState = 2;

                    } else {

                        // No tree code yet: the loader switches to the root's first child and from
                        // then on behaves as if it had been given that tree code. If that child
                        // cannot be loaded, the returned node itself is reported.
                        if (!CollectionUtils.isCollectionEmpty(node.copyChildCodes())) {

                            String treeCode= node.getChildCode(0);

                            try {
                                // Read the first sub node
                                node = TreeItem.getOrLoad(treeCode);

                                // Reset the new tree code
                                TreeLoader.this.treeCode = node.getTreeCode();

                                TreeLoader.this.hasTreeCode = true;

                                // notify
                                if (listener!=null) {

                                    dispatchResult(currentIndex, node);
                                }

                                loadState = 2;

                                return;

                            } catch (DaoException e) {
                                Logger.timeTraceError(e);
                            } catch (JSONException e) {
                                Logger.timeTraceError(e);
                            }
                        }

                        if (listener!=null) {
                            dispatchResult(currentIndex, node);
                        }

                        loadState = 2;
                    }
                }
            }
        });

    }

    /**
     *  Listen callback
     */
    public interface Listener {
        /**
         * res is 0 for a node from cache or a successful request, and 1 for a failed request. node
         * is null when nothing could be loaded.
         */
        public void onLoaded(int res, TreeItem node);

    }
}
