/*
 * Drives UploadService in-process. bind() creates and starts it, then takes its local
 * IUploadInterface from the binder, and queuePhoto writes a temp file and queues it as type 441
 * for RequestManager's default server. Results arrive in two ways: as the ACTION_UPLOADED local
 * broadcast, which the receiver registered in setUp stores in uploaded, and as the response the
 * service keeps per row id. The tests compare these with the "ugc" records the StubServer saved,
 * and with a stopped server they check the failure report.
 */
package net.zenvotro.winbase.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A screen binds UploadService, queues a file with its upload type and address, and hears of the
 * result by the local ACTION_UPLOADED broadcast; the service keeps the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadServiceTest {

    private StubServer server;
    private Application app;
    /**
     * Holds only the latest broadcast. Each test runs on a new instance, so it starts as null.
     */
    private Intent uploaded;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // Registered before anything is queued, so no broadcast can go out before the receiver is
        // listening.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploaded = intent;
            }
        }, new IntentFilter(UploadService.uploadedAction));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IUploadInterface bind() {
        Intent intent = new Intent(app, UploadService.class);
        UploadService service = Robolectric.buildService(UploadService.class, intent).create()
                .startCommand(0, 1).get();
        // queryLocalInterface gives the binder's in-process object, so the test calls the
        // service's methods directly.
        return (IUploadInterface) service.onBind(intent).queryLocalInterface(IUploadInterface.class.getName());
    }

    private long queuePhoto(IUploadInterface uploads) throws Exception {
        return queuePhoto(uploads, "my baby", 2048);
    }

    private long queuePhoto(IUploadInterface uploads, String title, int size) throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[size]);
        out.close();
        String info = new JSONObject().put("title", title).put("type", "photo").toString();
        // Returns the new row's id. The three flags are the same true, true, false in every test
        // here.
        return uploads.insertUpload(441, RequestManager.getDefaultServer(), info, photo.getPath(), true, true, false);
    }

    private void waitForResult() throws Exception {
        Jobs.until("no ACTION_UPLOADED broadcast", new Jobs.Condition() {
            public boolean holds() {
                return uploaded != null;
            }
        });
    }

    @Test
    public void queuedFileIsUploadedAndTheAnswerKept() throws Exception {
        IUploadInterface uploads = bind();
        long id = queuePhoto(uploads);
        assertTrue(id > 0);
        assertTrue(uploads.hasUpload(id));
        assertTrue(uploads.hasUploadsOfType(441));

        waitForResult();
        // The id extra is an int, widened to long for the comparison with the row id.
        assertEquals(id, uploaded.getIntExtra("id", -1));
        // Code 0 with no message marks success.
        assertEquals(0, uploaded.getIntExtra("code", -1));
        assertNull(uploaded.getStringExtra("message"));

        List<JSONObject> ugc = server.getData().list("ugc");
        assertEquals(1, ugc.size());
        assertEquals("my baby", ugc.get(0).getString("title"));
        assertEquals(2048, ugc.get(0).getInt("fileSize"));
        // The kept response is JSON whose id matches the id the server gave the stored upload.
        String answer = new JSONObject(uploads.getResponse(id)).getString("id");
        assertEquals(ugc.get(0).getString("id"), answer);
    }

    /** Two files queued together are sent one after the other; each row keeps its own answer. */
    @Test
    public void twoFilesQueuedTogetherEachKeepTheirOwnAnswer() throws Exception {
        final IUploadInterface uploads = bind();
        final long first = queuePhoto(uploads, "first", 1024);
        final long second = queuePhoto(uploads, "second", 4096);

        // Waits on both kept answers rather than the broadcast, since uploaded holds only the last
        // one.
        Jobs.until("rows have no answer", new Jobs.Condition() {
            public boolean holds() throws Exception {
                return uploads.getResponse(first) != null && uploads.getResponse(second) != null;
            }
        });
        assertNotNull("first row has no answer", uploads.getResponse(first));
        assertNotNull("second row has no answer", uploads.getResponse(second));
        // Records are found by the id each row kept, so the check holds whichever order the server
        // saved them in. The sizes 1024 and 4096 tell the two apart.
        JSONObject firstUpload = server.getData().find("ugc", "id", new JSONObject(uploads.getResponse(first)).getString("id"));
        assertEquals(1024, firstUpload.getInt("fileSize"));
        JSONObject secondUpload = server.getData().find("ugc", "id", new JSONObject(uploads.getResponse(second)).getString("id"));
        assertEquals("second", secondUpload.getString("title"));
        assertEquals(4096, secondUpload.getInt("fileSize"));
    }

    @Test
    public void failedUploadIsReportedAndKeepsNoAnswer() throws Exception {
        // With the server stopped before the service starts, the upload request cannot reach it.
        server.stop();
        IUploadInterface uploads = bind();
        long id = queuePhoto(uploads);

        waitForResult();
        // The default here is 0, not -1, so a missing code extra fails the assertion.
        assertEquals(-1, uploaded.getIntExtra("code", 0));
        assertNotNull(uploaded.getStringExtra("message"));
        assertNull(uploads.getResponse(id));
        // The failed row stays queued as pending.
        assertTrue(uploads.hasPendingUploads());
    }
}
