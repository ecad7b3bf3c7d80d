/*
 * A two-level list adapter: each outer row shows a group title and an embedded ListView of
 * customers, and a child-row tap is reported through ChildClickListener. Each group is a
 * SparseArray where key 6440 holds the title text and key 6456 holds the List<CustomerInfo2> for
 * that group. getView builds a fresh ChildAdapter over that list for every outer row it binds. The
 * showTags flag, fixed at construction, makes every child row show either the customer's tags or
 * their return-visit remark.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.a;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.wincrm.R;

/** 
 * BA Appoint adapter<br>
 * 【折叠adapter】<br>
 */
public class NestingAdapter extends BaseAdapter {
	/**
	 * One entry per outer row, and getCount returns its size; the list is kept by reference, so
	 * callers must call notifyDataSetChanged after changing it.
	 */
	private List<SparseArray<Object>> groups;
	private boolean showTags = true; // 标志是否展示便签和离店随访的显示
	/**
	 * Stays null until setOnChildClickListener is called, and each child click handler
	 * dereferences it directly.
	 */
	private ChildClickListener listener;
	private LayoutInflater inflater;
	
	static class GroupHolder {
		TextView titleView;
		ListView listView;
	}
	
	public SparseArray<Object> getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}
	
	@Override
	public int getCount() {
		return this.groups.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getGroup(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Delegates to the two-argument constructor, so showTags is the only thing it adds; that
	 * constructor alone leaves showTags at true.
	 */
	public NestingAdapter(Context context, List<SparseArray<Object>> groups, boolean showTags) {
		this(context, groups);
		this.showTags = showTags;
	}
	
	/**
	 * 
	 * @param context
	 * @param groups  List<SparseArray<Object>>,SparseArray<Object> 6440-->title 6456-->child
	 */
	@SuppressWarnings("unchecked")
	public NestingAdapter(Context context, List<SparseArray<Object>> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public View getView(final int groupPosition, View convertView, ViewGroup parent) {
		GroupHolder holder = null;

		// A null convertView means a new row is inflated and its views are cached in a GroupHolder
		// tag; a recycled row reuses that holder instead of calling findViewById again.
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = this.inflater.inflate(R.layout.wincrm_item_mmbr_ba_nesting_parent_layout, null);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.parent_title);
			holder.listView = (ListView) convertView.findViewById(R.id.parent_lv);			
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		// The value under key 6440 is cast to CharSequence, so it must be a String or another
		// CharSequence, or this cast throws.
		holder.titleView.setText((CharSequence) this.getGroup(groupPosition).get(6440));
		
		// A new child adapter is built on every bind, so a recycled row never shows the previous
		// group's customers.
		final ChildAdapter childAdapter = new ChildAdapter(this.getGroup(groupPosition).get(6456));
		holder.listView.setAdapter(childAdapter);
		
		// The listener is replaced on each bind, so a tap always resolves against the childAdapter
		// of the group now shown in this row.
		holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NestingAdapter.this.listener.onChildClick(childAdapter.getMember(position));
			}
			
		});

		return convertView;
	}
	
	public void setOnChildClickListener(ChildClickListener l) {
		this.listener = l;
	}
	
	public interface ChildClickListener {
		void onChildClick(CustomerInfo2 member);
	}
	
	/**
	 * An inner (non-static) class, so it can use the outer inflater and read showTags.
	 */
	class ChildAdapter extends BaseAdapter {
		private List<CustomerInfo2> items;
		
		@SuppressWarnings("unchecked")
		public ChildAdapter(Object obj) {
			// The value stored under key 6456 must be a List of CustomerInfo2, because this
			// unchecked cast makes any other type fail only later, when items are read.
			this.items = (List<CustomerInfo2>) obj;
		}
		
		public CustomerInfo2 getMember(int position) {
			return this.items.get(position);
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getMember(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChildHolder holder = null;
			
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_nesting_child_layout, null);
				
				holder.keyView = (TextView) convertView.findViewById(R.id.child_key);
				holder.valueView = (TextView) convertView.findViewById(R.id.child_value);
				
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			// A null name is shown as an empty string rather than passed to setText.
			holder.keyView.setText(this.getMember(position).getName() != null ? this.getMember(position).getName() : "");
						
			if (NestingAdapter.this.showTags) {
				// 显示便签
				if (this.getMember(position).getTags() != null) {
					// Every tag is followed by "、" and the last one is then deleted, so ["A","B"]
					// builds "(A、B、", which becomes "(A、B)". With an empty list, the deletion
					// removes "(" and the text is just ")".
					StringBuilder strBuffer = new StringBuilder();
					strBuffer.append("(");
					for (String tagStr : this.getMember(position).getTags()) {
						strBuffer.append(tagStr + "、");
					}
					strBuffer.deleteCharAt(strBuffer.length() - 1); // 去除最后一个符号
					strBuffer.append(")");
					
					holder.valueView.setText(strBuffer.toString());
				} else {
					holder.valueView.setText("( - )");
				}
			} else {
				// In this mode, "( - )" is shown when there is no return visit or when its remark
				// is null; otherwise the remark appears in parentheses.
				if (this.getMember(position).getReturnVisit() != null) {
					holder.valueView.setText(this.getMember(position).getReturnVisit().getRemark() != null ? "(" + this.getMember(position).getReturnVisit().getRemark() + ")" : "( - )");
				} else {
					holder.valueView.setText("( - )");
				}
			}
			
			return convertView;
		}
		
		class ChildHolder {
			TextView keyView;
			TextView valueView;
		}

	}

}
