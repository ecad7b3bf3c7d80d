package net.zenvotro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the stand-in CRM server knows, in memory: users and sessions, points, sign-ins and scans,
 * and named record lists (products, orders, articles, ...). Seeded in code; requests change it.
 */
public class CrmData {

    /** A member: login name (mobile), password and profile. */
    public static class User {
        public String id;
        public String name;
        public String password;
        public boolean activated = true;
        public int points;
        public JSONObject profile = new JSONObject();
    }

    private final AtomicInteger lastId = new AtomicInteger(1000);
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new LinkedHashMap<String, String>();
    private final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
    private final Map<String, List<JSONObject>> lists = new LinkedHashMap<String, List<JSONObject>>();
    /** Navigation and action data version, raised when the tree changes. */
    public int dataVersion = 1;

    public CrmData() {
        seed();
    }

    public synchronized String newId(String prefix) {
        return prefix + lastId.incrementAndGet();
    }

    // ---- users ----

    public synchronized User findUser(String name) {
        if (name == null) {
            return null;
        }
        User user = users.get(name);
        if (user == null) {
            for (User u : users.values()) {
                if (name.equals(u.id) || name.equals(u.profile.optString("mobile"))
                        || name.equals(u.profile.optString("email"))) {
                    return u;
                }
            }
        }
        return user;
    }

    public synchronized User addUser(String name, String password, JSONObject profile) {
        User user = new User();
        user.id = newId("C");
        user.name = name;
        user.password = password;
        user.profile = profile == null ? new JSONObject() : profile;
        put(user.profile, "customerId", user.id);
        put(user.profile, "userName", name);
        if (!user.profile.has("mobile")) {
            put(user.profile, "mobile", name);
        }
        // the scan records (ScanRecordDao) are kept per member and business license
        if (!user.profile.has("businessLicense")) {
            put(user.profile, "businessLicense", "");
        }
        users.put(name, user);
        return user;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    public synchronized String openSession(User user) {
        String token = "T" + Long.toHexString(System.nanoTime()) + user.id;
        sessions.put(token, user.name);
        return token;
    }

    public synchronized User sessionUser(String token) {
        String name = token == null ? null : sessions.get(token);
        return name == null ? null : users.get(name);
    }

    public synchronized void closeSession(String token) {
        sessions.remove(token);
    }

    public synchronized String newSmsCode(String mobile) {
        String code = String.valueOf(100000 + (Math.abs(mobile.hashCode()) + lastId.incrementAndGet()) % 900000);
        smsCodes.put(mobile, code);
        return code;
    }

    public synchronized boolean checkSmsCode(String mobile, String code) {
        return code != null && mobile != null && code.equals(smsCodes.get(mobile));
    }

    /** The members, most points first. */
    public synchronized List<User> usersByPoints() {
        List<User> result = new ArrayList<User>(users.values());
        java.util.Collections.sort(result, new java.util.Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return b.points - a.points;
            }
        });
        return result;
    }

    /** The beauty advisors: members with a baid. */
    public synchronized List<User> baUsers() {
        List<User> result = new ArrayList<User>();
        for (User user : users.values()) {
            if (user.profile.has("baid")) {
                result.add(user);
            }
        }
        return result;
    }

    // ---- record lists ----

    public synchronized List<JSONObject> list(String name) {
        List<JSONObject> list = lists.get(name);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            lists.put(name, list);
        }
        return list;
    }

    public synchronized JSONObject find(String name, String key, String value) {
        for (JSONObject record : list(name)) {
            if (value != null && value.equals(record.optString(key))) {
                return record;
            }
        }
        return null;
    }

    public synchronized JSONObject add(String name, JSONObject record) {
        list(name).add(record);
        return record;
    }

    public synchronized boolean remove(String name, String key, String value) {
        JSONObject record = find(name, key, value);
        return record != null && list(name).remove(record);
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static JSONArray array(List<JSONObject> records) {
        JSONArray array = new JSONArray();
        for (JSONObject record : records) {
            array.put(record);
        }
        return array;
    }

    // ---- seed data ----

    private void seed() {
        User demo = addUser("13800000000", "123456", obj("nickName", "Demo", "email", "demo@example.com",
                "gender", "1", "birthday", "19900101", "province", "Shanghai", "provinceId", "31", "city", "Shanghai", "cityId", "021",
                "customerBabyInfo", new JSONArray().put(obj("itemId", "B1", "name", "Mia", "birthday", "2026-06-01", "sex", "2"))));
        demo.points = 120;
        User ba = addUser("13900000000", "123456", obj("nickName", "BA Lin", "role", "ba"));
        ba.points = 30;
        put(ba.profile, "baid", "BA001");
        // the BA is a clerk of the demo member's store (the same business licence): the member its
        // manager (identity 0), the BA a shop assistant (1); the member's name (lastName)
        put(demo.profile, "businessLicense", "BL001");
        put(ba.profile, "businessLicense", "BL001");
        put(demo.profile, "identity", "0");
        put(ba.profile, "identity", "1");
        put(demo.profile, "lastName", "Demo Li");
        put(ba.profile, "contact_id", "CT001");
        put(ba.profile, "city", "Shanghai");
        put(ba.profile, "level", "3");
        put(ba.profile, "star", "4");
        put(ba.profile, "name", "BA Lin");
        put(ba.profile, "counters", new JSONArray().put(obj("counterID", "CNT1", "counterName", "Central Store counter"))
                .put(obj("counterID", "CNT2", "counterName", "Riverside Mall counter")));

        // the BA's customers (the BA's customer page, 135): "return_visit" the next visit planned
        add("baCustomers", obj("baid", "BA001", "customer_id", demo.id, "contact_id", "CT100", "remark", "Prefers skin care",
                "liked_Prod", new JSONArray().put("Night cream"), "return_visit", obj("time", "", "remark", "")));
        // a customer's reservation with the BA (ShopInfo: "userId" the reservation as its service sends it
        // back, "type" the day, "status" the time), served with the customer's verify code "code"
        add("reservations", obj("reservation_id", "R1", "userId", "R1", "tag", "R1", "baId", "BA001", "baName", "Demo",
                "name", "Demo", "telephone", "13800000000", "remark", "Gold member", "content", "Facial",
                "poiAddress", "Central Store counter", "type", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                "status", "10:00", "enabled", "0", "code", "8888"));
        add("baReviews", obj("baid", "BA001", "name", "Demo", "level", "1", "time", "2026-11-02", "content", "Very helpful", "star", "5"));
        add("pointHistory", obj("userid", demo.id, "point", 120, "reason", "Welcome points", "time", "1767225600000", "total", 120));
        add("pointHistory", obj("userid", ba.id, "point", 30, "reason", "Welcome points", "time", "1767225600000", "total", 30));
        // a member signed up in a store, not yet activated in the app (FC_2121 sets its password)
        addUser("13500000000", null, obj("nickName", "Store member")).activated = false;

        // start screen adverts (ScreenInfoRequest): the image is served as /advert/<advertImgFileName>
        add("adverts", obj("advertName", "Winter offer", "advertTreeCode", "", "advertDuration", "2",
                "advertImgFileName", "winter.png", "advertStartTime", "2026-01-01", "advertEndTime", "2099-12-31", "color", "3366CC"));

        // navigation tree: the root (any "root_<group>" code) with the main tabs and their pages
        // a node's action (NaviEngine): "actiontype" normal (default), web (its "url") or execute (its "eventparam")
        // a node's title bar: "right" the tree codes of its right buttons
        add("tree", obj("treecode", "root", "ptreecode", "", "fc", "FC_MAIN", "fv", "", "name", "Home", "version", "1"));
        // (a tab's fc/fv pick its controller and page in res/xml/configuration_main.xml)
        add("tree", obj("treecode", "home", "ptreecode", "root", "fc", "FC_4200", "fv", "FV_2000", "name", "Home", "version", "1"));
        // a list page's "param": the format of its rows (T = text of the named column, I = image)
        JSONArray titleAndText = new JSONArray().put(obj("item", "1", "type", "T", "data", "resname"))
                .put(obj("item", "2", "type", "T", "data", "resdesc", "color", "#666666"));
        add("tree", obj("treecode", "news", "ptreecode", "root", "fc", "FC_4100", "fv", "FV_1000", "name", "News", "version", "1",
                "param", obj("format", titleAndText)));
        add("tree", obj("treecode", "mall", "ptreecode", "root", "fc", "FC_3000", "fv", "FV_1P00", "name", "Mall", "version", "1"));
        add("tree", obj("treecode", "mall_search", "ptreecode", "mall", "fc", "FC_3700", "fv", "", "name", "Search", "version", "1"));
        add("tree", obj("treecode", "mall_list", "ptreecode", "mall", "fc", "FC_ML_120", "fv", "", "name", "Product list", "version", "1"));
        add("tree", obj("treecode", "member", "ptreecode", "root", "fc", "FC_2000", "fv", "FV_1000", "name", "Me", "version", "1",
                "param", obj("format", new JSONArray().put(obj("item", "1", "type", "T", "data", "resname")))));
        add("tree", obj("treecode", "calendar", "ptreecode", "root", "fc", "FC_B000", "fv", "FV_1000", "name", "Calendar", "version", "1"));
        // seckill: a main tab, as FC_SeckillActivity runs inside the tab group (getParent()); its tickets are the "films"
        add("tree", obj("treecode", "seckill", "ptreecode", "root", "fc", "FC_Seckill", "fv", "", "name", "Seckill", "version", "1"));
        // a content page's "category": the tags of the downloads it lists (a download's "tag")
        add("tree", obj("treecode", "home_articles", "ptreecode", "home", "fc", "FC_4210", "fv", "FV_1003", "name", "Articles", "version", "1",
                "category", new JSONArray().put("articles")));
        add("tree", obj("treecode", "home_scan", "ptreecode", "home", "fc", "FC_X002_SCAN", "fv", "", "name", "Scan", "version", "1"));
        // promotions: a main tab, as its page opens the next screen on its host's parent (getParent())
        add("tree", obj("treecode", "home_activities", "ptreecode", "root", "fc", "FC_SalesPromotion", "fv", "FV_SalesPromotion", "name", "Promotions", "version", "1"));
        // the promotion categories (FC_SalesPromotion's tabs): each lists the activities of its "acttype"
        add("tree", obj("treecode", "activities_scan", "ptreecode", "home_activities", "fc", "FC_SalesPromotion", "fv", "", "name", "Scan promotions", "version", "1", "acttype", "1"));
        add("tree", obj("treecode", "activities_store", "ptreecode", "home_activities", "fc", "FC_SalesPromotion", "fv", "", "name", "Store events", "version", "1", "acttype", "2"));
        add("tree", obj("treecode", "home_checkin", "ptreecode", "home", "fc", "FC_DailySignIn", "fv", "", "name", "Daily check-in", "version", "1"));
        add("tree", obj("treecode", "home_qa", "ptreecode", "home", "fc", "FC_C100", "fv", "", "name", "Q&A", "version", "1",
                "right", new JSONArray().put("qa_ask")));
        add("tree", obj("treecode", "qa_ask", "ptreecode", "home_qa", "fc", "FC_C300", "fv", "", "name", "Ask a question", "version", "1"));
        add("tree", obj("treecode", "home_my_questions", "ptreecode", "home", "fc", "FC_C200", "fv", "", "name", "My questions", "version", "1"));
        // a news page (FC_4500) lists the news of the tags its "category" names (^ for ", the default one first shown)
        String newsTags = "{^tags^:[{^key^:^tag^,^value^:^news^,^text^:^All news^,^default^:^1^}]}";
        add("tree", obj("treecode", "home_news", "ptreecode", "home", "fc", "FC_4500", "fv", "", "name", "Latest news", "version", "1",
                "category", newsTags));
        add("tree", obj("treecode", "home_news_search", "ptreecode", "home", "fc", "FC_4501", "fv", "", "name", "Search news", "version", "1"));
        add("tree", obj("treecode", "home_favorites", "ptreecode", "home", "fc", "FC_2D00", "fv", "", "name", "My favorites", "version", "1"));
        add("tree", obj("treecode", "home_history", "ptreecode", "home", "fc", "FC_2E00", "fv", "", "name", "Browse history", "version", "1"));
        add("tree", obj("treecode", "home_web", "ptreecode", "home", "fc", "FC_WEB", "fv", "", "name", "Offers", "version", "1",
                "actiontype", "web", "url", "file:///android_asset/web/offers.html"));
        add("tree", obj("treecode", "home_nearby", "ptreecode", "home", "fc", "FC_9101", "fv", "FV_1W00", "name", "Nearby", "version", "1"));
        // Nearby's grid (FV_1W00), under the weather and the fuel prices: what the member does around
        add("tree", obj("treecode", "nearby_checkin", "ptreecode", "home_nearby", "fc", "FC_DailySignIn", "fv", "", "name", "Daily check-in", "version", "1"));
        // a document form: its "prodcode" names the form's template (docTemplates acvtcode); "reply" and
        // "search" the TempData keys of the tree code a filled form is filed under (else its own)
        add("tree", obj("treecode", "home_document", "ptreecode", "home", "fc", "FC_X004", "fv", "", "name", "Store visit report",
                "version", "1", "prodcode", "DOC1", "reply", "home_document", "search", "home_document"));
        // the health gas station lists the articles whose type is its tree code
        add("tree", obj("treecode", "home_health", "ptreecode", "home", "fc", "FC_HealthGasStation", "fv", "", "name", "Health gas station",
                "version", "1"));
        add("tree", obj("treecode", "home_face_match", "ptreecode", "home", "fc", "FC_X003", "fv", "", "name", "Face match", "version", "1"));
        add("tree", obj("treecode", "home_box_phone", "ptreecode", "home", "fc", "FC_AmsPhone", "fv", "", "name", "My phone number", "version", "1"));
        // the live broadcast (FV_1000_LiveBroadcast): each entry's "desc" is its time, "longdesc" its text, "sapcode" its start;
        // an entry opens the broadcast's page at its part
        add("tree", obj("treecode", "home_live", "ptreecode", "home", "fc", "FC_AmsLive", "fv", "FV_1000", "name", "Live broadcast", "version", "1"));
        add("tree", obj("treecode", "live_1", "ptreecode", "home_live", "fc", "FC_WEB", "fv", "", "name", "Opening",
                "actiontype", "web", "url", "file:///android_asset/web/live.html#live_1", "desc", "10:00",
                "longdesc", "The new season opens", "sapcode", "20261201 10:00", "version", "1"));
        add("tree", obj("treecode", "live_2", "ptreecode", "home_live", "fc", "FC_WEB", "fv", "", "name", "Prize draw",
                "actiontype", "web", "url", "file:///android_asset/web/live.html#live_2", "desc", "11:00",
                "longdesc", "The first prizes are drawn", "sapcode", "20261201 11:00", "version", "1"));
        add("tree", obj("treecode", "live_3", "ptreecode", "home_live", "fc", "FC_WEB", "fv", "", "name", "Closing",
                "actiontype", "web", "url", "file:///android_asset/web/live.html#live_3", "desc", "12:00",
                "longdesc", "The grand prize", "sapcode", "20991231 12:00", "version", "1"));
        // the prize process (FV_1000_PrizeProcess): a step lights up when content tagged with its "image" (["tag"]) arrives
        add("tree", obj("treecode", "home_prizes", "ptreecode", "home", "fc", "FC_AmsPrize", "fv", "FV_1000", "name", "Prize process", "version", "1"));
        add("tree", obj("treecode", "prize_0", "ptreecode", "home_prizes", "fc", "", "fv", "", "name", "Grand prize",
                "longdesc", "A trip for two", "version", "1"));
        add("tree", obj("treecode", "prize_1", "ptreecode", "home_prizes", "fc", "FC_WEB", "fv", "", "name", "Step 1", "desc", "1",
                "longdesc", "Scan a product", "image", "[\"prize_1\"]", "actiontype", "web",
                "url", "file:///android_asset/web/offers.html", "version", "1"));
        add("tree", obj("treecode", "prize_2", "ptreecode", "home_prizes", "fc", "FC_WEB", "fv", "", "name", "Step 2", "desc", "2",
                "longdesc", "Share the campaign", "image", "[\"prize_2\"]", "actiontype", "web",
                "url", "file:///android_asset/web/offers.html", "version", "1"));
        // the question challenge (FCChallengeActivity in FC_9100_Setting): its first entry starts the questions
        add("tree", obj("treecode", "home_challenge", "ptreecode", "home", "fc", "FC_Challenge", "fv", "FV_Challenge", "name", "Challenge", "version", "1"));
        add("tree", obj("treecode", "challenge_start", "ptreecode", "home_challenge", "fc", "FC_Question", "fv", "", "name", "Questions", "version", "1"));
        add("tree", obj("treecode", "challenge_intro", "ptreecode", "home_challenge", "fc", "FC_WEB", "fv", "", "name", "How it works",
                "actiontype", "web", "url", "file:///android_asset/web/challenge.html", "version", "1"));
        add("tree", obj("treecode", "challenge_ranking", "ptreecode", "home_challenge", "fc", "FC_2271", "fv", "", "name", "Ranking", "version", "1"));
        // the brand home page (FC_WR_HomePageActivity): its sections come from the data source "datasrc" (399)
        add("tree", obj("treecode", "home_brands", "ptreecode", "home", "fc", "FC_WR_HomePage", "fv", "", "name", "Brands",
                "datasrc", "HOME_BRANDS", "version", "1"));
        add("tree", obj("treecode", "home_brand_home", "ptreecode", "home", "fc", "FC_WR_Home", "fv", "", "name", "Brand home",
                "datasrc", "HOME_BRANDS", "version", "1"));
        add("tree", obj("treecode", "home_campaign_articles", "ptreecode", "home", "fc", "FC_ARTICLE_LIST", "fv", "", "name", "Campaign articles", "version", "1"));
        add("tree", obj("treecode", "home_ugc", "ptreecode", "home", "fc", "FC_UGC_LIST", "fv", "", "name", "Members' photos", "version", "1"));
        add("tree", obj("treecode", "home_my_ugc", "ptreecode", "home", "fc", "FC_MY_UGC_LIST", "fv", "", "name", "My photos", "version", "1"));
        add("tree", obj("treecode", "home_publish", "ptreecode", "home", "fc", "FC_PUBLISH_FEED", "fv", "", "name", "Take a photo", "version", "1"));
        add("tree", obj("treecode", "home_video_show", "ptreecode", "home", "fc", "FC_ContShow", "fv", "", "name", "Baby bath video", "version", "1",
                "sapcode", "5d41402abc4b2a76b9719d911017c592"));
        // a node's "mix" holds its screen's options ({^key^:^value^}, NaviEngine hands them as extras):
        // the beauty tips' article column (2 charm), an article list's type, title and style (4 the plain list),
        // the campaign page's url
        add("tree", obj("treecode", "home_masterring", "ptreecode", "home", "fc", "FC_MasterRing", "fv", "", "name", "Beauty tips",
                "mix", "{^articletype^:^2^}", "version", "1"));
        add("tree", obj("treecode", "home_article_list", "ptreecode", "home", "fc", "FC_ArticleStyleList", "fv", "", "name", "Article list",
                "mix", "{^articletype^:^1^,^articletitle^:^Article list^,^articlestyle^:^4^}", "version", "1"));
        add("tree", obj("treecode", "home_campaign_page", "ptreecode", "home", "fc", "FC_WebView", "fv", "", "name", "Campaign details",
                "mix", "{^url^:^file:///android_asset/web/offers.html^}", "version", "1"));
        // the shake for a coupon (RetailShakeCouponActivity): "desc" the start, "sapcode" the end of the shaking
        add("tree", obj("treecode", "home_shake", "ptreecode", "home", "fc", "FC_ShakeCoupon", "fv", "", "name", "Shake for a coupon",
                "desc", "2026-01-01 00:00:00", "sapcode", "2099-12-31 23:59:59", "version", "1"));
        add("tree", obj("treecode", "member_score", "ptreecode", "member", "fc", "FC_2300", "fv", "", "name", "My points", "version", "1"));
        add("tree", obj("treecode", "member_center", "ptreecode", "member", "fc", "FC_2000", "fv", "FV_1000", "name", "Member centre", "version", "1",
                "param", obj("format", new JSONArray().put(obj("item", "1", "type", "T", "data", "resname")))));
        add("tree", obj("treecode", "center_qrcode", "ptreecode", "member_center", "fc", "FC_2203", "fv", "", "name", "My QR code", "version", "1"));
        add("tree", obj("treecode", "center_info", "ptreecode", "member_center", "fc", "FC_2206", "fv", "", "name", "Member info", "version", "1"));
        add("tree", obj("treecode", "center_address", "ptreecode", "member_center", "fc", "FC_EditAddress", "fv", "", "name", "My address", "version", "1"));
        add("tree", obj("treecode", "center_mall_address", "ptreecode", "member_center", "fc", "FC_AddressManager", "fv", "", "name", "Shipping addresses", "version", "1",
                "right", new JSONArray().put("address_new")));
        // its title bar button: MallAdrressManagerActivity opens a blank address form for exec type New
        add("tree", obj("treecode", "address_new", "ptreecode", "", "fc", "FC_CREAT_ADDRESS", "fv", "",
                "name", "New", "actiontype", "execute", "exetype", "New", "version", "1"));
        add("tree", obj("treecode", "member_checkin", "ptreecode", "member", "fc", "FC_CheckinPerDay", "fv", "", "name", "Check-in per day", "version", "1"));
        add("tree", obj("treecode", "member_novice", "ptreecode", "member", "fc", "FC_NoviceTask", "fv", "", "name", "Novice tasks", "version", "1"));
        // the charm value page opens its children by place: 1 the rules, 2 the gifts
        add("tree", obj("treecode", "member_charm", "ptreecode", "member", "fc", "FC_2301", "fv", "", "name", "Charm value", "version", "1"));
        add("tree", obj("treecode", "charm_tasks", "ptreecode", "member_charm", "fc", "FC_NoviceTask", "fv", "", "name", "Novice tasks", "version", "1"));
        add("tree", obj("treecode", "charm_rules", "ptreecode", "member_charm", "fc", "FC_WEB", "fv", "", "name", "Charm value rules", "version", "1",
                "actiontype", "web", "url", "file:///android_asset/web/charm_rules.html"));
        add("tree", obj("treecode", "charm_gift", "ptreecode", "member_charm", "fc", "FC_ML_120", "fv", "", "name", "Gifts for charm value", "version", "1"));
        add("tree", obj("treecode", "member_person", "ptreecode", "member", "fc", "FC_GSKPersonData", "fv", "", "name", "My profile", "version", "1"));
        add("tree", obj("treecode", "member_store_profile", "ptreecode", "member", "fc", "FC_GSKPersonDetail", "fv", "", "name", "Store profile", "version", "1"));
        add("tree", obj("treecode", "member_ays_login", "ptreecode", "member", "fc", "FC_AYS_Login", "fv", "", "name", "Sign in with mobile", "version", "1"));
        add("tree", obj("treecode", "member_ays_info", "ptreecode", "member", "fc", "FC_AYS_MemberInfo", "fv", "", "name", "Me and my babies", "version", "1"));
        add("tree", obj("treecode", "member_score_manage", "ptreecode", "member", "fc", "FC_ScoreManagement", "fv", "", "name", "Score management", "version", "1"));
        add("tree", obj("treecode", "member_score_history", "ptreecode", "member", "fc", "FC_GskScoreHistory", "fv", "", "name", "Score history", "version", "1"));
        add("tree", obj("treecode", "member_messages", "ptreecode", "member", "fc", "FC_1120", "fv", "", "name", "Messages", "version", "1"));
        add("tree", obj("treecode", "member_push", "ptreecode", "member", "fc", "FC_1110", "fv", "", "name", "Push messages", "version", "1"));
        add("tree", obj("treecode", "member_reminders", "ptreecode", "member", "fc", "FC_1130", "fv", "", "name", "Reminders", "version", "1"));
        add("tree", obj("treecode", "member_vaccines", "ptreecode", "member", "fc", "FC_VACCINE", "fv", "", "name", "Vaccine plan", "version", "1"));
        add("tree", obj("treecode", "member_update", "ptreecode", "member", "fc", "FC_9002", "fv", "", "name", "Check for updates", "version", "1", "actiontype", "execute"));
        add("tree", obj("treecode", "member_menu", "ptreecode", "", "fc", "FC_9003", "fv", "", "name", "Menu", "version", "1"));
        add("tree", obj("treecode", "menu_open", "ptreecode", "member_menu", "fc", "", "fv", "", "name", "Open", "version", "1"));
        add("tree", obj("treecode", "member_appstore", "ptreecode", "member", "fc", "FC_AppStore", "fv", "FV_1000", "name", "App store", "version", "1"));
        // sharing the app runs FC_9005 in place (a local FC): its "desc" is the shared text
        add("tree", obj("treecode", "member_share", "ptreecode", "member", "fc", "FC_9005", "fv", "", "name", "Share",
                "desc", "WinCRM: points, offers and more for members", "actiontype", "execute", "version", "1"));
        add("tree", obj("treecode", "member_scanrecord", "ptreecode", "member", "fc", "FC_ScanRecord", "fv", "", "name", "Scan records", "version", "1"));
        // my orders: the member's mall orders (CrmHandlers.myOrders), where the order screen goes after paying
        add("tree", obj("treecode", "mmbr_my_orders1", "ptreecode", "member", "fc", "FC_MyOrders", "fv", "FV_1000", "name", "My orders", "version", "1",
                "param", obj("format", titleAndText)));
        add("tree", obj("treecode", "member_recommend", "ptreecode", "member", "fc", "FC_RecommendAttention", "fv", "", "name", "Recommend us", "version", "1"));
        add("tree", obj("treecode", "member_feedback", "ptreecode", "member", "fc", "FC_AcvtFeedback", "fv", "FV_AcvtFeedback", "name", "Activity feedback", "version", "1"));
        add("tree", obj("treecode", "member_shop", "ptreecode", "member", "fc", "FC_ShopAdministration", "fv", "", "name", "Shop administration", "version", "1"));
        // the scratch card: a main tab, as FC_SECRAP_Activity shows its dialogs on getParent()
        add("tree", obj("treecode", "member_secrap", "ptreecode", "root", "fc", "FC_SECRAP", "fv", "", "name", "Scratch card", "version", "1"));
        add("tree", obj("treecode", "member_ranking", "ptreecode", "member", "fc", "FC_2271", "fv", "", "name", "Ranking", "version", "1"));
        // the beauty advisor's tools: its customers (FC_BA_2000 in the page host, 135) and work schedule (145/448)
        add("tree", obj("treecode", "member_ba_customers", "ptreecode", "member", "fc", "FC_BA_2000", "fv", "FV_BA_2000", "name", "My customers", "version", "1"));
        add("tree", obj("treecode", "member_ba_schedule", "ptreecode", "member", "fc", "FC_BA_Schedule", "fv", "", "name", "My schedule", "version", "1"));
        // the member's beauty advisor (FC_BA_BaInfoActivity finds it by its contact id among the member's advisors, 136)
        add("tree", obj("treecode", "member_my_ba", "ptreecode", "member", "fc", "FC_BA_BaInfo", "fv", "", "name", "My beauty advisor",
                "mix", "{^contact_id^:^CT001^}", "version", "1"));
        add("tree", obj("treecode", "member_recognize", "ptreecode", "member", "fc", "FC_Recognize", "fv", "", "name", "Member recognition", "version", "1"));
        add("tree", obj("treecode", "member_scan_checkin", "ptreecode", "member", "fc", "FC_SCAN_CHECKIN", "fv", "", "name", "Scan check-in", "version", "1"));
        add("tree", obj("treecode", "member_setting", "ptreecode", "member", "fc", "FC_9100", "fv", "FV_1000", "name", "Settings", "version", "1",
                "param", obj("format", new JSONArray().put(obj("item", "1", "type", "T", "data", "resname")))));
        add("tree", obj("treecode", "setting_password", "ptreecode", "member_setting", "fc", "FC_2160", "fv", "", "name", "Modify password", "version", "1"));
        add("tree", obj("treecode", "setting_logout", "ptreecode", "member_setting", "fc", "FC_2240", "fv", "", "name", "Log out", "version", "1"));
        // a long press on a list entry opens the menu its "refertreecode" names (FC_9003Menu, no entry of its own):
        // "Open" runs the entry (the menu runs the long-pressed entry for a child that is no execute command)
        add("tree", obj("treecode", "setting_points", "ptreecode", "member_setting", "fc", "FC_2300", "fv", "", "name", "My points",
                "version", "1", "refertreecode", "member_menu"));
        // local entries (frame/localfc, action type execute): contact runs with the node's "phone"
        add("tree", obj("treecode", "setting_contact", "ptreecode", "member_setting", "fc", "FC_CONTACT", "fv", "", "name", "Contact us",
                "phone", "4008800000", "actiontype", "execute", "version", "1"));
        add("tree", obj("treecode", "setting_clear_cache", "ptreecode", "member_setting", "fc", "FC_9006", "fv", "", "name", "Clear cache",
                "actiontype", "execute", "version", "1"));
        add("tree", obj("treecode", "member_quick_checkin", "ptreecode", "member", "fc", "FC_2180", "fv", "", "name", "Quick check-in",
                "actiontype", "execute", "version", "1"));
        // the beauty advisor's home header (FV_BA_SimpleInfo: its record 134 with the counters My schedule offers) and
        // info page (FV_BAInfo), hosted with the customers page; the member's coupons (FV_5000) and itinerary (FC_2202,
        // from the member's own record)
        add("tree", obj("treecode", "member_ba_home", "ptreecode", "member", "fc", "FC_BA_2000", "fv", "FV_BA_SimpleInfo", "name", "My BA home", "version", "1"));
        add("tree", obj("treecode", "member_ba_info", "ptreecode", "member", "fc", "FC_BA_2000", "fv", "FV_BAInfo", "name", "My BA info", "version", "1"));
        add("tree", obj("treecode", "member_coupons", "ptreecode", "member", "fc", "FC_2000", "fv", "FV_5000", "name", "My coupons", "version", "1"));
        for (int i = 1; i <= 2; i++) {
            add("tree", obj("treecode", "coupon_" + i, "ptreecode", "member_coupons", "fc", "", "fv", "", "name", "Coupon " + i,
                    "desc", (5 * i) + " off any tin", "version", "1", "image", i == 1 ? "/image/E0B040.png" : "/image/40A0E0.png"));
        }
        add("tree", obj("treecode", "member_itinerary", "ptreecode", "member", "fc", "FC_2202", "fv", "FV_1000", "name", "My itinerary", "version", "1"));
        // Home > More pages: one page per page view of the registry (FC_9100, FC_AmsAwards), each listing two entries
        add("tree", obj("treecode", "home_pages", "ptreecode", "home", "fc", "FC_9100", "fv", "FV_1000", "name", "More pages", "version", "1",
                "param", obj("format", new JSONArray().put(obj("item", "1", "type", "T", "data", "resname")))));
        String[][] pages = {{"FV_1M01", "Message list"}, {"FV_1M02", "Chat list"}, {"FV_1P02", "Product pages"}, {"FV_1X03", "Product rows"},
                {"FV_2100", "Goods grid"}, {"FV_2200", "Gift grid"}, {"FV_5000", "Gift gallery"}, {"FV_5001", "Poster"},
                {"FV_5100", "Picture browser"}, {"FV_5200", "Gallery"}, {"FV_Canvas", "Canvas"}, {"FV_Mix", "Mixed page"},
                {"FV_3000", "Tab page"}, {"FV_3200", "Tab list"}};
        // the picture pages show their entries' pictures ("I" of "resurl" in their format)
        List<String> pictured = java.util.Arrays.asList("FV_2100", "FV_2200", "FV_5000", "FV_5001", "FV_5100", "FV_5200");
        JSONArray pictureAndTitle = new JSONArray().put(obj("item", "1", "type", "I", "data", "resurl"))
                .put(obj("item", "2", "type", "T", "data", "resname"));
        for (String[] page : pages) {
            String code = "page_" + page[0].substring(3).toLowerCase();
            add("tree", obj("treecode", code, "ptreecode", "home_pages", "fc", "FC_9100", "fv", page[0], "name", page[1], "version", "1",
                    "param", obj("format", pictured.contains(page[0]) ? pictureAndTitle : titleAndText), "desc", page[1] + " of the season"));
            // the canvas and the tab pages hold list pages of the main registry (FC_4100 FV_1002), each with two products
            boolean nested = "FV_Canvas".equals(page[0]) || page[0].startsWith("FV_3");
            for (int i = 1; i <= 2; i++) {
                add("tree", obj("treecode", code + "_" + i, "ptreecode", code, "fc", nested ? "FC_4100" : "FC_3110", "fv", nested ? "FV_1002" : "",
                        "name", page[1] + " item " + i, "desc", "Description of product " + i, "price", String.valueOf(10 * i + 0.5), "version", "1",
                        "param", obj("format", titleAndText), "image", i == 1 ? "/image/3366CC.png" : "/image/CC6633.png"));
                for (int j = 1; nested && j <= 2; j++) {
                    add("tree", obj("treecode", code + "_" + i + "_" + j, "ptreecode", code + "_" + i, "fc", "FC_3110", "fv", "",
                            "name", "Product " + j, "desc", "Description of product " + j, "price", String.valueOf(10 * j + 0.5), "version", "1"));
                }
            }
        }
        // the picture browser (FV_5100) flips its entries' pictures as cards, three at least
        add("tree", obj("treecode", "page_5100_3", "ptreecode", "page_5100", "fc", "FC_3110", "fv", "", "name", "Picture browser item 3",
                "desc", "Description of product 3", "price", "30.5", "version", "1", "param", obj("format", titleAndText), "image", "/image/33AA55.png"));
        // the mixed page (FV_MixView) shows its entries' pictures in rows of its format ("I" of "resurl", width and count)
        put(find("tree", "treecode", "page_mix"), "param", obj("format", new JSONArray()
                .put(obj("item", "1", "type", "I", "data", "resurl", "width", "1", "max", "2"))));
        // the meeting page (FV_1M02) lists its entries as the meeting's journey, from its start
        put(find("tree", "treecode", "page_1m02"), "meetingStartTime", "2026-12-20 09:00");
        put(find("tree", "treecode", "page_1m02_1"), "time", "2026-12-20 09:30:00");
        put(find("tree", "treecode", "page_1m02_2"), "time", "2026-12-20 14:00:00");
        // the meetings list (FV_1M01): each entry a meeting, its "mix" the meeting's name, description and start
        for (int i = 1; i <= 2; i++) {
            put(find("tree", "treecode", "page_1m01_" + i), "mix", obj("meetingName", "Meeting " + i, "meetingDesc", "Partner day " + i,
                    "meetingStartTime", "2026-12-2" + i + " 09:00:00").toString());
        }
        // the awards questions (FV_1000_AwardsQuestionView): each entry's "prodcode" its record id, "spec" its question count;
        // an entry opens its quiz, the document form (FC_X004, FV_1000's "fv_qa") whose template that record id names
        add("tree", obj("treecode", "page_awards", "ptreecode", "home_pages", "fc", "FC_AmsAwards", "fv", "FV_1000", "name", "Award questions", "version", "1"));
        for (int i = 1; i <= 2; i++) {
            add("tree", obj("treecode", "award_q" + i, "ptreecode", "page_awards", "fc", "FC_X004", "fv", "FV_1000", "name", "Award quiz " + i,
                    "prodcode", "AQ" + i, "spec", "3", "reply", "award_q" + i, "search", "award_q" + i, "version", "1"));
            // its template: three questions, and the points ("point") that taking it gives
            JSONArray questions = new JSONArray();
            for (int j = 1; j <= 3; j++) {
                questions.put(obj("itemkey", "q" + j, "itemname", "Question " + j + " of quiz " + i, "itemtype", "E", "required", "1"));
            }
            add("docTemplates", obj("acvtcode", "AQ" + i, "acvtname", "Award quiz " + i, "acvtmode", "1", "num", "0", "point", String.valueOf(10 * i),
                    "params", questions));
        }

        for (int i = 1; i <= 6; i++) {
            add("products", obj("prodId", "P" + i, "prodCode", "SKU00" + i, "prodName", "Product " + i,
                    "catCode", i % 2 == 0 ? "CARE" : "FOOD", "brand", "Zen", "price", String.valueOf(10 * i + 0.5),
                    "marketPrice", String.valueOf(12 * i), "point", String.valueOf(5 * i), "stock", 50,
                    "barcode", "69000000000" + i, "image", "", "desc", "Description of product " + i));
            add("tree", obj("treecode", "mall_P" + i, "ptreecode", "mall", "fc", "FC_3110", "fv", "", "name", "Product " + i,
                    "desc", "Description of product " + i, "price", String.valueOf(10 * i + 0.5), "tmallurl", "/shop/mall_P" + i, "version", "1"));
        }
        // the mall's promotion list (FC_3800, protocol 720): "shareInfo" is the text its share button shares
        // the product show (FC_3100 with its list page): its products open their pages (FC_3110)
        add("tree", obj("treecode", "mall_show", "ptreecode", "mall", "fc", "FC_3100", "fv", "FV_1000", "name", "Product show", "version", "1",
                "param", obj("format", new JSONArray().put(obj("item", "1", "type", "T", "data", "resname")))));
        add("tree", obj("treecode", "show_milk", "ptreecode", "mall_show", "fc", "FC_3110", "fv", "", "name", "Zen Milk",
                "desc", "Formula milk for babies", "longdesc", "Formula milk for babies", "price", "199", "tmallurl", "/shop/show_milk", "version", "1"));
        add("tree", obj("treecode", "show_cereal", "ptreecode", "mall_show", "fc", "FC_3110", "fv", "", "name", "Zen Cereal",
                "desc", "Rice cereal", "longdesc", "Rice cereal", "price", "39", "tmallurl", "/shop/show_cereal", "version", "1"));
        // product pages of other layouts: a clothing style (FC_3150), a product with its shop (FC_3130)
        // and a product's name page (FC_3160)
        add("tree", obj("treecode", "mall_style", "ptreecode", "mall", "fc", "FC_3150", "fv", "", "name", "Cotton romper",
                "desc", "Cotton romper", "longdesc", "Soft cotton for summer", "price", "89", "discount", "129", "prodcode", "ST-01", "spec", "S,M,L",
                "serial", "Summer", "serialdesc", "Babies of 0-2 years", "version", "1"));
        add("tree", obj("treecode", "mall_detail", "ptreecode", "mall", "fc", "FC_3130", "fv", "", "name", "Zen Milk", "price", "199",
                "spec", "900g", "tmallurl", "/shop/mall_detail", "version", "1"));
        add("tree", obj("treecode", "mall_name_page", "ptreecode", "mall", "fc", "FC_3160", "fv", "", "name", "Zen Milk900g", "version", "1"));
        add("tree", obj("treecode", "mall_seckill_orders", "ptreecode", "mall", "fc", "FC_SeckillOrders", "fv", "", "name", "Seckill orders", "version", "1"));
        add("tree", obj("treecode", "mall_nurse_book", "ptreecode", "mall", "fc", "FC_NurseSkinBook", "fv", "", "name", "Skin care book", "version", "1"));
        add("tree", obj("treecode", "mall_willlist", "ptreecode", "mall", "fc", "FC_3470", "fv", "", "name", "My favourites", "version", "1"));
        add("tree", obj("treecode", "mall_feedback", "ptreecode", "mall", "fc", "FC_MallFeedBack", "fv", "", "name", "Feedback", "version", "1"));
        add("tree", obj("treecode", "mall_promotions", "ptreecode", "mall", "fc", "FC_3800", "fv", "", "name", "Promotions", "version", "1",
                "right", new JSONArray().put("promotions_filter")));
        // the products as a grid (FV_2001)
        add("tree", obj("treecode", "mall_grid", "ptreecode", "mall", "fc", "FC_3000", "fv", "FV_2001", "name", "Product grid", "version", "1"));
        // a product's photo shown big (its "image", a path on this server)
        add("tree", obj("treecode", "mall_photo", "ptreecode", "mall", "fc", "FC_SHOW_BIGPHOTO", "fv", "", "name", "Product photo",
                "image", "/advert/winter.png", "version", "1"));
        for (int i = 1; i <= 2; i++) {
            add("tree", obj("treecode", "grid_P" + i, "ptreecode", "mall_grid", "fc", "FC_3110", "fv", "", "name", "Product " + i,
                    "desc", "Description of product " + i, "price", String.valueOf(10 * i + 0.5), "tmallurl", "/shop/grid_P" + i, "version", "1"));
        }
        add("promotions", obj("sysNo", "PR1", "title", "Double points week", "categorySysNo", "1", "shopNum", 2,
                "beginTime", "2026-12-01 00:00:00", "endTime", "2026-12-31 23:59:59", "content", "Double points on every scan",
                "shareInfo", "Double points at Zen stores this week", "promotionImageName", "", "status", "1"));
        // its filter (a title bar button of action execute, exetype filter) picks a city and one of these categories
        add("tree", obj("treecode", "promotions_filter", "ptreecode", "", "fc", "FC_3800_FILTER", "fv", "",
                "name", "Filter", "actiontype", "execute", "exetype", "filter", "version", "1"));
        add("promotionCategories", obj("sysNo", "1", "title", "Points", "image", ""));
        add("promotionCategories", obj("sysNo", "2", "title", "Gifts", "image", ""));
        add("promotions", obj("sysNo", "PR2", "title", "Gift with a tin", "categorySysNo", "2", "shopNum", 1,
                "beginTime", "2026-12-01 00:00:00", "endTime", "2026-12-31 23:59:59", "content", "A spoon with every tin",
                "shareInfo", "", "promotionImageName", "", "status", "1"));
        add("comments", obj("cid", "PC1", "sysCode", "SKU001", "star", "5", "custId", demo.id, "custName", "Demo",
                "content", "My baby loves it", "createTime", "2026-02-01", "buyTime", "2026-01-20"));
        add("comments", obj("cid", "PC2", "sysCode", "SKU001", "star", "5", "custId", ba.id, "custName", "BA Lin",
                "content", "Good value", "createTime", "2026-02-02", "buyTime", "2026-01-21"));
        add("comments", obj("cid", "PC3", "sysCode", "SKU001", "star", "3", "custId", demo.id, "custName", "Demo",
                "content", "Arrived late", "createTime", "2026-02-03", "buyTime", "2026-01-22"));
        // the brand home page's sections, by "itemDesc": 2 carousel, 3 brand classes (itemIcon the tree code it opens),
        // 4 headlines, 5 a brand (itemId its name, itemTime its brand code, itemExtra the tree code it opens),
        // v3..v5 pictures, v6 brand names
        add("HOME_BRANDS", obj("itemId", "S1", "itemName", "Winter campaign", "itemDesc", "2", "itemType", ""));
        add("HOME_BRANDS", obj("itemId", "B1", "itemName", "Baby care", "itemDesc", "3", "itemType", "", "itemIcon", "mall_list"));
        add("HOME_BRANDS", obj("itemId", "Double points on every scan", "itemName", "Double points on every scan",
                "itemDesc", "4", "itemType", ""));
        add("HOME_BRANDS", obj("itemId", "Zen", "itemDesc", "5", "itemType", "", "itemTime", "ZEN",
                "itemExtra", "home_news", "itemUrl", "Zen news"));
        add("HOME_BRANDS", obj("itemId", "P1", "itemDesc", "v3", "itemType", ""));
        add("HOME_BRANDS", obj("itemId", "P2", "itemDesc", "v4", "itemType", ""));
        add("HOME_BRANDS", obj("itemId", "P3", "itemDesc", "v5", "itemType", ""));
        add("HOME_BRANDS", obj("itemId", "Zen baby", "itemDesc", "v6"));
        // the challenge's questions: an option's title starts with its letter, "isRight" 0 marks the right one;
        // the boss question ("isBoss" 0) comes with a video to watch before its options show
        add("challengeQuestions", obj("questionId", "CQ1", "title", "When does a baby start solid food?", "point", "10",
                "questionOption", new JSONArray().put(obj("title", "AAt about six months", "isRight", 0))
                        .put(obj("title", "BAt birth", "isRight", 1))));
        add("challengeQuestions", obj("questionId", "CQ2", "title", "How often is a baby weighed in the first year?", "point", "20",
                "isBoss", "0", "video", "boss.mp4", "questionOption", new JSONArray().put(obj("title", "ANever", "isRight", 1))
                        .put(obj("title", "BOnce a month", "isRight", 0))));
        add("categories", obj("catCode", "FOOD", "catName", "Baby food", "catLevel", "1"));
        add("categories", obj("catCode", "CARE", "catName", "Care", "catLevel", "1"));

        add("addresses", obj("addressId", "A1", "userid", demo.id, "name", "Demo", "mobile", demo.name,
                "areaSysNo", "310101", "address", "1 Example Road", "zipCode", "200000", "isDefault", "1"));

        add("coupons", obj("couponid", "CP1", "couponCode", "CP1", "title", "10 off", "amount", "10", "minimum", "50", "status", "0", "endDate", "2030-12-31"));
        add("coupons", obj("couponid", "CP2", "couponCode", "CP2", "title", "5 off", "amount", "5", "minimum", "20", "status", "0", "endDate", "2030-12-31"));

        // invoice titles (sysNo is the title type: 0 personal, 1 the company named) and contents (108)
        add("invoiceTitles", obj("sysNo", "0", "name", "Personal"));
        add("invoiceTitles", obj("sysNo", "1", "name", "Company"));
        add("invoiceContents", obj("sysNo", "1", "name", "Baby products"));
        add("invoiceContents", obj("sysNo", "2", "name", "Office supplies"));

        add("dealers", obj("dealerid", "D1", "dealername", "Central Store", "province", "Shanghai", "city", "Shanghai",
                "address", "8 Main Street", "telephone", "021-000001", "latitude", "31.23", "longitude", "121.47"));
        add("dealers", obj("dealerid", "D2", "dealername", "North Store", "province", "Beijing", "city", "Beijing",
                "address", "2 North Avenue", "telephone", "010-000002", "latitude", "39.90", "longitude", "116.40"));

        // the dealers' stores (drug stores) a member picks for a promotion
        add("stores", obj("businessid", "ST1", "businessName", "Central Pharmacy", "dealerid", "D1"));
        add("stores", obj("businessid", "ST2", "businessName", "Riverside Pharmacy", "dealerid", "D1"));
        add("stores", obj("businessid", "ST3", "businessName", "North Pharmacy", "dealerid", "D2"));

        add("activities", obj("activitiesid", "ACT1", "activitiesname", "Spring promotion", "actcode", "ACT1",
                "activitytime", "2026-03-01~2036-12-31", "descrption", "Scan to earn double points", "shotdesc", "double points",
                "longdesc", "Scan any product in a partner store", "status", "1", "dealerid", "D1", "dealername", "Central Store",
                "sku", "6900", "treecode", "root_home", "telephone", "021-000001", "acttype", "1", "numrequire", "1",
                "activitiesimg", "", "activitiesbgimg", "", "activitiesdetailimg", "", "scanimage", "", "dealers", new JSONArray()));
        // the store events' activity (acttype 2), which the demo member has not joined; no treecode, so joining opens the scanner
        add("activities", obj("activitiesid", "ACT2", "activitiesname", "Store open day", "actcode", "ACT2",
                "activitytime", "2026-12-01~2036-06-30", "descrption", "Join at a partner store", "shotdesc", "store open day",
                "longdesc", "Pick a partner store and scan there", "status", "1", "dealerid", "D1", "dealername", "Central Store",
                "sku", "6900", "treecode", "", "telephone", "021-000001", "acttype", "2", "numrequire", "1",
                "activitiesimg", "", "activitiesbgimg", "", "activitiesdetailimg", "", "scanimage", "", "dealers", new JSONArray()));

        // the new-member activity: its id is the one the new member's join sends (SalesDealersInfoNewActivity),
        // its actcode the NEW_USER code the feedback list opens coupons info for; no acttype, so no promotion tab lists it
        add("activities", obj("activitiesid", "0000000000000000000000000000000", "activitiesname", "New member coupon", "actcode", "NEW_USER",
                "activitytime", "2026-12-01~2027-06-30", "descrption", "A coupon for each new member", "shotdesc", "new member coupon",
                "longdesc", "One coupon per new member;Use it at the store you chose", "status", "1", "dealerid", "D1", "dealername", "Central Store",
                "sku", "SKU001", "treecode", "root_home", "telephone", "021-000001", "numrequire", "1",
                "activitiesimg", "", "activitiesbgimg", "", "activitiesdetailimg", "", "scanimage", "", "dealers", new JSONArray()));

        // the demo member joined the spring promotion (456) and, as a new member, the new-member activity (its coupon NU0)
        add("joins", obj("userid", demo.id, "activitiesid", "ACT1", "dealerid", "D1"));
        add("joins", obj("userid", demo.id, "activitiesid", "0000000000000000000000000000000", "dealerid", "D1", "code", "NU0", "day", "2026-12-01"));

        for (int i = 1; i <= 5; i++) {
            add("articles", obj("articleid", "AR" + i, "id", "AR" + i, "title", "Article " + i, "summary", "Summary " + i,
                    "content", "Text of article " + i, "article_type", i % 2 == 0 ? "2" : "1", "author", "Editor",
                    "time", "2026-01-0" + i, "praise", 0, "comments", 0, "image", ""));
            add("tree", obj("treecode", "news_N" + i, "ptreecode", "news", "fc", "FC_4210", "fv", "", "name", "News " + i,
                    "desc", "News text " + i, "version", "1", "category", new JSONArray().put("news")));
        }
        // the news digest (FV_1002): its last two entries are the buttons under the list, as high as their
        // pictures (normal and pressed, stubs/server/image)
        add("tree", obj("treecode", "news_digest", "ptreecode", "news", "fc", "FC_4100", "fv", "FV_1002", "name", "News digest", "version", "1",
                "param", obj("format", titleAndText)));
        add("tree", obj("treecode", "digest_today", "ptreecode", "news_digest", "fc", "FC_4500", "fv", "", "name", "Today's news", "version", "1",
                "category", newsTags));
        add("tree", obj("treecode", "digest_favorites", "ptreecode", "news_digest", "fc", "FC_2D00", "fv", "", "name", "My favorites", "version", "1",
                "image", "/image/digest_favorites.png", "pressed", "/image/digest_favorites_pressed.png"));
        add("tree", obj("treecode", "digest_search", "ptreecode", "news_digest", "fc", "FC_4501", "fv", "", "name", "Search news", "version", "1",
                "image", "/image/digest_search.png", "pressed", "/image/digest_search_pressed.png"));

        // news (NewsCache reads "aticleId", title, summary; "tag" the tag of the news pages listing it; "url" its
        // page on this server)
        String[] newsTitles = {"Spring baby fair", "Vaccine day at the clinic", "Spring sale starts", "New store opens"};
        for (int i = 1; i <= newsTitles.length; i++) {
            add("news", obj("id", "N" + i, "msgid", "N" + i, "aticleId", "N" + i, "title", newsTitles[i - 1],
                    "summary", "News text " + i, "content", "News text " + i, "time", "2026-02-0" + i, "type", "1",
                    "read", "0", "tag", "news", "url", "/article/N" + i));
        }

        add("articles", obj("articleid", "AR6", "id", "AR6", "title", "Healthy breakfast", "summary", "Start the day well",
                "content", "Text of the breakfast article", "article_type", "home_health", "author", "Editor",
                "time", "2026-01-06", "praise", 0, "comments", 0, "image", ""));
        add("articles", obj("articleid", "AR7", "id", "AR7", "title", "Sleep and growth", "summary", "Why naps matter",
                "content", "Text of the sleep article", "article_type", "home_health", "author", "Editor",
                "time", "2026-01-07", "praise", 0, "comments", 0, "image", ""));

        // share texts (392) by share and content type: "$name$" stands for the shared content's name
        add("shareTexts", obj("sharetype", "content", "contenttype", "article", "content", "Read $name$ in the WinCRM app"));
        add("shareTexts", obj("sharetype", "content", "contenttype", "video", "content", "Watch $name$ in the WinCRM app"));

        add("pushMessages", obj("msgid", "M1", "usr", demo.name, "message", "Your order has shipped",
                "alerttime", "2026-12-01 10:00:00", "treecode", "", "pagetype", ""));
        add("pushMessages", obj("msgid", "M2", "usr", demo.name, "message", "Double points this weekend",
                "alerttime", "2026-12-02 09:30:00", "treecode", "", "pagetype", ""));
        // push actions of the action configuration (302): 501-503 notify, 504-506 alert; a page
        // starting with "/" is on this server; pagetype 0 opens it as a web page
        add("pushActions", obj("actionid", "PA1", "type", 503, "delay", 0, "period", 0, "extras", "", "tag", "all",
                "msg", "New arrivals in the mall", "page", "/page/arrivals.html", "pagetype", "0"));
        add("pushActions", obj("actionid", "PA2", "type", 504, "delay", 0, "period", 0, "extras", "", "tag", "all",
                "msg", "Your points expire soon", "page", "member_center", "pagetype", "1"));

        add("questions", obj("itemId", "Q1", "title", "When to start solid food?", "content", "My baby is 5 months old.",
                "userId", demo.id, "hot", 12, "time", "2026-03-01 09:00",
                "answers", new JSONArray().put(obj("answerId", "QA1", "content", "Around 6 months.", "user", "Expert", "time", "2026-03-02 10:00"))));
        add("questions", obj("itemId", "Q2", "title", "How much sleep does a toddler need?", "content", "",
                "userId", ba.id, "hot", 5, "time", "2026-03-03 09:00", "answers", new JSONArray()));

        // document forms (DocumentManager): the template of an activity code, its fields as params
        // (itemtype E a text input)
        add("docTemplates", obj("acvtcode", "DOC1", "acvtname", "Store visit report", "acvtmode", "1", "num", "0",
                "params", new JSONArray()
                        .put(obj("itemkey", "store", "itemname", "Store", "itemtype", "E", "required", "1"))
                        .put(obj("itemkey", "remark", "itemname", "Remark", "itemtype", "E", "required", "0"))));

        add("vaccines", obj("id", "V1", "name", "Hepatitis B (1)", "month", 0, "desc", "at birth"));
        add("vaccines", obj("id", "V2", "name", "BCG", "month", 0, "desc", "at birth"));
        add("vaccines", obj("id", "V3", "name", "Hepatitis B (2)", "month", 1, "desc", "1 month"));
        add("vaccines", obj("id", "V4", "name", "Polio (1)", "month", 2, "desc", "2 months"));

        // regions: provinces (p ""), their cities, the cities' districts
        add("cities", obj("id", "11", "name", "Beijing", "p", "", "isHot", "0"));
        add("cities", obj("id", "31", "name", "Shanghai", "p", "", "isHot", "0"));
        add("cities", obj("id", "44", "name", "Guangdong", "p", "", "isHot", "0"));
        add("cities", obj("id", "010", "name", "Beijing City", "p", "11", "isHot", "1"));
        add("cities", obj("id", "021", "name", "Shanghai City", "p", "31", "isHot", "1"));
        add("cities", obj("id", "020", "name", "Guangzhou", "p", "44", "isHot", "1"));
        add("cities", obj("id", "0755", "name", "Shenzhen", "p", "44", "isHot", "0"));
        add("cities", obj("id", "310101", "name", "Huangpu", "p", "021", "isHot", "0"));
        add("cities", obj("id", "440106", "name", "Tianhe", "p", "020", "isHot", "0"));
        // what the nearby page shows for a city (319 fuel prices, 397 weather), and where the city is
        add("local", obj("cityId", "021", "latitude", 31.23, "longitude", 121.47, "gasoline90", "7.62", "gasoline93", "8.11",
                "gasoline95", "8.63", "dieseloil", "7.35", "conditions", "Cloudy", "temperture", "18~24", "xc", "Good for a car wash",
                "ct", "Light jacket"));
        add("local", obj("cityId", "010", "latitude", 39.90, "longitude", 116.40, "gasoline90", "7.58", "gasoline93", "8.07",
                "gasoline95", "8.59", "dieseloil", "7.31", "conditions", "Sunny", "temperture", "10~19", "xc", "Good for a car wash",
                "ct", "Coat"));

        // type 0: download at once (DownloadService); "size" and "md5" of the served package are
        // set when the server builds it (CrmHandlers.resourcePackage)
        add("downloads", obj("id", "R1", "category", "resource", "version", "1", "url", "/download/R1.zip",
                "desc", "Home page resources", "type", 0, "tag", "all"));
        // a video of the content show screen (FC_ContShow), which finds it by its md5 (the node's "sapcode")
        add("downloads", obj("id", "M1", "category", "multimedia", "version", "1", "url", "/download/M1.mp4",
                "info", "Bathing a baby", "desc", "Bathing a baby (video)", "type", 1, "tag", "all",
                "md5", "5d41402abc4b2a76b9719d911017c592"));
        // the app's newest release (301): a version newer than the installed 1.0.0 is offered for download
        add("releases", obj("packagename", "net.zenvotro.wincrm", "ver", "1.1.0", "url", "/download/wincrm-1.1.0.apk",
                "tips", "Version 1.1.0: faster scanning and a new mall", "force", "0", "forcever", "", "dltype", "0"));
        // the app store (332): "path" is where the Wi-Fi box serves the package
        add("apps", obj("appid", "APP1", "order", "1", "title", "Baby Diary", "desc", "Notes of your baby's days", "developer", "Zenvotro",
                "rank", "5", "download_num", "1200", "app_url", "", "path", "/download/babydiary.apk", "package_name", "net.zenvotro.babydiary",
                "latestversion", "1.2.0", "compatibility", "4.0", "category", "tools", "icon", ""));
        add("apps", obj("appid", "APP2", "order", "2", "title", "Store Finder", "desc", "Partner stores near you", "developer", "Zenvotro",
                "rank", "4", "download_num", "860", "app_url", "", "path", "/download/storefinder.apk", "package_name", "net.zenvotro.storefinder",
                "latestversion", "2.0.1", "compatibility", "4.0", "category", "life", "icon", ""));
        // scan check-in stations: the code printed at each station is its id
        for (int i = 1; i <= 4; i++) {
            add("stations", obj("stationId", "ST" + i, "name", "Station " + i));
        }
        // content files (category "content"), listed by the content pages of their tag (a prize step lights up
        // when a file of its tag arrives); a page keeps one file per "replace" name (the name the file is kept
        // under); the file is the "body"
        String[][] contents = {{"C1", "Feeding guide", "articles"}, {"C2", "Sleep guide", "articles"},
                {"C3", "Spring baby fair programme", "news"}, {"C4", "Prize step 1: scan voucher", "prize_1"}};
        for (String[] content : contents) {
            String body = "%PDF-1.4\n% " + content[1] + "\n";
            add("downloads", obj("id", content[0], "category", "content", "version", "1", "url", "/download/" + content[0] + ".pdf",
                    "info", content[1], "desc", content[1], "type", 0, "tag", content[2], "replace", content[0] + ".pdf",
                    "body", body, "size", body.length(), "md5", CrmHandlers.md5Hex(body)));
        }
        add("awards", obj("awardid", "AW1", "name", "Bib", "point", 100, "stock", 10));
        add("awards", obj("awardid", "AW2", "name", "Cup", "point", 300, "stock", 5));
        add("tasks", obj("taskid", "TK1", "title", "Visit a store", "status", "0", "point", 10));
        add("tasks", obj("taskid", "TK2", "title", "Scan a product", "status", "0", "point", 5));
        // seckill tickets: F1 on sale from an hour ago for two hours, F2 from tomorrow
        long now = System.currentTimeMillis();
        add("films", obj("filmid", "F1", "name", "Garden flat", "price", "", "starttime", CrmHandlers.seckillTime(now - 3600000L, "yyyy-MM-dd HH:mm:ss"),
                "endtime", CrmHandlers.seckillTime(now + 3600000L, "yyyy-MM-dd HH:mm:ss"), "quantity", "1", "img", "", "homename", "Garden flat",
                "area", "90", "orientation", "South", "perprice", "9800", "treecode", "seckill", "apartment", "2 rooms", "poi", ""));
        add("films", obj("filmid", "F2", "name", "River flat", "price", "", "starttime", CrmHandlers.seckillTime(now + 86400000L, "yyyy-MM-dd HH:mm:ss"),
                "endtime", CrmHandlers.seckillTime(now + 90000000L, "yyyy-MM-dd HH:mm:ss"), "quantity", "2", "img", "", "homename", "River flat",
                "area", "70", "orientation", "East", "perprice", "8800", "treecode", "seckill", "apartment", "1 room", "poi", ""));
        // F3 only in Shanghai City (poi 021)
        add("films", obj("filmid", "F3", "name", "Bund loft", "price", "", "starttime", CrmHandlers.seckillTime(now - 3600000L, "yyyy-MM-dd HH:mm:ss"),
                "endtime", CrmHandlers.seckillTime(now + 3600000L, "yyyy-MM-dd HH:mm:ss"), "quantity", "5", "img", "", "homename", "Bund loft",
                "area", "120", "orientation", "West", "perprice", "12800", "treecode", "seckill", "apartment", "3 rooms", "poi", "021"));
    }
}
