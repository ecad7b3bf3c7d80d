/*
 * Backs a points-exchange list with its own list of tree items, replaced by setItems or extended
 * by addItems, each followed by a data-change notification. getView recycles rows through a holder
 * in the view tag. Each row shows the item's name, its stored quantity framed by string resources,
 * its price as whole points, and an icon from the PointsIconProvider.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.wincrm.R;

/**
 * PointsList Adapter
 */
public class PointsListAdapter extends BaseAdapter {
    /**
     * PointsListener
     */
    public interface PointsListener {

    }

    /**
     * PointsIconProvider
     */
    public interface PointsIconProvider {
        /**
         * load points icon
         * @param obj points content
         * @return icon bitmap
         */
        public Bitmap loadIcon(TreeItem obj);
    }

    /**
     * Used to resolve the storage label, unit and points strings on each bind.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Receives the whole tree item on each bind and is called without a null check.
     */
    private PointsIconProvider iconProvider;
    /**
     * Own copy of the entries; getEntry, getItem and getView all index into it by list position.
     */
    private List<TreeItem> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     * @param provider the points icon provider
     * @param listener points list event listener
     */
    public PointsListAdapter(Activity activity, PointsIconProvider provider, PointsListener listener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.iconProvider = provider;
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
        // Replaces all rows; a null list empties the adapter and still notifies.
        items.clear();
        if (list != null) {
            for (TreeItem item : list) {
                items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * add entry items
     * @param list a list of items
     */
    public void addItems(List<TreeItem> list) {
        // Appends; a null list adds nothing but still triggers a redraw.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PointsViewHolder viewholder;
        // Rows are inflated only when no recycled view is passed in; the holder is then attached
        // to the tag for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1p02_layout, null);

            viewholder = new PointsViewHolder();

            viewholder.iconView = (ImageView) convertView.findViewById(R.id.item_fv1p02_icon);

            viewholder.nameView = (TextView) convertView.findViewById(R.id.item_fv1p02_t1);
            viewholder.storageView = (TextView) convertView.findViewById(R.id.item_fv1p02_t2);

            viewholder.pointsView = (TextView) convertView.findViewById(R.id.item_fv1p02_points);

            convertView.setTag(viewholder);
        } else {
            viewholder = (PointsViewHolder) convertView.getTag();
        }

        TreeItem item = getEntry(position);

        String str = item.getConfig().getName();
        // A null name is shown as an empty string.
        str = str == null ? "" : str;
        viewholder.nameView.setText(str);

        // The quantity is turned into text and placed between the storage label and unit strings;
        // for example, a quantity of 5 gives label + "5" + unit.
        str = String.valueOf(item.getConfig().getQuantity());
        str = str == null ? "" : str;
        viewholder.storageView.setText(activity.getString(R.string.exchange_storage)
                                       + str + activity.getString(R.string.exchange_storage_unit));

        // The float price is cast to int, which truncates toward zero: 99.9 shows as 99 followed
        // by the points suffix.
        str = String.valueOf((int) item.getConfig().getPrice());
        viewholder.pointsView.setText(str + activity.getString(R.string.exchange_storage_points));

        viewholder.iconView.setImageBitmap(iconProvider.loadIcon(item));

        return convertView;
    }

    /**
     * Holds the four child views found when the row was inflated.
     */
    static class PointsViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView storageView;
        public TextView pointsView;
    }
}
