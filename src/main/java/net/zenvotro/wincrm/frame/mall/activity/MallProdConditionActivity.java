/*
 * Edits the filter conditions of a product search and hands the updated request back to the caller
 * through TempData. The caller puts two ProductFilter objects under "extra_prods_req" and
 * "extra_assist_prods_req". loadData pops them, resets the first and asks MallApi.queryConditions
 * for the attribute groups. When the groups arrive, restoreSelection marks the values that the
 * second filter already holds, and selectedKeys tracks selected values so the reset button is
 * enabled only while something is picked. Tapping a group opens MallProdConditionSubActivity for
 * it. OK writes the selections into requestParams and sets RESULT_OK, while back returns
 * requestParams without setting a result.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.AttributeGroup;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

public class MallProdConditionActivity extends MallBaseActivity 
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = MallProdConditionActivity.class.getSimpleName();
    private TitleBarView titleBar;
    private ListView listView;
    private View resetButton;
    
    private List<AttributeGroup> filterGroups;
    private FilterAdapter adapter;
    
    /**
     * 筛选子Activity返回的结果标志
     */
    public static final int filterRequestCode = R.string.mall_filter_sub;
    
    private ProductFilter requestParams;
    /**
     * Only read here: it supplies the brand ids, category ids and price range that
     * restoreSelection uses to preselect values.
     */
    private ProductFilter assistRequestParams;
    
    /**
     * Holds keyOf keys for the values currently selected. Only its size is used, through
     * hasSelection.
     */
    private Set<String> selectedKeys;
    
    class FilterViewHolder {
        
        /**
         * 筛选条件名称
         */
        public TextView nameView;
        
        /**
         * 筛选条件值
         */
        public TextView valueView;
        
        /**
         * Shows the group name and its selected values joined by commas. For example, A and C
         * selected out of A, B and C gives "A,C". When every value is selected, the
         * mall_filter_all string replaces the list. Only selected values with a non-empty
         * description are counted, so a selected value without a description keeps the list form.
         */
        public void bind(AttributeGroup group) {
            nameView.setText(group.getAttributeName());
            
            StringBuffer buf = new StringBuffer();
            int size = 0;
            int selectedNum = 0;
            if(group.getValues() != null) {
                size = group.getValues().size();
                
                for(AttributeGroup.AttributeValue value : group.getValues()) {
                    if(value.isSelected() && !TextUtils.isEmpty(value.getValueDescription())) {
                        buf.append(value.getValueDescription()).append(",");
                        selectedNum ++;
                    }
                }
            }

            if( (selectedNum != 0 && size != 0) && selectedNum == size) {
                if(buf.length() > 0) {
                    buf.delete(0, buf.length());
                }
                
                String allSelected = getString(R.string.mall_filter_all);
                buf.append(allSelected);
            }
            // Drops the comma after the last listed value; the "all" text never ends in one.
            if ( buf.length() > 0 && buf.charAt( buf.length() - 1 ) == ',' ) {
                buf.deleteCharAt( buf.length() - 1 );
            }
            
            valueView.setText(buf.toString());
        }
    }
    
    class FilterAdapter extends ListBaseAdapter<AttributeGroup> {
        
        public FilterAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            FilterViewHolder holder = null;
            if(v == null) {
                v = inflater.inflate(R.layout.wincrm_item_mall_prod_conditions_layout, null);
                holder = new FilterViewHolder();
                holder.nameView = (TextView)v.findViewById(R.id.item_mall_prod_cond_name_v);
                holder.valueView = (TextView)v.findViewById(R.id.item_mall_prod_cond_value_v);
                
                v.setTag(holder);
            }
            else {
                holder = (FilterViewHolder)v.getTag();
            }
            holder.bind(getItem(position));
            
            return v;
        }
    }
    
    private ResultCallback<List<AttributeGroup>> dataCallback =  new ResultCallback<List<AttributeGroup>>() {

        @Override
        public void onError(int errCode, final String errMsg, String ext) {
            new ForegroundTask() {

                @Override
                public void onForeground() {
                    hideProgressDialog();
                    
                    // A non-empty message from the server is shown as is. Otherwise code 71703
                    // gets its text from ErrorCodes, and any other code gets the generic request
                    // error string.
                    String errorHint = errMsg;
                    if (TextUtils.isEmpty(errMsg)) {
                        if (errCode == 71703) {
                            errorHint = ErrorCodes.getErrorMessage(errCode);
                        }
                        else {
                            errorHint = getString(R.string.mall_request_error);
                        }
                    }
                    
                    ToastHelper.showMessage(MallProdConditionActivity.this,
                            errorHint);
                }
            }.start();
        }

        @Override
        public void onSuccess(List<AttributeGroup> cates, String ext) {
            
            // The groups are stored before the UI-thread task runs, so restoreSelection inside
            // that task sees them.
            filterGroups = cates;
            
            new ForegroundTask() {
                
                @Override
                public void onForeground() {
                    hideProgressDialog();

                    // Selection flags are set on the group objects before the adapter receives
                    // them, so the first drawing of the list already shows the restored values.
                    restoreSelection();
                    
                    adapter.setItems(cates);

                    updateOkButton();
                }
            }.start();
        }
    };
    
    private String keyOf(AttributeGroup.AttributeValue value) {
        // For example, sysNo "12" and description "Red" give "12-Red". Values that share both
        // parts count once in selectedKeys.
        String key = value.getSysNo() + "-" + value.getValueDescription();
        
        return key;
    }
    
    private void loadData() {
        // Calls the base class's onSuccess() before the query. Both callback handlers call
        // hideProgressDialog.
        onSuccess();
        // requestParams is dereferenced right after, so the caller must put "extra_prods_req"
        // before starting this screen. A screen made again (e.g. on rotation) keeps the two
        // filters it had; only the first one pops them.
        Object[] kept = (Object[]) getLastNonConfigurationInstance();
        Object tmpObj = kept != null ? kept[0] : TempData.pop("extra_prods_req");
        requestParams = (ProductFilter)tmpObj;
        
        tmpObj = kept != null ? kept[1] : TempData.pop("extra_assist_prods_req");
        assistRequestParams = (ProductFilter)tmpObj;
        
        // requestParams is reset before it is sent. The previous choices survive only in
        // assistRequestParams, which restoreSelection reads.
        requestParams.reset();
        
        MallApi.queryConditions(this, requestParams, dataCallback);
    }
    
    private void initTitleBar() {
        titleBar = (TitleBarView)findViewById(R.id.title_bar);
        // Back also puts requestParams under "extra_prods_req", without setting a result, so the
        // caller still finds the filter under that key.
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //置回传数据
                TempData.put("extra_prods_req", requestParams);
                NaviEngine.doJumpBack(MallProdConditionActivity.this);
            }
        });
        titleBar.setTitle(getString(R.string.mall_filter));
    }
    
    /**
     * Does nothing until both the groups and requestParams exist. Groups with an empty description
     * or no values are skipped, and descriptions other than "brand", "attribute" and "price" are
     * ignored.
     */
    private void submitFilter() {
        if(filterGroups == null ||
               requestParams == null) {
            return ;
        }
        
        // Old brand and category ids are cleared first, so deselected values do not stay in the
        // request.
        requestParams.clearBrandIds();
        requestParams.clearCategoryIds();
        for(AttributeGroup group : filterGroups) {
            
            if(TextUtils.isEmpty(group.getAttributeDesc())) {
                continue;
            }
            
            if(group.getValues() == null) {
                continue;
            }
            
            if("brand".equals(group.getAttributeDesc())) {
                for(AttributeGroup.AttributeValue value : group.getValues()) {
                    if(value.isSelected()) {
                        if(!TextUtils.isEmpty(value.getSysNo())) {
                            
                            //品牌id--sysNo
                            requestParams.addBrandId(value.getSysNo()); 
                        }   //if
                    }   //if
                }   //for
            }   //if
            else if("attribute".equals(group.getAttributeDesc())) {
                for(AttributeGroup.AttributeValue value : group.getValues()) {
                    if(value.isSelected()) {
                        if(!TextUtils.isEmpty(value.getSysNo())) {
                            
                            //类目id--sysNo
                            requestParams.addCategoryId(value.getSysNo()); 
                        }   //if
                    }   //if
                }   //for
            }
            else if("price".equals(group.getAttributeDesc())) {
                for(AttributeGroup.AttributeValue value : group.getValues()) {
                    if(value.isSelected()) {
                        if(!TextUtils.isEmpty(value.getValueDescription())) {
                            
                            //取出最大值和最小值
                            String []nums = value.getValueDescription().split("\\D+");
                            // Splitting on runs of non-digits pulls out the numbers. "100-200"
                            // gives ["100", "200"] and sets min 100 and max 200, while "500+"
                            // gives ["500"] and sets only the minimum. A parse failure is logged
                            // and leaves the price unchanged.
                            try {
                                if(nums.length == 1) {
                                    requestParams.setMinPrice(Double.parseDouble(nums[0]));
                                }
                                else if(nums.length == 2) {
                                    requestParams.setMinPrice(Double.parseDouble(nums[0]));
                                    requestParams.setMaxPrice(Double.parseDouble(nums[1]));
                                }
                            }
                            catch(Exception e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }
                            // Only the first selected price value that has a description is
                            // applied.
                            break;
                        }   //if
                    }   //if
                }   //for
            }

        }   //for
        
        // The caller reads the edited filter from TempData; setResult carries no intent.
        TempData.put("extra_prods_req", requestParams);
        setResult(RESULT_OK);
        
        NaviEngine.doJumpBack(this);
    }
    
    /**
     * Clears every selected flag and every key. notifyDataSetChanged redraws the cleared rows, and
     * updateOkButton then disables the reset button.
     */
    private void resetSelection() {
        
        selectedKeys.clear();
        
        if(filterGroups != null &&
                requestParams != null) {
            for(AttributeGroup group : filterGroups) {
                
                if(TextUtils.isEmpty(group.getAttributeDesc())) {
                    continue;
                }
                
                if(group.getValues() == null) {
                    continue;
                }
                
                for(AttributeGroup.AttributeValue value : group.getValues()) {
                    if(value.isSelected()) {
                        value.setSelected(false);
                    }
                }
            }
        }
        
        adapter.notifyDataSetChanged();
        updateOkButton();
    }
    
    /**
     * Sets each value's flag from assistRequestParams: brands by brand id, attribute values by
     * category id, and price values by the stored range. Matched brands, attribute values and
     * two-number prices get keys in selectedKeys.
     */
    private void restoreSelection() {
        if(filterGroups != null &&
                assistRequestParams != null) {
            for(AttributeGroup group : filterGroups) {
                
                if(TextUtils.isEmpty(group.getAttributeDesc())) {
                       continue;
                }
                
                if(group.getValues() == null) {
                    continue;
                }
                
                if("brand".equals(group.getAttributeDesc())) {
                    for(AttributeGroup.AttributeValue value : group.getValues()) {
                        
                        //品牌id--sysNo
                        if(assistRequestParams.getBrandIds() != null && assistRequestParams.getBrandIds().contains(value.getSysNo())) {
                            value.setSelected(true);
                            selectedKeys.add(keyOf(value));
                        }
                        else {
                            value.setSelected(false);
                        }
                    }   //for
                }   //if
                else if("attribute".equals(group.getAttributeDesc())) {
                    for(AttributeGroup.AttributeValue value : group.getValues()) {
                        if(assistRequestParams.getCategoryIds() != null && assistRequestParams.getCategoryIds().contains(value.getSysNo())) {
                            value.setSelected(true);
                            selectedKeys.add(keyOf(value));
                        }
                        else {
                            value.setSelected(false);
                        }   //if
                    }   //for
                }
                else if("price".equals(group.getAttributeDesc())) {
                    // The stored bounds are compared exactly with the numbers parsed from each
                    // price description below.
                    double max = assistRequestParams.getMaxPrice();
                    double min = assistRequestParams.getMinPrice();
                    for(AttributeGroup.AttributeValue value : group.getValues()) {
                        
                        //取出最大值和最小值
                        if(value.getValueDescription() == null) {
                            value.setSelected(false);
                            continue;
                        }
                        
                        // Uses the same number extraction as submitFilter. A number that fails to
                        // parse keeps -1 and so matches only a stored bound of -1.
                        String []nums = value.getValueDescription().split("\\D+");
                        if(nums.length == 1) {
                            double num = -1;
                            try {
                                num = Double.parseDouble(nums[0]);
                            }
                            catch(Exception e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }

                            // A single-number value, the form that submitFilter turns into a
                            // minimum only, matches when the stored minimum is above the stored
                            // maximum and equals that number. For example, min 500 with max 0
                            // selects "500+".
                            if(min > max && num == min) {
                                value.setSelected(true);
                            }
                            else {
                                value.setSelected(false);
                            }
                            
                        }
                        else if(nums.length == 2) {
                            double minTmp = -1;
                            double maxTmp = -1;
                            try {
                                minTmp = Double.parseDouble(nums[0]);
                                maxTmp = Double.parseDouble(nums[1]);
                            }
                            catch(Exception e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }

                            // Both bounds must match exactly; for example, stored 100 and 200
                            // select "100-200".
                            if(minTmp == min && maxTmp == max) {
                                value.setSelected(true);
                                selectedKeys.add(keyOf(value));
                            }
                            else {
                                value.setSelected(false);
                            }
                        }
                        else {
                            // Descriptions with no number, or with more than two numbers, are
                            // never selected.
                            value.setSelected(false);
                        }
                    }
                }
            }   //for
        }
        
        adapter.notifyDataSetChanged();
        updateOkButton();
    }
    
    /**
     * Toggles resetButton: it is enabled only while selectedKeys is non-empty.
     */
    private void updateOkButton() {
        if( hasSelection() ) {
            resetButton.setEnabled(true);
        } 
        else {
            resetButton.setEnabled(false);
        }
    }
    
    public boolean hasSelection() {
        return selectedKeys.size() > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode == RESULT_OK) {
            if(requestCode == filterRequestCode) {
                // Rebuilds the keys from the selected flags after the sub screen returns. Unlike
                // restoreSelection, this loop also visits groups with an empty description.
                selectedKeys.clear();
                for(AttributeGroup group : filterGroups) {
                    if(group.getValues() == null) {
                        continue;
                    }
                    for(AttributeGroup.AttributeValue value : group.getValues()) {
                        if(value.isSelected()) {
                            selectedKeys.add(keyOf(value));
                        }
                    }
                }   //for
                
                adapter.notifyDataSetChanged();
                updateOkButton();
            }   //if
        }   //if   
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.mall_prod_cond_reset_v) {
            
            WinStatUtils.addEvent(this, "FC_FILTERLIST_MODE_RESET", this.getString(R.string.fc_filterlist_mode_reset));
            resetSelection();
        }
        else if(vid == R.id.mall_prod_cond_ok_v) {
            
            WinStatUtils.addEvent(this, "FC_FILTERLIST_MODE_OK", this.getString(R.string.fc_filterlist_mode_ok));
            submitFilter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_prod_conditions_layout);
        
        initTitleBar();
        
        listView = (ListView)findViewById(R.id.mall_prod_cond_listv);
        adapter = new FilterAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        // Shows the bottom bar that holds reset and OK; reset starts disabled until a selection
        // exists.
        findViewById(R.id.mall_prod_cond_btm_v).setVisibility(View.VISIBLE);
        
        resetButton = findViewById(R.id.mall_prod_cond_reset_v);
        resetButton.setOnClickListener(this);
        resetButton.setEnabled(false);
        findViewById(R.id.mall_prod_cond_ok_v).setOnClickListener(this);
        
        // Created before loadData, because restoreSelection and updateOkButton in the response
        // handler use it.
        selectedKeys = new HashSet<String>();
        
        loadData();
        
        this.setPageInfoWithExtra("FC_FILTERLIST", null, null, this.getString(R.string.mall_filter));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The order must match loadData, which reads index 0 as requestParams and index 1 as
        // assistRequestParams.
        return new Object[] {requestParams, assistRequestParams};
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        //进入二级页面，对每个group进行设置。
        AttributeGroup cat = (AttributeGroup)parent.getItemAtPosition(position);
        
        if(cat != null) {
            // The group object reaches the sub screen through TempData, and the title is the
            // mall_filter_sub format filled with the group's name.
            TempData.put("extra_prod_condit_item", cat);
            Intent intent = new Intent(this, MallProdConditionSubActivity.class);
            intent.putExtra("extra_mall_title", getString(R.string.mall_filter_sub, cat.getAttributeName()));
            
            // filterRequestCode is a string resource id reused as the request code, and
            // onActivityResult checks the same constant.
            NaviEngine.doJumpForwardWithResult(this, intent, filterRequestCode);
        }
    }
}
