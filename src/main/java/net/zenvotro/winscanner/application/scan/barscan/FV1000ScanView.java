/*
 * Drives a barcode scan page: tapping the scan bar opens the scanner with request code 3, and the
 * query button sends whatever code is typed into the edit field. Both the scan result and the
 * typed code go through queryProduct, whose callback opens FC_3140_ProductInfoActivity with the
 * first item found or ProductInfoErrorActivity in every other case. Scan results are handled 500
 * ms later on the inherited handler, and onPause clears that handler, so a result that arrives
 * just before the page pauses is dropped. Images come from a ResItemViewBuilder that onViewReady
 * creates and onPause releases.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.BarcodeItemQuery;
import net.zenvotro.component.protocol.datamodle.ProductItem;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winscanner.R;

public class FV1000ScanView extends ResourcePageBase {

    private static final String TAG = FV1000ScanView.class.getSimpleName();

    /**
     * One listener serves both the scan bar and the query button and picks the branch by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.scan_bar) {
                WinStatUtils.addEvent(hostActivity, "FC_X002_SCAN", FeedbackMessages.getMessage("FC_X002_SCAN"));
                // New settings are built on each tap. With enabled false and debug true as set
                // here, the channel list gets one of the two 1D code type lists: the simple list
                // for retail saler, retail dealer and simple-scan channels, the full list
                // otherwise. QR types are added only when enabled is true.
                AdapterSettings sett = new AdapterSettings();
                sett.enabled = false;
                sett.debug = true;
                sett.appName = "";
                sett.logEnabled = false;
                sett.appId = hostActivity.getString(R.string.winscanner_tip_msg1);
                sett.sandbox = true;
                sett.channels = new ArrayList<>();
                if (sett.debug) {
                    if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer() || ChannelChecks.isSimpleScanChannel()) {
                        sett.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
                    } else {
                        sett.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
                    }
                }

                if (sett.enabled) {
                    sett.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
                }

                // A null intent opens no scanner. Request code 3 must match the check in
                // onActivityResult.
                Intent intent = WinScannerHelper.getIntent2015(hostActivity, sett);
                if (intent != null) {
                    NaviEngine.doJumpForwardWithResult(hostActivity, intent, 3);
                }
            } else if (id == R.id.query_btn) {
                WinStatUtils.addEvent(hostActivity, "FC_X002_QUERY", FeedbackMessages.getMessage("FC_X002_QUERY"));
                // The network is checked before the field is read, so an offline tap only shows a
                // toast.
                if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
                    ToastHelper.showMessage(hostActivity, hostActivity.getString(R.string.winscanner_nw_error));
                } else {
                    // Input is trimmed here, so a field holding only spaces reaches queryProduct
                    // as an empty string and is ignored there.
                    String barcode = barCodeEdit.getEditableText().toString().trim();
                    queryProduct(barcode);
                }
            }
        }
    };

    /**
     * The query button is enabled whenever the field holds any character, spaces included. Typing
     * "  " enables it, but a tap then trims to empty and sends no request.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {

            if (TextUtils.isEmpty(arg0.toString())) {
                queryButton.setEnabled(false);
            } else {
                queryButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

    };

    private View rootView;
    private ResItemViewBuilder loader;
    private ImageView topImage;
    private View scanBarView;
    private EditText barCodeEdit;
    private Button queryButton;

    /**
     * Opens the error page. "msg" and "code" are the extra keys ProductInfoErrorActivity reads.
     */
    private void showNotFound(String msg, String barcode) {
        Intent intent = new Intent(hostActivity, ProductInfoErrorActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("code", barcode);
        NaviEngine.doJumpForward(hostActivity, intent);
    }


    /**
     * Passes the item to the detail page under the "ItemData" key.
     */
    private void showProductInfo(ProductItem product) {
        Intent intent = new Intent(hostActivity, FC_3140_ProductInfoActivity.class);
        intent.putExtra("ItemData", product);
        NaviEngine.doJumpForward(hostActivity, intent);
    }

    /**
     * Empty input returns before the waiting dialog is shown. In the callback, a nonzero
     * parser.error, a null items list and an empty one all lead to the same not-found page; when
     * there are several items, only index 0 is shown.
     */
    private void queryProduct(final String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            return;
        }
        // dismissLoading runs first in the callback, so every outcome ends the state started here.
        showWaitingDialog();
        final BarcodeItemQuery query = new BarcodeItemQuery(hostActivity, barcode);
        query.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int code, ResponseParser parser, String body) {
                dismissLoading();
                if (parser.error == 0) {
                    List<ProductItem> items = query.getItems();
                    if (items != null && items.size() > 0) {
                        showProductInfo(items.get(0));
                    } else {
                        showNotFound(hostActivity.getString(R.string.winscanner_notfound), barcode);
                    }
                } else {
                    showNotFound(hostActivity.getString(R.string.winscanner_notfound), barcode);
                }
            }
        });

        query.send(true);

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (3 == requestCode && Activity.RESULT_OK == resultCode) {
            final String scanResult = WinScannerHelper.getScanResult(intent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Demo channel maps two fixed barcodes to fixed results
                    if (ChannelChecks.isDemoChannel()) {
                        // On the demo channel, a scan that matches neither code opens nothing.
                        if ("6921882121383".equals(scanResult)) {
                            Intent intentResult = new Intent(hostActivity, ResultActivity.class);
                            intentResult.putExtra("name", hostActivity.getString(R.string.result_produce1));
                            NaviEngine.doJumpForward(hostActivity, intentResult);
                        } else if ("6921882197289".equals(scanResult)) {
                            Intent intentResult = new Intent(hostActivity, ResultActivity.class);
                            intentResult.putExtra("name", hostActivity.getString(R.string.result_produce2));
                            NaviEngine.doJumpForward(hostActivity, intentResult);
                        }
                    } else {
                        // When offline, the error page shows the network message with the scanned
                        // code, and no query is sent.
                        if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
                            showNotFound(hostActivity.getString(R.string.winscanner_nw_error), scanResult);
                        } else {
                            queryProduct(scanResult);
                        }
                    }
                }
            }, 500);
        } else {
            Logger.debugObjects(TAG, "scan failed.");
        }
    }

    @Override
    public void onBitmapLoaded(int itemIndex, String key, Bitmap bmp) {
        super.onBitmapLoaded(itemIndex, key, bmp);
        if (bmp != null) {
            topImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        super.onCreate(context, savedInstanceState);
        Logger.debugObjects(TAG, "onCreate.");

        // The layout is inflated with no parent; getContentView hands rootView to the base page.
        rootView = inflater.inflate(R.layout.winscanner_acvt_prod_fcx002fv001_scan_layout, null);

        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        // INVISIBLE hides the back button but keeps its space in the title bar.
        titleBar.setBackBtnVisiable(View.INVISIBLE);
        topImage = (ImageView) rootView.findViewById(R.id.top_image);
        scanBarView = rootView.findViewById(R.id.scan_bar);
        scanBarView.setOnClickListener(clickListener);
        barCodeEdit = (EditText) rootView.findViewById(R.id.bar_code_edit);
        barCodeEdit.addTextChangedListener(textWatcher);
        queryButton = (Button) rootView.findViewById(R.id.query_btn);
        queryButton.setOnClickListener(clickListener);
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the image loader and drops every pending handler message, including a delayed
        // scan result.
        loader.release();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onViewReady() {
        // The builder is sized to the screen width, and its resource type and item width configure
        // the inherited image loading.
        loader = new ResItemViewBuilder(pageItem, ScreenUtils.getScreenWidth(hostActivity));
        // With no resource type, images are not reloaded and dismissLoading is called directly.
        if (loader.getResourceType() != ResourceType.notype) {
            setResourceType(loader.getResourceType());
            setImageWidth(loader.getItemWidth());
            reloadImages();
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

}
