/*
 * A drawer content screen listing items as FC4220ItemView rows under a header wrapping
 * contentView, with an empty-state label. notifyDataChanged and refreshItemView post their work to
 * the main handler. The first notifyDataChanged creates and attaches the adapter, later ones just
 * notify it, and each one restarts the ThumbnailLoadTask. Channel checks choose the divider, the
 * empty text and whether back also performs a navigation jump.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentmgr.icontext.FC4220ItemView;

public class FC_4220_ContentMgrActivity extends ContentMgrBaseActivity {

	private ListView listView;
	private TextView emptyView;

	private ThumbnailLoadTask loadTask;
	private ItemAdapter adapter;

	private void initViews() {
		ViewGroup subChildView = (ViewGroup) this.layoutInflater.inflate(
				R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
		subChildView.addView(this.contentView.getContentView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.listView = (ListView) this.findViewById(R.id.list);
		if (!ChannelChecks.isDefaultDividerChannel()) {
			this.listView.setDivider(getResources().getDrawable(R.drawable.wincrm_line_cont_fc4280_child));
		}
		this.listView.setOnItemClickListener(this.itemClickListener);
		this.listView.setOnItemLongClickListener(this.itemLongClickListener);
		this.listView.setOnScrollListener(this.imageLoaderConfig);
		this.listView.addHeaderView(subChildView);
		this.emptyView = (TextView) this.findViewById(R.id.empty);

		if (ChannelChecks.isWaitingHintChannel()) {
			this.emptyView.setText(R.string.start_activity_waiting);
		}

		Button dldButton = (Button) this.findViewById(R.id.fs_dld_center);

		dldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Here loadTags only toggles the empty label: visible with no items, hidden otherwise.
	 */
	private void loadTags() {
		if (this.items.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		} else {
			this.emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected AbsListView getContentListView() {
		return this.listView;
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	protected void notifyDataChanged() {
		// Posting lets callers on any thread use this; the adapter is created lazily on the first
		// call.
		UtilsThread.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					adapter = new ItemAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				if (loadTask != null) {
					loadTask.cancel(true);
				}

				// Each data change restarts thumbnail loading after cancelling any earlier task.
				loadTask = new ThumbnailLoadTask();
				loadTask.execute();

				loadTags();
			}
		});
	}

	@Override
	protected boolean getQueryFilter() {
		return false;
	}

	@Override
	protected int getImageLoadSize() {
		// Images load at full screen width.
		return getScreenWidth();
	}

	@Override
	protected void refreshItemView() {
		UtilsThread.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				loadTags();
			}
		});
	}

	/**
	 * Rows are FC4220ItemView instances; a recycled convertView is cast back and rebound to the
	 * item at that position.
	 */
	private class ItemAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			FC4220ItemView itemView;
			if (convertView != null) {
				itemView = (FC4220ItemView) convertView;
			} else {
				itemView = (FC4220ItemView) layoutInflater.inflate(
						R.layout.wincrm_item_cont_4220_layout, parent, false);
			}

			ContentItem item = items.get(position);
			itemView.bind(item);

			return itemView;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the default back handling and adds a jump back on that channel.
		if (ChannelChecks.isJumpBackChannel()) {
			NaviEngine.doJumpBack(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.onCreateContent(savedInstanceState,
				R.layout.wincrm_acvt_cont_fc_4210_has_draw_layout);
		initViews();
	}
}
