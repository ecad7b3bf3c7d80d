/*
 * Shows a product's details and a strip of recommended products. onCreate binds the views, creates
 * the recommend request for treeCode, the downloader with its listener and the login helpers, and
 * hides the buy button. onContentReady sets the image width and type, starts rendering, shows the
 * buy button when a buy URL exists and requests recommendations. A 381 result with error 0 is
 * parsed into recommendData and handed to the handler as message 10. loadRecommendItems then
 * downloads the item images, and ProductDownloadListener passes the list to RecommendPrductView.
 * Tapping a recommended item opens this same activity for that item's tree code; buying requires a
 * logged-in user.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.AppKeyRequest;
import net.zenvotro.component.protocol.datamodle.ResourceList;
import net.zenvotro.component.protocol.p3xx.TreeCodeRequest;
import net.zenvotro.component.resmgr.image.ResourceDownloader;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.wincrm.R;

/**
 * 
 * code:FC-3130
 * desc:产品详细信息展示
 *
 */
@SuppressLint("NewApi")
public class FC_3130_ProductionDetailShow extends ResourceDownloaderBaseActivity implements BaseRequest.ProtocolListener  {
    
    private ImageView picsView;
    private TextView  nameView;
    private TextView  priceView;
    private TextView  specView;
    private RecommendPrductView recommendView;
    private Button    buyButton;
    private static final String TAG = FC_3130_ProductionDetailShow.class.getSimpleName();
    /**
     * Built once in onCreate for the treeCode known at that time.
     */
    private TreeCodeRequest recommendRequest;
    private Context  context;
    private ResourceDownloader downloader;
    private ProductDownloadListener downloadListener;
    /**
     * Filled only by a successful 381 response, before message 10 is posted, so loadRecommendItems
     * and the listener see a non-null list.
     */
    private ResourceList recommendData;
    private AppKeyRequest requestHelper;
    
    private UserManager userManager3;

    /**
     * Casts the tapped view's tag to ResourceList.ResourceItem; a tag of another type throws
     * ClassCastException. The item's tree code and the fixed fccode "FC_3130" are passed in the
     * "bundledata" extra.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object item = v.getTag();
            Bundle bundle = new Bundle();
            bundle.putString("treecode", ((ResourceList.ResourceItem)item).getTreeCode());
            bundle.putString("fccode", "FC_3130");
            Intent intent = new Intent(FC_3130_ProductionDetailShow.this, FC_3130_ProductionDetailShow.class);
            intent.putExtra("bundledata", bundle);
            NaviEngine.doJumpForward(FC_3130_ProductionDetailShow.this, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.wincrm_acvt_prod_fc_3130_product_detail_layout);

	        context = this;
	        picsView = (ImageView) findViewById(R.id.prod_pics);
	        nameView = (TextView)findViewById(R.id.prod_name);
	        priceView = (TextView)findViewById(R.id.prod_price);
	        specView = (TextView)findViewById(R.id.prod_spec);
	        recommendView = (RecommendPrductView) findViewById(R.id.prod_recommends);
	        buyButton = (Button) findViewById(R.id.prod_buy);
	        recommendRequest = new TreeCodeRequest(context, treeCode);
	        downloader =  new ResourceDownloader(context);
	        downloadListener = new ProductDownloadListener();
	        downloader.setCallback(downloadListener);
	        userManager3 = UserManager.getInstance(context);
	        buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleBuyClick();
                }
            });
	        // Hidden until onContentReady finds a buy URL.
	        buyButton.setVisibility(View.INVISIBLE);
	        requestHelper = new AppKeyRequest(this);
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent !=null) {
            // Restarts the base-class resource loader for treeCode whenever a non-null intent
            // arrives.
            initResourceLoader(treeCode);
        }
    }

    @Override
    protected void onContentReady() {
    	// Images are sized to half the screen width.
    	setImageWidth(getScreenWidth() / 2);
        ResItemViewBuilder builder = new ResItemViewBuilder(currentResource, getScreenWidth());
        setResourceType(builder.getResourceType());
        // The builder is released once its resource type has been read.
        builder.release();
        renderNormalAsync();
        String tmallUrl = currentResource.getResData().getTmallUrl();
        if(tmallUrl!=null && !tmallUrl.equals("")){
            buyButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.INVISIBLE);
        }
        // Recommendations are requested each time the content becomes ready.
        requestRecommends();
    }

    private void requestRecommends() {
        // The listener is set before sending, so the result reaches onProtocolResult.
        recommendRequest.setListener(this);
        recommendRequest.send(true);
    }
        
    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // recommend list has been received
            case 10:
                loadRecommendItems();
                break;
            default:
                break;
        }
    }
    
    public void openTmallUrl() {        
        String tmallUrl = currentResource.getResData().getTmallUrl();
        // A null or empty URL is only logged; otherwise an ACTION_VIEW intent opens it, and
        // startActivity throws ActivityNotFoundException if no app can handle it.
        if(!TextUtils.isEmpty(tmallUrl)){
            Uri uri = Uri.parse(tmallUrl);  
            Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);  
        }
        else{
        	Logger.timeTraceArgs(TAG, "mResObj.getResData().getTmallUrl() url is null  !!!!!!!!!!!!!!!");
        }
        
    }
    
    @SuppressLint("NewApi")
    private void handleBuyClick(){
        // The login check receives true for partner or consumer channels.
        boolean specialChannel = ChannelChecks.isPartnerChannel() || ChannelChecks.isConsumerChannel();
        if(!userManager3.isLoggedIn(specialChannel)) {
        	jumpToLogin();
        } else {
            openTmallUrl();
        }
    }
    
    private void jumpToLogin() {
    	// Uses request code 1; onActivityResult only calls super, so a returning login does not
    	// open the URL by itself.
    	NaviEngine.doJumpToLogin(this, 1);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadRecommendItems() {
        // Items whose resource URL is null or empty are skipped, so of three items with one
        // missing URL, two are downloaded. If none remain, no download is started and the
        // recommend view gets no data here.
        ResourceList  list = recommendData;
        int size = list.getItems().size();
        ArrayList<String> dlUrls = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            ResourceList.ResourceItem item = list.getItems().get(i);
            String url = item.getResUrl();
            if (url == null || url.equals("")) {
                continue;
            }
            dlUrls.add(url);
        }
        if(dlUrls.size()>0){
            downloader.download(dlUrls);
        }
    }
    
    /**
     * onResult is ignored; onStatus runs whatever the status is and hands over the whole
     * recommendData, including items that had no URL.
     */
    public class ProductDownloadListener implements ResourceDownloader.Callback {

        @Override
        public void onResult(String url, String resultRet) {
        }

        @Override
        public void onStatus(ResourceDownloader.ResultStatus s) {
            Logger.debugObjects(TAG, "onDownloadJobComplete");
            recommendView.setScreenWidth(screenWidth);
            recommendView.setChildClickLisenter(itemClickListener);
            recommendView.setData(recommendData);
        }

    }

	@Override
	public void onSuccess() {
        // Uses the resource type chosen in onContentReady, so it matches the rendered image.
        picsView.setImageBitmap(getActionBitmap(currentResource, getResourceType()));
        String prod = currentResource.getResData().getResName();
        nameView.setText(prod);
        String price = "￥" + currentResource.getResData().getPrice();
        priceView.setText(price);
        String spec = currentResource.getResData().getSpec();
        specView.setText(spec);
	}

	@Override
	public void onProtocolResult(int business, ResponseParser responseHelper, String userData) {	
		// Only business 381 is handled. Error 0 parses the content, -1 shows the no-network toast,
		// and any other code is mapped by ErrorCodes and shown only when a message exists.
		if(business == 381) {
			switch (responseHelper.error) {
			case 0:
				recommendData = new ResourceList(responseHelper.content);
				handler.sendEmptyMessage(10);
				break;
			case -1:
				ToastHelper.showMessage(context, R.string.load_acvt_no_nw);
				break;
			default: {
		        String payBackToMessage = ErrorCodes.getErrorMessage(responseHelper.error);
		        if (!TextUtils.isEmpty(payBackToMessage)) {
		        	ToastHelper.showMessage(context, payBackToMessage);
		        }
				break;
			}
			}
			
		}
		
	}

}
