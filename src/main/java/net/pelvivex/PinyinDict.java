/*
 * Looks up the readings of a single character in a properties table keyed by the character's
 * uppercase hexadecimal code. The table is loaded from a bundled resource by the single instance,
 * which is built when the class loads, so the resource is read once. getPinyinReadings turns a
 * stored parenthesized value into its comma-separated parts, and returns null for unknown or
 * rejected entries.
 */
package net.pelvivex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import net.zenvotro.winbase.log.Logger;

class PinyinDict {
    private static PinyinDict instance;

    private Properties properties;

    static {
        // Runs at class load, so any failure reading the resource happens then and is only logged.
        instance = new PinyinDict();
    }

    private PinyinDict() {
        properties = null;
        loadProperties();
    }

    /**
     * 单例模式,拿到拼音字典实例
     *
     * @return 拼音字典实例
     */
    static PinyinDict getInstance() {
        return instance;
    }

    private void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * 判断字符是否是拼音形式
     *
     * @param str 待判断的字符
     * @return 是否为拼音
     */
    private boolean isValidEntry(String str) {
        // Accepts only values wrapped in parentheses, and rejects the exact marker "(none0)" as no
        // reading.
        return str != null && (!str.equals("(none0)")) && str.startsWith("(")
                && str.endsWith(")");
    }

    /**
     * 根据Unicode 编码去字典中拿拼音()
     *
     * @param ch 待查找汉字
     * @return 待查找汉字拼音
     */
    private String lookupEntry(char ch) {
        // toHexString does not pad, so char 0x00E9 gives key "E9" and 0x4E2D gives "4E2D"; the
        // table's keys are matched in that form.
        String unicode = Integer.toHexString(ch).toUpperCase();
        String value = getProperties().getProperty(unicode);
        if (!isValidEntry(value)) {
            value = null;
        }
        return value;
    }

    private Properties getProperties() {
        return properties;
    }

    /**
     * 导入配置文件数据Map
     */
    private void loadProperties() {
        try {
            // The empty Properties is set before load, so an IOException during loading still
            // leaves a non-null table holding whatever was read, and lookups of absent keys return
            // null.
            setProperties(new Properties());
            getProperties().load(ResourceHelper.getResourceStream("/afiles/unicode_to_hanyu_pinyin.txt"));
        } catch (FileNotFoundException e) {
            Logger.timeTraceArgs(new String[]{e.getMessage()});
        } catch (IOException e) {
            Logger.timeTraceArgs(new String[]{e.getMessage()});
        }
    }

    /**
     * 拿到最终拼音数据
     *
     * @param ch 汉字
     * @return 拼音数组
     */
    String[] getPinyinReadings(char ch) {
        String value = lookupEntry(ch);
        if (value != null) {
            int left = value.indexOf("(");
            int right = value.lastIndexOf(")");
            // isValidEntry guarantees the parentheses at both ends, so "(x1,y2)" yields "x1,y2"
            // and the split gives ["x1","y2"]. A value with no comma gives a one-element array.
            String parts = value.substring(left + "(".length(), right);
            String[] codes = parts.split(",");
            return codes;
        } else {
            return null;
        }
    }
}
