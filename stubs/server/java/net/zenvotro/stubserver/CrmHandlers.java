/*
 * Answers each app request with an error code and JSON content, chosen by the request's type in
 * dispatch and built from, or written into, the records and users that CrmData keeps; handle wraps
 * dispatch, so an unmatched type gives ERR_UNKNOWN_TYPE and a thrown exception gives ERR_PARAMS
 * with its message.
 */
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
    /** A mobile the server does not know yet, to register (FC_AYS_Before_LoginActivity). */
    public static final int ERR_MOBILE_NEW = 149001;
    /** Another child of the member has that name (FC_AYS_AddChildActivity). */
    public static final int ERR_SAME_CHILD = 43801;
    public static final int ERR_PASSWORD = 102102;
    public static final int ERR_USER_EXISTS = 102103;
    public static final int ERR_SMS_CODE = 102104;
    public static final int ERR_NOT_LOGGED_IN = 102105;
    public static final int ERR_NOT_FOUND = 102106;
    public static final int ERR_PARAMS = 102107;
    public static final int ERR_POINTS = 102108;
    public static final int ERR_UNKNOWN_TYPE = 102199;
    /** The daily check-in's "already checked in today", which FC_DailySignInActivity knows. */
    public static final int ERR_CHECKED_IN = 126003;
    /** The same, as FC_CheckinPerDayActivity knows it. */
    public static final int ERR_CHECKED_IN_TODAY = 126001;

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

    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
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
        put(c, "pntbalance", user.points);
        put(c, "isBind", user.activated ? "1" : "0");
        // an activated member's card, the one kept or its number (AysUserGuide reads none as not activated)
        if (user.activated && user.profile.optString("cardNo").length() == 0) {
            put(c, "cardNo", user.name);
        }
        // the name the member signs in with (CustomerInfo's "usr", My QR code's name)
        put(c, "usr", user.name);
        // the member record carries the password as the app keeps it (MD5 hex), which the
        // app sends back with its user sync (104)
        put(c, "password", md5Hex(user.password));
        return c;
    }

    /**
     * A BA's customers (BaidUsernameRequest, 135 with a baid; CustomerList reads "customers" in
     * CustomerInfo2's names): the members its "baCustomers" records join to the BA.
     */
    private JSONObject baCustomers(String baid) {
        JSONArray customers = new JSONArray();
        for (JSONObject link : filter(data.list("baCustomers"), "baid", baid)) {
            CrmData.User member = data.findUser(link.optString("customer_id"));
            String birthday = member.profile.optString("birthday");
            JSONObject customer = obj("name", member.profile.optString("nickName"), "mobile", member.name,
                    "gender", member.profile.optString("gender"), "points", String.valueOf(member.points),
                    "birthday", birthday.length() == 8 ? birthday.substring(0, 4) + "-" + birthday.substring(4, 6)
                            + "-" + birthday.substring(6) : birthday);
            copy(link, customer);
            customers.put(customer);
        }
        return obj("count", customers.length(), "customers", customers);
    }

    /** MD5 as hex, as the app's BaseRequest.md5 writes it. */
    static String md5Hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : StubServer.md5(text == null ? "" : text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Whether a password the app sent is the user's one: sent as typed (login) or as the MD5 hex
     * that reset, registration, activation and modify password send, against the one kept as
     * either.
     */
    private static boolean passwordOf(CrmData.User user, String password) {
        return user.password != null && password != null && (user.password.equals(password)
                || user.password.equals(md5Hex(password)) || md5Hex(user.password).equals(password));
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

    /**
     * The status of one point sent with 429: 0 taken. A promotion code (its "actid" an activity's)
     * is taken once: 3 when taken before, 5 when it lacks the activity's code prefix ("sku").
     */
    private JSONObject pointStatus(CrmData.User user, JSONObject item) {
        String code = item.optString("itemid");
        JSONObject status = obj("actid", item.optString("actid"), "itemid", code, "userid", user.id, "status", 0);
        if (item.optString("actid").length() == 0) {
            return status;
        }
        JSONObject activity = data.find("activities", "activitiesid", item.optString("actid"));
        if (activity == null || !code.startsWith(activity.optString("sku"))) {
            return put(status, "status", 5);
        }
        if (data.find("promotionCodes", "code", code) != null) {
            return put(status, "status", 3);
        }
        data.add("promotionCodes", obj("code", code, "actid", item.optString("actid"), "userid", user.id,
                "day", today()));
        return put(status, "standard", activity.optString("activitiesname"));
    }

    /** Today's ("monthpointnum") and all ("validpointnum") of a member's promotion codes. */
    private static JSONObject codeCounts(List<JSONObject> codes) {
        String day = today();
        return obj("monthpointnum", filter(codes, "day", day).size(), "validpointnum", codes.size());
    }

    /** Days in a row up to today on which the user checked in. */
    private int signInStreak(CrmData.User user) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        List<String> days = new ArrayList<String>();
        for (JSONObject sign : filter(data.list("signins"), "userid", user.id)) {
            days.add(sign.optString("day"));
        }
        int times = 0;
        while (days.contains(format.format(new java.util.Date(System.currentTimeMillis() - times * 86400000L)))) {
            times++;
        }
        return times;
    }

    /**
     * Score management (888, FC_ScoreManagementActivity): usable and all-time points, a level per
     * 100 points earned, the share of members with fewer points and the rows of earned and used
     * points that open their history.
     */
    private Answer scoreInfo(CrmData.User user) {
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        int used = 0;
        for (JSONObject entry : filter(data.list("pointHistory"), "userid", user.id)) {
            used -= Math.min(entry.optInt("point"), 0);
        }
        int all = user.points + used;
        int fewer = 0;
        int members = 0;
        for (CrmData.User member : data.users()) {
            members++;
            fewer += member.points < user.points ? 1 : 0;
        }
        JSONArray rows = new JSONArray()
                .put(obj("type", "Earned", "score", String.valueOf(all), "stype", "1", "flag", "1"))
                .put(obj("type", "Used", "score", String.valueOf(used), "stype", "2", "flag", "1"));
        return ok(obj("useScore", String.valueOf(user.points), "allScore", String.valueOf(all),
                "level", String.valueOf(Math.min(all / 100, 9)), "ration", fewer * 100 / members + "%",
                "surScore", String.valueOf(100 - all % 100), "scoreList", rows));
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
            case 301: {
                // the newest release of each app (UpdateInfo "info"), its package served under /box/download
                JSONArray releases = new JSONArray();
                for (JSONObject release : data.list("releases")) {
                    releases.put(put(new JSONObject(release.toString()), "url", server.getBaseUrl() + "/box" + release.optString("url")));
                }
                return ok(obj("type", "301", "info", releases));
            }
            case 388:
                return ok(obj("type", "388", "ver", String.valueOf(data.dataVersion), "platform", "android",
                        "category", r.json.optString("category", "resource"), "items", naviItems()));
            case 398:
                return downloads(r);
            case 392: {
                // the share text of the share and content type asked for ("$name$" stands for the content's name)
                JSONObject text = null;
                for (JSONObject t : filter(data.list("shareTexts"), "sharetype", first(r, "sharetype"))) {
                    text = t.optString("contenttype").equals(r.param("contenttype")) ? t : text;
                }
                if (text == null) {
                    return fail(ERR_NOT_FOUND, "no share text for that content");
                }
                return ok(obj("type", "392", "appkey", server.getAppKey(), "appsecret", "stub-secret",
                        "url", server.getBaseUrl() + "/share", "content", text.optString("content")));
            }
            case 129:
                // the app's key (AppKeyRequest reads "appkey" and "appsecret")
                return ok(obj("type", "392", "appkey", server.getAppKey(), "appsecret", "stub-secret",
                        "url", server.getBaseUrl() + "/share"));
            case 362:
            case 381:
            case 393:
            case 198: {
                JSONObject node = treeNode(first(r, "treecode"), true);
                if (node != null && "mmbr_my_orders1".equals(node.optString("treecode"))) {
                    myOrders(user(r), node);
                }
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
                if (r.type == 149 && password == null) {
                    // a mobile alone (FC_AYS_Before_LoginActivity): a member goes on to log in, a new number registers
                    return data.findUser(name) == null ? fail(ERR_MOBILE_NEW, "not registered") : ok(obj("userMobile", name));
                }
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
                if (!passwordOf(user, password)) {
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
                String code = first(r, "smsCode");
                user = data.findUser(mobile);
                if (r.type == 122 && user != null && !user.activated) {
                    // activation (FC_2121) of a member the server knows: the code, then the password
                    if (!data.checkSmsCode(mobile, code)) {
                        return fail(ERR_SMS_CODE, "wrong sms code");
                    }
                    user.activated = true;
                    user.password = first(r, "pwd", "p");
                    return ok(customer(user));
                }
                if (r.type == 752 && user != null && !user.activated) {
                    // activation in the app (FC_AYS_Activite_Activity) of a known customer: its city, and
                    // the record with its card ("result")
                    user.activated = true;
                    put(user.profile, "cityId", r.param("cityId"));
                    return ok(obj("result", customer(user)));
                }
                if (user != null) {
                    return fail(ERR_USER_EXISTS, "user exists");
                }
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
                // the mall's address screens (CustomerAuthRequest, 111) read the member's "addresses"
                return passwordOf(user, r.param("pwd"))
                        ? ok(obj("customer", new JSONArray().put(customer(user)), "addresses", addressBooks(user)))
                        : fail(ERR_PASSWORD, "wrong password");
            }
            case 107:
            case 173: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                if (!passwordOf(user, r.param("pwd"))) {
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
                // FC_2207 gets the code for the member's own (old) number
                if (!data.checkSmsCode(r.param("oldmobile"), r.param("verifycode"))) {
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
                // the profile upload (412) sends the member record as "customer": [{...}]
                JSONArray upload = r.type == 412 ? r.json.optJSONArray("customer") : null;
                JSONObject fields = upload != null && upload.optJSONObject(0) != null ? upload.optJSONObject(0) : r.json;
                for (String name : names(fields)) {
                    if (!"pwd".equals(name) && !"customerId".equals(name) && !"password".equals(name)) {
                        put(user.profile, name, fields.opt(name));
                    }
                }
                return ok(obj("customer", new JSONArray().put(customer(user))));
            }
            case 136: {
                // the beauty advisors serving a customer (CustomerRequest; AgentList reads "balist")
                List<JSONObject> advisors = new ArrayList<JSONObject>();
                for (CrmData.User ba : data.baUsers()) {
                    advisors.add(obj("baid", ba.profile.optString("baid"), "contact_id", ba.profile.optString("contact_id"),
                            "name", ba.profile.optString("nickName"), "city", ba.profile.optString("city"),
                            "level", ba.profile.optString("level"), "star", ba.profile.optString("star"), "avator", ""));
                }
                return ok(obj("count", advisors.size(), "balist", array(advisors)));
            }
            case 186: {
                // the article counts of the BA's columns (NoParamRequest; MsgBoxReceiver reads "jmap":
                // "2" charm, "3" beauty, "4" fashion, "5" spicy, an article's column its "article_type")
                JSONObject counts = new JSONObject();
                for (String column : new String[] {"2", "3", "4", "5"}) {
                    put(counts, column, String.valueOf(filter(data.list("articles"), "article_type", column).size()));
                }
                return ok(obj("jmap", counts));
            }
            case 181:
            case 182:
            case 726:
            case 743: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONObject answer = customer(user);
                put(answer, "customer", new JSONArray().put(customer(user)));
                if (r.type == 726) {
                    // the will list (FC_3470) reads the member's favourites (725) as products under "result"
                    JSONArray favourites = new JSONArray();
                    for (JSONObject favorite : filter(data.list("favorites"), "userid", user.id)) {
                        JSONObject product = data.find("products", "prodCode", favorite.optString("prodCode"));
                        favourites.put(obj("prodId", product.optString("prodId"), "prodCode", product.optString("prodCode"),
                                "prodName", product.optString("prodName"), "price", product.optString("price"),
                                "memberPrice", product.optString("price"), "marketprice", product.optString("marketPrice"),
                                "productimage", product.optString("image")));
                    }
                    put(answer, "result", favourites);
                }
                return ok(answer);
            }
            case 766: {
                // a shake for a coupon (RetailShakeCouponActivity reads ButtonAction): the first coupon
                // the member has not drawn yet, with its page and the tree code its button opens
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                for (JSONObject coupon : data.list("coupons")) {
                    JSONObject drawn = obj("userid", user.id, "couponid", coupon.optString("couponid"));
                    if (filter(filter(data.list("drawnCoupons"), "userid", user.id), "couponid", coupon.optString("couponid")).isEmpty()) {
                        data.add("drawnCoupons", drawn);
                        return ok(obj("coupon", obj("id", coupon.optString("couponid"), "url", "file:///android_asset/web/offers.html"),
                                "button", "Use " + coupon.optString("title"), "treeCode", "mall_list"));
                    }
                }
                return fail(ERR_NOT_FOUND, "no coupon left");
            }
            case 137:
            case 141: {
                // a BA's note on its customer: 137 (CustomerTagsRequest) the remark and tags,
                // 141 (CustomerRemarkRequest) the next return visit's time and remark
                JSONObject link = data.find("baCustomers", "customer_id", r.param("customer_id"));
                if (link == null) {
                    return fail(ERR_NO_USER, "no such customer");
                }
                if (r.type == 141) {
                    put(link, "return_visit", obj("time", r.json.optString("time"), "remark", r.json.optString("remark")));
                } else {
                    put(link, "remark", r.json.optString("remark"));
                    if (r.json.has("tags")) {
                        put(link, "tags", r.json.optJSONArray("tags"));
                    }
                }
                return ok(link);
            }
            case 135:
                if (r.json.has("baid")) {
                    return ok(baCustomers(r.json.optString("baid")));
                }
            case 134:
            case 140:
            case 423: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such user");
                }
                copyParams(r, user.profile);
                return ok(customer(user));
            }
            case 138: {
                // a BA's reviews (BaidPageRequest; BalanceList reads "count" and "balist")
                List<JSONObject> reviews = filter(data.list("baReviews"), "baid", r.param("baid"));
                JSONObject answer = page(r, reviews, "balist");
                return ok(put(answer, "count", String.valueOf(reviews.size())));
            }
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
            case 891: {
                // the member's promotion codes: today's, all, and the activities they were taken in
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                List<JSONObject> codes = filter(data.list("promotionCodes"), "userid", user.id);
                JSONArray acts = new JSONArray();
                List<String> actIds = new ArrayList<String>();
                for (JSONObject code : codes) {
                    JSONObject activity = data.find("activities", "activitiesid", code.optString("actid"));
                    if (activity != null && !actIds.contains(code.optString("actid"))) {
                        actIds.add(code.optString("actid"));
                        acts.put(obj("activitiesid", code.optString("actid"), "name", activity.optString("activitiesname")));
                    }
                }
                return ok(put(codeCounts(codes), "actlist", acts));
            }
            case 890: {
                // the member's codes of one promotion: today's, all, and the codes
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                List<JSONObject> codes = filter(filter(data.list("promotionCodes"), "userid", user.id), "actid", r.param("actid"));
                JSONArray codeList = new JSONArray();
                for (JSONObject code : codes) {
                    codeList.put(obj("code", code.optString("code"), "state", "0"));
                }
                return ok(put(codeCounts(codes), "codelist", codeList));
            }
            case 429: {
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONArray items = r.json.optJSONArray("items");
                int count = items == null ? 0 : items.length();
                JSONArray statuses = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject status = pointStatus(user, items.optJSONObject(i) == null ? new JSONObject() : items.optJSONObject(i));
                    if (status.optInt("status") == 0) {
                        addPoints(user, items.optJSONObject(i) == null ? 1
                                : items.optJSONObject(i).optInt("point", 1), "sync");
                    }
                    statuses.put(status);
                }
                return ok(obj("SYNC_COUNT", count, "totalPoints", user.points, "items", statuses));
            }
            case 476: {
                // scan check-in at a station (FC_Scan_CheckinActivity): "code" 1 checked in, 2 already
                // checked in there, 0 no such member, -1 no such station
                user = user(r);
                if (user == null) {
                    return ok(obj("code", "0"));
                }
                JSONObject station = data.find("stations", "stationId", r.param("stationId"));
                if (station == null) {
                    return ok(obj("code", "-1"));
                }
                for (JSONObject sign : filter(data.list("stationCheckins"), "userid", user.id)) {
                    if (station.optString("stationId").equals(sign.optString("stationId"))) {
                        return ok(obj("code", "2"));
                    }
                }
                data.add("stationCheckins", obj("userid", user.id, "stationId", station.optString("stationId"),
                        "time", String.valueOf(System.currentTimeMillis())));
                JSONObject answer = new JSONObject(addPoints(user, 5, "check-in at " + station.optString("name")).content);
                return ok(put(answer, "code", "1"));
            }
            case 126: {
                // daily check-in (FC_CheckinPerDayActivity, FC_DailySignInActivity): once a day, 5 points
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                String day = today();
                JSONObject today = null;
                for (JSONObject sign : filter(data.list("signins"), "userid", user.id)) {
                    if (day.equals(sign.optString("day"))) {
                        today = sign;
                    }
                }
                // check-in per day sends the customer id and reads 126001, the daily sign-in its token and reads 126003
                int error = today == null ? 0 : user.id.equals(r.param("customerId")) ? ERR_CHECKED_IN_TODAY : ERR_CHECKED_IN;
                if (today == null) {
                    today = data.add("signins", obj("userid", user.id, "day", day, "point", 5));
                    addPoints(user, 5, "daily check-in");
                }
                return new Answer(error, obj("times", signInStreak(user), "pntval", today.optString("point", "0"),
                        "score", today.optInt("point"), "totalscore", user.points).toString());
            }
            case 888:
                return scoreInfo(user(r));
            case 885: {
                // score history (GskScoreHistoryActivity): type 1 earned, 2 used, from the point history
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                List<JSONObject> details = new ArrayList<JSONObject>();
                for (JSONObject entry : filter(data.list("pointHistory"), "userid", user.id)) {
                    if ("2".equals(r.param("type")) == entry.optInt("point") < 0) {
                        details.add(0, obj("detail", entry.optString("reason"), "score", String.valueOf(Math.abs(entry.optInt("point"))),
                                "createtime", seckillTime(entry.optLong("time"), "yyyy-MM-dd HH:mm")));
                    }
                }
                return ok(page(r, details, "scoreDetailList"));
            }
            case 358:
            case 439: {
                String barcode = r.param("barcode");
                JSONObject product = data.find("products", "barcode", barcode);
                if (product == null) {
                    return fail(ERR_NOT_FOUND, "unknown barcode");
                }
                user = user(r);
                // the items are catalogue records in the keys BarcodeItemQuery reads
                JSONObject item = obj("resname", product.optString("prodName"), "prodcode", product.optString("prodCode"),
                        "price", product.optString("price"), "resdesc", product.optString("desc"),
                        "category", product.optString("catCode"), "serial", barcode);
                JSONObject answer = obj("items", new JSONArray().put(item));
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
                if ("2".equals(r.param("type"))) {
                    // the award quizzes (FV_1000_AwardsQuestionView), per record id asked: the members who sent
                    // its form (430, "docResults" of that acvtcode) and the points its template gives
                    JSONArray quizzes = new JSONArray();
                    JSONArray ids = new JSONArray(r.json.optString("recordids", "[]"));
                    for (int i = 0; i < ids.length(); i++) {
                        java.util.Set<String> members = new java.util.HashSet<String>();
                        for (JSONObject result : filter(data.list("docResults"), "acvtcode", ids.optString(i))) {
                            members.add(result.optString("userId"));
                        }
                        JSONObject template = data.find("docTemplates", "acvtcode", ids.optString(i));
                        quizzes.put(obj("record_code", ids.optString(i), "number", String.valueOf(members.size()),
                                "score", template == null ? "0" : template.optString("point", "0")));
                    }
                    return ok(obj("records", quizzes));
                }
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
            case 349:
            case 486: {
                // the scratch card's award (FC_SECRAP): 349 the award on offer, 486 scratches it for
                // its points while any is left
                JSONObject award = r.type == 486 ? data.find("awards", "awardid", r.param("awardid")) : null;
                for (JSONObject offered : data.list("awards")) {
                    if (r.type == 349 && award == null && offered.optInt("stock") > 0) {
                        award = offered;
                    }
                }
                if (award == null || award.optInt("stock") <= 0) {
                    return fail(ERR_NOT_FOUND, "no award left");
                }
                if (r.type == 486) {
                    user = user(r);
                    if (user == null) {
                        return fail(ERR_NOT_LOGGED_IN, "login first");
                    }
                    if (award.optInt("point") > user.points) {
                        return fail(ERR_POINTS, "not enough points");
                    }
                    addPoints(user, -award.optInt("point"), "scratch " + award.optString("awardid"));
                    put(award, "stock", award.optInt("stock") - 1);
                }
                return ok(obj("type", String.valueOf(r.type), "awardid", award.optString("awardid"), "awardname", award.optString("name"),
                        "totalcount", "10", "remaincount", String.valueOf(award.optInt("stock")), "memo", award.optInt("point") + " points"));
            }
            case 487: {
                // using a coupon (CouponsInfoActivity): the 361 detail it names in activity "activeId",
                // the coupon a new-member join gave (456) or a code taken (429), turns used ("3") once
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                List<JSONObject> held = filter(filter(data.list("joins"), "userid", user.id), "activitiesid", r.param("activeId"));
                held.addAll(filter(filter(data.list("promotionCodes"), "userid", user.id), "actid", r.param("activeId")));
                JSONObject coupon = null;
                for (JSONObject one : held) {
                    if (one.has("code") && one.optString("code").equals(r.param("detailid"))) {
                        coupon = one;
                    }
                }
                if (coupon == null) {
                    JSONObject detail = data.find("awardApplies", "detailid", r.param("detailid"));
                    return detail != null ? ok(detail) : fail(ERR_NOT_FOUND, "no such coupon");
                }
                if ("3".equals(coupon.optString("state"))) {
                    return fail(ERR_PARAMS, "coupon already used");
                }
                put(coupon, "state", "3");
                return ok(obj("detailid", r.param("detailid"), "state", "3"));
            }
            case 481: {
                // the question challenge: the member's round is the number of questions answered
                // right in a row; "status" is the chosen option's isRight ("0" is the right one)
                user = user(r);
                String op = r.param("opCode");
                if ("getRank".equals(op)) {
                    // the members by points (FV_2271_ListRanking): the list and the asking member's place
                    List<CrmData.User> members = data.usersByPoints();
                    JSONArray ranks = new JSONArray();
                    for (int i = 0; i < members.size(); i++) {
                        CrmData.User member = members.get(i);
                        ranks.put(obj("rank", String.valueOf(i + 1), "point", String.valueOf(member.points),
                                "custName", member.profile.optString("nickName"), "custImg", "", "custMobile", member.name));
                    }
                    if (user == null) {
                        return fail(ERR_NO_USER, "no such customer");
                    }
                    return ok(obj("selfRank", String.valueOf(members.indexOf(user) + 1), "selfPoint", String.valueOf(user.points),
                            "rankList", ranks));
                }
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                data.add("challenges", copyParams(r, obj("recordId", data.newId("CH"), "userid", user.id)));
                List<JSONObject> questions = data.list("challengeQuestions");
                JSONObject round = data.find("challengeRounds", "userid", user.id);
                if (round == null) {
                    round = data.add("challengeRounds", obj("userid", user.id, "round", 0));
                }
                int done = round.optInt("round");
                if ("getRound".equals(op)) {
                    return ok(obj("opCode", op, "round", done + 1));
                }
                if ("getChallenge".equals(op)) {
                    JSONObject question = questions.get(done % questions.size());
                    // a boss question ("isBoss" 0) shows its "video" (item type 3), which the box serves
                    JSONObject shown = obj("questionId", question.optString("questionId"), "title", question.optString("title"),
                            "point", question.optString("point"), "questionOption", question.opt("questionOption"));
                    if (question.has("video")) {
                        put(shown, "resUrl", "http://127.0.0.1:" + server.getPort() + "/box/download/" + question.optString("video"));
                    }
                    return ok(obj("opCode", op, "challenge", obj("challengeId", "CHALLENGE", "recordId", data.newId("CR"),
                            "itemId", question.optString("questionId"), "round", String.valueOf(done + 1), "setTime", "30",
                            "isBoss", question.optString("isBoss", "1"), "itemTyp", question.has("video") ? "3" : "1",
                            "question", shown)));
                }
                if ("submitChallenge".equals(op)) {
                    boolean right = "0".equals(r.param("status"));
                    JSONObject question = data.find("challengeQuestions", "questionId", r.param("questionId"));
                    int point = right && question != null ? question.optInt("point") : 0;
                    addPoints(user, point, "challenge");
                    done = right ? done + 1 : 0;
                    boolean finished = done == 0 || done >= questions.size();
                    put(round, "round", finished ? 0 : done);
                    return ok(obj("opCode", op, "isFinish", finished ? 0 : 1, "point", String.valueOf(point)));
                }
                // cancelChallenge: the round starts over
                put(round, "round", 0);
                return ok(obj("opCode", op));
            }

            // ---- mall ----
            case 701:
            case 331:
            case 717: {
                if (r.type == 331 && first(r, "catCode") == null) {
                    // the news (NewsCache): those with the search word, or of the tag, each with its page's address
                    List<JSONObject> news = new ArrayList<JSONObject>();
                    for (JSONObject item : filter(search(data.list("news"), first(r, "search", "article_name")), "tag", first(r, "tag"))) {
                        news.add(put(new JSONObject(item.toString()), "url", server.getBaseUrl() + item.optString("url")));
                    }
                    JSONObject answer = page(r, news, "article");
                    return ok(put(answer, "articles", answer.getJSONArray("article")));
                }
                // the mall sends a chosen category and a typed search alike as "catCode": a
                // category's code filters by it, any other text is searched for
                String catCode = first(r, "catCode");
                List<JSONObject> products = data.find("categories", "catCode", catCode) != null || r.type != 701
                        ? filter(data.list("products"), "catCode", catCode) : search(data.list("products"), catCode);
                // the filter's choices (MallProdConditionActivity): brands and categories joined by "_", a price range
                products = chosen(chosen(products, "brand", r.param("brand")), "catCode", r.param("attribute"));
                products = priced(products, toDouble(r.param("minPrice")), toDouble(r.param("maxPrice")));
                if (r.type == 717) {
                    // the filter's groups (MallApi.queryConditions): the brands, categories and price ranges of the products asked
                    return ok(obj("conditionList", conditions(search(products, first(r, "keyword", "search")))));
                }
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
                // the mall's categories (MallApi.parseProductCategories): "productCategroys"
                return ok(page(r, data.list("categories"), "productCategroys"));
            case 707:
                return ok(page(r, data.list("categories"), "categories"));
            case 332: {
                // the app store: a page of the apps of the category asked for (all when empty),
                // each with the address the Wi-Fi box serves its package at
                JSONObject answer = page(r, filter(data.list("apps"), "category", r.param("category")), "ranklist");
                JSONArray apps = answer.getJSONArray("ranklist");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
                    put(app, "box_app_url", server.getBaseUrl() + "/box" + app.optString("path"));
                    apps.put(i, app);
                }
                return ok(put(answer, "count", answer.optInt("totalRecord")));
            }
            case 725: {
                // the member's favourites (ProductRequest): "add" or "del" the products named ("A" or "A,B")
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                for (String code : r.json.optString("productno").split(",")) {
                    if (data.find("products", "prodCode", code) == null) {
                        return fail(ERR_NOT_FOUND, "no such product");
                    }
                    for (JSONObject favorite : filter(data.list("favorites"), "userid", user.id)) {
                        if (code.equals(favorite.optString("prodCode"))) {
                            data.list("favorites").remove(favorite);
                        }
                    }
                    if ("add".equals(r.json.optString("type"))) {
                        data.add("favorites", obj("userid", user.id, "prodCode", code));
                    }
                }
                return ok(obj("flag", "1", "count", filter(data.list("favorites"), "userid", user.id).size()));
            }
            case 703: {
                JSONObject product = data.find("products", "prodCode", first(r, "prodCode", "productno"));
                if (product == null) {
                    return fail(ERR_NOT_FOUND, "no such product");
                }
                // the mall's detail (ProductDetail): the product as its one variant, with its comments counted
                JSONObject detail = mallProduct(product);
                put(detail, "commentCount", filter(data.list("comments"), "sysCode", product.optString("prodCode")).size());
                put(detail, "prodDetailDesc", product.optString("desc"));
                return ok(obj("productDetail", new JSONArray().put(detail)));
            }
            case 704:
                return cart(r);
            case 106:
                return orderCheck(r);
            case 733:
            case 734: {
                // the price of the lines sent (prodInfos, or productInfos from the order page)
                JSONArray lines = r.json.has("prodInfos") ? r.json.optJSONArray("prodInfos") : r.json.optJSONArray("productInfos");
                double total = 0;
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    JSONObject product = data.find("products", "prodCode", lines.getJSONObject(i).optString("prodCode"));
                    if (product != null) {
                        total += product.optDouble("price", 0) * toInt(lines.getJSONObject(i).optString("prodNum"), 1);
                    }
                }
                JSONObject coupon = data.find("coupons", "couponCode", first(r, "couponCode", "couponNo"));
                double discount = coupon == null ? 0 : coupon.optDouble("amount", 0);
                double ship = shipPrice(r.param("shipSysNo"), total);
                double pay = Math.max(0, total - discount) + ship;
                JSONObject prices = obj("total", total, "shipPrice", money(ship), "discount", discount, "couponPrice", money(discount),
                        "pay", pay, "totalPrice", money(r.type == 734 ? total : pay));
                // the order page (ShipAreaPriceRequest) reads its prices as the text of "result"
                return ok(r.type == 733 ? put(prices, "result", prices.toString()) : prices);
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
                if (r.json.has("shipSysNo")) {
                    return shipTypes(r);
                }
                return address(r);
            case 152:
                return address(r);
            case 108: {
                // invoices (InvoiceSubmitRequest, read as Forms): opType 3 lists the titles and contents
                // to choose; 1 adds one of the title type and content sent, 2 deletes one, 4 lists
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                String op = r.param("opType");
                if ("3".equals(op)) {
                    return ok(obj("invoiceInfos", new JSONArray().put(obj("title", array(data.list("invoiceTitles")),
                            "content", array(data.list("invoiceContents"))))));
                }
                if ("2".equals(op)) {
                    JSONObject invoice = data.find("invoices", "iSysNo", r.param("invoiceSysNo"));
                    if (invoice == null || !user.id.equals(invoice.optString("userid"))) {
                        return fail(ERR_NOT_FOUND, "no such invoice");
                    }
                    data.list("invoices").remove(invoice);
                } else if ("1".equals(op)) {
                    JSONObject title = data.find("invoiceTitles", "sysNo", r.param("title"));
                    JSONObject content = data.find("invoiceContents", "sysNo", r.param("content"));
                    if (title == null || content == null) {
                        return fail(ERR_PARAMS, "no such title or content");
                    }
                    data.add("invoices", obj("iSysNo", data.newId("I"), "userid", user.id,
                            "title", new JSONArray().put(title), "content", new JSONArray().put(content),
                            "company", r.param("company")));
                }
                // every other operation answers with the member's invoices
                return ok(obj("invoiceInfos", array(filter(data.list("invoices"), "userid", user.id))));
            }
            case 755: {
                // the filter's categories (Banner: sysNo, title, image): cateType 1 the promotions', else the products'
                JSONArray result = new JSONArray();
                for (JSONObject category : data.list("categories")) {
                    result.put(obj("sysNo", category.optString("catCode"), "title", category.optString("catName"), "image", ""));
                }
                JSONObject answer = page(r, data.list("categories"), "categories");
                return ok(put(answer, "result", "1".equals(r.param("cateType")) ? array(data.list("promotionCategories")) : result));
            }
            case 720:
                // the promotions of a category ("0": all)
                return ok(page(r, filter(data.list("promotions"), "categorySysNo",
                        "0".equals(r.param("categorySysno")) ? null : r.param("categorySysno")), "activitiesList"));
            case 723: {
                // the product comments (PagedRequest, opType 1 is the query): star 0 is all, else
                // those of that star; starInfos counts each star (CommentList)
                String code = r.param("sysCode");
                if (r.json.has("content")) {
                    user = user(r);
                    data.add("comments", obj("cid", data.newId("PC"), "sysCode", code, "star", r.param("star"), "custId", user == null ? "" : user.id,
                            "content", r.json.optString("content"), "buyTime", "", "createTime", ""));
                }
                List<JSONObject> all = filter(data.list("comments"), "sysCode", code);
                String star = "0".equals(r.param("star")) ? null : r.param("star");
                JSONObject answer = page(r, filter(all, "star", star), "comments");
                JSONArray stars = new JSONArray().put(obj("name", "All", "number", all.size(), "star", 0));
                for (int level = 5; level >= 1; level--) {
                    int number = filter(all, "star", String.valueOf(level)).size();
                    if (number > 0) {
                        stars.put(obj("name", level + " stars", "number", number, "star", level));
                    }
                }
                put(answer, "total", all.size());
                return ok(put(answer, "starInfos", stars));
            }
            case 748: {
                // the area picker (MallAreaCheckActivity): the areas under the code sent, the provinces under "0"
                String parent = "0".equals(r.param("sysno")) ? "" : r.param("sysno");
                JSONArray areas = new JSONArray();
                for (JSONObject area : data.list("cities")) {
                    if (area.optString("p").equals(parent)) {
                        areas.put(obj("name", area.optString("name"), "sysNo", area.optString("id")));
                    }
                }
                return ok(obj("result", areas));
            }
            case 745:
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
            case 369: {
                // the activities of a promotion category (AttendActivityListRequest): its tree node's acttype
                JSONObject category = data.find("tree", "treecode", r.param("acttype"));
                List<JSONObject> activities = filter(data.list("activities"), "acttype",
                        category != null ? category.optString("acttype") : r.param("acttype"));
                // each with its status for the member asking: "1" joined (456), "0" not yet, "2" its time over
                user = user(r);
                JSONArray listed = new JSONArray();
                for (JSONObject activity : activities) {
                    String[] time = activity.optString("activitytime").split("~");
                    boolean joined = user != null && !filter(filter(data.list("joins"), "userid", user.id),
                            "activitiesid", activity.optString("activitiesid")).isEmpty();
                    listed.put(put(new JSONObject(activity.toString()), "status",
                            time[time.length - 1].compareTo(today()) < 0 ? "2" : joined ? "1" : "0"));
                }
                return ok(obj("activitiesList", listed, "total", activities.size()));
            }
            case 887: {
                // the member's recommendation QR code (FC_RecommendAttention's QrCodeRequest): the
                // address of its image, which this server draws (/qr/<customer id>)
                user = user(r);
                if (user == null) {
                    return fail(ERR_NO_USER, "no such member");
                }
                return ok(obj("qrcode", server.getBaseUrl() + "/qr/" + user.id + ".png"));
            }
            case 359: {
                // a dealer's stores (DealerPage): by name and by the first letter the side bar picks
                JSONObject dealer = data.find("dealers", "dealerid", r.param("dealerid"));
                if (dealer == null) {
                    return fail(ERR_NOT_FOUND, "no such dealer");
                }
                List<JSONObject> stores = search(filter(data.list("stores"), "dealerid", r.param("dealerid")), r.param("storename"));
                String spell = r.param("spell") == null ? "" : r.param("spell").toUpperCase(java.util.Locale.US);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject store : stores) {
                    if (store.optString("businessName").toUpperCase(java.util.Locale.US).startsWith(spell)) {
                        found.add(store);
                    }
                }
                JSONObject answer = page(r, found, "drugstore");
                return ok(put(put(put(put(answer, "dealerid", dealer.optString("dealerid")), "dealername", dealer.optString("dealername")),
                        "telephone", dealer.optString("telephone")), "pageno", toInt(r.param("pageno"), 1)));
            }
            case 886: {
                // ActivityDetailRequest reads "activity" as a list (of the one activity)
                JSONObject activity = data.find("activities", "activitiesid", first(r, "actId", "actid"));
                return activity == null ? fail(ERR_NOT_FOUND, "no such activity") : ok(obj("activity", new JSONArray().put(activity)));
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
                // a new-member activity (actcode NEW_USER...) gives the member its coupon on joining
                data.add("joins", obj("userid", user.id, "activitiesid", r.param("activitiesid"), "dealerid", r.json.optString("dealerid"),
                        "code", activity.optString("actcode").startsWith("NEW_USER") ? data.newId("NU") : null, "day", today()));
                return ok(obj("joinalertmessage", "Joined " + activity.optString("activitiesname")));
            }
            case 361: {
                // the member's activity feedback (AttendFeedbackRequest; FeedbackResponse): the
                // activities joined (456) with the member's scans of their product, and the points of
                // the month so far
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONArray feedbacks = new JSONArray();
                for (JSONObject join : filter(data.list("joins"), "userid", user.id)) {
                    JSONObject activity = data.find("activities", "activitiesid", join.optString("activitiesid"));
                    if (activity == null) {
                        continue;
                    }
                    JSONObject product = data.find("products", "prodCode", activity.optString("sku"));
                    int scans = product == null ? 0 : filter(filter(data.list("scans"), "userid", user.id), "barcode", product.optString("barcode")).size();
                    // its details (M361Details): the member's codes taken in it (429), each sent ("2") or used (487, "3") and valid to its end
                    JSONArray details = new JSONArray();
                    String[] time = activity.optString("activitytime").split("~");
                    for (JSONObject code : filter(filter(data.list("promotionCodes"), "userid", user.id), "actid", activity.optString("activitiesid"))) {
                        details.put(obj("detailid", code.optString("code"), "scantime", code.optString("day"), "scannum", 1, "state", code.optString("state", "2"),
                                "validity", time[time.length - 1], "code", code.optString("code"), "prizenum", "1"));
                    }
                    // and the coupon a new-member activity gave on joining (456)
                    if (join.has("code")) {
                        details.put(obj("detailid", join.optString("code"), "scantime", join.optString("day"), "scannum", 1, "state", join.optString("state", "2"),
                                "validity", time[time.length - 1], "code", join.optString("code"), "prizenum", "1"));
                    }
                    JSONObject dealer = data.find("dealers", "dealerid", activity.optString("dealerid"));
                    feedbacks.put(obj("actcode", activity.optString("actcode"), "details", details, "activeid", activity.optString("activitiesid"), "activename", activity.optString("activitiesname"),
                            "activestate", activity.optString("status"), "sku", activity.optString("sku"), "dealername", activity.optString("dealername"),
                            "scannum", String.valueOf(scans), "confirmnum", String.valueOf(scans), "numrequire", activity.optString("numrequire"),
                            "longdesc", activity.optString("longdesc"), "dealertelephone", activity.optString("telephone"),
                            "productname", product == null ? "" : product.optString("prodName"), "dealeraddress", dealer == null ? "" : dealer.optString("address")));
                }
                String month = seckillTime(System.currentTimeMillis(), "yyyy-MM");
                int score = 0;
                for (JSONObject change : filter(data.list("pointHistory"), "userid", user.id)) {
                    if (seckillTime(toLong(change.optString("time")), "yyyy-MM").equals(month) && change.optInt("point") > 0) {
                        score += change.optInt("point");
                    }
                }
                return ok(obj("type", "361", "feedbacks", feedbacks, "lastmonth", obj("timerang",
                        month + "-01~" + seckillTime(System.currentTimeMillis(), "yyyy-MM-dd"), "totalprice", "0",
                        "totalscore", String.valueOf(score), "details", new JSONArray())));
            }
            case 281: {
                List<JSONObject> dealers = filter(data.list("dealers"), "province", first(r, "province"));
                dealers = search(filter(dealers, "city", first(r, "city")), first(r, "dealername"));
                JSONObject answer = page(r, dealers, "dealers");
                // the dealer choice (DealerList) reads "items" of dealerid, dealername, phone
                JSONArray items = new JSONArray();
                for (int i = 0; i < answer.getJSONArray("dealers").length(); i++) {
                    JSONObject dealer = new JSONObject(answer.getJSONArray("dealers").getJSONObject(i).toString());
                    items.put(put(dealer, "phone", dealer.optString("telephone")));
                }
                return ok(put(answer, "items", items));
            }

            // ---- articles, news, content ----
            case 187: {
                // ArticleList2 reads the number of articles of the type as "count"
                List<JSONObject> articles = filter(data.list("articles"), "article_type", first(r, "article_type"));
                // the praise rows read each article's voters' heads, vote count and the member's own vote
                user = user(r);
                List<JSONObject> shown = new ArrayList<JSONObject>();
                for (JSONObject article : articles) {
                    JSONArray heads = new JSONArray();
                    boolean voted = false;
                    for (JSONObject vote : filter(filter(data.list("votes"), "targetid", article.optString("articleid")),
                            "votetype", "1")) {
                        heads.put(vote.optString("header"));
                        voted = voted || (user != null && user.id.equals(vote.optString("userid")));
                    }
                    shown.add(put(put(put(put(new JSONObject(article.toString()), "voter_header_list", heads),
                            "is_voted", voted ? "1" : "0"), "vote_count", String.valueOf(heads.length())),
                            "browse_count", String.valueOf(article.optInt("browse"))));
                }
                return ok(put(page(r, shown, "articles"), "count", String.valueOf(articles.size())));
            }
            case 188: {
                // the article details page reads the article under "articles", with its comment and
                // vote counts, and shows its share link
                JSONObject article = data.find("articles", "articleid", r.param("articleid"));
                if (article == null) {
                    return fail(ERR_NOT_FOUND, "no such article");
                }
                JSONObject detail = new JSONObject(article.toString());
                put(detail, "count", String.valueOf(filter(data.list("votes"), "targetid", article.optString("articleid")).size()));
                put(detail, "vote_count", String.valueOf(article.optInt("praise")));
                put(detail, "share_link", server.getBaseUrl() + "/article/" + article.optString("articleid"));
                return ok(obj("articles", detail));
            }
            case 370: {
                // the member's pushed messages (MessagePageRequest / PageResult): a page of items
                List<JSONObject> messages = filter(data.list("pushMessages"), "usr", r.param("usr"));
                int size = 10;
                int pages = (messages.size() + size - 1) / size;
                int page = Math.max(toInt(r.param("curpage"), 1), 1);
                int from = Math.min((page - 1) * size, messages.size());
                return ok(obj("curpage", String.valueOf(page), "totalcount", String.valueOf(messages.size()),
                        "totalpage", String.valueOf(pages),
                        "items", array(messages.subList(from, Math.min(from + size, messages.size())))));
            }
            case 383:
                return vaccinePage(r);
            case 326: {
                // a BA binds the member whose code it scanned (OperationMessageRequest: "senderid" the
                // BA, "userid" the code, a member's id or mobile); 32601 no such member, 32605 bound already
                CrmData.User member = data.findUser(r.param("userid"));
                if (member == null) {
                    return fail(32601, "no such member");
                }
                for (JSONObject link : filter(data.list("baCustomers"), "customer_id", member.id)) {
                    if (link.optString("baid").equals(r.json.optString("senderid"))) {
                        return fail(32605, "member already bound");
                    }
                }
                data.add("baCustomers", obj("baid", r.json.optString("senderid"), "customer_id", member.id,
                        "contact_id", member.id, "return_visit", obj("time", "", "remark", "")));
                return ok(obj("code", 0, "msg", ""));
            }
            case 387: {
                // a content's comments (Comments_Activity reads "contents") and its votes counted by type
                List<JSONObject> votes = filter(data.list("votes"), "targetid", r.param("contentId"));
                List<JSONObject> contents = new ArrayList<JSONObject>();
                JSONArray counts = new JSONArray();
                for (JSONObject vote : votes) {
                    if (vote.optString("comment").length() > 0) {
                        contents.add(obj("customerName", vote.optString("customerName"), "content", vote.optString("comment"),
                                "created", vote.optString("created"), "avatar", ""));
                    }
                    JSONArray types = vote.optJSONArray("vote");
                    for (int i = 0; types != null && i < types.length(); i++) {
                        counts.put(obj("type", types.optJSONObject(i).optString("type"), "name", types.optJSONObject(i).optString("name"), "num", 1));
                    }
                }
                JSONObject answer = page(r, contents, "contents");
                put(answer, "totalRecord", contents.size());
                return ok(put(answer, "vote", counts));
            }
            case 191: {
                // the vote/comment list (ItemList) reads "count" and "items" of name, header, time, content
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (JSONObject vote : filter(filter(data.list("votes"), "targetid", r.param("targetid")),
                        "votetype", r.param("votetype"))) {
                    items.add(obj("name", vote.optString("customerName"), "header", vote.optString("header"),
                            "time", vote.optString("created"), "content", vote.optString("comment")));
                }
                return ok(put(page(r, items, "items"), "count", String.valueOf(items.size())));
            }
            case 426:
            case 436: {
                user = user(r);
                String target = first(r, "targetid", "contentId");
                data.add("votes", obj("targetid", target, "userid", user == null ? "" : user.id,
                        "customerName", user == null ? "" : user.profile.optString("nickName"),
                        "created", seckillTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), "vote", r.json.optJSONArray("vote"),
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
                if (r.type == 442 && r.json.optString("mobile").length() > 0) {
                    // a mall feedback (MallFeedBackActivity sends a mobile): listed in the member's feedbacks (333)
                    data.add("mallFeedbacks", obj("userid", user == null ? "" : user.id, "title", r.json.optString("title"),
                            "cont", r.json.optString("cont"), "mobile", r.json.optString("mobile"),
                            "created", seckillTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
                } else if (r.type == 442 && user != null) {
                    // a question asked (ContentSubmit): listed in hot and in the asker's questions
                    data.add("questions", obj("itemId", data.newId("Q"), "title", r.json.optString("title"),
                            "content", r.json.optString("cont"), "userId", user.id, "hot", 0,
                            "time", seckillTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"), "answers", new JSONArray()));
                }
                if (r.type == 424) {
                    // a member's photo post (TakePhoto): listed among the members' posts, articles of type 0
                    data.add("articles", obj("articleid", record.optString("id"), "id", record.optString("id"),
                            "title", r.json.optString("title"), "summury", r.json.optString("content"),
                            "content", r.json.optString("content"), "article_type", "0",
                            "username", r.json.optString("username"), "user_id", record.optString("userid"),
                            "time", seckillTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"), "praise", 0, "image", ""));
                }
                return ok(obj("id", record.optString("id")));
            }
            case 428:
                return ok(page(r, filter(data.list("ugc"), "type", first(r, "type")), "records"));
            case 193: {
                // the member's collections (ArticleList "articles", "count"): target type 2 is the
                // member's own posts, 0 and 1 the articles and posts the member collected
                user = user(r);
                List<JSONObject> listed = new ArrayList<JSONObject>();
                for (JSONObject article : data.list("articles")) {
                    boolean collected = false;
                    for (JSONObject kept : filter(data.list("collections"), "targetid", article.optString("articleid"))) {
                        collected = collected || (user != null && user.id.equals(kept.optString("userid"))
                                && kept.optString("targettype").equals(r.param("targettype")));
                    }
                    if (user != null && ("2".equals(r.param("targettype"))
                            ? "0".equals(article.optString("article_type")) && user.id.equals(article.optString("user_id"))
                            : collected)) {
                        listed.add(article);
                    }
                }
                return ok(put(page(r, listed, "articles"), "count", String.valueOf(listed.size())));
            }
            case 192:
            case 194:
            case 195: {
                // a member's target (targettype 0 an article, 1 a post): 192 collects it, 194 takes it out of the
                // collections, 195 counts a browse of it
                user = user(r);
                String target = first(r, "targetid");
                if (r.type == 195) {
                    JSONObject article = data.find("articles", "articleid", target);
                    if (article == null) {
                        return fail(ERR_NOT_FOUND, "no such article");
                    }
                    put(article, "browse", article.optInt("browse") + 1);
                    return ok(obj("targetid", target, "browse_count", String.valueOf(article.optInt("browse"))));
                }
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "please log in");
                }
                JSONObject kept = null;
                for (JSONObject collection : filter(data.list("collections"), "targetid", target)) {
                    kept = user.id.equals(collection.optString("userid"))
                            && collection.optString("targettype").equals(r.param("targettype")) ? collection : kept;
                }
                if (r.type == 192 && kept == null) {
                    return ok(data.add("collections", obj("userid", user.id, "targetid", target, "targettype", r.param("targettype"))));
                }
                if (r.type == 194 && kept != null) {
                    data.list("collections").remove(kept);
                    return ok(kept);
                }
                return fail(ERR_PARAMS, r.type == 192 ? "already collected" : "not collected");
            }

            // ---- questions and answers ----
            case 379:
                return qa(r);

            // ---- schedules, reservations, vaccines ----
            case 145:
            case 448:
                return schedule(r);
            case 143: {
                // a BA serves a reservation (ReservationRequest): the customer's verify code comes as "code"
                JSONObject reservation = data.find("reservations", "reservation_id", r.param("reservation_id"));
                if (reservation == null) {
                    return fail(ERR_NOT_FOUND, "no such reservation");
                }
                if (!reservation.optString("code").equals(r.json.optString("code"))) {
                    return fail(ERR_PARAMS, "wrong verify code");
                }
                put(reservation, "enabled", "1");
                return ok(reservation);
            }
            case 380: {
                // a BA's reservations (ReservationListRequest, ShopGroup): groupName counts today's open ones
                List<JSONObject> reservations = filter(data.list("reservations"), "baId", r.json.optString("userid"));
                int today = 0;
                for (JSONObject reservation : reservations) {
                    if (reservation.optString("type").equals(today())
                            && "0".equals(reservation.optString("enabled"))) {
                        today++;
                    }
                }
                return ok(obj("groupName", String.valueOf(today), "shops", array(reservations)));
            }
            case 889: {
                // the sign-in calendar (FC_DailySignInActivity): the member's check-in days of month qdate
                user = user(r);
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONArray dates = new JSONArray();
                for (JSONObject sign : filter(data.list("signins"), "userid", user.id)) {
                    if (sign.optString("day").startsWith(r.json.optString("qdate"))) {
                        dates.put(obj("date", sign.optString("day")));
                    }
                }
                return ok(obj("datelist", dates, "qdate", r.json.optString("qdate")));
            }

            // ---- tasks ----
            case 333:
                // the mall feedback list (TaskPageRequest) reads the member's feedbacks under "result"
                user = user(r);
                return ok(put(page(r, data.list("tasks"), "tasks"), "result", array(user == null
                        ? new ArrayList<JSONObject>() : filter(data.list("mallFeedbacks"), "userid", user.id))));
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
                // the nearby page: fuel prices (319) and weather (397) of the city asked for, or
                // of the city where the device is
                JSONObject local = localInfo(r);
                if (local == null) {
                    return fail(ERR_NOT_FOUND, "No local information for this place");
                }
                if (r.type == 319) {
                    return ok(obj("gasoline90", local.optString("gasoline90"), "gasoline93", local.optString("gasoline93"),
                            "gasoline95", local.optString("gasoline95"), "dieseloil", local.optString("dieseloil")));
                }
                JSONObject city = data.find("cities", "id", local.optString("cityId"));
                return ok(obj("cityname", city.optString("name"), "conditions", local.optString("conditions"),
                        "temperture", local.optString("temperture"), "xc", local.optString("xc"), "ct", local.optString("ct")));
            }

            // ---- other member actions ----
            case 338:
                return ok(obj("friends", array(filter(data.list("invites"), "inviter", user(r) == null ? null : user(r).id))));
            case 399:
                if ("CRM_ERROR_CODE".equals(r.param("datasrc"))) {
                    return errorCodes();
                }
                return ok(page(r, data.list(r.json.optString("datasrc", "tree")), "items"));
            case 360:
                // operate 1 (the GSK member screens) asks for the record of the member userID
                user = data.findUser(r.json.optString("userID"));
                if ("1".equals(r.json.optString("operate")) && user != null) {
                    return ok(obj("customer", new JSONArray().put(customer(user))));
                }
                if ("0".equals(r.json.optString("operate")) && user != null) {
                    // operate 0 (FC_ShopAdministration): the clerks of the member's store, the other
                    // members under its business licence
                    String licence = user.profile.optString("businessLicense");
                    JSONArray clerks = new JSONArray();
                    for (CrmData.User member : data.users()) {
                        if (member != user && licence.length() > 0 && licence.equals(member.profile.optString("businessLicense"))) {
                            clerks.put(customer(member));
                        }
                    }
                    return ok(obj("customer", clerks));
                }
            case 385:
                return ok(obj("operate", r.json.optString("operate"), "time", String.valueOf(System.currentTimeMillis()),
                        "items", naviItems()));
            case 438: {
                // the member's children (UserAccount2): an item without id is added, one with an id
                // changed; another named child of the same name is refused; the answer is the account with all
                user = data.findUser(r.json.optString("customerId"));
                if (user == null) {
                    return fail(ERR_NOT_LOGGED_IN, "login first");
                }
                JSONArray items = r.json.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    for (JSONObject child : filter(data.list("children"), "userid", user.id)) {
                        if (item.optString("name").length() > 0 && child.optString("name").equals(item.optString("name"))
                                && !child.optString("itemId").equals(item.optString("itemId"))) {
                            return fail(ERR_SAME_CHILD, "a child of that name");
                        }
                    }
                    JSONObject child = data.find("children", "itemId", item.optString("itemId"));
                    if (child == null || !user.id.equals(child.optString("userid"))) {
                        child = data.add("children", obj("userid", user.id));
                        put(item, "itemId", data.newId("K"));
                    }
                    copy(item, child);
                }
                JSONArray children = new JSONArray();
                for (JSONObject child : filter(data.list("children"), "userid", user.id)) {
                    children.put(obj("itemId", child.optString("itemId"), "name", child.optString("name"),
                            "birthday", child.optString("birthday"), "sex", child.optString("sex")));
                }
                return ok(obj("customerId", user.id, "password", r.json.optString("password"),
                        "isOverdue", r.json.optString("isOverdue"), "items", children));
            }

            // ---- downloads, documents, seckill ----
            case 390:
                return ok(obj("files", array(data.list("downloads"))));
            case 394:
            case 430: {
                if (r.type == 430) {
                    JSONObject result = data.add("docResults", copyParams(r, obj("id", data.newId("DR"))));
                    return ok(result);
                }
                JSONObject template = data.find("docTemplates", "acvtcode", r.param("acvtcode"));
                return template == null ? fail(ERR_NOT_FOUND, "no such document") : ok(template);
            }
            case 651: {
                // seckill areas (AreaResponse): the provinces, each with its cities as projects
                JSONArray areas = new JSONArray();
                for (JSONObject province : filter(data.list("cities"), "p", "")) {
                    JSONArray projects = new JSONArray();
                    for (JSONObject city : data.list("cities")) {
                        if (province.optString("id").equals(city.optString("p"))) {
                            // a city is open for seckill while a ticket is offered there
                            boolean open = data.find("films", "poi", city.optString("id")) != null;
                            projects.put(obj("name", city.optString("name"), "poi", city.optString("id"), "effictive", open ? "1" : "0"));
                        }
                    }
                    areas.put(obj("areaname", province.optString("name"), "areacode", province.optString("id"), "projects", projects));
                }
                return ok(obj("areas", areas));
            }
            case 652: {
                // seckill tickets (TicketListResponse) of the city (poi) and those of every city (poi "")
                List<JSONObject> tickets = new ArrayList<JSONObject>();
                for (JSONObject film : data.list("films")) {
                    if (film.optString("poi").length() == 0 || film.optString("poi").equals(r.param("poi"))) {
                        tickets.add(film);
                    }
                }
                return ok(obj("tickets", array(tickets), "maximumbooknum", "1",
                        "servertime", seckillTime(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss")));
            }
            case 653: {
                // a seckill order of one ticket while it is on sale and not sold out
                JSONObject film = data.find("films", "filmid", r.param("filmid"));
                if (film == null) {
                    return fail(ERR_NOT_FOUND, "no such ticket");
                }
                String now = seckillTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                if (now.compareTo(film.optString("starttime")) < 0 || now.compareTo(film.optString("endtime")) > 0) {
                    return fail(ERR_PARAMS, "not on sale");
                }
                if (toInt(film.optString("quantity"), 0) <= 0) {
                    return fail(ERR_NOT_FOUND, "sold out");
                }
                put(film, "quantity", String.valueOf(toInt(film.optString("quantity"), 0) - 1));
                user = user(r);
                JSONObject order = data.add("seckillOrders", obj("orderno", data.newId("SK"), "filmid", film.optString("filmid"),
                        "userid", user == null ? "" : user.id, "status", "1"));
                return ok(obj("orderno", order.optString("orderno"), "servertime", seckillTime(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss")));
            }
            case 654: {
                // the buyer's id card registered for a seckill order
                JSONObject order = data.find("seckillOrders", "orderno", r.param("orderno"));
                if (order == null) {
                    return fail(ERR_NOT_FOUND, "no such order");
                }
                if (r.param("idcard") == null || r.param("idcard").length() == 0) {
                    return fail(ERR_PARAMS, "id card missing");
                }
                put(order, "idcard", r.param("idcard"));
                put(order, "status", "2");
                return ok(obj("status", "2", "orderno", order.optString("orderno")));
            }

            // ---- start screen adverts (ScreenInfoRequest): each with the address of its image ----
            case 330: {
                JSONArray adverts = new JSONArray();
                for (JSONObject ad : data.list("adverts")) {
                    JSONObject shown = new JSONObject(ad.toString());
                    put(shown, "advertImgUrl", server.getBaseUrl() + "/advert/" + ad.optString("advertImgFileName"));
                    adverts.put(shown.toString());
                }
                return ok(obj("advert", adverts));
            }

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
        // the title bar's right buttons: the nodes the record's "right" codes name
        JSONArray right = new JSONArray();
        JSONArray rightCodes = record.optJSONArray("right");
        for (int i = 0; rightCodes != null && i < rightCodes.length(); i++) {
            right.put(treeNode(rightCodes.optString(i), false));
        }
        JSONObject node = obj("treecode", treecode, "ptreecode", record.optString("ptreecode"),
                "fc", record.optString("fc"), "fv", record.optString("fv"), "tver", record.optString("version"),
                "title", obj("name", name, "type", 0, "treecode", treecode,
                        "left", obj("items", new JSONArray()),
                        "right", obj("items", right)),
                "action", obj("name", name, "type", record.optString("actiontype", "normal"),
                        "url", record.optString("url"), "normal", "", "press", "",
                        "exetype", record.optString("exetype", "notype"), "eventparam", record.optString("eventparam"), "package", ""));
        // the resource columns (ResourceNode): "T" marks a leaf, the name and texts of the entry
        boolean leaf = filter(data.list("tree"), "ptreecode", record.optString("treecode")).isEmpty();
        put(node, "isleaf", leaf ? "T" : "F");
        put(node, "resname", name);
        put(node, "resdesc", record.optString("desc"));
        // the product columns a record has (the product pages FC_3130, FC_3150)
        for (String column : new String[] {"spec", "prodcode", "discount", "serial", "serialdesc", "tmallurl"}) {
            if (record.has(column)) {
                put(node, column, record.opt(column));
            }
        }
        // a buy address on this server (its shop pages, /shop/<tree code>) is named in full
        if (record.optString("tmallurl").startsWith("/")) {
            put(node, "tmallurl", server.getBaseUrl() + record.optString("tmallurl"));
        }
        put(node, "price", record.optString("price"));
        // a seeded node's long text, code (e.g. a start time) and data source (399), where it has them
        if (record.has("longdesc")) {
            put(node, "reslongdesc", record.optString("longdesc"));
        }
        if (record.has("sapcode")) {
            put(node, "sapcode", record.optString("sapcode"));
        }
        if (record.has("datasrc")) {
            put(node, "datasrc", record.optString("datasrc"));
        }
        if (record.has("param")) {
            put(node, "param", record.opt("param"));
        }
        // a content page's download tags ("category"), a document form's action code ("prodcode"), the
        // menu a long press on the entry opens ("refertreecode"), a contact entry's number ("phone") and a
        // document form's TempData keys ("reply", "search"), a screen's options or a meeting entry's name,
        // description and start ("mix", FV_1M01), a content page's vote address ("guideurl")
        for (String column : new String[] {"category", "prodcode", "refertreecode", "phone", "reply", "search", "mix", "guideurl"}) {
            if (record.has(column)) {
                put(node, column, record.opt(column));
            }
        }
        // a meeting page (FV_1M02, 362): its name, description and start, its journey the node's entries
        if (record.has("meetingStartTime")) {
            JSONArray journey = new JSONArray();
            for (JSONObject child : filter(data.list("tree"), "ptreecode", record.optString("treecode"))) {
                journey.put(obj("journeyName", child.optString("name"), "journeyTime", child.optString("time"),
                        "journeyContent", child.optString("name")).toString());
            }
            put(node, "meetingName", name);
            put(node, "meetingDesc", record.optString("desc"));
            put(node, "meetingStartTime", record.optString("meetingStartTime"));
            put(node, "journey", journey);
        }
        // an entry's picture and its pressed one ("pressed"): a path on this server (/image/...) or an address
        String image = record.optString("image");
        put(node, "resurl", image.startsWith("/") ? server.getBaseUrl() + image : image);
        String pressed = record.optString("pressed");
        put(node, "ressuburl", pressed.startsWith("/") ? server.getBaseUrl() + pressed : pressed);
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

    /**
     * The member's mall orders as the items of the my-orders node (the page the order screen goes
     * to after paying): each order's number, whether it is paid and its total.
     */
    private void myOrders(CrmData.User user, JSONObject node) {
        JSONArray items = new JSONArray();
        JSONArray codes = new JSONArray();
        List<JSONObject> orders = user == null ? new ArrayList<JSONObject>() : filter(data.list("orders"), "userid", user.id);
        for (JSONObject order : orders) {
            String code = "order_" + order.optString("orderNo");
            String name = "Order " + order.optString("orderNo");
            items.put(obj("treecode", code, "ptreecode", node.optString("treecode"), "fc", "", "fv", "", "tver", "1",
                    "title", obj("name", name, "type", 0, "treecode", code,
                            "left", obj("items", new JSONArray()), "right", obj("items", new JSONArray())),
                    "action", obj("name", name, "type", "normal", "url", "", "normal", "", "press", "",
                            "exetype", "notype", "eventparam", "", "package", ""),
                    "isleaf", "T", "resname", name, "price", order.optString("orderCost"),
                    "resdesc", ("0".equals(order.optString("status")) ? "Unpaid" : "Paid") + " " + order.optString("orderCost"),
                    "resurl", "", "ressuburl", "", "showurl", "", "updated", "1"));
            codes.put(code);
        }
        put(node, "items", items);
        put(node, "childtreecodelist", codes);
        put(node, "quantity", items.length());
    }

    /** The texts of the stand-in's error codes (data source CRM_ERROR_CODE). */
    private Answer errorCodes() {
        Object[][] codes = {{ERR_NO_USER, "No such user"}, {ERR_PASSWORD, "Wrong password"},
                {ERR_USER_EXISTS, "The user already exists"}, {ERR_SMS_CODE, "Wrong verification code"},
                {ERR_NOT_LOGGED_IN, "Please log in first"}, {ERR_NOT_FOUND, "Not found"},
                {ERR_PARAMS, "Invalid request"}, {ERR_POINTS, "Not enough points"},
                {ERR_UNKNOWN_TYPE, "Not supported"}, {ERR_CHECKED_IN, "Already checked in today"},
                {ERR_CHECKED_IN_TODAY, "Already checked in today"}};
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

    /**
     * The local record (fuel prices, weather) of the request's "cityId", or else of the city
     * nearest its "gps" position within half a degree; null when there is none.
     */
    private JSONObject localInfo(StubServer.Request r) {
        String cityId = r.param("cityId");
        if (cityId != null && cityId.length() > 0) {
            return data.find("local", "cityId", cityId);
        }
        JSONObject gps = r.json.optJSONObject("gps");
        if (gps == null) {
            return null;
        }
        JSONObject nearest = null;
        double best = 0.5;
        for (JSONObject local : data.list("local")) {
            double distance = Math.hypot(local.optDouble("latitude") - gps.optDouble("latitude"),
                    local.optDouble("longitude") - gps.optDouble("longitude"));
            if (distance < best) {
                best = distance;
                nearest = local;
            }
        }
        return nearest;
    }

    private Answer actionConfig() throws Exception {
        JSONArray actions = new JSONArray();
        for (JSONObject item : data.list("pushActions")) {
            JSONObject copy = new JSONObject(item.toString());
            if (item.optString("page").startsWith("/")) {
                put(copy, "page", server.getBaseUrl() + item.optString("page"));
            }
            actions.put(copy);
        }
        JSONObject config = obj("type", "302", "ver", String.valueOf(data.dataVersion),
                "ws", "ws://127.0.0.1:" + server.getPort() + "/push",
                "get", new JSONArray()
                        .put(obj("actionid", "0", "delay", 1, "extras", "", "filter", "", "isperiod", 1, "pagetype", "-1", "period", 1, "tag", "all", "type", "301"))
                        // the sync's own download of the categories (ActionService asks for the 398 list); the
                        // same entry as the action list's, so one action is stored and scheduled
                        .put(obj("actionid", "0", "delay", 0, "extras", obj("category", "upgrade|resource|content"), "filter", "", "isperiod", 1, "pagetype", "-1", "period", 0, "tag", "all", "type", "398")),
                // the push actions, and the download categories (DownloadActivityV2 reads 398 from this list)
                "action", actions
                        .put(obj("actionid", "0", "delay", 0, "extras", obj("category", "upgrade|resource|content"), "filter", "", "isperiod", 1, "pagetype", "-1", "period", 0, "tag", "all", "type", "398")),
                // the uploads: statistics (433) and crash logs (444), on Wi-Fi
                "post", new JSONArray()
                        .put(obj("actionid", "0", "delay", 120, "extras", obj("amount", "-1", "dice", "100", "netenv", "1"), "filter", "", "isperiod", 1, "pagetype", "", "period", 0, "tag", "all", "type", "433"))
                        .put(obj("actionid", "0", "delay", 180, "extras", obj("amount", "-1", "dice", "100", "netenv", "1"), "filter", "", "isperiod", 1, "pagetype", "-1", "period", 0, "tag", "all", "type", "444")));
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

    /**
     * The resource package the "resource" downloads point at: a zip holding json1.txt, the
     * resource tree from the root (what DownloadService unzips and UpdateTask reads). Sets the
     * items' "size" and "md5" to the package's, and the app store's "size" (bytes, which the
     * download notification reads) to it, as /box/download/ serves the apps' paths with it.
     */
    byte[] resourcePackage() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
        zip.putNextEntry(new java.util.zip.ZipEntry("json1.txt"));
        zip.write(treeNode("root", true).toString().getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        byte[] pack = bytes.toByteArray();
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(pack)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        for (JSONObject item : filter(data.list("downloads"), "category", "resource")) {
            put(item, "size", pack.length);
            put(item, "md5", md5.toString());
        }
        for (JSONObject app : data.list("apps")) {
            put(app, "size", String.valueOf(pack.length));
        }
        return pack;
    }

    static String seckillTime(long millis, String format) {
        return new java.text.SimpleDateFormat(format).format(new java.util.Date(millis));
    }

    /** Today as yyyy-MM-dd, the day the stand-in files check-ins, codes and reservations under. */
    private static String today() {
        return seckillTime(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    /** Records whose field is one of the values joined by "_", or all when none is given. */
    private static List<JSONObject> chosen(List<JSONObject> records, String field, String values) {
        if (values == null || values.length() == 0) {
            return records;
        }
        List<String> wanted = java.util.Arrays.asList(values.split("_"));
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject record : records) {
            if (wanted.contains(record.optString(field))) {
                result.add(record);
            }
        }
        return result;
    }

    private static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Products priced from min up to max (no upper bound when max is 0). */
    private static List<JSONObject> priced(List<JSONObject> products, double min, double max) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject product : products) {
            double price = toDouble(product.optString("price"));
            if (price >= min && (max <= 0 || price <= max)) {
                result.add(product);
            }
        }
        return result;
    }

    /**
     * The filter groups (AttributeGroup) of the products: their brands, their categories and the
     * price ranges (steps of 50, "0-50") they fall in; each value's sysNo is what 701 filters by.
     */
    private JSONArray conditions(List<JSONObject> products) {
        java.util.Set<String> brands = new java.util.TreeSet<String>();
        java.util.Set<String> cats = new java.util.TreeSet<String>();
        java.util.Set<Integer> steps = new java.util.TreeSet<Integer>();
        for (JSONObject product : products) {
            brands.add(product.optString("brand"));
            cats.add(product.optString("catCode"));
            steps.add((int) (toDouble(product.optString("price")) / 50));
        }
        JSONArray brandItems = new JSONArray();
        for (String brand : brands) {
            brandItems.put(obj("sysNo", brand, "valueDescription", brand));
        }
        JSONArray catItems = new JSONArray();
        for (String cat : cats) {
            JSONObject category = data.find("categories", "catCode", cat);
            catItems.put(obj("sysNo", cat, "valueDescription", category == null ? cat : category.optString("catName")));
        }
        JSONArray priceItems = new JSONArray();
        for (Integer step : steps) {
            String range = (step * 50) + "-" + (step * 50 + 50);
            priceItems.put(obj("sysNo", range, "valueDescription", range));
        }
        return new JSONArray().put(obj("sysNo", "1", "attributeName", "Brand", "attributeDesc", "brand", "items", brandItems))
                .put(obj("sysNo", "2", "attributeName", "Category", "attributeDesc", "attribute", "items", catItems))
                .put(obj("sysNo", "3", "attributeName", "Price", "attributeDesc", "price", "items", priceItems));
    }

    /** A product as the mall's Product reads it. */
    private static JSONObject mallProduct(JSONObject p) throws Exception {
        JSONObject product = new JSONObject(p.toString());
        put(product, "name", p.optString("prodName"));
        put(product, "memberPrice", p.optString("price"));
        // the list's sysNo is what the detail page asks 703 for and picks its variant by
        put(product, "sysNo", p.optString("prodCode"));
        put(product, "quantity", String.valueOf(p.optInt("stock")));
        return product;
    }

    private List<JSONObject> cartOf(CrmData.User user) {
        return user == null ? new ArrayList<JSONObject>() : filter(data.list("cart"), "userid", user.id);
    }

    private Answer cart(StubServer.Request r) throws Exception {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        String op = r.json.optString("opType", "0");
        // the mall's CartRequest sends its lines in "prodInfos"; others one line in the body
        JSONArray items = r.json.optJSONArray("prodInfos");
        if (items == null) {
            items = new JSONArray().put(r.json);
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String carId = item.optString("carId");
            JSONObject line = carId.length() == 0 ? null : data.find("cart", "carId", carId);
            if ("2".equals(op) || "delete".equals(op)) {
                data.remove("cart", "carId", carId);
            } else if (line != null && ("1".equals(op) || "3".equals(op) || "update".equals(op))) {
                // a line of the cart: its count is set
                put(line, "prodNum", toInt(item.optString("prodNum"), 1));
            } else if ("1".equals(op) || "add".equals(op)) {
                String code = item.optString("prodCode", item.optString("prodId"));
                JSONObject product = data.find("products", "prodCode", code);
                if (product == null) {
                    product = data.find("products", "prodId", code);
                }
                if (product == null) {
                    return fail(ERR_NOT_FOUND, "no such product");
                }
                for (JSONObject cartLine : cartOf(user)) {
                    if (product.optString("prodCode").equals(cartLine.optString("prodCode"))) {
                        line = cartLine;
                    }
                }
                int count = toInt(item.optString("prodNum"), 1);
                if (line == null) {
                    data.add("cart", obj("carId", data.newId("CART"), "userid", user.id,
                            "prodId", product.optString("prodId"), "prodCode", product.optString("prodCode"),
                            "prodName", product.optString("prodName"), "price", product.optString("price"),
                            "memberPrice", product.optString("price"), "prodNum", count));
                } else {
                    put(line, "prodNum", line.optInt("prodNum") + count);
                }
            }
        }
        List<JSONObject> lines = cartOf(user);
        int count = 0;
        for (JSONObject line : lines) {
            count += line.optInt("prodNum");
        }
        // prodCount: the number of lines (what the cart screen shows after a delete)
        return ok(obj("carList", array(lines), "count", count, "prodInfos", array(lines),
                "prodCount", String.valueOf(lines.size())));
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    /** Shipping: free from 99, else express (S1) 10 and post (S2) 5; none chosen yet costs 0. */
    private static double shipPrice(String shipSysNo, double total) {
        if (shipSysNo == null || shipSysNo.length() == 0 || total >= 99) {
            return 0;
        }
        return "S1".equals(shipSysNo) ? 10 : 5;
    }

    private static JSONArray payTypes() {
        return new JSONArray().put(obj("sysNo", "41", "typeName", "Alipay", "isOnline", "1"))
                .put(obj("sysNo", "43", "typeName", "UnionPay", "isOnline", "1"))
                .put(obj("sysNo", "44", "typeName", "Cash on delivery", "isOnline", "0"));
    }

    /**
     * The order page's 109 (ShipAddressRequest): the shipping methods to the address's area, then,
     * once one is chosen (shipSysNo), the ways to pay.
     */
    private Answer shipTypes(StubServer.Request r) {
        if (user(r) == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        if (data.find("cities", "id", r.param("areaSysNo")) == null) {
            return fail(ERR_PARAMS, "no delivery to this area");
        }
        String ship = r.param("shipSysNo");
        if (ship == null || ship.length() == 0) {
            return ok(obj("shippingTypes", new JSONArray().put(obj("sysNo", "S1", "shipName", "Express", "shipDesc", "1-2 days"))
                    .put(obj("sysNo", "S2", "shipName", "Post", "shipDesc", "3-5 days"))));
        }
        return ok(obj("payTypes", payTypes()));
    }

    /** A kept address as the mall's AddressBook reads it: its area with the city and province above it. */
    private JSONObject addressBook(JSONObject a) {
        JSONObject area = data.find("cities", "id", a.optString("areaSysNo"));
        JSONObject city = area == null ? null : data.find("cities", "id", area.optString("p"));
        JSONObject province = city == null ? null : data.find("cities", "id", city.optString("p"));
        return obj("addressId", a.optString("addressId"), "customerId", a.optString("userid"), "firstName", a.optString("name"),
                "mobile", a.optString("mobile"), "phone", a.optString("mobile"), "address1", a.optString("address"),
                "zip", a.optString("zipCode"), "default", String.valueOf("1".equals(a.optString("isDefault"))),
                "areaInfo", obj("province", region(province), "city", region(city), "area", obj("sysNo", a.optString("areaSysNo"), "name", region(area).optString("name"))));
    }

    private static JSONObject region(JSONObject c) {
        return obj("sysNo", c == null ? "" : c.optString("id"), "name", c == null ? "" : c.optString("name"));
    }

    /** The member's addresses as the mall's address screens read them (111's "addresses"). */
    private JSONArray addressBooks(CrmData.User user) {
        JSONArray books = new JSONArray();
        for (JSONObject address : filter(data.list("addresses"), "userid", user.id)) {
            books.put(addressBook(address));
        }
        return books;
    }

    /**
     * The lines bought: the cart's lines named in prodIds ("A,B," or "A_promotion,B"); a product
     * not in the cart (bought at once from its page) as one unit.
     */
    private List<JSONObject> boughtLines(CrmData.User user, String prodIds) {
        List<JSONObject> lines = new ArrayList<JSONObject>();
        for (String id : prodIds.split(",")) {
            String code = id.split("_")[0];
            JSONObject product = data.find("products", "prodCode", code);
            JSONObject line = null;
            for (JSONObject cartLine : cartOf(user)) {
                if (code.equals(cartLine.optString("prodCode"))) {
                    line = cartLine;
                }
            }
            if (line == null && product != null) {
                line = obj("prodId", product.optString("prodId"), "prodCode", code, "prodName", product.optString("prodName"),
                        "price", product.optString("price"), "memberPrice", product.optString("price"), "prodNum", 1);
            }
            if (line != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * The order check (106, settling the cart or buying one product at once): the cart lines named in prodIds ("A,B" or
     * "A_promotion,B"), the member's default address, the ways to pay, the coupons and the totals.
     */
    private Answer orderCheck(StubServer.Request r) throws Exception {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        JSONArray products = new JSONArray();
        double total = 0;
        int points = 0;
        for (JSONObject line : boughtLines(user, r.json.optString("prodIds"))) {
            JSONObject product = data.find("products", "prodCode", line.optString("prodCode"));
            products.put(put(new JSONObject(line.toString()), "quantity", String.valueOf(product.optInt("stock"))));
            total += product.optDouble("price", 0) * line.optInt("prodNum", 1);
            points += toInt(product.optString("point"), 0) * line.optInt("prodNum", 1);
        }
        if (products.length() == 0) {
            return fail(ERR_PARAMS, "nothing to settle");
        }
        JSONObject address = null;
        for (JSONObject a : filter(data.list("addresses"), "userid", user.id)) {
            if (address == null || "1".equals(a.optString("isDefault"))) {
                address = a;
            }
        }
        JSONArray coupons = new JSONArray();
        for (JSONObject coupon : data.list("coupons")) {
            if ("0".equals(coupon.optString("status")) && total >= coupon.optDouble("minimum", 0)) {
                coupons.put(obj("couponCode", coupon.optString("couponCode"), "sysNo", coupon.optString("couponid"),
                        "name", coupon.optString("title"), "price", coupon.optString("amount"), "endTime", coupon.optString("endDate")));
            }
        }
        JSONObject answer = obj("products", products, "payInfo", payTypes(), "shipInfo", new JSONObject(), "shipPrice", "0",
                "coupons", coupons, "totalProdPrice", money(total), "orderTotalPrice", money(total), "totalPrice", money(total),
                "orderTotalPoint", String.valueOf(points));
        if (address != null) {
            put(answer, "addressBook", addressBook(address));
        }
        return ok(answer);
    }

    private Answer submitOrder(StubServer.Request r) {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        List<JSONObject> lines = cartOf(user);
        // the purchase screen names the products bought ("A,B,"); the rest stay in the cart
        String prodIds = r.json.optString("prodIds");
        if (prodIds.length() > 0) {
            lines = boughtLines(user, prodIds);
        }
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
        // what is to be paid: with the shipping chosen and less the coupon used
        JSONObject coupon = data.find("coupons", "couponCode", r.json.optString("couponCode"));
        put(order, "orderCost", money(Math.max(0, total - (coupon == null ? 0 : coupon.optDouble("amount", 0)))
                + shipPrice(r.json.optString("shipSysNo"), total)));
        put(order, "orderName", order.optString("orderNo"));
        put(order, "paySysNo", r.json.optString("paySysNo"));
        put(order, "couponCode", r.json.optString("couponCode"));
        if ("41".equals(r.json.optString("paySysNo"))) {
            // the merchant's Alipay account the app signs the payment with (stand-in values)
            put(order, "alipay", obj("alipayparter", "2088000000000000", "alipayseller", "pay@example.com",
                    "alipayprivatekey", "", "alipaypublickey", ""));
        }
        return ok(order);
    }

    private Answer address(StubServer.Request r) {
        CrmData.User user = user(r);
        if (user == null) {
            return fail(ERR_NOT_LOGGED_IN, "login first");
        }
        String op = r.json.optString("opType", "0");
        String id = first(r, "addressId", "shipSysNo");
        if (r.type == 152) {
            // SaveAddressRequest: 1 saves (address id "0" is a new one), 2 deletes
            op = "2".equals(op) ? "3" : (id == null || "0".equals(id) ? "1" : "2");
        }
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
        // QaRequest names its operations; 1..5 stand for the same
        String[] names = {"hotQuestion", "askQuestion", "viewQuestion", "myQuestion", "searchQuestion"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(op)) {
                op = String.valueOf(i + 1);
            }
        }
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
            return question == null ? fail(ERR_NOT_FOUND, "no such question") : ok(qaAnswer(question));
        }
        List<JSONObject> questions = data.list("questions");
        if ("4".equals(op)) {
            questions = user == null ? new ArrayList<JSONObject>() : filter(questions, "userId", user.id);
        } else if ("5".equals(op)) {
            questions = search(questions, r.param("keyWord"));
        }
        // the list as ListResult/ConfigItem read it: title is the question's id, subtitle its text,
        // label its time and imageUrl its first answer
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject question : questions) {
            JSONArray answers = question.optJSONArray("answers");
            items.add(obj("title", question.optString("itemId"), "subtitle", question.optString("title"),
                    "cont", question.optString("content"), "code", question.optString("hot"), "label", question.optString("time"),
                    "imageUrl", answers != null && answers.length() > 0 ? answers.optJSONObject(0).optString("content") : "",
                    "enabledFlag", answers != null && answers.length() > 0 ? "1" : "0"));
        }
        JSONObject answer = page(r, items, "items");
        put(answer, "totalRecrd", items.size());
        return ok(answer);
    }

    /** A question with its answers as ContentBlock reads it: the answers are its labels. */
    private static JSONObject qaAnswer(JSONObject question) {
        JSONArray labels = new JSONArray();
        JSONArray answers = question.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            labels.put(obj("name", answers.optJSONObject(i).optString("time"), "value", answers.optJSONObject(i).optString("content")));
        }
        // the heading is the question, the summary its time
        return obj("title", question.optString("title"), "summary", question.optString("time"),
                "cont", question.optString("content"), "labels", labels, "items", new JSONArray());
    }

    /**
     * A BA's work schedules. 448 (ScheduleQuery) operation 0 adds, 1 modifies, 2 deletes one by its
     * scheduleID, 3 deletes the scheduleIDs listed (answering those not found as NoscheduleId);
     * answers the schedule's days as "records" (ScheduleRecordList). 145 (WorkScheduleRequest) lists
     * the BA's schedule days in ba_array[0].schedules (Reservation).
     */
    private Answer schedule(StubServer.Request r) throws Exception {
        String baid = r.json.optString("baid");
        if (r.type == 145) {
            JSONArray days = new JSONArray();
            for (JSONObject schedule : filter(data.list("schedules"), "baid", baid)) {
                for (JSONObject day : scheduleDays(schedule)) {
                    days.put(day);
                }
            }
            return ok(obj("ba_array", new JSONArray().put(obj("baid", baid, "schedules", days))));
        }
        if (baid.length() == 0) {
            return fail(ERR_PARAMS, "baid missing");
        }
        String op = r.json.optString("operation");
        JSONObject schedule = data.find("schedules", "scheduleID", r.param("scheduleID"));
        if ("0".equals(op)) {
            schedule = data.add("schedules", copyParams(r, obj("scheduleID", data.newId("S"))));
        } else if ("1".equals(op) || "2".equals(op)) {
            if (schedule == null) {
                return fail(ERR_NOT_FOUND, "no such schedule");
            }
            if ("2".equals(op)) {
                data.list("schedules").remove(schedule);
                return ok(obj("records", new JSONArray()));
            }
            copyParams(r, schedule);
        } else if ("3".equals(op)) {
            JSONArray ids = r.json.optJSONArray("scheduleIDs");
            JSONArray missing = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (!data.remove("schedules", "scheduleID", ids.optString(i))) {
                    missing.put(ids.optString(i));
                }
            }
            return ok(obj("NoscheduleId", missing));
        } else {
            return fail(ERR_PARAMS, "unknown operation");
        }
        JSONArray records = new JSONArray();
        for (JSONObject day : scheduleDays(schedule)) {
            records.put(obj("counterID", day.optString("counterID"), "scheduleID", day.optString("scheduleID"),
                    "reserveID", "", "delflag", "0", "start", day.optString("date") + " " + hour(schedule.optString("startTime")),
                    "end", day.optString("date") + " " + hour(schedule.optString("endTime"))));
        }
        return ok(obj("records", records));
    }

    /** Each day of a schedule from its startDate to its endDate, as Reservation reads one. */
    private List<JSONObject> scheduleDays(JSONObject schedule) throws Exception {
        List<JSONObject> days = new ArrayList<JSONObject>();
        // the counter's name as the schedule's BA lists its counters
        String counterName = schedule.optString("counterID");
        for (CrmData.User ba : data.baUsers()) {
            JSONArray counters = ba.profile.optJSONArray("counters");
            for (int i = 0; counters != null && i < counters.length(); i++) {
                if (ba.profile.optString("baid").equals(schedule.optString("baid"))
                        && counters.optJSONObject(i).optString("counterID").equals(schedule.optString("counterID"))) {
                    counterName = counters.optJSONObject(i).optString("counterName");
                }
            }
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTime(format.parse(schedule.optString("startDate")));
        java.util.Date end = format.parse(schedule.optString("endDate", schedule.optString("startDate")));
        while (!day.getTime().after(end) && days.size() < 62) {
            days.add(obj("scheduleID", schedule.optString("scheduleID"), "date", format.format(day.getTime()),
                    "time", hour(schedule.optString("startTime")) + "-" + hour(schedule.optString("endTime")),
                    "counterID", schedule.optString("counterID"), "counterName", counterName,
                    "reserveID", "", "delflag", "0"));
            day.add(java.util.Calendar.DATE, 1);
        }
        return days;
    }

    /** An hour as two digits ("9" gives "09"). */
    private static String hour(String value) {
        return String.format("%02d", toInt(value, 0));
    }

    /**
     * A page of calendar events of a ctype (CtypeRequest, 383; ActivityPage reads it): the page is
     * the version the app asks for after its stored one, so version 1 holds the vaccines (free ones
     * ruletype 0) of the member's first child (their owner), dated from its birthday, later versions
     * nothing.
     */
    private Answer vaccinePage(StubServer.Request r) {
        String ctype = r.json.optString("ctype");
        List<JSONObject> items = new ArrayList<JSONObject>();
        CrmData.User user = user(r);
        // the member's children as kept by 438, else as the member record names them
        JSONArray babies = user == null ? null : array(filter(data.list("children"), "userid", user.id));
        if (babies != null && babies.length() == 0) {
            babies = user.profile.optJSONArray("customerBabyInfo");
        }
        if (toInt(r.param("page"), 1) == 1 && babies != null && babies.length() > 0) {
            java.util.Date birthday = parseDay(babies.optJSONObject(0).optString("birthday"));
            for (JSONObject vaccine : data.list("vaccines")) {
                java.util.Calendar day = java.util.Calendar.getInstance();
                day.setTime(birthday);
                day.add(java.util.Calendar.MONTH, vaccine.optInt("month"));
                String start = seckillTime(day.getTimeInMillis(), "yyyy-MM-dd");
                day.add(java.util.Calendar.MONTH, 1);
                items.add(obj("id", vaccine.optString("id"), "owner", babies.optJSONObject(0).optString("itemId"), "startdate", start,
                        "enddate", seckillTime(day.getTimeInMillis(), "yyyy-MM-dd"), "title", vaccine.optString("name"),
                        "info", vaccine.optString("name"), "ruletype", "0", "actionid", "", "actiontype", "",
                        "alert", new JSONArray().put(obj("date", start, "memo", vaccine.optString("name") + ": " + vaccine.optString("desc")))));
            }
        }
        return ok(obj("ctype", ctype, "page", r.param("page"), "total", String.valueOf(items.size()), "items", array(items)));
    }

    private static java.util.Date parseDay(String day) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (java.text.ParseException e) {
            return new java.util.Date();
        }
    }

    /** The Wi-Fi box: status, info, hotspot and content commands. */
    JSONObject handleBox(int type, JSONObject info) throws Exception {
        JSONObject answer = obj("error", 0, "type", type);
        if (info.has("deviceId")) {
            data.add("boxClients", obj("deviceId", info.optString("deviceId"), "type", type));
            put(answer, "clients", filter(data.list("boxClients"), "type", null).size());
        }
        switch (type) {
            case 11301: // BoxInfoRequest: the box's id, its type (1: open access, 2: timed), the
                        // phone's mac as the box sees it and the phone's number (the demo member's)
                put(answer, "id", "BOX-STUB");
                put(answer, "boxtype", 1);
                put(answer, "mac", info.optString("wifi"));
                put(answer, "num", data.findUser("13800000000") != null ? "13800000000" : "");
                break;
            case 11433: // StatReportRequest (the colar flavour's cycle task): the phone's report, kept
                data.add("boxReports", new JSONObject(info.toString()));
                break;
            case 11302: // BoxStatusRequest: seconds of access left, -1 for no limit
                put(answer, "time", -1);
                break;
            case 11305: // HotspotRequest: the box's own Wi-Fi networks
                put(answer, "hotpots", obj("wifis", new JSONArray().put(obj("ssid", "crm-box", "psw", "",
                        "st", "NONE", "at", "0"))));
                break;
            case 11398: { // ContentRequest: the box's download lists (as the server's 398 answers)
                JSONArray lists = new JSONArray();
                List<String> categories = new ArrayList<String>();
                for (JSONObject item : data.list("downloads")) {
                    if (!categories.contains(item.optString("category"))) {
                        categories.add(item.optString("category"));
                    }
                }
                for (String category : categories) {
                    List<JSONObject> items = new ArrayList<JSONObject>();
                    for (JSONObject item : filter(data.list("downloads"), "category", category)) {
                        JSONObject copy = new JSONObject(item.toString());
                        put(copy, "url", server.getBaseUrl() + "/box" + item.optString("url"));
                        items.add(copy);
                    }
                    lists.put(obj("type", "398", "category", category, "download", array(items),
                            "totalRecord", items.size(), "truncate", "0"));
                }
                put(answer, "count", String.valueOf(filter(data.list("boxClients"), "type", null).size()));
                put(answer, "inlist", "0");
                put(answer, "maxcnnlimit", "10");
                put(answer, "content", obj("398s", lists));
                break;
            }
            default:
                break;
        }
        return answer;
    }
}
