/*
 * String helpers. unescape turns an escape of two backslashes, u and four hex digits into one
 * character, and isHex checks those digits. toCharList splits the text form of a number into its
 * characters.
 */
package net.zenvotro.winbase.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StringUtils: 字符串的工具类处理.
 */
public class StringUtils {
    public static String unescape(String s) {
        int i = 0;
        int len = s.length();
        char c;
        StringBuffer sb = new StringBuffer(len);
        while (i < len) {
            c = s.charAt(i++);
            if (c == '\\') {
                if (i < len) {
                    c = s.charAt(i++);
                    switch (c) {
                        case '\\':
                            // A doubled backslash at the very end stays as two backslashes: one is
                            // appended here and one by the append below.
                            if (i >= len) {
                                sb.append('\\');
                                break;
                            }
                            c = s.charAt(i++);
                            if ('u' == c) {
                                // Fewer than four chars after the u make substring throw
                                // StringIndexOutOfBoundsException.
                                String hex = s.substring(i, i + 4);
                                if (isHex(hex)) {
                                    c = (char) Integer.parseInt(hex, 16);
                                    i += 4;
                                }
                            } else {
                                sb.append('\\');
                            }
                            break;
                        default:
                            sb.append('\\');
                            break;
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True only when every char is 0-9, a-f or A-F.
     */
    private static boolean isHex(String hex) {
        int len = hex.length();
        boolean ret;
        for (int i = 0; i < len; i++) {
            switch (hex.charAt(i)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    ret = true;
                    break;

                default:
                    ret = false;
                    break;
            }
            if (!ret) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将数字字符串拆分为字符列表, 整数值去掉小数部分
     *
     * @param strValue
     * @return 字符列表, 空字符串时为null
     */
    public static List<Character> toCharList(String strValue) {
        float temp;
        int tempInt;
        List<Character> characters = null;
        if (!TextUtils.isEmpty(strValue)) {
            // Text that is not a number throws NumberFormatException from parseFloat.
            temp = Float.parseFloat(strValue);
            tempInt = (int) temp;
            // Whole values lose their fraction: "12.0" gives 12 and [1, 2], while "3.50" gives 3.5
            // and [3, ., 5]. Values past the int range fail this comparison, so 1e10 comes out as
            // 1.0E10.
            if (temp == tempInt) {
                strValue = String.valueOf(tempInt);
            } else {
                strValue = String.valueOf(temp);
            }
            characters = new ArrayList<Character>();
            for (int i = 0, count = strValue.length(); i < count; i++) {
                characters.add(new Character(strValue.charAt(i)));
            }
        }
        return characters;
    }
}
