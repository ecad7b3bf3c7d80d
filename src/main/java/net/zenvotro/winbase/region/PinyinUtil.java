/*
 * Turns the Chinese characters of a name into one lowercase pinyin string without tones, using
 * pinyin4j. RegionCache uses it to fill a region's extra field.
 */
package net.zenvotro.winbase.region;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.zenvotro.winbase.log.Logger;

public class PinyinUtil {

    private static final String TAG = PinyinUtil.class.getSimpleName();

    public static String toPinyin(String citystr) {
        if (citystr == null) {
            // Null in, null out; an empty string gives an empty string.
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // ü is written as the Unicode letter itself.
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = citystr.length(); i < len; i++) {
            char ch = citystr.charAt(i);
            // 只转换常用汉字范围内的字符
            if (!(ch >= 0x4E00 && ch <= 0x9FA5)) {
                // Digits, Latin letters and punctuation are dropped, so "北京市" gives "beijingshi"
                // and an input with only Latin letters gives an empty string.
                continue;
            }
            try {
                String[] pingyins = PinyinHelper.toHanyuPinyinStringArray(ch, format);
                if (pingyins != null && pingyins.length > 0) {
                    // For a character with several readings only the first is kept, and the
                    // syllables are joined without separators.
                    sb.append(pingyins[0]);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The error is logged and the character adds nothing to the result.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        return sb.toString();
    }
}
