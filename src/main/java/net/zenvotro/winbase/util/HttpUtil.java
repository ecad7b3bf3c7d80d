/*
 * Fetches text over HTTP GET with the Apache client. fetchText and fetchWithParams build the URL,
 * fetchTextWithCharset reads the body through fetchStream, and fetchStream takes the entity from
 * executeGet. Each request makes its own client, so nothing is shared between calls. Along this
 * chain every failure is logged and turned into null rather than thrown.
 */
package net.zenvotro.winbase.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import net.zenvotro.winbase.log.Logger;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    
    public static String fetchText(String urlString) {
        
        return fetchTextWithCharset(urlString, "UTF-8");
    }
    
    /**
     * Any exception from fetching or reading the body is logged and gives null, so a null result
     * does not say which step failed.
     */
    public static String fetchTextWithCharset(String urlString, String charset) {
        String pageContent = null;
        
        try {
            InputStream in = fetchStream(urlString);
            pageContent = StreamUtils.readString(in, charset);
        }catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        
        return pageContent;

    }

    /**
     * Appends the pairs as a query string, with each name and value URL-encoded in UTF-8: [a=1,
     * q=x y] gives "?a=1&q=x+y". The first pair always brings "?", so urlString must not already
     * carry a query. A pair whose encoding throws, such as one with a null value, is skipped.
     */
    public static String fetchWithParams(String urlString, List<NameValuePair> params) {

        if (!CollectionUtils.isCollectionEmpty(params)) {
            StringJoiner sb = new StringJoiner(params.size() * 32);
            for(NameValuePair nv:params) {
                try {
                    String key = URLEncoder.encode(nv.getName(), "UTF-8");
                    String value = URLEncoder.encode(nv.getValue(), "UTF-8");
                    if (sb.isEmpty()) {
                        sb.append("?");
                    }else {
                        sb.append("&");
                    }
                    sb.append(key, "=", value);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            urlString += sb.toString();
        }

        return fetchText(urlString);
    }

    /**
     * Returns the response body stream, or null when executeGet returned null or reading failed.
     * The caller owns the stream and must close it.
     */
    public static InputStream fetchStream(String urlString) {
        InputStream in = null;

        try {
            HttpResponse response = executeGet(urlString);

            if (response != null) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();
            }
        }catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        

        return in;
    }

    /**
     * Runs a GET with a fresh DefaultHttpClient carrying the shared user agent, and keeps the
     * response only for status 200 to 299. A 404 or a 500 gives null, as does any exception.
     */
    public static HttpResponse executeGet(String urlString) {
        HttpResponse response = null;

        HttpClient client = new DefaultHttpClient();
        NetworkUtils.appendUserAgentToParams(client.getParams());

        HttpGet http = new HttpGet(urlString);

        Logger.debug(TAG, "HTTP GET: " + urlString);
        try {
            response = client.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.debug(TAG, "code:" + response.getStatusLine().getStatusCode() + " "+response.getStatusLine().getReasonPhrase());

            if (statusCode < 200 || statusCode > 299) {
                response = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            response = null;
        }

        return response;
    }
    
    
    public static boolean isHttpUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.length() < 10) {
            return false;
        }

        if (url.startsWith("http://")) {
            return true;
        }

        return false;
    }
}
