/*
 * A single-choice dialog lists strings with one checkbox per row and records the ticked string in
 * selectedItem. Until the user ticks something, the row equal to defaultSelection shows as
 * checked. The confirm button calls onConfirm only after a pick has been made, and the back key
 * calls onCancel. The context must be an Activity, because it is cast to one to post adapter setup
 * to the UI thread.
 */
package net.zenvotro.component.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.toast.ToastHelper;

import java.util.ArrayList;

/**
 * 单项选择列表
 */
public class ChannelPickDialog extends Dialog implements View.OnClickListener {
	private ArrayList<String> items;
	private Context context;
	private ListView listView;
	private TextView titleView;
	private Button submitButton;
	private ChannelAdapter adapter;
	private ChannelPickListener listener;
	private LayoutInflater inflater;
	/**
	 * selectedItem stays null until a checkbox changes; unticking sets it to an empty string, not
	 * back to null.
	 */
	private String title, selectedItem, allowEmpty, defaultSelection;

	public ChannelPickDialog(Context context, String title,
			ArrayList<String> items, String allowEmpty, String defaultSelection) {
		super(context, R.style.dialog);
		inflater = getLayoutInflater();
		this.context = context;
		this.items = items;
		this.title = title;
		this.allowEmpty = allowEmpty;
		this.defaultSelection = defaultSelection;
		// The content view must be set before initViews, because initViews looks up its children
		// with findViewById.
		setContentView(R.layout.component_slect_dialog_layout);
		initViews();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.channellist);
		titleView = (TextView) findViewById(R.id.title);
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adapter == null) {
					adapter = new ChannelAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}

		});
	}

	public void setListener(ChannelPickListener listener) {
		this.listener = listener;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A row click only redraws the rows; selection changes come from the checkbox
			// listeners in getView.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already cancels the dialog, so the listener is told after it has
		// started closing.
		if (null != listener) {
			listener.onCancel();
		}
		this.dismiss();
	}

	@Override
	public void onClick(View v) {

		// With nothing picked and an empty defaultSelection, a toast is shown and the dialog stays
		// open. A non-empty or null defaultSelection closes it without calling onConfirm. After a
		// tick then untick, selectedItem is an empty string, so this branch is skipped and
		// onConfirm still fires.
		if (selectedItem == null) {
			if ("".equals(defaultSelection)) {
				ToastHelper.showMessage(context, "");
			} else {
				dismiss();
			}
		} else {
			dismiss();
			if (listener != null)
				listener.onConfirm();
		}
	}

	public interface ChannelPickListener {
		public void onCancel();

		public void onConfirm();
	}

	private class ChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled through the ChannelViewHolder stored in the view tag, so every
			// field below is reset on each bind.
			ChannelViewHolder holder = null;

			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.component_pick_item_layout, null);
				holder = new ChannelViewHolder();

				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.icons);

				convertView.setTag(holder);
			} else {
				holder = (ChannelViewHolder) convertView.getTag();
			}

			holder.nameView.setText(items.get(position));
			// The old listener is removed first, so the setChecked calls below do not run a
			// recycled row's listener and overwrite selectedItem.
			holder.checkBox.setOnCheckedChangeListener(null);

			// Both allowEmpty branches mark a row checked if it equals selectedItem, or
			// defaultSelection while nothing has been picked yet. TextUtils.equals treats two
			// nulls as equal.
			if (allowEmpty.equals("")) {
				if (selectedItem == null) {
					holder.checkBox.setChecked(TextUtils.equals(
							defaultSelection, items.get(position)));
				} else {
					holder.checkBox.setChecked(TextUtils.equals(
							items.get(position), selectedItem));
				}
			} else {
				if (selectedItem == null) {
					holder.checkBox.setChecked(TextUtils.equals(
							defaultSelection, items.get(position)));
				} else {
					holder.checkBox.setChecked(TextUtils.equals(
							items.get(position), selectedItem));
				}
			}
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// When allowEmpty is empty, each change refreshes the list so other
							// rows lose their tick. Otherwise only selectedItem is updated, and
							// other rows keep a visible tick until they are redrawn.
							if (allowEmpty.equals("")) {
								if (isChecked) {
									selectedItem = items.get(position);
									adapter.notifyDataSetChanged();
								} else {
									selectedItem = "";
									adapter.notifyDataSetChanged();
								}
							} else {
								if (isChecked) {
									selectedItem = items.get(position);
								} else {
									selectedItem = "";
								}
							}
						}
					});

			return convertView;
		}

		class ChannelViewHolder {
			TextView nameView;
			CheckBox checkBox;
		}
	}
}
