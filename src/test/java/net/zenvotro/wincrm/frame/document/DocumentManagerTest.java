/*
 * Tests DocumentManager on its own, with a plain Application. setUp starts a StubServer, runs the
 * network layer's init calls, and clears the sInstance singleton by reflection before getInstance.
 * Each request is given a Result callback, waitFor blocks until that callback has run, and a what
 * of 0 counts as success. One test fetches template DOC1, reads it back through loadForm, submits
 * a filled form, and checks both the stored record and the score-refresh broadcast. The other
 * checks that an unknown code fails and leaves nothing for loadForm.
 */
package net.zenvotro.wincrm.frame.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Documents: the document screens fetch a form template from the server, keep it for
 * offline use, and send the filled form back, all through DocumentManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentManagerTest {

    private StubServer server;
    private DocumentManager manager;

    /**
     * onResult may run on another thread. done is volatile and written last, so once waitFor reads
     * it as true, the earlier writes to what and msg are visible as well.
     */
    private static class Result implements DocumentManager.ResultCallback {
        volatile boolean done;
        int what;
        String msg;

        @Override
        public void onResult(int what, String msg) {
            this.what = what;
            this.msg = msg;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // Without this reset, getInstance could hand back a manager built by an earlier test,
        // along with whatever that manager had kept.
        Field instance = DocumentManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DocumentManager.getInstance(app, "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails with the given message if the callback never sets done.
     */
    private static void waitFor(final Result result) throws Exception {
        Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
            public boolean holds() {
                return result.done;
            }
        });
    }

    @Test
    public void templateIsFetchedKeptAndTheFilledFormIsSent() throws Exception {
        Result template = new Result();
        manager.requestTemplate("DOC1", template);
        waitFor(template);
        assertEquals(0, template.what);

        // loadForm is read after the request has completed, so getting DOC1 back with two params
        // shows that the fetched template was kept.
        ActionData form = manager.loadForm("DOC1");
        assertNotNull(form);
        assertEquals("DOC1", form.getActionCode());
        assertEquals(2, form.getParams().size());
        assertEquals("Store", form.getParams().get(0).getItemName());

        Result sent = new Result();
        JSONObject filled = new JSONObject().put("acvtcode", "DOC1").put("store", "Central Store");
        // Only the JSON fields are checked on the server side; the three bytes just give the
        // submit a non-empty payload.
        manager.submitResult(filled, new byte[] {1, 2, 3}, sent);
        waitFor(sent);
        assertEquals(0, sent.what);
        List<JSONObject> received = server.getData().list("docResults");
        // Exactly one record shows that a single submitResult posts once.
        assertEquals(1, received.size());
        assertEquals("Central Store", received.get(0).getString("store"));

        // the score screens are told to refresh
        boolean told = false;
        // getBroadcastIntents lists every intent the application has broadcast. The flag is OR-ed,
        // so one matching action anywhere in the list is enough.
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "net.zenvotro.action.BA_UPDATE_SCORE".equals(intent.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void unknownTemplateFailsAndLeavesNoForm() throws Exception {
        Result template = new Result();
        manager.requestTemplate("NO_SUCH_DOC", template);
        waitFor(template);
        // Any non-zero what means failure. A null from loadForm then shows that a failed fetch
        // keeps nothing.
        assertNotEquals(0, template.what);
        assertNull(manager.loadForm("NO_SUCH_DOC"));
    }
}
