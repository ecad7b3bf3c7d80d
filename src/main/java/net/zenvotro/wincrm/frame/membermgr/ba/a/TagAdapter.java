/*
 * A list adapter that shows TagItem objects, one per row, as their content text plus a marker
 * view. The marker is visible only when the item's selected flag is true. The adapter holds the
 * caller's list, so changing an item and then calling notifyDataSetChanged redraws it.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.wincrm.frame.membermgr.ba.b.TagItem;
import net.zenvotro.wincrm.R;

public class TagAdapter extends BaseAdapter {
	private List<TagItem> tags;
	private LayoutInflater inflater;
	
	static class TagHolder {
		TextView contentView;
		View selectedView;
	}
	
	public TagItem getTag(int position) {
		return this.tags.get(position);
	}
	
	@Override
	public int getCount() {
		return this.tags.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getTag(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public TagAdapter(Context context, List<TagItem> tags) {
		this.tags = tags;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagHolder tagHolder = null;
		
		// New rows are inflated and their two views cached in a TagHolder; recycled rows take the
		// holder back from the view's tag.
		if (convertView == null) {
			tagHolder = new TagHolder();
			
			convertView = this.inflater.inflate(R.layout.wincrm_item_mmbr_ba_fc2500_tag_layout, null);
			tagHolder.contentView = (TextView) convertView.findViewById(R.id.tag_content);
			tagHolder.selectedView = convertView.findViewById(R.id.tag_selected);
			
			convertView.setTag(tagHolder);
		} else {
			tagHolder = (TagHolder) convertView.getTag();
		}
		
		// A null content is shown as an empty string.
		tagHolder.contentView.setText(this.tags.get(position).getContent() != null ? this.tags.get(position).getContent() : "");
		
		// 选中的便签显示选中标记
		if (this.tags.get(position).getSelected()) {
			// Both branches set visibility on every bind, so a recycled row never keeps the marker
			// state of the item it showed before.
			tagHolder.selectedView.setVisibility(View.VISIBLE);
		} else {
			tagHolder.selectedView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
