/*
 * Validates a scanned face-to-face code. The format is checked first: anything that is not exactly
 * 20 digits gives 2. Then the prefix is checked against the header, which may list several
 * prefixes separated by semicolons; a mismatch gives 1, and 0 means both checks pass.
 */
package net.zenvotro.winscanner.application.scan;

import android.text.TextUtils;

/**
 * 面对面默认扫码验证
 */
public class CodeValidator {

    /**
     *
     * 二唯码校验
     * @param header 二唯码头
     * @param code  二唯码
     * @return 状态返回参数：0 校验通过，1 前缀不匹配，2 码格式错误
     */
    public static int checkCode(String header, String code) {
        int status = 0;

        if (TextUtils.isEmpty(code) || (20 != code.length())
                || !TextUtils.isDigitsOnly(code)) {
            status = 2;
        } else if (header.indexOf(";") != -1) {
            // Example: header "12;34" accepts code "34000000000000000000". An empty segment, as in
            // "12;;34", matches every code, because every string starts with "".
            if (!matchesAnyPrefix(header, code)) {
                return 1;
            }
        } else if (!code.startsWith(header)){
            return 1;
        }

        return status;
    }

    /**
     * 判断二唯码是否以分号分隔的任一前缀开头
     * @param prefixs 分号分隔的前缀
     * @param code 二唯码
     * @return 是否匹配
     */
    private static boolean matchesAnyPrefix(String prefixs, String code) {
        try {
            boolean isMatched = false;
            String[] prefixArray = prefixs.split(";");
            for (String item : prefixArray) {
                if (code.startsWith(item)) {
                    isMatched = true;
                    break;
                }
            }

            return isMatched;
        } catch (Exception e) {
            return false;
        }
    }
}
