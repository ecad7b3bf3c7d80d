package net.zenvotro.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static net.zenvotro.stubserver.CrmData.array;
import static net.zenvotro.stubserver.CrmData.obj;
import static net.zenvotro.stubserver.CrmData.put;

/**
 * One answer per protocol type the app sends, computed from the request and CrmData.
 */
public class CrmHandlers {

    /** Error codes of the stand-in; 0 is success. */
    public static final int ERR_NO_USER = 102101;
    public static final int ERR_PASSWORD = 102102;
    public static final int ERR_USER_EXISTS = 102103;
    public static final int ERR_SMS_CODE = 102104;
    public static final int ERR_NOT_LOGGED_IN = 102105;
    public static final int ERR_NOT_FOUND = 102106;
    public static final int ERR_PARAMS = 102107;
    public static final int ERR_POINTS = 102108;
    public static final int ERR_UNKNOWN_TYPE = 102199;

    /** Error code and content of one answer. */
    public static class Answer {
        public final int error;
        public final String content;

        Answer(int error, String content) {
            this.error = error;
            this.content = content;
        }
    }

    private final CrmData data;
    private final StubServer server;

    CrmHandlers(CrmData data, StubServer server) {
        this.data = data;
        this.server = server;
    }

    private static Answer ok(JSONObject content) {
        return new Answer(0, content.toString());
    }

    private static Answer fail(int error, String message) {
        return new Answer(error, obj("errormsg", message, "error", error).toString());
    }

    /** The logged-in user: by the token sent as key, else by an id or name in the body. */
    private CrmData.User user(StubServer.Request r) {
        CrmData.User user = data.sessionUser(r.key);
        if (user == null) {
            for (String name : new String[] {"userid", "userId", "userID", "customerId", "customer_id", "custId",
                    "customerid", "custid", "customer", "user", "usr", "mobile", "userMobile"}) {
                user = data.findUser(r.param(name));
                if (user != null) {
                    break;
                }
            }
        }
        return user;
    }

    private static String first(StubServer.Request r, String... names) {
        for (String name : names) {
            String value = r.param(name);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /** A page of a list, under listKey, with the total count. */
    private static JSONObject page(StubServer.Request r, List<JSONObject> records, String listKey) {
        int page = toInt(first(r, "page", "pageNo", "curpage", "currentPageNo", "pageno"), 1);
        int size = toInt(first(r, "pagesize", "pageSize", "page_size"), 20);
        page = Math.max(page, 1);
        int from = Math.min((page - 1) * size, records.size());
        int to = Math.min(from + size, records.size());
        return obj(listKey, array(records.subList(from, to)), "totalRecord", records.size(),
                "total", records.size(), "page", page, "pagesize", size);
    }

    private static int toInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Records whose field equals value, or all when value is empty. */
    private static List<JSONObject> filter(List<JSONObject> records, String field, String value) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject record : records) {
            if (value == null || value.length() == 0 || value.equals(record.optString(field))) {
                result.add(record);
            }
        }
        return result;
    }

    private static List<JSONObject> search(List<JSONObject> records, String keyword) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject record : records) {
            if (keyword == null || keyword.length() == 0 || record.toString().contains(keyword)) {
                result.add(record);
            }
        }
        return result;
    }

    private static JSONObject copyParams(StubServer.Request r, JSONObject target) {
        for (String name : names(r.json)) {
            put(target, name, r.json.opt(name));
        }
        return target;
    }

    private JSONObject customer(CrmData.User user) {
        JSONObject c = new JSONObject();
        copy(user.profile, c);
        put(c, "customerId", user.id);
        put(c, "userName", user.name);
        put(c, "totalPoints", user.points);
        put(c, "avilableScore", user.points);
        put(c, "allScore", user.points);
        put(c, "isBind", user.activated ? "1" : "0");
        return c;
    }

    private static void copy(JSONObject from, JSONObject to) {
        for (String name : names(from)) {
            put(to, name, from.opt(name));
        }
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<String>();
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        return names;
    }

    private Answer loginAnswer(CrmData.User user) {
        String token = data.openSession(user);
        JSONObject answer = obj("token", token, "timestamp", String.valueOf(System.currentTimeMillis()),
                "timeout", "2592000", "bind", user.activated ? "1" : "0",
                "customer", new JSONArray().put(customer(user)));
        if (user.profile.has("baid")) {
            put(answer, "baid", user.profile.optString("baid"));
            put(answer, "baname", user.profile.optString("nickName"));
        }
        return ok(answer);
    }

    private Answer addPoints(CrmData.User user, int points, String reason) {
        user.points += points;
        data.add("pointHistory", obj("userid", user.id, "point", points, "reason", reason,
                "time", String.valueOf(System.currentTimeMillis()), "total", user.points));
        return ok(obj("point", points, "totalPoints", user.points, "score", user.points, "reason", reason));
    }

    // ---- dispatch ----

    Answer handle(StubServer.Request r) {
        try {
            Answer answer = dispatch(r);
            return answer != null ? answer : fail(ERR_UNKNOWN_TYPE, "unknown type " + r.type);
        } catch (Exception e) {
            StubServer.log("type " + r.type + " failed: " + e);
            return fail(ERR_PARAMS, String.valueOf(e.getMessage()));
        }
    }

    private Answer dispatch(StubServer.Request r) throws Exception {
        CrmData.User user;
        switch (r.type) {
            // ---- start-up ----
            case -1:
                return navi();
            case 302:
                return actionConfig();
            case 301:
                return ok(obj("type", "301", "ver", "1.0.0", "url", "", "info", "You have the newest version",
                        "force", "0", "forcever", "", "packagename", "net.zenvotro.wincrm", "dltype", "0"));
            case 388:
                return ok(obj("type", "388", "ver", String.valueOf(data.dataVersion), "platform", "android",
                        "category", r.json.optString("category", "resource"), "items", naviItems()));
            case 398:
                return downloads(r);
            case 392:
            case 129:
                return ok(obj("type", "392", "appkey", server.getAppKey(), "appsecret", "stub-secret",
                        "url", server.getBaseUrl() + "/share", "content", "Shared from the CRM app"));
            case 362:
            case 381:
            case 393:
            case 198: {
                JSONObject node = treeNode(first(r, "treecode"), true);
                return node == null ? fail(ERR_NOT_FOUND, "no such tree code") : ok(node);
            }
            case 197: {
                String parent = r.param("treecode");
                if (treeRecord(parent) == null) {
                    return fail(ERR_NOT_FOUND, "no such tree code");
                }
                String code = data.newId("node");
                data.add("tree", obj("treecode", code, "ptreecode", treeRecord(parent).optString("treecode"),
                        "fc", "FC_4210", "fv", "FV_1003", "name", r.json.optString("title"), "version", "1"));
                data.dataVersion++;
                return ok(treeNode(code, true));
            }

            // ---- sign-in and account ----
            case 101:
            case 102:
            case 133:
            case 149: {
                String name = first(r, "user", "mobile", "userMobile");
                String password = first(r, "pwd", "password", "pwc");
                if ("2".equals(r.param("logintype"))) {
                    user = data.findUser(name);
                    if (user == null) {
                        user = data.addUser(name, password, null);
                    }
                    return loginAnswer(user);
                }
                user = data.findUser(name);
                if (user == null) {
                    if ("anonymous".equals(name)) {
                        user = data.addUser(name, password, obj("nickName", "anonymous"));
                        return loginAnswer(user);
                    }
                    return fail(ERR_NO_USER, "no such user");
                }
                if (!user.password.equals(password)) {
                    return fail(ERR_PASSWORD, "wrong password");
                }
                return loginAnswer(user);
            }
            case 103:
            case 122:
            case 752:
            case 158: {
                String mobile = first(r, "userMobile", "mobile", "customer");
                if (mobile == null) {
                    return fail(ERR_PARAMS, "mobile missing");
                }
                if (data.findUser(mobile) != null) {
                    return fail(ERR_USER_EXISTS, "user exists");
                }
                String code = first(r, "smsCode");
                if (code != null && !data.checkSmsCode(mobile, code)) {
                    return fail(ERR_SMS_CODE, "wrong sms code");
                }
                JSONObject profile = obj("nickName", r.json.optString("nickname", mobile),
                        "email", r.json.optString("userEmail"), "cityId", r.json.optString("cityId"),
                        "inviter", r.json.optString("invitecode", r.json.optString("inviter")));
                user = data.addUser(mobile, first(r, "pwd", "p"), profile);
                user.activated = false;
                JSONObject answer = new JSONObject(loginAnswer(user).content);
                put(answer, "customerId", user.id);
                return ok(answer);
            }
            case 105:
            case 110:
            case 113:
            case 744: {
                String mobile = first(r, "mobile", "name", "customer");
                if (mobile == null) {
                    return fail(ERR_PARAMS, "mobile missing");
                }
                if (r.type == 110 && data.findUser(mobile) != null) {
                    return fail(ERR_USER_EXISTS, "mobile already registered");
                }
                String code = data.newSmsCode(mobile);
                StubServer.log("sms code for " + mobile + ": " + code);
                return ok(obj("mobile", mobile, "smsCode", code, "sent", "1"));
            }
            case 177: {
                String name = first(r, "user");
                user = data.findUser(name);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                if (!data.checkSmsCode(user.name, r.param("code"))) {
                    return fail(ERR_SMS_CODE, "wrong code");
                }
                user.activated = true;
                return ok(customer(user));
            }
            case 376: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                String code = r.param("acvtCode");
                if (code == null || !(data.checkSmsCode(user.name, code) || code.equals(user.id))) {
                    return fail(ERR_SMS_CODE, "wrong activation code");
                }
                user.activated = true;
                return addPoints(user, 50, "activation");
            }
            case 104:
            case 111: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                return user.password.equals(r.param("pwd")) ? ok(customer(user))
                        : fail(ERR_PASSWORD, "wrong password");
            }
            case 107:
            case 173: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                if (!user.password.equals(r.param("pwd"))) {
                    return fail(ERR_PASSWORD, "wrong password");
                }
                user.password = first(r, "newPwd", "npwd");
                return ok(obj("customerId", user.id, "changed", "1"));
            }
            case 115: {
                user = data.findUser(r.param("mobile"));
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                if (!data.checkSmsCode(user.name, r.param("smsCode"))) {
                    return fail(ERR_SMS_CODE, "wrong sms code");
                }
                user.password = r.param("newPwd");
                return ok(obj("customerId", user.id, "reset", "1"));
            }
            case 341: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                if (!data.checkSmsCode(r.param("tel"), r.param("verifycode"))) {
                    return fail(ERR_SMS_CODE, "wrong code");
                }
                put(user.profile, "mobile", r.param("tel"));
                return ok(customer(user));
            }

            // ---- member profile ----
            case 120:
            case 412: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                for (String name : names(r.json)) {
                    if (!"pwd".equals(name) && !"customerId".equals(name)) {
                        put(user.profile, name, r.json.opt(name));
                    }
                }
                return ok(obj("customer", new JSONArray().put(customer(user))));
            }
            case 126:
            case 136:
            case 181:
            case 182:
            case 186:
            case 888:
            case 891:
            case 726:
            case 743:
            case 766: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONObject answer = customer(user);
                put(answer, "customer", new JSONArray().put(customer(user)));
                return ok(answer);
            }
            case 137:
            case 141: {
                user = data.findUser(r.param("customer_id"));
                if (user == null) {
                    return fail(ERR_NO_USER, "no such customer");
                }
                put(user.profile, "remark", r.json.optString("remark"));
                if (r.json.has("tags")) {
                    put(user.profile, "tag", r.json.optString("tags"));
                }
                return ok(customer(user));
            }
            case 134:
            case 135:
            case 140:
            case 423: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                copyParams(r, user.profile);
                return ok(customer(user));
            }
            case 138:
            case 139: {
                List<JSONObject> customers = new ArrayList<JSONObject>();
                CrmData.User one = data.findUser(r.param("customer_id"));
                for (String name : new String[] {"13800000000", "13900000000"}) {
                    CrmData.User u = data.findUser(name);
                    if (one == null || one == u) {
                        customers.add(customer(u));
                    }
                }
                return ok(page(r, customers, "customers"));
            }
            case 887:
            case 753: {
                user = user(r);
                String code = first(r, "qrCode");
                if (code != null) {
                    JSONObject product = data.find("products", "barcode", code);
                    if (product == null) {
                        return fail(ERR_NOT_FOUND, "unknown code");
                    }
                    return ok(product);
                }
                return ok(obj("qrcode", "crm://member/" + (user == null ? r.param("mobile") : user.id)));
            }

            // ---- points, sign-ins and scans ----
            case 429: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONArray items = r.json.optJSONArray("items");
                int count = items == null ? 0 : items.length();
                for (int i = 0; i < count; i++) {
                    addPoints(user, items.optJSONObject(i) == null ? 1
                            : items.optJSONObject(i).optInt("point", 1), "sync");
                }
                return ok(obj("SYNC_COUNT", count, "totalPoints", user.points));
            }
            case 476: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
                for (JSONObject sign : filter(data.list("signins"), "userid", user.id)) {
                    if (day.equals(sign.optString("day"))) {
                        return fail(ERR_PARAMS, "already signed in today");
                    }
                }
                data.add("signins", obj("userid", user.id, "day", day, "stationId", r.json.optString("stationId")));
                return addPoints(user, 5, "daily sign-in");
            }
            case 358:
            case 439: {
                String barcode = r.param("barcode");
                JSONObject product = data.find("products", "barcode", barcode);
                if (product == null) {
                    return fail(ERR_NOT_FOUND, "unknown barcode");
                }
                user = user(r);
                JSONObject answer = obj("resname", product.optString("prodName"), "prodcode", product.optString("prodCode"),
                        "price", product.optString("price"), "resdesc", product.optString("desc"),
                        "category", product.optString("catCode"), "serial", barcode, "items", new JSONArray().put(product));
                if (user != null) {
                    data.add("scans", obj("userid", user.id, "barcode", barcode, "time", String.valueOf(System.currentTimeMillis())));
                    Answer points = addPoints(user, product.optInt("point", 1), "scan " + barcode);
                    put(answer, "point", new JSONObject(points.content).optInt("point"));
                    put(answer, "totalPoints", user.points);
                }
                return ok(answer);
            }
            case 339: {
                user = user(r);
                List<JSONObject> records = user == null ? data.list("scans") : filter(data.list("scans"), "userid", user.id);
                return ok(obj("records", array(records), "score", user == null ? 0 : user.points, "number", records.size()));
            }
            case 485: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONObject award = data.find("awards", "awardid", r.param("awardid"));
                int cost = award != null ? award.optInt("point") : toInt(r.param("applypoint"), 0);
                if (cost > user.points) {
                    return fail(ERR_POINTS, "not enough points");
                }
                addPoints(user, -cost, "award " + r.param("awardid"));
                JSONObject apply = data.add("awardApplies", obj("detailid", data.newId("AD"), "userid", user.id,
                        "awardid", r.param("awardid"), "point", cost, "mobile", r.json.optString("mobile")));
                return ok(put(apply, "totalPoints", user.points));
            }
            case 487: {
                JSONObject detail = data.find("awardApplies", "detailid", r.param("detailid"));
                return ok(detail != null ? detail : page(r, data.list("awards"), "items"));
            }
            case 481: {
                user = user(r);
                if (user != null && r.json.has("point")) {
                    addPoints(user, toInt(r.param("point"), 0), "challenge");
                }
                return ok(data.add("challenges", copyParams(r, obj("recordId", data.newId("CH")))));
            }

            // ---- mall ----
            case 701:
            case 331:
            case 717: {
                List<JSONObject> products = filter(data.list("products"), "catCode", first(r, "catCode"));
                JSONObject answer = page(r, search(products, first(r, "keyword", "search")), "products");
                if (r.type == 701) {
                    // the mall's list (ProductListResponse): "productList" of Product, "category" of Category2
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < answer.getJSONArray("products").length(); i++) {
                        list.put(mallProduct(answer.getJSONArray("products").getJSONObject(i)));
                    }
                    JSONArray cats = new JSONArray();
                    for (JSONObject cat : data.list("categories")) {
                        cats.put(obj("name", cat.optString("catName"), "sysNo", cat.optString("catCode")));
                    }
                    put(answer, "productList", list);
                    put(answer, "category", cats);
                    put(answer, "totalrecords", products.size());
                }
                return ok(answer);
            }
            case 702:
            case 755:
            case 707:
            case 332:
                return ok(page(r, data.list("categories"), "categories"));
            case 703:
            case 725: {
                JSONObject product = data.find("products", "prodCode", first(r, "prodCode", "productno"));
                return product == null ? fail(ERR_NOT_FOUND, "no such product") : ok(product);
            }
            case 704:
            case 106:
                return cart(r);
            case 733:
            case 734: {
                double total = 0;
                for (JSONObject item : cartOf(user(r))) {
                    total += item.optDouble("price", 0) * item.optInt("prodNum", 1);
                }
                JSONObject coupon = data.find("coupons", "couponCode", first(r, "couponCode", "couponNo"));
                double discount = coupon == null ? 0 : coupon.optDouble("amount", 0);
                return ok(obj("total", total, "shipPrice", total >= 99 ? 0 : 10, "discount", discount,
                        "pay", Math.max(0, total - discount) + (total >= 99 ? 0 : 10)));
            }
            case 709:
                return submitOrder(r);
            case 731: {
                user = user(r);
                List<JSONObject> orders = user == null ? new ArrayList<JSONObject>() : filter(data.list("orders"), "userid", user.id);
                orders = filter(orders, "status", r.param("status"));
                if (r.param("orderid") != null && r.param("orderid").length() > 0) {
                    orders = filter(orders, "orderNo", r.param("orderid"));
                }
                return ok(page(r, orders, "orders"));
            }
            case 736: {
                JSONObject order = data.find("orders", "orderNo", r.param("orderno"));
                if (order == null) {
                    return fail(ERR_NOT_FOUND, "no such order");
                }
                return ok(obj("tn", "TN" + order.optString("orderNo"), "orderno", order.optString("orderNo"), "paid", "0"));
            }
            case 109:
            case 152:
                return address(r);
            case 108: {
                user = user(r);
                return ok(data.add("invoices", copyParams(r, obj("invoiceSysNo", data.newId("I"),
                        "userid", user == null ? "" : user.id))));
            }
            case 720:
                return ok(page(r, data.list("dealers"), "pois"));
            case 723: {
                String code = r.param("sysCode");
                if ("1".equals(r.param("opType")) && r.json.has("star")) {
                    user = user(r);
                    data.add("comments", obj("sysCode", code, "star", r.param("star"), "custId", user == null ? "" : user.id,
                            "content", r.json.optString("content")));
                }
                return ok(page(r, filter(data.list("comments"), "sysCode", code), "comments"));
            }
            case 745:
            case 748:
            case 751:
            case 727: {
                user = user(r);
                List<JSONObject> coupons = new ArrayList<JSONObject>(data.list("coupons"));
                return ok(page(r, coupons, "coupons"));
            }

            // ---- coupons, promotions, dealers ----
            case 356: {
                user = user(r);
                JSONObject coupon = data.find("coupons", "couponid", r.param("couponid"));
                if (coupon == null) {
                    return ok(page(r, data.list("coupons"), "coupons"));
                }
                if ("1".equals(r.param("type")) && user != null) {
                    data.add("userCoupons", obj("userid", user.id, "couponid", coupon.optString("couponid")));
                    put(coupon, "status", "1");
                }
                return ok(coupon);
            }
            case 369:
            case 359:
            case 885:
                return ok(obj("activitiesList", array(data.list("activities")), "total", data.list("activities").size()));
            case 886:
            case 890: {
                JSONObject activity = data.find("activities", "activitiesid", first(r, "actId", "actid"));
                return activity == null ? fail(ERR_NOT_FOUND, "no such activity") : ok(obj("activity", activity));
            }
            case 456: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONObject activity = data.find("activities", "activitiesid", r.param("activitiesid"));
                if (activity == null) {
                    return fail(ERR_NOT_FOUND, "no such activity");
                }
                data.add("joins", obj("userid", user.id, "activitiesid", r.param("activitiesid"), "dealerid", r.json.optString("dealerid")));
                return ok(obj("joinalertmessage", "Joined " + activity.optString("activitiesname")));
            }
            case 361:
                return ok(data.add("feedbacks", copyParams(r, obj("id", data.newId("FB")))));
            case 281: {
                List<JSONObject> dealers = filter(data.list("dealers"), "province", first(r, "province"));
                return ok(page(r, search(dealers, first(r, "dealername")), "dealers"));
            }

            // ---- articles, news, content ----
            case 187:
                return ok(page(r, filter(data.list("articles"), "article_type", first(r, "article_type")), "articles"));
            case 188: {
                JSONObject article = data.find("articles", "articleid", r.param("articleid"));
                return article == null ? fail(ERR_NOT_FOUND, "no such article") : ok(article);
            }
            case 370:
            case 383:
            case 326:
                return ok(page(r, search(data.list("news"), first(r, "keyword")), "messages"));
            case 387:
                return ok(page(r, filter(data.list("votes"), "targetid", r.param("contentId")), "vote"));
            case 191:
                return ok(page(r, filter(data.list("votes"), "targetid", r.param("targetid")), "vote"));
            case 426:
            case 436: {
                user = user(r);
                String target = first(r, "targetid", "contentId");
                data.add("votes", obj("targetid", target, "userid", user == null ? "" : user.id,
                        "votetype", first(r, "votetype", "vote"), "comment", r.json.optString("comment", r.json.optString("content"))));
                JSONObject article = data.find("articles", "articleid", target);
                if (article != null) {
                    put(article, "praise", article.optInt("praise") + 1);
                }
                return ok(obj("targetid", target, "count", filter(data.list("votes"), "targetid", target).size()));
            }
            case 142: {
                if ("1".equals(r.param("operation")) || r.json.has("content")) {
                    data.add("comments", copyParams(r, obj("id", data.newId("CM"))));
                }
                return ok(page(r, filter(data.list("comments"), "customer_id", r.param("customer_id")), "comments"));
            }
            case 425:
                return ok(data.add("shares", copyParams(r, obj("id", data.newId("SH")))));
            case 424:
            case 442:
            case 447:
            case 441: {
                user = user(r);
                JSONObject record = copyParams(r, obj("id", data.newId("UP"), "userid", user == null ? "" : user.id,
                        "fileSize", r.file == null ? 0 : r.file.length));
                record.remove("uploadFile");
                data.add("ugc", record);
                return ok(obj("id", record.optString("id")));
            }
            case 428:
                return ok(page(r, filter(data.list("ugc"), "type", first(r, "type")), "records"));
            case 192:
            case 193:
            case 194:
            case 195:
                return ok(page(r, filter(data.list("votes"), "targetid", first(r, "targetid")), "items"));

            // ---- questions and answers ----
            case 379:
                return qa(r);

            // ---- schedules, reservations, vaccines ----
            case 145:
            case 448:
                return schedule(r);
            case 143:
            case 380: {
                if (r.json.has("reservation_id") && r.json.has("code")) {
                    JSONObject reservation = data.find("reservations", "reservation_id", r.param("reservation_id"));
                    if (reservation == null) {
                        reservation = data.add("reservations", obj("reservation_id", r.param("reservation_id")));
                    }
                    put(reservation, "status", r.param("code"));
                }
                return ok(page(r, data.list("reservations"), "reservations"));
            }
            case 889:
                return ok(obj("vaccines", array(data.list("vaccines")), "qdate", r.json.optString("qdate")));

            // ---- tasks ----
            case 333:
                return ok(page(r, data.list("tasks"), "tasks"));
            case 343: {
                JSONObject task = data.find("tasks", "taskid", r.param("taskid"));
                return task == null ? fail(ERR_NOT_FOUND, "no such task") : ok(task);
            }
            case 335:
            case 344: {
                JSONObject task = data.find("tasks", "taskid", r.param("taskid"));
                if (task == null) {
                    return fail(ERR_NOT_FOUND, "no such task");
                }
                put(task, "status", r.json.optString("status", "1"));
                user = user(r);
                if (user != null && "1".equals(task.optString("status"))) {
                    addPoints(user, task.optInt("point"), "task " + task.optString("taskid"));
                }
                return ok(task);
            }

            // ---- cities and location ----
            case 396: {
                // the hot cities with their provinces, or every region
                List<JSONObject> regions = data.list("cities");
                if ("1".equals(r.param("isHot"))) {
                    List<JSONObject> hot = new ArrayList<JSONObject>();
                    for (JSONObject city : filter(regions, "isHot", "1")) {
                        JSONObject province = data.find("cities", "id", city.optString("p"));
                        if (province != null && !hot.contains(province)) {
                            hot.add(province);
                        }
                        hot.add(city);
                    }
                    regions = hot;
                }
                return ok(obj("cities", array(regions)));
            }
            case 319:
            case 397: {
                JSONObject city = data.find("cities", "id", r.param("cityId"));
                return ok(city != null ? city : data.list("cities").get(0));
            }

            // ---- other member actions ----
            case 338:
                return ok(obj("friends", array(filter(data.list("invites"), "inviter", user(r) == null ? null : user(r).id))));
            case 399:
                if ("CRM_ERROR_CODE".equals(r.param("datasrc"))) {
                    return errorCodes();
                }
                return ok(page(r, data.list(r.json.optString("datasrc", "tree")), "list"));
            case 360:
            case 438:
            case 385:
                return ok(obj("operate", r.json.optString("operate"), "time", String.valueOf(System.currentTimeMillis()),
                        "items", naviItems()));

            // ---- downloads, documents, seckill ----
            case 390:
                return ok(obj("files", array(data.list("downloads"))));
            case 394:
            case 430: {
                if (r.type == 430) {
                    JSONObject result = data.add("docResults", copyParams(r, obj("id", data.newId("DR"))));
                    return ok(result);
                }
                return ok(obj("templates", array(data.list("docResults"))));
            }
            case 651:
                return ok(obj("areas", array(data.list("cities"))));
            case 652:
            case 653:
                return ok(obj("films", array(data.list("films")), "servertime", String.valueOf(System.currentTimeMillis())));
            case 654: {
                JSONObject film = data.find("films", "id", r.param("id"));
                if (film == null || film.optInt("stock") <= 0) {
                    return fail(ERR_NOT_FOUND, "sold out");
                }
                put(film, "stock", film.optInt("stock") - 1);
                return ok(obj("orderNo", data.newId("SK"), "servertime", String.valueOf(System.currentTimeMillis())));
            }

            // ---- start screen adverts (ScreenInfoRequest): the stand-in has none to show ----
            case 330:
                return ok(obj("advert", new JSONArray()));

            // ---- statistics, logs, device ----
            case 432:
            case 433:
            case 444:
            case 446:
            case 205:
            case 159:
            case 307: {
                JSONObject record = copyParams(r, obj("type", r.type, "fileSize", r.file == null ? 0 : r.file.length));
                data.add("stats", record);
                return ok(obj("received", data.list("stats").size()));
            }
            default:
                return null;
        }
    }

    /** The tree record of a code; any "root_<group>" code (or none) is the root. */
    private JSONObject treeRecord(String code) {
        JSONObject record = data.find("tree", "treecode", code);
        if (record == null && (code == null || code.length() == 0 || code.startsWith("root"))) {
            record = data.find("tree", "treecode", "root");
        }
        return record;
    }

    /** A node as the resource tree reads it (TreeItem, ResourceTreeNode), with its children. */
    private JSONObject treeNode(String code, boolean withChildren) {
        JSONObject record = treeRecord(code);
        if (record == null) {
            return null;
        }
        String treecode = "root".equals(record.optString("treecode")) && code != null && code.length() > 0
                ? code : record.optString("treecode");
        String name = record.optString("name");
        JSONObject node = obj("treecode", treecode, "ptreecode", record.optString("ptreecode"),
                "fc", record.optString("fc"), "fv", record.optString("fv"), "tver", record.optString("version"),
                "title", obj("name", name, "type", 0, "treecode", treecode,
                        "left", obj("items", new JSONArray()), "right", obj("items", new JSONArray())),
                "action", obj("name", name, "type", "normal", "url", "", "normal", "", "press", "",
                        "exetype", "notype", "eventparam", "", "package", ""));
        // the resource columns (ResourceNode): "T" marks a leaf, the name and texts of the entry
        boolean leaf = filter(data.list("tree"), "ptreecode", record.optString("treecode")).isEmpty();
        put(node, "isleaf", leaf ? "T" : "F");
        put(node, "resname", name);
        put(node, "resdesc", record.optString("desc"));
        put(node, "resurl", record.optString("image"));
        put(node, "ressuburl", "");
        put(node, "showurl", "");
        put(node, "updated", record.optString("version"));
        if (withChildren) {
            JSONArray items = new JSONArray();
            JSONArray codes = new JSONArray();
            for (JSONObject child : filter(data.list("tree"), "ptreecode", record.optString("treecode"))) {
                JSONObject childNode = treeNode(child.optString("treecode"), false);
                put(childNode, "ptreecode", treecode);
                items.put(childNode);
                codes.put(child.optString("treecode"));
            }
            put(node, "items", items);
            put(node, "childtreecodelist", codes);
            put(node, "respage", "1");
            put(node, "totalpage", "1");
            put(node, "quantity", items.length());
        }
        return node;
    }

    /** The texts of the stand-in's error codes (data source CRM_ERROR_CODE). */
    private Answer errorCodes() {
        Object[][] codes = {{ERR_NO_USER, "No such user"}, {ERR_PASSWORD, "Wrong password"},
                {ERR_USER_EXISTS, "The user already exists"}, {ERR_SMS_CODE, "Wrong verification code"},
                {ERR_NOT_LOGGED_IN, "Please log in first"}, {ERR_NOT_FOUND, "Not found"},
                {ERR_PARAMS, "Invalid request"}, {ERR_POINTS, "Not enough points"},
                {ERR_UNKNOWN_TYPE, "Not supported"}};
        JSONArray list = new JSONArray();
        for (Object[] code : codes) {
            list.put(obj("errorcode", code[0], "errordesc", code[1]));
        }
        return ok(obj("datasrc", "CRM_ERROR_CODE", "updated", "1", "list", list));
    }

    private Answer navi() {
        String base = server.getBaseUrl();
        JSONObject navi = obj("_id", "crm-stub", "url", base + "/crm", "platform", "android", "ver", "1.0.0",
                "login", base + "/crm", "message", base + "/crm", "query", base + "/crm", "upload", base + "/crm",
                "longtimeout", "2592000", "shorttimeout", "3600", "sync", "3600", "logintype", "1",
                "smsr", "10690000", "nsmsr", "10690001", "dver", String.valueOf(data.dataVersion),
                "items", naviItems());
        return ok(navi);
    }

    /** The navigation's entries (ItemInfo): the main tabs. */
    private JSONArray naviItems() {
        JSONArray items = new JSONArray();
        for (JSONObject tab : filter(data.list("tree"), "ptreecode", "root")) {
            items.put(obj("id", tab.optString("treecode"), "version", tab.optString("version"), "url", "",
                    "info", tab.optString("name"), "thumb", ""));
        }
        return items;
    }

    private Answer actionConfig() {
        JSONObject config = obj("type", "302", "ver", String.valueOf(data.dataVersion),
                "ws", "ws://127.0.0.1:" + server.getPort() + "/push",
                "get", new JSONArray()
                        .put(obj("actionid", "0", "delay", 1, "extras", "", "filter", "", "isperiod", 1, "pagetype", "-1", "period", 1, "tag", "all", "type", "301"))
                        .put(obj("actionid", "0", "delay", 0, "extras", obj("category", "upgrade|resource"), "filter", "", "isperiod", 1, "pagetype", "-1", "period", 0, "tag", "all", "type", "398")),
                "action", new JSONArray(),
                "post", new JSONArray()
                        .put(obj("actionid", "0", "delay", 120, "extras", obj("amount", "-1", "dice", "100", "netenv", "1"), "filter", "", "isperiod", 1, "pagetype", "", "period", 0, "tag", "all", "type", "433")));
        return ok(config);
    }

    private Answer downloads(StubServer.Request r) throws Exception {
        String category = r.json.optString("category", "resource");
        int version = toInt(r.param("version"), 0);
        List<JSONObject> newer = new ArrayList<JSONObject>();
        for (JSONObject item : data.list("downloads")) {
            if (category.contains(item.optString("category")) && item.optInt("version") > version) {
                JSONObject copy = new JSONObject(item.toString());
                put(copy, "url", server.getBaseUrl() + "/box" + item.optString("url"));
                newer.add(copy);
            }
        }
        return ok(obj("type", "398", "category", category, "download", array(newer),
                "totalRecord", newer.size(), "truncate", "0"));
    }

    /** A product as the mall's Product reads it. */
    private static JSONObject mallProduct(JSONObject p) throws Exception {
        JSONObject product = new JSONObject(p.toString());
        put(product, "name", p.optString("prodName"));
        put(product, "memberPrice", p.optString("price"));
        put(product, "sysNo", p.optString("prodId"));
        put(product, "quantity", String.valueOf(p.optInt("stock")));
        return product;
    }

    private List<JSONObject> cartOf(CrmData.User user) {
        return user == null ? new ArrayList<JSONObject>() : filter(data.list("cart"), "userid", user.id);
    }

    private Answer cart(StubServer.Request r) {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        String op = r.json.optString("opType", "0");
        String code = first(r, "prodCode", "prodId");
        if (code != null && ("1".equals(op) || "add".equals(op))) {
            JSONObject product = data.find("products", "prodCode", code);
            if (product == null) {
                product = data.find("products", "prodId", code);
            }
            if (product == null) {
                return fail(ERR_NOT_FOUND, "no such product");
            }
            JSONObject line = null;
            for (JSONObject item : cartOf(user)) {
                if (product.optString("prodCode").equals(item.optString("prodCode"))) {
                    line = item;
                }
            }
            int count = toInt(r.param("prodNum"), 1);
            if (line == null) {
                line = data.add("cart", obj("carId", data.newId("CART"), "userid", user.id,
                        "prodCode", product.optString("prodCode"), "prodName", product.optString("prodName"),
                        "price", product.optString("price"), "prodNum", count));
            } else {
                put(line, "prodNum", line.optInt("prodNum") + count);
            }
        } else if ("2".equals(op) || "delete".equals(op)) {
            data.remove("cart", "carId", r.param("carId"));
        } else if ("3".equals(op) || "update".equals(op)) {
            JSONObject line = data.find("cart", "carId", r.param("carId"));
            if (line != null) {
                put(line, "prodNum", toInt(r.param("prodNum"), 1));
            }
        }
        List<JSONObject> lines = cartOf(user);
        int count = 0;
        for (JSONObject line : lines) {
            count += line.optInt("prodNum");
        }
        return ok(obj("carList", array(lines), "count", count));
    }

    private Answer submitOrder(StubServer.Request r) {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        List<JSONObject> lines = cartOf(user);
        if (lines.isEmpty()) {
            return fail(ERR_PARAMS, "cart is empty");
        }
        double total = 0;
        JSONArray products = new JSONArray();
        for (JSONObject line : lines) {
            total += line.optDouble("price", 0) * line.optInt("prodNum", 1);
            products.put(line);
        }
        JSONObject order = data.add("orders", obj("orderNo", data.newId("O"), "userid", user.id,
                "status", "0", "total", total, "products", products, "addressId", r.json.optString("addressId"),
                "note", r.json.optString("note"), "time", String.valueOf(System.currentTimeMillis())));
        for (JSONObject line : lines) {
            data.list("cart").remove(line);
        }
        addPoints(user, (int) total, "order " + order.optString("orderNo"));
        return ok(order);
    }

    private Answer address(StubServer.Request r) {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        String op = r.json.optString("opType", "0");
        String id = first(r, "addressId", "shipSysNo");
        if ("1".equals(op)) {
            data.add("addresses", obj("addressId", data.newId("A"), "userid", user.id, "name", r.json.optString("name"),
                    "mobile", r.json.optString("mobile"), "phone", r.json.optString("phone"), "areaSysNo", r.json.optString("areaSysNo"),
                    "address", r.json.optString("address"), "zipCode", r.json.optString("zipCode"), "isDefault", "0"));
        } else if ("2".equals(op)) {
            JSONObject address = data.find("addresses", "addressId", id);
            if (address == null) {
                return fail(ERR_NOT_FOUND, "no such address");
            }
            for (String name : new String[] {"name", "mobile", "phone", "areaSysNo", "address", "zipCode"}) {
                if (r.json.has(name)) {
                    put(address, name, r.json.opt(name));
                }
            }
        } else if ("3".equals(op)) {
            data.remove("addresses", "addressId", id);
        }
        return ok(obj("addresses", array(filter(data.list("addresses"), "userid", user.id))));
    }

    private Answer qa(StubServer.Request r) {
        String op = r.json.optString("opCode", "1");
        CrmData.User user = user(r);
        if ("2".equals(op)) {
            if (user == null) {
                return fail(ERR_NOT_LOGGED_IN, "login first");
            }
            return ok(data.add("questions", obj("itemId", data.newId("Q"), "title", r.json.optString("keyWord"),
                    "content", r.json.optString("keyWord"), "userId", user.id, "hot", 0, "answers", new JSONArray())));
        }
        if ("3".equals(op)) {
            JSONObject question = data.find("questions", "itemId", r.param("itemId"));
            return question == null ? fail(ERR_NOT_FOUND, "no such question") : ok(question);
        }
        if ("4".equals(op)) {
            return ok(page(r, user == null ? new ArrayList<JSONObject>() : filter(data.list("questions"), "userId", user.id), "items"));
        }
        if ("5".equals(op)) {
            return ok(page(r, search(data.list("questions"), r.param("keyWord")), "items"));
        }
        return ok(page(r, data.list("questions"), "items"));
    }

    private Answer schedule(StubServer.Request r) {
        String op = first(r, "operation", "type");
        String baid = r.json.optString("baid");
        if ("add".equals(op) || "1".equals(op)) {
            return ok(data.add("schedules", copyParams(r, obj("scheduleID", data.newId("S")))));
        }
        if ("modify".equals(op) || "2".equals(op)) {
            JSONObject schedule = data.find("schedules", "scheduleID", r.param("scheduleID"));
            if (schedule == null) {
                return fail(ERR_NOT_FOUND, "no such schedule");
            }
            return ok(copyParams(r, schedule));
        }
        if ("delete".equals(op) || "3".equals(op)) {
            String ids = first(r, "scheduleIDs", "scheduleID");
            int removed = 0;
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                removed += data.remove("schedules", "scheduleID", id.trim()) ? 1 : 0;
            }
            return ok(obj("removed", removed));
        }
        return ok(obj("schedules", array(filter(data.list("schedules"), "baid", baid))));
    }

    /** The Wi-Fi box: status, info, hotspot and content commands. */
    JSONObject handleBox(int type, JSONObject info) {
        JSONObject answer = obj("error", 0, "type", type, "boxid", "BOX-STUB", "ssid", "crm-box",
                "status", "1", "time", String.valueOf(System.currentTimeMillis()));
        if (info.has("deviceId")) {
            data.add("boxClients", obj("deviceId", info.optString("deviceId"), "type", type));
            put(answer, "clients", filter(data.list("boxClients"), "type", null).size());
        }
        put(answer, "content", array(data.list("downloads")));
        return answer;
    }
}
