package net.zenvotro.winbase.region;

import net.a.a.a.a_2;
import net.zenvotro.winbase.log.Logger;

public class PinyinUtil {

    private static final String TAG = PinyinUtil.class.getSimpleName();

    public static String toPinyin(String citystr) {
        if (citystr == null) {
            return null;
        }
        net.a.a.a.b format = new net.a.a.a.b();
        format.a(a_2.b);
        format.a(net.a.a.a.c.b);
        format.a(net.a.a.a.d.c);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = citystr.length(); i < len; i++) {
            char ch = citystr.charAt(i);
            // 只转换常用汉字范围内的字符
            if (!(ch >= 0x4E00 && ch <= 0x9FA5)) {
                continue;
            }
            try {
                String[] pingyins = net.a.a.c.a(ch, format);
                if (pingyins != null && pingyins.length > 0) {
                    sb.append(pingyins[0]);
                }
            } catch (net.a.a.a.a.a e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        return sb.toString();
    }
}
