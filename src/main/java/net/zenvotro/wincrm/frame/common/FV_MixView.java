/*
 * Lays out the page's children as image tiles in rows described by the page format. Each format
 * item gives a row width as a fraction of the screen width, a maximum tile count and the kind of
 * image URL to use, and the rows take children in order. Each row gets its own ImageLoader, whose
 * callback finds a tile by its URL-key tag and fills in the bitmap. Children coded message or
 * article are collected afterwards; a notification for their type switches their tile to the sub
 * URL image, and clicking the tile restores it. onPause clears and releases the loaders and
 * unregisters the notification listener.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ImageLoader.LoadListener;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.membermgr.ba.receiver.MsgBoxReceiver;

import org.json.JSONException;

public class FV_MixView extends ResourcePageBase {

    private static final String TAG = FV_MixView.class.getSimpleName();

    private ResourceType setResourceType(FormatItem item) {
        String type = item.getType();
        String attribute = item.getData();

        ResourceType resourceType = ResourceType.notype;
        if (type.equals("I")) {
            if (attribute.equals("resurl"))
                resourceType = ResourceType.res;
            if (attribute.equals("ressuburl"))
                resourceType = ResourceType.ressub;
        }
        return resourceType;
    }

    /**
     * One loader per row that had at least one URL, kept so onPause can clear and release them.
     */
    private List<ImageLoader> imageLoaders;

    /**
     * Adds one loading tile to the container for each child from start up to but not including
     * end. Each tile is tagged with the key of its image URL so imageCallback and the message
     * handling can find it. All URLs of the row go to a single loader at width imageWidth and
     * height 0. A child that fails to load is logged and gets no tile.
     */
    private void loadImages(int start, int end, LinearLayout container, final int imageWidth,
            ResourceType resourceType) {
        ArrayList<String> images = new ArrayList<String>();
        for (int i = start; i < end; i++) {
            try {
                final TreeItem item = TreeItem.getOrLoad(pageItem
                        .getChildCode(i));
                View linear = this.inflater.inflate(
                        R.layout.component_wgt_widget_loading_image_layout, null);
                final String imgUrl = ResourcePaths.getUrlByType(item, resourceType);
                images.add(imgUrl);
                linear.setTag(ApkInfoUtils.toKey(imgUrl));
                linear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openItem(item, imgUrl);
                        NaviEngine naviEngine;
                        // A click first restores the tile's message image through openItem and
                        // then navigates. For tab, group or nested host channels, the navigation
                        // gets the host's parent activity instead of the host itself.
                        if (ChannelChecks.isTabHostChannel() || ChannelChecks.isGroupHostChannel()
                                || ChannelChecks.isNestedHostChannel()) {
                            naviEngine = new NaviEngine(null, item, hostActivity.getParent());
                        } else {
                            naviEngine = new NaviEngine(null, item, hostActivity);
                        }
                        naviEngine.doAction();
                    }
                });
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(linear, container.getChildCount(), params);
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        // A row that produced no URLs starts no loader.
        if (!images.isEmpty()) {
            ImageLoader loader = new ImageLoader(hostActivity);
            loader.setListener(imageCallback);
            loader.loadImages(images, new com.nostra13.universalimageloader.core.assist.ImageSize(imageWidth, 0), null);
            imageLoaders.add(loader);
        }
    }

    private View rootView;

    private LinearLayout contentLayout;

    private LoadListener imageCallback = new LoadListener() {

        @Override
        public void onStateChanged(int status) {

        }

        @Override
        public void onImageLoaded(int status, String imageUrl, Bitmap loadedBitmap) {
            // Tiles are matched by tag, so an image whose tile no longer exists is ignored. A null
            // bitmap leaves the progress indicator showing, and the image view is resized to the
            // bitmap's own size.
            View child = rootView.findViewWithTag(ApkInfoUtils.toKey(imageUrl));
            if (child != null) {
                if (loadedBitmap != null) {
                    ResizeableImageView imageView = (ResizeableImageView) child.findViewById(R.id.load_image);
                    imageView.setImageBitmap(loadedBitmap);
                    imageView.resize(loadedBitmap.getWidth(), loadedBitmap.getHeight());
                    child.findViewById(R.id.load_progress).setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Called on a notification. It sets MsgBoxReceiver.enabled to false and shows the node's sub
     * URL image in the tile whose tag matches the key of the node's res URL.
     */
    private void openMessage(ResourceNode item) {
        View child = rootView.findViewWithTag(ApkInfoUtils.toKey(item.getResUrl()));
        if (child != null) {
            MsgBoxReceiver.enabled = false;
            ResizeableImageView imageView = (ResizeableImageView) child.findViewById(R.id.load_image);
            ArticleImageLoader.displayImageWithFallback(item.getResSubUrl(), imageView.getImageView(), 0, 0);
        }
    }

    private void openItem(TreeItem item, String imageUrl) {
        // Applies only to children coded message or article, ignoring case, and only once
        // collectMessages has found at least one such child. It sets MsgBoxReceiver.enabled back
        // to true and shows the tile's own image URL again, undoing openMessage.
        if (item != null && messages.size() > 0 && !TextUtils.isEmpty(item.getConfig().getSapCode())
                && (item.getConfig().getSapCode().equalsIgnoreCase("message")
                || item.getConfig().getSapCode().equalsIgnoreCase("article"))) {
            View child = rootView.findViewWithTag(ApkInfoUtils.toKey(imageUrl));
            if (child != null) {
                {
                    MsgBoxReceiver.enabled = true;
                    ResizeableImageView imageView = (ResizeableImageView) child.findViewById(R.id.load_image);
                    ArticleImageLoader.displayImageWithFallback(imageUrl, imageView.getImageView(), 0, 0);
                }
            }
        }
    }

    /**
     * Builds an empty vertical row; onViewReady gives the row its width through layout params.
     */
    private LinearLayout createRow(int id) {
        LinearLayout child = new LinearLayout(hostActivity);
        child.setOrientation(LinearLayout.VERTICAL);
        return child;
    }

    /**
     * Filled by collectMessages with message and article nodes. Each node is added only once, using
     * contains.
     */
    private List<ResourceNode> messages;

    /**
     * Scans every child for a config coded message or article, ignoring case, and adds the new
     * ones. The list is never cleared here, so repeated calls from onViewReady keep earlier
     * entries. Listeners for both notification types are registered only when the list is not
     * empty.
     */
    private void collectMessages() {
        if (messages == null) {
            messages = new ArrayList<ResourceNode>();
        }
        if (pageItem != null) {
            int count = pageItem.getChildCount();
            for (int k = 0; k < count; k++) {
                ResourceNode resourceNode = null;
                try {
                    TreeItem item = TreeItem.getOrLoad(pageItem
                            .getChildCode(k));
                    resourceNode = item.getConfig();
                } catch (DaoException e) {
                    Logger.timeTraceError(e);
                    resourceNode = null;
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                    resourceNode = null;
                }

                if (resourceNode != null && !TextUtils.isEmpty(resourceNode.getSapCode()) &&
                        (resourceNode.getSapCode().equalsIgnoreCase("message")
                                || resourceNode.getSapCode().equalsIgnoreCase("article"))
                        && (!messages.contains(resourceNode))) {
                    messages.add(resourceNode);
                }
            }
            if (messages.size() > 0) {
                MsgCenter.addListener(MsgType.MSG_BOX_NOTIFY, messageListener);
                MsgCenter.addListener(MsgType.NEW_ARTICLE, messageListener);
            }
        }
    }

    private MsgListener messageListener = new MsgListener() {
        @Override
        public void onMessage(Object sender, final MsgType type, final Object... args) {
            // Posts the work to the main handler because it changes views. It acts only when the
            // first argument is Boolean true; a missing or non-Boolean argument ends in the catch
            // and is logged. Box notifications refresh nodes coded exactly message, and new
            // article notifications refresh those coded exactly article.
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ((Boolean) args[0]) {
                            for (ResourceNode item : messages) {
                                if (type == MsgType.MSG_BOX_NOTIFY && "message".equals(item.getSapCode())) {
                                    openMessage(item);
                                }
                                if (type == MsgType.NEW_ARTICLE && "article".equals(item.getSapCode())) {
                                    openMessage(item);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.timeTraceError(e);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
        super.onCreate(hostActivity, savedInstanceState);
        rootView = this.inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_mix_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.acvt_fv_min_content);

        imageLoaders = new ArrayList<ImageLoader>();
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears and releases every row loader, and removes the notification listener when
        // collectMessages found nodes to register it for.
        if (!imageLoaders.isEmpty()) {
            for (ImageLoader item : imageLoaders) {
                item.clear();
                item.release();
            }
        }
        if (messages != null && messages.size() > 0) {
            MsgCenter.removeListener(messageListener);
        }
    }

    @Override
    protected void onViewReady() {
        // Each format item becomes one row. Rows from an earlier call are removed first.
        contentLayout.removeAllViews();
        // For example, take a 1080 pixel screen, format items with width 0.5 and max 2 and with
        // width 1 and max 3, and four children. Row one is round(540 + 0.5) = 541 wide and holds
        // children 0 and 1. Row two is round(1080 + 0.5) = 1081 wide and holds children 2 and 3,
        // with end clamped from 5 to 4.
        ArrayList<FormatItem> items = pageItem.getFormat().items;
        if (items != null && !items.isEmpty()) {
            try {
                int currentIndex = 0;
                for (FormatItem formatItem : items) {
                    String widthString = formatItem.getValue("width");
                    int width = 0;
                    // Without a width, the row gets width 0 and its tiles are loaded at width 0.
                    if (!TextUtils.isEmpty(widthString)) {
                        width = (int) Math.round(Float.parseFloat(widthString) * screenWidth + 0.5);
                    }
                    LinearLayout child = createRow(width);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    contentLayout.addView(child, contentLayout.getChildCount(), params);

                    String maxString = formatItem.getValue("max");
                    int max = 0;
                    if (!TextUtils.isEmpty(maxString)) {
                        // Without a max, end equals currentIndex and the row gets no children.
                        max = Integer.parseInt(maxString);
                    } else {
                        max = 0;
                    }
                    int end = currentIndex + max;
                    if (end > pageItem.getChildCount()) {
                        end = pageItem.getChildCount();
                    }
                    loadImages(currentIndex, end, child, width, setResourceType(formatItem));
                    currentIndex = end;
                }
                // Runs after all rows exist, because openItem and openMessage look tiles up by
                // tag.
                collectMessages();
            } catch (Exception e) {
                // Reached by any exception while building the rows, such as a width or max that is
                // not a number. Later rows are skipped, and dismissLoading below still runs.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        dismissLoading();
    }
}
