/*
 * Answers which build variant or channel the running app is by comparing the app id from
 * AppContext with fixed lowercase strings. Every public check is a static boolean with no
 * parameters. The first group compares a literal directly, the later group goes through isChannel,
 * and many later checks delegate to an earlier id check, so several names answer for one id.
 * Matching uses String.equals, so it is exact and case-sensitive: an id never satisfies a check
 * for a longer or shorter id that shares its prefix. Nothing is cached, and each call reads the
 * app id again.
 */
package net.zenvotro.component;

import net.zenvotro.winbase.AppContext;

/**
 * 
 * App种类
 * 
 *
 */
public class ChannelChecks {

    /**
     * The literal is the receiver, so a null app id yields false instead of a
     * NullPointerException; every direct check in this first group relies on that order.
     */
    public static boolean isFashionHealth() {
        return "fashionhealth".equals(getAppId());
    }

    /**
     * An id that differs only in letter case, such as one with capitals, returns false here,
     * because equals compares characters exactly.
     */
    public static boolean isHersheysxp() {
        return "hersheysxp".equals(getAppId());
    }

    public static boolean isPgbpm() {
        return "pgbpm".equals(getAppId());
    }

    public static boolean isMaybellineBa() {
        return "maybellineba".equals(getAppId());
    }

    /**
     * True for six ids: three base ids and each of them with a 2 appended. For example, the dmc
     * base with 2 appended gives true, while the same base with 3 appended, or the bare prefix
     * without a suffix, gives false.
     */
    public static boolean isPgBook() {
        // The id is read once into a local, so all six comparisons see the same value; a null id
        // fails every comparison and returns false.
        String appid = getAppId();
        return "pgbookhsc".equals(appid)
                || "pgbookdmc".equals(appid)
                || "pgbookdpsc".equals(appid)
                || "pgbookhsc2".equals(appid)
                || "pgbookdmc2".equals(appid)
                || "pgbookdpsc2".equals(appid);
    }

    public static boolean isStudentUnion() {
        return "studentunion".equals(getAppId());
    }

    public static boolean isCitroen() {
        return "citroen".equals(getAppId());
    }

    public static boolean isProyaBa() {
        return "proyaba".equals(getAppId());
    }

    public static boolean isProyaShop() {
        return "proyashop".equals(getAppId());
    }

    public static boolean isAiyingshi() {
        return "aiyingshi".equals(getAppId());
    }

    public static boolean isFenviTra() {
        return "fenvitra".equals(getAppId());
    }

    public static boolean isWinRetailDealer() {
        return "winretaildealer".equals(getAppId());
    }

    public static boolean isWinRetailSr() {
        return "winretailsr".equals(getAppId());
    }

    /**
     * This group check is true for the same three ids tested one by one by isFenviTra,
     * isWinRetailDealer and isWinRetailSr. Keep both places in step when adding a variant.
     */
    public static boolean isWinRetail() {
        // One read of the id serves all three comparisons; any other id, or null, falls through to
        // false.
        String appid = getAppId();
        return "fenvitra".equals(appid)
                || "winretaildealer".equals(appid)
                || "winretailsr".equals(appid);
    }

    public static boolean isRfdsMedical() {
        return "rfdsmedical".equals(getAppId());
    }

    public static boolean isRfdsPatient() {
        return "rfdspatient".equals(getAppId());
    }

    public static boolean isRfdsShxl() {
        return "rfdsshxl".equals(getAppId());
    }

    public static boolean isLurenjia() {
        return "lurenjia".equals(getAppId());
    }

    public static boolean isRfdsColar() {
        // The colar check further down delegates here, so both always return the same value.
        return "rfdscolar".equals(getAppId());
    }

    public static boolean isUnileverOrderMeeting() {
        return "unileverordermeeting".equals(getAppId());
    }

    public static boolean isRfdsZytiga() {
        return "rfdszytiga".equals(getAppId());
    }

    // 当前应用的appId
    private static String getAppId() {
        // The single source of the app id for the whole class, since isChannel also calls it;
        // changing where the id comes from here changes every check below.
        return AppContext.getAppId();
    }

    public static boolean isBayerConsumer() {
        return "bayerconsumer".equals(getAppId());
    }

    public static boolean isNestleBaby() {
        return "nestlebaby".equals(getAppId());
    }

    public static boolean isEjoy365s() {
        return "ejoy365s".equals(getAppId());
    }

    public static boolean isLorealBa() {
        return "lorealba".equals(getAppId());
    }

    public static boolean isC4() {
        return "c4".equals(getAppId());
    }

    /**
     * Reads the app id twice, once per comparison, and is true when it equals either of the two
     * short ids.
     */
    public static boolean isPg2OrPgs() {
        return "pg2".equals(getAppId()) || "pgs".equals(getAppId());
    }

    /**
     * Exact match, so the id with "ba" appended is matched only by the separate check above and
     * returns false here.
     */
    public static boolean isLoreal() {
        return "loreal".equals(getAppId());
    }

    /**
     * The longer branch id that begins with this one does not match here; it has its own check
     * below.
     */
    public static boolean isPfizerVaccin() {
        return "pfizervaccin".equals(getAppId());
    }

    public static boolean isPfizerVaccinChangsha() {
        return "pfizervaccinchangsha".equals(getAppId());
    }

    /**
     * The awards id starts with this one but returns false here, because the match is exact; it is
     * handled by the awards check.
     */
    public static boolean isAms() {
        return "ams".equals(getAppId());
    }

    /**
     * Accepts two ids, the awards id and the same id with "demo" appended.
     */
    public static boolean isAmsAwards () {
        return "amsawards".equals(getAppId()) || "amsawardsdemo".equals(getAppId());
    }

    public static boolean isPgdolf() {
        return "pgdolf".equals(getAppId());
    }

    public static boolean isGskedp() {
        return "gskedp".equals(getAppId());
    }

    public static boolean isDihonDemo() {
        return "dihondemo".equals(getAppId());
    }

    public static boolean isStarbucksTraining() {
        return "starbuckstraining".equals(getAppId());
    }

    /**
     * Does not read the app id and returns false on every channel.
     */
    public static boolean isFeatureDisabled() {
        return false;
    }

    public static boolean isNoodle() {
        return "noodle".equals(getAppId());
    }

    public static boolean isHerborist() {
        return "herborist".equals(getAppId());
    }

    public static boolean isOlayDemo() {
        return "olaydemo".equals(getAppId());
    }

    public static boolean isHomeDemo() {
        return "homedemo".equals(getAppId());
    }

    public static boolean isAudiA3() {
        return "audia3".equals(getAppId());
    }

    public static boolean isMecity() {
        return "mecity".equals(getAppId());
    }

    public static boolean isDihonet() {
        return "dihonet".equals(getAppId());
    }

    public static boolean isSun100ps() {
        return "sun100ps".equals(getAppId());
    }

    public static boolean isVguide() {
        return "vguide".equals(getAppId());
    }

    public static boolean isStarbucksTour() {
        return "starbuckstour".equals(getAppId());
    }

    /**
     * The channel checks below read the same setting as the ones above: the current app id.
     */
    private static boolean isChannel(String channel) {
        // The argument must be non-null or equals throws; every caller in this class passes a
        // literal. A null app id makes equals return false, the same as in the first group.
        return channel.equals(getAppId());
    }

    /**
     * Despite feature-style names in this group, each check here is still true for exactly one app
     * id; for example, hasLeftDrawer is true only when the app id itself is "leftdrawer".
     */
    public static boolean hasLeftDrawer() {
        return isChannel("leftdrawer");
    }

    public static boolean isAccountLoginChannel() {
        return isChannel("accountlogin");
    }

    public static boolean isAdvisorChannel() {
        return isChannel("advisor");
    }

    public static boolean isAltVerifyChannel() {
        return isChannel("altverify");
    }

    public static boolean isAltVoteChannel() {
        return isChannel("altvote");
    }

    public static boolean isAuthorizedLoginChannel() {
        return isChannel("authorizedlogin");
    }

    public static boolean isAutomotiveChannel() {
        return isChannel("automotive");
    }

    public static boolean isBaAppChannel() {
        return isChannel("baapp");
    }

    /**
     * Only the two-letter id matches; ids that contain it, such as "baapp", "baclient" or
     * "brandba", return false.
     */
    public static boolean isBaChannel() {
        return isChannel("ba");
    }

    public static boolean isBaClient() {
        return isChannel("baclient");
    }

    /**
     * Tests the same "ba" id as isBaChannel, so the two always return the same value.
     */
    public static boolean isBaProject() {
        return isChannel("ba");
    }

    public static boolean isBabyCareChannel() {
        return isChannel("babycare");
    }

    public static boolean isBabyChannel() {
        return isChannel("baby");
    }

    public static boolean isBabyInfoProject() {
        return isChannel("babyinfo");
    }

    public static boolean isBackButtonEnabled() {
        return isChannel("backbuttonenabled");
    }

    public static boolean isBasicChannel() {
        return isChannel("basic");
    }

    public static boolean isBeautyAdvisorChannel() {
        return isChannel("beautyadvisor");
    }

    public static boolean isBeforeLoginProject() {
        return isChannel("beforelogin");
    }

    public static boolean isBlankBackButtonChannel() {
        return isChannel("blankbackbutton");
    }

    public static boolean isBookChannel() {
        // Delegates to the six-id book check, so it is also true for the variants with 2 appended.
        return isPgBook();
    }

    public static boolean isBpmChannel() {
        // Delegates to the direct bpm check, which is a different id from "login2134bpm" tested
        // further down.
        return isPgbpm();
    }

    public static boolean isBrandBaChannel() {
        return isChannel("brandba");
    }

    public static boolean isBrandChannel() {
        return isChannel("brand");
    }

    public static boolean isCar4s() {
        // Delegates to the "c4" check, so it is true only for that two-character id.
        return isC4();
    }

    public static boolean isCartChannel() {
        return isChannel("cart");
    }

    public static boolean isCartStatChannel() {
        return isChannel("cartstat");
    }

    public static boolean isCartStoreChannel() {
        return isChannel("cartstore");
    }

    public static boolean isCityChannel() {
        return isChannel("city");
    }

    public static boolean isCitySelectionChannel() {
        return isChannel("cityselection");
    }

    public static boolean isClearTitleChannel() {
        return isChannel("cleartitle");
    }

    public static boolean isCodeLoginChannel() {
        return isChannel("codelogin");
    }

    public static boolean isCodeVerifyChannel() {
        return isChannel("codeverify");
    }

    public static boolean isColarChannel() {
        return isRfdsColar();
    }

    public static boolean isCollectChannel() {
        return isChannel("collect");
    }

    public static boolean isCommonLoginProject() {
        return isChannel("commonlogin");
    }

    public static boolean isCompactChannel() {
        return isChannel("compact");
    }

    public static boolean isConsumerChannel() {
        return isChannel("consumer");
    }

    public static boolean isConsumerEdition() {
        // Tests the same "consumer" id as isConsumerChannel; "consumerlogin" satisfies neither.
        return isChannel("consumer");
    }

    public static boolean isConsumerLoginChannel() {
        return isChannel("consumerlogin");
    }

    public static boolean isCosmeticsBaChannel() {
        return isChannel("cosmeticsba");
    }

    public static boolean isCosmeticsChannel() {
        return isChannel("cosmetics");
    }

    public static boolean isCountdownChannel() {
        return isChannel("countdown");
    }

    public static boolean isCsChannel() {
        return isChannel("cs");
    }

    public static boolean isCurrentUserIdChannel() {
        return isChannel("currentuserid");
    }

    public static boolean isCustomBuild() {
        return isChannel("custom");
    }

    public static boolean isCustomCityChannel() {
        return isChannel("customcity");
    }

    public static boolean isCustomRegionChannel() {
        return isChannel("customregion");
    }

    public static boolean isCustomRegisterChannel() {
        return isChannel("customregister");
    }

    public static boolean isDarkTheme() {
        return isChannel("darktheme");
    }

    public static boolean isDealerChannel() {
        return isChannel("dealer");
    }

    public static boolean isDedicatedLayoutChannel() {
        return isChannel("dedicatedlayout");
    }

    public static boolean isDefaultDividerChannel() {
        return isChannel("defaultdivider");
    }

    public static boolean isDemoChannel() {
        return isChannel("demo");
    }

    public static boolean isDirectDeleteApp() {
        return isChannel("directdelete");
    }

    public static boolean isDirectSaleChannel() {
        return isChannel("directsale");
    }

    public static boolean isDistributorChannel() {
        return isChannel("distributor");
    }

    public static boolean isDownloadButtonHidden() {
        return isChannel("downloadbuttonhidden");
    }

    public static boolean isDrawerOpenChannel() {
        return isChannel("draweropen");
    }

    public static boolean isDrawerShownChannel() {
        return isChannel("drawershown");
    }

    public static boolean isDrawerTextChannel() {
        return isChannel("drawertext");
    }

    public static boolean isDrawerTextSubChannel() {
        return isChannel("drawertextsub");
    }

    public static boolean isEdpChannel() {
        // This check and the next delegate to the same direct edp check above, so they always
        // agree.
        return isGskedp();
    }

    public static boolean isEdpProject() {
        return isGskedp();
    }

    public static boolean isEmptySelectionRejected() {
        return isChannel("emptyselectionrejected");
    }

    public static boolean isEncryptedPrefsChannel() {
        return isChannel("encryptedprefs");
    }

    public static boolean isEnterpriseChannel() {
        return isChannel("enterprise");
    }

    public static boolean isEnterpriseEdition() {
        // Same "enterprise" id as isEnterpriseChannel, so the two cannot differ.
        return isChannel("enterprise");
    }

    public static boolean isFaqChannel() {
        return isChannel("faq");
    }

    public static boolean isFlagshipStoreChannel() {
        return isChannel("flagshipstore");
    }

    public static boolean isFragmentLogin2139Project() {
        return isChannel("fragmentlogin2139");
    }

    public static boolean isFramedItemStyle() {
        return isChannel("frameditemstyle");
    }

    public static boolean isFullNameApp() {
        return isChannel("fullname");
    }

    public static boolean isGenderTagChannel() {
        return isChannel("gendertag");
    }

    public static boolean isGlucoseChannel() {
        return isChannel("glucose");
    }

    public static boolean isGroupHostChannel() {
        return isChannel("grouphost");
    }

    public static boolean isGuideChannel() {
        return isChannel("guide");
    }

    public static boolean isHelperLoginProject() {
        return isChannel("helperlogin");
    }

    public static boolean isHostedInMainTabs() {
        return isChannel("hostedinmaintabs");
    }

    public static boolean isInfantFormulaChannel() {
        return isChannel("infantformula");
    }

    public static boolean isInfantNutritionChannel() {
        return isChannel("infantnutrition");
    }

    public static boolean isInviteCodeEnabled() {
        return isChannel("invitecodeenabled");
    }

    public static boolean isJsTable() {
        return isChannel("jstable");
    }

    public static boolean isJumpBackChannel() {
        return isChannel("jumpback");
    }

    public static boolean isLenientLoginChannel() {
        return isChannel("lenientlogin");
    }

    public static boolean isLibLoginChannel() {
        return isChannel("liblogin");
    }

    public static boolean isLimitedDownloadChannel() {
        return isChannel("limiteddownload");
    }

    public static boolean isLiteChannel() {
        return isChannel("lite");
    }

    public static boolean isLogin2100Project() {
        return isChannel("login2100");
    }

    public static boolean isLogin2132Project() {
        return isChannel("login2132");
    }

    public static boolean isLogin2133Project() {
        return isChannel("login2133");
    }

    public static boolean isLogin2134BpmProject() {
        // "login2134bpm" and "login2134" are separate ids, and neither satisfies the other's
        // check.
        return isChannel("login2134bpm");
    }

    public static boolean isLogin2134Project() {
        return isChannel("login2134");
    }

    public static boolean isLogin2136Project() {
        return isChannel("login2136");
    }

    public static boolean isLoginTypeProject() {
        return isChannel("logintype");
    }

    public static boolean isLogoutAfterResetChannel() {
        return isChannel("logoutafterreset");
    }

    public static boolean isMainTabChannel() {
        return isChannel("maintab");
    }

    public static boolean isMakeupAdvisorChannel() {
        return isChannel("makeupadvisor");
    }

    public static boolean isMakeupBaChannel() {
        return isChannel("makeupba");
    }

    public static boolean isMakeupBaProject() {
        // Same "makeupba" id as isMakeupBaChannel; "makeupadvisor" is a different id.
        return isChannel("makeupba");
    }

    public static boolean isMaternityStore() {
        // This check and the next both delegate to the same direct check above, so they always
        // agree.
        return isAiyingshi();
    }

    public static boolean isMaternityStoreChannel() {
        return isAiyingshi();
    }

    public static boolean isMedicalApp() {
        // The three medical names all delegate to one direct check and are true only for that id;
        // the patient id answers a different set of three.
        return isRfdsMedical();
    }

    public static boolean isMedicalChannel() {
        return isRfdsMedical();
    }

    public static boolean isMedicalEdition() {
        return isRfdsMedical();
    }

    public static boolean isMemberChannel() {
        return isChannel("member");
    }

    public static boolean isMemberEdition() {
        // Same "member" id as isMemberChannel; "memberpoints" and "memberlogin" satisfy neither.
        return isChannel("member");
    }

    public static boolean isMemberPointsChannel() {
        return isChannel("memberpoints");
    }

    public static boolean isMessageBoxChannel() {
        return isChannel("messagebox");
    }

    public static boolean isMobileVerifyChannel() {
        return isChannel("mobileverify");
    }

    public static boolean isNestedHostChannel() {
        return isChannel("nestedhost");
    }

    public static boolean isNetworkErrorSilent() {
        return isChannel("networkerrorsilent");
    }

    public static boolean isNicknameRequiredChannel() {
        return isChannel("nicknamerequired");
    }

    public static boolean isNoActionChannel() {
        return isChannel("noaction");
    }

    public static boolean isNoPointsEdition() {
        return isChannel("nopoints");
    }

    public static boolean isNoticeChannel() {
        return isChannel("notice");
    }

    public static boolean isOldPwdVerifyChannel() {
        return isChannel("oldpwdverify");
    }

    public static boolean isOnlineStoreChannel() {
        return isChannel("onlinestore");
    }

    public static boolean isOpenIdChannel() {
        return isChannel("openid");
    }

    public static boolean isOrderMeetingChannel() {
        // Delegates to the order-meeting check in the first group.
        return isUnileverOrderMeeting();
    }

    public static boolean isPartnerBaChannel() {
        return isChannel("partnerba");
    }

    public static boolean isPartnerBaProject() {
        // Same id as isPartnerBaChannel.
        return isChannel("partnerba");
    }

    public static boolean isPartnerBuild() {
        // This check and the next test the same "partner" id; "partnerba" and "partnerretail" do
        // not satisfy them.
        return isChannel("partner");
    }

    public static boolean isPartnerChannel() {
        return isChannel("partner");
    }

    public static boolean isPartnerRetail() {
        return isChannel("partnerretail");
    }

    public static boolean isPatientApp() {
        // Three patient names delegate to one direct check, and none is true for the medical id.
        return isRfdsPatient();
    }

    public static boolean isPatientChannel() {
        return isRfdsPatient();
    }

    public static boolean isPatientEdition() {
        return isRfdsPatient();
    }

    public static boolean isPharmaChannel() {
        return isChannel("pharma");
    }

    public static boolean isPhoneVerifyChannel() {
        return isChannel("phoneverify");
    }

    public static boolean isPlainBackChannel() {
        return isChannel("plainback");
    }

    public static boolean isPlainPasswordChannel() {
        return isChannel("plainpassword");
    }

    public static boolean isPlayOnlyEdition() {
        return isChannel("playonly");
    }

    public static boolean isPointsChannel() {
        return isChannel("points");
    }

    public static boolean isPrimaryBaBuild() {
        return isChannel("primaryba");
    }

    public static boolean isQuestionChannel() {
        return isChannel("question");
    }

    public static boolean isQuietEdition() {
        return isChannel("quiet");
    }

    public static boolean isRawPasswordChannel() {
        return isChannel("rawpassword");
    }

    public static boolean isRegionalVaccineChannel() {
        // Delegates to the branch vaccine check, so it is true only for the longer branch id.
        return isPfizerVaccinChangsha();
    }

    public static boolean isRegisterFirstChannel() {
        return isChannel("registerfirst");
    }

    public static boolean isRemoteMessageEdition() {
        return isChannel("remotemessage");
    }

    public static boolean isRetailChain() {
        return isChannel("retailchain");
    }

    public static boolean isRetailChannel() {
        // Delegates to the three-id retail group, so it is also true on the dealer and sr ids.
        // isRetailDealer and isRetailSr are each true for only one of them.
        return isWinRetail();
    }

    public static boolean isRetailDealer() {
        return isWinRetailDealer();
    }

    public static boolean isRetailDealerChannel() {
        return isWinRetailDealer();
    }

    public static boolean isRetailNetworkChannel() {
        return isChannel("retailnetwork");
    }

    public static boolean isRetailProject() {
        return isWinRetail();
    }

    public static boolean isRetailSaler() {
        // "retailsaler" is not one of the three ids in the retail group, so this check and the
        // retail group check are never both true.
        return isChannel("retailsaler");
    }

    public static boolean isRetailSalerChannel() {
        // Delegates one step to isRetailSaler and returns the same value.
        return isRetailSaler();
    }

    public static boolean isRetailSr() {
        return isWinRetailSr();
    }

    public static boolean isRightButtonHidden() {
        return isChannel("rightbuttonhidden");
    }

    public static boolean isSalerChannel() {
        return isChannel("saler");
    }

    public static boolean isSalesPromotionChannel() {
        return isChannel("salespromotion");
    }

    public static boolean isScoreCheckEnabled() {
        return isChannel("scorecheckenabled");
    }

    public static boolean isScrollableUpgradeDialog() {
        return isChannel("scrollableupgrade");
    }

    public static boolean isScrollbarHidden() {
        return isChannel("scrollbarhidden");
    }

    public static boolean isSecondBaChannel() {
        return isChannel("secondba");
    }

    public static boolean isSecondaryBaBuild() {
        return isChannel("secondaryba");
    }

    public static boolean isServerStatusChannel() {
        return isChannel("serverstatus");
    }

    /**
     * Passwords are hashed with SHA-1 instead of MD5 on this channel.
     */
    public static boolean isSha1PasswordChannel() {
        return isChannel("sha1password");
    }

    public static boolean isShareChannel() {
        return isChannel("share");
    }

    public static boolean isSharedAccountChannel() {
        return isChannel("sharedaccount");
    }

    public static boolean isShopBaProject() {
        return isChannel("shopba");
    }

    public static boolean isSimpleCodeChannel() {
        return isChannel("simplecode");
    }

    public static boolean isSimpleScanChannel() {
        return isChannel("simplescan");
    }

    public static boolean isSkincareBaChannel() {
        return isChannel("skincareba");
    }

    public static boolean isSmsCodeChannel() {
        return isChannel("smscode");
    }

    public static boolean isSmsVerifyChannel() {
        return isChannel("smsverify");
    }

    public static boolean isSquareImageChannel() {
        return isChannel("squareimage");
    }

    public static boolean isStackResetChannel() {
        return isChannel("stackreset");
    }

    public static boolean isStarIconApp() {
        return isChannel("staricon");
    }

    public static boolean isStrictLoginChannel() {
        return isChannel("strictlogin");
    }

    public static boolean isStudentUnionChannel() {
        return isStudentUnion();
    }

    public static boolean isSystemDialogChannel() {
        return isChannel("systemdialog");
    }

    public static boolean isTabHostChannel() {
        return isChannel("tabhost");
    }

    public static boolean isTemplateParamsRequired() {
        return isChannel("templateparamsrequired");
    }

    public static boolean isTherapyChannel() {
        return isChannel("therapy");
    }

    public static boolean isTimelineChannel() {
        return isChannel("timeline");
    }

    public static boolean isTitleButtonHidden() {
        return isChannel("titlebuttonhidden");
    }

    public static boolean isTolerantLoginChannel() {
        return isChannel("tolerantlogin");
    }

    public static boolean isTransparentTitleChannel() {
        return isChannel("transparenttitle");
    }

    public static boolean isVaccineApp() {
        // Four names (App, Channel, Edition, Project) delegate to the base vaccine check. Seven
        // others delegate to the branch check. Because the two ids differ, no app id makes a check
        // from both sets true.
        return isPfizerVaccin();
    }

    public static boolean isVaccineBranchChannel() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineChangshaApp() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineChangshaChannel() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineChangshaEdition() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineChangshaProject() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineChannel() {
        return isPfizerVaccin();
    }

    public static boolean isVaccineChannelChangsha() {
        return isPfizerVaccinChangsha();
    }

    public static boolean isVaccineEdition() {
        return isPfizerVaccin();
    }

    public static boolean isVaccineProject() {
        return isPfizerVaccin();
    }

    public static boolean isVerifyCodeChannel() {
        return isChannel("verifycode");
    }

    public static boolean isVoteChannel() {
        return isChannel("vote");
    }

    public static boolean isWaitingHintChannel() {
        return isChannel("waitinghint");
    }

    public static boolean isWebGraberChannel() {
        return isChannel("webgraber");
    }

    public static boolean isWhiteDividerChannel() {
        return isChannel("whitedivider");
    }

    public static boolean isXpChannel() {
        // Delegates to the xp id check in the first group.
        return isHersheysxp();
    }

    public static boolean needsConfigCheck() {
        return isChannel("configcheck");
    }

    public static boolean requiresAlphanumericPassword() {
        return isChannel("alphanumericpassword");
    }

    public static boolean showsLayoutTitleButton() {
        return isChannel("layouttitlebutton");
    }

    public static boolean skipsAreaTable() {
        return isChannel("areatable");
    }

    public static boolean supportsCollect() {
        // Tests the same "collect" id as isCollectChannel, so the two always agree.
        return isChannel("collect");
    }

    public static boolean syncsUserCity() {
        return isChannel("usercity");
    }

    public static boolean useParentBackTitle() {
        return isChannel("parentbacktitle");
    }

    public static boolean usePriceList() {
        return isChannel("pricelist");
    }

    public static boolean useRotatingTitleColors() {
        return isChannel("rotatingtitlecolors");
    }

    public static boolean useTitleList() {
        return isChannel("titlelist");
    }

    public static boolean useViewportHtml() {
        return isChannel("viewporthtml");
    }

    public static boolean useWebArticleDetails() {
        return isChannel("webarticledetails");
    }

    public static boolean usesAlternateSuccessText() {
        return isChannel("alternatesuccesstext");
    }

    public static boolean usesArgb8888Images() {
        return isChannel("argb8888images");
    }

    public static boolean usesExtendedLogin() {
        return isChannel("extendedlogin");
    }

    public static boolean usesFilmService() {
        return isChannel("filmservice");
    }

    public static boolean usesGalleryIndicator() {
        return isChannel("galleryindicator");
    }

    public static boolean usesMemberLogin() {
        return isChannel("memberlogin");
    }

    public static boolean usesPushContact() {
        return isChannel("pushcontact");
    }

    public static boolean usesStrictLogin() {
        // Same "strictlogin" id as isStrictLoginChannel; the lenient and tolerant login ids are
        // separate and do not match.
        return isChannel("strictlogin");
    }

}
