/*
 * Accepts a trimmed string that is exactly 15 digits, or exactly 18 ASCII letters or digits in
 * either case; null fails, and " 123456789012345 " passes.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.util;

import java.util.regex.Pattern;

/**
 * 营业执照号验证：15位注册号或18位统一社会信用代码
 */
public class BusinessLicenseValidator
{
    private static final Pattern REGISTRATION_NUMBER = Pattern.compile("^[0-9]{15}$");
    private static final Pattern CREDIT_CODE = Pattern.compile("^[0-9A-Za-z]{18}$");

    public static boolean isValid(String str)
    {
        if (str == null)
        {
            return false;
        }
        String num = str.trim();
        return REGISTRATION_NUMBER.matcher(num).matches() || CREDIT_CODE.matcher(num).matches();
    }
}
