/*
 * Backs a product list whose rows show name, title text, description, a price in fullwidth yen and
 * a provider-loaded icon. The own item list is replaced by setItems, with a data-change
 * notification. Each row may carry a custom background from an optional BackgroundProvider, with
 * the layout's own background restored otherwise. A buy button appears only when the item has a
 * Tmall URL. Its shared click listener reads the row position from the button tag and opens the
 * web-content activity on that URL. It then records a stat event.
 */
package net.zenvotro.wincrm.frame.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;

/**
 * ProductList Adapter
 */
public class ProductListAdapter extends BaseAdapter {

    /**
     * ProductIconProvider
     */
    public interface ProductIconProvider {
        /**
         * load product icon
         * @param obj product content
         * @return icon bitmap
         */
        public Bitmap loadIcon(TreeItem obj);
    }

    /**
     * BackgroundProvider
     */
    public interface BackgroundProvider {
        /**
         * load item background
         * @param obj product content
         * @return background bitmap
         */
        public Bitmap loadBackground(TreeItem obj);
    }

    private Activity activity;
    private LayoutInflater inflater;
    private ProductIconProvider iconProvider;
    /**
     * May be null; getView checks before use and falls back to the default background.
     */
    private BackgroundProvider backgroundProvider;
    /**
     * Indexed by the position stored in each buy button's tag, so the click handler resolves
     * against whatever the list holds at click time.
     */
    private List<TreeItem> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     * @param provider the product icon provider
     */
    public ProductListAdapter(Activity activity, ProductIconProvider provider, BackgroundProvider backgroundProvider) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.iconProvider = provider;
        this.backgroundProvider = backgroundProvider;
        items = new ArrayList<TreeItem>();
    }

    public TreeItem getEntry(int position) {
        return items.get(position);
    }

    /**
     * set entry items
     * @param list a list of items
     */
    public void setItems(List<TreeItem> list) {
        // Replaces all rows; null leaves the list empty and still notifies.
        items.clear();
        if (list != null) {
            for (TreeItem item : list) {
                items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * NewApi is suppressed because setBackground is guarded by the SDK check below.
     */
    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder viewholder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1p00_layout, null);

            viewholder = new ProductViewHolder();
            viewholder.iconView = (ImageView) convertView.findViewById(R.id.item_fv1p00_icon);

            viewholder.titleView = (TextView) convertView.findViewById(R.id.item_fv1p00_t1);
            viewholder.descView = (TextView) convertView.findViewById(R.id.item_fv1p00_t2);
            viewholder.timeView = (TextView) convertView.findViewById(R.id.item_fv1p00_t3);

            viewholder.priceView = (TextView) convertView.findViewById(R.id.item_fv1p00_price);

            viewholder.buyButton = convertView.findViewById(R.id.item_fv1p00_buy);
            viewholder.container = (LinearLayout) convertView.findViewById(R.id.item_fv1p00_container);
            // Captured at inflate time, before any custom background is applied, so it can be
            // restored when a recycled row is rebound to an item without one.
            viewholder.defaultBackground = viewholder.container.getBackground();

            convertView.setTag(viewholder);
        } else {
            viewholder = (ProductViewHolder) convertView.getTag();
        }

        TreeItem item = getEntry(position);

        // TextUtils.isEmpty treats both null and empty URLs as absent and hides the button.
        if (TextUtils.isEmpty(item.getConfig().getTmallUrl())) {
            viewholder.buyButton.setVisibility(View.GONE);
        } else {
            viewholder.buyButton.setVisibility(View.VISIBLE);
            // The row position is stored so the one shared buyListener can find the entry for the
            // pressed button.
            viewholder.buyButton.setTag(position);
            viewholder.buyButton.setOnClickListener(buyListener);
        }

        // Null name, title and description strings are each shown as empty text.
        String str = item.getConfig().getName();
        str = str == null ? "" : str;
        viewholder.titleView.setText(str);

        str = item.getTitle().getNameUrl();
        str = str == null ? "" : str;
        viewholder.descView.setText(str);

        str = item.getConfig().getDesc();
        str = str == null ? "" : str;

        viewholder.timeView.setText(str);

        float price = item.getConfig().getPrice();
        // The float is appended as is: 99.5 shows "￥99.5" and 100 shows "￥100.0".
        viewholder.priceView.setText("\uffe5" + price);

        viewholder.iconView.setImageBitmap(iconProvider.loadIcon(item));
        
        // loadBackground is called once to test for a bitmap and again to build the drawable, so
        // it runs twice per bind when a background exists.
        if (backgroundProvider != null && backgroundProvider.loadBackground(item) != null) {
            // Below API 16 only setBackgroundDrawable exists; 16 and above use setBackground.
            if (Build.VERSION.SDK_INT < 16) {
                viewholder.container.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), 
                        backgroundProvider.loadBackground(item)));
            } else {
                viewholder.container.setBackground(new BitmapDrawable(activity.getResources(), 
                        backgroundProvider.loadBackground(item)));
            }
        } else {
            // Restores the layout's original background so a recycled row does not keep another
            // item's custom bitmap.
            viewholder.container.setBackgroundDrawable(viewholder.defaultBackground);
        }

        return convertView;
    }

    /**
     * Besides the child views, it keeps the container's original background for later restoration.
     */
    static class ProductViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView descView;
        public TextView timeView;
        public TextView priceView;
        public View buyButton;
        public LinearLayout container;
        public Drawable defaultBackground;
    }

    /**
     * Shared by all buy buttons; it unboxes the Integer tag set in getView to find the entry.
     */
    private View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();

            TreeItem entry = getEntry(pos);

            // When no web-content activity class is available, nothing is opened, but the stat
            // event below is still recorded.
            Class<?> clz = WinCordovaHelper.getWebContentActivity();
            if (clz != null) {
                Intent intent = new Intent(activity, clz);

                final Bundle bundle = new Bundle();
                // The Tmall URL is passed as the content directory, the title text as the page
                // title, and islocal false marks the content as remote.
                bundle.putString("contentdir",
                                 entry.getConfig().getTmallUrl());

                bundle.putString("contenttitle",
                                 entry.getTitle().getNameUrl());

                bundle.putBoolean("islocal", false);

                intent.putExtras(bundle);

                NaviEngine.doJumpForward(activity, intent);
            }
            
            // Logged on every click, whether or not navigation happened, with the item's title
            // text as the event value.
            WinStatUtils.addEvent(activity, "FV-1P00-GO-BUY", entry.getTitle().getNameUrl());
        }
    };
}
