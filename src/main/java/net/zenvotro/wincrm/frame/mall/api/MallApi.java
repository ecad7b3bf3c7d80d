/*
 * Wraps the mall's server calls as static methods. Each builds a protocol request from its
 * arguments, attaches a BaseRequest.ProtocolListener and sends it; the listener turns
 * parser.content, a JSON string, into model objects for a ResultCallback, and onError receives
 * parser.error when it is non-zero. Three loaders first replay a ShoppingCartCache entry and then
 * refresh it from the network, so their callbacks can fire before the request leaves. A few
 * methods hand the caller's listener straight to the request, and the class also keeps two static
 * product lists for cart selection and builds content for the share SDK.
 */
package net.zenvotro.wincrm.frame.mall.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ShoppingCartCache;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.protocol.business.CartProductRequest;
import net.zenvotro.component.protocol.business.CustomerAuthRequest;
import net.zenvotro.component.protocol.business.InvoiceSubmitRequest;
import net.zenvotro.component.protocol.business.SaveAddressRequest;
import net.zenvotro.component.protocol.business.ShipAddressRequest;
import net.zenvotro.component.protocol.datamodle.DetailRecord;
import net.zenvotro.component.protocol.datamodle.FeedbackInfo;
import net.zenvotro.component.protocol.datamodle.InvoiceInfo;
import net.zenvotro.component.protocol.datamodle.NamedEntity;
import net.zenvotro.component.protocol.datamodle.PayShippingTypes;
import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p3xx.TaskPageRequest;
import net.zenvotro.component.protocol.p7xx.CartRequest;
import net.zenvotro.component.protocol.p7xx.CategoryRequest;
import net.zenvotro.component.protocol.p7xx.CategoryRequest2;
import net.zenvotro.component.protocol.p7xx.CouponProductRequest;
import net.zenvotro.component.protocol.p7xx.CustomerRequest;
import net.zenvotro.component.protocol.p7xx.DefaultPagedRequest;
import net.zenvotro.component.protocol.p7xx.DefaultProductListRequest;
import net.zenvotro.component.protocol.p7xx.EmptyRequest;
import net.zenvotro.component.protocol.p7xx.EmptyRequest2;
import net.zenvotro.component.protocol.p7xx.OrderListRequest;
import net.zenvotro.component.protocol.p7xx.OrderSubmitRequest;
import net.zenvotro.component.protocol.p7xx.PoiListRequest;
import net.zenvotro.component.protocol.p7xx.ProductDetailRequest;
import net.zenvotro.component.protocol.p7xx.ProductListRequest;
import net.zenvotro.component.protocol.p7xx.ProductRequest;
import net.zenvotro.component.protocol.p7xx.ShipAreaPriceRequest;
import net.zenvotro.component.protocol.p7xx.ProductTypeRequest;
import net.zenvotro.component.protocol.p7xx.QrCodeRequest;
import net.zenvotro.component.protocol.p7xx.SysNoRequest;
import net.zenvotro.component.protocol.p7xx.UnionPayOrderRequest;
import net.zenvotro.component.protocol.p7xx.model.Banner;
import net.zenvotro.component.protocol.p7xx.model.BannerItem;
import net.zenvotro.component.protocol.p7xx.model.Category;
import net.zenvotro.component.protocol.p7xx.model.CommentList;
import net.zenvotro.component.protocol.p7xx.model.ContactInfo;
import net.zenvotro.component.protocol.p7xx.model.M731OrderCountResponse;
import net.zenvotro.component.protocol.p7xx.model.M731Response;
import net.zenvotro.component.protocol.p7xx.model.ProductCollection;
import net.zenvotro.component.protocol.p7xx.model.ProductDetail;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.component.protocol.p7xx.model.ProductListResponse;
import net.zenvotro.component.protocol.p7xx.model.ProductSection;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.component.protocol.p7xx.model.AttributeGroup;
import net.zenvotro.component.protocol.p7xx.model.OrderDetail;
import net.zenvotro.component.protocol.p7xx.model.Promotion;
import net.zenvotro.component.protocol.p7xx.model.SearchParams;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallApi
{
    private static final String TAG = MallApi.class.getSimpleName();

    /**
     * Product list shared through this static field. This class only reads it, and an entry counts
     * as selected when its cart count equals 1.
     */
    public static final List<ProdInfo> allProducts = new ArrayList<>();

    /**
     * Selected subset of allProducts, rebuilt in place by refreshCheckedProducts. Callers that
     * keep a reference see its contents change on every refresh.
     */
    public static final List<ProdInfo> checkedProducts = new ArrayList<>();

    /**
     * Clears checkedProducts and refills it with each entry of allProducts whose cart count is
     * exactly 1, in the same order. It returns that same list object, not a copy, so the result is
     * empty rather than null when nothing is selected.
     */
    public static List<ProdInfo> refreshCheckedProducts() {
        checkedProducts.clear();
        for (ProdInfo info : allProducts) {
            if (info.getCartCount() == 1) {
                checkedProducts.add(info);
            }
        }
        return checkedProducts;
    }

    /**
     * Builds the cart payload for an order. The tag carries type as text, title and subtitle are
     * fixed at "1" and "2", the footer holds the current customer's id, and each non-null product
     * becomes one ProdDetail2 item. A null or empty product list yields a summary with an empty
     * item list. submitOrder later parses the subtitle back as its success code.
     */
    public static ProductSummary buildOrderRequest(Context c,int type,List<ProdInfo> products) {

        ProductSummary summary = new ProductSummary();

        // Concatenating with "" turns the int into text, e.g. 3 becomes "3".
        summary.setTag(type+"");

        summary.setTitle("1");

        summary.setSubtitle("2");

        // With no logged-in user the footer falls back to an empty string, so the field is never
        // left null.
        CustomerInfo customer = UserManager.getInstance(c).getCurrentUser();

        if (customer != null) {

            summary.setFooter(customer.getCustomerId());

        } else {

            summary.setFooter("");
        }

        List<ProdDetail2> details = new ArrayList<>();

        if (!CollectionUtils.isCollectionEmpty(products)) {

            for (ProdInfo info : products) {

                ProdDetail2 detail = new ProdDetail2();
                // Null entries are skipped, so the item count can be lower than products.size().
                if (info != null) {
                    detail.setFromProdInfo(info);
                    details.add(detail);
                }
            }
        }

        summary.setItems(details);

        return summary;
    }

    /**
     * Sends the given coupon type value. Success reports a fixed 0 with the raw response text;
     * failure reports the server's error code, the listener's extra text and the raw content.
     */
    public static void submitActivityRequest(Activity ctx, String couponTypeSysNo, final ResultCallback<Integer> callback) {

        SysNoRequest request = new SysNoRequest(ctx, couponTypeSysNo);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                // A zero error code is the only success path; every other value goes to onError
                // unchanged.
                if (parser.error == 0) {
                    callback.onSuccess(0, parser.content);
                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }

    /**
     * Loads the banner list cached under appId and serverId. The cached JSON is parsed and
     * delivered first, synchronously, so the callback may receive null before any network result.
     * On a successful reply the callback fires a second time with the fresh list, and non-empty
     * content replaces the cache entry. On failure, onError follows whatever the cached pass
     * already delivered.
     */
    public static void loadPictureSwitches(Context c, final int serverId, final String appId,
         String serverClientOid, final ResultCallback<List<BannerItem>> callback) {

        String cachedValue = ShoppingCartCache.getCachedValue(appId, serverId);

        // Runs even when nothing is cached; parsePictureSwitches then reports null through
        // onSuccess.
        parsePictureSwitches(cachedValue, callback);

        ProductTypeRequest request = new ProductTypeRequest(c, serverId, appId, serverClientOid);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    parsePictureSwitches(parser.content, callback);

                    // Empty replies are not written, so a blank response never replaces a stored
                    // entry.
                    if (!TextUtils.isEmpty(parser.content)) {
                        ShoppingCartCache.putCachedValue(appId, serverId, parser.content);
                    }

                } else {

                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Parses the "pictureSwitchs" array into BannerItem objects and calls onSuccess exactly once
     * per call. The result is null for empty content, a missing key or an outer JSON that fails to
     * parse; an empty array gives an empty list. If one element fails mid-loop, the items parsed
     * before it are still delivered.
     */
    private static void parsePictureSwitches(String content, ResultCallback<List<BannerItem>> callback) {
        List<BannerItem> banners = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("pictureSwitchs")) {
                    banners = new ArrayList<BannerItem>();
                    JSONArray jsonSwitchs = jsonObject.getJSONArray("pictureSwitchs");
                    for (int index = 0; index < jsonSwitchs.length(); index++) {
                        JSONObject item = jsonSwitchs.getJSONObject(index);
                        BannerItem bannerItem = new BannerItem(item);
                        banners.add(bannerItem);
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        callback.onSuccess(banners, null);
    }

    /**
     * Same cache-then-network pattern as loadPictureSwitches, but the cache key is categoryId
     * alone; level only goes into the request. On success the callback runs twice, once with the
     * cached categories (or null) and once with the server's.
     */
    public static void loadProductCategories(Context c, final String categoryId, int level,
              final ResultCallback<List<Category>> callback) {

        String cachedValue = ShoppingCartCache.getCachedValue(categoryId);

        parseProductCategories(cachedValue, callback);

        CategoryRequest request = new CategoryRequest(c, categoryId, level);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                if (parser.error == 0) {
                    parseProductCategories(parser.content, callback);
                    // Only non-empty replies overwrite the cached category JSON.
                    if (!TextUtils.isEmpty(parser.content)) {
                        ShoppingCartCache.putCachedValue(categoryId, parser.content);
                    }
                } else {
                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Converts "productCategroys" into Category objects. Unlike parsePictureSwitches, an empty
     * array yields null, not an empty list, so callers must treat null as no categories. Example:
     * {"productCategroys":[]} gives null, while a one-element array gives a one-item list. A
     * failure partway through still delivers the items already built.
     */
    private static void parseProductCategories(String content, ResultCallback<List<Category>> callback) {

        List<Category> categories = null;

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("productCategroys")) {
                    JSONArray jsonCsArray = jsonObject.getJSONArray("productCategroys");
                    int jsonCsCount = jsonCsArray.length();
                    if (jsonCsCount > 0) {
                        categories = new ArrayList<Category>();
                        for (int a = 0; a < jsonCsCount; a++) {
                            JSONObject jobj = jsonCsArray.getJSONObject(a);
                            Category category = new Category(jobj);
                            categories.add(category);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        callback.onSuccess(categories, null);
    }

    /**
     * Pages through order records for a customer; pageIndex, pageSize, type and imei go to
     * OrderListRequest unchanged. Success delivers a list of M731Response together with the raw
     * content, so callers can read fields the model does not hold.
     */
    public static void queryM731Responses(Context c, String customerId, int pageIndex,
                 int pageSize,int type,String imei, final ResultCallback<List<M731Response>> callback) {

        OrderListRequest request = new OrderListRequest(c, customerId, pageIndex, pageSize,type,imei);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<M731Response> respones = null;

                    try {
                        JSONObject obj = new JSONObject(parser.content);

                        // optJSONArray returns null instead of throwing when "results" is missing,
                        // so a missing key and an empty array both leave the list null.
                        JSONArray jsonOrders = obj.optJSONArray("results");
                        if (null != jsonOrders && jsonOrders.length() > 0) {
                            respones = new ArrayList<>();
                            int count = jsonOrders.length();
                            for (int itr = 0; itr < count; itr++) {
                                JSONObject jsonItem = jsonOrders.optJSONObject(itr);
                                M731Response response = new M731Response(jsonItem);
                                respones.add(response);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        // Drops any items parsed before the failure, so callers never receive a
                        // partial page.
                        respones = null;
                    }

                    callback.onSuccess(respones, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Fetches one page of records as a CommentList; customerId, orderType, index and size feed
     * DefaultPagedRequest. When the content is not valid JSON, onSuccess still runs, with a null
     * CommentList and the raw text.
     */
    public static void queryDetail(final Context c, final String customerId, final int orderType,
              final int index, int size, final ResultCallback<CommentList> callback) {

        DefaultPagedRequest request = new DefaultPagedRequest(c, customerId, orderType, index, size);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {
                    CommentList detail = null;
                    try {
                        detail = new CommentList(new JSONObject(parser.content));
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    callback.onSuccess(detail, parser.content);
                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Uses the three-argument OrderListRequest to fetch order totals. The "subtotal" array becomes
     * M731OrderCountResponse items; a missing or empty array, or a parse error, gives null. The
     * raw content always comes along with the success callback.
     */
    public static void queryOrderCounts(Context c, String customerId, int orderType,
                 final ResultCallback<List<M731OrderCountResponse>> callback) {

        OrderListRequest request = new OrderListRequest(c, customerId, orderType);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<M731OrderCountResponse> reponses = null;

                    try {
                        JSONObject json = new JSONObject(parser.content);

                        JSONArray subTotals = json.optJSONArray("subtotal");

                        if (null != subTotals && subTotals.length() > 0) {

                            reponses = new ArrayList<M731OrderCountResponse>();

                            int count = subTotals.length();

                            for (int itr = 0; itr < count; itr++) {

                                JSONObject jsonItem = subTotals.optJSONObject(itr);

                                M731OrderCountResponse response = new M731OrderCountResponse(jsonItem);

                                reponses.add(response);
                            }
                        }

                    } catch (JSONException e) {

                        Logger.timeTraceArgs(TAG, e.getMessage());

                        reponses = null;
                    }

                    callback.onSuccess(reponses, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }

            }
        });

        request.send(true);
    }

    /**
     * Submits a ProductCollection. The result code is a fixed 0 on success, so callers that need
     * server data must read the raw content in the second argument.
     */
    public static void submitAction(Context c, ProductCollection collection, final ResultCallback<Integer> callback) {

        CouponProductRequest request = new CouponProductRequest(c, collection);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                if (parser.error == 0) {
                    callback.onSuccess(0, parser.content);
                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Shares the download link: type becomes the share content, extra the summary, and the title
     * stays null so buildShareInfo falls back to the app name.
     */
    public static void shareDownloadText(Context c, String type, String extra) {

        shareContent(c, null,  type, extra, downloadUrl(c));
    }

    /**
     * The app's download on the Wi-Fi box: the BOX_ADDRESS setting and the package's path, e.g.
     * http://127.0.0.1:18093/box/download/wincrm.apk.
     */
    private static String downloadUrl(Context c) {
        return ConfigProperties.getInstance().getProperty("BOX_ADDRESS") + c.getString(R.string.aiyingshi_download_url);
    }

    /**
     * Lists promotions for a category, type and province. PoiListRequest takes pageSize before
     * pageIndex, the reverse of this method's parameter order. On success the list is never null:
     * it is empty when "activitiesList" is absent, and it holds the items built so far if an
     * element fails to parse.
     */
    public static void queryActivities(Context c, String categoryId, String typeId,
              String province, int pageIndex, int pageSize, final ResultCallback<List<Promotion>> callback) {

        PoiListRequest request = new PoiListRequest(c, categoryId, typeId, province, pageSize, pageIndex);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<Promotion> promotions = new ArrayList<>();

                    try {

                        JSONObject jsonObject = new JSONObject(parser.content);

                        // The top-level "url" string, or "" when missing, becomes every
                        // promotion's remark. Example: {"url":"u","activitiesList":[{},{}]} gives
                        // two promotions whose remark is "u".
                        String remark = jsonObject.has("url") ? jsonObject.getString("url") : "";

                        if (jsonObject.has("activitiesList")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("activitiesList");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Promotion promotion = new Promotion(jsonArray.getJSONObject(i));
                                promotion.setRemark(remark);
                                promotions.add(promotion);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(promotions, parser.content);
                } else {
                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Fetches payment and shipping options for an order. The whole response object becomes one
     * PayShippingTypes, which is null when the content is not valid JSON or its constructor throws
     * JSONException.
     */
    public static void queryOrderInfo(Context c, String customerId, String orderId,
                 String shipType, int orderSource, final ResultCallback<PayShippingTypes> callback) {

        ShipAddressRequest request = new ShipAddressRequest(c, customerId, orderId,  shipType, orderSource);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                if (parser.error == 0) {

                    PayShippingTypes types = null;

                    try {

                        JSONObject json = new JSONObject(parser.content);

                        types = new PayShippingTypes(json);

                    } catch (JSONException e) {

                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(types, parser.content);

                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }

    /**
     * Overload with no SMS or email text; both stay unset in the built ShareContent.
     */
    public static void shareContent(Context c, String title, String content, String info, String url) {
        shareWithOptions(c, title, content, info, url, null, null);
    }

    /**
     * Starts the share SDK with content from buildShareInfo and maps the outcome to a toast.
     * Failure, success and a missing chat client each have their own message. Any other outcome
     * shows the failure text directly followed by msgType's text form.
     */
    public static void shareWithOptions(final Context c, String title,
             String content, String info, String url, String sms, String email) {

        ShareContent shareContent = buildShareInfo(c, title, content, info, url, sms, email);

        WinShareSDKHelper.startShare(c, shareContent, new ShareCallback()
        {
            @Override
            public void onShareResult(String channel, MsgType msgType) {


                if (MsgType.SHARE_FAILED.equals(msgType)) {

                    ToastHelper.showMessage(c, R.string.share_fail);

                } else if (MsgType.SHARE_SUCCESS.equals(msgType)) {

                    // mail and SMS channels report their own result
                    if (channel == null ||
                        "Email".equals(channel) || "ShortMessage".equals(channel)) {
                        // A null channel also ends here, so that success path shows no toast
                        // either.
                        return;
                    }

                    ToastHelper.showMessage(c, R.string.share_completed);

                } else if (MsgType.WECHAT_UNINSTALL.equals(msgType)) {

                    ToastHelper.showMessage(c, R.string.wechat_client_is_not_installed_correctly);

                } else {

                    ToastHelper.showMessage(c, c.getString(R.string.share_fail)  + "" + msgType);
                }
            }
        });
    }

    private static ShareContent buildShareInfo(Context c, String title, String content,
                                String info, String url, String sms, String email) {
        ShareContent shareContent = new ShareContent();

        // An empty url falls back to downloadUrl only when the ChannelChecks test passes;
        // otherwise the share carries no url.
        if (TextUtils.isEmpty(url) && ChannelChecks.isAiyingshi()) {
            url = downloadUrl(c);
        }

        if (TextUtils.isEmpty(title)) {
            title = c.getString(R.string.app_name);
        }

        // With empty content neither title nor description is set, so only the url, summary, image
        // and optional fields reach the SDK.
        if (!TextUtils.isEmpty(content)) {
            shareContent.setTitle(content + " " + (TextUtils.isEmpty(url) ? "" : url));
            shareContent.setDescription(title + " " + content);
        }

        if (!TextUtils.isEmpty(title)) {
            shareContent.setImagePath(title);
            shareContent.setThumbPath(title);
        }

        if (!TextUtils.isEmpty(url)) {
            shareContent.setUrl(url);
        }

        if (!TextUtils.isEmpty(info)) {
            shareContent.setSummary(info);
        }

        if (!TextUtils.isEmpty(sms)) {
            shareContent.setLink(sms);
        }

        if (!TextUtils.isEmpty(email)) {
            shareContent.setText(email);
        }

        return shareContent;
    }

    /**
     * Sends a CartProductRequest with the caller's listener, which gets the raw result code and
     * parser; nothing is parsed here.
     */
    public static void submitWithCallback(Context c, String orderId, String prod, String state,
                        BaseRequest.ProtocolListener listener) {

        CartProductRequest request = new CartProductRequest(c, orderId, prod, state);

        request.setListener(listener);

        request.send(true);
    }

    /**
     * Sends a ProductRequest for the given codes and customer. Success is reported as 0 with the
     * raw content.
     */
    public static void submitRequest(Context c, final String iccidCode, String prodCode,
         String customerId, final ResultCallback<Integer> callback) {

        ProductRequest request = new ProductRequest(c, iccidCode, prodCode, customerId);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                if (parser.error == 0) {
                    callback.onSuccess(0, parser.content);
                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Sends a CustomerAuthRequest through sendWithBytes rather than send, and leaves the raw
     * response to the caller's listener.
     */
    public static void sendRequest(Context c, String accessToken, String secretToken, BaseRequest.ProtocolListener listener) {

        CustomerAuthRequest request = new CustomerAuthRequest(c, accessToken, secretToken);

        request.setListener(listener);

        request.sendWithBytes(true);
    }

    /**
     * Submits prepared ProdDetail2 items under cartId. The summary fields match buildOrderRequest,
     * except that the tag is always "1" and the footer is cartId rather than the customer id.
     */
    public static void submitProducts(Context con, String cartId, List<ProdDetail2> details,
                       BaseRequest.ProtocolListener listener) {

        ProductSummary summary = new ProductSummary();

        summary.setTag("1");

        summary.setTitle("1");

        summary.setSubtitle("2");

        summary.setFooter(cartId);

        summary.setItems(details);

        // The third CartRequest argument is "1" when ChannelChecks.isFenviTra() holds and empty
        // otherwise; submitOrder applies the same rule.
        CartRequest request = new CartRequest(con, summary, ChannelChecks.isFenviTra() ? "1" : "");

        request.setListener(listener);

        request.send(true);
    }

    /**
     * Resolves scanned QR text to a product code. A zero error code always leads to onSuccess,
     * with null when "prodCode" is absent or the content is not JSON. No raw content is passed on
     * either path.
     */
    public static void queryProdCode(Context c, String qrContent,
                  final ResultCallback<String> callback) {

        QrCodeRequest request = new QrCodeRequest(c, qrContent);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    String code = null;

                    try {
                        JSONObject jsonObject = new JSONObject(parser.content);
                        if (jsonObject.has("prodCode")) {
                            code = jsonObject.getString("prodCode");
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(code, null);
                } else {
                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Submits an invoice and reports its type as the result code. invoice.getInvoiceType() goes
     * through Integer.parseInt, so a non-numeric type throws NumberFormatException inside the
     * listener. The "invoiceInfos" string, or null, is the second argument; for example, type "2"
     * and a reply {"invoiceInfos":"abc"} give onSuccess(2, "abc").
     */
    public static void submitInvoice(Context c, final InvoiceInfo invoice, final ResultCallback<Integer> callback) {

        InvoiceSubmitRequest request = new InvoiceSubmitRequest(c, invoice);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    String invoiceInfos = null;

                    try {

                        JSONObject jsonObject = new JSONObject(parser.content);

                        if (jsonObject.has("invoiceInfos")) {

                            invoiceInfos = jsonObject.getString("invoiceInfos");
                        }

                    } catch (JSONException e) {

                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(Integer.parseInt(invoice.getInvoiceType()), invoiceInfos);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }

    /**
     * Loads banners cached under the int code. When the cache parses to a non-empty list, that
     * list is delivered at once and the network reply only refreshes the cache, calling back
     * neither on success nor on error. Otherwise the one callback comes from the network. The
     * callback therefore runs at most once, and a cached list can be one refresh behind the
     * server.
     */
    public static void loadCachedProducts(Context c, final int iccidCode , final ResultCallback<List<Banner>> callback) {

        String cachedValue = ShoppingCartCache.getCachedValue(iccidCode);

        boolean hasCachedData = false;

        List<Banner> banners = parseProducts(cachedValue);

        if (banners != null && !banners.isEmpty()) {

            callback.onSuccess(banners, null);

            hasCachedData = true;
        }

        // A final copy is needed because the anonymous listener can only capture effectively final
        // locals.
        final boolean fromCache = hasCachedData;

        CategoryRequest2 request = new CategoryRequest2(c, iccidCode);

        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {
                if (parser.error == 0) {
                    // Unlike the other cached loaders, this one stores the content even when it is
                    // empty.
                    ShoppingCartCache.putCachedValue(iccidCode, parser.content);
                    if (!fromCache) {
                        callback.onSuccess(parseProducts(parser.content), null);
                    }
                } else {
                    if (!fromCache) {
                        callback.onError(parser.error, extra, null);
                    }
                }
            }
        });

        request.send(true);
    }

    /**
     * Returns the "result" array as Banner objects. Empty content or a missing key gives null,
     * while an empty array gives an empty list. On a JSONException the list built so far is
     * returned, which is null when the error came before the key was reached.
     */
    private static List<Banner> parseProducts(String content) {

        if (!TextUtils.isEmpty(content)) {

            List<Banner> banners = null;

            try {
                JSONObject dataObj = new JSONObject(content);

                if (dataObj.has("result")) {

                    banners = new ArrayList<>();

                    JSONArray resultArray = dataObj.getJSONArray("result");

                    for (int itr = 0; itr < resultArray.length(); itr++) {

                        JSONObject obj = resultArray.getJSONObject(itr);

                        Banner banner = new Banner(obj);

                        banners.add(banner);
                    }

                    return banners;
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                return banners;
            }
        }

        return null;
    }

    /**
     * Fetches a filtered page of products into a ProductListResponse, built from the whole
     * response object.
     */
    public static void queryDetailWithCount(final Context c, ProductFilter productFilter,
              final int pageIndex, int pageSize, final ResultCallback<ProductListResponse> callback) {

        ProductListRequest request = new ProductListRequest(c, productFilter, pageIndex, pageSize);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    ProductListResponse response = null;

                    try {

                        JSONObject json = new JSONObject(parser.content);
                        response = new ProductListResponse(json);
                        response.setTotalPages(pageIndex);

                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        response = null;
                    }

                    // A zero server error whose content fails to parse goes to onError with code
                    // 0, a null message and the raw content. Callers must not assume onError
                    // always carries a non-zero code.
                    if (null == response) {

                        callback.onError(0, null, parser.content);

                    } else {

                        callback.onSuccess(response, null);
                    }

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Fetches the filter groups for a product search. "conditionList" becomes AttributeGroup
     * items: null when the key is absent, and partial if an element fails to parse.
     */
    public static void queryConditions(Context c, ProductFilter conditionSearchParams,
             final ResultCallback<List<AttributeGroup>> callback) {

        DefaultProductListRequest request = new DefaultProductListRequest(c, conditionSearchParams);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int result, ResponseParser parser, String des) {

                if (parser.error == 0) {

                    List<AttributeGroup> groups = null;

                    try {
                        JSONObject json = new JSONObject(parser.content);

                        if (json.has("conditionList")) {

                            groups = new ArrayList<>();

                            JSONArray jsonArray = json.getJSONArray("conditionList");

                            for (int index = 0; index < jsonArray.length(); index++) {

                                JSONObject object = jsonArray.getJSONObject(index);

                                AttributeGroup group = new AttributeGroup(object);

                                groups.add(group);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(groups, null);

                } else {
                    callback.onError(parser.error, des, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Sends a SaveAddressRequest built from the record through sendWithBytes. The caller's
     * listener handles the raw result.
     */
    public static void submitWithParams(Context c, DetailRecord record,
                BaseRequest.ProtocolListener listener) {

        SaveAddressRequest request = new SaveAddressRequest(c, record);

        request.setListener(listener);

        request.sendWithBytes(true);
    }

    /**
     * Sends the cart summary and on success reports Integer.parseInt(summary.getSubtitle()) as the
     * result code. A summary from buildOrderRequest has subtitle "2", so onSuccess receives 2. A
     * non-numeric subtitle throws NumberFormatException in the listener.
     */
    public static void submitOrder(Context context, final ProductSummary summary,
               final ResultCallback<Integer> callback) {

        CartRequest request = new CartRequest(context, summary, ChannelChecks.isFenviTra() ? "1" : "");

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {
                    int serverClientOid = Integer.parseInt(summary.getSubtitle());
                    callback.onSuccess(serverClientOid, parser.content);
                } else {
                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.sendWithBytes(true);
    }

    /**
     * Submits an OrderDetail; success is a fixed 0 plus the raw content.
     */
    public static void submitPayment(Context c, OrderDetail detail,
                  final ResultCallback<Integer> callback) {

        OrderSubmitRequest request = new OrderSubmitRequest(c, detail);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    callback.onSuccess(0, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Requests a text result for a ProductSection. The text arrives as the second onSuccess
     * argument, and the first is null. It is the "result" string, or "" when the key is missing or
     * the content is not JSON.
     */
    public static void queryResultText(Context c, ProductSection section,
                    final ResultCallback<String> callback) {

        ShipAreaPriceRequest request = new ShipAreaPriceRequest(c, section);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    String resultText = "";

                    try {

                        JSONObject jsonObject = new JSONObject(parser.content);

                        if (jsonObject.has("result")) {

                            resultText = jsonObject.getString("result");
                        }

                    } catch (JSONException e) {

                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(null, resultText);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }

    /**
     * Sends the request built from the ContactInfo; success is a fixed 0 plus the raw content.
     */
    public static void submitCancel(Context c, ContactInfo info,
                  final ResultCallback<Integer> callback) {

        UnionPayOrderRequest request = new UnionPayOrderRequest(c, info);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    callback.onSuccess(0, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Loads search parameter sets through a request with no arguments. "result" becomes
     * SearchParams items; the list is null when the key is absent and partial if an element fails.
     */
    public static void queryList(Context c, final ResultCallback<List<SearchParams>> callback) {

        EmptyRequest request = new EmptyRequest(c);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<SearchParams> filters = null;

                    try {

                        JSONObject json = new JSONObject(parser.content);

                        if (json.has("result")) {

                            filters = new ArrayList<>();

                            JSONArray jsonArray = json.getJSONArray("result");

                            for (int index = 0; index < jsonArray.length(); index++) {

                                JSONObject object = jsonArray.getJSONObject(index);

                                SearchParams param = new SearchParams(object);

                                filters.add(param);
                            }
                        }

                    } catch (JSONException e) {

                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(filters, null);

                } else {

                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Sends the customer id. Success is always 0, so any status must be read from the raw content
     * in the second argument.
     */
    public static void queryOrderStatus(Context c, String customerId,
                   final ResultCallback<Integer> callback) {

        CustomerRequest request = new CustomerRequest(c, customerId);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    callback.onSuccess(0, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });

        request.send(true);
    }

    /**
     * Loads the "productDetail" array for one product into ProductDetail items. The list is null
     * when the key is missing and partial if an element fails; no raw content is passed.
     */
    public static void queryProductDetails(final Context context, String productId,
               final ResultCallback<List<ProductDetail>> callback) {

        ProductDetailRequest request = new ProductDetailRequest(context, productId);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {
                    List<ProductDetail> details = null;
                    try {
                        JSONObject jsonObject = new JSONObject(parser.content);
                        if (jsonObject.has("productDetail")) {
                            details = new ArrayList<>();
                            JSONArray jsonDetailArray = jsonObject.getJSONArray("productDetail");
                            for (int i = 0; i < jsonDetailArray.length(); i++) {
                                ProductDetail detail = new ProductDetail(jsonDetailArray.getJSONObject(i));
                                details.add(detail);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    callback.onSuccess(details, null);
                } else {
                    callback.onError(parser.error, extra, null);
                }
            }
        });

        request.send(true);
    }

    /**
     * Joins the product codes of selected entries (cart count 1) with commas and drops the
     * trailing comma. Example: codes "A1" and "B2" build "A1,B2,", trimmed to "A1,B2"; with
     * nothing selected the result is "". It reads allProducts directly, so it does not depend on
     * refreshCheckedProducts having run.
     */
    public static String getCheckedProductNames() {
        StringBuilder buffer = new StringBuilder();
        for (ProdInfo info : allProducts) {
            if (info.getCartCount() == 1) {
                buffer.append(info.getProdCode()).append(",");
            }
        }
        String names = buffer.toString();
        if (!TextUtils.isEmpty(names)) {
            names = names.substring(0, names.length() - 1);
        }
        return names;
    }

    /**
     * Loads feedback entries for a product, filter type and name. Each element of the "result"
     * array is handed as text to FeedbackInfo.parseJson. Both success and error calls carry the
     * raw content.
     */
    public static void loadFeedbackInfos(Context c, String productId,
                  String selectType, String prodName, final ResultCallback<List<FeedbackInfo>> callback) {

        TaskPageRequest request = new TaskPageRequest(c, productId, selectType, prodName);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<FeedbackInfo> infos = null;

                    try {

                        JSONObject json = new JSONObject(parser.content);

                        if (json.has("result")) {

                            infos = new ArrayList<>();

                            // getString returns the text form of an array, so reparsing it works
                            // whether the server sends a JSON array or a string holding one.
                            JSONArray jsonArray = new JSONArray(json.getString("result"));

                            for (int i = 0; i < jsonArray.length(); i++) {

                                FeedbackInfo feedback = new FeedbackInfo();
                                feedback.parseJson(jsonArray.getString(i));
                                if (feedback != null) {
                                    infos.add(feedback);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(infos, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }

    /**
     * Same shape as loadFeedbackInfos, filling NamedEntity objects through fillFromJson from each
     * element of "result". The list is null when the key is missing, and the raw content goes
     * along with both success and error.
     */
    public static void loadNamedEntities(Context c, final ResultCallback<List<NamedEntity>> callback) {

        EmptyRequest2 request = new EmptyRequest2(c);

        request.send(true);

        request.setListener(new BaseRequest.ProtocolListener()
        {
            @Override
            public void onProtocolResult(int resultCode, ResponseParser parser, String extra) {

                if (parser.error == 0) {

                    List<NamedEntity> entitys = null;

                    try {

                        JSONObject json = new JSONObject(parser.content);

                        if (json.has("result")) {

                            entitys = new ArrayList<>();

                            // The value is read as text and reparsed, so "result" may be a JSON
                            // array or a string holding one.
                            JSONArray jsonArray = new JSONArray(json.getString("result"));

                            for (int i = 0; i < jsonArray.length(); i++) {

                                NamedEntity entity = new NamedEntity();
                                entity.fillFromJson(jsonArray.getString(i));
                                if (entity != null) {
                                    entitys.add(entity);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    callback.onSuccess(entitys, parser.content);

                } else {

                    callback.onError(parser.error, extra, parser.content);
                }
            }
        });
    }
}
