package net.zenvotro.winbase.util;

import net.zenvotro.winbase.log.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Url 工具列表
 */
public class UrlUtils {
    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * 分析出 Url 参数
     */
    public static Map<String, String> parseQuery(String url) {
        try {
            URI uri = new URI(url);
            Map<String, String> dic = new HashMap<String, String>();
            String query = uri.getQuery();
            int start = 0;
            // No query gives null rather than an empty map. A malformed URI also gives null.
            if (query == null || query.length() == 0) {
                return null;
            }
            do {
                int end = query.indexOf('&', start) + 1;
                String item;
                if (end > 0) {
                    item = query.substring(start, end - 1);
                } else {
                    item = query.substring(start);
                }
                start = end;
                // Only the part between the first and second = is kept, so a=1&b&c=x=y gives {a=1,
                // b=, c=x}. Repeated keys keep the last value.
                String[] v = item.split("=");
                String value = (v.length == 1) ? "" : v[1];
                dic.put(v[0], value);
            } while (start > 0);

            return dic;

        } catch (URISyntaxException e) {
            Logger.timeTraceError(e);
        }
        return null;
    }

    /**
     * The part of a url that names the resource whatever host served it: its path, without
     * scheme, host and query ("http://h:8087/d/a.jpg?x=1" gives "/d/a.jpg"). Text that is no url
     * comes back as it is.
     */
    public static String matchKey(String url) {
        try {
            String path = new URI(url).getPath();
            return (path == null || path.length() == 0) ? url : path;
        } catch (URISyntaxException e) {
            Logger.timeTraceError(e);
        }
        return url;
    }

}
