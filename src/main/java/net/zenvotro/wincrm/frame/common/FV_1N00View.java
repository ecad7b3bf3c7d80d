/*
 * Builds a vertical list with one row per child of the loaded resource node. Each row holds the
 * child's main image, a total-count text, a new-count badge and an optional sub image, and a
 * divider follows it. onLoaded (flag 0) creates image views keyed by child index and resource type
 * and starts loading their images at widths taken from the screen width. It then calls
 * buildOrgImageList, which lays out the rows on the UI thread and then requests order counts.
 * onImageLoaded matches finished bitmaps to views by their URL tag, OrderCountCallback writes
 * counts into rows by child index, and tapping a row runs NaviEngine for that child.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.M731OrderCountResponse;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONException;

public class FV_1N00View extends CitedImageBaseView {

    public static final String TAG = FV_1N00View.class.getSimpleName();

    private Context context;
    /**
     * Screen width in pixels, set in onCreate; row width, badge height, divider margin and image
     * request widths are all derived from it.
     */
    private int itemWidth;
    private LinearLayout container;
    /**
     * Child index to (res or ressub to image view); rebuilt in onLoaded and emptied in onPause.
     */
    private HashMap<Integer, HashMap<ResourceType, ResizeableImageView>> imageViews;
    /**
     * Child index to its row; row ids equal these indices, so both the click handler and
     * OrderCountCallback can map a row back to its child code.
     */
    private SparseArray<LinearLayout> rowLayouts = new SparseArray<LinearLayout>();


    /**
     * The tag stores the image URL, which onImageLoaded compares with each loaded URL to find
     * where a bitmap belongs.
     */
    private ResizeableImageView createImageView(String tag, TreeItem node, ResourceType type) {
        ResizeableImageView imageView = new ResizeableImageView(this.activity);
        imageView.setTag(tag);
        imageView.setObj(node);

        return imageView;
    }

    private void buildOrgImageList() {
        // Runs on the UI thread because it adds views; any rows from an earlier build are removed
        // first.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (container != null) {
                    container.removeAllViews();
                }
                if (rowLayouts != null && rowLayouts.size() > 0) {
                    rowLayouts.clear();
                }
                for (int i = 0; i < resource.getChildCount(); i++) {
                    final LinearLayout row = resolveResourceType();
                    // A child whose map is missing still gets a row, with a blank placeholder
                    // image.
                    HashMap<ResourceType, ResizeableImageView> viewsMap = imageViews.get(i);
                    if (viewsMap == null) {
                        viewsMap = new HashMap<ResourceType, ResizeableImageView>();
                    }

                    final ResizeableImageView mainView = viewsMap.get(ResourceType.res);
                    final ResizeableImageView badgeView = viewsMap.get(ResourceType.ressub);
                    // Child order inside a row is fixed: 0 is the main image or placeholder, 1 the
                    // title text, 2 the badge, 3 the sub image if any; OrderCountCallback reads
                    // positions 1 and 2 as the total and new counts.
                    row.addView(mainView != null ? mainView : new ResizeableImageView(activity), row.getChildCount());
                    row.addView(createTitleView(), row.getChildCount());
                    row.addView(createBadgeView(), row.getChildCount());
                    if (badgeView != null) {
                        row.addView(badgeView, row.getChildCount());
                    }
                    // The id is the child index, read back by the click handler to look up the
                    // child code.
                    row.setId(i);
                    rowLayouts.put(i, row);
                    container.addView(row, container.getChildCount());
                    // Every row is followed by a divider, including the last.
                    View div = createDivider();
                    container.addView(div, container.getChildCount());

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The child is looked up when the row is tapped; if loading it
                                // fails, the error is logged and no navigation happens.
                                final TreeItem item = TreeItem.getOrLoad(resource.getChildCode(row.getId()));
                                final NaviEngine engine = new NaviEngine(resource, item, activity);
                                engine.doAction();
                            } catch (DaoException ex) {
                                Logger.timeTraceError(ex);
                            } catch (JSONException e) {
                                Logger.timeTraceError(e);
                            }
                        }
                    });
                }

                // Counts are requested only after rowLayouts is filled, because the callback
                // writes into those rows.
                loadOrderCounts();
            }
        });

    }

    private LinearLayout resolveResourceType() {
        // Rows span itemWidth with a weight sum of 1, so each child's weight is a fraction of the
        // row: main 0.30625, title 0.56875, badge 0.05, sub 0.075, adding up to 1. At 640 px that
        // is 196, 364, 32 and 48 px before margins.
        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout l = new LinearLayout(context);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setBackgroundColor(activity.getResources().getColor(R.color.white));
        l.setWeightSum(1.0f);
        l.setLayoutParams(lm);

        return l;
    }

    private TextView createTitleView() {
        // Width 0 with a weight lets the row's weight sum set the width; the text size is in
        // scaled pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.black));
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        lp.weight = 0.56875f;
        lp.gravity = Gravity.LEFT;
        textView.setLayoutParams(lp);

        return textView;
    }


    private TextView createBadgeView() {
        // The badge height is 5% of itemWidth, for example 32 px at 640.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.round(itemWidth * 0.050f));
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.wincrm_bg_border_red);
        textView.setSingleLine(true);

        lp.weight = 0.05f;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        lp.rightMargin = 10;
        textView.setLayoutParams(lp);
        // Invisible rather than gone, so the badge keeps its space until a count arrives.
        textView.setVisibility(View.INVISIBLE);

        return textView;
    }

    private View createDivider() {
        View v = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        v.setBackgroundColor(context.getResources().getColor(R.color.line_color));
        // The divider is indented by 0.046875 of the width, for example 30 px at 640.
        lp.leftMargin = Math.round(itemWidth * 0.046875f);
        v.setLayoutParams(lp);

        return v;
    }

    private void loadOrderCounts() {
        String phoneNum = UserManager.getUserInfo(context).getPhoneNumber();
        // The phone number of the current user and a fixed 1 are passed; results arrive in
        // OrderCountCallback.
        MallApi.queryOrderCounts(context, phoneNum, 1, new OrderCountCallback());
    }

    @Override
    public void onStateChanged(int code) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onImageLoaded(int flag, String url, Bitmap bitmap) {
        super.onImageLoaded(flag, url, bitmap);
        // A failed load with no bitmap changes nothing.
        if (null == bitmap) {
            return;
        }

        if (imageViews == null) return;
        // Both the loaded URL and each view's tag are normalised through ApkInfoUtils.toKey before
        // comparing.
        String newImgUrl = ApkInfoUtils.toKey(url);


        for (Map.Entry<Integer, HashMap<ResourceType, ResizeableImageView>> imgMap : imageViews.entrySet()) {
            for (Map.Entry<ResourceType, ResizeableImageView> entry : imgMap.getValue().entrySet()) {
                String currentImgUrl, key;
                ResizeableImageView imageView = entry.getValue();
                currentImgUrl = imageView.getTag().toString();
                key = ApkInfoUtils.toKey(currentImgUrl);
                if (key.equals(newImgUrl)) {
                    imageView.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams lm = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    ResourceType resourceType = entry.getKey();
                    // Main images get weight 0.30625 and sub images 0.075, both with width 0 and
                    // height equal to the bitmap's height, matching the weights used to build the
                    // rows.
                    switch (resourceType) {
                        case res:
                            // A view not yet placed in a row has no layout params, so fresh ones
                            // are created.
                            if (null == lm)
                                lm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lm.width = 0;
                            lm.height = bitmap.getHeight();
                            lm.weight = 0.30625f;
                            break;
                        case ressub:
                            if (null == lm)
                                lm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lm.width = 0;
                            lm.height = bitmap.getHeight();
                            lm.weight = 0.075f;
                            lm.rightMargin = 0;
                            break;
                        default:
                            break;
                    }

                    imageView.setLayoutParams(lm);
                }

            }
        }
    }

    @Override
    public void onLoaded(int flag, TreeItem node) {
        super.onLoaded(flag, node);
        // Only flag 0 is handled; a null node or one without children leaves the view as it was.
        if (flag == 0) {
            if (node == null) {
                return;
            }
            this.resource = node;
            if (this.resource.copyChildCodes().isEmpty()) {
                return;
            }
            // This view is the loader's listener, so finished images come back through
            // onImageLoaded.
            imageLoader = new ImageLoader(activity);
            imageLoader.setListener(this);

            final ArrayList<String> srcImgUrls = new ArrayList<String>();
            final ArrayList<String> imgUrls = new ArrayList<String>();
            imageViews = new HashMap<Integer, HashMap<ResourceType, ResizeableImageView>>();
            // A failure while loading one child ends the loop; later children get no view map and
            // are built with placeholders.
            try {
                for (int i = 0; i < resource.getChildCount(); i++) {
                    final TreeItem t = TreeItem.getOrLoad(resource.getChildCode(i));
                    ResourceNode resourceNode = t.getConfig();
                    String url = resourceNode.getResUrl();
                    String subImgUrl = resourceNode.getResSubUrl();
                    HashMap<ResourceType, ResizeableImageView> viewsMap = new HashMap<ResourceType, ResizeableImageView>();
                    if (!TextUtils.isEmpty(url)) {
                        srcImgUrls.add(url);
                        ResizeableImageView mainImageView = createImageView(url, t, ResourceType.res);
                        viewsMap.put(ResourceType.res, mainImageView);
                    }
                    if (!TextUtils.isEmpty(subImgUrl)) {
                        imgUrls.add(subImgUrl);
                        ResizeableImageView mainImageView = createImageView(subImgUrl, t, ResourceType.ressub);
                        viewsMap.put(ResourceType.ressub, mainImageView);
                    }
                    imageViews.put(i, viewsMap);
                }
            } catch (DaoException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Images are requested at the width of their row slot and height 0, for example 196 px
            // for main and 48 px for sub images at 640; main and sub URLs are loaded in separate
            // calls.
            com.nostra13.universalimageloader.core.assist.ImageSize srcOptions = new com.nostra13.universalimageloader.core.assist.ImageSize(Math.round(itemWidth * 0.30625f), 0);
            com.nostra13.universalimageloader.core.assist.ImageSize cmdDisplayOptions = new com.nostra13.universalimageloader.core.assist.ImageSize(Math.round(itemWidth * 0.075f), 0);
            imageLoader.loadImages(srcImgUrls, srcOptions, null);
            imageLoader.loadImages(imgUrls, cmdDisplayOptions, null);
            // Rows are built right after loading starts; bitmaps that arrive later find their
            // views through imageViews.
            buildOrgImageList();
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Views and resources are created from the application context.
        context = activity.getApplicationContext();
        container = (LinearLayout) inflater.inflate(R.layout.component_item_cmmn_1n00_layout, null);

        itemWidth = ScreenUtils.getScreenWidth(this.activity);
    }

    @Override
    public void selectPage(int position) {
    }

    @Override
    public View getContentView() {
        return container;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Every image view is recycled and both maps are emptied; afterwards onImageLoaded and
        // OrderCountCallback find nothing to update until onLoaded runs again.
        if(this.imageViews != null) {
            for(Map.Entry<Integer, HashMap<ResourceType, ResizeableImageView>> e : this.imageViews.entrySet()) {
                Map<ResourceType, ResizeableImageView> map = e.getValue();
                for(Map.Entry<ResourceType, ResizeableImageView> e1 : map.entrySet()) {
                    recycleImage(e1.getValue());
                }
            }
            this.imageViews.clear();
        }
        rowLayouts.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (resourceCache != null) {
            // Counts are reloaded only when resourceCache exists, its load state equals 2 and
            // needsRefresh is false.
            if (resourceCache.getLoadState() == 2 && !needsRefresh) {
                loadOrderCounts();
            }
        }
    }

    /**
     * Both callbacks switch to a ForegroundTask before touching views.
     */
    class OrderCountCallback implements ResultCallback<List<M731OrderCountResponse>> {

        @Override
        public void onError(final int errCode, String errMessage, String response) {
            new ForegroundTask() {

                @Override
                public void onForeground() {
                    ToastHelper.showMessage(context, ErrorCodes.getErrorMessage(errCode));
                }

            }.start();
        }

        @Override
        public void onSuccess(final List<M731OrderCountResponse> responses, String rawResponse) {
            new ForegroundTask() {

                @Override
                public void onForeground() {
                    if (rowLayouts == null || rowLayouts.size() <= 0) return;
                    for (int i = 0; i < rowLayouts.size(); i++) {
                        // Rows are looked up by the same index they were stored under in
                        // buildOrgImageList.
                        LinearLayout layout = rowLayouts.get(i);
                        if (layout == null || layout.getChildCount() <= 0)
                            continue;
                        TextView totalNumView = (TextView) layout.getChildAt(1);
                        TextView newNumView = (TextView) layout.getChildAt(2);
                        try {
                            TreeItem item = TreeItem.getOrLoad(resource.getChildCode(i));
                            for (int j = 0; j < responses.size(); j++) {
                                // A response applies to this row when its orderStatus equals the
                                // child's sap code; if several match, the last one wins.
                                if (item.getConfig().getSapCode().equals(responses.get(j).orderStatus)) {

                                    String newCount = responses.get(j).newCount;
                                    String totalCount = responses.get(j).count;

                                    // 处理新增数据
                                    if (TextUtils.isEmpty(newCount) || "0".equals(newCount)) {// 没有新增数量
                                        newNumView.setVisibility(View.INVISIBLE);
                                    } else {
                                        String newNum;
                                        if (newCount.length() > 2) {
                                            newNum = context.getResources().getString(R.string.ellipsis);
                                        } else {
                                            newNum = newCount;
                                        }
                                        newNumView.setText(newNum);
                                        newNumView.setVisibility(View.VISIBLE);
                                    }

                                    // 处理总数数据
                                    if (TextUtils.isEmpty(totalCount) || "0".equals(totalCount)) {
                                        totalNumView.setVisibility(View.INVISIBLE);
                                    } else {
                                        totalNumView.setText(context.getString(R.string.format_order_num, totalCount));
                                        totalNumView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        } catch (DaoException ex) {
                            Logger.timeTraceError(ex);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }

                    }
                }

            }.start();
        }

    }
}
