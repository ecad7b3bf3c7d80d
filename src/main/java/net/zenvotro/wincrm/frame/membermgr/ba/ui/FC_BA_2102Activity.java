/*
 * Lists the completed reservations that FC_BA_2100 passes under the key "competedDatas", one row
 * per order showing its type as the time, its content and its name, and shows the count in the
 * title. The list is read once in onCreate and not replaced afterwards, so the adapter never needs
 * a refresh.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ShopInfo;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

public class FC_BA_2102Activity extends BaseWinstatActivity{
    
    private TitleBarView titleBar;

    private LayoutInflater inflater;
    
    private ListView recordList;
    
    private RecordAdapter recordAdapter;
    
    private List<ShopInfo> records;
    
    private void initViews() {
        
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.recordList = (ListView) findViewById(R.id.member_service_records_lv);
        
    }
    
    private void initData(){
        
        Bundle extras = getIntent().getExtras();
        // Needs the extras bundle and the list to be present; the unchecked cast relies on the
        // sender having put a List of ShopInfo.
        records = (List<ShopInfo>)extras.getSerializable("competedDatas");
        
        this.inflater = LayoutInflater.from(this);
        this.recordAdapter = new RecordAdapter();
        this.recordList.setAdapter(this.recordAdapter);
        
        // The title is the base string with the count appended, so three records give "( 3 )"
        // after it.
        this.titleBar.setTitle(this.getString(R.string.mmbr_loreal_ba_fc2504_title)+"( "+records.size()+" )");
    }
    
    private void initListeners() {
        
        this.titleBar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2102Activity.this);
            }
        });
        
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2504_layout);
        
        // Views are bound first, because initData and initListeners use titleBar and
        // recordList.
        initViews();
        
        initData();
        
        initListeners();

        setPageId("FC_BA_2102");
        updateStatAccount();
    }
    
    /**
     * Adapter over records, in which positions are list indices and double as item ids.
     */
    class RecordAdapter extends BaseAdapter {
        
        public ShopInfo getRecord(int position){
            return FC_BA_2102Activity.this.records.get(position);
        }
        
        @Override
        public int getCount() {
            return FC_BA_2102Activity.this.records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder = null;
            // A recycled row reuses the ViewHolder in its tag, so the lookups happen only on first
            // inflation.
            if (convertView == null) {
                
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_fc2504_layout, null);
                
                holder.timeText = (TextView) convertView.findViewById(R.id.mmbr_ser_recds_time);
                holder.contentText = (TextView) convertView.findViewById(R.id.mmbr_ser_recds_content);
                holder.nameText = (TextView) convertView.findViewById(R.id.mmbr_ser_recds_name);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            ShopInfo record = FC_BA_2102Activity.this.records.get(position);
            
            // Null fields show as "---".
            holder.timeText.setText(record.type != null?record.type:"---");
            holder.contentText.setText(record.content != null?record.content:"---");
            holder.nameText.setText(record.name != null?record.name:"---");
            
            return convertView;
        }
        
        class ViewHolder {
            
            TextView timeText;
            
            TextView contentText;
            
            TextView nameText;
        }
    }
    
}
