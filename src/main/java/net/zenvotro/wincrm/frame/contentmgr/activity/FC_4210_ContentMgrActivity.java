/*
 * A drawer content screen whose list has a header wrapping contentView and rows from
 * ContentAdapter, plus an empty-state label and a button that opens the download screen. Each
 * notifyDataChanged cancels any running ThumbnailLoadTask, starts a new one, hands items to the
 * adapter and updates the empty label. The loaded flag is true from onCreate and then set by the
 * loading listener's result; together with an empty item list, it decides whether the label shows.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentAdapter;
import net.zenvotro.wincrm.frame.downloadui.DownloadActivityV2;

public class FC_4210_ContentMgrActivity extends ContentMgrBaseActivity {

	/**
	 * Static, so it holds the value from the latest onCreate; returned as the image load size.
	 */
	private static int drawerWidth = 0;
	private ThumbnailLoadTask loadTask = null;
	private ContentAdapter contentAdapter = null;

	private ListView listView;
	private TextView emptyView;
	private boolean loaded;

	private void initViews() {
		this.contentView.setListener(this.loadingListener);

		ViewGroup subChildView = (ViewGroup) this.layoutInflater.inflate(
				R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
		subChildView.addView(this.contentView.getContentView(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		this.listView = (ListView) this.findViewById(R.id.list);
		this.listView.setOnItemClickListener(itemClickListener);
		this.listView.setLongClickable(true);
		this.listView.setOnItemLongClickListener(itemLongClickListener);
		this.listView.setOnScrollListener(imageLoaderConfig);
		this.listView.addHeaderView(subChildView);
		this.contentAdapter = new ContentAdapter(context);
		this.listView.setAdapter(this.contentAdapter);

		this.emptyView = (TextView) this.findViewById(R.id.empty);

		Button dldButton = (Button) this.findViewById(R.id.fs_dld_center);

		dldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTags();
			}
		});

	}

	/**
	 * Private to this class and separate from the base class's own private loadTags; it opens
	 * DownloadActivityV2 as a forward navigation jump.
	 */
	private void loadTags() {
		Intent intent = new Intent(context, DownloadActivityV2.class);

		NaviEngine.doJumpForward(FC_4210_ContentMgrActivity.this, intent);
	}

	private void updateEmptyView() {
		// The label shows only for an empty list after loading reported success.
		if (items.size() == 0 && loaded) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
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
		// Cancels the previous thumbnail task so that only the newest one runs for the current
		// items.
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = new ThumbnailLoadTask();
		loadTask.execute();

		this.contentAdapter.setItems(items);

        updateEmptyView();
	}

	@Override
	protected boolean getQueryFilter() {
		return true;
	}

	@Override
	protected int getImageLoadSize() {
		return drawerWidth;
	}

	@Override
	protected void refreshItemView() {
		updateEmptyView();
		this.contentAdapter.notifyDataSetChanged();
	}

	private ResourceDownloadPage.Listener loadingListener = new ResourceDownloadPage.Listener() {
		@Override
		public void onFinished(final boolean result) {
			// Touches views through runOnUiThread, so the update happens on the UI thread whatever
			// thread reports the result.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loaded = result;
					// A failed load also notifies the adapter; a successful one only updates the
					// empty label.
					if (!loaded)
						refreshItemView();
					else
						updateEmptyView();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.onCreateContent(savedInstanceState,
				R.layout.wincrm_acvt_cont_fc_4210_has_draw_layout);
		loaded = true;
		// The image size is one fifth of the screen width: 1080 px gives 216.
		drawerWidth = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.2f);

		// Runs after onCreateContent, which sets up the layout that initViews looks up.
		initViews();
	}
}
