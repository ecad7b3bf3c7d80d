/*
 * Declares string keys for tracked events and pages, grouped by numeric code, plus
 * isPropertiesValue, which tells whether a string equals any of them. The check is done by value,
 * through reflection over this class's own fields, so a new constant is recognised as soon as it
 * is declared and no registry needs updating. Values use two spellings: underscores matching the
 * field name, as in FC_2200, and hyphenated mixed-case forms such as "FC-3110-BuyNow". Callers
 * must pass the exact value.
 */
package net.zenvotro.winbase.constant;

import android.text.TextUtils;

import java.lang.reflect.Field;

import net.zenvotro.winbase.base.BaseConstant;

/**
 * isPropertiesValue does not see constants inherited from BaseConstant, because getDeclaredFields
 * returns only fields declared in this class.
 */
public class WinFcConstant extends BaseConstant {
    /**
     * The field name and the value are the same text here, so isPropertiesValue("FC_2200") is
     * true.
     */
    public static final String FC_2200 = "FC_2200";
    public static final String FC_A300 = "FC_A300";
    public static final String FC_3100 = "FC_3100";
    /**
     * The value differs from the name in separators and case, so
     * isPropertiesValue("FC-3110-BuyNow") is true while "FC_3110_BUYNOW" is false. The hyphenated
     * constants further down follow the same rule.
     */
    public static final String FC_3110_BUYNOW = "FC-3110-BuyNow";
    public static final String FC_3100_CLICKSHARE = "FC-3100-ClickShare";
    /**
     * Every field declared in this class, including keys outside any commented section, takes part
     * in the isPropertiesValue scan, so any new field must also be static and non-null.
     */
    public static final String FC_ADDRESSLIST = "FC_ADDRESSLIST";
    public static final String FC_EDIT_INVOICE = "FC_EDIT_INVOICE";
    public static final String FC_INVOICELIST = "FC_INVOICELIST";
    public static final String FC_CREAT_ADDRESS = "FC_CREAT_ADDRESS";
    public static final String FC_EDIT_ADDRESS = "FC_EDIT_ADDRESS";
    public static final String FC_LOCATION = "FC_LOCATION";
    public static final String FC_WRS_HOT_PRODS = "FC_WRS_HOT_PRODS";
    public static final String FC_WRS_REC_BARND = "FC_WRS_REC_BARND";

    public static final String FC_PRODUCT_FAVORITE = "FC_PRODUCT_FAVORITE";

    /**
     * -----------------------------------------------------------------------
     * 1100段 登录
     * -----------------------------------------------------------------------
     * 电话号码填写页
     */
    public static final String FC_1110 = "FC_1110";
    /**
     * 验证码填写页
     */
    public static final String FC_1120 = "FC_1120";

    /**
     * -----------------------------------------------------------------------
     * 2100段 注册
     * -----------------------------------------------------------------------
     * 注册首页
     */
    public static final String FC_2112 = "FC_2112";
    /**
     * 注册填写页
     */
    public static final String FC_2113 = "FC_2113";
    /**
     * 注册点击注册
     */
    public static final String FC_2113_REGISTE = "FC-2113-Registe";
    /**
     * 注册成功
     */
    public static final String FC_2115 = "FC_2115";
    /**
     * 激活首页（e币激活）
     */
    public static final String FC_2121 = "FC_2121";
    /**
     * 激活首页（e币激活）点击获取验证码
     */
    public static final String FC_2121_GETVERIFYCODE = "FC-2121-GetVerifyCode";
    /**
     * 激活首页（e币激活）点击激活
     */
    public static final String FC_2121_ACTIVE = "FC-2121-Active";

    /**
     * 异网用户注册页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 联通用户注册激活页点击注册
     */
    public static final String FC_2139_REGISTE = "FC-2139-Registe";
    /**
     * 异网用户注册页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 联通用户注册激活页点击登录
     */
    public static final String FC_2139_LOGIN = "FC-2139-Login";
    /**
     * 异网用户注册页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 联通用户注册激活页点击忘记密码
     */
    public static final String FC_2139_FORGETPWD = "FC-2139-ForgetPwd";
    /**
     * 异网用户注册页。异网返回字串为2132
     */
    public static final String FC_2132 = "FC_2132";
    /**
     * 异网用户注册激活页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 异网用户注册激活页点击登录
     */
    public static final String FC_2132_LOGIN = "FC-2132-Login";
    /**
     * 异网用户注册激活页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 异网用户注册激活页点击激活
     */
    public static final String FC_2132_ACTIVEUSER = "FC-2132-ActiveUser";
    /**
     * 异网用户注册页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 异网用户注册激活页点击注册
     */
    public static final String FC_2132_REGISTE = "FC-2132-Registe";
    /**
     * 异网用户注册页或者联通用户注册激活页。根据返回结果区分。异网返回字符串为2132，联通返回为2139。
     * 异网用户注册激活页点击忘记密码
     */
    public static final String FC_2132_FORGETPWD = "FC-2132-ForgetPwd";
    /**
     * 说明。e币激活成功和异网用户注册成功统一为2139
     */
    public static final String FC_2139 = "FC_2139";

    /**
     * 重置密码
     */
    public static final String FC_2142 = "FC_2142";
    /**
     * 重置密码点击获取验证码
     */
    public static final String FC_2142_GETVERIFYCODE = "FC-2142-GetVerifyCode";
    /**
     * 重置密码点击确定
     */
    public static final String FC_2142_OK = "FC-2142-Ok";

    /**
     * 重置密码验证
     */
    public static final String FC_2143 = "FC_2143";
    /**
     * 重置密码验证页点击获取验证码
     */
    public static final String FC_2143_GETVERIFYCODE = "FC-2142-FC-2143-GetVerifyCode";
    /**
     * 重置密码验证页点击确定
     */
    public static final String FC_2143_OK = "FC-2143-Ok";

    /**
     * 忘记密码
     */
    public static final String FC_2160 = "FC_2160";
    /**
     * 忘记密码点击重置密码
     */
    public static final String FC_2160_RESETPWD = "FC-2160-ResetPwd";

    /**
     * 忘记密码_港继页
     */
    public static final String FC_2180 = "FC_2180";
    
    /**
     * 成功登录
     */
    public static final String FC_2170 = "FC_2170";

    /**
     * 重置密码
     */
    public static final String FC_2200_RESETPWD = "FC-2200-ResetPwd";
    /**
     * 重置密码提交成功
     */
    public static final String FC_2200_OK = "FC-2200-Ok";

    /**
     * 退出登录
     */
    public static final String FC_2200_LOGOUT = "FC-2200-logout";
    
    /**
     * 二级页面退出登录
     */
    public static final String FC_2230_LOGOUT = "FC-2230-logout";
    
    /**
     * 切换签到模式
     */
    public static final String FC_2201 = "FC_2201";

    /**
     * -----------------------------------------------------------------------
     * 2206 账户资料
     * -----------------------------------------------------------------------
     * 账户资料
     */
    public static final String FC_2206 = "FC_2206";
    /**
     * 完善资料
     */
    public static final String FC_2206_PERFECTINFO = "FC-2206-PerfectInfo";
    /**
     * 点击保存
     */
    public static final String FC_2206_UPDATEUSERINFO = "FC-2206-UpdateUserInfo";
    
    /**
     * 点击更改绑定手机号
     */
    public static final String FC_2207_CHANGE_PHONE = "FC-2207-Change_Phone";
    /**
     * 点击更改绑定手机号 点击获取验证码
     */
    public static final String FC_2207_GETVERIFYCODE = "FC-2207-GetVerifyCode";
    
    /**
     * 微信登录页
     */
    public static final String FC_2240 = "FC_2240";

    /**
     * -----------------------------------------------------------------------
     * 2300 人工兑换
     * -----------------------------------------------------------------------
     * 人工兑换确认页
     */
    public static final String FC_2300_EXCHANGE = "FC-2300-Exchange";

    /**
     * -----------------------------------------------------------------------
     * 2400 兑换规则制定
     * -----------------------------------------------------------------------
     * 人工兑换规则制定页
     */
    public static final String FC_2400_EXCHANGERULE = "FC-2400-ExchangeRule";

    /**
     * -----------------------------------------------------------------------
     * 2410 立即兑换
     * -----------------------------------------------------------------------
     * 立即兑换
     */
    public static final String FC_2410 = "FC_2410";
    /**
     * 确认兑换
     */
    public static final String FC_2420_EXCHANGENOW = "FC-2420-ExchangeNow";
    /**
     * 提交分享
     */
    public static final String FC_2440_COMMIT = "FC-2440-Commit";
    /**
     * 选择分享
     */
    public static final String FC_2440_SHARE = "FC-2440-Share";

    /**
     * -----------------------------------------------------------------------
     * 2510 申领彩铃
     * -----------------------------------------------------------------------
     * 申领彩铃
     */
    public static final String FC_2510 = "FC_2510";
    /**
     * 彩铃试听规则
     */
    public static final String FC_2520_TRYRULE = "FC-2520-TryRule";
    /**
     * 申领彩铃
     */
    public static final String FC_2520_APPLY = "FC-2520-Apply";

    /**
     * 提交分享
     */
    public static final String FC_2540_COMMIT = "FC-2540-Commit";
    /**
     * 选择分享
     */
    public static final String FC_2540_SHARE = "FC-2540-Share";

    /**
     * 分支单品
     */
    public static final String FC_3101 = "FC_3101";

    /**
     * These five reuse the field name as the value. FC_3130 is declared among the 34xx codes, but
     * declaration order has no effect on matching.
     */
    public static final String FC_3400 = "FC_3400";
    public static final String FC_3401 = "FC_3401";
    public static final String FC_3410 = "FC_3410";
    public static final String FC_3460 = "FC_3460";
    public static final String FC_3130 = "FC_3130";
    
    
    /**
     * -----------------------------------------------------------------------
     * 3800段 促销
     * -----------------------------------------------------------------------
     * 营销活动列表页中营销活动分享
     */
    public static final String FC_3800_SHARE = "FC_3800_SHARE";
    
    /**
     * 营销活动活动详情页中分享
     */
    public static final String FC_3800_DETAIL_SHARE = "FC_3800_DETAIL_SHARE";
    /**
     * 营销活动活动详情页中立即逛逛
     */
    public static final String FC_3800_DETAIL_GOOTHERSHOP = "FC_3800_DETAIL_GOOTHERSHOP";

    /**
     * Codes outside a commented section still count, so isPropertiesValue("FC_6000") returns true.
     */
    public static final String FC_6000 = "FC_6000";

    /**
     * FC_7000 is also the code inside the hyphenated FC-7000-Click keys further down, which are
     * separate strings from this one.
     */
    public static final String FC_7000 = "FC_7000";
    /**
     * FC_ML_101 and FC_ML_102 have letters after the prefix; no code format is enforced, and any
     * text in a declared field is accepted.
     */
    public static final String FC_ML_101 = "FC_ML_101";
    public static final String FC_ML_102 = "FC_ML_102";
    public static final String FC_7500 = "FC_7500";
    public static final String FC_7600 = "FC_7600";
    
    //newinfomation
    public static final String FC_B000 = "FC_B000"; //资讯编号
    public static final String FC_B100 = "FC_B100"; //资讯列表页，默认所有资讯的列表页
    public static final String FC_B101 = "FC_B101"; //资讯列表页，"热门信息"列表
    public static final String FC_B201 = "FC_B201"; //进入点击信息行的详细页

    /**
     * The B codes are not declared in numeric order (B102 and B112 come after B201).
     * isPropertiesValue does not depend on order, so new codes can go anywhere.
     */
    public static final String FC_B102 = "FC_B102"; //分享点击事件
    public static final String FC_B202 = "FC_B202"; //采集点击事件
    public static final String FC_B112 = "FC_B112"; //取消点击事件
    public static final String FC_B203 = "FC_B203"; //资讯内容中“已采集”点击事件
    
    public static final String FC_B103 = "FC_B103"; //设置筛选标签列表页
    public static final String FC_B104 = "FC_B104"; //添加筛选标签条件
    public static final String FC_B105 = "FC_B105"; //保存筛选编辑标签
    
    public static final String FC_B110 = "FC_B110"; //管理资讯标签进入管理页面
    public static final String FC_B111 = "FC_B111"; //资讯管理页点击添加
    
    //采集点击事件
    public static final String FC_C110 = "FC_C110";
    
    //阅读点击事件
    public static final String FC_4500_READ = "FC-4500-READ";
    /**
     * This value is hyphenated like the read key above but fully uppercase. Matching is
     * case-sensitive, so "FC-4500-Collect" would not match.
     */
    public static final String FC_4500_COLLECT = "FC-4500-COLLECT";
    
    //展现事件
    public static final String FC_9100 = "FC_9100";
    public static final String FC_9101 = "FC_9101";
    
    
    /**
     * 4200 更多窗口
     */
    public static final String FC_4200 = "FC_4200";

    /**
     * FC_4210 uses underscores while the keys below it use hyphens, so a page key and an action
     * key with the same code are distinct strings.
     */
    public static final String FC_4210 = "FC_4210";
    public static final String FC_4210_CLICKFILE = "FC-4210-ClickFile";
    /**
     * 点击打开
     */
    public static final String FC_4210_CLICKOPEN = "FC-4210-ClickOpen";
    /**
     * 点击保存
     */
    public static final String FC_4210_CLICKSAVE = "FC-4210-ClickSave";
    /**
     * 点击删除
     */
    public static final String FC_4210_CLICKDELETE = "FC-4210-ClickDelete";
    /**
     * 查看文件
     */
    public static final String FC_4210_VIEWFILE = "FC-4210-ViewFile";
    /**
     * 点击版本
     */
    public static final String FC_7000_CLICKVER = "FC-7000-ClickVer";
    /**
     * 点击分享
     */
    public static final String FC_4210_CLICKSHARE = "FC-4210-ClickShare";

    /**
     * 二维码和海报
     */
    public static final String FC_4300 = "FC_4300";

    /**  点击神器 */
    public static final String FC_7000_CLICKWIN = "FC-7000-ClickWin";

    /**
     * The mixed case in "ClickUA" must be passed exactly as written.
     */
    public static final String FC_7000_CLICKUA = "FC-7000-ClickUA";

    /**
     * Codes 9000 to 9007 skip 9004; nothing in isPropertiesValue requires consecutive codes.
     */
    public static final String FC_9000 = "FC_9000"; /**用户打开App*/
    public static final String FC_9001 = "FC_9001";/**二维码扫描成功*/
    public static final String FC_9002 = "FC_9002";/**刷新*/
    public static final String FC_9003 = "FC_9003";/**自动分享*/
    public static final String FC_9005 = "FC_9005";/**神器默认应用*/
    public static final String FC_9006 = "FC_9006";/**广告*/
    public static final String FC_9007 = "FC_9007";/**快照*/
    
    public static final String FC_XX004 = "FC_XX004";

    public static final String FC_FILTERLIST_MODE_OK = "FC_FILTERLIST_MODE_OK"; // 商品
                                                                                // 三级目录/二级目录筛选更多模式
    public static final String FC_FILTERLIST = "FC_FILTERLIST"; // 商品 三级目录/二级目录筛选加载进页面
    public static final String FC_CATEGORYLIST = "FC_CATEGORYLIST"; // 更多目录列表
    public static final String FC_PRODUCTLIST_ORDER = "FC_PRODUCTLIST_ORDER"; // productlist的排序
    public static final String FC_PRODUCTLIST = "FC_PRODUCTLIST"; // 商品列表加载进页面
    public static final String FC_SUB_FILTERLIST = "FC_SUB_FILTERLIST";
    public static final String FC_SUB_CATEGORYLIST = "FC_SUB_CATEGORYLIST";
    public static final String FC_PRODUCT_GOCONFIRMING = "FC_PRODUCT_GOCONFIRMING"; // 立即订购
    public static final String FC_SNAPSHOT = "FC_SNAPSHOT";
    /**
     * The value sits on the next line; the field is still a single constant and is matched like
     * the others.
     */
    public static final String FC_PROMOTION_ARTICLE =
            "FC_PROMOTION_ARTICLE"; // 服务促销列表
    public static final String FC_REFER =
            "FC_REFER";
    public static final String FC_REFER_CON =
            "FC_REFER_CON";
    public static final String FC_APP_INSTALLED = "FC_APP_INSTALLED";
    public static final String FC_SHOW_BIGPHOTO =
            "FC_SHOW_BIGPHOTO";
    public static final String FC_PRODUCT_SEARCH = "FC_PRODUCT_SEARCH"; // 商品
                                                                        // 三级目录/二级目录搜索公用埋点

    public static final String FC_ORDER_COUPONLIST = "FC_ORDER_COUPONLIST";

    public static final String FC_PRODUCT_COMMENTS_LIST = "FC_PRODUCT_COMMENTS_LIST";

    public static final String FC_PRODUCT_SHARE = "FC_PRODUCT_SHARE";

    /**
     * The code 3460 appears in FC_3460, FC_ADD_GO3460 and FC_3470_ADD3460, each a separate string.
     * isPropertiesValue matches whole values, never a part, so "3460" alone gives false.
     */
    public static final String FC_ADD_GO3460 = "FC_ADD_GO3460";

    /**
     * The three X002 keys share a code but differ in suffix, so each must be passed whole.
     */
    public static final String FC_X002_SCAN = "FC_X002_SCAN";
    public static final String FC_X002_QUERY = "FC_X002_QUERY";
    public static final String FC_X002_ERROR = "FC_X002_ERROR";
    /**
     * This is a hyphenated value among underscored X codes, so callers need "FC-X005-PRODUCT".
     */
    public static final String FC_X005_PRODUCT = "FC-X005-PRODUCT";
    public static final String FC_X007 = "FC_X007";
    public static final String FC_X009 = "FC_X009";
    public static final String FC_3470_ADD3460 = "FC_3470_ADD3460";
    public static final String FC_3470_DELETE = "FC_3470_DELETE";
    
    /**
     * The value lacks the FC_ prefix, so isPropertiesValue("DOWNLOAD_REFRESH") is true and
     * "FC_DOWNLOAD_REFRESH" is false.
     */
    public static final String FC_DOWNLOAD_REFRESH = "DOWNLOAD_REFRESH";
    
    /**埋点事件*/
    public static final String FC_CONTACT = "FC_CONTACT";//會員添加按鈕
    /**
     * These keys end the list, and any field added after them is picked up by the scan in the same
     * way.
     */
    public static final String FC_APPOINTMENT = "FC_APPOINTMENT";//預約按鈕
    public static final String FC_CHECKIN = "FC_CHECKIN";//點擊check-in按鈕
    public static final String FC_RESERVATION_DETAIL = "FC_RESERVATION_DETAIL";//點擊想吃或以吃進入預約詳情
    public static final String FC_EXCHANGE_DETAIL = "FC_EXCHANGE_DETAIL";//點擊想吃或以吃進入兌換詳情
    
    
    /**
     * Tells whether value equals any constant of this class by reading every declared field
     * through reflection and comparing exactly, case included. Null or empty input returns false
     * without scanning. Each call walks all the fields again, so the cost grows with the number of
     * constants.
     */
    public static boolean isPropertiesValue(String value) {
        boolean isProperties = false;
        if (!TextUtils.isEmpty(value)) {
            // getDeclaredFields returns fields in no guaranteed order, which does not matter
            // because only a yes or no answer is needed.
            for (Field field : WinFcConstant.class
                    .getDeclaredFields()) {
                try {
                    // get(null) works only for static fields, and toString needs a non-null value.
                    // An instance field or a null constant would throw NullPointerException, which
                    // the catch below does not handle.
                    if (TextUtils.equals(value, field.get(null).toString())) {
                        isProperties = true;
                        // The scan stops at the first match, so duplicate values cannot change the
                        // answer.
                        break;
                    }
                }
                catch (IllegalAccessException e) {
                    // A field that cannot be accessed is logged and skipped, and the scan
                    // continues with the next one.
                    e.printStackTrace();
                }
            }
        }
        // For example, "FC-2200-Ok" gives true, while "fc_2200" gives false because the comparison
        // is case-sensitive.
        return isProperties;
    }
    
}
