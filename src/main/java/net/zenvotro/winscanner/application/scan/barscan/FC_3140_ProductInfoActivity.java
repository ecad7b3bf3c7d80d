/*
 * Shows product details after a scan: name, price with model, description, usage and a buy button.
 * The data comes either from an ItemData passed in the intent, shown at once in onCreate, or from
 * the downloaded resource's config, copied into a new ItemData in onContentReady. Both paths end
 * in showProductInfo. That method loads the image through ImageLoader via the handler when there
 * is no current resource, and through the main renderer otherwise. Each loaded bitmap goes through
 * reflectBitmap, which adds a fading mirror image and scales the result to the screen.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ItemData;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winscanner.R;

/**
 * 面对面产品信息
 */
public class FC_3140_ProductInfoActivity extends ResourceDownloaderBaseActivity {

    private ImageView productImage;

    private TextView productName;

    private TextView productPrice;

    private TextView productDescr;

    private TextView detailDescr;

    private TextView useMethod;

    private Button buyButton;

    /**
     * Set only on the URL path; the handler reads it, so it is assigned before the message is
     * sent.
     */
    private ImageLoader imageLoader;

    private Context context;

    /**
     * 二唯码扫描后跳转信息
     */
    private ItemData itemData;

    /**
     * 更新界面
     */
    private Handler handler = new ProductInfoHandler(this);

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            NaviEngine.doJumpBack(FC_3140_ProductInfoActivity.this);
        }
    };

    /**
     * Records an FC_3140_BUY event with the product name and opens itemData.buyUrl in a web page
     * titled with that name; the button is hidden when buyUrl is empty.
     */
    private View.OnClickListener buyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WinStatUtils.addEvent(context, "FC_3140_BUY", itemData.name);
            WinCordovaHelper
                    .startWebContentActivity(FC_3140_ProductInfoActivity.this,
                            itemData.buyUrl, itemData.name);
        }
    };

    /**
     * 二唯码扫描判断图片下载后对产品图
     * @param original 原始图
     * @param screenWidth 宽度
     * @param screenHeight 高度
     * @return 产品图
     */
    private Bitmap reflectBitmap(Bitmap original, int screenWidth, int screenHeight) {
        // Builds a bitmap 1.5 times as tall as the original: the original on top, its lower half
        // flipped beneath it and faded by a gradient, then scaled to fit the screen.
        final int width = original.getWidth();
        final int height = original.getHeight();

        Matrix matrix = new Matrix();
        // preScale(1, -1) mirrors vertically; only the rows from height / 2 downward are copied,
        // so the reflection is the lower half upside down.
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(original, 0, height / 2,
                width, height / 2, matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 2)
                + height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(original, 0, 0, null);
        Paint defaultPaint = new Paint();
        canvas.drawRect(0, height, width, height, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height, null);

        Paint paint = new Paint();
        // With DST_IN, the gradient's alpha multiplies the pixels already drawn. The reflection
        // therefore fades from partly visible at its top edge to transparent at the bottom, while
        // the original above is untouched.
        LinearGradient shader = new LinearGradient(0, original.getHeight(), 0,
                bitmapWithReflection.getHeight(), 0x70ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(),
                paint);

        canvas.save();
        // 根据屏幕的大小进行图片的缩放
        int handleWidth = (screenWidth / 5);
        // The bounds are one fifth of the screen width and 70% of its height. A factor is computed
        // only for a dimension that exceeds its bound; otherwise it stays 0.
        int handleHeight = (int) (screenHeight * (0.7f));
        int reflectedWidth = bitmapWithReflection.getWidth();
        int reflectedHeight = bitmapWithReflection.getHeight();
        float scaleWidth = 0;
        float scaleHeight = 0;
        float scale = 0;

        if (reflectedWidth > handleWidth) {
            scaleWidth = ((float) handleWidth / reflectedWidth);
        }

        if (reflectedHeight > handleHeight) {
            scaleHeight = ((float) handleHeight / reflectedHeight);
        }

        // When the height factor is set, the mean of both factors is used; if only the height is
        // over its bound, scaleWidth is 0 and the mean halves scaleHeight. Example: on a 1080x1920
        // screen a 1000x1000 image becomes 1000x1500, so scaleWidth is 216/1000 = 0.216,
        // scaleHeight is 1344/1500 = 0.896, and scale is 0.556.
        if (scaleHeight != 0) {
            scale = (scaleWidth + scaleHeight) / 2;
        } else {
            scale = scaleWidth;
        }
        // 缩放比例过小时使用固定比例
        if ((scale != 0) && (scale < 0.5)) {
            scale = (float) 0.6;
        }
        // Zero means no bound was exceeded, so the bitmap is returned at its built size; on that
        // screen a 200x300 result is left as it is.
        if (scale != 0) {
            Matrix newmatrix = new Matrix();
            newmatrix.postScale(scale, scale); // 长和宽放大缩小的比例

            bitmapWithReflection = Bitmap.createBitmap(bitmapWithReflection, 0, 0,
                    bitmapWithReflection.getWidth(), bitmapWithReflection.getHeight(),
                    newmatrix, true);
        }

        return bitmapWithReflection;
    }

    @Override
    protected void applyPage(PageLayout layout) {
        // Shows the back button whenever a page layout is applied.
        this.titleBar.setBackBtnVisiable(View.VISIBLE);
    }

    @Override
    protected void onContentReady() {

        dismissLoading();
        // Copies the resource config into a fresh ItemData, the same shape the intent path
        // delivers; summary and detail both come from the long description.
        itemData = new ItemData();
        itemData.id = currentResource.getTreeCode();
        // The resource columns hold no brand, origin, vendor or remark: those stay null.
        itemData.name = currentResource.getConfig().getName();
        itemData.title = currentResource.getConfig().getDesc();
        itemData.imageUrl = currentResource.getConfig().getImageUrl();
        itemData.summary = currentResource.getConfig().getLongDesc();
        itemData.barcode = currentResource.getConfig().getProdCode();
        itemData.series = currentResource.getConfig().getSerial();
        itemData.category = currentResource.getConfig().getCategory();
        itemData.model = currentResource.getConfig().getSpec();
        itemData.price = String.valueOf(currentResource.getConfig().getPrice());
        itemData.usage = currentResource.getConfig().getGuide();
        itemData.detail = currentResource.getConfig().getLongDesc();
        // tmallurl: the shop page the buy button opens
        itemData.buyUrl = currentResource.getConfig().getTmallUrl();
        this.showProductInfo();
    }

    /**
     * 显示产品信息并加载产品图
     */
    private void showProductInfo() {
        this.setPageName(itemData.name);
        productName.setText(itemData.name);
        if (TextUtils.isEmpty(itemData.model)) {
            // Shows the price, with the model appended after a slash when there is one: price
            // "12.5" and model "250g" show as "12.5/250g".
            productPrice.setText("" + itemData.price);
        } else {
            productPrice.setText("" + itemData.price + "/" + itemData.model);
        }
        productDescr.setText(itemData.title);
        detailDescr.setText(itemData.detail);
        useMethod.setText(itemData.usage);

        if (TextUtils.isEmpty(itemData.buyUrl)) {
            buyButton.setVisibility(View.GONE);
        }

        // Without a current resource, the data came from the intent, so the image URL goes to the
        // handler; otherwise the main renderer loads the resource's own image. Both paths target
        // 120 by 350 dp.
        if (this.currentResource == null) {
            imageLoader = ImageLoader.getInstance();
            Message msg = new Message();
            msg.what  = 1;
            msg.obj = itemData.imageUrl;
            handler.sendMessage(msg);
        } else {
            ImageSize mImageSize = new ImageSize(ScreenUtils.dpToPx(FC_3140_ProductInfoActivity.this, 120),
                    ScreenUtils.dpToPx(FC_3140_ProductInfoActivity.this, 350)); // result Bitmap will be fit to this size
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                    .build();
            this.getMainRenderer().loadItemImage(currentResource, ResourcePaths.ResourceType.res, mImageSize, options);
        }
        this.setPageDescription(itemData.name);
    }

    /**
     * 产品图加载回调
     */
    private static class ImageLoadListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

        /**
         * Held weakly so a slow download does not keep a closed activity alive; results for a
         * collected activity are dropped.
         */
        private final WeakReference<FC_3140_ProductInfoActivity> activityRef;

        public ImageLoadListener(FC_3140_ProductInfoActivity activity) {
            this.activityRef = new WeakReference<FC_3140_ProductInfoActivity>(activity);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            FC_3140_ProductInfoActivity activity = this.activityRef.get();
            if (activity != null) {
                // The downloaded bitmap gets the same reflection and screen scaling as the
                // renderer path in onSuccess.
                Bitmap raw = activity.reflectBitmap(loadedImage, activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels);
                activity.productImage.setImageBitmap(raw);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            FC_3140_ProductInfoActivity activity = this.activityRef.get();
            if (activity != null) {
                // A failed download shows the download error text followed by the failure reason.
                ToastHelper.showMessage(activity,
                        activity.getString(R.string.res_download_err_message) + "" + failReason.toString());
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    }

    @Override
    public void onSuccess() {
        // Only the resource path draws here; on the intent path the image arrives through
        // ImageLoadListener instead.
        if (this.currentResource == null) {
            return;
        }
        Bitmap raw = this.reflectBitmap(this.getMainRenderer().getBitmap(this.currentResource.getConfig()
                .getImageUrl()), getResources().getDisplayMetrics().widthPixels,
               getResources().getDisplayMetrics().heightPixels);
        productImage.setImageBitmap(raw);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because window features must be set
        // before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.context = this;
        this.setPageId("");
        setContentView(R.layout.winscanner_acvt_prod_fcx002_info_layout);
        titleBar = (TitleBarView) FC_3140_ProductInfoActivity.this.findViewById(R.id.title_bar);
        this.productImage = (ImageView) findViewById(R.id.product_img);
        this.productName = (TextView) findViewById(R.id.product_name);
        this.productPrice = (TextView) findViewById(R.id.product_price);
        this.productDescr = (TextView) findViewById(R.id.product_descr);
        this.detailDescr = (TextView) findViewById(R.id.product_detail_descr);
        this.useMethod = (TextView) findViewById(R.id.product_use_method);
        titleBar.setBackListener(this.backListener);
        buyButton = (Button) findViewById(R.id.buyBtn);
        buyButton.setOnClickListener(this.buyListener);

        // When the intent carries an ItemData, autoLoad is cleared and the product is shown at
        // once; otherwise the screen waits for onContentReady.
        itemData = (ItemData) this.getIntent().getExtras().getSerializable("ItemData");
        if (itemData != null) {
            this.autoLoad = false;
            this.showProductInfo();
        }
        titleBar.setTitle(getString(R.string.winscanner_result));
    }


    /**
     * 更新界面
     */
    private static class ProductInfoHandler extends Handler {

        private final WeakReference<FC_3140_ProductInfoActivity> activityRef;

        /**
         * Keeps only a weak reference, so queued messages do not hold the activity; handleMessage
         * drops them once it is gone.
         */
        public ProductInfoHandler(FC_3140_ProductInfoActivity activity) {
            this.activityRef = new WeakReference<FC_3140_ProductInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_3140_ProductInfoActivity activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: {
                        String imageUri = (String) msg.obj;
                        // Message 1 carries the image URL; an empty URL loads nothing and leaves
                        // the image view as it was.
                        if (!TextUtils.isEmpty(imageUri)) {
                            ImageLoadListener listener = new ImageLoadListener(activity);
                            ImageSize mImageSize = new ImageSize(ScreenUtils.dpToPx(activity, 120),
                                    ScreenUtils.dpToPx(activity, 350)); // result Bitmap will be fit to this size
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheOnDisk(true)
                                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                                    .build();
                            activity.imageLoader.loadImage(imageUri, mImageSize, options, listener);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
