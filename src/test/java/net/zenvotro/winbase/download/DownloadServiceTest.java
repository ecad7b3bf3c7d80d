/*
 * Checks DownloadService against StubServer. A type 398 request returns a download list, and the
 * test hands that answer to SyncHandler by hand. Then it watches DownloadManager for the task and
 * the file, and watches broadcasts for unpacking or deletion. Each test first resets the download
 * singletons and the database helper so no task carries over. It starts the service before the
 * list is handed on and destroys it at the end. The last test checks that two starts register the
 * service's listener only once, and that destroy removes it.
 */
package net.zenvotro.winbase.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.download.notification.ProgressNotifier;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The download list the server answers to 398 goes through SyncHandler to the running
 * DownloadService, and the listed file is fetched from the server onto the device; a resource
 * package is unzipped and announced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        for (Class<?> c : new Class<?>[] {DownloadManager.class, DownloadDatabase.class, SyncHandler.class,
                BoxManager.class, ProgressNotifier.class}) {
            // Every listed class must declare a static field named "instance"; setting it to null
            // makes the next getInstance build anew.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // DownloadDatabaseHelper keeps its singleton in "sInstance", so it is reset apart from the
        // loop.
        ReflectionHelpers.setStaticField(DownloadDatabaseHelper.class, "sInstance", null);
        AppContext.init(app);
        // the app is open (its task on top), as AppUtils.isAppForeground asks the running tasks
        Jobs.runningTask(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // Creates the cache directories that the download and unpack steps write into.
        CacheDirs.createCacheDirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends one protocol request as the app's sync does and waits for its answer. */
    static ResponseParser request(int type, String extras) throws Exception {
        // A one-element array lets the anonymous listener hand the response back to this method.
        final ResponseParser[] answer = new ResponseParser[1];
        RequestManager manager = RequestManager.getInstance(RuntimeEnvironment.getApplication());
        int id = RequestManager.generateRequestId();
        // The listener is registered under the new id before sendRequest, so an answer that
        // arrives quickly still finds it.
        manager.registerListener(id, new ChannelListener() {
            @Override
            public void onResponse(int type, int id, ResponseParser response, String errContent) {
                // Only the parsed response is kept; a callback with a null response leaves the
                // wait unsatisfied.
                answer[0] = response;
            }
        });
        manager.sendRequest(id, type, RequestManager.getDefaultServer(),
                extras, false);
        Jobs.until("no answer to " + type, new Jobs.Condition() {
            public boolean holds() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    @Test
    public void downloadListFromServerFetchesTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and started once (flags 0, startId 1) before the list is handed
        // on, so it is running when SyncHandler passes the list along.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        final List<Intent> downloaded = new ArrayList<Intent>();
        // The receiver is registered before the request so the resource-downloaded broadcast can't
        // be missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent);
            }
        }, new IntentFilter(DownloadActions.getResDownloadedAction()));

        ResponseParser list = request(398, "category=resource");
        assertEquals(0, list.error);
        // Only the first entry of the answer's "download" array is checked; its url, size, md5 and
        // version are compared against the result.
        JSONObject item = new JSONObject(list.content).getJSONArray("download").getJSONObject(0);

        // the sync's handler of the answer passes the list on to the download service
        SyncHandler.getInstance(app).onResponse(398, 0, list, null);

        // Polls for up to 20 seconds, idling the main looper each round so posted work runs, until
        // the manager has a task for the url and its file is non-empty. The size and MD5 checks
        // that follow confirm the content.
        DownloadTask task = null;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            task = DownloadManager.getInstance(app).findTask(item.getString("url"));
            if (task != null && new File(task.getFilePath()).length() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertTrue("no task for " + item.getString("url"), task != null);
        File file = new File(task.getFilePath());
        assertTrue("file not downloaded: " + file, file.exists());
        assertEquals(item.getLong("size"), file.length());
        assertEquals(item.getString("md5"), md5Hex(file));

        // the resource package is unzipped and its tree announced
        end = System.currentTimeMillis() + 20000;
        while (downloaded.isEmpty() && System.currentTimeMillis() < end) {
            Jobs.idle(20);
        }
        assertEquals(1, downloaded.size());
        // The broadcast's "ver" extra must equal the listed version, and its "path" extra names
        // the unpacked tree file. That file is JSON whose "treecode" is "root".
        assertEquals(item.getInt("version"), downloaded.get(0).getIntExtra("ver", 0));
        File tree = new File(downloaded.get(0).getStringExtra("path"));
        assertTrue("not unzipped: " + tree, tree.exists());
        assertEquals("root", new JSONObject(new String(readAll(tree), "UTF-8")).getString("treecode"));
        service.destroy();
    }

    private static byte[] readAll(File file) throws Exception {
        // The buffer is sized from file.length(), cast to int, and filled by a single read.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return bytes;
    }

    private static String md5Hex(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte is masked to 0–255 and printed as two lowercase hex digits, so -1
        // becomes "ff" and 10 becomes "0a". The 16-byte MD5 gives 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(readAll(file))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void resourceNotNewerThanTheOneInUseIsSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        // resources of version 1 are already in use (a file name of its own keeps the first
        // test's download out of the way)
        PreferenceStore.putInt(app, "json_cached", 1);
        // Changes the first listed download's url in the server's data so this test's file name
        // differs from the first test's.
        server.getData().list("downloads").get(0).put("url", "/download/R1-old.zip");

        ResponseParser list = request(398, "category=resource");
        String url = new JSONObject(list.content).getJSONArray("download").getJSONObject(0).getString("url");
        SyncHandler.getInstance(app).onResponse(398, 0, list, null);

        // There is nothing positive to wait for when the expected outcome is no task at all, so
        // queued work gets fifty rounds of Jobs.idle(0).
        for (int i = 0; i < 50; i++) {
            Jobs.idle(0);
        }
        // No task may exist for the url, and no file with that name may be in the files directory.
        assertNull(DownloadManager.getInstance(app).findTask(url));
        assertTrue(!new File(StoragePaths.filesDir, "R1-old.zip").exists());
        service.destroy();
    }

    @Test
    public void anUnfinishedDownloadThatExpiresIsNotFetchedAgain() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        final List<Intent> got = new ArrayList<Intent>();
        // Listening to both the downloaded and delete actions lets the test tell which one the
        // expired resource triggers.
        IntentFilter filter = new IntentFilter(DownloadActions.getResDownloadedAction());
        filter.addAction(DownloadActions.getDelDownloadAction());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // the server is gone while the listed resource (a file of its own) downloads, so the
        // download stops unfinished
        server.getData().list("downloads").get(0).put("url", "/download/R1-expiring.zip");
        ResponseParser list = request(398, "category=resource");
        final String url = new JSONObject(list.content).getJSONArray("download").getJSONObject(0).getString("url");
        // The server stops after answering the list but before SyncHandler sees it, so the
        // download starts against a server that is gone.
        server.stop();
        SyncHandler.getInstance(app).onResponse(398, 0, list, null);
        // Waits until the manager's task for the url reports state 6.
        Jobs.until("download not stopped", new Jobs.Condition() {
            public boolean holds() {
                DownloadTask task = DownloadManager.getInstance(app).findTask(url);
                return task != null && task.getState() == 6;
            }
        });

        // back again, the server lists the resource as expired: it is deleted, not fetched
        server = StubServer.start();
        // The same url is listed again, now with a validity in the past.
        server.getData().list("downloads").get(0).put("url", "/download/R1-expiring.zip").put("validity", "2000-01-01");
        SyncHandler.getInstance(app).onResponse(398, 0, request(398, "category=resource"), null);
        Jobs.until("expired resource not deleted", new Jobs.Condition() {
            public boolean holds() {
                return !got.isEmpty();
            }
        });
        // After the first broadcast, the extra 2000 ms of idling gives any further broadcast time
        // to arrive. Exactly one delete broadcast is then required, so no resource-downloaded
        // broadcast may follow.
        Jobs.idle(2000);
        assertEquals(1, got.size());
        assertEquals(DownloadActions.getDelDownloadAction(), got.get(0).getAction());
        service.destroy();
    }

    @Test
    public void aDestroyedServiceNoLongerListensToTheDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // started twice, as at boot (the app's start and the boot receiver's)
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class)).create().startCommand(0, 1).startCommand(0, 2);
        // Two starts still leave exactly one service listener, and destroy takes it away.
        assertEquals(1, serviceListeners());
        service.destroy();
        assertEquals(0, serviceListeners());
    }

    /** The download manager's listeners that belong to a download service. */
    private static int serviceListeners() {
        int count = 0;
        // Reads DownloadManager's private "listeners" list. Only entries whose class is declared
        // inside DownloadService are counted, so listeners from other classes don't change the
        // result.
        List<?> listeners = ReflectionHelpers.getField(
                DownloadManager.getInstance(RuntimeEnvironment.getApplication()), "listeners");
        for (Object listener : listeners) {
            if (listener.getClass().getEnclosingClass() == DownloadService.class) {
                count++;
            }
        }
        return count;
    }
}
