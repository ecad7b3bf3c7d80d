/*
 * Shows a page's child resources as a grid of image tiles with optional captions, and opens the
 * tapped child through the navigation engine. onCreate inflates the layout and fixes the grid's
 * padding and spacing. onViewReady then reads the column count from the page's format, derives a
 * square tile size from the screen width and fills the adapter, which it builds only once. The
 * adapter inflates one view per position and caches its holder in a SparseArray, together with the
 * resource code of the image it requested. When a bitmap arrives, onBitmapLoaded matches it to
 * cached holders by file name on the UI thread. onPause and onViewReady empty that cache, so item
 * views are rebuilt afterwards.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.FullExpansionGridView;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_2000_GridFVView extends ResourcePageBase {

    private static final String TAG = FV_2000_GridFVView.class.getSimpleName();

    private ProductAdapter adapter;

    private FullExpansionGridView gridView;

    /**
     * The default of 2 columns is kept when the format has no "max" value, or when that value is
     * empty or fails to parse.
     */
    private int columnCount = 2;

    /**
     * Page format stored by readColumnCount. When it stays null, every tile shows an image and a
     * single-line caption; otherwise the format's items decide which of the two are shown.
     */
    private ResourceFormat resourceInfo = null;

    /**
     * Edge of a square tile in pixels, computed in onViewReady and applied to every image in
     * getView.
     */
    private int itemSize = 0;
    /**
     * Raw pixel values set in onCreate; onViewReady subtracts them from the screen width when it
     * sizes the tiles.
     */
    private int paddingPx = 0;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    //缓存控件
    private SparseArray<ProductViewHolder> viewHolders = new SparseArray<ProductViewHolder>();

    private View rootView;

    /**
     * Stores the page format in resourceInfo for getView, then scans its items, stopping at the
     * first one of type I, and reads "max" from the item the scan stops on. A missing format, or
     * an empty or unparseable value, leaves columnCount unchanged; a parse error is only logged.
     */
    private void readColumnCount() {
        Logger.timeTraceInMain();

        resourceInfo = this.pageItem.getParam();

        if (resourceInfo != null) {

            FormatItem item = null;

            int cnt = resourceInfo.items.size();
            for (int i = 0; i < cnt; i++) {

                item = resourceInfo.items.get(i);

                if ("I".equals(item.getType())) {
                    break;
                }
            }

            // Stays null only when the format has no items.
            if (item != null) {

                String val = item.getValue("max");

                if (!TextUtils.isEmpty(val)) {

                    try {

                        // For example, "3" gives three columns.
                        this.columnCount = Integer.parseInt(val);

                    } catch (Exception e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter and the click handler only on the first call; later calls keep the
     * existing adapter, which onViewReady then refills. The column count must already be read,
     * because setNumColumns uses it here.
     */
    private synchronized void initAdapter() {
        Logger.timeTraceInMain();

        if (adapter == null) {
            adapter = new ProductAdapter(this.pageItem,
                    getImageLoader(), getResourceType());

            gridView.setNumColumns(columnCount);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Loads the tapped child by its code and hands it to NaviEngine. With the
                    // score check enabled, navigation is refused when the child's price exceeds
                    // the stored "root_score" value.
                    if (hostActivity != null) {
                        try {
                            TreeItem treeItem = TreeItem.getOrLoad(pageItem
                                    .getChildCode(position));

                            if (ChannelChecks.isScoreCheckEnabled()) {
                                String treeCode = treeItem.getTreeCode();

                                float score = treeItem.getConfig().getPrice();

                                // The stored int is turned into a string and parsed back as a
                                // float for the comparison. For example, a price of 50 against a
                                // stored 30 shows the low-points dialog and returns.
                                String value = PreferenceStore.getInt(hostActivity, "root_score")
                                                + "";
                                // 如果当前积分不够，弹出提示
                                if (!TextUtils.isEmpty(value)
                                        && score > (Float.parseFloat(value))) {
                                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                                    options.message =
                                            hostActivity.getString(R.string.meber_point_little);
                                    DialogFactory.createOneButtonDialog(hostActivity, options);
                                    return;
                                }

                                NaviEngine engine = new NaviEngine(pageItem, treeItem,
                                        hostActivity);
                                // The extras pass the price, tree code, config mix, description
                                // and title on to the action.
                                Bundle extras = new Bundle();

                                extras.putFloat("score", score);
                                extras.putString("treecode", treeCode);
                                extras.putString("extra_params", treeItem.getConfig()
                                        .getMix());
                                extras.putString("resdesc", treeItem.getConfig().getResDesc());
                                extras.putString("title", treeItem.getTitle().getText());
                                engine.doAction(extras);
                            } else {
                                NaviEngine engine = new NaviEngine(pageItem, treeItem,
                                        hostActivity);
                                engine.doAction();
                            }

                        } catch (DaoException e) {
                            // Load or parse failures are only logged, and the tap does nothing.
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                    }
                }

            });
        }
    }

    @Override
    protected void onBitmapLoaded(int index, final String path, final Bitmap bitmap) {
        Logger.timeTraceInMain();

        // The holder update runs on the UI thread, because Android views may only be changed
        // there.
        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only holders still in the cache are updated, so a bitmap that arrives after
                // onPause has cleared the cache changes nothing.
                for (int i = 0; i < viewHolders.size(); i++) {

                    ProductViewHolder viewHolder = viewHolders.valueAt(i);

                    String name = FileUtil.getFileName(viewHolder.resCode);

                    // Matching compares only the file-name part of the holder's resource code with
                    // that of the loaded path.
                    if (!TextUtils.equals(name, FileUtil.getFileName(path))) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(name)) {
                        // The first matching holder gets the bitmap and the loop ends; a null
                        // bitmap clears that holder's image and the search goes on.
                        if (bitmap != null) {
                            viewHolder.image.setImageBitmap(bitmap);
                            return;
                        } else {
                            viewHolder.image.setImageDrawable(null);
                        }
                    } else {
                        // Reached when both names are empty; such holders get a cleared image.
                        viewHolder.image.setImageDrawable(null);
                    }
                }
            }
        });

        Logger.timeTraceInMain();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Logger.timeTraceInMain();

        // A throwaway LinearLayout is passed as the parent only so the root's layout attributes
        // are resolved; attachToRoot is false, so nothing is added to it.
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_2000_gride_layout, new LinearLayout(activity.getApplicationContext()), false);

        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.INVISIBLE);

        gridView = (FullExpansionGridView) rootView.findViewById(R.id.gv_images);

        // These are pixels, not dp, because setPadding and the spacing setters take pixel values.
        paddingPx = 10;
        verticalSpacing = 5;
        horizontalSpacing = 5;

        gridView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(horizontalSpacing);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
        // The grid may have no layout params yet; in that case a match-parent width and
        // wrap-content height set is created so the margins can still be zeroed.
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(0, 0, 0, 0);
        gridView.setLayoutParams(params);

        if (ChannelChecks.isScrollbarHidden()) {
            gridView.setHaveScrollbar(false);
        }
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
        // Dropping the cached holders makes getView inflate fresh item views on the next layout.
        viewHolders.clear();
        super.onPause();
    }

    @Override
    protected AdapterView<?> getListView() {
        return gridView;
    }

    @Override
    protected void onViewReady() {
        // Order matters here: the column count must be read before the tile size is computed and
        // before initAdapter puts it on the grid.
        Logger.timeTraceInMain();

        startStatPage(pageItem.getTitle().getNameUrl());
        setResourceType(getResourceType());
        readColumnCount();
        // Example: screen width 720 with 2 columns gives (720 - 10*2 - 5*1) / 2 = 695 / 2 = 347 px
        // per tile, using integer division.
        itemSize = (getScreenWidth() - paddingPx * columnCount - horizontalSpacing
                * (columnCount - 1))
                / columnCount;
        setImageWidth(itemSize);
        setImageHeight(0);
        // Cached holders are cleared before the adapter is refilled, so tiles are rebuilt at the
        // new size.
        viewHolders.clear();

        initAdapter();

        adapter.setResourceList(pageItem);

        Logger.timeTraceInMain(pageItem.getChildCount() + "");

        Logger.timeTraceInMain(adapter.getCount() + "");
    }

    @Override
    public ResourceType getResourceType() {
        Logger.timeTraceInMain();

        ResourceFormat r = this.pageItem.getParam();
        ArrayList<FormatItem> items = null;
        if (r != null) {
            items = r.items;
        }

        Logger.timeTraceInMain();

        if (items != null && items.size() != 0) {
            for (int index = 0; index < items.size(); index++) {
                FormatItem item = items.get(index);
                String type = item.getType();
                String data = item.getData();
                if (type.equals("I")) {
                    if (data.equals("resurl")) {
                        return ResourceType.res;
                    } else if (data.equals("ressuburl")) {
                        return ResourceType.ressub;
                    }
                }
            }

            Logger.timeTraceInMain();

            return ResourceType.notype;
        } else {

            Logger.timeTraceInMain();

            return ResourceType.res;
        }

    }

    @Override
    protected DisplayImageOptions getLoadingListener() {
        // Images are cached on disk, stretched exactly to the target size, decoded as ARGB_8888
        // and shown by a simple displayer.
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Views for one position, plus the resource code of the image requested for that tile, which
     * onBitmapLoaded compares with each loaded path.
     */
    class ProductViewHolder {

        String resCode;
        View itemView;
        ResizeableImageView image;
        TextView name;
    }

    /**
     * availableWidth, textWidth and textLength are adapter fields shared by all positions;
     * textWidth and textLength change only when a position has a non-empty name.
     */
    class ProductAdapter extends ResourceListAdapter {

        int availableWidth;
        float textWidth;
        int textLength;

        ProductAdapter(TreeItem treeItem, ImageLoader imageLoader, ResourceType resType) {
            super(treeItem, imageLoader, resType);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Logger.timeTraceInMain(position + "");

            // The recycled view argument is ignored. A position that already has a cached holder
            // gets its view back unchanged, so its image and caption are not bound again.
            ProductViewHolder viewHolder = viewHolders.get(position, null);

            if (viewHolder != null) {
                return viewHolder.itemView;

            } else {
                viewHolder = new ProductViewHolder();
                viewHolder.itemView = inflater.inflate(R.layout.wincrm_item_cmmn_2000_layout, parent, false);
                viewHolder.itemView.setPadding(0, 0, 0, 0);
                viewHolder.image = (ResizeableImageView) viewHolder.itemView.findViewById(R.id.product_image);
                viewHolder.name = (TextView) viewHolder.itemView.findViewById(R.id.product_name);

                viewHolders.put(position, viewHolder);

                // Both styles force the image to an itemSize square; the framed style also adds a
                // background drawable and fits the image inside without scaling it up.
                if (ChannelChecks.isFramedItemStyle()) {
                    viewHolder.image.resize(itemSize, itemSize);
                    viewHolder.itemView.setBackgroundResource(R.drawable.wincrm_bg_cmmn_fv_5200_small_img);
                    viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    viewHolder.image.resize(itemSize, itemSize);
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }

                String name = getResourceName(position);

                if (!TextUtils.isEmpty(name)) {
                    textLength = name.length();
                    // Estimated caption width: the text size, converted as if it were in sp, times
                    // the number of characters.
                    textWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, viewHolder.name.getTextSize(), hostActivity.getResources().getDisplayMetrics()) * textLength;
                }

                if (resourceInfo == null) {
                    // loadPageImage returns the code that onBitmapLoaded later matches; the image
                    // stays empty until that bitmap arrives.
                    viewHolder.resCode = loadPageImage(position);
                    viewHolder.image.setImageDrawable(null);

                    viewHolder.name.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.name.setSingleLine(true);
                    // The caption is held to the tile width minus 10 pixels and ends with an
                    // ellipsis when it is longer.
                    viewHolder.name.setMaxWidth(getImageWidth() - 10);

                    viewHolder.name.setText(getResourceName(position));

                } else {

                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.name.setVisibility(View.GONE);

                    int size = resourceInfo.items.size();

                    for (int index = 0; index < size; index++) {

                        FormatItem item = resourceInfo.items.get(index);

                        if ("I".equals(item.getType())) {

                            viewHolder.image.setVisibility(View.VISIBLE);
                            viewHolder.resCode = loadPageImage(position);
                            viewHolder.image.setImageDrawable(null);
                        } else if ("T".equals(item.getType())) {
                            float ds = hostActivity.getResources().getDisplayMetrics().density;
                            availableWidth = getImageWidth();

                            // Shrinks the caption only at density 1, and only when the estimated
                            // width reaches the tile width. Example: width 347 and 10 characters
                            // give (347 - 20) / 10, which integer-divides to 32, so the size
                            // becomes 32.5 sp.
                            if (textWidth >= availableWidth && ds == 1) { // 当分辨率为hdpi时，计算适宜的字体大小
                                float textSize = ds * ((availableWidth - 20) / textLength) + (float) 0.5;
                                viewHolder.name.setTextSize(textSize);
                            }

                            viewHolder.name.setVisibility(View.VISIBLE);
                            viewHolder.name.setSingleLine(true);
                            viewHolder.name.setText(getResourceName(position));
                        }
                    }
                }

                Logger.timeTraceInMain(position + "");

                return viewHolder.itemView;
            }
        }

    }
}
