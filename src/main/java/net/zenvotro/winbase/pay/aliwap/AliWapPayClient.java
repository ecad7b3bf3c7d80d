/*
 * Posts order fields as a UTF-8 URL-encoded form to an address read from config properties and
 * returns the response body, the payment form HTML. The call blocks on network I/O, so
 * AliWapPayAct runs it on a worker thread.
 */
package net.zenvotro.winbase.pay.aliwap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.store.ConfigProperties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AliWapPayClient {

    private static final String TAG = AliWapPayClient.class.getSimpleName();

    /**
     * 查询支付form表单
     *
     * @param orderID
     * @param orderSubject
     * @param orderPrice
     * @return
     */
    public String requestPayForm(String orderID, String orderSubject, String orderPrice) {

        // Stays null unless the server answers with status 200. It is also null after a protocol
        // or I/O failure, which is only logged.
        String result = null;

        // the pay-form page of the payment server, a setting of config.properties
        String url = ConfigProperties.getInstance().getProperty("ALI_WAP_ADDRESS");

        HttpPost httpPost = new HttpPost(url);

        // Parameter names are the keys the payment form page reads: trade number, subject, total
        // fee and seller.
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

        // 请求参数
        nameValuePairs.add(new BasicNameValuePair("WIDout_trade_no", orderID));
        nameValuePairs.add(new BasicNameValuePair("WIDsubject", orderSubject));
        nameValuePairs.add(new BasicNameValuePair("WIDtotal_fee", orderPrice));
        nameValuePairs.add(new BasicNameValuePair("WIDseller_email", "payments@merchant.example"));

        try {

            // UTF-8 encoding keeps non-ASCII subject text intact in the form body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            // Any status other than 200 leaves the result null and logs nothing.
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                result = EntityUtils.toString(httpResponse.getEntity());

                Logger.traceArgs("ALI_WAP", "result:" + result);

            }
        } catch (ClientProtocolException e) {

            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IOException e) {

            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        // Printed to standard output on every path, whether the request succeeded or failed.
        System.out.println("end url...");
        return result;
    }
}
