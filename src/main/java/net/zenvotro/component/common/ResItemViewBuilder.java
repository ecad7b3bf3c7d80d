/*
 * Builds and refills Android row views for the children of one TreeItem, laying out text and image
 * cells from the parent's ResourceFormat items, and shows a news icon on rows whose child is
 * flagged in MessageFlagCache. The constructor loads every child once, remembers those whose item
 * containsFc1120 and registers their flags, then subscribes to two MsgCenter events; release
 * unsubscribes. createItemView inflates a fresh row for position k and bindItemView refills an
 * existing one, and both record the row in viewCache under k. Message events walk that cache to
 * show or hide the icons of the remembered children. getItemWidth and getResourceType derive a
 * cell width and an image source type from the same format items.
 */
package net.zenvotro.component.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.R;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;

public class ResItemViewBuilder {

    public static final String TAG = ResItemViewBuilder.class.getSimpleName();
    /**
     * Tree codes of the children that carried the news marker when the constructor ran; the list
     * is filled only there and never changes afterwards, so children added later never get an
     * icon.
     */
    private ArrayList<String> newsResIds = new ArrayList<String>();

    protected TreeItem resource;
    private int totalWidth;
    /**
     * Maps a row position k to its last built or bound view; weak references keep the builder from
     * holding views alive, and entries whose view was collected are skipped.
     */
    protected SparseArray<WeakReference<View>> viewCache = new SparseArray<WeakReference<View>>();

    /**
     * Runs whatever thread MsgCenter delivers on; both handlers touch views, so they rely on that
     * delivery happening on the UI thread.
     */
    private MsgListener eventListener = new MsgListener() {
        @Override
        public void onMessage(Object sender, MsgType eventType, Object... args) {
            switch (eventType) {
                case NEW_MSG_COMMING:                   // 消息来了,刷一下消息图标
                    Logger.timeTraceInMain();
                    refreshNewsIcons();
                    break;
                case MSG_ACTIVITY_OPENED:
                    Logger.timeTraceInMain();
                    onActivityOpened();         // 移除消息图标
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The resource may be null, which leaves newsResIds empty; getResText, getItemWidth and
     * getResourceType still dereference it, so those require a non-null resource.
     */
    public ResItemViewBuilder(TreeItem res, int totalWidth) {

        if (res != null) {
            Logger.timeTraceInMain(res.getTreeCode());
        }

        resource = res;
        this.totalWidth = totalWidth;

        MsgCenter.addListenerForEvents(eventListener, MsgType.NEW_MSG_COMMING);
        MsgCenter.addListenerForEvents(eventListener, MsgType.MSG_ACTIVITY_OPENED);

        // 记住所有有红点的词条
        newsResIds.clear();
        if (resource != null) {
            int itemSize = resource.getChildCount();
            for (int i = 0; i < itemSize; ++i) {
                String resCode = resource.getChildCode(i);
                TreeItem child = null;
                // A child that fails to load is logged and skipped, so one bad child does not stop
                // the scan of the rest.
                try {
                    child = TreeItem.getOrLoad(resCode);

                    // Registering the flag here marks every flagged child as new in
                    // MessageFlagCache before any row is built, so the first createItemView
                    // already shows its icon.
                    if (child != null && child.containsFc1120()) {
                        MessageFlagCache.registerFlag(child.getTreeCode());
                        newsResIds.add(child.getTreeCode());
                    }
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        if (res != null) {
            Logger.timeTraceInMain(res.getTreeCode());
        }
    }

    /**
     * Climbs the parent chain recursively, nearest parent first, stopping below the root. Example:
     * C's parent is B, B's parent is A, A's parent is the root, so collectParentResIds("C") gives
     * [B, A]. On a load error the current level returns what it has, so the chain is cut short at
     * that point.
     */
    private ArrayList<String> collectParentResIds(String resCode) {
        Logger.timeTraceInMain(resCode);
        ArrayList<String> ret = new ArrayList<String>();

        try {
            TreeItem item = TreeItem.getOrLoad(resCode);
            // The root code itself is never added, so a child directly under the root yields an
            // empty list.
            if (!TextUtils.equals(item.getParentCode(), ResourceBase.getRootName())) {
                ret.add(item.getParentCode());
                ret.addAll(collectParentResIds(item.getParentCode()));
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (ContentDao.DaoException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        }
        Logger.timeTraceInMain(resCode);
        return ret;
    }

    /**
     * Changes at most one row: the loop stops at the first cached entry that matches resCode. A
     * row that is not in the cache or whose view was collected is left alone until it is bound
     * again.
     */
    private void updateNewsIcon(String resCode, boolean isNew) {
        Logger.timeTraceInMain();
        int viewCount = viewCache.size();
        for (int i = 0; i < viewCount; ++i) {
            View view = viewCache.valueAt(i).get();
            if (view == null) {
                continue;
            }

            // The match uses the cache's entry index i to look up a child code of the resource,
            // not the key stored with put.
            if (resource != null && TextUtils.equals(resource.getChildCode(i), resCode)) {
                View newsIcon = view.findViewById(R.id.news_icon);
                Logger.timeTraceInMain(resCode, i + "", isNew ? "show" : "hide");
                if (newsIcon != null) {
                    newsIcon.setVisibility(isNew ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
        Logger.timeTraceInMain();
    }

    /**
     * All entries in newsResIds are children of the same resource, so the ancestors of the first
     * one are the ancestors of all of them; flagging those lets rows higher up the tree show their
     * own icons.
     */
    private void refreshNewsIcons() {
        Logger.timeTraceInMain();

        // 先把上级词条改成有红点, 下面的循环里再刷直接子词条
        if (newsResIds.size() > 0) {
            for (String resCode : collectParentResIds(newsResIds.get(0))) {
                MessageFlagCache.registerFlag(resCode);
            }
        }

        for (String resCode : newsResIds) {
            updateNewsIcon(resCode, MessageFlagCache.isFlagged(resCode));
        }
        Logger.timeTraceInMain();
    }

    /**
     * Returns null for any para2Field outside the listed codes, when the resource has no format
     * items, or when any format item lacks a type or data. Only a row that is actually returned is
     * stored in viewCache.
     */
    public View createItemView(Context c, String para2Field, LayoutInflater inflater, int k,
                               Bitmap image) {

        View view = null;
        if (para2Field.equals("FV_1000")
                || para2Field.equals("FV_5000")
                || para2Field.equals("FV_1002")
                || para2Field.equals("FV_1003")
                || para2Field.equals("FV_1X03")
                || para2Field.equals("FV_1W00")
                || para2Field.equals("FV_1005")
                || para2Field.equals("FV_1007")) {

            Logger.timeTraceInMain();

            // 获取字段映射关系
            ArrayList<FormatItem> fieldRelation = null;

            ResourceFormat selector = null;
            if (resource != null) {
                selector = resource.getParam();
            }

            if (selector != null) {
                fieldRelation = selector.items;
            }

            // Without format items no layout is inflated and view stays null.
            Logger.timeTraceInMain();
            // 根据字段的映射关系加载数据
            if (fieldRelation != null) {

                Logger.timeTraceInMain();
                view = inflater.inflate(R.layout.component_item_cmmn_1000_layout, null);

                Logger.timeTraceInMain();
                boolean isViewUsable = false;
                LinearLayout adjustableView = (LinearLayout) view.findViewById(R.id.container);

                Logger.timeTraceInMain();
                for (int i = 0; i < fieldRelation.size(); i++) {
                    Logger.timeTraceInMain();
                    FormatItem item = fieldRelation.get(i);

                    String type = item.getType();
                    String data = item.getData();

                    // An incomplete format item drops the whole row, including cells already added
                    // for earlier items.
                    if (type == null || data == null) {
                        return null;
                    }

                    // Each text cell gets its string from getResText, so the data value must be
                    // one of the codes that method knows, or the cell shows no text.
                    if (type.equals("T")) {
                        isViewUsable = true;
                        Logger.timeTraceInMain();

                        LinearLayout list = adjustableView;
                        list.setGravity(Gravity.START);
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        TextView text = new TextView(c);
                        text.setText(getResText(data, k));
                        text.setTextColor(c.getResources().getColor(R.color.black));
                        text.setTextSize(20);
                        text.setPadding(20, 20, 20, 20);
                        text.setGravity(Gravity.CENTER_VERTICAL);
                        list.addView(text, itemParams);
                        Logger.timeTraceInMain();
                    }
                    if (type.equals("I")) {
                        Logger.timeTraceInMain();

                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        ImageView imageView = new ImageView(c);
                        Logger.timeTraceInMain();

                        // The tag lets later code find this image view by the child's tree code.
                        imageView.setTag(resource.getChildCode(k));

                        Logger.timeTraceInMain();

                        if (image != null) {
                            imageView.setImageBitmap(image);

                            // The height keeps the bitmap's aspect ratio at totalWidth;
                            // multiplying before dividing limits integer truncation. Example:
                            // totalWidth 300 and a 400×200 bitmap give 300*200/400 = 150.
                            itemParams.weight = totalWidth;
                            itemParams.height = totalWidth * image.getHeight() / image.getWidth();
                            isViewUsable = true;
                        }
                        adjustableView.addView(imageView, itemParams);

                        Logger.timeTraceInMain();
                    }
                }

                // 处理消息图标
                if (isViewUsable && resource != null && resource.getChildCode(k) != null) {
                    Logger.timeTraceInMain();
                    // The icon is shown only for rows that got a text cell or a bitmap, and only
                    // for children remembered as flagged; every other row keeps the layout's
                    // default icon visibility.
                    String resCode = resource.getChildCode(k);
                    if (newsResIds.contains(resCode)) {
                        boolean isNew = MessageFlagCache.isFlagged(resCode);

                        Logger.timeTraceInMain(resCode, k + "", isNew ? "show" : "hide");

                        View newsIcon = view.findViewById(R.id.news_icon);
                        if (newsIcon != null) {
                            newsIcon.setVisibility(isNew ? View.VISIBLE : View.GONE);
                        }
                    }
                    Logger.timeTraceInMain();
                }

                // Storing the row under k is what lets later message events reach it through
                // updateNewsIcon.
                viewCache.put(k, new WeakReference<View>(view));

                Logger.timeTraceInMain(k + "");
            }
        } else {
            Logger.timeTraceInMain();
        }
        return view;
    }

    /**
     * Maps resname, resdesc and guide to the matching config field of child k; any other code, or
     * a load error, yields null. code must not be null.
     */
    public String getResText(String code, int k) {
        Logger.timeTraceInMain();
        TreeItem item = null;
        String text = null;
        String resCode = resource.getChildCode(k);
        try {
            item = TreeItem.getOrLoad(resCode);
            if (code.equals("resname")) {
                text = item.getConfig().getName();
            } else if (code.equals("resdesc")) {
                text = item.getConfig().getDesc();
            } else if (code.equals("guide")) {
                text = item.getConfig().getGuide();
            }
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        Logger.timeTraceInMain();
        return text;
    }

    protected void onActivityOpened() {
        //  把所有红点都隐藏起来
        Logger.timeTraceInMain();
        for (String resCode : newsResIds) {
            updateNewsIcon(resCode, false);
        }
        Logger.timeTraceInMain();
    }

    /**
     * Refills a row built by createItemView, pairing container child i with format item i, so the
     * container's children must match the format items in number and order. It does not check
     * para2Field.
     */
    public void bindItemView(View view, ResourceListAdapter resourceListAdapter, int k,
                             Bitmap image) {
        Logger.timeTraceInMain(k + "");
        LinearLayout adjustableView = (LinearLayout) view.findViewById(R.id.container);
        Logger.timeTraceInMain(k + "");

        // 获取字段映射关系
        ArrayList<FormatItem> fieldRelation = null;
        ResourceFormat selector = null;
        if (resource != null) {
            selector = resource.getParam();
        }
        if (selector != null) {
            fieldRelation = selector.items;
        }

        Logger.timeTraceInMain();
        // 根据字段的映射关系加载数据
        if (fieldRelation == null) {
            Logger.timeTraceArgs(TAG, "do not config para field!!! error!!!");
        } else {
            boolean isViewUsable = false;

            LinearLayout list = adjustableView;
            for (int i = 0; i < list.getChildCount(); i++) {
                Logger.timeTraceInMain();
                View v = list.getChildAt(i);
                // Relies on the container holding no more children than there are format items.
                FormatItem item = fieldRelation.get(i);
                String type = item.getType();
                String data = item.getData();
                // A text item casts its cell without a type check, so position i must hold a
                // TextView.
                if (type.equals("T")) {
                    ((TextView) v).setText(getResText(data, k));
                    isViewUsable = true;
                }
                if (type.equals("I") && v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    Logger.timeTraceInMain();

                    if (image != null) {
                        Logger.timeTraceInMain();

                        imageView.setImageBitmap(image);
                        // Removing and reinserting at the same index keeps the cell order intact,
                        // so the loop index stays aligned with the format items while the new size
                        // applies.
                        list.removeViewAt(i);

                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        itemParams.weight = totalWidth;
                        itemParams.height = totalWidth * image.getHeight() / image.getWidth();
                        list.addView(imageView, i, itemParams);
                        isViewUsable = true;
                    } else {
                        Logger.timeTraceInMain();
                        // Clearing the bitmap keeps a reused row from showing the previous child's
                        // image.
                        imageView.setImageBitmap(null);
                    }
                }
            }
            // Hiding the icon first resets a reused row, so it only shows again below if this
            // child is flagged.
            View newsIcon = view.findViewById(R.id.news_icon);
            if (newsIcon != null) {
                newsIcon.setVisibility(View.GONE);
            }

            // 处理消息图标
            if (isViewUsable && resource != null && resource.getChildCode(k) != null) {
                String resCode = resource.getChildCode(k);
                if (newsResIds.contains(resCode)) {
                    boolean isNew = MessageFlagCache.isFlagged(resCode);

                    Logger.timeTraceInMain(resCode, k + "", isNew ? "show" : "hide");

                    if (newsIcon != null) {
                        newsIcon.setVisibility(isNew ? View.VISIBLE : View.GONE);
                    }
                }
            }

            Logger.timeTraceInMain(k + "");
            // The row is cached under k only when format items exist.
            viewCache.put(k, new WeakReference<View>(view));
        }
    }

    /**
     * Splits totalWidth evenly across the format items with integer division, for example 300
     * across 7 items gives 42. With no items the whole width is used.
     */
    public int getItemWidth() {
        Logger.timeTraceInMain();
        // 获取字段映射关系
        ArrayList<FormatItem> fieldRelation = null;
        ResourceFormat selector = resource.getParam();
        if (selector != null) {
            fieldRelation = selector.items;
        }

        Logger.timeTraceInMain();
        int itemWidth;
        if (fieldRelation == null
                || fieldRelation.size() == 0) {
            itemWidth = totalWidth;
        } else {
            Logger.timeTraceInMain();
            itemWidth = totalWidth / fieldRelation.size();
        }
        return itemWidth;
    }

    /**
     * Picks the image source type from the first image item whose data is resurl or ressuburl.
     * With no format items it returns res, and with items but no such match it returns notype.
     */
    public ResourceType getResourceType() {
        Logger.timeTraceInMain();
        ResourceType rs;
        // 获取字段映射关系
        ArrayList<FormatItem> fieldRelation = null;
        ResourceFormat selector = resource.getParam();
        if (selector != null) {
            fieldRelation = selector.items;
        }

        Logger.timeTraceInMain();
        if (fieldRelation == null || fieldRelation.size() == 0) {
            rs = ResourceType.res;
            Logger.timeTraceInMain();
        } else {
            // Image items with any other data are passed over and the search goes on; non-image
            // items are ignored.
            for (int i = 0; i < fieldRelation.size(); i++) {
                FormatItem item = fieldRelation.get(i);
                String type = item.getType();
                String data = item.getData();
                // 获取本地编号
                if (type.equals("I")) {
                    // 根据目标文件类型作不同处理
                    if (data.equals("resurl")) {
                        rs = ResourceType.res;
                        return rs;
                    } else if (data.equals("ressuburl")) {
                        rs = ResourceType.ressub;
                        return rs;
                    }
                }
            }
            rs = ResourceType.notype;
            Logger.timeTraceInMain();
        }
        return rs;
    }

    /**
     * Call this once the builder is no longer used, since the constructor registered eventListener
     * with MsgCenter for two event types.
     */
    public void release() {
        MsgCenter.removeListener(eventListener);
        tagCache.clear();
    }

    private SparseArray<Object> tagCache = new SparseArray<Object>();
}
