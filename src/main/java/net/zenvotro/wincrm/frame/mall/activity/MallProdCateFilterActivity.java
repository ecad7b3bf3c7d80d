/*
 * Shows one level of a product category tree and returns the chosen leaf category to the screen
 * that opened it. The list comes from TempData under "extra_prod_cates", so the caller must put it
 * there before starting the screen. Tapping a category with children puts those children under the
 * same key and opens another instance of this screen for a result. Tapping a leaf sets a result
 * holding the leaf's name and sysNo. Each level passes a successful result from the level below up
 * as its own, so the whole chain closes back to the first caller.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Category2;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;

public class MallProdCateFilterActivity extends MallBaseActivity implements AdapterView.OnItemClickListener{

    /**
     * A string resource id is reused as the request code, and onActivityResult compares against
     * this same constant to recognise the nested level's answer.
     */
    public static final int requestCode = R.string.mall_cate_filter; 
    
    private ListView listView;
    private CateAdapter adapter;
    private boolean hasSubCategory = false;
    
    /**
     * 商品类目 
     */
    private List<Category2> cates;

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            
            // Forwards the child level's intent unchanged, so the leaf's title and sysNo reach the
            // screen above this chain. A cancelled child leaves this level open.
            if(requestCode == MallProdCateFilterActivity.requestCode) {
                setResult(RESULT_OK, data);
                NaviEngine.doJumpBack(this);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_prod_cates_filter_layout);
        
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(MallProdCateFilterActivity.this);
            }
        });
        titleBar.setTitle(getString(R.string.mall_cate_filter));
        
        listView = (ListView)findViewById(R.id.mall_prod_cate_filter_listv);
        listView.setOnItemClickListener(this);
        adapter = new CateAdapter(this);
        listView.setAdapter(adapter);
        
        // A screen made again (e.g. on rotation) keeps the list it had; only the first one pops it.
        cates = (List<Category2>) getLastNonConfigurationInstance();
        if (cates == null) {
            cates = (List<Category2>) TempData.pop("extra_prod_cates");
        }
        
        adapter.setItems(cates);
        
        if (hasSubCategory) {
            
            this.setPageInfoWithExtra("FC_SUB_CATEGORYLIST", null, null, this.getString(R.string.mall_cate_filter));
        }
        else {
            
            this.setPageInfoWithExtra("FC_CATEGORYLIST", null, null, this.getString(R.string.mall_cate_filter));
        }
    }
    
    /**
     * Hands the current list to the instance made after a configuration change, which reads it
     * back in onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return cates;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item comes from the adapter, so the position indexes the same list that was passed
        // to setItems.
        Category2 cate = ( Category2 )parent.getAdapter().getItem( position );
        // A null or empty child list marks a leaf, which ends the chain with a result.
        if ( cate.getChildren() == null || cate.getChildren().isEmpty() ) {
            Intent intent = new Intent();
            intent.putExtra( "extra_mall_title", cate.getName() );
            intent.putExtra( "extra_mall_cate_sys_no", cate.getSysNo() );
            
            setResult( RESULT_OK, intent );
            NaviEngine.doJumpBack(this);
        } else {
            hasSubCategory = true;
            // The children travel through TempData rather than the intent, and the new instance
            // pops them in its onCreate.
            TempData.put( "extra_prod_cates", cate.getChildren() );
            NaviEngine.doJumpForwardWithResult(this, new Intent(this, MallProdCateFilterActivity.class), MallProdCateFilterActivity.requestCode);
        }
    }
    
    static class CateAdapter extends ListBaseAdapter<Category2> {
        
        public CateAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null) {
                // The row is inflated without a parent and its root is cast straight to TextView,
                // so the item layout's root must be a TextView.
                v = inflater.inflate(R.layout.wincrm_item_mall_prod_cates_filter_layout, null);
            }
            TextView cateNameV = (TextView)v;
            Category2 item = getItem(position);
            String name = item.getName();
            cateNameV.setText(name);
            
            return v;
        }
    }
}
