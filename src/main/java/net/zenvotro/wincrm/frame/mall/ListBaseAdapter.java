/*
 * Generic base for list adapters. It keeps its own copy of the items, answers count and item
 * lookups from that copy, and uses the position as the item id; subclasses supply getView and can
 * inflate rows with the shared inflater.
 */
package net.zenvotro.wincrm.frame.mall;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {
	
	protected LayoutInflater inflater;

	protected Context context;

	/**
	 * Private copy that setItems refills; it is never replaced, so getCount never sees null.
	 */
	private List<T> items = new ArrayList<T>();
	
	public ListBaseAdapter(Context context) {

		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Null clears the list; in every case the view is notified.
	 */
	public void setItems(List<T> items) {

		this.items.clear();
		if (items != null) {
		    this.items.addAll(items);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public T getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids equal positions, so an item's id changes whenever the list is reordered or
		// shortened.
		return position;
	}
}
