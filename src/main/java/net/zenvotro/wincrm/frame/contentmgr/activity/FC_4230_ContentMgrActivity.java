/*
 * A drawer content screen with a plain list of FC4220ItemView rows under a header wrapping
 * contentView. The adapter is attached in initViews. notifyDataChanged updates the adapter and the
 * empty label directly on the calling thread, with no thumbnail task, and refreshItemView does
 * nothing.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentmgr.icontext.FC4220ItemView;

public class FC_4230_ContentMgrActivity extends ContentMgrBaseActivity {

    private ListView listView;
    private TextView emptyView;

    private void initViews() {

        this.emptyView = (TextView) this.findViewById(net.zenvotro.wincrm.R.id.empty);
        this.listView = (ListView) this.findViewById(net.zenvotro.wincrm.R.id.list);
        ViewGroup subChildView = (ViewGroup) this.layoutInflater.inflate(
                net.zenvotro.wincrm.R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);

        subChildView.addView(this.contentView.getContentView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The header is added before setAdapter.
        this.listView.addHeaderView(subChildView);
        this.listView.setOnScrollListener(imageLoaderConfig);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        this.listView.setAdapter(adapter);
    }

    /**
     * Reads items directly, so counts and rows reflect the shared list at the time of each notify.
     */
    private BaseAdapter adapter = new BaseAdapter() {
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
                        net.zenvotro.wincrm.R.layout.wincrm_item_cont_4220_layout, parent, false);
            }

            ContentItem item = items.get(position);
            itemView.bind(item);

            return itemView;
        }
    };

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
        adapter.notifyDataSetChanged();

        // The empty label follows the item count after each data change.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses its own list layout; initViews runs afterwards because it looks up list and empty
        // in that layout.
        this.onCreateContent(savedInstanceState,
                net.zenvotro.wincrm.R.layout.wincrm_acvt_cont_fc_4230_list_layout);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
