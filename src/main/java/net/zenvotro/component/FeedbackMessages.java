/*
 * Maps string keys to message texts loaded from Android string resources and hands them out
 * through getMessage. The map is filled once, in the static initializer, when the class is first
 * used, so AppContext must already return a context by then. The resolved texts stay fixed after
 * that. Keys come in two spellings, dash-separated codes with an action and underscore-separated
 * codes, and a lookup must match a key exactly.
 */
package net.zenvotro.component;

import java.util.HashMap;

import net.zenvotro.winbase.AppContext;

public class FeedbackMessages {

    /**
     * Public and mutable, so any entry added or replaced from outside is what getMessage returns
     * to every caller afterwards.
     */
    public static HashMap<String, String> messageMap = new HashMap<String, String>();

    public static String lastCode = null;
    public static int lastIndex = -1;

    static {

        // If getContext() or getString fails here, the static initializer throws, the class fails
        // to initialize, and later uses of FeedbackMessages throw NoClassDefFoundError. The key
        // reads "Registe" while the resource is named Registration, so callers must use the key as
        // written.
        messageMap.put("FC-2113-Registe",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2113_Registration));

        messageMap.put("FC-2132-ActiveUser",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2132_ActiveUser));

        // Distinct from the 2113 key above, because the number differs even though the action text
        // is the same.
        messageMap.put("FC-2132-Registe",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2132_Registe));

        messageMap.put("FC-2132-ForgetPwd",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2132_ForgetPwd));

        messageMap.put("FC-2132-Login",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2132_Login));

        messageMap.put("FC-2121-GetVerifyCode",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2121_GetVerifyCode));

        messageMap.put("FC-2121-Active",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2121_Active));

        messageMap.put("FC-2142-GetVerifyCode",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2142_GetVerifyCode));

        messageMap.put("FC-2142-Ok",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2142_Ok));

        messageMap.put("FC-2160-ResetPwd",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2160_ResetPwd));

        messageMap.put("FC-2200-ResetPwd",
        		AppContext
                        .getContext()
                        .getString(R.string.FC_2200_ResetPwd));

        messageMap.put("FC-2200-Ok",
        		AppContext
                        .getContext()
                        .getString(R.string.FC_2200_Ok));

        // This key ends in lowercase "logout" while the resource name uses "Logout". HashMap
        // lookups are case-sensitive, so asking for "FC-2200-Logout" returns null.
        messageMap.put("FC-2200-logout",
        		AppContext
                        .getContext()
                        .getString(R.string.FC_2200_Logout));

        messageMap.put("FC-2230-logout",
        		AppContext
                        .getContext()
                        .getString(R.string.FC_2230_Logout));

        messageMap.put("FC-2300-Exchange",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2300_Exchange));

        messageMap.put("FC-2400-ExchangeRule",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2400_ExchangeRule));

        messageMap.put("FC-2420-ExchangeNow",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2420_ExchangeNow));

        messageMap.put("FC-2440-Commit",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2440_Commit));

        messageMap.put("FC-2440-Share",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2440_Share));

        messageMap.put("FC-2520-TryRule",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2520_TryRule));

        messageMap.put("FC-2520-Apply",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2520_Apply));

        // The 2440 and 2540 keys share action names but differ in number, so each maps to its own
        // resource.
        messageMap.put("FC-2540-Commit",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2540_Commit));

        messageMap.put("FC-2540-Share",
                AppContext
                        .getContext()
                        .getString(R.string.FC_2540_Share));


        messageMap.put("FC-3100-ClickShare",
                AppContext
                        .getContext()
                        .getString(R.string.FC_3100_ClickShare));

        messageMap.put("FC-4210-ClickShare",
                AppContext
                        .getContext()
                        .getString(R.string.FC_4210_ClickShare));

        messageMap.put("FC-7000-ClickVer",
                AppContext
                        .getContext()
                        .getString(R.string.FC_7000_ClickVer));

        messageMap.put("FC-7000-ClickUA",
                AppContext
                        .getContext()
                        .getString(R.string.FC_7000_ClickUA));

        messageMap.put("FC-7000-ClickWin",
                AppContext
                        .getContext()
                        .getString(R.string.FC_7000_ClickWin));

        // From here on, keys use underscores like the resource names, so the dashed form of this
        // key would not find the entry.
        messageMap.put("FC_X002_SCAN",
                AppContext
                        .getContext()
                        .getString(R.string.FC_X002_SCAN));

        messageMap.put("FC_X002_QUERY",
                AppContext
                        .getContext()
                        .getString(R.string.FC_X002_QUERY));

        messageMap.put("FC_CHECKIN",
                AppContext
                        .getContext()
                        .getString(R.string.FC_CHECKIN));

        // These keys carry no action suffix, only a code.
        messageMap.put("FC_B000",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B000));

        messageMap.put("FC_B100",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B100));

        messageMap.put("FC_B101",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B101));

        messageMap.put("FC_B102",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B102));

        messageMap.put("FC_B103",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B103));

        messageMap.put("FC_B104",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B104));

        messageMap.put("FC_B105",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B105));

        messageMap.put("FC_B110",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B110));

        messageMap.put("FC_B111",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B111));

        messageMap.put("FC_B112",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B112));

        messageMap.put("FC_B201",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B201));

        messageMap.put("FC_B202",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B202));

        messageMap.put("FC_B203",
                AppContext
                        .getContext()
                        .getString(R.string.FC_B203));
    }

    /**
     * A plain HashMap lookup, so an unknown name, or null, returns null rather than throwing;
     * callers must handle the null.
     */
    public static String getMessage(String name) {

        return messageMap.get(name);
    }

}
