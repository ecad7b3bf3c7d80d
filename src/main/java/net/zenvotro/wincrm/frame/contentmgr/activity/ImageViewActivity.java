/*
 * Displays one image file, named by the intent's uri extra, in a touch image view sized to the
 * screen width, under a title bar showing contentName. The bitmap is decoded with a power-of-two
 * sample size that keeps its width at least the screen width, and the view height follows the
 * width ratio. One second after each resume a picture notice message is sent through MsgCenter. On
 * destroy a view-time stat event is recorded when a content name was passed.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.TouchImageView;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

public class ImageViewActivity extends WinStatBaseActivity implements TouchImageView.OnLongPressListener {

    private TouchImageView imageView;
    private String imageUri;
    private String contentName;
    private long startTime=0;
    private Handler delayHandler;
    private Context context;

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.member_pic_see));
        titleBar.setTitle(contentName);
        titleBar.setBackListener(new View.OnClickListener() {      //返回键监听
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ImageViewActivity.this);
            }
        });

    }

    private void initImageView() {
        context=this;
        imageView = (TouchImageView) findViewById(R.id.common_imageControlIV);
        imageUri = getIntent().getStringExtra("uri");
        //屏幕的宽高
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        //获取原图的大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUri, options);
        options.inSampleSize = 1;
        // The sample size doubles while halving again would still cover the screen. With a 1080 px
        // screen and a 4000 px image, 4000/2 = 2000 ≥ 1080 gives 2, and 4000/4 = 1000 < 1080
        // stops, so the bitmap decodes 2000 px wide. The width > 0 check keeps the loop from
        // running forever on a zero width.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(imageUri, options);
        // When the file cannot be decoded, the view keeps no image and its layout is left
        // unchanged.
        if (decoded == null) {
            return;
        }
        Drawable drawable = new BitmapDrawable(getResources(), decoded);
        Bitmap bitmapBg = ((BitmapDrawable) drawable).getBitmap();
        int bitmapBgHeight = bitmapBg.getHeight();
        imageView.setImageDrawable(drawable);
        //调整图片的大小，为了适应原图的大小
        ViewGroup.LayoutParams params;
        params = imageView.getLayoutParams();
        params.width = width;

        // For example, 1080 / 2000 = 0.54, so a 3000 px tall bitmap gets a layout height of 1620.
        double scaling=(double)width/bitmapBg.getWidth();//计算伸缩比例

        params.height = (int) (bitmapBg.getHeight() * scaling);

        int hview = ScreenUtils.pxToDp(context, 130);
        int margin= ScreenUtils.dpToPx(context, hview);
        // When the scaled image is shorter than the screen, the view takes the screen height minus
        // the margin instead.
        if (bitmapBgHeight * scaling < height) {
            params.height = height-margin;//调整图片的布局高度
        }
        imageView.setLayoutParams(params);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_wgt_mmbr_pic_view_layout);
        contentName = getIntent().getStringExtra("contentName");
        initTitleBar();
        initImageView();
        startTime=System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        // Time is recorded only when a content name was passed, because the name is the event's
        // object description.
        if (contentName != null) {
            long endTime = System.currentTimeMillis();
            StatEvent event = new StatEvent("FC-4210-ViewFile", 1);
            event.setStartTime(startTime);
            event.setEndTime(endTime);
            event.setObjectDesc(contentName);
            WinStatUtils.addViewEvent(this, event);
        }
        super.onDestroy();
        // Removes a PicNoticeTask that is still pending so it does not run after destroy.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageView.setLongPressListener(this);
        // A new handler is created on each resume, and the notice goes out one second later.
        delayHandler = new Handler();
        delayHandler.postDelayed(new PicNoticeTask(), 1000L);

    }


    /**
     * The long press is registered in onResume but has no effect.
     */
    @Override
    public void onLongPress() {

    }

    class PicNoticeTask implements Runnable {

        @Override
        public void run() {
            // Uses the context field set in initImageView.
            MsgCenter.send(context, MsgType.PIC_NOTICE_MSG, true);
        }
    }

}
