/*
 * Shared base for the brand sections, holding screen size, two image loaders and retail helpers
 * obtained when the section is constructed. Tapping any view tagged with a DataSrcItem goes
 * through onClick. It either navigates by tree code or, for items whose itemDesc starts with "v",
 * shows a waiting dialog and queries products by itemTime through brandHelper. A successful query
 * hands each product to barcodeHelper.downloadProduct. When productAdapter exists it reports
 * completion back here, and onSuccess then jumps to a fixed tree code. Subclasses override
 * onImageLoaded to receive bitmaps from the resource downloader, which is registered with this
 * object as its listener.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winretail.WinRetailHelper;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.protocol.p7xx.model.ProductDetails;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

/**
 * 品牌区域块基类，提供界面控件及图片加载相关方法
 */
public class BrandSectionBase implements View.OnClickListener, ImageLoader.LoadListener, ResultCallback {
    /**
     * Log tag used for product query failures.
     */
    private final String TAG = BrandSectionBase.class.getSimpleName();

    protected ResourceDownloaderBaseActivity activity;

    /**
     * Read once in the constructor; the sizing math in loadImage and the subclasses uses these
     * values.
     */
    protected int screenWidth ;
    protected int screenHeight ;

    /**
     * The resource downloader reports results through onImageLoaded, while imageLoader is the
     * universal image loader singleton used for direct display and callback loads.
     */
    protected ImageLoader resourceDownloader;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    private WinRetailHelper.BrandDealerHandler brandHelper;
    private WinRetailHelper.ProductActions barcodeHelper;
    private WinRetailHelper.ItemCallback productAdapter;

    public BrandSectionBase(ResourceDownloaderBaseActivity activity) {
        this.activity = activity;
        this.screenWidth = ScreenUtils.getScreenWidth(this.activity);
        this.screenHeight = ScreenUtils.getScreenHeight(this.activity);
        this.resourceDownloader = new ImageLoader(this.activity);
        // Registering this instance is what routes downloaded bitmaps to the subclass
        // onImageLoaded overrides.
        this.resourceDownloader.setListener(this);
        this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        this.brandHelper = WinRetailHelper.brandGetInstance(AppContext.getContext());
        this.barcodeHelper = WinRetailHelper.barcodeCenterInstance();
        // When an adapter is returned, this object is registered as its completion callback, so
        // onSuccess below runs when it completes.
        this.productAdapter = WinRetailHelper.productAdapter(this.activity, new ArrayList<>());
        if (null != this.productAdapter) {
            this.productAdapter.onComplete(this);
        }
    }

    private void queryProduct(final String code) {
        if (null != this.brandHelper) {
            // The callback is registered before the loading indicator is shown. Both callbacks
            // dismiss it.
            this.brandHelper.onResult(code, new ResultCallback<ResponseParser>() {
                @Override
                public void onError(int errorCode, String msg, String data) {
                    activity.dismissLoading();
                    // The failed code is passed along so the helper can show it with the error
                    // message.
                    barcodeHelper.showMessage(errorCode, msg, code, activity, null);
                }

                @Override
                public void onSuccess(ResponseParser result, String msg) {
                    // Results arriving after the activity reference is null are dropped without
                    // dismissing anything.
                    if (null != activity) {
                        activity.dismissLoading();
                        String content = result.content;
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                ProductDetails prodDetails = new ProductDetails(new JSONObject(content));
                                List<Product> items = prodDetails.getItems();
                                if (!CollectionUtils.isCollectionEmpty(items)) {
                                    int size = items.size();
                                    for (int i = 0; i < size; ++i) {
                                        // query product in item
                                        Product prodItem = items.get(i);
                                        if (null == prodItem) {
                                            Logger.debugObjects(TAG, "item size is zero !");
                                        }
                                        else {
                                            // The second argument is true only when the response
                                            // holds more than one product.
                                            barcodeHelper.downloadProduct(prodItem, (size > 1), brandHelper, productAdapter,
                                                    activity, false, null, null);
                                        }
                                    }
                                }
                                else {
                                    // A response with no items is reported with the generic
                                    // request error string, the same one used for parse failures
                                    // below.
                                    barcodeHelper.confirm(activity.getString(R.string.mall_request_error), activity, null);
                                }
                            } catch (Exception e) {
                                // Any failure while building ProductDetails from the JSON content
                                // ends in the same error confirmation.
                                Logger.debug(TAG, e.getMessage());
                                barcodeHelper.confirm(activity.getString(R.string.mall_request_error), activity, null);
                            }
                        }
                    }
                }
            });
            this.activity.showLoadingById(R.string.querying_productinfo);
        }
    }

    @Override
    public void onStateChanged(int oldState) {
        // A state change clears the resource downloader.
        this.resourceDownloader.clear();
    }

    @Override
    public void onImageLoaded(int reason, String path, Bitmap bitmap) {
        // do nothing
    }

    @Override
    public void onError(int code, String msg, String data) {
        // do nothing
    }

    /**
     * 根据图片链接、imageview的宽高等参数，加载图片
     *
     * @param imageView 目标显示图片的view
     * @param widthDiv  图片的宽是屏幕的宽的widthDiv分之一
     * @param heightDiv 图片的高是屏幕的高的heightDiv分之一
     * @param url       图片的链接
     * @param imageId 默认图片的ID
     */
    protected void loadImage(ImageView imageView, int widthDiv, int heightDiv,
                             String url, int imageId) {
        // Registering the click listener here means any image loaded through this method can be
        // tapped, which reaches onClick through its DataSrcItem tag.
        imageView.setOnClickListener(this);
        imageView.setAdjustViewBounds(true);
        // Max bounds are screen fractions, for example widthDiv 3 and heightDiv 2 on a 1080 by
        // 1920 screen cap the image at 360 by 960 px.
        imageView.setMaxWidth(this.screenWidth / widthDiv);
        imageView.setMaxHeight(this.screenHeight / heightDiv);

        this.imageLoader.displayImage(url, imageView, buildDisplayOptions(imageId));
    }

    /**
     * 根据指定的默认图片id创建DisplayImageOptions对象
     *
     * @param imageId 显示默认图片的ID.
     *
     * @return DisplayImageOptions
     */
    protected DisplayImageOptions buildDisplayOptions(int imageId) {
        // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
        // pixel. The view is cleared before loading, and the given drawable shows while the load
        // is in progress.
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .resetViewBeforeLoading(true)
                .showImageOnLoading(imageId)
                .build();
    }

    @Override
    public void onClick(View view) {
        // Views without a tag are ignored, so only items bound by a section react to taps.
        if (null != view.getTag()) {
            DataSrcItem tag = (DataSrcItem) view.getTag();
            String content = tag.itemDesc;
            String data = tag.itemTime;
            // An itemDesc starting with "v" marks a product item, which is queried by itemTime
            // instead of navigated to.
            boolean itemTypeOfProd = content.startsWith("v");
            if (!itemTypeOfProd) {
                // Navigation with a bundle needs both itemTime as the brand code and itemExtra as
                // the tree code. itemUrl is sent as the title.
                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(tag.itemExtra)) {
                    NaviTreecodeJump naviTreecodeJump = new NaviTreecodeJump(this.activity);
                    Bundle b = new Bundle();
                    b.putString("brandCode", data);
                    b.putString("commonTreeCode", tag.itemExtra);
                    b.putString("title", tag.itemUrl);
                    naviTreecodeJump.setExtraBundle(b);
                    naviTreecodeJump.doJump(tag.itemExtra);
                }
                else {
                    // Without both values, navigation falls back to the tree code held in
                    // itemIcon.
                    NaviTreecodeJump.jumpByTreecode(this.activity, tag.itemIcon);
                }
            } else {
                // The waiting dialog is shown before the query starts, and queryProduct then shows
                // its own loading indicator.
                this.activity.showWaitingDialog();
                queryProduct(data);
            }
        }
    }

    @Override
    public void onSuccess(Object result, String msg) {
        // navi tree code action
        NaviTreecodeJump.jumpByTreecode(this.activity, "a238fec8-ce18-4ff0-8577-fa1c6d0da26e");
    }
}
