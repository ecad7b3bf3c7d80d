/*
 * Base for pages that show the child images of one resource tree node. onCreate reads the tree
 * codes and the cache flag. onStop creates a TreeLoader and starts or refreshes the load. Its
 * onLoaded callback resolves the URL type, builds one ResizeableImageView per child (or a single
 * org-specific one in the medical and patient channels), and asks an ImageLoader for all URLs at
 * screen width. Subclasses lay out imageViews and handle onImageLoaded, matching bitmaps to views
 * by the key of each view's tag URL. onPause releases the loader and recycles and clears the
 * views.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * 
 * 
 * 摘要：图片组件完整图显示页面
 * 
 * 详细：图片组件完整图显示页面
 * 
 */
public abstract class CitedImageBaseView extends
        ResourceDownloadPage implements
        ImageLoader.LoadListener, TreeLoader.Listener {

    protected ImageLoader imageLoader;
    protected ItemSelectListener itemListener;
    protected TreeItem resource;
    protected TreeLoader resourceCache;
    /**
     * Built fresh in each successful onLoaded, null until then, and emptied by onPause. Each
     * view's tag is its image URL and its obj is the child TreeItem.
     */
    protected List<ResizeableImageView> imageViews;
    /**
     * Selects which child URL ResourcePaths returns; resolveResourceType sets it in onLoaded.
     */
    protected ResourceType resourceType;
    protected String treeCode;
    protected String parentTreeCode;
    /**
     * False when the "cache" argument is "1", in which case loads use refresh instead of
     * startLoad.
     */
    protected boolean cacheEnabled;
    /**
     * Recomputed on each onStop while the loader is in state 2.
     */
    protected boolean needsRefresh;

    /**
     * FV5000View calls it with the pager index each time a page is selected.
     */
    public interface ItemSelectListener {
        public void onItemSelected(int index);
    }

    /**
     * Shows the page at position; a layout with no pages may ignore the call.
     */
    public abstract void selectPage(int position);

    /**
     * The tag URL is what load callbacks match against, and i is the position passed to navigation
     * on click.
     */
    private ResizeableImageView createImageView(String url, TreeItem resource, int i) {
        ResizeableImageView imgView = new ResizeableImageView(activity);
        imgView.setTag(url);
        imgView.setObj(resource);
        imgView.setOnClickListener(new ImageClickListener(i, resource));
        return imgView;
    }

    private ArrayList<String> buildOrgImageList() {
        ArrayList<String> urls = new ArrayList<String>();
        String orgCode = null;
        String groupName = null;
        // The org code is read only when AppConfig.isRootConfigZero() is true; otherwise it stays
        // null and the default URL is used.
        if (AppConfig.isRootConfigZero()) {
            orgCode = Preferences.getString(AppContext.getContext(), "key_org_code");
            if (!TextUtils.isEmpty(orgCode)) {
                // Codes of 9 or more characters keep their first 6, so "123456789" becomes
                // "123456". Shorter codes lose every "$", so "12$34" becomes "1234".
                if (orgCode.length() >= 9) {
                    orgCode = orgCode.substring(0, 6);
                } else if (orgCode.contains("$")) {
                    orgCode = orgCode.replace("$", "");
                }
            }
        }

        // Only the first child gets a view and a URL here, at position 0.
        if (resource.getChildCount() > 0) {
            String childCode = resource.getChildCode(0);
            try {
                TreeItem child = TreeItem.getOrLoad(childCode);
                String picUrl = ResourcePaths.getUrlByType(child, resourceType);
                String fc = child.getConfig().getResDesc();
                if (!TextUtils.isEmpty(picUrl)
                        && !TextUtils.isEmpty(orgCode)
                        && !TextUtils.isEmpty(fc)) {
                    // Keeps the path up to and including the last "/" and swaps the file name.
                    // "a/b/x.png" with org code "123456", group name g and description d becomes
                    // "a/b/123456_g_d.png". With no "/" the result is just the new file name.
                    String begin = picUrl.substring(0,
                            picUrl.lastIndexOf("/") + 1);
                    groupName = activity.getString(R.string.group_name);
                    picUrl = begin + orgCode + "_"
                            + groupName + "_" + fc + ".png";
                    urls.add(picUrl);

                    imageViews.add(createImageView(picUrl, child, 0));
                } else {
                    // Without an org code, URL or description, the child's default URL is used
                    // unchanged.
                    urls.add(picUrl);

                    imageViews.add(createImageView(picUrl, child, 0));
                }

            } catch (DaoException e) {
                // A child that fails to load is logged and skipped, which leaves the list empty.
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        return urls;
    }

    private ResourceType resolveResourceType() {
        ResourceType type = null;
        ResourceFormat f = resource.getParam();
        ArrayList<FormatItem> items = f != null ? f.items : null;

        // 没有格式项时按单图处理
        if (items == null || items.size() == 0) {
            type = ResourceType.res;
        } else {
            for (int i = 0; i < items.size(); i++) {
                FormatItem item = items.get(i);
                String dataType = item.getType();
                String data = item.getData();
                if (dataType.equals("I")) {// 图片
                    if (data.equals("resurl")) {
                        // 资源图片
                        type = ResourceType.res;
                        break;
                    } else if (data.equals("ressuburl")) {
                        // 资源下子目录第一项
                        type = ResourceType.ressub;
                        break;
                    }
                }
            }
            // A non-empty format list with no image item of "resurl" or "ressuburl" yields notype.
            if (type == null) {
                type = ResourceType.notype;
            }
        }

        return type;
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onImageLoaded(int code, final String url,
            final Bitmap bitmap) {
        // Only the medical and patient channels continue, and only for codes other than 150;
        // everywhere else the base does nothing with the bitmap.
        if (150 == code || (!ChannelChecks.isMedicalChannel() && !ChannelChecks.isPatientChannel())) {
            return;
        }

        String begin = ApkInfoUtils.toKey(url);
        ResizeableImageView view = null;
        // Takes the first view whose tag key equals the loaded URL's key.
        for (ResizeableImageView imgView : imageViews) {
            if (begin.equals(ApkInfoUtils.toKey(imgView.getTag().toString()))) {
                view = imgView;
                break;
            }
        }

        // Acts only when that view's tag differs from its child's default URL, as with the
        // org-specific URL from buildOrgImageList. The tag is reset to the default URL and that
        // URL is requested. When the default image arrives the keys match, so this happens at most
        // once per view.
        if (view != null && !begin.equals(ApkInfoUtils.toKey(ResourcePaths.getUrlByType(
                (TreeItem) view.getObj(), resourceType)))) {
            int index = imageViews.indexOf(view);
            imageViews.remove(view);

            TreeItem child = (TreeItem) view.getObj();
            String picUrl = ResourcePaths.getUrlByType(child,
                    resourceType);
            view.setTag(picUrl);
            // Reinserting at the same index keeps list order, so the adapter's positions do not
            // shift.
            imageViews.add(index, view);
            com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(
                    ScreenUtils.getScreenWidth(activity), 0);
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(picUrl);
            imageLoader.loadImages(urls, imageSize, null);
        }
    }

    @Override
    public void onLoaded(final int error, TreeItem resource) {
        // A nonzero error or a null resource leaves the previous state untouched.
        if (error == 0
                &&
                resource != null) {
            this.resource = resource;
            ArrayList<String> codes = this.resource.copyChildCodes();
            // With no children the method returns before imageViews and imageLoader are replaced,
            // so subclasses may still find them null.
            if (codes.isEmpty()) {
                return;
            }

            resourceType = resolveResourceType();

            imageLoader = new ImageLoader(activity);
            imageLoader.setListener(this);
            ArrayList<String> urls = new ArrayList<String>();
            imageViews = new ArrayList<ResizeableImageView>();
            if (ChannelChecks.isMedicalChannel()
                    || ChannelChecks.isPatientChannel()) {
                urls.addAll(buildOrgImageList());
            } else {
                int count = this.resource.getChildCount();
                // A child that fails to load is skipped, so a view's list index and its click
                // position can differ. If child 1 fails, the views carry positions 0 and 2.
                for (int i = 0; i < count; i++) {
                    String childCode = this.resource.getChildCode(i);
                    try {
                        TreeItem child = TreeItem.getOrLoad(childCode);
                        String picUrl = ResourcePaths.getUrlByType(
                                child, resourceType);
                        urls.add(picUrl);

                        imageViews.add(createImageView(picUrl, child, i));
                    } catch (DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
            }

            com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils
                    .getScreenWidth(activity), 0);
            // All URLs are requested in one call, and each result comes back through
            // onImageLoaded.
            imageLoader.loadImages(urls, imageSize, null);

            // The flag passed to onFinished is true only in the cosmetics channel.
            if (listener != null) {
                if (ChannelChecks.isCosmeticsChannel()) {
                    listener.onFinished(true);
                } else {
                    listener.onFinished(false);
                }
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedState) {
        super.onCreate(activity, savedState);
        // savedState must not be null. "treecode" and "ptreecode" name the node to load and its
        // parent for the TreeLoader built in onStop.
        if (savedState.containsKey("treecode")) {
            treeCode = savedState.getString("treecode");
        }
        if (savedState.containsKey("ptreecode")) {
            parentTreeCode = savedState.getString("ptreecode");
        }

        String cache = getArguments().getString("cache");
        // Any value other than "1", including a missing one, leaves caching on.
        cacheEnabled = !"1".equals(cache);
    }

    /**
     * The bitmap is detached before it is recycled, so the view never draws a recycled bitmap.
     * Non-bitmap drawables and already recycled bitmaps are left alone.
     */
    protected void recycleImage(ResizeableImageView imgView) {
        Drawable drawable = imgView.getDrawable();
        imgView.setImageBitmap(null);
        if (drawable != null
                && (drawable instanceof BitmapDrawable)) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void setListener(ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onPause() {
        if (imageLoader != null) {
            imageLoader.release();
        }

        /* 回收图片，减轻内存消耗. */
        if (imageViews != null) {
            for (ResizeableImageView imgView : imageViews) {
                recycleImage(imgView);
            }

            // After clearing, bitmaps that arrive later match no view; a new list is built on the
            // next successful load.
            imageViews.clear();
        }
    }

    @Override
    public void onStop() {
        // The loader is created once and reused, and this class is its listener, so results arrive
        // in onLoaded.
        if (resourceCache == null) {
            resourceCache = new TreeLoader(
                    activity, treeCode, parentTreeCode);
            resourceCache.setListener(this);
        }

        // State 0 starts a load, and state 2 reloads only if needsRefresh is set; any other state
        // does nothing.
        int loadState = resourceCache.getLoadState();
        if (loadState == 0) {
            if (cacheEnabled) {
                resourceCache.startLoad();
            } else {
                resourceCache.refresh();
            }
        } else if (loadState == 2) {
            needsRefresh = false;
            if (resource == null) {
                needsRefresh = true;
            } else {
                ArrayList<String> codes = resource.copyChildCodes();
                if (codes != null && codes.size() > 0) {
                    TreeItem child;
                    for (String code : codes) {
                        try {
                            child = TreeItem.getOrLoad(code);
                            // A child needs a refresh if its parent code differs from this
                            // resource's tree code and its tree code does not end with the stored
                            // city code. The first such child stops the scan, and a null resource
                            // always refreshes.
                            if (!child.getParentCode().equals(
                                    resource.getTreeCode())
                                    &&
                                    !child.getTreeCode().endsWith(
                                            PreferenceStore.getCityCode())) {
                                needsRefresh = true;
                                break;
                            }
                        } catch (DaoException e) {
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                    }
                }
            }
            if (needsRefresh) {
                if (cacheEnabled) {
                    resourceCache.startLoad();
                } else {
                    resourceCache.refresh();
                }
            }
        }
    }

    @Override
    public void refresh() {

    }

    class ImageClickListener implements View.OnClickListener {

        private int position;
        private TreeItem resource;

        public ImageClickListener(int position, TreeItem resource) {
            this.position = position;
            this.resource = resource;
        }

        @Override
        public void onClick(View v) {
            // The navigation engine gets both the page's resource (the outer field) and the
            // clicked child, with the child's position passed as a string extra.
            NaviEngine engine = new NaviEngine(
                    CitedImageBaseView.this.resource,
                    resource, activity);
            engine.setExtraParams(String.valueOf(position));
            engine.doAction();
        }
    }
}
