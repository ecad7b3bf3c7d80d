/*
 * Shows a product page as a scrolling list. The page item's first child appears as a clickable
 * header image, and the other children are packed into rows of columnCount cells. onCreate
 * inflates the layout and adds the header before any adapter exists. onViewReady reads the column
 * count from the page's layout template, sizes the cell images, stores the children's prices in
 * TempData, preloads child image URLs, starts loading the header image and installs the adapter.
 * Header and cell clicks share one rule: a child marked "E" needs a logged-in user, otherwise a
 * NaviEngine performs the child's action.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.TwoButtonDialog;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_2100_GridFVView extends ResourcePageBase {

    private static final String TAG = FV_2100_GridFVView.class.getSimpleName();
    public static String unitLabel = "分";
    private View rootView;
    private ListView listView;
    private ProductGridAdapter adapter;
    /**
     * Image view inside the list header; imageLoadCallback fills it once child 0's image arrives.
     */
    private ResizeableImageView productImage;

    /**
     * Loader used only for the header image; its listener is imageLoadCallback, and onPause
     * releases it.
     */
    private ImageLoader downloader;

    /**
     * Number of cells per row; it stays 2 unless the layout template's chosen item gives a
     * parseable "max" value.
     */
    private int columnCount = 2;

    /**
     * Page layout template, set by readColumnCount. When null, cells show the image and an
     * ellipsized name; otherwise cells show only the parts the template lists.
     */
    private ResourceFormat layoutTemplate = null;

    private ImageLoader.LoadListener imageLoadCallback = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) {
        }

        // A non-null bitmap is shown and sized in the header, then onLoadFinished refreshes the
        // adapter or creates it. Null bitmaps and state changes are ignored.
        @Override
        public void onImageLoaded(int state, String key, Bitmap bitmap) {
            if (bitmap != null) {

                if (productImage != null) {
                    applyBitmap(productImage, bitmap);
                    onLoadFinished();
                }
            }
        }
    };

    /**
     * Opens the page's first child, the same child whose image the header shows.
     */
    private OnClickListener headerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                TreeItem item = TreeItem.getOrLoad(pageItem.getChildCode(0));
                // A child whose config isLeaf is "E" needs a logged-in user; without one, the
                // login dialog appears and navigation stops here.
                if ("E".equals(item.getConfig().getIsLeaf())) {
                    if (!UserManager.getInstance(hostActivity).isLoggedIn(ChannelChecks.isCustomBuild() || ChannelChecks.isPartnerBuild() ? true : false)) {
                        showLoginDialog();
                        return;
                    }
                }

                // Navigation runs only while hostActivity is set. Load failures are only logged,
                // so the click then does nothing.
                if (hostActivity != null) {
                    NaviEngine engine = new NaviEngine(pageItem, item, hostActivity);
                    engine.doAction();
                }
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    };

    /**
     * Prompt shown when a login-only child is tapped. The first button jumps to login and the
     * second goes back; each dismisses the dialog after navigating.
     */
    private void showLoginDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(hostActivity);
        dialog.setButtons(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpToLogin(hostActivity, ComponentConstants.loginLabel);
                dialog.dismiss();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(hostActivity);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the bitmap and resizes the view to the bitmap's pixel size. A null bitmap leaves the
     * view's current image unchanged.
     */
    private void applyBitmap(ResizeableImageView productImage, Bitmap bitmap) {
        if (bitmap != null) {
            productImage.setImageBitmap(bitmap);
            productImage.resize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Runs from onCreate, before initAdapter sets the adapter. Before API 19, ListView rejects
     * addHeaderView once an adapter is set.
     */
    private void addListHeader() {

        //add header

        View header = inflater.inflate(R.layout.wincrm_item_cmmn_2000_layout, null);
        header.setOnClickListener(headerClickListener);
        // Left and right padding of 10 equal the outer padding of the row cells, so the header
        // lines up with the grid edges.
        header.setPadding(10, 10, 10, 5);
        header.setBackgroundColor(Color.TRANSPARENT);

        productImage = (ResizeableImageView) header.findViewById(R.id.product_image);

        // The header shows only the image; its name and video icon are hidden.
        header.findViewById(R.id.product_name).setVisibility(View.GONE);
        header.findViewById(R.id.vedio_icon).setVisibility(View.GONE);
        listView.addHeaderView(header);
    }

    /**
     * Takes the column count from the template's "max" value. The value is read from the first
     * item of type "I", or from the last item when no item has that type. An empty value keeps the
     * current count, and a non-numeric one is logged and also keeps it. With no template the count
     * stays 2.
     */
    private void readColumnCount() {

        layoutTemplate = pageItem.getParam();

        if (layoutTemplate != null) {
            int size = layoutTemplate.items.size();
            // the first image item, or the last item when there is no image item
            FormatItem current = null;

            for (int i = 0 ; i < size ; i++) {

                current = layoutTemplate.items.get(i);

                if ("I".equals(current.getType())) {
                    break;
                }
            }

            // current is null only when the template has no items.
            if (current != null) {

                String num = current.getValue("max");

                if (!TextUtils.isEmpty(num)) {

                    try {
                        columnCount = Integer.parseInt(num);
                    } catch (Exception e) {
                        Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                    }
                }
            }
        }
    }

    /**
     * onViewReady calls this every time, while onLoadFinished calls it only when no adapter exists
     * yet. Each call replaces the list's adapter.
     */
    private void initAdapter() {

        if (hostActivity != null) {
            adapter = new ProductGridAdapter(pageItem, getImageLoader(), getResourceType());
            listView.setAdapter(adapter);
        }

    }


    /**
     * Every bitmap the base class finishes loading redraws the rows, so the visible cells call
     * loadBitmap again and pick up the new image.
     */
    @Override
    protected void onBitmapLoaded(int state, String key, Bitmap bitmap) {

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Order matters: the header is added right after the list is found and before any adapter is
     * set. Both preference flags are set to true here and again in onPause.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

        super.onCreate(activity, savedInstanceState);
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_2100_gride_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        titleBar.setBackBtnVisiable(View.INVISIBLE);
        listView = (ListView) rootView.findViewById(R.id.fv_2100_listview);

        addListHeader();

        PreferenceStore.putBoolean(hostActivity, "if_can_showed", true);
        PreferenceStore.putBoolean(hostActivity, "show_package_warn", true);

        // Separate loader for the header image; its results arrive through imageLoadCallback.
        downloader = new ImageLoader(hostActivity);
        downloader.setListener(imageLoadCallback);
    }

    @Override
    public void onLoadFinished() {

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        } else {
            initAdapter();
        }
    }

    @Override
    public View getContentView() {

        return rootView;
    }

    /**
     * Sets the two preference flags back to true and releases the header image loader.
     */
    @Override
    public void onPause() {
        super.onPause();
        PreferenceStore.putBoolean(hostActivity, "if_can_showed", true);
        PreferenceStore.putBoolean(hostActivity, "show_package_warn", true);

        if (downloader != null) {
            downloader.release();
        }
    }

    @Override
    protected void onViewReady() {

        // The resource type comes from a builder on the page item, and the builder is released
        // right after. A host activity that downloads resources gets the same type.
        ResItemViewBuilder builder = new ResItemViewBuilder(pageItem, 0);
        setResourceType(builder.getResourceType());
        builder.release();

        if (hostActivity instanceof ResourceDownloaderBaseActivity) {

            hostActivity.setResourceType(getResourceType());
        }

        startStatPage(pageItem.getTitle().getNameUrl());
        readColumnCount();

        // Subtracts the total horizontal cell padding from the screen width and splits the rest
        // evenly. For example, a 720px screen with 2 columns gives (720 - 30) / 2 = 345px per
        // image.
        setImageWidth((getScreenWidth() - (columnCount * 2 + 2) * 5) / columnCount);
        setImageHeight(0);

        // Collects one price per child, including header child 0, in child order. A child that
        // fails to load is logged and left out of the list.
        if (pageItem.copyChildCodes() != null) {
            List<Float> scoreList = new ArrayList<Float>();
            for (int index = 0; index < pageItem.copyChildCodes().size(); index++) {
                try {
                    TreeItem goodItem = TreeItem.getOrLoad(pageItem.getChildCode(index));
                    scoreList.add(Float.valueOf(goodItem.getConfig().getPrice()));
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
            TempData.put("scoreforgift", scoreList);
        }

        if (pageItem.copyChildCodes() != null) {

            ArrayList<String> list = new ArrayList<String>();

            // Starts at 1 because child 0 is the header. Only the res and ressub types add URLs;
            // other types preload nothing.
            for (int index = 1; index < pageItem.copyChildCodes().size(); index++) {
                try {
                    TreeItem item = TreeItem.getOrLoad(pageItem.getChildCode(index));

                    if (getResourceType() == ResourcePaths.ResourceType.res) {
                        list.add(item.getConfig().getResUrl());
                    } else if (getResourceType() == ResourcePaths.ResourceType.ressub) {

                        list.add(item.getConfig().getResSubUrl());
                    }

                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }

            preloadUrls(list);

            // The header image is requested at full screen width with height 0. It always uses the
            // res type, whatever getResourceType() returns.
            com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(getScreenWidth(), 0);

            try {
                downloader.loadItemImage(TreeItem.getOrLoad(pageItem.getChildCode(0)), ResourcePaths.ResourceType.res, size, null);
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        // Installs the adapter without waiting for the header image; imageLoadCallback refreshes
        // it later.
        initAdapter();
    }

    /**
     * Views of one cell in a row, found once when the row is inflated.
     */
    static class ItemHolder {
        View itemView;
        ResizeableImageView productImage;
        TextView productName;
        View videoIcon;
    }

    /**
     * Cells of one row in column order. It is stored as the row view's tag, so a recycled row
     * reuses its cells.
     */
    static class HolderList {

        private List<ItemHolder> items = new ArrayList<ItemHolder>();

        public HolderList() {

        }

        public int getSize() {
            return items.size();
        }

        public ItemHolder getItem(int index) {
            return items.get(index);
        }

        public void addItem(ItemHolder item) {
            items.add(item);
        }
    }

    /**
     * Click handler bound by getView to one child index. It follows the same login rule as the
     * header. After each click, position becomes -1, so later clicks on the same instance do
     * nothing until getView binds a new listener.
     */
    class ProductClickListener implements OnClickListener {
        private int position = -1;

        public ProductClickListener(int index) {
            this.position = index;
        }

        @Override
        public void onClick(View v) {
            if (position != -1) {
                try {
                    TreeItem item = TreeItem.getOrLoad(pageItem.getChildCode(position));

                    if ("E".equals(item.getConfig().getIsLeaf())) {
                        if (!UserManager.getInstance(hostActivity).isLoggedIn(ChannelChecks.isCustomBuild() || ChannelChecks.isPartnerBuild())) {
                            showLoginDialog();
                            return;
                        }
                    }

                    NaviEngine engine = new NaviEngine(pageItem, item, hostActivity);
                    engine.doAction();
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }

            position = -1;
        }
    }

    /**
     * Row adapter over the page item's children. Child 0 is left out because it is the header, and
     * the remaining children fill rows of columnCount cells.
     */
    public class ProductGridAdapter extends ResourceListAdapter {

        /**
         * Estimated pixel width of the most recent non-empty name. It is shared by all cells and
         * read in the template branch.
         */
        float textWidth;

        int textLength;

        int availableWidth;

        ProductGridAdapter(TreeItem item, ImageLoader downlaoder, ResourcePaths.ResourceType type) {
            super(item, downlaoder, type);
        }

        @Override
        protected String getResourceName(int position) {

            // Returns null when position is past the last child or the child fails to load.
            if (position < resourceList.copyChildCodes().size()) {
                try {
                    TreeItem currentItem = TreeItem.getOrLoad(resourceList.getChildCode(position));
                    return currentItem.getConfig().getName();
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }

            return null;
        }

        @Override
        public int getCount() {
            // The base count is the number of children. Child 0 is subtracted, and the rest is
            // rounded up to whole rows: 8 children with 2 columns leave 7 cells, which gives 3
            // full rows plus 1.
            int parentCount = super.getCount();

            if (parentCount <= 1) {
                return 0;
            }

            parentCount -= 1;

            int rowcount = parentCount / columnCount;

            if (parentCount % columnCount != 0) {
                rowcount += 1;
            }
            return rowcount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HolderList holder = null;

            if (convertView != null) {
                // A recycled row already holds columnCount cells in its tag.
                holder = (HolderList) convertView.getTag();
            } else {
                holder = new HolderList();
                ViewGroup root = null;
                root = (ViewGroup) inflater.inflate(R.layout.wincrm_item_cmmn_2100_layout, null);
                // Builds one cell per column and appends it to the row in column order.
                for (int i = 1; i <= columnCount; i++) {
                    View goodsItem = inflater.inflate(R.layout.wincrm_item_cmmn_2000_layout, null);
                    goodsItem.setPadding(0, 0, 0, 0);
                    goodsItem.setBackgroundColor(Color.TRANSPARENT);
                    root.addView(goodsItem, root.getChildCount());
                    ItemHolder item = new ItemHolder();
                    item.productImage = (ResizeableImageView) goodsItem.findViewById(R.id.product_image);
                    item.productName = (TextView) goodsItem.findViewById(R.id.product_name);
                    item.videoIcon = goodsItem.findViewById(R.id.vedio_icon);
                    item.itemView = goodsItem;
                    holder.addItem(item);
                }

                root.setTag(holder);
                convertView = root;
            }

            // Index of the first child in this row: row 0 starts at child 1 and row 1 at child 1 +
            // columnCount. With 2 columns, row 2 shows children 5 and 6.
            int realIndex = position * columnCount + 1;
            for (int i = 0; i < holder.getSize(); i++) {
                ItemHolder item = holder.getItem(i);
                int currentIndex = realIndex + i;
                // Every cell past the last child is hidden.
                if (currentIndex >= resourceList.copyChildCodes().size()) {
                    item.itemView.setVisibility(View.GONE);
                    continue;
                } else {
                    // Outer cells get 10 on the outside edge and 5 inside, and middle cells get 5
                    // on both sides. With two or more columns, the horizontal padding per row adds
                    // up to (columnCount*2+2)*5, the amount onViewReady subtracts when sizing
                    // images.
                    if(i == 0){
                        item.itemView.setPadding(10, 5, 5, 5);
                    }
                    else if((i+1)%columnCount == 0){
                        item.itemView.setPadding(5, 5, 10, 5);
                    }
                    else{
                        item.itemView.setPadding(5, 5, 5, 5);
                    }

                    item.itemView.setVisibility(View.VISIBLE);
                    // A new listener on every bind keeps the click tied to the child this cell now
                    // shows.
                    item.itemView.setOnClickListener(new ProductClickListener(currentIndex));
                    String name = getResourceName(currentIndex);
                    // textLength and textWidth change only for non-empty names; otherwise they
                    // keep the values from an earlier cell.
                    if (!TextUtils.isEmpty(name)) {

                        textLength = name.length();

                        textWidth = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_SP, item.productName.getTextSize(), hostActivity.getResources().getDisplayMetrics()) * textLength;

                    }

                    if (layoutTemplate == null) {

                        Bitmap bitmap = loadBitmap(currentIndex);

                        applyBitmap(item.productImage, bitmap);
                        item.productName.setEllipsize(TruncateAt.END);
                        item.productName.setSingleLine(true);
                        // The name stays on one line, is ellipsized at the end, and is at most
                        // 10px narrower than the image.
                        item.productName.setMaxWidth(getImageWidth() - 10);
                        item.productName.setText(getResourceName(currentIndex));

                    } else {

                        // Both parts start hidden. Each "I" item shows the image and each "T" item
                        // shows the name, so the template decides which parts appear.
                        item.productImage.setVisibility(View.GONE);
                        item.productName.setVisibility(View.GONE);

                        int size = layoutTemplate.items.size();

                        for (int j = 0 ; j < size ; j++) {

                            FormatItem current = layoutTemplate.items.get(j);

                            if ("I".equals(current.getType())) {
                                item.productImage.setVisibility(View.VISIBLE);
                                Bitmap bitmap = loadBitmap(currentIndex);
                                applyBitmap(item.productImage, bitmap);
                            } else if ("T".equals(current.getType())) {

                                Resources resources = hostActivity.getResources();

                                float scale = resources.getDisplayMetrics().density;

                                availableWidth = getImageWidth();

                                // shrink the text so that the whole name fits
                                if(textWidth >= availableWidth && scale == 1){

                                    float temp = (availableWidth - 20) / textLength;


                                    float textSize = temp * scale + 0.5f;

                                    item.productName.setTextSize(textSize);
                                }

                                item.productName.setVisibility(View.VISIBLE);
                                item.productName.setSingleLine(true);
                                item.productName.setText(getResourceName(currentIndex));
                            }
                        }
                    }
                }

            }
            return convertView;
        }

    }
}
