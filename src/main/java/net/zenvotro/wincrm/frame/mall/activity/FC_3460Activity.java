/*
 * Runs the mall shopping cart screen: a list backed by the shared MallApi.allProducts where the
 * user checks items, picks one promotion per item, changes quantities, deletes, adds to another
 * list and goes to checkout. Every network callback closes its dialog and posts a numbered message
 * to ActivityHandler, which runs the matching step on the main thread and then shows the title
 * bar's right button only while the cart has items. Selection is kept in three places that must
 * agree: each product's cartCount (1 checked, 0 not), its sortOrder (chosen promotion index, -1
 * none) and checkedPositions, the row indexes re-applied after each reload. selectAllEnabled lets
 * code uncheck the select-all box while swallowing the one callback that causes.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.datamodle.ProdGiftAys;
import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p7xx.model.ProductCollection;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.ListViewUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.util.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick handles the checkout, add-to-list and delete buttons by view id, and onCheckedChanged
 * handles the select-all checkbox; the cart rows and their promotion lists are built by the two
 * inner adapters.
 */
public class FC_3460Activity extends ResourceDownloaderBaseActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    private static final String TAG = FC_3460Activity.class.getSimpleName();

    /**
     * Holds this activity so anonymous listeners, dialogs and ProdRunnable can reach it.
     */
    private Activity activity;

    private ListView shoppingListView;

    private ProdInfoAdapter adapter;

    private CheckBox selectAllCheckBox;

    private Handler handler;

    private TextView totalPriceView;

    private ImageLoader imageLoader;

    /**
     * Keyed by ApkInfoUtils.toKey(imageUrl), the same value bindItem puts in each picture's tag,
     * so loadImageForTag can find both the view and the bitmap from one key.
     */
    private LruCache<String, Bitmap> bitmapCache;

    private LinearLayout introLayout;

    private ImageView emptyCartView;

    /**
     * Total as the server formats it; "0.00" stands for nothing selected, and settle returns early
     * on it.
     */
    private String totalPrice = "0.00";

    /**
     * True while the delete layout is shown; in that mode selection stays local (no cart sync),
     * greyed items can be checked and promotion lists are hidden.
     */
    private boolean editMode = false;

    /**
     * 设置全选按钮状态，不回调
     **/
    private boolean selectAllEnabled = true;
    /**
     * Read from the "extra_from_393" intent extra, default true; when false, onCreate turns off
     * autoLoad, enables dialogs and sets up the title bar itself.
     */
    private boolean fromShoppingCart = true;
    /**
     * Row indexes of checked products, used by parseCart to re-check the same rows after the list
     * is rebuilt; values are boxed, so remove((Integer) position) removes by value, not by index.
     */
    private List<Integer> checkedPositions = new ArrayList<Integer>();
    /**
     * Reused spinner opened by showWaitDialog() and closed by dismissProgress, while waitDialog is
     * opened by showWaitDialog(int) and closed by hideWaitDialog.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog2 waitDialog;

    /**
     * 结算回调
     **/
    private BaseRequest.ProtocolListener payCallback = new BaseRequest.ProtocolListener() {
        @Override
        public void onProtocolResult(int i, ResponseParser responseParser, String s) {
            dismissLoading();
            if (responseParser.error == 0) {
                handler.sendMessage(handler.obtainMessage(3, responseParser.content));
            } else {
                handler.sendMessage(handler.obtainMessage(6, responseParser.content));
            }
        }
    };

    /**
     * 各种同步购物车的回调结果
     **/
    private ResultCallback<Integer> submitCallback = new ResultCallback<Integer>() {
        @Override
        public void onSuccess(Integer integer, String s) {
            dismissLoading();
            handler.sendMessage(handler.obtainMessage(10, s));
        }

        @Override
        public void onError(int i, String s, String s1) {
            dismissLoading();
            FC_3460Activity.this.selectAllEnabled = true;
        }
    };

    /**
     * 加载图片回调，成功并且缓存之后通知UI更新
     **/
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (bitmap != null && !TextUtils.isEmpty(s)) {
                String imgmd5 = ApkInfoUtils.toKey(s);
                //缓存起来
                bitmapCache.put(imgmd5, bitmap);
                //延迟更新图片显示
                ProdRunnable pr = new ProdRunnable((FC_3460Activity) activity, imgmd5);
                handler.postDelayed(pr, 500);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * 加载购物车的回调
     **/
    private ResultCallback<Integer> loadCallback = new ResultCallback<Integer>() {
        @Override
        public void onSuccess(Integer integer, String s) {
            dismissProgress();
            handler.sendMessage(handler.obtainMessage(0, s));
        }

        @Override
        public void onError(int i, String s, String s1) {
            dismissProgress();
            handler.sendMessage(handler.obtainMessage(1, i));
        }
    };

    /**
     * 删除商品回调
     **/
    private ResultCallback<Integer> deleteCallback = new ResultCallback<Integer>() {
        @Override
        public void onSuccess(Integer integer, String s) {
            dismissLoading();
            handler.sendMessage(handler.obtainMessage(5, s));
        }

        @Override
        public void onError(int i, String s, String s1) {
            dismissLoading();
            handler.sendMessage(handler.obtainMessage(6));
        }
    };
    /**
     * Add-to-list result: success posts message 7 so handleAddResult can show the server's
     * message. On error the payload is the integer code, which is not a JSON object, so
     * showRequestError falls back to the generic message.
     */
    private ResultCallback<Integer> addCallback = new ResultCallback<Integer>() {
        @Override
        public void onSuccess(Integer integer, String s) {
            dismissProgress();
            handler.sendMessage(handler.obtainMessage(7, s));
        }

        @Override
        public void onError(int i, String s, String s1) {
            dismissProgress();
            handler.sendMessage(handler.obtainMessage(6, i));
        }
    };

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * 增减购物车产品数量
     **/
    private void changeCount(final int index, final boolean positive) {
        ProdInfo productOld = MallApi.allProducts.get(index);
        List<ProdDetail2> list = new ArrayList<ProdDetail2>();
        ProdDetail2 pd2 = new ProdDetail2();
        pd2.setCode(productOld.getCarId());
        pd2.setSpec("");
        pd2.setUnit(productOld.getProdCode());
        if (positive) {
            if (productOld.getProdNum() >= 200) {
                return;
            }
            // For example a quantity of 3 is sent as "4"; at 199 it is sent as "200", and at 200
            // the method returned above.
            pd2.setPrice((productOld.getProdNum() + 1) + "");
        } else {
            pd2.setPrice((productOld.getProdNum() - 1) + "");
        }
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        String customerId = "";
        if (customer != null) {
            customerId = customer.getCustomerId();
        }
        pd2.setStock("1");
        list.add(pd2);

        showWaitDialog(R.string.mall_product_processing);
        MallApi.submitProducts(activity, customerId, list, new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int i, ResponseParser responseParser, String s) {
                hideWaitDialog();
                dismissLoading();
                if (responseParser.error == 0) {
                    String content = responseParser.content;
                    handler.sendMessage(handler.obtainMessage(0, content));
                    // index is the row position captured when the button was bound. A checked row
                    // needs a fresh server total, so message 4 resyncs the selection; an unchecked
                    // row only needs a redraw (message 8).
                    if (MallApi.allProducts.get(index).getCartCount() == 1) { // 已经选中了同样需要更新
                        applyProductsJson(responseParser.content);
                        String desc = MallApi.allProducts.get(index).getDesc();
                        if (!TextUtils.isEmpty(desc)) {
                            // The product note is shown as a toast only for checked rows, since a
                            // note here marks an item that cannot stay selected.
                            showToast(desc);
                        }
                        handler.sendEmptyMessage(4);
                    } else {
                        applyProductsJson(responseParser.content);
                        handler.sendEmptyMessage(8);
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(1, responseParser.error));
                }
            }
        });
    }


    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
     * intrinsic size first; the drawable goes on the right side only.
     */
    private void setRightDrawable(TextView tv, int imgId) {
        Drawable drawable = getResources().getDrawable(imgId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * 同步购物车信息，后台执行计算价格等操作
     *
     * @param checkedProducts 希望设置为选中状态的商品
     */
    private void syncCart(List<ProdInfo> checkedProducts) {
        ProductCollection list = new ProductCollection();
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        if (customer != null) {
            list.setTitle(customer.getCustomerId());
        } else {
            list.setTitle("");
        }
        if (checkedProducts.size() == 0) {
            updateClearingButton();
        }
        list.setSubtitle("");
        list.setProdInfos(checkedProducts);
        showWaitingDialog();
        MallApi.submitAction(activity, list, submitCallback);
    }

    /**
     * Matches by product code, so every entry with that code is updated. A quantity of 0 or less
     * also unchecks the entry; the server's note replaces the local one even when it is empty.
     */
    private void updateProduct(ProdInfo prodInfo) {
        for (ProdInfo p : MallApi.allProducts) {
            if (prodInfo.getProdCode().equals(p.getProdCode())) {
                if (prodInfo.getQuantity() <= 0) {
                    p.setCartCount(0);
                }
                p.setQuantity(prodInfo.getQuantity());
                p.setDesc(prodInfo.getDesc());
            }
        }
    }

    /**
     * Request code 2 is what onActivityResult checks to reload the cart after the order screen
     * returns RESULT_OK.
     */
    private void jumpToOrder(String json) {
        Intent intent = new Intent(activity, MallOrderPurchaseActivity.class);
        Bundle b = new Bundle();
        b.putString("shopping_order_json", json);
        intent.putExtras(b);
        NaviEngine.doJumpForwardWithResult(activity, intent, 2);
    }

    private void setupTitleBar() {
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
        setupEditButton();
    }

    /**
     * The right button toggles edit mode. Every toggle first clears all selection, promotion
     * choices and the total, so nothing selected in one mode carries over into the other.
     */
    private void setupEditButton() {
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.edit));
        titleBar.setTitle(getString(R.string.mall_shoppingcart_title));
        titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This may fire onCheckedChanged before editMode flips below, so that callback
                // runs in the branch for the mode being left.
                selectAllCheckBox.setChecked(false);
                setAllSelected(0);
                totalPrice = "0.00";
                totalPriceView.setText(getString(R.string.component) + totalPrice);
                adapter.setItems(MallApi.allProducts);
                if (editMode) {
                    titleBar.setRightBtnTitle(getString(R.string.edit));
                    // showEditFinishLayout shows the normal edit_finish_layout; showEditLayout
                    // below shows the edit_layout used for deleting.
                    showEditFinishLayout();
                    editMode = false;
                } else {
                    titleBar.setRightBtnTitle(getString(R.string.finish));
                    showEditLayout();
                    editMode = true;
                }
            }
        });
    }

    private void showEditLayout() {
        this.findViewById(R.id.edit_finish_layout).setVisibility(View.GONE);
        this.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
    }

    private void showEditFinishLayout() {
        this.findViewById(R.id.edit_finish_layout).setVisibility(View.VISIBLE);
        this.findViewById(R.id.edit_layout).setVisibility(View.GONE);
    }

    /**
     * 错误处理
     **/
    private void handleError(int errCode) {
        if (errCode == 70404) { // 特殊处理
            showEmptyCart();
        } else if (errCode == 70403) { // 特殊处理
            ToastHelper.showMessage(this, ErrorCodes.getErrorMessage(errCode));
        }
        if (MallApi.allProducts.size() == 0) {
            showEmptyCart();
        } else {
            introLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重新加载购物车
     **/
    private void reloadCart() {
        MallApi.allProducts.clear();
        showWaitDialog();
        MallApi.submitOrder(activity, MallApi.buildOrderRequest(activity, 0, null), loadCallback);
    }

    /**
     * Unchecking (0) also clears checkedPositions and every promotion choice; checking (1) leaves
     * both alone, so callers fill checkedPositions and sortOrder themselves.
     */
    private void setAllSelected(int cartCount) {
        if (cartCount == 0) {
            checkedPositions.clear();
        }
        for (ProdInfo prod : MallApi.allProducts) {
            prod.setCartCount(cartCount);
            if (cartCount == 0) {
                prod.setSortOrder(-1);
            }
        }
    }

    /**
     * Calls getSelectedProducts, which also resets the total and redraws when nothing is checked.
     * With no checked product the button gets the disabled background and stops taking clicks.
     */
    private void updateClearingButton() {
        List<ProdInfo> checkedProducts = getSelectedProducts();
        Button clearBT = (Button) findViewById(R.id.clearingBT);
        if (checkedProducts == null || checkedProducts.size() == 0) {
            clearBT.setBackgroundResource(R.drawable.wincrm_btn_mall_go_pay_dis);
            clearBT.setClickable(false);
        } else {
            clearBT.setBackgroundResource(R.drawable.wincrm_btn_mall_go_pay);
            clearBT.setClickable(true);
        }
    }

    private void showEmptyCart() {
        introLayout.setVisibility(View.GONE);
        emptyCartView.setVisibility(View.VISIBLE);
    }

    /**
     * The delete request is sent from option.negativeCallback, and the products to delete are
     * collected when that callback runs, not when the dialog opens.
     */
    private void confirmDelete() {
        DialogFactory.MessageOptions option = new DialogFactory.MessageOptions();
        option.message = getString(R.string.sure_to_del_prod);
        option.negativeCallback = new Runnable() {
            @Override
            public void run() {
                showWaitingDialog();
                MallApi.submitOrder(activity, MallApi.buildOrderRequest(activity, 2, getSelectedProducts()), deleteCallback);
            }
        };
        DialogFactory.createMessageDialog(this, option);
    }

    /**
     * Collects entries with cartCount 1 in list order and marks each with remark "0". When nothing
     * is checked it also resets the total to "0.00" and redraws, so every call has that side
     * effect on the screen.
     */
    private List<ProdInfo> getSelectedProducts() {
        List<ProdInfo> checkedProducts = new ArrayList<ProdInfo>();
        for (ProdInfo prod : MallApi.allProducts) {
            if (prod.getCartCount() == 1) {
                checkedProducts.add(prod);
                prod.setRemark("0");
            }

        }
        if (checkedProducts.size() == 0) {
            totalPrice = "0.00";
            totalPriceView.setText(getString(R.string.component) + totalPrice);
            adapter.setItems(MallApi.allProducts);
        }
        return checkedProducts;
    }

    /**
     * Shows the server's resultmsg when present and a default success text otherwise; JSON that
     * fails to parse is only logged, with no toast.
     */
    private void handleAddResult(String json) {
        try {
            JSONObject jsonroot = new JSONObject(json);
            if (jsonroot.has("resultmsg")) {
                ToastHelper.showMessage(this, jsonroot.getString("resultmsg"));
            } else {
                ToastHelper.showMessage(this, R.string.product_add_will_list_success);
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Whether anything is selected is judged by MallApi.getCheckedProductNames; an empty result
     * shows the "nothing chosen" toast and sends nothing.
     */
    private void addToWillList() {
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        String customerId = "";
        if (customer != null) {
            customerId = customer.getCustomerId();
        }
        String selectedProducts = MallApi.getCheckedProductNames();
        if (!TextUtils.isEmpty(selectedProducts)) {
            showWaitDialog();
            MallApi.submitRequest(activity, "add", selectedProducts, customerId, addCallback);
        } else {
            ToastHelper.showMessage(activity, R.string.shopping_product_no_choice);
        }
    }

    /**
     * totalPrice changes only when the response has "totalPrice"; otherwise the previous total
     * stays on screen, and the rows are redrawn either way.
     */
    private void handleCartUpdate(String json) {
        // 更新总价等信息
        try {
            JSONObject jsonroot = new JSONObject(json);
            if (jsonroot.has("totalPrice")) {
                totalPrice = jsonroot.getString("totalPrice");
                totalPriceView.setText(getString(R.string.component) + totalPrice);
            }
            adapter.setItems(MallApi.allProducts);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 结算
     **/
    private void settle() {
        // With nothing priced there is nothing to check out, so the button does nothing.
        if (TextUtils.isEmpty(totalPrice) || totalPrice.equals("0.00")) {
            return;
        }
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        String customerId = "";
        if (customer != null) {
            customerId = customer.getCustomerId();
        }
        MallApi.refreshCheckedProducts();
        // Products with a chosen promotion are written as code_promSysNo, others as just the code.
        // For example A with sortOrder 0 whose gift has promSysNo 17, followed by B with sortOrder
        // -1, gives "A_17,B," and then "A_17,B" once the trailing comma is cut below.
        StringBuilder promoProds = new StringBuilder();
        for (ProdInfo prod : MallApi.checkedProducts) {
            if (prod.getSortOrder() != -1) { // 有促销活动参加
                // sortOrder is an index into this product's promotion list, as set by the
                // promotion rows or by auto-selection of a single promotion.
                ProdGiftAys gift = prod.getPromProducts().get(prod.getSortOrder());
                promoProds.append(prod.getProdCode() + "_" + gift.getPromSysNo() + ",");
            } else {
                promoProds.append(prod.getProdCode() + ",");
            }
        }
        String prodCodes = promoProds.toString();
        prodCodes = prodCodes.substring(0, prodCodes.length() - 1);
        showWaitingDialog();
        String cityCode = CityManager.getInstance().getSelectedCityCode();
        // A city not chosen is sent as "".
        if (cityCode == null) {
            cityCode = "";
        }
        MallApi.submitWithCallback(activity, customerId, cityCode, prodCodes, payCallback);
    }

    /**
     * The shared list is replaced only when "prodInfos" is present; getString returns the array's
     * JSON text, which is parsed again. Checks are restored by row index, so checkedPositions must
     * still match the same products after the reload, which is why the delete path clears it
     * before calling here.
     */
    private void parseCart(String json) {
        try {
            JSONObject jsonroot = new JSONObject(json);
            if (jsonroot.has("prodInfos")) {
                MallApi.allProducts.clear();
                JSONArray jsonArray = new JSONArray(jsonroot.getString("prodInfos"));
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    ProdInfo product = new ProdInfo();
                    product.parseJson(jsonArray.getString(i));
                    MallApi.allProducts.add(product);
                }
            }
            // 恢复之前的选中状态
            for (int i = 0; i < MallApi.allProducts.size(); i++) {
                if (checkedPositions.contains(i)) {
                    MallApi.allProducts.get(i).setCartCount(1);
                }
            }
            // The cart count is broadcast even when "prodCount" is missing, as 0.
            int productCount = 0;
            if (jsonroot.has("prodCount")) {
                Object count = jsonroot.getString("prodCount");
                productCount = Integer.parseInt(count.toString());
                MsgCenter.post(MsgType.SHOPPING_CART_COUNT, productCount);
            } else {
                MsgCenter.post(MsgType.SHOPPING_CART_COUNT, productCount);
            }
            if (MallApi.allProducts.size() == 0) {
                showEmptyCart();
            } else {
                introLayout.setVisibility(View.VISIBLE);
            }
            // With no remembered positions the total is reset here, because no sync will follow to
            // replace it.
            if (checkedPositions.size() == 0) {
                totalPrice = "0.00";
                totalPriceView.setText(getString(R.string.component) + totalPrice);
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * One cancelable, indeterminate ProgressDialog is created on first use and shown again on
     * later calls if hidden; dismissProgress cancels it.
     */
    private void showWaitDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, null,
                    getString(R.string.start_activity_waiting), true, true);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Unlike parseCart this never rebuilds the list: each returned product is merged into existing
     * entries through updateProduct, entries missing from the response stay as they are, and an
     * empty string is ignored.
     */
    private void applyProductsJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonroot = new JSONObject(json);
                if (jsonroot.has("prodInfos")) {
                    JSONArray jsonArray = new JSONArray(jsonroot.getString("prodInfos"));
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        ProdInfo product = new ProdInfo();
                        product.parseJson(jsonArray.getString(i));
                        updateProduct(product);
                    }

                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * The tag is the hashed URL, so the lookup finds a row only while it is still bound to that
     * image; if the bitmap has been evicted, a null is set and the picture is cleared.
     */
    private void loadImageForTag(String tag) {
        View view = shoppingListView.findViewWithTag(tag);
        if (view != null) {
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(bitmapCache.get(tag));
        }
    }

    /**
     * Called from the submitProducts callback; the toast is shown from ForegroundTask.onForeground
     * instead of directly.
     */
    private void showToast(final String message) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                ToastHelper.showMessage(activity, message);
            }
        }.start();
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Expects {"error": ...} whose value, object or string, getString turns into JSON text that is
     * parsed again. If that object has the specific error key its text is shown; any other shape,
     * or bad JSON, shows the generic request-error string.
     */
    public void showRequestError(String json) {
        String message = getString(R.string.mall_request_error);
        try {
            JSONObject root = new JSONObject(json);
            if (root.has("error")) {
                JSONObject error = new JSONObject(root.getString("error"));
                if (error.has("aiyingshi_error")) {
                    message = error.getString("aiyingshi_error");
                    ToastHelper.showMessage(this, message);
                    return;
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        ToastHelper.showMessage(this, message);
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * Re-applies the edit button's title, page title and listener after the base class has applied
     * the page layout.
     */
    @Override
    protected void applyPage(PageLayout pageLayout) {
        super.applyPage(pageLayout);
        setupEditButton();
    }

    protected void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * This creates a new ProgressDialog2 on every call that cannot be closed by an outside touch;
     * hideWaitDialog dismisses the latest one.
     */
    protected void showWaitDialog(int resid) {
        waitDialog = new ProgressDialog2(activity, ProgressDialog.STYLE_SPINNER, resid);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
    }

    /**
     * Only a successful return from the order screen (request 2) reloads; this runs before
     * onResume, which then clears the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            reloadCart();
        }
    }

    /**
     * 全选变化回调
     *
     * @param isChecked true:选中。false:仅处理设置状态，不做任何回调
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // Consumes the single callback that code triggered by unchecking the box while
        // selectAllEnabled was false, and re-arms it for the next user change.
        if (!selectAllEnabled) {
            selectAllEnabled = true;
            return;
        }
        // In edit mode every row is checked, greyed ones included, so they can be deleted, and no
        // server sync is sent.
        if (editMode) {
            if (isChecked) {
                setAllSelected(1);
                checkedPositions.clear();
                for (int i = 0; i < MallApi.allProducts.size(); i++) {
                    checkedPositions.add(i);
                }
            } else {
                setAllSelected(0);
            }
            adapter.setItems(MallApi.allProducts);
        } else {
            // Outside edit mode only rows with no note can be checked; rows with a note are forced
            // to unchecked, and the server is asked for the new total.
            if (isChecked) {
                setAllSelected(1);
                List<ProdInfo> selectedProducts = new ArrayList<ProdInfo>();
                checkedPositions.clear();

                for (int i = 0; i < MallApi.allProducts.size(); i++) {
                    if (TextUtils.isEmpty(MallApi.allProducts.get(i).getDesc())) { // 不标灰，才能选
                        // A row with exactly one promotion and none chosen gets that promotion
                        // (index 0) automatically, which settle then sends with the product code.
                        if (MallApi.allProducts.get(i).getPromProducts().size() == 1 && MallApi.allProducts.get(i).getSortOrder() == -1) {
                            MallApi.allProducts.get(i).setSortOrder(0);
                        }
                        MallApi.allProducts.get(i).setCartCount(1);
                        selectedProducts.add(MallApi.allProducts.get(i));
                        checkedPositions.add(i);
                    } else {
                        MallApi.allProducts.get(i).setCartCount(0);
                    }

                }


                // When no row can be checked the box is unchecked again, which re-enters this
                // method with false and resets the total and the checkout button.
                if (selectedProducts == null || selectedProducts.size() == 0) {
                    selectAllCheckBox.setChecked(false);
                } else {
                    syncCart(selectedProducts);
                }
            } else {
                // Unchecking everything needs no server call: the total is just reset to "0.00".
                setAllSelected(0);
                totalPrice = "0.00";
                totalPriceView.setText(getString(R.string.component) + totalPrice);
                adapter.setItems(MallApi.allProducts);
                updateClearingButton();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearingBT:
                WinStatUtils.addEvent(this, "FC_3460_GOCONFIRMING", getString(R.string.fc_3460_goconfirming));
                // isLoggedIn receives whether the member or consumer channel is active; without a
                // login the user goes to the login screen with request code 9 instead of checking
                // out.
                if (!UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isMemberChannel()||ChannelChecks.isConsumerChannel())) {
                    NaviEngine.doJumpToLogin(activity, 9);
                } else {
                    settle();
                }
                break;
            case R.id.addToWillList_btn:
                WinStatUtils.addEvent(this, "FC_3460_ADD3450", getString(R.string.fc_3460_add3450));
                addToWillList();
                break;
            case R.id.del_btn:
                WinStatUtils.addEvent(this, "FC_3460_DELETE", getString(R.string.fc_3460_delete));
                // As in addToWillList, whether anything is checked is judged by
                // MallApi.getCheckedProductNames.
                String selectedProducts = MallApi.getCheckedProductNames();
                if (!TextUtils.isEmpty(selectedProducts)) {
                    //弹出确认对话框，确认之后请求服务器删除商品
                    confirmDelete();
                } else {
                    ToastHelper.showMessage(activity, R.string.shopping_product_no_choice);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_3460_shoppingcart);
        activity = this;
        handler = new ActivityHandler(FC_3460Activity.this);
        imageLoader = ImageLoader.getInstance();
        shoppingListView = (ListView) findViewById(R.id.shoppingList);
        adapter = new ProdInfoAdapter(MallApi.allProducts);
        selectAllCheckBox = (CheckBox) findViewById(R.id.all_checkbox);
        selectAllCheckBox.setOnCheckedChangeListener(this);
        shoppingListView.setAdapter(adapter);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        totalPriceView = (TextView) findViewById(R.id.totalPrice_tv);
        totalPriceView.setText(getString(R.string.component) + totalPrice);
        introLayout = (LinearLayout) findViewById(R.id.layou_introd);
        emptyCartView = (ImageView) findViewById(R.id.shoppingCartOver);

        // Runtime maxMemory is in bytes, so this is kilobytes: a 256 MB heap gives 262144, and the
        // cache size is 32768. Each bitmap counts by its size in kilobytes.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = BitmapUtils.kilobyteCache(cacheSize);
        fromShoppingCart = getIntent().getBooleanExtra("extra_from_393", true);
        if (!fromShoppingCart) {
            autoLoad = false;
            setDialogsEnabled(true);
            setupTitleBar();
        }
        reloadCart();
        if (treeCode == null) {
            setPageInfoWithExtra("FC_3460", null, null, getString(R.string.mall_shoppingcart_title));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkedPositions.clear();
        setAllSelected(0);
        totalPrice = "0.00";
        totalPriceView.setText(getString(R.string.component) + totalPrice);
        selectAllCheckBox.setChecked(false);
        updateClearingButton();
        adapter.notifyDataSetChanged();
        titleBar.setBackBtnVisiable(View.VISIBLE);
    }

    /**
     * The imageUrl field holds the hashed key passed in, not the URL itself; the weak reference
     * keeps a delayed post from holding a finished activity.
     */
    static class ProdRunnable implements Runnable {
        private WeakReference<FC_3460Activity> reference;
        private String imageUrl;

        public ProdRunnable(FC_3460Activity activity, String url) {
            reference = new WeakReference<FC_3460Activity>(activity);
            imageUrl = url;
        }

        @Override
        public void run() {
            FC_3460Activity activity = reference.get();
            if (activity != null) {
                activity.loadImageForTag(imageUrl);
            }
        }
    }

    /**
     * Rows read their data from MallApi.allProducts by position, while the image URL comes from
     * items; both assume they are the same list. Each bind replaces the row's click listeners, so
     * they always capture the current position.
     */
    private class ProdInfoAdapter extends BaseListAdapter<ProdInfo> {
        private GiftAdapter giftAdapter;

        public ProdInfoAdapter(List<ProdInfo> list) {
            super(list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.wincrm_item_mall_product_shopping_item, null);
            }
            ImageView pictureIV = (ImageView) findViewCached(convertView, R.id.pictureIV);
            TextView prodTitleTV = (TextView) findViewCached(convertView, R.id.prod_name_title);
            TextView countTV = (TextView) findViewCached(convertView, R.id.countTV);
            ImageView countSubtractIV = (ImageView) findViewCached(convertView, R.id.countSubtractIV);
            ImageView countAddIV = (ImageView) findViewCached(convertView, R.id.countAddIV);
            ImageView selectCB = (ImageView) findViewCached(convertView, R.id.selectCB);
            TextView priceTV = (TextView) findViewCached(convertView, R.id.priceTV);
            TextView capacityTV = (TextView) findViewCached(convertView, R.id.capacityTV);
            LinearLayout selectPromotion = (LinearLayout) findViewCached(convertView, R.id.select_promotion);
            final TextView changePromotion = (TextView) findViewCached(convertView, R.id.change_promotion);
            final ListView promationList = (ListView) findViewCached(convertView, R.id.promotion_list);
            bindItem(position, pictureIV, prodTitleTV, countTV, selectCB, priceTV, capacityTV, selectPromotion, changePromotion, promationList);
            bindAddClick(position, countAddIV);
            bindSubtractClick(position, countSubtractIV);
            bindSelectClick(position, selectCB);
            return convertView;
        }

        /**
         * In normal mode a row with a note cannot be checked and its note is toasted instead.
         * Unchecking sets selectAllEnabled false so the later select-all setChecked(false)
         * (message 10 here, or the edit-mode branch below) is swallowed instead of wiping every
         * selection; the flag is then re-armed.
         */
        private void bindSelectClick(final int position, ImageView selectCB) {
            selectCB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProdInfo prod = MallApi.allProducts.get(position);

                    if (!TextUtils.isEmpty(prod.getDesc()) && !editMode) {
                        ToastHelper.showMessage(activity, prod.getDesc());
                    } else {
                        if (prod.getCartCount() == 0) {
                            checkedPositions.add(position);
                            MallApi.allProducts.get(position).setCartCount(1);
                            if (!editMode) {
                                // A single promotion is chosen automatically on check; with
                                // several, the user picks one from the promotion list.
                                if (prod.getPromProducts().size() == 1) {
                                    MallApi.allProducts.get(position).setSortOrder(0);
                                }
                            }
                        } else {
                            selectAllEnabled = false;
                            checkedPositions.remove((Integer) position);
                            MallApi.allProducts.get(position).setCartCount(0);
                            if (!editMode) {
                                MallApi.allProducts.get(position).setSortOrder(-1);
                            }
                        }
                        if (!editMode) {
                            syncCart(getSelectedProducts());
                        } else {
                            if (MallApi.allProducts.get(position).getCartCount() == 0) {
                                selectAllCheckBox.setChecked(false);
                                selectAllEnabled = true;
                            }
                            adapter.setItems(MallApi.allProducts);
                        }
                    }

                }
            });
        }

        /**
         * Quantity changes go straight to the server through changeCount, in either mode.
         */
        private void bindAddClick(final int position, ImageView countAddIVView) {
            countAddIVView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeCount(position, true);
                }
            });
        }

        private void bindSubtractClick(final int position, ImageView countSubtractIVView) {
            countSubtractIVView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Quantity 1 would become 0, so a toast is shown and no request is sent; the
                    // lowest quantity this path can request is 1.
                    if (MallApi.allProducts.get(position).getProdNum() - 1 == 0) {
                        ToastHelper.showMessage(activity, R.string.product_can_not_subtract);
                    } else {
                        changeCount(position, false);
                    }
                }
            });
        }

        /**
         * The picture's tag is set to the hashed URL before any load so loadImageForTag can match
         * it later; a cache miss asks for a bitmap one fifth of the screen wide and leaves the
         * recycled picture until the delayed redraw. The promotion section appears only outside
         * edit mode and when the product has promotions.
         */
        private void bindItem(final int position, ImageView pictureIV, TextView prodTitleTV, TextView countTV, ImageView selectCB,
                              TextView priceTV, TextView capacityTV, LinearLayout selectPromotion, final TextView changePromotion, final ListView promationList) {
            final ProdInfo prod = MallApi.allProducts.get(position);
            prodTitleTV.setText(prod.getProdName());
            countTV.setText(prod.getProdNum() + "");
            priceTV.setText(prod.getPrice()+ "");
            capacityTV.setText(prod.getDesc());
            if (prod.getCartCount() == 1) {
                selectCB.setImageResource(R.drawable.wincrm_checkbox_students_register_checked);
            } else {
                selectCB.setImageResource(R.drawable.wincrm_checkbox_students_register_unchecked);
            }
            String imageUrl = items.get(position).getImageUrl();
            pictureIV.setTag(ApkInfoUtils.toKey(imageUrl));
            Bitmap bitmap = bitmapCache.get(ApkInfoUtils.toKey(imageUrl));
            if (bitmap == null) {
                imageLoader.loadImage(imageUrl, new ImageSize(getScreenWidth() / 5, 0),
                        imageLoadListener);
            } else {
                pictureIV.setImageBitmap(bitmap);
            }
            List<ProdGiftAys> promations = new ArrayList<ProdGiftAys>();
            promations.clear();
            if (prod.getPromProducts() != null && prod.getPromProducts().size() > 0) {
                for (ProdGiftAys proGift : prod.getPromProducts()) {
                    promations.add(proGift);
                }

            }
            if (!editMode && promations.size() > 0) {
                selectPromotion.setVisibility(View.VISIBLE);
                promationList.setVisibility(View.VISIBLE);
                // A new GiftAdapter is made on every bind, and pageIndex is reset to 1, so each
                // redraw shows the promotion list expanded with a down arrow; pageIndex 1 means
                // expanded, 0 collapsed.
                giftAdapter = new GiftAdapter(promations, prod);
                promationList.setAdapter(giftAdapter);
                ListViewUtil.fixListViewHeight(promationList);
                giftAdapter.notifyDataSetChanged();
                prod.setPageIndex(1);
                setRightDrawable(changePromotion, R.drawable.wincrm_icon_down_arrow);
                promationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
                        // Clicks count only while expanded. Clicking the chosen promotion clears
                        // the choice to -1; another promotion is chosen only when the row is
                        // checked. No cart sync is sent here; the choice is read by settle.
                        if (prod.getPageIndex() == 1) {
                            if (index == prod.getSortOrder()) {
                                prod.setSortOrder(-1);
                            } else {
                                if (checkedPositions.contains(position)) {
                                    prod.setSortOrder(index);
                                }

                            }
                            ((GiftAdapter) arg0.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
                changePromotion.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (prod.getPageIndex() == 1) {
                            setRightDrawable(changePromotion, R.drawable.wincrm_icon_right_arrow);
                            promationList.setVisibility(View.GONE);
                            prod.setPageIndex(0);
                        } else {
                            setRightDrawable(changePromotion, R.drawable.wincrm_icon_down_arrow);
                            promationList.setVisibility(View.VISIBLE);
                            // Expanding the last row posts message 11 so the list scrolls down to
                            // show the newly visible promotions.
                            if (position == items.size() - 1) {
                                handler.sendEmptyMessage(11);
                            }
                            prod.setPageIndex(1);
                        }

                    }
                });
            } else {
                selectPromotion.setVisibility(View.GONE);
                promationList.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Each getView inflates a new row without reusing convertView, and reads the product's
     * sortOrder live, so notifyDataSetChanged after a choice redraws the marks.
     */
    private class GiftAdapter extends BaseListAdapter<ProdGiftAys> {
        private ProdInfo product;

        public GiftAdapter(List<ProdGiftAys> list, ProdInfo product) {
            super(list);
            this.product = product;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = product.getSortOrder();
            LinearLayout layout = (LinearLayout) View.inflate(activity,
                    R.layout.wincrm_item_mall_promotionlist_item, null);
            ImageView selectPromotion = (ImageView) layout.findViewById(R.id.select_promotion);
            TextView promotionInfo = (TextView) layout.findViewById(R.id.promotion_info);
            // Only the row whose position equals sortOrder is shown checked; -1 leaves every row
            // unchecked.
            if (-1 != index) {
                if (index == position) {
                    selectPromotion.setBackgroundResource(R.drawable.wincrm_checkbox_students_register_checked);
                } else {
                    selectPromotion.setBackgroundResource(R.drawable.wincrm_checkbox_students_register_unchecked);
                }
            } else {
                selectPromotion.setBackgroundResource(R.drawable.wincrm_checkbox_students_register_unchecked);
            }
            promotionInfo.setText(items.get(position).getPromDesc());
            return layout;
        }
    }

    /**
     * Static, holding the activity weakly, so queued messages do nothing once the activity is
     * collected. Codes 0 to 11 are the what values posted by the callbacks above; any other value
     * falls to default. After every message the title bar's right button is shown only while the
     * cart has items.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<FC_3460Activity> activityWeakReference;

        public ActivityHandler(FC_3460Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FC_3460Activity activity = activityWeakReference.get();

            if (activity != null) {
                switch (msg.what) {
                    case 0: // 加载购物车内容
                        activity.parseCart(msg.obj.toString());
                        break;
                    case 1: // 出错
                        // The payload is the Integer error code from loadCallback or changeCount,
                        // turned back into an int through its string form.
                        int errCode = Integer.parseInt(msg.obj.toString());
                        activity.handleError(errCode);
                        break;
                    case 3: // 结算
                        activity.jumpToOrder(msg.obj.toString());
                        break;
                    case 4: // 改变提交数量
                        activity.syncCart(activity.getSelectedProducts());
                        break;
                    case 5: // 删除产品
                        // Positions are cleared before parseCart so old row indexes are not
                        // re-checked on a list that has shifted after deletion. The count posted
                        // below is the local size, sent after the one parseCart posts.
                        activity.checkedPositions.clear();
                        ToastHelper.showMessage(activity, R.string.product_del_success);
                        activity.parseCart(msg.obj.toString());
                        int productCount = MallApi.allProducts.size();
                        MsgCenter.post(MsgType.SHOPPING_CART_COUNT, productCount);
                        activity.adapter.setItems(MallApi.allProducts);
                        break;
                    case 6:
                        if (msg.obj != null) {
                            activity.showRequestError(msg.obj.toString());
                        } else {
                            ToastHelper.showMessage(activity, R.string.mall_request_error);
                        }
                        break;
                    case 7:
                        activity.handleAddResult(msg.obj.toString());
                        break;
                    case 8: // 重绘ListView
                        activity.adapter.setItems(MallApi.allProducts);
                        break;
                    case 10: // 同步结果
                        activity.handleCartUpdate(msg.obj.toString());
                        activity.updateClearingButton();
                        activity.adapter.setItems(MallApi.allProducts);
                        // Finishes the single-row uncheck from bindSelectClick: unchecking the
                        // select-all box here is swallowed by onCheckedChanged, and the flag is
                        // re-armed.
                        if (!activity.selectAllEnabled) {
                            activity.selectAllCheckBox.setChecked(false);
                            activity.selectAllEnabled = true;
                        }
                        break;
                    case 11: // 更新平移ListView位置
                        activity.shoppingListView.smoothScrollToPosition(activity.shoppingListView.getCount() - 1);
                        break;

                    default:
                        break;
                }

                if (MallApi.allProducts.size() < 1) {
                    activity.titleBar.setRightBtnVisiable(View.GONE);
                } else {
                    activity.titleBar.setRightBtnVisiable(View.VISIBLE);
                }
            }
        }
    }

}
