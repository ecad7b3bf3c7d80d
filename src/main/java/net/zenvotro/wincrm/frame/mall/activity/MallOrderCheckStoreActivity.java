/*
 * Screen for changing the pickup address. A ListView is bound to a StoreAdapter built over a null
 * list. For each row, getView ignores the item data and convertView, and creates a new TextView
 * with fixed text. The title is set in applyPage after the base implementation runs, and the click
 * handler's btn_search branch has an empty body.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

public class MallOrderCheckStoreActivity extends ResourceDownloaderBaseActivity implements View.OnClickListener {

    private ListView listView;
    private StoreAdapter adapter;
    private Activity activity;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.wincrm_acvt_mall_check_store);
        activity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.list);
        adapter = new StoreAdapter(null);
        listView.setAdapter(adapter);
    }

    class StoreAdapter extends BaseListAdapter<M359DrugStore> {

        public StoreAdapter(List<M359DrugStore> list) {
            super(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = new TextView(activity);
            // Padding on every side is a twentieth of the screen width, for example 54 px on a
            // 1080 px screen.
            textView.setPadding(MallOrderCheckStoreActivity.this.screenWidth / 20,
                    MallOrderCheckStoreActivity.this.screenWidth / 20,
                    MallOrderCheckStoreActivity.this.screenWidth / 20,
                    MallOrderCheckStoreActivity.this.screenWidth / 20);
            textView.setText("hello store");
            return textView;
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void applyPage(PageLayout layout) {
        super.applyPage(layout);
        // Set after super.applyPage, so this title is applied after the base page layout.
        titleBar.setTitle("更换自提地址");
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_search) {
        }
    }
}
