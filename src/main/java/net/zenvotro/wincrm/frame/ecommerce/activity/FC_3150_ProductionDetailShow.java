/*
 * Shows a product's name, price, style code, sizes, tag price, suited crowd, season and
 * recommendation text, plus a top image and a buy button. onCreate inflates the layout, and
 * initViews binds the views, hides the buy button and attaches its click listener. onContentReady
 * may set the title, fills the text fields through showProductInfo, sets imageWidth to the screen
 * width and starts the async render. It shows the buy button only when a buy URL exists. onSuccess
 * then puts the res bitmap into the top image when one loaded.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

/**
 * 
 * code:FC-3150
 * desc:产品详细信息介绍，显示产品相关信息
 *
 */
public class FC_3150_ProductionDetailShow extends ResourceDownloaderBaseActivity{

    private ResizeableImageView topImageView;
    private TextView            nameView;
    private TextView            priceView;
    private TextView            styleCodeView;
    private TextView            sizeView;
    private TextView            tagPriceView;
    private TextView            suitCrowdView;
    private TextView            seasonView;
    private TextView            recommendDesView;
    private View                buyButtonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_prod_fc_3150_product_detail_layout);
        initViews();

    }
    
    private void setStyleCode(String str){
        // Each setter below formats a string resource with one argument, so a null field is passed
        // as "" by showProductInfo.
        styleCodeView.setText(getString(R.string.product_detial_style_code, str));
    }
    
    private void setSize(String str){
        // Adds a space after each comma, for example "S,M,L" becomes "S, M, L"; a null argument
        // would throw, which is why callers pass "".
        str = str.replace(",", ", ");
        sizeView.setText(getString(R.string.product_detial_size, str));
    }
    
    private void setTagPrice(String str){
        tagPriceView.setText(getString(R.string.product_detial_tag_price, str));
    }
    
    private void setSuitCrowd(String str){
        suitCrowdView.setText(getString(R.string.product_detial_suit_crowd, str));
    }
    
    private void setSeason(String str){
        seasonView.setText(getString(R.string.product_detial_season, str));
    }

    private void initViews(){
        topImageView = (ResizeableImageView)findViewById(R.id.fc_3150_top_imgview);
        nameView = (TextView)findViewById(R.id.fc_3150_prod_name);
        priceView = (TextView)findViewById(R.id.fc_3150_prod_price);
        styleCodeView = (TextView)findViewById(R.id.fc_3150_style_code);
        sizeView = (TextView)findViewById(R.id.fc_3150_size);
        tagPriceView = (TextView)findViewById(R.id.fc_3150_tag_price);
        suitCrowdView = (TextView)findViewById(R.id.fc_3150_suit_crowd);
        seasonView = (TextView)findViewById(R.id.fc_3150_season);
        recommendDesView = (TextView)findViewById(R.id.fc_3150_recommend_des);
        buyButtonView = findViewById(R.id.fc_3150_buy_btn);
        // Hidden until onContentReady finds a buy URL.
        buyButtonView.setVisibility(View.GONE);
        buyButtonView.setOnClickListener(buyClickListener);
    }
    
    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {            
            // Records the same event name as the FC-3110 page, then opens the buy URL in the web
            // content activity titled with the resource name.
            WinStatUtils.addEvent(FC_3150_ProductionDetailShow.this, "FC-3110-BuyNow", currentResource.getResData().getResName());
            WinCordovaHelper.startWebContentActivity(FC_3150_ProductionDetailShow.this, currentResource.getResData().getTmallUrl(), currentResource.getResData().getResName());
        }
    };

    private void showProductInfo(){
        ResourceNode n = currentResource.getResData();
        // An empty description leaves the name text from the layout.
        if(!TextUtils.isEmpty(n.getResDesc())) {
            nameView.setText(n.getResDesc());
        }
        String price = "￥" + n.getPrice();
        priceView.setText(price);
        String productCode = n.getProdCode();
        if(productCode!=null){
            setStyleCode(productCode);
        } else {
            setStyleCode("");
        }
        String size = n.getSpec();
        if(size!=null) {
            setSize(size);
        } else {
            setSize("");
        }
        
        // A discount of 99 gives "￥99"; with no discount the already formatted price text, such as
        // "￥128", is copied, so this must run after priceView is set.
        if(!TextUtils.isEmpty(n.getDiscount())) {
        	setTagPrice("￥" + n.getDiscount());        	
        } else {
        	setTagPrice(priceView.getText().toString());
        }
        
        
        String curd = n.getSerialDesc();
        if(curd!=null) {
            setSuitCrowd(curd);
        } else {
            setSuitCrowd("");
        }
        
        String season = n.getSerial();
        if(season!=null) {
            setSeason(season);
        } else {
            setSeason("");
        }        
        String recommendDes = n.getLongDesc();
        // A null or empty description shows the no-content placeholder instead.
        if(recommendDes!=null && !TextUtils.isEmpty(recommendDes)) {
            recommendDesView.setText(recommendDes);
        } else {
            recommendDesView.setText(R.string.product_detial_no_content);
        }
    }
    
    @Override
    protected void onContentReady() {
        // titleBar may be null. The resource description becomes the title only when there is no
        // page layout or its name URL is empty.
        if (titleBar != null) {
            PageLayout pageLayout = this.currentResource.getTitle();
            if (pageLayout == null || TextUtils.isEmpty(pageLayout.getNameUrl())) {
                titleBar.setTitle(currentResource.getResData().getResDesc());
            }
        }
        showProductInfo();
        // Set before renderNormalAsync, so the top image is loaded at full screen width.
        imageWidth = ScreenUtils.getScreenWidth(this);
        renderNormalAsync();
        if(!TextUtils.isEmpty(currentResource.getResData().getTmallUrl())) {
            buyButtonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess() {
        Bitmap b = getActionBitmap(currentResource, ResourcePaths.ResourceType.res);
        // A null bitmap leaves the top image unchanged.
        if(b!=null){
            topImageView.setImageBitmap(b);
        }

    }
}
