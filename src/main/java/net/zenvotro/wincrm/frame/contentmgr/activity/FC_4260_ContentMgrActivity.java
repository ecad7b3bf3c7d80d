package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import net.zenvotro.component.widget.HorizontalListView;
import net.zenvotro.wincrm.R;

public class FC_4260_ContentMgrActivity extends ContentMgrHoriListActivity {

    private HorizontalListView listView;

    private LinearLayout topLayout;

    /**
     * Needs the layout from onCreateContent. It binds the list to the shared adapter and places
     * the header widget in the top layout.
     */
    private void initViews() {
        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        listView = (HorizontalListView)findViewById( R.id.list );

        listView.setOnItemClickListener(this.itemClickListener);
        listView.setAdapter( this.itemAdapter );

        topLayout.addView(this.contentView.getContentView());
    }

    @Override
    protected AdapterView<?> getContentListView() {
        return listView;
    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void notifyDataChanged() {
        this.itemAdapter.notifyDataSetChanged();
        // The list height is fitted to one row each time the data changes.
        fitListHeightToFirstRow();
    }

    @Override
    protected boolean getQueryFilter() {
        return false;
    }

    @Override
    protected int getImageLoadSize() {
        return getScreenWidth();
    }

    @Override
    protected void refreshItemView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState,
                R.layout.wincrm_acvt_cont_fc_4260_layout);

        // Must run after onCreateContent, since it looks up views in that layout.
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
