/*
 * Shows a page's child resources as a grid of image tiles with optional captions, opens the tapped
 * child through the navigation engine, and offers a logout button in the title bar. onCreate
 * inflates the layout, shows the current account name and fixes the grid's padding and spacing.
 * onViewReady sets the resource type, reads the column count, sizes square tiles from the screen
 * width and builds the adapter. The grid recycles item views, and every loaded bitmap only
 * triggers notifyDataSetChanged, so getView binds each visible tile again. The logout button asks
 * for confirmation and sends a request; on success it logs the account out and jumps to the login
 * screen.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.UserBaRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity;

import org.json.JSONException;

public class FV_2001_GridFVView extends ResourcePageBase implements View.OnClickListener {

    private static final String TAG = FV_2001_GridFVView.class.getSimpleName();

    /**
     * Created on the first confirmed logout and reused after that; the protocol callback dismisses
     * it.
     */
    private ProgressDialog progressDialog;

    private Button rightButton;

    private ProductGridAdapter adapter;

    /**
     * Host activity kept from onCreate; initAdapter and the click handler do nothing while it is
     * null.
     */
    private Activity activity;

    private int columnCount = 2;

    /**
     * Format stored by readColumnCount. Null means every tile shows an image and a single-line
     * caption; otherwise the format's items decide which parts are shown.
     */
    private ResourceFormat resourceInfo = null;

    private View rootView;

    private GridView gridView;

    private int itemSize = 0;
    private int paddingPx = 0;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    /**
     * Scans the format items, stopping at the first one of type I, and parses "max" from the item
     * the scan stops on. A missing format, an empty value or a failed parse keeps the default of
     * 2.
     */
    private void readColumnCount() {
        resourceInfo = this.pageItem.getParam();

        if (resourceInfo != null) {

            FormatItem item = null;

            int cnt = resourceInfo.items.size();
            for (int i = 0; i < cnt; i++) {

                item = resourceInfo.items.get(i);

                if ("I".equals(item.getType())) {
                    break;
                }
            }

            if (item != null) {

                String val = item.getValue("max");
                if (!TextUtils.isEmpty(val)) {

                    try {

                        this.columnCount = Integer.parseInt(val);
                    } catch (Exception e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Each call made while the activity is set builds a new adapter and click listener and
     * replaces the old ones; onLoadFinished calls it only when no adapter exists yet.
     */
    private void initAdapter() {

        if (activity != null) {
            adapter = new ProductGridAdapter(this.pageItem,
                    getImageLoader(), getResourceType());

            gridView.setNumColumns(columnCount);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Loads the tapped child by its code and hands it to NaviEngine, either with
                    // extras when the score check is enabled or with no arguments otherwise.
                    if (activity != null) {
                        try {
                            TreeItem treeItem = TreeItem.getOrLoad(pageItem
                                    .getChildCode(position));

                            if (ChannelChecks.isScoreCheckEnabled()) {
                                String treeCode = treeItem.getTreeCode();

                                float score = treeItem.getConfig().getPrice();

                                // The price is compared with the stored "root_score". For example,
                                // a price of 50 against a stored 30 shows the low-points dialog
                                // and skips navigation.
                                String value = PreferenceStore.getInt(activity, "root_score")
                                                + "";
                                // 如果当前积分不够，弹出提示
                                if (!TextUtils.isEmpty(value)
                                        && score > (Float.parseFloat(value))) {
                                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                                    options.message = activity.getString(R.string.meber_point_little);
                                    DialogFactory.createOneButtonDialog(activity, options);
                                    return;

                                }
                                NaviEngine engine = new NaviEngine(pageItem, treeItem, activity);
                                // The extras pass the price, tree code, config mix, description
                                // and title on to the action.
                                Bundle extras = new Bundle();
                                extras.putFloat("score", score);
                                extras.putString("treecode", treeCode);
                                extras.putString("extra_params", treeItem
                                        .getConfig().getMix());
                                extras.putString("resdesc", treeItem
                                        .getConfig().getResDesc());
                                extras.putString("title", treeItem.getTitle().getText());
                                engine.doAction(extras);
                            } else {
                                NaviEngine engine = new NaviEngine(pageItem, treeItem, activity);
                                engine.doAction();
                            }

                        } catch (DaoException e) {
                            // Load or parse failures are only logged, and the tap does nothing.
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Stored for the adapter, the click handler and the logout callback, which all run after
        // onCreate.
        this.activity = activity;

        // With a null parent, the layout attributes on the layout's root are not applied.
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_2001_gride_layout, null);

        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        rightButton = (Button) rootView
                .findViewById(R.id.titleba_right_btn);
        rightButton.setOnClickListener(this);
        TextView name = (TextView) rootView
                .findViewById(R.id.titleba_right_txt);
        // The right-hand text shows the label followed by the current account name.
        String accountName = WinAccountManager.getInstance(
                this.activity).getCurrentAccountName();
        name.setText(this.activity
                .getString(R.string.ba_name_label) + accountName);
        titleBar.setBackBtnVisiable(View.INVISIBLE);

        gridView = (GridView) rootView.findViewById(R.id.gv_images);

        // These are pixels, not dp, because setPadding and the spacing setters take pixel values.
        paddingPx = 10;
        verticalSpacing = 5;
        horizontalSpacing = 5;
        gridView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(horizontalSpacing);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
        // The grid may have no layout params yet; in that case a match-parent width and
        // wrap-content height set is created so the margins can still be zeroed.
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(0, 0, 0, 0);

        gridView.setLayoutParams(params);
    }

    @Override
    protected void onBitmapLoaded(int index, String path, Bitmap bitmap) {
        // No tile is matched to the bitmap. Any loaded bitmap redraws the whole grid, and getView
        // then asks loadBitmap for each visible position again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished() {

        // Refreshes an existing adapter, or builds the first one if onViewReady has not done so
        // yet.
        if (adapter != null) {

            adapter.notifyDataSetChanged();

        } else {

            initAdapter();
        }
    }

    @Override
    public View getContentView() {

        return rootView;
    }

    @Override
    protected AdapterView<?> getListView() {
        return gridView;
    }

    @Override
    protected void onViewReady() {
        // The resource type comes from a short-lived ResItemViewBuilder, which is released right
        // after.
        ResItemViewBuilder builder = new ResItemViewBuilder(pageItem, getScreenWidth());
        setResourceType(builder.getResourceType());
        builder.release();
        startStatPage(pageItem.getTitle().getNameUrl());
        // The column count is read before the tile size is computed and before initAdapter puts it
        // on the grid.
        readColumnCount();

        // Example: screen width 720 with 2 columns gives (720 - 20 - 5) / 2 = 347 px per tile,
        // using integer division; getView resizes images in the framed style to this size.
        itemSize = (getScreenWidth() - paddingPx * columnCount - horizontalSpacing * (columnCount - 1)) / columnCount;
        setImageWidth(itemSize);
        setImageHeight(0);
        reloadImages();

        initAdapter();
    }

    /**
     * Receives the result of the logout request and first dismisses the progress dialog. Error 0
     * logs the account out and jumps forward to the login activity through NaviEngine; any other
     * result shows a failure toast from a ForegroundTask.
     */
    BaseRequest.ProtocolListener protocolCallback = new BaseRequest.ProtocolListener() {

        @Override
        public void onProtocolResult(int protocol, ResponseParser rp,
                String descr) {
            progressDialog.dismiss();
            if (rp.error == 0) {
                WinAccountManager.getInstance(WinCRMApp.getAppContext())
                        .logout();
                Intent intent = new Intent(activity, FC_BA_LoginActivity.class);
                NaviEngine.doJumpForwardFinish(activity, intent);
            } else {
                new ForegroundTask() {
                    @Override
                    public void onForeground() {
                        ToastHelper
                                .showMessage(
                                        activity,
                                        R.string.chat_quit_fail);
                    }
                }.start();

            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the title bar's right button is handled; it opens a logout confirmation dialog.
        if (v == rightButton) {
            // The builder gets the application context instead of an activity, so the dialog
            // window is set to TYPE_SYSTEM_ALERT before it is shown.
            AlertDialog commonDialog = new AlertDialog.Builder(
                    WinCRMApp.getAppContext())
                    .setMessage(R.string.chat_check_quit)
                    .setPositiveButton(
                            R.string.chat_forece_logout_confirm,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // Confirming reads the current BA id and sends a UserBaRequest
                                    // with it; the result arrives in protocolCallback.
                                    String baId = WinAccountManager
                                            .getInstance(
                                                    WinCRMApp.getAppContext())
                                            .getBaid(null);
                                    UserBaRequest request = new UserBaRequest(
                                            WinCRMApp.getAppContext(),

                                            "1", baId);

                                    request.setListener(protocolCallback);

                                    request.sendWithBytes(true);

                                    // The progress dialog is built once, also on the application
                                    // context with a system-alert window, and shown again on later
                                    // confirmations.
                                    if (progressDialog == null) {

                                        progressDialog = new ProgressDialog(
                                                WinCRMApp.getAppContext());
                                        progressDialog.setCancelable(true);
                                        progressDialog.setIndeterminate(false);

                                        progressDialog.getWindow().setType(
                                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                    }
                                    progressDialog.show();
                                }
                            })
                    .setNegativeButton(R.string.chat_forece_logout_cancle, null)
                    .create();
            commonDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            commonDialog.show();
        }
    }

    @Override
    protected DisplayImageOptions getLoadingListener() {
        // Images are cached on disk, stretched exactly to the target size, decoded as ARGB_8888
        // and shown by a simple displayer.
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
    }

    /**
     * availableWidth, textWidth and textLength are adapter fields shared by all positions;
     * textWidth and textLength change only when a position has a non-empty name.
     */
    public class ProductGridAdapter extends ResourceListAdapter {

        int availableWidth;
        float textWidth;
        int textLength;

        ProductGridAdapter(TreeItem treeItem, ImageLoader imageLoader,
                ResourceType resType) {
            super(treeItem, imageLoader, resType);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // The grid recycles item views, so only a new view is inflated and has its padding
            // cleared; the styling and content below are set again on each call.
            if (view == null) {
                view = inflater.inflate(R.layout.wincrm_item_cmmn_2000_layout, null);
                view.setPadding(0, 0, 0, 0);
            }

            ResizeableImageView image = (ResizeableImageView) view.findViewById(R.id.product_image);

            // Only the framed style resizes the image to itemSize and fits it inside; the other
            // style only makes the background transparent.
            if (ChannelChecks.isFramedItemStyle()) {
                image.resize(itemSize, itemSize);
                view.setBackgroundResource(R.drawable.wincrm_bg_cmmn_fv_5200_small_img);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            TextView name = (TextView) view.findViewById(R.id.product_name);

            String strName = getResourceName(position);

            if (!TextUtils.isEmpty(strName)) {
                textLength = strName.length();
                // Estimated caption width: the text size, converted as if it were in sp, times the
                // number of characters.
                textWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        name.getTextSize(), activity.getResources().getDisplayMetrics())
                        * textLength;
            }

            if (resourceInfo == null) {

                // The image shows whatever loadBitmap returns at this moment; onBitmapLoaded binds
                // the tile again once the bitmap is loaded.
                image.setImageBitmap(loadBitmap(position));
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setSingleLine(true);
                // The caption is held to the image width minus 10 pixels and ends with an ellipsis
                // when it is longer.
                name.setMaxWidth(getImageWidth() - 10);
                name.setText(getResourceName(position));

            } else {

                image.setVisibility(View.GONE);
                name.setVisibility(View.GONE);

                int size = resourceInfo.items.size();

                for (int index = 0; index < size; index++) {

                    FormatItem item = resourceInfo.items.get(index);

                    if ("I".equals(item.getType())) {

                        image.setVisibility(View.VISIBLE);
                        image.setImageBitmap(loadBitmap(position));

                    } else if ("T".equals(item.getType())) {
                        float ds = activity.getResources().getDisplayMetrics().density;

                        availableWidth = getImageWidth();
                        // Shrinks the caption only at density 1, when the estimate reaches the
                        // available width, and textLength > 0 guards the division. Example: width
                        // 347 and 10 characters give (347 - 20) / 10, which integer-divides to 32,
                        // so the size becomes 32.5 sp.
                        if (textLength > 0 && textWidth >= availableWidth && ds == 1) { // 当分辨率为hdpi时，计算适宜的字体大小
                            float textSize = ds * ((availableWidth - 20) / textLength)
                                    + (float) 0.5;
                            name.setTextSize(textSize);
                        }
                        name.setVisibility(View.VISIBLE);
                        name.setSingleLine(true);
                        name.setText(getResourceName(position));
                    }
                }
            }

            return view;
        }

    }

}
