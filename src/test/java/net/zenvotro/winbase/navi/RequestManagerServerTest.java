/*
 * Sends real request classes through RequestManager to StubServer and checks the parsed answers. A
 * login with a wrong password is sent first, then a correct one, then a city list. A small
 * listener records each callback, including whether it ran on the main looper.
 */
package net.zenvotro.winbase.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import net.zenvotro.component.protocol.business.MobileLoginRequest;
import net.zenvotro.stubserver.CrmHandlers;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.CityListRequest;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's own request classes go through RequestManager to the stand-in CRM server and their
 * parsed answers come back to the caller on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerServerTest {

    private StubServer server;

    /** What a request's listener got. */
    private static class Result implements BaseRequest.ProtocolListener {
        /**
         * Volatile so the write made in the callback is seen by the polling check in send.
         */
        volatile boolean done;
        int type;
        ResponseParser response;
        String message;
        boolean onMainThread;

        @Override
        public void onProtocolResult(int type, ResponseParser response, String message) {
            this.type = type;
            this.response = response;
            this.message = message;
            // Records whether the callback runs on the main looper; the test requires that it
            // does.
            this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // Set last: under the volatile write, the fields set before it are visible once done
            // reads true.
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // what WinCRMApp does at start for the network layer
        AppContext.init(RuntimeEnvironment.getApplication());
        ErrorCodeManager.getInstance().init(RuntimeEnvironment.getApplication());
        ChannelConfig.init(RuntimeEnvironment.getApplication());
        RequestManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Result send(BaseRequest request) throws Exception {
        final Result result = new Result();
        // The listener is set before send so the answer always has somewhere to go.
        request.setListener(result);
        request.send(false);
        Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
            public boolean holds() {
                return result.done;
            }
        });
        return result;
    }

    @Test
    public void loginAndListReachTheServerAndComeBackParsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // A wrong password still comes back as type 149, with CrmHandlers.ERR_PASSWORD in the
        // parsed error.
        Result wrong = send(new MobileLoginRequest(app, "13800000000", "not-the-password"));
        assertEquals(149, wrong.type);
        assertEquals(CrmHandlers.ERR_PASSWORD, wrong.response.error);
        assertTrue(wrong.onMainThread);

        Result right = send(new MobileLoginRequest(app, "13800000000", "123456"));
        assertEquals(0, right.response.error);
        assertEquals(149, right.response.type);
        // A successful login's content is JSON with a non-empty "token" and a "customer" array
        // whose first entry holds the same mobile number.
        JSONObject login = new JSONObject(right.response.content);
        assertFalse(login.getString("token").isEmpty());
        assertEquals("13800000000", login.getJSONArray("customer").getJSONObject(0).getString("mobile"));

        // After its answer, the request exposes parsed province and city maps; "Guangdong" must
        // hold two cities and "Shanghai City" must be present.
        CityListRequest cities = new CityListRequest(app, false);
        Result list = send(cities);
        assertEquals(0, list.response.error);
        assertNotNull(cities.getProvinceMap().get("Guangdong"));
        assertEquals(2, cities.getProvinceMap().get("Guangdong").getCities().size());
        assertNotNull(cities.getCityMap().get("Shanghai City"));
    }
}
