/*
 * Backs a price list with its own list of tree items, replaced by setItems and followed by a
 * data-change notification. It has no addItems. It reuses ProductListAdapter's icon provider type.
 * getView shows each item's title text and, under a channel check, a price with a currency sign
 * and unit, plus an icon from the provider.
 */
package net.zenvotro.wincrm.frame.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.wincrm.R;

/**
 * PriceList Adapter
 */
public class PriceListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Holds the icon provider despite its name; it is called on every bind without a null check.
     */
    private ProductListAdapter.ProductIconProvider listener;
    /**
     * The adapter's own list, filled only through setItems.
     */
    private List<TreeItem> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     * @param provider the product icon provider
     */
    public PriceListAdapter(Activity activity,
            ProductListAdapter.ProductIconProvider provider, ProductListAdapter.BackgroundProvider backgroundProvider) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.listener = provider;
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
        // Replaces existing rows; a null list leaves the list empty and still notifies.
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
     * Suppresses the lint warning for inflating a row with a null parent.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceViewHolder viewholder;
        // A new row and holder are built only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1p03_layout, null);

            viewholder = new PriceViewHolder();
            viewholder.iconView = (ImageView) convertView.findViewById(R.id.item_fv1p03_icon);

            viewholder.nameView = (TextView) convertView.findViewById(R.id.item_fv1p03_t1);

            viewholder.priceView = (TextView) convertView.findViewById(R.id.item_fv1p03_price);

            convertView.setTag(viewholder);
        } else {
            viewholder = (PriceViewHolder) convertView.getTag();
        }

        TreeItem item = getEntry(position);

        // The name text comes from the title's getNameUrl, and null becomes empty.
        String str = item.getTitle().getNameUrl();
        str = str == null ? "" : str;
        viewholder.nameView.setText(str);

        float price = item.getConfig().getPrice();
        // A positive price is shown only when ChannelChecks.isCar4s() is true, as the fullwidth
        // yen sign, the float and the unit string; a price of 12.5 gives "￥12.5" and 12 gives
        // "￥12.0". A price of zero or below clears the text.
        if (price > 0) {
            if (ChannelChecks.isCar4s()) {
                viewholder.priceView.setText("\uffe5" + price + activity.getString(R.string.car4s_price_unit));
            }
        } else {
            viewholder.priceView.setText("");
        }

        viewholder.iconView.setImageBitmap(listener.loadIcon(item));

        return convertView;
    }

    /**
     * Keeps the icon, name and price views of one row.
     */
    static class PriceViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView priceView;
    }
}
