/*
 * Shows one growth log entry, passed as a serialized ProductSpec under "intent_key_growth". If the
 * spec has an image URL, the image layout is shown with an optional caption taken from the size
 * name, and the image is loaded at a reduced size through VaccineImageLoaderListener; this
 * activity is the ImageCallback that receives the result. Otherwise a text-only layout shows the
 * size name, indented. A missing extra, the back key and a tap on the text-only layout all leave
 * through NaviEngine.doJumpBack.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.StatusBarUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.ImageCallback;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineImageLoaderListener;

public class GrowthLogActivity extends WinStatBaseActivity implements OnClickListener, ImageCallback {

    private View imgContainer;
    private ImageView imageView;
    private TextView contentText;
    private View onlyContentLayout;
    private TextView onlyContentText;
    private Bitmap bitmap;

    /**
     * The address goes to BitmapFactory.decodeFile, so it is read as a local file path;
     * inJustDecodeBounds reads only the size, with no pixel memory. If the file cannot be decoded,
     * outWidth and outHeight are -1, neither bound is exceeded, and -1 is passed on as the size.
     */
    private void loadImage(String address) {
        int maxWidth = ScreenUtils.getScreenWidth(this);
        // The height limit leaves out the status bar.
        int maxHeight = ScreenUtils.getScreenHeight(this) - StatusBarUtils.getStatusBarHeight(this);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(address, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        // 0 means no scaling; the two checks below set it only when a bound is exceeded.
        float zoom = 0;
        if (width > maxWidth) {
            zoom = (float) maxWidth / width;
        }
        if (height > maxHeight) {
            float heightZoom = (float) maxHeight / height;
            // When both bounds are exceeded, the larger factor is kept. With maxWidth 1080 and
            // maxHeight 1800, a 2160x2000 image gives 0.5 and 0.9, keeps 0.9, and the request
            // becomes 1944x1800.
            zoom = Math.max(zoom, heightZoom);
        }
        if (zoom != 0) {
            // The casts truncate, so 1000 scaled by 0.333 gives 333.
            width = (int) (width * zoom);
            height = (int) (height * zoom);
        }
        VaccineImageLoaderListener vaccineImageLoaderListener = new VaccineImageLoaderListener(this, this);
        // The result arrives in onLoaded or onFailed below, with this activity as the callback.
        vaccineImageLoaderListener.loadImage(address, new ImageSize(width, height));
    }

    @Override
    public void onFailed(String address) {

    }

    @Override
    public void onLoaded(String address, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the text-only layout leads back; imageView is registered with this listener
            // too, but its id reaches the default branch.
            case R.id.growthlog_only_content_ll:
                NaviEngine.doJumpBack(this);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cldr_growthlog_layout);
        // The detail page is reported before the extra is checked, so a page that jumps back right
        // away is still counted.
        setPageInfoWithExtra("FC_B106_DETAIL", null, null, this.getString(R.string.FC_B106_DETAIL));
        imgContainer = findViewById(R.id.growth_daily_has_img_ll);
        imageView = (ImageView) findViewById(R.id.growthlog_img);
        imageView.setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.growthlog_content);
        onlyContentLayout = findViewById(R.id.growthlog_only_content_ll);
        onlyContentLayout.setOnClickListener(this);
        onlyContentText = (TextView) findViewById(R.id.growthlog_only_content);
        Intent intent = getIntent();
        ProductSpec productSpec = (ProductSpec) intent.getSerializableExtra("intent_key_growth");
        if (productSpec == null) {
            NaviEngine.doJumpBack(this);
            return;
        }
        if (!TextUtils.isEmpty(productSpec.getImageUrl())) {
            imgContainer.setVisibility(View.VISIBLE);
            // With an image, an empty size name hides the caption instead of showing an empty
            // line.
            if (TextUtils.isEmpty(productSpec.getSizeName())) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setText(productSpec.getSizeName());
            }
            loadImage(productSpec.getImageUrl());
        } else {
            onlyContentLayout.setVisibility(View.VISIBLE);
            // Four tab characters indent the first line of the text-only content.
            onlyContentText.setText("\t\t\t\t" + productSpec.getSizeName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves through NaviEngine as well; returning true stops the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NaviEngine.doJumpBack(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
