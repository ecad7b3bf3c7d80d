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
     * Each check compares the current app id with exact, case-sensitive literals. Putting the
     * literal first makes a null id return false instead of throwing.
     */
    public static boolean isFashionHealth() {
        return "fashionhealth".equals(getAppId());
    }

    public static boolean isHersheysxp() {
        return "hersheysxp".equals(getAppId());
    }

    public static boolean isPgbpm() {
        return "pgbpm".equals(getAppId());
    }

    public static boolean isMaybellineBa() {
        return "maybellineba".equals(getAppId());
    }

    public static boolean isPgBook() {
        String appid = getAppId();
        // This is true for six ids: three base ids and the same three ending in 2. A new variant
        // must be added here to pass this check.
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
        // Nothing is cached here. Every check asks AppContext again, so all checks follow whatever
        // id it reports at call time.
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

    public static boolean isPg2OrPgs() {
        // This matches either of two ids and reads the app id separately for each comparison.
        return "pg2".equals(getAppId()) || "pgs".equals(getAppId());
    }

    public static boolean isLoreal() {
        return "loreal".equals(getAppId());
    }

    public static boolean isPfizerVaccin() {
        return "pfizervaccin".equals(getAppId());
    }

    public static boolean isPfizerVaccinChangsha() {
        return "pfizervaccinchangsha".equals(getAppId());
    }

    public static boolean isAms() {
        return "ams".equals(getAppId());
    }

    public static boolean isAmsAwards () {
        // The demo id shares this branch, so both ids get the same behaviour.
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
     * This returns false for every app id.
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

}
