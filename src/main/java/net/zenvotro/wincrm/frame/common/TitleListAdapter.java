/*
 * Backs a one-line title list with its own list of tree items, replaced by setItems and followed
 * by a data-change notification. getView reuses rows through a holder in the view tag. It shows
 * each item's title text, with null shown as empty.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.wincrm.R;

/**
 * TitleList Adapter
 */
public class TitleListAdapter extends BaseAdapter {

    private Activity activity = null;
    private LayoutInflater inflater;
    /**
     * Own copy of the entries, filled only by setItems.
     */
    private List<TreeItem> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     */
    public TitleListAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        items = new ArrayList<TreeItem>();
    }

    public TreeItem getEntry(int position) {
        // ArrayList.get throws for a position outside 0..getCount()-1.
        return items.get(position);
    }

    /**
     * set entry items
     * @param list a list of items
     */
    public void setItems(List<TreeItem> list) {
        // Clearing first makes this a replace; a null list leaves the adapter empty and still
        // notifies.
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
        // The position is the ID, so IDs shift when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder viewholder;
        // A row is inflated only when no recycled view is given; the holder kept in its tag avoids
        // repeated lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1p01_layout, null);

            viewholder = new TitleViewHolder();
            viewholder.titleView = (TextView) convertView.findViewById(R.id.item_fv1p00_t1);

            convertView.setTag(viewholder);
        } else {
            viewholder = (TitleViewHolder) convertView.getTag();
        }

        TreeItem item = getEntry(position);

        // The title's getNameUrl value is the row text, and null becomes empty so a recycled row
        // is cleared.
        String str = item.getTitle().getNameUrl();
        str = str == null ? "" : str;
        viewholder.titleView.setText(str);

        return convertView;
    }

    static class TitleViewHolder {
        public TextView titleView;
    }
}
