/*
 * Shows the member's referral QR code under a header image, and shares a screenshot of the page.
 * onCreate makes the QR view a square two thirds of the screen width and builds a QrCodeRequest
 * from the user's mobile number. onResume sends that request while no QR url is held.
 * onProtocolResult passes the url to showQrCode, which hides the loading indicator and displays
 * the image on the main thread. onContentReady loads the header image from the first child of
 * currentResource through displayImage. initShareButton makes the title bar's right button capture
 * and share a screenshot.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.QrCodeRequest;

import java.io.File;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;

public class FC_RecommendAttentionActivity extends
        ResourceDownloaderBaseActivity implements BaseRequest.ProtocolListener {

    private CustomerInfo userInfo;
    private QrCodeRequest qrCodeRequest;
    /**
     * Also acts as the fetch flag: while it is empty, each onResume requests the code again, and
     * once it is set, resuming does not refetch.
     */
    private String qrImageUrl;
    private ImageView qrCodeView;
    private ScaleImageView qrHeadView;
    private ScrollView scrollView;
    private int displayWidth;

    /**
     * Stores the url even when it is null. Loading is dismissed in every case. Only http: or
     * https: urls are displayed, so null, empty or other schemes leave the QR view unchanged.
     */
    private void showQrCode(final String qrImageUrl) {
        this.qrImageUrl = qrImageUrl;
        UtilsThread.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                dismissLoading();
                if (!TextUtils.isEmpty(qrImageUrl)
                        && (qrImageUrl.startsWith("http:") || qrImageUrl
                        .startsWith("https:"))) {
                    // Reads the field rather than the parameter. These hold the same value unless
                    // another showQrCode call overwrites the field before this runnable runs.
                    ImageLoader.getInstance().displayImage(
                            FC_RecommendAttentionActivity.this.qrImageUrl,
                            FC_RecommendAttentionActivity.this.qrCodeView);
                }
            }
        });


    }

    /**
     * 加载网络图片，ScaleImageView 同时记录图片宽高
     */
    public static void displayImage(String url, final ImageView view,
                                    int defaultImg, int emptyImg) {
        // Caches on disk, stretches to the view's exact size, decodes as ARGB_8888, and keeps the
        // old image in the view while the new one loads.
        DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .resetViewBeforeLoading(false).build();
        ImageLoader.getInstance().displayImage(url, view,
                mOptions,
                new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View loadingView) {

                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View loadingView) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View loadingView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                        // Width and height are set on a ScaleImageView before setImageBitmap, so
                        // they are already in place when the bitmap is applied.
                        if (view instanceof ScaleImageView) {
                            ((ScaleImageView) view).setImageWidth(loadedImage
                                    .getWidth());
                            ((ScaleImageView) view).setImageHeight(loadedImage
                                    .getHeight());
                            view.setImageBitmap(loadedImage);
                        } else {
                            view.setImageBitmap(loadedImage);
                        }
                    }
                });

    }


    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {
        // Uses the first child code of the current resource. If getOrLoad throws or the url is not
        // http(s), the default header drawable from onCreate stays. The share button is set up
        // whether or not an image was found.
        if (currentResource != null) {
            String childCode = currentResource.getChildCode(0);
            TreeItem treeItem = null;
            if (childCode != null) {
                try {
                    treeItem = TreeItem.getOrLoad(childCode);
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                }
                if (treeItem != null) {
                    String picurl = treeItem.getConfig().getImageUrl();
                    if (!TextUtils.isEmpty(picurl) && (picurl.startsWith("http:") || picurl.startsWith("https:"))) {
                        displayImage(picurl, qrHeadView,
                                R.drawable.bg_head_recomdattention, R.drawable.bg_head_recomdattention);
                    }
                }
            }
        }
        initShareButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_cmmn_person_recommend_attention);
        userInfo = UserManager.getInstance(activity).getCurrentUser();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        qrHeadView = (ScaleImageView) findViewById(R.id.qr_code_head);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // Puts the default header drawable in place first, so the page has a header before the
        // tree resource is ready.
        ArticleImageLoader.setScaledResource(R.drawable.bg_head_recomdattention, qrHeadView);
        // A square of two thirds of the screen width. For example, 1080 px gives 720 x 720, and
        // FIT_XY stretches the QR image to fill it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth * 2
                / 3, displayWidth * 2 / 3);
        params.gravity = Gravity.CENTER;
        qrCodeView.setLayoutParams(params);
        qrCodeView.setScaleType(ImageView.ScaleType.FIT_XY);
        qrCodeView.invalidate();
        // Only built here; onResume sends it.
        qrCodeRequest = new QrCodeRequest(activity, userInfo.getMobile());
        qrCodeRequest.setListener(this);
        setPageInfoWithExtra("FC_RECOMMENDATTENTION_ACTIVITY", null, null,
                getString(R.string.userbehavior_recommendattention));
    }

    @Override
    public void onProtocolResult(int protocolId,
                                 net.zenvotro.winbase.navi.ResponseParser responseParser, String jsonResult) {

        // An error and an empty url both reach showQrCode(null), which only dismisses the loading
        // indicator. qrImageUrl then stays empty, so the next onResume tries again.
        if (responseParser.error == 0) {
            qrImageUrl = qrCodeRequest.getQrCode();
            if (TextUtils.isEmpty(qrImageUrl)) {
                showQrCode((String) null);
            } else {
                showQrCode(qrImageUrl);
            }
        } else {
            showQrCode((String) null);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        initShareButton();
        // The loading indicator shown here is dismissed by showQrCode on every protocol result.
        if (TextUtils.isEmpty(qrImageUrl)) {
            qrCodeRequest.send(false);
            showLoadingById(R.string.tag_loading);
        }
    }

    /**
     * Called from both onResume and onContentReady. Each call sets a new click listener on the
     * same right button.
     */
    private void initShareButton() {
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBackground(R.drawable.icon_share);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the previous capture first, so the file at this path can only come from
                // this click.
                if (FileUtil.fileExists(StoragePaths.imagesDir + "gsk_print_screen.png")) {
                    FileUtil.deleteFile(StoragePaths.imagesDir + "gsk_print_screen.png");
                }
                // Scrolls down by the view's height before capturing, so the capture shows the
                // lower part of the page.
                scrollView.scrollTo(0, scrollView.getHeight());
                TitleBarView.saveScreenshot(activity, titleBar, new File(StoragePaths.imagesDir, "gsk_print_screen.png"));
                ShareContent mContent = new ShareContent();
                mContent.setImagePath(StoragePaths.imagesDir + "gsk_print_screen.png");
                mContent.setTitle(getString(R.string.app_name));
                mContent.setText(getString(R.string.app_name));
                // The share callback takes no action on any result.
                WinShareSDKHelper.startShare(activity, mContent, new ShareCallback() {
                    @Override
                    public void onShareResult(String msg, MsgType state) {
                        if (state == MsgType.SHARE_SUCCESS) {
                        }
                    }
                });
                //关注推荐分享统计
                WinStatUtils.addEvent(activity, "FC_RECOMMENDATTENTION_SHARE", activity.getString(R.string.userbehavior_recommendattention_shareqr));
            }
        });

    }

}
