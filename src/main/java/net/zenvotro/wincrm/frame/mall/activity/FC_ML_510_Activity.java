/*
 * Shows a two-column grid of coupon images for the current customer and opens a coupon's detail
 * screen when a real coupon is tapped. onCreate measures the tile width, prepares the image loader
 * and decodes a placeholder bitmap. onContentReady reads the tile count from the downloaded
 * resource, draws an all-placeholder grid and then requests the coupons. The request callbacks
 * replace the item list and redraw the grid on the foreground, padding any shortfall with
 * placeholder entries, and the image loader later fills in tiles whose tag matches the downloaded
 * file name. Without a signed-in customer the login screen is opened, and the request is retried
 * on a successful return.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.CouponRule;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.ExchangeApi;

public class FC_ML_510_Activity extends ResourceDownloaderBaseActivity implements
        ResultCallback<List<CouponRule>> {

    private final static String TAG = FC_ML_510_Activity.class.getSimpleName();

    /**
     * Request code for the login screen; onActivityResult matches it to retry loadCerts.
     */
    private final static int LOGIN_REQUEST = R.string.login;

    // 抵用券图片
    private List<ImageView> mImageViews;

    private TableLayout table;
    /**
     * Coupons to draw; showCerts pads this list in place with placeholder entries, so it can grow
     * beyond what the request returned, and null is treated as empty.
     */
    private List<CouponRule> items;

    private CustomerInfo user;

    private ImageLoader imageLoader;
    private ImageSize imageSize;

    private int spacing;
    private int itemWidth;
    /**
     * Number of tiles drawn; it defaults to 4 and may be replaced by the resource spec in
     * onContentReady. Rows hold two tiles, so an odd count leaves the last row with one.
     */
    private int itemCount = 4;

    /**
     * Scaled placeholder shown for padding entries; its height also sets those tiles' layout
     * height.
     */
    private Bitmap placeholderBitmap;

    private ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) { }

        @Override
        public void onImageLoaded(int state, String url, Bitmap image) {
            // 如果从网上加载数据返回的结果为空（未下载）或者没有生成任何的代吗券图片imageView
            if (image == null || mImageViews.isEmpty()) {
                return ;
            }
            // Real tiles are tagged with the file name of their URL, so the match is by file name,
            // not full URL. Every tile sharing that name gets the bitmap, and placeholder tiles
            // have no tag and are skipped.
            String name = FileUtil.getFileName(url);
            for (ImageView imageView : mImageViews) {
                if (imageView.getTag() != null && name.equals(imageView.getTag())) {
                    imageView.setImageBitmap(image);
                }
            }
        }
    };

    /**
     * Adds one tile to row and records it in mImageViews. Real coupons (isSelected false) get a
     * click listener and, when they have an image URL, are queued in urlList and tagged with the
     * URL's file name for the load listener to find. Placeholder entries get the placeholder
     * bitmap at its own height and no click.
     */
    private void addItemView(TableRow row, int index, CouponRule certi, ArrayList<String> urlList) {

        // 组装界面
        ImageView img = new ImageView(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(itemWidth,
                TableRow.LayoutParams.WRAP_CONTENT);

        // 如果是抵用券
        if (!certi.isSelected()) {
            // 设置点击事件
            img.setOnClickListener(new CertiClickListener(certi));

            String imgUrl = certi.getImageUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                urlList.add(imgUrl);

                String imgName = FileUtil.getFileName(imgUrl);
                img.setTag(imgName);
            } else { // 没有URL就设置空字符
                img.setTag("");
            }
        } else { // 是虚拟券
            img.setImageBitmap(placeholderBitmap);
            layoutParams.height = placeholderBitmap.getHeight();
        }
        // 设置好间距
        if (index % 2 == 0) {
            // Even indexes are the left column and odd ones the right, so each side gives half the
            // gap. With row padding of spacing at both ends a row spends 3 × spacing on gaps,
            // matching itemWidth: a 1080 px screen and spacing 30 give tiles of 495, and 30 + 495
            // + 15 + 15 + 495 + 30 = 1080.
            layoutParams.rightMargin = spacing/2;
        } else if ((index+1) % 2 == 0) {
            layoutParams.leftMargin = spacing/2;
        } else {
            layoutParams.leftMargin = spacing/2;
            layoutParams.rightMargin = spacing/2;
        }
        row.addView(img, layoutParams);
        // 将所有ImageView装到列表里
        mImageViews.add(img);
    }

    // 打开页面的时候要刷新
    private void loadCerts() {

        // Read on each call, so a return from the login screen picks up the newly signed-in
        // customer.
        user = userManager.getCurrentUser();

        // 判断是否还在登陆中
        if (user == null) {
            NaviEngine.doJumpToLogin(this, LOGIN_REQUEST);
        } else {
            // The activity is both context and callback; the result lands in onSuccess(List,
            // String) or onError.
            ExchangeApi.getExchangeCerts(this, user.getCustomerId(), this);
        }
    }

    private void showCerts() {
        // 每次刷新画布
        table.removeAllViews();
        mImageViews.clear();

        // 数量不足时用虚拟券补齐
        if (items == null) {
            items = new ArrayList<>();
        }
        // Pads up to itemCount: 1 coupon and an itemCount of 4 add 3 placeholder entries. Coupons
        // beyond itemCount stay in the list, but the loop below draws only the first itemCount.
        int count = items.size();
        if (count < itemCount) {
            for (int i = count; i < itemCount; i++) {
                items.add(new CouponRule(true));
            }
        }

        ArrayList<String> urlList = new ArrayList<>();
        mImageViews = new ArrayList<>();

        // 表格行
        TableRow row = null;
        for (int i = 0; i < itemCount; i++) {
            CouponRule certi = items.get(i);
            // 每两个数产生一个表格行
            if (i % 2 == 0) {
                // A new row starts at each even index, so tiles 0 and 1 share a row, 2 and 3 the
                // next.
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // 添加每一行的padding
                row.setPadding(spacing, spacing/2, spacing, spacing/2);
                table.addView(row);
            }
            addItemView(row, i, certi, urlList);
        }

        // 如果刷新画布后抵用券数量大于0就获取图片url
        if (!urlList.isEmpty()) {
            // Only real coupons with a URL are loaded; the bitmaps come back through
            // imageLoadListener.
            imageLoader.loadImages(urlList, imageSize, null);
        }
    }

    // 按条目宽度加载占位图片
    private void loadPlaceholder() {
        // Decodes twice: the first pass reads only the size, the second decodes with a sample
        // size. Example: a 500 px image and a 250 px tile give 2. BitmapFactory decodes values
        // below 1 at full size. This must run after itemWidth is set.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // 不加载位图,只获取宽高
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.wincrm_img_look_forward, opt);

        // 按空间宽高等比例挤兑图片的宽高
        opt.inSampleSize = Math.round(opt.outWidth * 1f / itemWidth);
        // 加载位图
        opt.inJustDecodeBounds = false;

        placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.wincrm_img_look_forward, opt);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(final int errCode, final String msg, final String method) {
        // Both request callbacks hop to the foreground before touching views.
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                // 设置列表为空
                items = null;
                // 刷新画布
                showCerts();
            }
        }.start();
    }

    @Override
    public void onSuccess(final List<CouponRule> items, String method) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                // This is the callback's own list, so the padding in showCerts adds to it.
                FC_ML_510_Activity.this.items = items;
                showCerts();
            }
        }.start();
    }

    @Override
    protected void onContentReady() {
        dismissLoading();

        // spec comes from the downloaded resource's config; a value that fails to parse is logged
        // and itemCount keeps its previous value.
        String str = currentResource.getConfig().getSpec();
        // 获取下载的资源文件中的抵用券数量
        if (!TextUtils.isEmpty(str)) {
            try {
                itemCount = Integer.parseInt(str);
            } catch (Exception e) {
                Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
            }
        }
        // 画布先刷新一次,在获取新的代吗券信息的时候再次刷新画布信息
        showCerts();
        loadCerts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login retries; cancelling it leaves the placeholder grid on screen.
        if (requestCode == LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                loadCerts();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mall_fc_ml_510_layout);

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        table = (TableLayout) findViewById(R.id.acvt_mall_fcml520_tl);

        Resources resources = getResources();
        // 抵用券一开始就加载(加载出来的是虚拟图片)
        spacing = resources.getDimensionPixelSize(R.dimen.mall_fcml510_space);
        // 计算每一个信息的item的宽度
        itemWidth = (getScreenWidth()-spacing*3)/2;

        imageLoader = new ImageLoader(this);
        imageLoader.setListener(imageLoadListener);

        // The loader's target size uses the tile width.
        imageSize = new ImageSize(itemWidth, 0);
        mImageViews = new ArrayList<ImageView>();

        // Runs last because its sample size divides by itemWidth, which is set above.
        loadPlaceholder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /* force release, reclaim memory */
        imageLoader.release();
        imageLoader.clear();

        // The check keeps the placeholder from being recycled twice.
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
        }
    }

    /**
     * Click handler bound to one coupon; opens the detail screen with that coupon under the key
     * extra_excerti.
     */
    class CertiClickListener implements View.OnClickListener {

        private CouponRule cert;

        public CertiClickListener(CouponRule item) {
            this.cert = item;
        }

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(FC_ML_510_Activity.this, MallExCertiDetailActivity.class);
            intent.putExtra("extra_excerti", cert);
            NaviEngine.doJumpForward(FC_ML_510_Activity.this, intent);
        }
    }
}
