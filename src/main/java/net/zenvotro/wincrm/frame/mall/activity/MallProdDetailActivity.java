/*
 * Shows one product's detail page on top of FC_ML_130_Activity's loading code. onCreate finds the
 * product and sets up the title bar, then calls loadDetail. The product is the one handed over
 * through TempData, or a bare Product built from the code in the intent. The title bar carries a
 * back button, a shopping cart icon and a button that returns to the main page.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import net.zenvotro.component.common.ShopCartIconView;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

/**
 * 商品详情
 *
 */
public class MallProdDetailActivity extends FC_ML_130_Activity {
      
	private void setupTitleBar() {
		   titleBar = (TitleBarView)this.findViewById(R.id.title_bar);
	        titleBar.setTitle(getString(R.string.mall_product_detail));

	        titleBar.setBackListener(new OnClickListener() {
		@Override
	    public void onClick(View v) {		
			NaviEngine.doJumpBack(MallProdDetailActivity.this);	
		    }
	    });

	        // The cart icon opens FC_3460Activity with extra_from_393 set to false, the same way
	        // the product list screen does.
	        ShopCartIconView shopCartIcon = new ShopCartIconView(MallProdDetailActivity.this);
		shopCartIcon.setShopCartBackground();

		titleBar.addCustomView(shopCartIcon, new OnClickListener() {
		@Override
		public void onClick(View v) {
		

		Intent intent = new Intent(MallProdDetailActivity.this, FC_3460Activity.class);
		intent.putExtra("extra_from_393", false);			  
		NaviEngine.doJumpForward(MallProdDetailActivity.this, intent);
		}
	                   });
	                	                             
		// The label is empty, so the button shows only the mall icon.
		titleBar.addButton("", getResources().getDrawable(
				R.drawable.wincrm_icon_mall), new OnClickListener() {
			@Override
			public void onClick(View v) {		
                // Returns to the main page; see goToMainPage.
                goToMainPage();
			}
		});
		
	}
	
	
	private void goToMainPage() {	
    	 Logger.timeTraceInMain();
    	 Intent intent = ResourceBase.getMainIntent(this);
         // With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is already in the task, every
         // activity above it is finished. This closes this screen along with the screens under it.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("pageIndex", 1);
         NaviEngine.doJumpForward(this, intent);
    	
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        autoLoad = false;
        // With no product in TempData, a bare Product holding only the code from extra_prod_code
        // is used. A screen made again (e.g. on rotation) keeps the product it had; only the
        // first one pops it.
        prodDetail = (Product) getLastNonConfigurationInstance();
        if (prodDetail == null) {
            prodDetail = (Product) TempData.pop("extra_product");
        }
        if (prodDetail == null) {
            prodDetail = new Product();
            prodDetail.setSysNo(getIntent().getStringExtra("extra_prod_code"));
        }
        // This runs after prodDetail is set and before loadDetail, so the title bar exists by the
        // time loading starts.
        setupTitleBar();       
        setDialogsEnabled(true);		
		loadDetail();		   
    }
       
	@Override
	public Object onRetainNonConfigurationInstance() {
		return prodDetail;
	}

	@Override
	protected void onResume() {	
		 super.onResume();
		 // This runs on every resume, so the back button setting is reapplied each time the screen
		 // comes back to the front.
		 titleBar.setBackBtnVisiable(0);       
	}

}
