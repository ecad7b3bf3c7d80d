/*
 * Abstract list adapter that keeps a replaceable item list and leaves view creation to subclasses;
 * a null list reads as empty, and each item's id is its position.
 */
package net.zenvotro.wincrm.frame.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {

    private List<T> items;

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
}
