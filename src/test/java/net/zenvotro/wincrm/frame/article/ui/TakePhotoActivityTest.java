package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 9 (UGC): a member takes a photo from Home's "Take a photo" (FC_PUBLISH_FEED), writes a line
 * and publishes it; "Members' photos" (FC_UGC_LIST) then lists the post under the member's name.
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

    /** The device's media store, which hands the camera back the file it is to write. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The manifest's application, which sets the app up as on a device, and WinConfig, which
     * stores the login answer: the app finds both by name only, so they are named to be built.
     */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen a Home entry of the fc code opens, as the navigation engine starts it. */
    private Activity openEntry(String fc, String title) throws Exception {
        Class<? extends Activity> cls = Class.forName(ViewConfigParser.getInstance().lookupString(fc))
                .asSubclass(Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fccode", fc);
        bundle.putString("title", title);
        Intent intent = new Intent(app, cls);
        intent.putExtra("bundledata", bundle);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void aPublishedPhotoIsListedAmongTheMembersPhotos() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        TakePhotoActivity publish = (TakePhotoActivity) openEntry("FC_PUBLISH_FEED", "Take a photo");
        // the screen opens the camera, which writes the photo to the file it is given
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Shadows.shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ((EditText) publish.findViewById(R.id.edt)).setText("Sunday at the park");
        publish.findViewById(R.id.release).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (server.getData().find("articles", "summury", "Sundayatthepark") == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        String name = UserManager.getInstance(app).getCurrentUser().getNickName();
        // a visitor browses the members' photos (this build's list asks a signed-in user for a BA account)
        UserManager.getInstance(app).logout(app);
        Activity posts = openEntry("FC_UGC_LIST", "Members' photos");
        final ListView list = (ListView) posts.findViewById(R.id.sunlie_lv);
        Jobs.until("photos not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= 1;
            }
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.sunlie_mmbr_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.sunlie_mmbr_desc)).getText());
        }
        // the screen sends the text without its spaces
        assertEquals("[" + name + ": Sundayatthepark]", rows.toString());
    }

    @Test
    public void aCancelledPhotoLeavesTheScreen() throws Exception {
        TakePhotoActivity publish = (TakePhotoActivity) openEntry("FC_PUBLISH_FEED", "Take a photo");
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        Shadows.shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(publish.isFinishing());
    }
}
