/*
 * Feeds a home-page list of DataSrcItem rows through SwipeAdapter, using each row's itemDesc code
 * to pick both a view type and a layout. Most types are section objects that are built once, on
 * the first bind of that type, from every item sharing the same code, and are then cached in
 * fields. Promotion rows with code "5" are rebound on every call and load their image with
 * Universal Image Loader. After building the slider or headline section, the adapter calls resume
 * on the registered Resumable.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.BrandClassSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.BrandGridSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.BrandNameSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.FivePictureSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.FourPictureSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.HeadlineSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.HomeCarouselPanel;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.PictureGridPanel;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.Resumable;

/**
 * 首页列表适配器
 */
public class HomeAdapter extends SwipeAdapter {

    /**
     * Public and swapped out by setItems. Every element needs a non-null itemDesc, because both
     * getItemViewType and filterByType call equals on it.
     */
    public List<DataSrcItem> items;
    private ResourceDownloaderBaseActivity context;
    private LayoutInflater inflater;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Stays null until the first slider row is bound, so getSliderView returns null before then.
     */
    private HomeCarouselPanel sliderView = null;
    /**
     * Each of these section fields is built at most once in bindItemView and is not reset when
     * setItems swaps the data.
     */
    private HeadlineSection entryView;
    private BrandClassSection brandGridView;
    private BrandGridSection productGridView, productGridView2;
    private FivePictureSection homeV3View;
    private FourPictureSection homeV4View;
    private PictureGridPanel homeV5View;
    private BrandNameSection titleView;
    /**
     * Read only by notifyRefresh, which calls resume on it.
     */
    private Resumable itemClickListener;

    /**
     * Read only when the display options are first built, so changing it afterwards has no effect
     * on the cached options.
     */
    private boolean showDefaultImage = true;

    /**
     * View type ids run from 0 to 9 and must stay below getViewTypeCount(), as BaseAdapter
     * requires.
     */
    protected final int TYPE_SLIDER = 0;
    protected final int TYPE_BRAND_GRID = 1;
    protected final int TYPE_ENTRY = 2;
    protected final int TYPE_PROMOTION = 3;
    protected final int TYPE_PRODUCT_GRID = 4;
    protected final int TYPE_PRODUCT_GRID2 = 5;
    protected final int TYPE_HOME_V3 = 6;
    protected final int TYPE_HOME_V4 = 7;
    protected final int TYPE_HOME_V5 = 8;
    protected final int TYPE_TITLE = 9;
    /**
     * 9 * 2 gives 18, which is above the highest type id of 9.
     */
    private final int VIEW_TYPE_COUNT = TYPE_TITLE * 2;

    public HomeAdapter(ResourceDownloaderBaseActivity context, List<DataSrcItem> data) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = data;
        // The library singleton must be initialised with a configuration before displayImage is
        // called.
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Scans every item in list order and returns a new list of exact itemDesc matches, which is
     * empty when nothing matches.
     */
    private List<DataSrcItem> filterByType(String type) {
        List<DataSrcItem> result = new ArrayList<>();
        for(DataSrcItem item: items) {
            if (item.itemDesc.equals(type)) {
                result.add(item);
            }
        }
        return result;
    }

    private void bindPromotionBrand(int position, View v) {
        final DataSrcItem item = items.get(position);
        // Builds a fresh holder on every bind, so both child views are looked up again each time.
        final BrandHolder holder = new BrandHolder(v);
        holder.title.setText(item.itemId);
        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.image.setAdjustViewBounds(true);
        holder.image.setMaxWidth(ScreenUtils.getScreenWidth(context));
        holder.image.setMaxHeight(ScreenUtils.getScreenHeight(context));
        if (!TextUtils.isEmpty(item.itemType)) {
            // The key derived from the URL is kept as the image tag, so rebinding a view that
            // already shows the same key skips a reload.
            String tag = ApkInfoUtils.toKey(item.itemType);
            if (holder.image.getTag() == null || !tag.equals(holder.image.getTag().toString())) {
                holder.image.setTag(tag);
                // Clears the old bitmap before the new load so a recycled view does not briefly
                // show the previous image.
                holder.image.setImageBitmap(null);
                imageLoader.displayImage(item.itemType,
                        holder.image, createDisplayOptions());
            }
        } else {
            // An empty URL resets the tag and cancels any pending load, so a late result from an
            // earlier URL cannot land on this row.
            holder.image.setTag("");
            imageLoader.cancelDisplayTask(holder.image);
            holder.image.setImageBitmap(null);
        }
    }

    /**
     * Built lazily once and shared by every promotion row.
     */
    private DisplayImageOptions createDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .resetViewBeforeLoading(true);
            if (showDefaultImage) {
                builder.showImageOnLoading(R.drawable.wincrm_bg_retail_prod_banner);
            }
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return items != null ? items.size(): 0;
    }

    @Override
    public int getSwipeLayoutId(int position) {
        // SwipeAdapter.getView looks up a SwipeLayout with this id and skips swipe wiring when
        // none is found.
        return 0;
    }

    @Override
    public View createItemView(int position, ViewGroup parent) {
        View v = null;
        int type = getItemViewType(position);
        switch(type) {
            // The slider, brand-class, headline and both product-grid types fall through to one
            // shared layout, which the section objects fill in bindItemView.
            case TYPE_SLIDER:
                // 轮播
            case TYPE_BRAND_GRID:
                // 品牌分类
            case TYPE_ENTRY:
                // 头条
            case TYPE_PRODUCT_GRID:
            case TYPE_PRODUCT_GRID2:
                // Inflating with a null parent means the layout_ attributes on the XML root are
                // not applied.
                v = inflater.inflate(R.layout.wincrm_acvt_home_brand_layout, null);
                break;
            case TYPE_PROMOTION:
                v = inflater.inflate(R.layout.wincrm_item_promotion_brand_layout, null);
                break;
            case TYPE_HOME_V3:
                v = inflater.inflate(R.layout.wincrm_acvt_home_v3_layout, null);
                break;
            case TYPE_HOME_V4:
                v = inflater.inflate(R.layout.wincrm_acvt_home_v4_layout, null);
                break;
            case TYPE_HOME_V5:
                v = inflater.inflate(R.layout.wincrm_acvt_home_v5_layout, null);
                break;
            case TYPE_TITLE:
                v = inflater.inflate(R.layout.wincrm_acvt_home_title_layout, null);
                break;
        }

        return v;
    }

    public HomeCarouselPanel getSliderView() {
        return sliderView;
    }

    /**
     * For section types only the first bind builds anything, so the section stays tied to the
     * first view it was given. Later binds of that type return without changes.
     */
    @Override
    public void bindItemView(int position, View v) {
        int type = getItemViewType(position);
        switch(type) {
            case TYPE_SLIDER:
                // 轮播
                if (sliderView == null) {
                    sliderView = new HomeCarouselPanel(context);
                    sliderView.createView(v);
                    // Only items whose itemDesc is exactly "2" reach the carousel, although rows
                    // coded "1" also map to the slider type.
                    sliderView.setItems(filterByType("2"));
                    // Only the slider and headline branches signal the listener after building.
                    notifyRefresh();
                }
                break;
            case TYPE_BRAND_GRID:
                // 品牌分类
                if (brandGridView == null) {
                    brandGridView = new BrandClassSection(context);
                    brandGridView.bindBrandLayout(v, filterByType("3"));
                }
                break;
            case TYPE_ENTRY:
                // 头条
                if (entryView == null) {
                    entryView = new HeadlineSection(context);
                    entryView.bindHeadlineView(filterByType("4"), v);
                    notifyRefresh();
                }
                break;
            case TYPE_PROMOTION:
                // Promotion rows are bound on every call because each row shows its own item.
                bindPromotionBrand(position, v);
                break;
            case TYPE_PRODUCT_GRID:
                if (productGridView == null) {
                    productGridView = new BrandGridSection(context);
                    // Uses the same section class as the v2 grid, passing 2 here and 3 there.
                    productGridView.bindGridLayout(v, 2, filterByType("v1"));
                }
                break;
            case TYPE_PRODUCT_GRID2:
                if (productGridView2 == null) {
                    productGridView2 = new BrandGridSection(context);
                    productGridView2.bindGridLayout(v, 3, filterByType("v2"));
                }
                break;
            case TYPE_HOME_V3:
                if (homeV3View == null) {
                    homeV3View = new FivePictureSection(context);
                    homeV3View.initViews(v);
                    homeV3View.setPictures(filterByType("v3"));
                }
                break;
            case TYPE_HOME_V4:
                if (homeV4View == null) {
                    homeV4View = new FourPictureSection(context);
                    homeV4View.initViews(v);
                    homeV4View.setPictures(filterByType("v4"));
                }
                break;
            case TYPE_HOME_V5:
                if (homeV5View == null) {
                    homeV5View = new PictureGridPanel(context);
                    homeV5View.findViews(v);
                    homeV5View.setPictures(filterByType("v5"));
                }
                break;
            case TYPE_TITLE:
                if (titleView == null) {
                    titleView = new BrandNameSection(context);
                    titleView.initViews(v);
                    titleView.setBrands(filterByType("v6"));
                }
                break;
        }
    }

    /**
     * 数据源
     *
     * @param data
     */
    public void setItems(List<DataSrcItem> data) {
        // The list reference is kept, not copied. Sections that are already built keep the
        // filtered lists they received earlier.
        this.items = data;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay stable when the data changes.
        return position;
    }

    public void setOnItemClickListener(Resumable listener) {
        itemClickListener = listener;
    }

    public HeadlineSection getEntryView() {
        return entryView;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter's default is 0, so an unknown code such as "x" falls back to TYPE_SLIDER. A
        // known code such as "v4" maps to 7.
        int type = super.getItemViewType(position);
        if (items != null) {
            String itemDesc = items.get(position).itemDesc;
            // Codes "2" and "1" both give TYPE_SLIDER.
            if (itemDesc.equals("2")) {
                type = TYPE_SLIDER;
            } else if (itemDesc.equals("1")) {
                type = TYPE_SLIDER;
            } else if (itemDesc.equals("3")) {
                type = TYPE_BRAND_GRID;
            } else if (itemDesc.equals("4")) {
                type = TYPE_ENTRY;
            } else if (itemDesc.equals("5")) {
                type = TYPE_PROMOTION;
            } else if (itemDesc.equals("v1")) {
                type = TYPE_PRODUCT_GRID;
            } else if (itemDesc.equals("v2")) {
                type = TYPE_PRODUCT_GRID2;
            } else if (itemDesc.equals("v3")) {
                type = TYPE_HOME_V3;
            } else if (itemDesc.equals("v4")) {
                type = TYPE_HOME_V4;
            } else if (itemDesc.equals("v5")) {
                type = TYPE_HOME_V5;
            } else if (itemDesc.equals("v6")) {
                type = TYPE_TITLE;
            }
        }
        return type;
    }

    private void notifyRefresh() {
        if (itemClickListener != null) itemClickListener.resume();
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than every type id that getItemViewType returns.
        return VIEW_TYPE_COUNT;
    }

    /**
     * Looks up the image and title children of a promotion row. It is not stored as a view tag.
     */
    public class BrandHolder {

        public ImageView image;

        public TextView title;

        public BrandHolder(View v) {
            image = (ImageView) v.findViewById(R.id.item_brand_bg);
            title = (TextView) v.findViewById(R.id.item_brand_tv);
        }
    }

}
