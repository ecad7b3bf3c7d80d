/*
 * Accepts only strings of 10 to 25 ASCII letters or digits, for example "AB12CD34EF"; shorter
 * strings, longer strings and hyphens fail.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.util;

import java.util.regex.Pattern;

/**
 * 验证码验证
 */
public class CodeValidator
{
    private static float defaultWidth = 10.0F;
    private static float defaultHeight = 10.0F;
    private static int defaultLength = 7;



    public static boolean isValidCode(String str)
    {
        return Pattern.compile("^[a-zA-Z0-9]{10,25}$").matcher(str).matches();
    }
}
