/*
 * Shows one product's details. onCreate inflates the layout, binds the views and wires the buy
 * button and the two tabs. onContentReady sets a size for each image type and the display options,
 * starts a sized async render and puts the product name in the title. When the render succeeds,
 * onSuccess shows the buy button if a buy URL is set, binds the text from the current ResourceNode
 * and sets the brief image. The detail and usage sections each fall back from text to a downloaded
 * image (show, show2) and finally to hiding both the section and its tab.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.EnumSet;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;

/**
 * 
 * code:FC-3110
 * name:商品详细介绍
 * desc:商品详细介绍
 *
 */
public class FC_3110_ProductionDetailShow  extends ResourceDownloaderBaseActivity {
	
    private ImageView mBriefImage;                  //展示图片
    private TextView mSerialName;                   //系列名
    private TextView mFC;
    private TextView mPrice;                        //价格
    private TextView mDetail;                       //产品详情
    private TextView mUsage;                        //使用说明
    private TextView mDetailTab;                    //产品详情标签
    private TextView mUsageTab;                     //使用说明标签
    private Button   mBuyNow;                       //立即购买
    
    /**
     * Holds this activity for the buy click listener, where "this" would refer to the listener
     * itself.
     */
    private Activity activity19;
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_prod_fc_3110_product_detail_layout);
        mBriefImage = (ImageView)findViewById(R.id.product_brief_image);
        mSerialName = (TextView)findViewById(R.id.product_serial_name);
        mFC = (TextView)findViewById(R.id.product_name_contains);
        mPrice = (TextView)findViewById(R.id.product_price);
        mDetail = (TextView)findViewById(R.id.product_tab_content_detail_text);
        mUsage = (TextView)findViewById(R.id.product_tab_content_usage_text);
        mDetailTab = (TextView)findViewById(R.id.product_tab_detail_tag);
        mUsageTab = (TextView)findViewById(R.id.product_tab_usage_tag);
        activity19 = this;
        
        mBuyNow = (Button)findViewById(R.id.product_buy_now);
        mBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
            	// Records a stat event carrying the product name, then opens the buy URL in the
            	// web content activity with the product name as its title.
            	WinStatUtils.addEvent(activity19, "FC-3110-BuyNow", currentResource.getResData().getResName());
				WinCordovaHelper.startWebContentActivity(FC_3110_ProductionDetailShow.this, currentResource.getResData().getTmallUrl(), currentResource.getResData().getResName());
            }
        });
        
        mDetailTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped tab gets the focus colour and the other tab the lost-focus colour,
				// and only the matching text is shown; INVISIBLE keeps the layout space of the
				// hidden text.
				mDetailTab.setBackgroundColor(getResources().getColor(R.color.product_tab_getfocus));
				mUsageTab.setBackgroundColor(getResources().getColor(R.color.product_tab_lostfocus));
				mDetail.setVisibility(View.VISIBLE);
				mUsage.setVisibility(View.INVISIBLE);
			}
		});
        
        mUsageTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUsageTab.setBackgroundColor(getResources().getColor(R.color.product_tab_getfocus));
				mDetailTab.setBackgroundColor(getResources().getColor(R.color.product_tab_lostfocus));
				mDetail.setVisibility(View.INVISIBLE);
				mUsage.setVisibility(View.VISIBLE);
			}
		});
    }

	@Override
	protected void onContentReady() {
		// every type except the main image is loaded at screen width
        for (ResourceType rt : EnumSet.range(ResourceType.res, ResourceType.all)) {
        	// The res type keeps a null size.
        	ImageSize size = null;
        	if (rt != ResourceType.res)
        		size = new ImageSize(screenWidth, 0);
        	setImageSize(
        		rt,
        		size
        	);        	
        }
        
        // Display options are set before renderSizedAsync is started.
        initImageOptions();
        renderSizedAsync();
        
        // Despite the name, this holds the resource name, which becomes the title.
        String categoryCode = currentResource.getResData().getResName();
        titleBar.setTitle(categoryCode);
	}

	private void initImageOptions() {
		// Images are cached on disk, stretched exactly to the target size, decoded as full
		// ARGB_8888 colour and shown with a plain displayer.
		setResourceOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build());
	}

	// the buy button is only shown when a buy url is set
	private void showBuyButton(){
		String url = currentResource.getResData().getTmallUrl();
		// A null or empty URL leaves the button as the layout defines it; it is never hidden here.
		if(url != null && !url.equals("")){
			mBuyNow.setVisibility(View.VISIBLE);
		}
	}
	
    private void bindProductData(){
        // Assumes currentResource and its data are present, which onSuccess relies on after a
        // successful render.
        ResourceNode n = currentResource.getResData();
        //设置产品实体  系列名
        mSerialName.setText(n.getResName());
        //设置产品规格  含有
        mFC.setText(n.getSpec());
        //设置产品价格
        String price = "￥" + n.getPrice();
        // For example, a price of 128 is shown as "￥128".
        mPrice.setText(price);
        //设置产品详情
        String detail = n.getLongDesc();
        // Text wins when present; the show image is used only when the long description is null or
        // empty.
        if(detail!=null&& !detail.equals("")){
            mDetail.setText(detail);
        }else{
        	Bitmap b = getActionBitmap(currentResource, ResourceType.show);
        	if(b!=null){
	        	showDetailImage(b);
	        }else{
	        	// GONE on both the text and its tab removes the section from the layout entirely.
	        	mDetail.setVisibility(View.GONE);
	        	mDetailTab.setVisibility(View.GONE);
	        }
        }
        
        String usage = n.getGuide();
        // The same fallback as the detail section, using the guide text and then the show2 image.
        if(usage!=null&&!usage.equals("")){
            mUsage.setText(usage);
        }else{
        	Bitmap b = getActionBitmap(currentResource, ResourceType.show2);
        	if(b!=null){
        		showUsageImage(b);
	        }else{
	              mUsage.setVisibility(View.GONE);
	              mUsageTab.setVisibility(View.GONE);
	        }
        }
        

    }
	
	@Override
	public void onSuccess() {
		showBuyButton();
		bindProductData();
        // May be null if the res image did not load; setImageBitmap(null) clears the view.
        Bitmap b = getActionBitmap(currentResource, ResourceType.res);
        mBriefImage.setImageBitmap(b);

	}

    /**
     * Swaps the detail text for the layout's detail ImageView and shows the given bitmap in it.
     */
    public void showDetailImage(Bitmap b) {
        mDetail.setVisibility(View.GONE);
        ImageView detailImage = (ImageView)findViewById(R.id.product_tab_content_detail_img);
        detailImage.setVisibility(View.VISIBLE);
        detailImage.setImageBitmap(b);        
    }

    /**
     * Does the same as showDetailImage for the usage section.
     */
    public void showUsageImage(Bitmap b) {
        mUsage.setVisibility(View.GONE);
        ImageView usageImage = (ImageView)findViewById(R.id.product_tab_content_usage_img);
        usageImage.setVisibility(View.VISIBLE);
        usageImage.setImageBitmap(b);        
    }
}
