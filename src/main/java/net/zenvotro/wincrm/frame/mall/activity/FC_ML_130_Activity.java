/*
 * Shows one mall product in detail and lets the user switch variants, add to the cart, toggle a
 * favourite, buy now, open comments or share. onCreate reads a product code from the launching
 * intent into prodDetail, and onContentReady then queries all variants of that product.
 * buildSpecGroups picks the variant whose code matches into selectedProd and groups every
 * variant's attributes by name for the spec popup. refreshProductView redraws the page from
 * selectedProd, and the ResultCallback handlers run their dialog and toast work inside a
 * ForegroundTask. collectedProdCodes holds favourite state only for changes confirmed on this
 * screen, and cartRequest caches the cart payload until another variant is picked.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.protocol.p7xx.model.ProductDetail;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.WinImageView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.wincrm.frame.mall.view.AttributePopupWindow;
import net.zenvotro.wincrm.frame.mall.view.MallDetailTopImgsView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product Detail Page
 */
public class FC_ML_130_Activity extends ResourceDownloaderBaseActivity implements View.OnClickListener {
    private static final String TAG = FC_ML_130_Activity.class.getSimpleName();

    /**
     * Holds only the system number read from the intent; the loaded variants go to prodList and
     * selectedProd instead.
     */
    protected Product prodDetail;

    /**
     * The variant currently shown. It is null until details load, after a load error, or when no
     * variant's code matches the requested one.
     */
    private ProductDetail selectedProd;
    private ProductSummary cartRequest;

    private MallDetailTopImgsView topImgsView;
    private TextView nameText;
    private TextView memberPriceText;
    private TextView oldPriceText;
    private TextView stockText;
    private WinImageView joinWishView;
    private View choiceView;
    private TextView groupText;
    private TextView groupValueText;
    private View commentView;
    private ScrollView contentScroll;
    private TextView commentTitleText;
    private WebView descWebView;
    private View add2CarView;
    private View buyNowView;
    private TextView commentValueText;

    private View popupView2;
    private View groupBottomLine;

    /**
     * Every variant returned by the detail query; the group row and spec popup are offered only
     * when it holds more than one.
     */
    private List<ProductDetail> prodList;
    /**
     * Maps each attribute name to the options offered across variants, in first-seen name order.
     * buildSpecGroups clears and refills it rather than replacing it, so the map object stays the
     * same between rebuilds.
     */
    private LinkedHashMap<String, List<SpecOption>> groupedSpecs;
    private AttributePopupWindow specPopup;
    /**
     * Product codes marked as favourites while this screen lives. It starts empty in onCreate and
     * changes only when a server reply carries flag "1", so a product favourited elsewhere shows
     * the plain icon and its first toggle sends add.
     */
    private Set<String> collectedProdCodes;
    /**
     * Filled on first use by getCurrentUserId and set again after a successful login result.
     */
    private CustomerInfo loginUser;

    /**
     * A string resource id reused as the request code for the login screen and matched again in
     * onActivityResult.
     */
    private static final int loginRequestCode = R.string.login;


    /**
     * Passes the raw order JSON returned by the submit call to the purchase screen under the key
     * shopping_order_json.
     */
    private void startOrderPurchase(String json) {
        Intent jump = new Intent(FC_ML_130_Activity.this, MallOrderPurchaseActivity.class);
        Bundle data = new Bundle();
        data.putString("shopping_order_json", json);
        jump.putExtras(data);
        NaviEngine.doJumpForward(FC_ML_130_Activity.this, jump);
    }

    /**
     * Handles the buy-now submit. Error 0 forwards the response content unparsed; any other value
     * only shows a generic error toast.
     */
    private BaseRequest.ProtocolListener orderCallback = new BaseRequest.ProtocolListener() {

        @Override
        public void onProtocolResult(int id, ResponseParser resp, String extra) {
            dismissLoading();
            if (resp.error == 0) {
                String orderJson = resp.content;
                startOrderPurchase(orderJson);
            } else {
                ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_request_error);
            }
        }

    };

    /**
     * Submits the selected variant with the current customer and city codes, sending an empty
     * string for a missing user or city rather than null. selectedProd must be set, as onClick
     * checks before calling.
     */
    private void buyNow() {
        CustomerInfo currentCustomer = UserManager.getInstance(this).getCurrentUser();
        String cityCode = CityManager.getInstance().getSelectedCityCode();
        String customerCode = currentCustomer != null ? currentCustomer.getCustomerId() : "";
        if (cityCode == null) {
            cityCode = "";
        }

        String prodCode = selectedProd.getProdCode();
        showLoading(FC_ML_130_Activity.this, getString(R.string.mall_product_processing));
        MallApi.submitWithCallback(FC_ML_130_Activity.this, customerCode, cityCode,
                prodCode, orderCallback);

    }

    /**
     * When the popup reports a chosen variant code, regroups the specs with that variant selected
     * and drops the cached cart request so the next add uses the new code. Then it redraws the
     * page.
     */
    private AttributePopupWindow.OnValueSelectedListener specSelectCallback = new AttributePopupWindow.OnValueSelectedListener() {

        @Override
        public void onValueSelected(String prodCode) {
            buildSpecGroups(prodCode);
            cartRequest = null;
            refreshProductView();
        }

    };

    /**
     * Does nothing unless there are at least two variants and at least one attribute group. The
     * popup is created once and reused; popupView2 is shown with it and hidden again by the
     * dismiss listener.
     */
    private void showSpecPopup() {
        if (prodList != null && prodList.size() > 1 && groupedSpecs != null &&
                !groupedSpecs.isEmpty()) {
            if (specPopup == null) {
                specPopup = new AttributePopupWindow(FC_ML_130_Activity.this, prodList,
                        groupedSpecs, specSelectCallback);
                specPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        popupView2.setVisibility(View.GONE);
                    }
                });
            }
            if (!specPopup.isShowing()) {
                specPopup.setProduct(selectedProd);
                View parent = findViewById(R.id.mall_prod_detail_bottom_v);
                // With bottom gravity the y offset lifts the popup by the bottom bar's measured
                // height, so it sits above that bar.
                specPopup.showAtLocation(parent, Gravity.BOTTOM, 0, parent.getMeasuredHeight());
                popupView2.setVisibility(View.VISIBLE);
            }
        }
    }

    private ResultCallback<List<ProductDetail>> detailCallback = new ResultCallback<List<ProductDetail>>() {

        @Override
        public void onError(final int code, final String msg, String id) {
            // Clears the selection and shows a one-button dialog. A server message is preferred,
            // and an empty one is replaced by the text ErrorCodes maps to the code.
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    selectedProd = null;
                    dismissLoading();
                    String errorMsg = msg;
                    if (TextUtils.isEmpty(msg)) {
                        if (code == 70303) {
                            errorMsg = ErrorCodes.getErrorMessage(code);
                        } else {
                            errorMsg = ErrorCodes.getErrorMessage(code);
                        }
                    }
                    showErrorDialog(errorMsg);
                }
            }.start();
        }

        @Override
        public void onSuccess(List<ProductDetail> object, String id) {
            // Stores the list and picks the variant whose code equals the requested system number.
            // If none matches, selectedProd stays null and only a toast is shown.
            prodList = object;
            buildSpecGroups(prodDetail.getSysNo());
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    dismissLoading();
                    if (selectedProd == null) {
                        ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_request_error);
                    } else {
                        refreshProductView();
                    }
                }
            }.start();
        }

    };

    /**
     * On error, code 70403 shows its own mapped message and any other code a generic one. On
     * success, result 2 toasts the add-to-cart message and, when the response JSON has prodCount,
     * posts that count as SHOPPING_CART_COUNT. Result 1 toasts the wish-list message, and other
     * values show nothing.
     */
    private ResultCallback<Integer> cartCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(final int code, String msg, String id) {
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    dismissLoading();
                    if (code == 70403) {
                        ToastHelper.showMessage(FC_ML_130_Activity.this, ErrorCodes.getErrorMessage(code));
                    } else{
                        ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_request_error);
                    }
                }
            }.start();
        }

        @Override
        public void onSuccess(final Integer object, final String response) {
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    dismissLoading();
                    if (object == 2) {
                        ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_add_to_car_succ);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("prodCount")) {
                                int count = Integer.parseInt(json.getString("prodCount"));
                                MsgCenter.post(MsgType.SHOPPING_CART_COUNT, count);
                            }
                        } catch (JSONException e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    } else if (object == 1) {
                        ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_join_wish_succ);
                    }
                }
            }.start();
        }
    };

    /**
     * Both favourite callbacks share their error and result handling and differ only in the action
     * name passed on.
     */
    private ResultCallback<Integer> addCollectCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(int code, String msg, String id) {
            showCollectError();
        }

        @Override
        public void onSuccess(final Integer object, final String response) {
            handleCollectResult(response, "add");
        }

    };

    private ResultCallback<Integer> delCollectCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(int code, String msg, String id) {
            showCollectError();
        }

        @Override
        public void onSuccess(Integer object, String response) {
            handleCollectResult(response, "del");
        }

    };

    /**
     * Shows the server's resultmsg when present, otherwise the local add or remove message. The
     * favourite set and icon change only when flag is the string "1"; any other reply leaves them
     * as they were. For example, {"flag":"1"} after an add toasts the add message, records the
     * code and shows the selected icon.
     */
    private void handleCollectResult(final String response, final String action) {
        joinWishView.setClickable(true);
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("resultmsg")) {
                        ToastHelper.showMessage(FC_ML_130_Activity.this,
                                json.getString("resultmsg"));
                    } else {
                        if ("add".equals(action)) {
                            ToastHelper.showMessage(FC_ML_130_Activity.this,
                                    R.string.product_add_will_list_success);
                        } else {
                            ToastHelper.showMessage(FC_ML_130_Activity.this,
                                    R.string.product_del_will_list_success);
                        }
                    }

                    if (json.has("flag") && "1".equals(json.getString("flag"))) {
                        if ("add".equals(action)) {
                            collectedProdCodes.add(selectedProd.getProdCode());
                            setCollectIcon(R.drawable.wincrm_icon_cmmn_collect_sct);
                        } else {
                            collectedProdCodes.remove(selectedProd.getProdCode());
                            setCollectIcon(R.drawable.wincrm_icon_cmmn_collect);
                        }
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }.start();
    }


    @Override
    public void onSuccess() {

    }
    /**
     * Builds a one-item cart payload for the selected variant. The quantity goes in the subtitle
     * as text and the customer code in the footer. The single item carries the product code in its
     * unit field, with fixed "1" values for price and stock.
     */
    private void buildCartRequest(int quantity, String customerCode) {
        cartRequest = new ProductSummary();
        cartRequest.setTag("1");
        cartRequest.setSubtitle("" + quantity);
        cartRequest.setFooter(customerCode);
        List<ProdDetail2> products = new ArrayList<ProdDetail2>();
        ProdDetail2 product = new ProdDetail2();
        product.setUnit(selectedProd.getProdCode());
        product.setPrice("1");
        product.setStock("1");
        products.add(product);
        cartRequest.setItems(products);
    }


    private void showMemberPrice(String price) {
        memberPriceText.setText(getString(R.string.mall_product_price, price));
    }

    /**
     * Showing the row also enables it and restores the normal text colour. Hiding it only removes
     * the row and its divider, leaving enabled state and colour as they were.
     */
    private void setGroupVisible(boolean b) {
        if (b) {
            choiceView.setVisibility(View.VISIBLE);
            groupBottomLine.setVisibility(View.VISIBLE);
            choiceView.setEnabled(true);
            groupText.setTextColor(getResources().getColor(R.color.mall_prod_detail_name_txtcolor));
        } else {
            choiceView.setVisibility(View.GONE);
            groupBottomLine.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and routes clicks to this activity. The comment row starts disabled
     * until a loaded variant reports comments, and the group row starts hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        contentScroll = (ScrollView) findViewById(R.id.prod_content);
        topImgsView = (MallDetailTopImgsView) findViewById(R.id.mall_prod_detial_topimg_view);
        nameText = (TextView) findViewById(R.id.mall_prod_detial_name_v);
        memberPriceText = (TextView) findViewById(R.id.mall_prod_detail_mmbr_price_v);
        oldPriceText = (TextView) findViewById(R.id.mall_prod_detail_old_price_v);
        // In onCreate this runs before prodDetail is assigned, so on that path the header is
        // filled later by refreshProductView.
        if (prodDetail != null) {
            nameText.setText(prodDetail.getProductName() == null ? "" : prodDetail.getProductName());
            showMemberPrice(prodDetail.getMemberPrice());
            setOldPrice(prodDetail.getMarketPrice());
        }
        stockText = (TextView) findViewById(R.id.mall_prod_detail_old_stock_v);
        joinWishView = (WinImageView) findViewById(R.id.mall_prod_detail_joinwish_v);
        joinWishView.setOnClickListener(this);
        choiceView = findViewById(R.id.mall_prod_detail_choice_v);
        choiceView.setOnClickListener(this);
        groupText = (TextView) findViewById(R.id.mall_prod_detail_group_v);
        groupValueText = (TextView) findViewById(R.id.mall_prod_detail_group_value_v);
        groupBottomLine = findViewById(R.id.mall_prod_detail_group_btm_line_v);
        setGroupVisible(false);

        commentView = findViewById(R.id.mall_prod_detail_commnet_v);
        commentView.setOnClickListener(this);
        commentView.setEnabled(false);
        commentTitleText = (TextView) findViewById(R.id.mall_prod_detail_comment_title_v);
        commentValueText = (TextView) findViewById(R.id.mall_prod_detail_commnet_value_v);
        descWebView = (WebView) findViewById(R.id.mall_prod_detail_desc_wv);
        // The description WebView lays content out in one column, zooms out by default and runs
        // JavaScript, because refreshProductView loads server-supplied HTML and possibly a video
        // element into it.
        WebSettings settings = descWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setDefaultFontSize(14);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        descWebView.setWebChromeClient(new WebChromeClient());
        add2CarView = findViewById(R.id.mall_prod_detail_add2car_v);
        add2CarView.setOnClickListener(this);
        buyNowView = findViewById(R.id.mall_prod_detail_buy_now_v);
        buyNowView.setOnClickListener(this);
        popupView2 = findViewById(R.id.mall_prod_detail_pp_v);
        findViewById(R.id.mall_prod_detail_share_v).setOnClickListener(this);
    }

    /**
     * Without a customer id the login screen opens instead. Otherwise the request is del when the
     * code is in the local set and add when it is not, so the choice rests only on changes
     * confirmed on this screen.
     */
    private void toggleCollect() {
        String customerCode = getCurrentUserId();
        if(TextUtils.isEmpty(customerCode)) {
            NaviEngine.doJumpToLogin(this, loginRequestCode);
        } else {
            showLoading(FC_ML_130_Activity.this, getString(R.string.mall_product_processing));
            if (collectedProdCodes.contains(selectedProd.getProdCode())) {

                MallApi.submitRequest(this, "del", selectedProd.getProdCode(), customerCode, delCollectCallback);
            } else {
                MallApi.submitRequest(this, "add", selectedProd.getProdCode(), customerCode, addCollectCallback);
            }
        }
    }

    /**
     * The cart request is built when none is cached. Later calls replace just the quantity, so
     * the product code and customer code stay as they were captured on that build. Choosing
     * another variant clears the cached request.
     */
    private void addToCart(int quantity) {
        String customerCode = getCurrentUserId();
        showLoading(FC_ML_130_Activity.this, getString(R.string.mall_product_processing));
        if (cartRequest == null) {
            buildCartRequest(quantity, customerCode);
        } else {
            cartRequest.setSubtitle(Integer.toString(quantity));
        }
        MallApi.submitOrder(FC_ML_130_Activity.this, cartRequest, cartCallback);
    }

    /**
     * Restores the favourite button's clickability at once, then closes the loading dialog and
     * shows the generic error toast inside a ForegroundTask.
     */
    private void showCollectError() {
        joinWishView.setClickable(true);
        new ForegroundTask() {
            @Override
            public void onForeground() {
                dismissLoading();
                ToastHelper.showMessage(FC_ML_130_Activity.this, R.string.mall_request_error);
            }
        }.start();
    }

    private void setCollectIcon(int resId) {
        joinWishView.setImageResource(resId);
    }

    /**
     * Closes the base activity's loading dialog and starts the detail query when content is
     * reported ready.
     */
    @Override
    protected void onContentReady() {
        dismissLoading();
        loadDetail();
    }

    /**
     * Queries variants only when a product code came with the intent. Without one the page stays
     * empty and no dialog is shown.
     */
    protected void loadDetail() {
        if (prodDetail != null) {
            showWaitingDialog();
            MallApi.queryProductDetails(FC_ML_130_Activity.this, prodDetail.getSysNo(), detailCallback);
        }
    }

    /**
     * After a successful login, refreshes the cached user so later favourite and cart calls use
     * the new customer id. The interrupted action is not repeated, so the user must tap again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == loginRequestCode) {
            loginUser = UserManager.getInstance(this).getCurrentUser();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.mall_prod_detail_add2car_v:
                // The add and favourite taps are logged before the selection check, so taps made
                // before details load are counted but do nothing.
                WinStatUtils.addEvent(this, "FC_ADD_GO3460", getString(R.string.mall_product_add_to_car));
                if (selectedProd == null || TextUtils.isEmpty(selectedProd.getProdCode())) {
                    return;
                }
                addToCart(2);
                break;
            case R.id.mall_prod_detail_joinwish_v:
                WinStatUtils.addEvent(this, "FC_PRODUCT_FAVORITE", getString(R.string.fc_product_favorite));
                if (selectedProd == null || TextUtils.isEmpty(selectedProd.getProdCode())) {
                    return;
                }
                toggleCollect();
                break;
            case R.id.mall_prod_detail_choice_v:
                showSpecPopup();
                break;
            case R.id.mall_prod_detail_buy_now_v:
                WinStatUtils.addEvent(this, "FC_PRODUCT_GOCONFIRMING", getString(R.string.mall_product_buy_now));
                // Buy now needs stock as well as a selection; a zero or negative quantity shows
                // the cannot-add toast.
                if (selectedProd == null || selectedProd.getQuantity() <= 0) {
                    ToastHelper.showMessage(this, R.string.mall_product_cannot_add);
                    return;
                }
                UserManager userManager = UserManager.getInstance(this);
                // The login check takes a stricter flag when either channel check is on. A user
                // who is not logged in is sent to login instead of to the order.
                if (!userManager.isLoggedIn((ChannelChecks.usesStrictLogin() || ChannelChecks.usesExtendedLogin()))) {
                    NaviEngine.doJumpToLogin(this, loginRequestCode);
                } else {
                    buyNow();
                }
                break;
            case R.id.mall_prod_detail_commnet_v:
                // Opens the comment list for the shown variant's code under extra_prod_code.
                Intent comments = new Intent(this, MallProdCommentsActivity.class);
                comments.putExtra("extra_prod_code", selectedProd.getProdCode());
                NaviEngine.doJumpForward(this, comments);
                break;
            case R.id.mall_prod_detail_share_v:
                WinStatUtils.addEvent(this, "FC_PRODUCT_SHARE", getString(R.string.fc_product_share));
                // details may not be loaded yet
                if (selectedProd != null) {
                    MallApi.shareDownloadText(this, selectedProd.getProdName(), selectedProd.getImageUrl());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The favourite set is created before initViews and before any request is made. A product code
     * under key_extend_code in the bundledata extra becomes a Product carrying only its system
     * number; without it no detail query is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_prod_detail_layout);
        collectedProdCodes = new HashSet<String>();
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        initViews();
        Bundle data = getIntent().getBundleExtra("bundledata");
        if (data != null) {
            String prodCode = data.getString("key_extend_code");
            if (!TextUtils.isEmpty(prodCode)) {
                prodDetail = new Product();
                prodDetail.setSysNo(prodCode);
            }
        }
        setPageInfoWithExtra("FC_PRODUCT_DETAIL", null, null, getString(R.string.mall_product_detail));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        topImgsView.release();
    }


    private void setOldPrice(String price) {
        oldPriceText.setText(getString(R.string.mall_product_old_price, price));
    }

    /**
     * Redraws everything from selectedProd, so it must only be called while that is non-null. The
     * favourite icon follows the local set and the stock text follows whether quantity is above
     * zero. The comment row is enabled and darkened only when the count is positive.
     */
    private void refreshProductView() {
        nameText.setText(selectedProd.getProdName());
        showMemberPrice(selectedProd.getMemberPrice());
        setOldPrice(selectedProd.getMarketPrice());
        if (collectedProdCodes.contains(selectedProd.getProdCode())) {
            setCollectIcon(R.drawable.wincrm_icon_cmmn_collect_sct);
        } else {
            setCollectIcon(R.drawable.wincrm_icon_cmmn_collect);
        }
        if (selectedProd.getQuantity() > 0) {
            stockText.setText(R.string.mall_product_detail_has);
        } else {
            stockText.setText(R.string.mall_product_detail_nothas);
        }
        // The group row shows when there is more than one variant to pick, with or without a
        // title. With one variant the row is hidden.
        int groupVisibleFlag = 0;
        if (!TextUtils.isEmpty(selectedProd.getGroupTitle())) {
            groupText.setText(selectedProd.getGroupTitle());
        }
        if (prodList != null && prodList.size() > 1) {
            if (selectedProd.getGroupAttributes() != null) {
                // Joins the chosen variant's attribute values with a comma and a space and adds no
                // trailing separator, so values Red and XL read "Red, XL".
                StringBuffer sb = new StringBuffer();
                int i = 0;
                for (ProductDetail.GroupAttribute attribute : selectedProd.getGroupAttributes()) {
                    sb.append(attribute.getAttValue());
                    if (i != selectedProd.getGroupAttributes().size() - 1) {
                        sb.append(", ");
                    }
                    ++i;
                }
                groupValueText.setText(sb.toString());
            }
            groupVisibleFlag = 1;
        }
        setGroupVisible(groupVisibleFlag == 1);
        commentValueText.setText(getString(R.string.mall_product_comment_count, selectedProd.getCommentCount()));
        if (selectedProd.getCommentCount() > 0) {
            commentView.setEnabled(true);
            commentTitleText.setTextColor(getResources().getColor(R.color.mall_prod_detail_name_txtcolor));
        } else {
            commentView.setEnabled(false);
            commentTitleText.setTextColor(getResources().getColor(R.color.mall_product_txtcolor_gray));
        }
        // The gallery is replaced only when the variant has an image list. Entries with empty URLs
        // are skipped, and a null list leaves the previous images in place.
        if(selectedProd.getLargeImages() != null) {
            ArrayList<String> urls = new ArrayList<String>();
            for (ProductDetail.ProductImage image : selectedProd.getLargeImages()) {
                if (!TextUtils.isEmpty(image.getLargeImgUrl())) {
                    urls.add(image.getLargeImgUrl());
                }
            }
            topImgsView.setImages(urls, screenWidth);
        }
        // The description is a video tag for the variant's video URL, HTML-escaped inside single
        // quotes, followed by the variant's own HTML text; either part may be missing.
        StringBuffer desc = new StringBuffer();
        if(!TextUtils.isEmpty(selectedProd.getVideoUrl())){
            descWebView.setVisibility(View.VISIBLE);
            desc.append("<video src=" + "'" + TextUtils.htmlEncode(selectedProd.getVideoUrl()) + "'" +  " controls='controls'" + " width='100%'" + "></video>");
            System.err.println(desc.toString());
        }
        if (!TextUtils.isEmpty(selectedProd.getProdDetailDesc())) {
            desc.append(selectedProd.getProdDetailDesc());
        }
        if (desc.length() > 0) {
            descWebView.setVisibility(View.VISIBLE);
            String html = desc.toString();
            // On channels that ask for it, the fragment is wrapped in a page with a fixed
            // device-width viewport and images stretched to full width.
            if (ChannelChecks.useViewportHtml()) {
                html = ""
                        + "<html><head>"
                        + "<meta content='width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no' name='viewport'/>"
                        + "<style>img{ width:100%}</style>"
                        + "</head><body>"
                        + html
                        + "</body></html>";
            }
            // The HTML is passed as-is with the UTF-8 encoding, so no URL escaping is needed.
            descWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            // With nothing to show the WebView is hidden, since it may still be visible from a
            // previous variant.
            descWebView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog's only button leaves this screen, because the page cannot show anything without
     * loaded details.
     */
    private void showErrorDialog(String errorMsg) {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = errorMsg;
        options.buttonCallback = new Runnable() {

            @Override
            public void run() {
                NaviEngine.doJumpBack(FC_ML_130_Activity.this);
            }
        };
        DialogFactory.createOneButtonDialog(activity, options);
    }

    /**
     * Resets the selection and the group map, then walks every variant. The one whose code equals
     * prodCode becomes selectedProd, and its options are flagged selected. Each attribute adds an
     * option under its name, with a null name filed under the empty string, so a name shared by
     * three variants gets three options in variant order. With a missing or empty list, the map
     * stays empty and selectedProd stays null. prodCode must not be null.
     */
    private void buildSpecGroups(String prodCode) {
        selectedProd = null;
        if (groupedSpecs == null) {
            groupedSpecs = new LinkedHashMap<String, List<SpecOption>>();
        } else {
            groupedSpecs.clear();
        }
        if (prodList == null || prodList.isEmpty()) {
            return;
        }
        for (ProductDetail prod : prodList) {
            boolean selected;
            if (prodCode.equals(prod.getProdCode())) {
                selectedProd = prod;
                selected = true;
            } else {
                selected = false;
            }
            if (prod.getGroupAttributes() != null && !prod.getGroupAttributes().isEmpty()) {
                for (ProductDetail.GroupAttribute attr : prod.getGroupAttributes()) {
                    String key = attr.getAttName();
                    key = key == null? "" : key;
                    SpecOption option = new SpecOption(key, attr.getAttValue(), prod.getProdCode(), selected);
                    if (groupedSpecs.containsKey(key)) {
                        groupedSpecs.get(key).add(option);
                    } else {
                        List<SpecOption> options = new ArrayList<SpecOption>();
                        options.add(option);
                        groupedSpecs.put(key, options);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the description WebView along with the activity, so its processing stops while
        // the screen is hidden.
        descWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView paused in onPause.
        descWebView.onResume();
    }

    /**
     * Reads the user manager only while nothing is cached; once a user is cached, that object is
     * reused. Returns null when there is no user.
     */
    private String getCurrentUserId() {
        if(loginUser == null) {
            loginUser = UserManager.getInstance(this).getCurrentUser();
        }
        return loginUser == null ? null : loginUser.getCustomerId();
    }

    /**
     * One selectable attribute value, holding the attribute name it belongs to, its value, the
     * variant code it leads to, and whether that variant is the current one.
     */
    public static class SpecOption {

        private String key, value, prodCode;
        private boolean selected;

        public SpecOption(String key, String value, String prodCode,
                boolean selected) {
            super();
            this.key = key;
            this.value = value;
            this.prodCode = prodCode;
            this.selected = selected;
        }

        public String getKey() {
            return key;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getValue() {
            return value;
        }
        public String getProdCode() {
            return prodCode;
        }
        public boolean isSelected() {
            return selected;
        }


    }

}
