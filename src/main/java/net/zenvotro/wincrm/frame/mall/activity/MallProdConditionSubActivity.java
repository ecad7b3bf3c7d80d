/*
 * Shows the values of one attribute group as a checkbox list and lets the user choose one of them,
 * then hands the choice back to the screen that opened it. onCreate fills selectedOptions from the
 * values already flagged as selected. The click listener edits that list. getView draws each
 * checkbox from it. The OK button writes the final flags and returns RESULT_OK. The group comes
 * from TempData and is carried across a configuration change by onRetainNonConfigurationInstance.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.AttributeGroup;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;

/**
 * 商品筛选子页面
 *
 */
public class MallProdConditionSubActivity extends MallBaseActivity implements OnClickListener {

    private TitleBarView titleBar;
    private ListView listView;
    private ConditionAdapter adapter;
    private AttributeGroup condItem;
    /**
     * Holds the choice while the screen is open. Checkbox state is read from this list, not from
     * isSelected, so a value the user unticks shows unticked even though its flag is only cleared
     * in the listener.
     */
    private List<AttributeGroup.AttributeValue> selectedOptions;
    private String title;
    /**
     * Makes the list behave as single choice: every other option is dropped, and its checkbox is
     * unchecked when it is currently in the list. Rows not on screen are not found by
     * findViewWithTag; getView checks them from selectedOptions when they come back.
     */
    private OnClickListener optionClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AttributeGroup.AttributeValue option = (AttributeGroup.AttributeValue) v.getTag();
            for (AttributeGroup.AttributeValue opt : condItem.getValues())
            {
            	// Values are matched by description text, not identity. A different value with the
            	// same description as the clicked one is therefore not dropped.
            	if(!opt.getValueDescription().equals(option.getValueDescription())){
            		 CheckBox chkBox = (CheckBox) listView.findViewWithTag(opt);
                     if (chkBox != null) {
                         chkBox.setChecked(false);
                     }
                     opt.setSelected(false);
                     selectedOptions.remove(opt);
            	}
            }
        	
        	
            // A CheckBox toggles itself before its click listener runs, so isChecked here is the
            // state after the click.
            if (((CheckBox) v).isChecked()) {
            	// The guard keeps a value from being added twice when it is clicked on, off and on
            	// again.
            	if(!selectedOptions.contains(option)){
            		 selectedOptions.add(option);
            	}
               
            }else{
            	option.setSelected(false);
            	selectedOptions.remove(option);
            }
        }
    };
    
    private void setupTitleBar() {	
		titleBar = (TitleBarView)findViewById(R.id.title_bar);
		titleBar.setBackListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(MallProdConditionSubActivity.this);
			}
		});
		
		// title is also passed to setPageInfoWithExtra at the end of onCreate, so this method must
		// run before that call.
		title = getIntent().getStringExtra("extra_mall_title");
		titleBar.setTitle(title);
	}
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mall_prod_cond_ok_v :
            	WinStatUtils.addEvent(MallProdConditionSubActivity.this ,"FC_FILTERLIST_MODE_OK",getString(R.string.fc_filterlist_mode_ok));
                // Only values still in the list get the flag set here. Values dropped by clicks
                // already had their flag cleared in the listener.
                for (AttributeGroup.AttributeValue opt : selectedOptions)
                {
                	opt.setSelected(true);
                }
                // The result is set before going back. Leaving through the title bar's back button
                // skips this, so the caller gets the default RESULT_CANCELED.
                setResult(RESULT_OK);
                NaviEngine.doJumpBack(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mall_prod_conditions_layout);
        setupTitleBar();
        // The group is taken out of TempData, so it is read once; a screen made again (e.g. on
        // rotation) keeps the group it had. When it is absent the list stays empty.
        condItem = (AttributeGroup) getLastNonConfigurationInstance();
        if (condItem == null) {
            condItem = (AttributeGroup) TempData.pop("extra_prod_condit_item");
        }
        selectedOptions = new ArrayList<AttributeGroup.AttributeValue>();
        listView = (ListView) this.findViewById(R.id.mall_prod_cond_listv);
        adapter = new ConditionAdapter(this);
        if (condItem != null) {
            if (condItem.getValues() != null)
            {
            	for (AttributeGroup.AttributeValue opt : condItem.getValues())
                {
                	if(opt.isSelected()){
                		selectedOptions.add(opt);
                	}
                }
            }
            adapter.setItems(condItem.getValues());
        }
        listView.setAdapter(adapter);
        // 底部按钮边框始终显示
        this.findViewById(R.id.mall_prod_cond_btm_v).setVisibility(View.VISIBLE);
        // 重置隐藏
        this.findViewById(R.id.mall_prod_cond_reset_v).setVisibility(View.GONE); 
        this.findViewById(R.id.mall_prod_cond_ok_v).setOnClickListener(this);
        
        setPageInfoWithExtra("FC_SUB_FILTERLIST",null,null,title);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return condItem;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class ConditionAdapter extends ListBaseAdapter<AttributeGroup.AttributeValue> {
        public ConditionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConditionViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wincrm_item_mall_prod_conditions_sub_layout, null);
                holder = new ConditionViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_mall_prod_cond_sub_chkbox);
                // The listener is attached once per inflated row. The tag set below tells it which
                // value the recycled row holds now.
                holder.checkBox.setOnClickListener(optionClickListener);
                holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wincrm_checkbox_students_register, 0, 0, 0);

                convertView.setTag(holder);
            } else {
                holder = (ConditionViewHolder) convertView.getTag();
            }
           
            AttributeGroup.AttributeValue item = getItem(position);

            // Rows are reused, so the checked state must be set on every bind, or a recycled row
            // would keep the previous value's tick.
            holder.checkBox.setChecked(selectedOptions.contains(item));
            holder.checkBox.setText(item.getValueDescription());
            // The value is also the key that the listener's findViewWithTag looks up, which
            // matches by equals on the tag.
            holder.checkBox.setTag(item);

            return convertView;
        }
    }

    static class ConditionViewHolder {
        public CheckBox checkBox;
    }

}
