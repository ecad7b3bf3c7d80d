/*
 * Lists the activities returned by the user info query, below a header of month and valid point
 * counts. Tapping a row opens FC_ScanRecordDetailsActivity for that activity. onCreate sets up the
 * list and header, then loadSummary sends the request. When the request succeeds, work posted to
 * the main thread replaces the header text and the list contents. The list starts empty and is
 * filled only from that response.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.CrmProtocolManager;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.ActivityPoints;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;

public class FC_ScanRecordNewActivity extends ResourceDownloaderBaseActivity {

    private ListView listView;

    private SummaryAdapter adapter;

    private List<ProdDetail> records;

    private TextView statText;

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.component_acvt_cmmn_fv_1000_list_layout);

        initListView();
        loadSummary();

        setPageInfoWithExtra("FC_SCANRECORD_ACTIVITY", null, null,
                getString(R.string.userbehavior_scanqrrecord));
    }

    private void initListView() {
        findViewById(R.id.content).setBackgroundResource(R.color.bg_acvt_gray);
        listView = (ListView) findViewById(R.id.list);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);
        listView.setPadding(10, 10, 10, 10);
        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        addStatHeader();

        records = new ArrayList<ProdDetail>();
        adapter = new SummaryAdapter(records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position 0 is the statistics header
                if (position > 0) {
                    // The header takes position 0, so list position 1 maps to records index 0.
                    ProdDetail prod = records.get(position - 1);
                    // FC_ScanRecordDetailsActivity reads these extras: "key" as the activity code
                    // it queries and counts by, and "value" as its title.
                    Intent intent = new Intent(activity, FC_ScanRecordDetailsActivity.class);
                    intent.putExtra("key", prod.getCode());
                    intent.putExtra("value", prod.getName());
                    NaviEngine.doJumpForward(activity, intent);
                }
            }
        });
    }

    private void addStatHeader() {
        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        headerLayout.setPadding(0, 0, 0, 30);
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        statText = new TextView(activity);
        statText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        statText.setTextSize(18);
        statText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        statText.setTextColor(Color.parseColor("#323232"));
        statText.setBackgroundColor(Color.parseColor("#ffffff"));
        statText.setPadding(30, 50, 30, 50);
        // Both counts show "xx" until loadSummary's response arrives.
        statText.setText(String.format(getString(R.string.scan_code_stat), "xx", "xx"));
        headerLayout.addView(statText);
        listView.addHeaderView(headerLayout);
        listView.setVisibility(View.VISIBLE);
    }

    private void loadSummary() {
        // The request takes no key. One response supplies both the header counts and the activity
        // list.
        CrmProtocolManager.getInstance(activity).queryUserInfo(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int errorID, final ResponseParser responseParser,
                    String idekey) {
                // Views and records are changed only inside this runnable, which goes through the
                // main handler.
                UtilsThread.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseParser.error == 0) {
                            ActivityPoints userInfo = new ActivityPoints(responseParser.content);
                            statText.setText(String.format(getString(R.string.scan_code_stat),
                                    userInfo.getMonthPointNum(), userInfo.getValidPointNum()));
                            // The list is cleared before adding, so a repeated response replaces
                            // the rows instead of appending to them.
                            records.clear();
                            records.addAll(userInfo.getActList());
                            adapter.setItems(records);
                        }
                    }
                });
            }
        });
    }

    private class SummaryAdapter extends BaseListAdapter<ProdDetail> {

        private ItemHolder holder;

        public SummaryAdapter(List<ProdDetail> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            holder = null;
            if (convertView == null) {
                holder = new ItemHolder();
                // Rows are plain TextViews built in code with a right arrow drawable. The holder
                // keeps that view so recycled rows only need new text.
                TextView textView = new TextView(activity);
                convertView = textView;
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                textView.setTextSize(18);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.parseColor("#323232"));
                textView.setBackgroundResource(R.drawable.selector_btn_white_gray_common);
                textView.setPadding(30, 35, 30, 35);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.wincrm_icon_right_arrow), null);
                holder.textView = textView;
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Only the name is shown. The code is used only when the row is clicked.
            holder.textView.setText(items.get(position).getName());
            return convertView;
        }

        class ItemHolder {
            private TextView textView;
        }
    }
}
