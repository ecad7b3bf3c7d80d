package net.zenvotro.wincrm.frame.ams;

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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job 14 (campaigns): Home &gt; Face match takes a photo and shows the match result with the
 * user's photo beside a model and a car, to share as a picture; a cancelled camera shows no result.
 */
@RunWith(RobolectricTestRunner.class)
public class FCX003ActivityTest {

    private StubServer server;
    private Application app;

    /** The file the camera is asked to write (Android hands it to the media store first). */
    static String cameraFile;

    /** The device's media store, which Robolectric lacks: it takes the camera's output file. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            cameraFile = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Home &gt; Face match and taps "Take a photo"; returns the camera's intent. */
    private Intent takePhoto(FCX003Activity[] screen) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_face_match"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FCX003Activity.class.getName(), opened.getComponent().getClassName());
        screen[0] = Robolectric.buildActivity(FCX003Activity.class, opened).setup().get();
        screen[0].findViewById(R.id.fromCamera).performClick();
        Intent camera = Shadows.shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    @Test
    public void photoShowsTheMatchResult() throws Exception {
        FCX003Activity[] screen = new FCX003Activity[1];
        Intent camera = takePhoto(screen);
        // the camera writes its photo where the screen asked
        File photo = new File(cameraFile);
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Shadows.shadowOf(screen[0]).receiveResult(camera, Activity.RESULT_OK, null);

        Intent result = Shadows.shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(MatchResultActivity.class.getName(), result.getComponent().getClassName());
        MatchResultActivity match = Robolectric.buildActivity(MatchResultActivity.class, result).setup().get();
        String reason = ((TextView) match.findViewById(R.id.reasonText)).getText().toString();
        assertTrue(reason, Arrays.asList(app.getResources().getStringArray(R.array.ams_haiku)).contains(reason));
        assertNotNull(((ImageView) match.findViewById(R.id.myPic)).getDrawable());
        assertNotNull(((ImageView) match.findViewById(R.id.modelPic)).getDrawable());
        assertNotNull(((ImageView) match.findViewById(R.id.carPic)).getDrawable());

        // the result's share button shares the screenshot of the match
        find(match.findViewById(R.id.title_bar), app.getString(R.string.share_title)).performClick();
        Intent share = Shadows.shadowOf(match).getNextStartedActivity();
        assertEquals(ShareListActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("imgPath")).length() > 0);
    }

    @Test
    public void cancelledCameraShowsNoResult() throws Exception {
        FCX003Activity[] screen = new FCX003Activity[1];
        Intent camera = takePhoto(screen);
        Shadows.shadowOf(screen[0]).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(null, Shadows.shadowOf(screen[0]).getNextStartedActivity());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
