/*
 * Shows the top-level product categories as a grid built in a TableLayout. onContentReady reads
 * the column count from the resource config (default 2) and derives the cell width and height from
 * the screen width, the spacing and a height factor, then requests the categories. A successful
 * reply builds rows of cells, pads a short last row with a spacer, and starts one image load whose
 * results are matched to image views through URL-derived keys kept in their tags. Tapping a cell
 * stores a product filter in TempData and opens the product list, ignoring taps that come within
 * 500 ms of the previous one. Back either broadcasts a switch to the first main tab or uses the
 * default behaviour.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Category;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.TempData;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.toast.ToastHelper;

/**
 * 一级目录
 */

public class FC_ML_120_Activity extends ResourceDownloaderBaseActivity implements ResultCallback<List<Category>> {
    private static final String TAG = FC_ML_120_Activity.class.getSimpleName();

    // 父布局
    private TableLayout tableLayout;

    // 列间距
    private int columnGap;

    // 行间距
    private int rowGap;

    // 左边距
    private int paddingLeft;

    // 上边距
    private int paddingTop;

    // 右边距
    private int paddingRight;

    // 下边距
    private int paddingBottom;

    // 列数
    private int columnCount;

    // 宽度
    private int itemWidth;

    // 高度
    private int itemHeight;

    /**
     * URLs queued for loading; the list is created only when there are categories to render.
     */
    private ArrayList<String> imageUrls;

    private ImageLoader imageLoader;

    /**
     * Image views waiting for a picture. renderItems rebuilds the list, and each tag holds the URL
     * key used for matching.
     */
    private List<ImageView> imageViews;

    /**
     * Reference to this activity, used to send the back-navigation broadcast.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_ml_120_layout);
        activity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);

        tableLayout = (TableLayout) findViewById(R.id.mall_fcml120_table);
        // Spacing values are read as pixel sizes. They feed the cell width in onContentReady and
        // the margins and paddings in renderItems.
        columnGap = getDimenPixels(R.dimen.mall_fcml120_cate_horline_width);
        rowGap = getDimenPixels(R.dimen.mall_fcml120_cate_verline_height);
        paddingLeft = getDimenPixels(R.dimen.mall_fcml120_paddingLeft);
        paddingTop = getDimenPixels(R.dimen.mall_fcml120_paddingTop);
        paddingRight = getDimenPixels(R.dimen.mall_fcml120_paddingRight);
        paddingBottom = getDimenPixels(R.dimen.mall_fcml120_paddingBottom);
    }

    private void addSpacer(TableRow row, int column, int span) {
        View spaceView = new View(this);
        spaceView.setBackgroundColor(getResources().getColor(R.color.mall_fcml120_item_bgcolor));
        // Creates one blank view spanning the missing cells: its width is itemWidth times span, it
        // starts at the given column, and it has the same top margin as a cell.
        TableRow.LayoutParams params = new TableRow.LayoutParams(itemWidth * span, itemHeight);
        params.column = column;
        params.span = span;
        params.setMargins(0, rowGap, 0, 0);
        spaceView.setLayoutParams(params);
        row.addView(spaceView);
    }

    private void addItem(TableRow row, Category category, boolean end) {
        // The view is inflated without a parent, so the root's layout params are normally absent
        // and new ones are created below; the else branch only adjusts existing ones.
        View itemView = layoutInflater.inflate(R.layout.wincrm_item_mall_fc_ml_120_layout, null);
        TableRow.LayoutParams params = (TableRow.LayoutParams) itemView.getLayoutParams();
        if (params == null) {
            params = new TableRow.LayoutParams(itemWidth, itemHeight);
        }
        else {
            params.width = itemWidth;
            params.height = itemHeight;
        }
        // Every cell gets rowGap above it. Only cells that do not end a row also get columnGap to
        // their right.
        if (end) {
            params.setMargins(0, rowGap, 0, 0);
        }
        else {
            params.setMargins(0, rowGap, columnGap, 0);
        }
        itemView.setLayoutParams(params);

        row.addView(itemView);

        TextView text = (TextView) itemView.findViewById(R.id.item_mall_fcml120_tv);
        text.setText(category.getCatName());

        itemView.setTag(category);
        itemView.setOnClickListener(itemClickListener);
        // Only categories with a picture URL register an image view; the tag is the URL's key,
        // which onImageLoaded compares against.
        if (!TextUtils.isEmpty(category.getPicUrl())) {
            ImageView image = (ImageView) itemView.findViewById(R.id.item_mall_fcml120_iv);
            image.setTag(ApkInfoUtils.toKey(category.getPicUrl()));

            imageUrls.add(category.getPicUrl());
            imageViews.add(image);

        }
    }

    private void renderItems(List<Category> categories) {
        // The table is cleared first, so a new reply replaces the whole grid. With null or empty
        // input the table stays empty and no load starts.
        tableLayout.removeAllViews();
        imageViews = new ArrayList<ImageView>();
        if (categories != null && !categories.isEmpty()) {
            imageUrls = new ArrayList<String>();
            int size = categories.size();
            // 总行数
            int rowCount = size / columnCount;
            // 不能整除，行数需要+1
            if (size % columnCount != 0) {
                rowCount += 1;
            }
            TableRow row = null;
            int rowIdx = 0;
            for (int i = 0; i < size; i++) {
                // A row starts at i = 0, columnCount, 2 * columnCount and so on. The first row
                // gets top padding, the last row bottom padding, and the rest only side padding;
                // with a single row only the first-row branch applies.
                if (i % columnCount == 0) {
                    rowIdx++;
                    row = new TableRow(this);
                    row.setBackgroundColor(getResources().getColor(R.color.mall_fcml120_linecolor));
                    if (rowIdx == 1) { // 第一行设置上边距
                        row.setPadding(paddingLeft, paddingTop, paddingRight, 0);
                    }
                    else if (rowIdx == rowCount) { // 最后一行设置下边距
                        row.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
                    }
                    else {
                        row.setPadding(paddingLeft, 0, paddingRight, 0);
                    }

                    tableLayout.addView(row);
                }

                // 添加分类
                addItem(row, categories.get(i), (i + 1) % columnCount == 0);

                if (i == size - 1) { // 最后一个元素
                    // 已有各行的格子总数
                    int firstCount = columnCount * (rowIdx);
                    // 最后一行未满时用空白补齐
                    if (firstCount > size) {
                        int sameRowIdx = i % columnCount + 1;
                        addSpacer(row, sameRowIdx, firstCount - size);
                    }
                }
            }
            if (!imageUrls.isEmpty()) {
                // A loader is created only when at least one URL was queued, and it requests
                // images at the cell size.
                imageLoader = new ImageLoader(FC_ML_120_Activity.this);
                imageLoader.setListener(imageLoadListener);
                imageLoader.loadImages(imageUrls, new ImageSize(itemWidth, itemHeight), null);
            }
        }
    }

    private ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int downloaderState) {
        }

        @Override
        public void onImageLoaded(int token, String uri, Bitmap bitmap) {

            // Failed loads and empty URIs are ignored. A bitmap goes to every image view whose tag
            // equals the URI's key, so cells sharing a picture all receive it.
            if (bitmap == null || TextUtils.isEmpty(uri)) {
                return;
            }

            String uriMd5 = ApkInfoUtils.toKey(uri);

            if (imageViews != null && uriMd5 != null) {
                for (ImageView imageView : imageViews) {
                    if (uriMd5.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        // Time of the previous tap. It is updated even when a tap is ignored, so a run of quick
        // taps keeps being dropped until a gap of more than 500 ms.
        private long lastClickTime;
        @Override
        public void onClick(View v) {

            long currentTime = System.currentTimeMillis();
            Category category = (Category) v.getTag();
            if (category != null && (currentTime - lastClickTime) > 500) {
                ProductFilter filter = new ProductFilter();
                filter.setKeyword(category.getCatCode());
                filter.setPageSize(0);
                filter.setPageNo(1);

                // The filter goes to MallProdListActivity through TempData under extra_prods_req
                // instead of the intent. It asks for page 1 with page size 0.
                TempData.put("extra_prods_req", filter);

                Intent intent = new Intent(FC_ML_120_Activity.this, MallProdListActivity.class);
                intent.putExtra("extra_mall_title", category.getCatName());
                NaviEngine.doJumpForward(FC_ML_120_Activity.this, intent);
            }
            lastClickTime = currentTime;
        }
    };

    private int getDimenPixels(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    @Override
    protected void onContentReady() {
        String value = currentResource.getConfig().getSpec();
        if (!TextUtils.isEmpty(value)) {
            try {
                columnCount = Integer.parseInt(value);
            }
            catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        // A parse failure or a value that is not positive falls back to 2 columns.
        if (columnCount <= 0) {
            columnCount = 2;
        }

        // Example: a 1080 px screen, 20 px side paddings and a 10 px gap in 2 columns give (1080 -
        // 40 - 10) / 2 = 515.
        itemWidth = (screenWidth - paddingLeft - paddingRight - (columnCount - 1) * columnGap) / columnCount;

        String factor = getString(R.string.mall_fcml120_item_height_as_width);
        // The height is the factor string times the width. With factor 1.0 and width 515,
        // Math.round(515.5) gives 516.
        itemHeight = (int) Math.round(Float.parseFloat(factor) * itemWidth + 0.5);
        // The categories come back through onSuccess or onError on this activity.
        MallApi.loadProductCategories(this, null, 1, this);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(final int code, final String msg, String response) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                // A message from the reply takes priority. Without one, code 70203 also clears the
                // grid before showing its mapped text, and any other code only shows its mapped
                // text.
                if (!TextUtils.isEmpty(msg)) {
                    ToastHelper.showMessage(FC_ML_120_Activity.this, msg);
                }
                else if (code == 70203) {
                    tableLayout.removeAllViews();
                    ToastHelper.showMessage(FC_ML_120_Activity.this, ErrorCodes.getErrorMessage(code));
                }
                else {
                    ToastHelper.showMessage(FC_ML_120_Activity.this, ErrorCodes.getErrorMessage(code));
                }
            }
        }.start();
    }

    @Override
    public void onSuccess(final List<Category> result, final String apk) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                renderItems(result);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // When hosted in the main tabs, back does not close this screen; it broadcasts
        // ACTION_SHOW_PAGE with page 0 instead.
        if (ChannelChecks.isHostedInMainTabs()) {
            // 通知主页切换到第一页
            Intent intent = new Intent();
            intent.setAction("net.zenvotro.action.ACTION_SHOW_PAGE");
            intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 0);
            activity.sendBroadcast(intent);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // imageLoader exists only if a render queued images, so it may still be null here.
        if (imageLoader != null) {
            imageLoader.clear();
            imageLoader.release();
        }
    }
}
