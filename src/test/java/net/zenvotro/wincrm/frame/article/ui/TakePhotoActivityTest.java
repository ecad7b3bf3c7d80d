package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * UGC: a member takes a photo from Home's "Take a photo" (FC_PUBLISH_FEED), writes a line
 * and publishes it, twice; "My photos" (FC_MY_UGC_LIST) lists both, and "Members' photos" (FC_UGC_LIST)
 * lists them under the member's name.
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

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
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the Home tab and the entry of its grid, scrolled to, and opens the screen it starts. */
    private Activity openEntry(Activity main, String entry) throws Exception {
        Jobs.tap(main, "Home");
        Jobs.scrollTo(main, entry);
        Jobs.tap(main, entry);
        return Jobs.open(Shadows.shadowOf(app).getNextStartedActivity());
    }

    /** Takes a photo from Home's "Take a photo" and publishes it with the text. */
    private void publish(Activity main, String text) throws Exception {
        TakePhotoActivity publish = (TakePhotoActivity) openEntry(main, "Take a photo");
        // the screen opens the camera, which writes the photo to the uri it is given
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = app.getContentResolver().openOutputStream(output);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Shadows.shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ((EditText) publish.findViewById(R.id.edt)).setText(text);
        publish.findViewById(R.id.release).performClick();
        // the screen sends the text without its spaces
        final String sent = text.replace(" ", "");
        Jobs.until("the photo was not published", new Jobs.Condition() {
            public boolean holds() {
                return server.getData().find("articles", "summury", sent) != null;
            }
        });
    }

    /** The rows the list shows, each the texts of the views with the ids. */
    private static List<String> rows(final ListView list, int... ids) throws Exception {
        Jobs.until("photos not listed", new Jobs.Condition() {
            public boolean holds() {
                // the list asks for its rows a moment after it opens
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return list.getAdapter().getCount() >= 2;
            }
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String texts = "";
            for (int id : ids) {
                texts += (texts.isEmpty() ? "" : ": ") + ((TextView) row.findViewById(id)).getText();
            }
            rows.add(texts);
        }
        return rows;
    }

    @Test
    public void publishedPhotosAreListedAmongMyPhotosAndTheMembersPhotos() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Home");
        publish(main, "Sunday at the park");
        publish(main, "Monday by the lake");

        Activity mine = openEntry(main, "My photos");
        List<String> rows = rows((ListView) mine.findViewById(R.id.collection_lv), R.id.collet_desc);
        assertTrue(rows.toString(), rows.contains("Sundayatthepark") && rows.contains("Mondaybythelake"));

        String name = UserManager.getInstance(app).getCurrentUser().getNickName();
        // a visitor browses the members' photos (this build's list asks a signed-in user for a BA account)
        UserManager.getInstance(app).logout(app);
        Activity posts = openEntry(main, "Members' photos");
        rows = rows((ListView) posts.findViewById(R.id.sunlie_lv), R.id.sunlie_mmbr_name, R.id.sunlie_mmbr_desc);
        assertTrue(rows.toString(), rows.contains(name + ": Sundayatthepark") && rows.contains(name + ": Mondaybythelake"));
    }

    @Test
    public void aCancelledPhotoLeavesTheScreen() throws Exception {
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Home");
        TakePhotoActivity publish = (TakePhotoActivity) openEntry(main, "Take a photo");
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        Shadows.shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(publish.isFinishing());
    }
}
