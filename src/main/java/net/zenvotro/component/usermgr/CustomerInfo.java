/*
 * Holds one customer's profile parsed from a JSON array response, and writes it back into the same
 * one-object-array shape. The private constructor, reached through fromJson, reads only the first
 * array element key by key. It turns a few string values into int or boolean, and hands nested
 * addresses, baby records and reward items to UserAddress, BabyInfo and RewardItem. toJsonArray
 * walks the fields the other way: it skips most null strings and always writes the numeric and
 * boolean fields plus the address and baby arrays. The rest are getters and setters, including
 * alias getters that expose the same fields under several names.
 */
package net.zenvotro.component.usermgr;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come either from the public no-argument constructor plus setters or from fromJson. The
 * reward item list is created by its initializer in both cases. The address and baby lists are
 * created only when fromJson receives a non-null string.
 */
public class CustomerInfo {
        /**
         * Log tag passed to Logger when a JSONException is caught during parsing or serialization.
         */
        private static final String TAG = CustomerInfo.class.getSimpleName();
    private String customerId;
    private String custId;
    private String userName;
    private String customerType;
    private String businessType;
    private String cardNo;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String gender;
    private String mobile;
    private String nickName;
    private String birthday;
    private String headPic;
    private String openid;
    /**
     * Kept as the raw string found under crmredpacketinfolist; nothing inside it is parsed here.
     */
    private String crmRedPacketInfoList;
    /**
     * Stays 0 when the totalPoints key is absent or holds an empty string.
     */
    private int totalPoints;
    private String monthTotalBusiness;
    private String totalBusiness;
    private int monthPoints;
    /**
     * Filled from the key spelled avilableScore and written back under the same spelling, so
     * parser and writer must change together.
     */
    private int availableScore;
    private boolean profileComplete;
    private String weiboId;
    /**
     * age is read from and written to the age key. height and weightText are never assigned by the
     * parser; they are only written out as stature and weight when non-null.
     */
    private String height, weightText,age;
    /**
     * Parsed from the loginmethodID key; only the text true, in any letter case, yields true.
     */
    private boolean loginMethodId;
    private boolean isBind;
    private String ownerCode;
    private String custEnterYear;
    private String custMajors;
    private String custUniversity;
    private String custCollege;
    private String flag;
    private String custLinkAddr;
    private String custMarketCategory;
    private String provinceId;
    private String cityId;
    private String areaId;
    private String stature;
    private String weight;
    private String custSapId;
    private String preBirth;
    private String custNameEn;
    private String distributorName;
    private String byDrugstoreInfoId;
    private String custTitle;
    private String custAdrs;
    private String inviter;
    private String brandCode;  //品牌编码
    private String storeName;  //店铺名称
    private String token;
    private String company;  //所属公司
    private String yhdAccount;
    private String isKa;
    private String province;  //省份
    private String city;  //城市
    private String area;
    /**
     * Its getter substitutes "0" for null, so readers of getScanTotalNum never see null.
     */
    private String scanTotalNum;  //扫码码数
    private String storeId;
    private String businessLicense; // 营业执照
    private String identity;
    private String tag; // 标签
    private String businessName;
    private String adminId; // 管理员id


    private String apFlag;
    private String apRoutineFlag;
    /**
     * Null until the JSON constructor runs with a non-null string or setAddresses is called;
     * toJsonArray treats null as an empty list.
     */
    private List<UserAddress> addresses;
    /**
     * Same null rule as addresses; filled from the babyinfo key.
     */
    private List<BabyInfo> babyInfos;

    private String regname;

    /**
     * Plain strings filled by the parser through a mix of direct getString, optString and setter
     * calls; useScore and allScore are parsed but not written by toJsonArray.
     */
    private String dealerCode,useScore,allScore,dealerMobile,isSource,luckCode,dealerStatus,
            superior,trainer,contact,address,telephone,memo;

    /**
     * 奖励项目列表
     */
    private List<RewardItem> items = new ArrayList<>();

    /**
     * Leaves every string null, every counter 0, every flag false and the address and baby lists
     * null.
     */
    public CustomerInfo() {

    }

    /**
     * Expects JSON array text. A null string leaves the instance as the no-argument constructor
     * would, apart from items already being an empty list. Only JSONException is caught, so a bad
     * value partway through stops parsing at that key and keeps every field assigned before it.
     */
    private CustomerInfo(Context context, String json) {

        if (json != null) {
            try {
                // Created before the text is parsed, so any non-null input leaves both lists
                // non-null, even one that is not valid JSON or fails midway.
                addresses = new ArrayList<UserAddress>();
                babyInfos = new ArrayList<BabyInfo>();
                JSONArray jsonArray = new JSONArray(json);

                // An empty array yields empty lists and every other field at its default.
                if (jsonArray.length() >= 1) {
                    // Only the first element is read; any further objects in the array are
                    // ignored.
                    JSONObject jRoot = jsonArray.getJSONObject(0);
                    if (jRoot.has("customerId"))
                        this.customerId = jRoot.getString("customerId");
                    if (jRoot.has("token"))
                        this.token = jRoot.getString("token");
                    if (jRoot.has("custId"))
                        this.custId = jRoot.getString("custId");
                    if (jRoot.has("usr"))
                        this.userName = jRoot.getString("usr");
                    if (jRoot.has("memo"))
                        this.memo = jRoot.getString("memo");
                    if (jRoot.has("regname"))
                        this.regname = jRoot.getString("regname");
                    if (jRoot.has("customerType"))
                        this.customerType = jRoot.getString("customerType");
                    if (jRoot.has("businessType"))
                        this.businessType = jRoot.getString("businessType");
                    if (jRoot.has("cardNo"))
                        this.cardNo = jRoot.getString("cardNo");
                    if (jRoot.has("email"))
                        this.email = jRoot.getString("email");
                    if (jRoot.has("age"))
                        this.age = jRoot.getString("age");
                    if (jRoot.has("openid"))
                        this.openid = jRoot.getString("openid");
                    if (jRoot.has("crmredpacketinfolist"))
                        this.crmRedPacketInfoList = jRoot.getString("crmredpacketinfolist");
                    if (jRoot.has("password"))
                        this.password = jRoot.getString("password");
                    if (jRoot.has("firstName"))
                        this.firstName = jRoot.getString("firstName");
                    if (jRoot.has("lastName"))
                        this.lastName = jRoot.getString("lastName");
                    if (jRoot.has("gender"))
                        this.gender = jRoot.getString("gender");
                    if (jRoot.has("birthday"))
                        this.birthday = jRoot.getString("birthday");
                    if (jRoot.has("mobile"))
                        this.mobile = jRoot.getString("mobile");
                    if (jRoot.has("nickName"))
                        this.nickName = jRoot.getString("nickName");
                    // Guarded by has, so optString returns the stored value as text rather than
                    // its empty default.
                    if(jRoot.has("telephone"))
                        this.telephone = jRoot.optString("telephone");
                    if(jRoot.has("dealercode"))
                        this.dealerCode = jRoot.getString("dealercode");
                    if(jRoot.has("dealermobile"))
                        this.dealerMobile = jRoot.getString("dealermobile");
                    if(jRoot.has("luckcode"))
                        this.luckCode = jRoot.getString("luckcode");
                    if (jRoot.has("isSource"))
                        this.isSource = jRoot.getString("isSource");
                    if (jRoot.has("headPic"))
                        this.headPic = jRoot.getString("headPic");
                    // An empty string maps to 0; otherwise Integer.valueOf must succeed, so "120"
                    // gives 120. Non-numeric or out-of-range text such as "3000000000" throws
                    // NumberFormatException, which the JSONException handler below does not catch,
                    // so it leaves the constructor and fromJson.
                    if (jRoot.has("totalPoints")) {
                        String score = jRoot.getString("totalPoints");
                        if (!score.equals("")) {
                            this.totalPoints = Integer.valueOf(score);
                        } else {
                            this.totalPoints = 0;
                        }
                    }
                    // Same conversion as totalPoints: "" gives 0 and "35" gives 35.
                    if (jRoot.has("monthPoints")) {
                        String monthScore = jRoot.getString("monthPoints");
                        if (!monthScore.equals("")) {
                            this.monthPoints = Integer.valueOf(monthScore);
                        } else {
                            this.monthPoints = 0;
                        }
                    }
                    if (jRoot.has("monthtotalbusiness")) {
                        this.monthTotalBusiness = jRoot.getString("monthtotalbusiness");
                    }

                    if (jRoot.has("totalbusiness")) {
                        this.totalBusiness = jRoot.getString("totalbusiness");
                    }
                    // getInt needs a value convertible to int; anything else raises JSONException
                    // and parsing ends at this key.
                    if (jRoot.has("avilableScore"))
                        this.availableScore = jRoot.getInt("avilableScore");
                    // Boolean.valueOf yields true only for the text true in any case; "yes", "1"
                    // and "" all end as false, so the empty branch only spells out the same
                    // default.
                    if (jRoot.has("isProfileComplete")) {
                        String isProfileComplete = jRoot.getString("isProfileComplete");
                        if (!isProfileComplete.equals("")) {
                            this.profileComplete = Boolean.valueOf(isProfileComplete);
                        } else {
                            this.profileComplete = false;
                        }
                    }
                    if (jRoot.has("weiboId"))
                        this.weiboId = jRoot.getString("weiboId");
                    if (jRoot.has("stature")) {
                        this.stature = jRoot.getString("stature");
                    }

                    if (jRoot.has("weight")) {
                        this.weight = jRoot.getString("weight");
                    }
                    if (jRoot.has("custSapId"))
                        this.custSapId = jRoot.getString("custSapId");
                    // Uses the same boolean rule as isProfileComplete.
                    if (jRoot.has("loginmethodID")) {
                        String isloginmethodID = jRoot.getString("loginmethodID");
                        if (!isloginmethodID.equals("")) {
                            this.loginMethodId = Boolean.valueOf(isloginmethodID);
                        } else {
                            this.loginMethodId = false;
                        }
                    }
                    // Same boolean rule; the local variable shadows the field, which is why the
                    // assignment goes through this.
                    if (jRoot.has("isBind")) {
                        String isBind = jRoot.getString("isBind");
                        if (!isBind.equals("")) {
                            this.isBind = Boolean.valueOf(isBind);
                        } else {
                            this.isBind = false;
                        }
                    }
                    // Stored as given; toJsonArray writes it back only when non-empty.
                    if (jRoot.has("apFlag")) {
                        this.apFlag = jRoot.optString("apFlag");
                    }
                    if (jRoot.has("apRoutineFlag")) {
                        this.apRoutineFlag = jRoot.optString("apRoutineFlag");
                    }
                    // Each element is turned back into text and passed to UserAddress.parse with
                    // the same context, and the results are appended in array order without
                    // filtering.
                    if (jRoot.has("addresses")) {
                        JSONArray addressArray = jRoot.getJSONArray("addresses");
                        for (int i = 0; i < addressArray.length(); i++) {
                            UserAddress address = UserAddress.parse(context, addressArray.get(i).toString());
                            addresses.add(address);
                        }
                    }
                    // Same per-element delegation as addresses, here to BabyInfo.parse under the
                    // key babyinfo.
                    if (jRoot.has("babyinfo")) {
                        JSONArray babyArray = jRoot.getJSONArray("babyinfo");
                        for (int i = 0; i < babyArray.length(); i++) {
                            BabyInfo baby = BabyInfo.parse(context, babyArray.get(i).toString());
                            babyInfos.add(baby);
                        }
                    }
                    if (jRoot.has("brandCode"))
                        this.brandCode = jRoot.getString("brandCode");
                    if (jRoot.has("custEnterYear"))
                        this.custEnterYear = jRoot.getString("custEnterYear");
                    if (jRoot.has("custMajors"))
                        this.custMajors = jRoot.getString("custMajors");
                    if (jRoot.has("custUniversity"))
                        this.custUniversity = jRoot.getString("custUniversity");
                    if (jRoot.has("custCollege"))
                        this.custCollege = jRoot.getString("custCollege");
                    if (jRoot.has("flag"))
                        this.flag = jRoot.getString("flag");
                    if (jRoot.has("custLinkAddr"))
                        this.custLinkAddr = jRoot.getString("custLinkAddr");
                    if (jRoot.has("custMarketCategory"))
                        this.custMarketCategory = jRoot.getString("custMarketCategory");
                    if (jRoot.has("provinceId"))
                        this.provinceId = jRoot.getString("provinceId");
                    // cityId is read before cityid, so when both keys exist the lowercase one
                    // wins. areaId and areaid below follow the same order.
                    if (jRoot.has("cityId"))
                        this.cityId = jRoot.getString("cityId");
                    if (jRoot.has("cityid"))
                        this.cityId = jRoot.getString("cityid");
                    if (jRoot.has("areaId"))
                        this.areaId = jRoot.getString("areaId");
                    if (jRoot.has("areaid"))
                        this.areaId = jRoot.getString("areaid");
                    if (jRoot.has("businessLicense"))
                        this.businessLicense = jRoot.getString("businessLicense");
                    if (jRoot.has("identity"))
                        this.identity = jRoot.getString("identity");
                    if (jRoot.has("tag"))
                        this.tag = jRoot.getString("tag");
                    if (jRoot.has("businessName"))
                        this.businessName = jRoot.getString("businessName");
                    if (jRoot.has("scantotalnum"))
                        this.scanTotalNum = jRoot.getString("scantotalnum");
                    if (jRoot.has("province"))
                        this.province = jRoot.getString("province");
                    if (jRoot.has("city"))
                        this.city = jRoot.getString("city");
                    if (jRoot.has("area"))
                        this.area = jRoot.getString("area");
                    if (jRoot.has("storeid"))
                        this.storeId = jRoot.getString("storeid");
                    // storename is read before storeName, so the camel-case key wins when both are
                    // present.
                    if (jRoot.has("storename"))
                        this.storeName = jRoot.optString("storename", null);
                    if (jRoot.has("storeName"))
                        this.storeName = jRoot.optString("storeName", null);
                    // Read without a has check; the null fallback leaves company and yhdAccount
                    // null when the keys are absent.
                    this.company = jRoot.optString("company", null);
                    this.yhdAccount = jRoot.optString("yhdAccount", null);
                    // The value goes into webUrl, a field declared further down next to its
                    // getter.
                    if (jRoot.has("weburl"))
                        this.webUrl = jRoot.getString("weburl");
                    if (jRoot.has("preBirth"))
                        this.preBirth = jRoot.getString("preBirth");
                    if (jRoot.has("custNameEn"))
                        this.custNameEn = jRoot.getString("custNameEn");
                    if (jRoot.has("distributorName"))
                        this.distributorName = jRoot.getString("distributorName");
                    if (jRoot.has("byDrugstoreInfoId"))
                        this.byDrugstoreInfoId = jRoot.getString("byDrugstoreInfoId");
                    if (jRoot.has("custTitle"))
                        this.custTitle = jRoot.getString("custTitle");
                    if (jRoot.has("custAdrs"))
                        this.custAdrs = jRoot.getString("custAdrs");
                    if (jRoot.has("inviter"))
                        this.inviter = jRoot.getString("inviter");
                    if (jRoot.has("adminID")) {
                        this.adminId = jRoot.getString("adminID");
                    }
                    // These go through the public setters rather than direct assignment; the
                    // effect is the same single field write.
                    if(jRoot.has("useScore"))
                        setUseScore(jRoot.getString("useScore"));
                    if(jRoot.has("allScore"))
                        setAllScore(jRoot.getString("allScore"));
                    if(jRoot.has("superior"))
                        setSuperior(jRoot.getString("superior"));
                    if(jRoot.has("trainer"))
                        setTrainer(jRoot.getString("trainer"));
                    if(jRoot.has("contact"))
                        setContact(jRoot.getString("contact"));
                    if(jRoot.has("address"))
                        setAddress(jRoot.getString("address"));
                    if(jRoot.has("dealerstatus"))
                        this.dealerStatus = jRoot.optString("dealerstatus","");
                    // When poimoblie is present, telephone is read again with an empty-string
                    // fallback. So telephone becomes "" if its own key is missing, and the
                    // poimoblie value itself is not stored.
                    if(jRoot.has("poimoblie"))
                        this.telephone = jRoot.optString("telephone","");
                    if(jRoot.has("memo"))
                        setMemo(jRoot.getString("memo"));
                    if(jRoot.has("regname"))
                        setRegname(jRoot.getString("regname"));
                    // Each entry must be a JSON object, or getJSONObject throws JSONException and
                    // the remaining entries are skipped; converted items are appended to the list
                    // created at field initialization.
                    if (jRoot.has("items")) {
                        JSONArray array = jRoot.getJSONArray("items");
                        for (int i = 0; i < array.length(); i++) {
                            items.add(RewardItem.fromJson(array.getJSONObject(i)));
                        }
                    }
                }
            } catch (JSONException e) {
                // Only the message is logged and nothing is rethrown. Callers of fromJson get an
                // object back either way and can tell a failed parse from sparse data only by
                // inspecting its fields.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * Wraps the private constructor and never returns null, even for null or unparseable input.
     */
    public static CustomerInfo fromJson(Context context, String items) {
        return new CustomerInfo(context, items);

    }

    /**
     * Builds a one-element array whose object uses the key names the constructor reads, and reads
     * the argument's fields directly, so customerInfo must be non-null. token, webUrl, useScore,
     * allScore, ownerCode and items are not written, so they are absent if the result is parsed
     * again. iska is written but never read back by the constructor.
     */
    public static JSONArray toJsonArray(CustomerInfo customerInfo) {

        JSONArray jsonArray = new JSONArray();
        JSONObject jRoot = new JSONObject();
        try {
            // Null strings are skipped rather than written, so keys for unset fields are simply
            // missing from the object.
            if (customerInfo.customerId != null)
                jRoot.put("customerId", customerInfo.customerId);
            if (customerInfo.custId != null)
                jRoot.put("custId", customerInfo.custId);
            if (customerInfo.userName != null)
                jRoot.put("usr", customerInfo.userName);
            if (customerInfo.customerType != null)
                jRoot.put("customerType", customerInfo.customerType);
            if (customerInfo.businessType != null)
                jRoot.put("businessType", customerInfo.businessType);
            if (customerInfo.cardNo != null)
                jRoot.put("cardNo", customerInfo.cardNo);
            if (customerInfo.email != null)
                jRoot.put("email", customerInfo.email);
            if (customerInfo.password != null)
                jRoot.put("password", customerInfo.password);
            if (customerInfo.firstName != null)
                jRoot.put("firstName", customerInfo.firstName);
            if (customerInfo.lastName != null)
                jRoot.put("lastName", customerInfo.lastName);
            if (customerInfo.gender != null)
                jRoot.put("gender", customerInfo.gender);
            if (customerInfo.age != null)
                jRoot.put("age", customerInfo.age);
            if (customerInfo.crmRedPacketInfoList != null)
                jRoot.put("crmredpacketinfolist", customerInfo.getCrmRedPacketInfoList());
            if (customerInfo.openid != null)
                jRoot.put("openid", customerInfo.getOpenid());
            // height and weightText supply stature and weight here. The later puts from getStature
            // and getWeight replace them whenever those fields are non-null, because put
            // overwrites an existing key.
            if (customerInfo.height != null)
                jRoot.put("stature", customerInfo.height);
            if (customerInfo.weightText != null)
                jRoot.put("weight", customerInfo.weightText);
            if (customerInfo.birthday != null)
                jRoot.put("birthday", customerInfo.birthday);
            if (customerInfo.mobile != null)
                jRoot.put("mobile", customerInfo.mobile);
            if (customerInfo.nickName != null)
                jRoot.put("nickName", customerInfo.nickName);
            if(customerInfo.dealerCode != null)
                jRoot.put("dealercode", customerInfo.dealerCode);
            if(customerInfo.dealerMobile != null)
                jRoot.put("dealermobile", customerInfo.dealerMobile);
            if(customerInfo.luckCode != null)
                jRoot.put("luckcode", customerInfo.luckCode);
            if(customerInfo.isSource != null)
                jRoot.put("isSource", customerInfo.isSource);
            if (customerInfo.headPic != null)
                jRoot.put("headPic", customerInfo.headPic);
            if (customerInfo.dealerStatus != null)
                jRoot.put("dealerstatus", customerInfo.dealerStatus);
            // Primitive fields are written unconditionally, so an unset counter appears as 0 and
            // an unset flag as false.
            jRoot.put("totalPoints", customerInfo.totalPoints);
            // JSONObject.put with a null value removes the key, so these two strings are left out
            // when null even without a check.
            jRoot.put("monthtotalbusiness", customerInfo.monthTotalBusiness);
            jRoot.put("totalbusiness", customerInfo.totalBusiness);
            jRoot.put("monthPoints", customerInfo.monthPoints);
            jRoot.put("avilableScore", customerInfo.availableScore);
            jRoot.put("isProfileComplete", customerInfo.profileComplete);
            if (customerInfo.weiboId != null)
                jRoot.put("weiboId", customerInfo.weiboId);
            jRoot.put("loginmethodID", customerInfo.loginMethodId);
            jRoot.put("isBind", customerInfo.isBind);

            // TextUtils.isEmpty treats null and "" alike, so an empty flag is dropped, unlike the
            // null-only checks used for most other fields.
            if (!TextUtils.isEmpty(customerInfo.apFlag)) {
                jRoot.put("apFlag", customerInfo.apFlag);
            }

            if (!TextUtils.isEmpty(customerInfo.apRoutineFlag)) {
                jRoot.put("apRoutineFlag", customerInfo.apRoutineFlag);
            }

            // The addresses key is always present: a null or empty list gives an empty array, and
            // each entry comes from UserAddress.toJson.
            JSONArray  jAddresses = new JSONArray();
            if (customerInfo.addresses != null) {
                for (UserAddress address : customerInfo.addresses) {
                    jAddresses.put(UserAddress.toJson(address));
                }
            }
            jRoot.put("addresses", jAddresses);

            // Same always-present array for babyinfo, built through BabyInfo.toJson.
            JSONArray  jBabies = new JSONArray();
            if (customerInfo.babyInfos != null) {
                for (BabyInfo baby : customerInfo.babyInfos) {
                    jBabies.put(BabyInfo.toJson(baby));
                }
            }
            jRoot.put("babyinfo", jBabies);

            if (customerInfo.brandCode != null) {
                jRoot.put("brandCode", customerInfo.brandCode);
            }

            // Written only as storeName, the spelling the parser reads last.
            if (customerInfo.storeName != null) {
                jRoot.put("storeName", customerInfo.storeName);
            }

            if (customerInfo.company != null) {
                jRoot.put("company", customerInfo.company);
            }

            if (customerInfo.yhdAccount != null) {
                jRoot.put("yhdAccount", customerInfo.yhdAccount);
            }

            if (customerInfo.custEnterYear != null)
                jRoot.put("custEnterYear", customerInfo.custEnterYear);
            if (customerInfo.custUniversity != null)
                jRoot.put("custUniversity", customerInfo.custUniversity);
            if (customerInfo.custCollege != null)
                jRoot.put("custCollege", customerInfo.custCollege);
            if (customerInfo.custMajors != null)
                jRoot.put("custMajors", customerInfo.custMajors);
            if (customerInfo.flag != null)
                jRoot.put("flag", customerInfo.flag);
            if (customerInfo.custLinkAddr != null)
                jRoot.put("custLinkAddr", customerInfo.custLinkAddr);
            if (customerInfo.custMarketCategory != null)
                jRoot.put("custMarketCategory", customerInfo.custMarketCategory);
            if (customerInfo.provinceId != null)
                jRoot.put("provinceId", customerInfo.provinceId);
            // cityId is written under both spellings the constructor accepts; both carry the same
            // value, so whichever the reader keeps matches.
            if (customerInfo.cityId != null) {
                jRoot.put("cityid", customerInfo.cityId);
                jRoot.put("cityId", customerInfo.cityId);
            }
            // area is put here and again below through getArea; the second put writes the same
            // value.
            if (customerInfo.area!= null)
                jRoot.put("area", customerInfo.area);
            // areaId goes out only as areaid, which the constructor reads after areaId and so
            // keeps.
            if (customerInfo.areaId != null)
                jRoot.put("areaid", customerInfo.areaId);

            if (customerInfo.getBusinessLicense() != null)
                jRoot.put("businessLicense", customerInfo.getBusinessLicense());

            if (customerInfo.getIdentity() != null)
                jRoot.put("identity", customerInfo.getIdentity());

            if (customerInfo.getTag() != null)
                jRoot.put("tag", customerInfo.getTag());
            if (customerInfo.getBusinessName() != null)
                jRoot.put("businessName", customerInfo.getBusinessName());

            if (customerInfo.getAdminId() != null)
                jRoot.put("adminID", customerInfo.getAdminId());


            if (customerInfo.getIsKa() != null)
                jRoot.put("iska", customerInfo.getIsKa());

            if (customerInfo.getProvince() != null)
                jRoot.put("province", customerInfo.getProvince());

            if (customerInfo.getCity() != null)
                jRoot.put("city", customerInfo.getCity());

            if (customerInfo.getArea() != null)
                jRoot.put("area", customerInfo.getArea());

            // getScanTotalNum never returns null, so scantotalnum is always written; an unset
            // count goes out as "0".
            if (customerInfo.getScanTotalNum() != null)
                jRoot.put("scantotalnum", customerInfo.getScanTotalNum());

            if (customerInfo.getStoreId() != null)
                jRoot.put("storeid", customerInfo.getStoreId());

            if (customerInfo.getStature() != null)
                jRoot.put("stature", customerInfo.getStature());

            if (customerInfo.getWeight() != null)
                jRoot.put("weight", customerInfo.getWeight());

            if (customerInfo.getCustSapId() != null)
                jRoot.put("custSapId", customerInfo.getCustSapId());

            if (customerInfo.getPreBirth() != null)
                jRoot.put("preBirth", customerInfo.getPreBirth());
            if (customerInfo.custNameEn != null)
                jRoot.put("custNameEn", customerInfo.custNameEn);
            if (customerInfo.distributorName != null)
                jRoot.put("distributorName", customerInfo.distributorName);
            if (customerInfo.byDrugstoreInfoId != null)
                jRoot.put("byDrugstoreInfoId", customerInfo.byDrugstoreInfoId);
            if (customerInfo.custTitle != null)
                jRoot.put("custTitle", customerInfo.custTitle);
            if (customerInfo.custAdrs != null)
                jRoot.put("custAdrs", customerInfo.custAdrs);
            if (customerInfo.inviter != null)
                jRoot.put("inviter", customerInfo.inviter);
            if(customerInfo.superior != null)
                jRoot.put("superior", customerInfo.superior);
            if(customerInfo.trainer != null)
                jRoot.put("trainer", customerInfo.trainer);
            if(customerInfo.contact != null)
                jRoot.put("contact", customerInfo.contact);
            if(customerInfo.address != null)
                jRoot.put("address", customerInfo.address);
            if(customerInfo.memo != null)
                jRoot.put("memo",customerInfo.memo);
            if(customerInfo.telephone != null)
                jRoot.put("telephone",customerInfo.telephone);
            if(customerInfo.regname != null)
                jRoot.put("regname",customerInfo.regname);
            // The object is added only after every put succeeds; if any put throws, the catch runs
            // instead and the method returns an empty array.
            jsonArray.put(jRoot);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        // Never null: the array holds either the single built object or, after an exception,
        // nothing.
        return jsonArray;
    }

    public String getCityId() {
        return cityId;
    }

    public String getBusinessLicense() {
        return businessLicense;
    }

    public String getIdentity() {
        return identity;
    }

    public String getTag() {
        return tag;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getIsKa() {
        return isKa;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    /**
     * Unlike getScanCount, which returns the raw field, this never returns null: an unset count
     * reads as "0".
     */
    public String getScanTotalNum() {
        return scanTotalNum == null ? "0" : scanTotalNum;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * webUrl is set only from the weburl key; no setter assigns it.
     */
    public String getWebUrl() {
        return webUrl;
    }

    /**
     * Assigned from weburl by the JSON constructor and not written by toJsonArray.
     */
    private String webUrl;

    public String getStature() {
        return stature;
    }

    public String getWeight() {
        return weight;
    }

    public String getCustSapId() {
        return custSapId;
    }

    public String getPreBirth() {
        return preBirth;
    }
    public String getApFlag() {
        return apFlag;
    }

    public String getApRoutineFlag() { return apRoutineFlag; }

    public String getOpenid() {
        return openid;
    }

    public String getCrmRedPacketInfoList() {
        return crmRedPacketInfoList;
    }

    public String getCustEnterYear() {
        return custEnterYear;
    }

    public void setAvailableScore(int availableScore) {
        this.availableScore = availableScore;
    }

    public void setCustEnterYear(String custEnterYear) {
        this.custEnterYear = custEnterYear;
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show through
     * getAddresses and toJsonArray.
     */
    public void setAddresses(List<UserAddress> addresses) {
        this.addresses = addresses;
    }

    public String getCustMajors() {
        return custMajors;
    }

    public void setCustMajors(String custMajors) {this.custMajors = custMajors;}

    public String getCustUniversity() {
        return custUniversity;
    }

    public void setCustUniversity(String custUniversity) {this.custUniversity = custUniversity;}

    public String getCustCollege() {
        return custCollege;
    }

    public void setCustCollege(String custCollege) {
        this.custCollege = custCollege;
    }

    /**
     * Calls Logger.timeTraceInMain on every read before returning; getUserId returns the same
     * field without that call.
     */
    public String getCustomerId() {
        Logger.timeTraceInMain();
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    /**
     * 0 when the key was absent or empty in the parsed JSON.
     */
    public int getTotalPoints() {
        return totalPoints;
    }
    public void setBrandCode(String brandCode){
        this.brandCode = brandCode;
    }

    public int getMonthPoints() {
        return monthPoints;
    }
    public void setBirthday(String birthday) {this.birthday = birthday;}

    public int getAvailableScore() {
        return availableScore;
    }
    public void setOwnerCode(String ownerCode){
        this.ownerCode = ownerCode;
    }
    public void setProvinceId(String provinceId){
        this.provinceId = provinceId;
    }
    /**
     * False when the key was absent, empty or any text other than true.
     */
    public boolean isProfileComplete() {
        return profileComplete;
    }

    /**
     * Returns the internal list, not a copy. It is null when no JSON was parsed and setAddresses
     * was never called, and callers that change it change this object.
     */
    public List<UserAddress> getAddresses() {
        return addresses;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setBusinessLicense(String businessLicense) {
        this.businessLicense = businessLicense;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    /**
     * ownerCode is set only through setOwnerCode; neither the parser nor toJsonArray reads or
     * writes it.
     */
    public String getOwnerCode() {
        return ownerCode;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPreBirth(String preBirth) {
        this.preBirth = preBirth;
    }

    /**
     * The parser calls this for the useScore key; toJsonArray does not write the value back.
     */
    public void setUseScore(String useScore) {
        this.useScore = useScore;
    }

    public void setAllScore(String allScore) {
        this.allScore = allScore;
    }

    public void setSuperior(String superior) {
        this.superior = superior;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The parser writes memo both by direct assignment and through this setter, and the later call
     * leaves the same value.
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setRegname(String regname) {
        this.regname = regname;
    }

    // The getters below are the names other screens read these fields by.
    public String getUserId() {
        // Same value as getCustomerId but without the Logger call.
        return customerId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Same field as getToken, filled only from the token key by the parser and not written by
     * toJsonArray.
     */
    public String getUserToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Same field as getUserName, which the parser fills from the usr key.
     */
    public String getName() {
        return userName;
    }

    /**
     * Returns regname, not a combination of firstName and lastName.
     */
    public String getRealName() {
        return regname;
    }

    /**
     * Same field as getMobile and getPhoneNumber.
     */
    public String getPhone() {
        return mobile;
    }

    public String getPhoneNumber() {
        return mobile;
    }

    public String getAvatar() {
        return headPic;
    }

    public String getUserPic() {
        return headPic;
    }

    public String getStoreName() {
        return storeName;
    }

    /**
     * Returns storeId, the value parsed from storeid; there is no separate code field.
     */
    public String getStoreCode() {
        return storeId;
    }

    /**
     * Returns cityId, which holds the cityid value when the input carried both spellings.
     */
    public String getCityCode() {
        return cityId;
    }

    /**
     * Returns areaId, filled from areaId or areaid, with the lowercase key winning.
     */
    public String getDistrictCode() {
        return areaId;
    }

    public String getLicense() {
        return businessLicense;
    }

    public String getIdCard() {
        return identity;
    }

    /**
     * The raw scanTotalNum, which may be null, unlike getScanTotalNum.
     */
    public String getScanCount() {
        return scanTotalNum;
    }

    public String getCardCode() {
        return cardNo;
    }

    public String getTitle() {
        return custTitle;
    }

    /**
     * Returns dealerCode, parsed from the dealercode key.
     */
    public String getCode() {
        return dealerCode;
    }

    /**
     * Same field as getWebUrl.
     */
    public String getLoadUrl() {
        return webUrl;
    }
}
