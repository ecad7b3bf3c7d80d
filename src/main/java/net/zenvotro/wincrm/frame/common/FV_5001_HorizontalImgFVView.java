/*
 * Shows the first child of pageItem as one zoomable image, sized to the screen height left below
 * the title and status bars. onViewReady creates the item builder and requests images only when
 * pageItem has children. Each bitmap result reloads that child's image and lays it out again in
 * the container. In chat promotion mode, the title bar's right button leaves the child's URL in
 * TempData and finishes the activity.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.TouchImageView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.StatusBarUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_5001_HorizontalImgFVView extends ResourcePageBase {

    /** page parameters**/
    private View rootView;
    /**
     * Full screen height, read once in onCreate. The image height is this value minus the title
     * bar and status bar heights.
     */
    private int screenHeight;

    /** view components**/
    private Bitmap pageBitmap;
    private ResItemViewBuilder pageHelper;
    private LinearLayout container;
    private ImageView pageImageView;
    /**
     * Width over height of the loaded bitmap, recomputed each time the image is shown.
     */
    private float aspectRatio;

    private Context context = null;
    private String promotionType = null;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Obtain context and inflate view
        context = activity.getApplicationContext();
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_5001_view_layout,null);
        // Get the title bar
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        //set the container which includes image
        container = (LinearLayout) rootView.findViewById(R.id.fv5001_lly);
        // A single image view is created here and reused. showPageImage clears the container
        // before adding it again, so it never holds two copies.
        pageImageView = new TouchImageView(context);

        //initialize screen height
        screenHeight = ScreenUtils.getScreenHeight(context);

        if (bundle.containsKey("chat_promotion")) {
            promotionType = bundle.getString("chat_promotion");
        }
    }

    private void showPageImage() {
        if (pageBitmap != null) {
            container.removeAllViews();
            int mTitleBarHeight = 0;
            if (null != titleBar) {
                // The measured height is 0 until the title bar has been laid out, and then only
                // the status bar height is taken off.
                mTitleBarHeight = titleBar.getMeasuredHeight();
            }
            aspectRatio = (float) pageBitmap.getWidth() / pageBitmap.getHeight();
            // The width follows the bitmap's aspect ratio at the available height. For example, a
            // 600x800 bitmap on a 1920 screen with a 120 title bar and a 60 status bar is 1740
            // high and (int)(0.75*1740)=1305 wide.
            LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams((int) (aspectRatio * (screenHeight - mTitleBarHeight - StatusBarUtils.getStatusBarHeight(context))),
                    screenHeight - mTitleBarHeight - StatusBarUtils.getStatusBarHeight(context));
            imgParam.gravity = Gravity.CENTER;
            pageImageView.setPadding(5, 15, 5, 15);
            pageImageView.setLayoutParams(imgParam);
            pageImageView.setImageBitmap(pageBitmap);
            // MATRIX draws through the view's image matrix instead of fitting the bitmap to the
            // view bounds.
            pageImageView.setScaleType(ImageView.ScaleType.MATRIX);
            container.addView(pageImageView);
        }
    }

    @Override
    protected void updateTitleBar(PageLayout layout) {
        super.updateTitleBar(layout);

        if ("chat".equals(promotionType)) {

            titleBar.setRightBtnVisiable(View.VISIBLE);
            titleBar.setRightBtnTitle(context.getResources().getString(R.string.chat_send));

            titleBar.setRightBtnListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Uses the first child's URL, which is the image this page shows. Load
                        // errors are logged and the activity still finishes.
                        TempData.put("promotion_url", ResourcePaths.getUrlByType(TreeItem.getOrLoad(pageItem.getChildCode(0)), pageHelper.getResourceType()));
                    } catch (DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                    hostActivity.finish();
                }
            });
        }

    }

    @Override
    protected void onBitmapLoaded(int protocolCode, String uiContext, Bitmap bitmap) {
        super.onBitmapLoaded(protocolCode, uiContext, bitmap);

        // load the first item's image and show it
        try {
            // Every bitmap result reloads child 0's image, whatever its protocol code. On a load
            // error, pageBitmap keeps its previous value.
            pageBitmap = loadActionImage(TreeItem.getOrLoad(pageItem.getChildCode(0)), pageHelper.getResourceType());
        } catch (DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        showPageImage();
    }

    /**
     * Nothing is done here, because the display is driven by onBitmapLoaded.
     */
    @Override
    public void onLoadFinished() {
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The bitmap is not recycled here: the image view still shows it when the page resumes.
        if (pageHelper != null) {
            pageHelper.release();
        }
    }

    @Override
    protected void onViewReady() {
        // Without children, pageHelper stays null, so onPause skips the release and no image is
        // requested.
        if (pageItem.getChildCount() > 0) {
            pageHelper = new ResItemViewBuilder(pageItem, hostActivity.getScreenWidth());
            setResourceType(pageHelper.getResourceType());
            reloadImages();
        }
    }

}
