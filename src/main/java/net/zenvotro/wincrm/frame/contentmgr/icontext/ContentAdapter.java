/*
 * Backs a list with ContentItem rows and picks one of two row views for each item. Items with
 * downloads disabled get an FC4210ItemView and the others get an FC4210ItemDownloadView. setItems
 * copies the given list into the adapter's own list and notifies observers. getView reuses a
 * convertView only when its tag names the same row class; otherwise it inflates the matching
 * layout, and in both cases it binds the item.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.wincrm.R;

public class ContentAdapter extends BaseAdapter {
	private List<ContentItem> items = new ArrayList<ContentItem>();
	private Context context;

	private final LayoutInflater inflater;
	
	public ContentAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * A null list just empties the adapter. Elements are copied into the adapter's own list, so
	 * changes to the caller's list don't show until setItems is called again.
	 */
	public void setItems(List<ContentItem> items) {
		this.items.clear();

		if (null != items) {
			for (ContentItem item : items) {
				this.items.add(item);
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
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		ContentItem item = items.get(position);
		// Must agree with the type getView chooses and stay within 0 to getViewTypeCount() - 1.
		return (item.isDownloadDisabled() ? 0 : 1);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = null;
		ContentItem item = items.get(position);
		int type = (item.isDownloadDisabled() ? 0 : 1);
		
		switch(type) {
		case 0:
			if (convertView != null
					&& "FC4210ItemView".equals(convertView.getTag())) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.wincrm_item_widget_icontext_brand_normal_layout, viewGroup, false);
				// The tag marks the inflated view, so a later getView can tell it is reusable for
				// this type.
				view.setTag("FC4210ItemView");
			}
			
			FC4210ItemView itemView = (FC4210ItemView) view;
			itemView.bind(item);
			break;
			
		case 1:
			if (convertView != null
					&& "FC4210ItemDownloadView".equals(convertView.getTag())) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.wincrm_item_widget_icontext_brand_layout, viewGroup, false);
				view.setTag("FC4210ItemDownloadView");
			}
			
			FC4210ItemDownloadView downloadableTextItemView = (FC4210ItemDownloadView) view;
			downloadableTextItemView.bind(item);
			break;
		}
		
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
