/*
 * Each test reaches the face-match screen the way the app does, through NaviEngine from the home
 * node, and then plays the camera itself. takePhoto taps the photo button and returns the capture
 * intent. The test writes a small JPEG to the URI named in that intent and hands a result back to
 * the screen. The result screen is then built from whatever intent the face-match screen started,
 * or the test checks that none was started.
 */
package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.android.controller.ActivityController;

/**
 * Campaigns: Home &gt; Face match takes a photo and shows the match result with the
 * user's photo beside a model and a car, to share as a picture; a cancelled camera shows no result.
 */
@RunWith(RobolectricTestRunner.class)
public class FCX003ActivityTest {

    private StubServer server;
    private Application app;
    /**
     * Kept from the last takePhoto so the rebuild test can recreate the screen it opened.
     */
    private ActivityController<FCX003Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Home &gt; Face match and taps "Take a photo"; returns the camera's intent. */
    private Intent takePhoto(FCX003Activity[] screen) throws Exception {
        // A bare activity gives doAction somewhere to start from. Robolectric records the intent
        // it starts instead of opening it, so the next line reads that intent back.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_face_match"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FCX003Activity.class.getName(), opened.getComponent().getClassName());
        // The face-match screen is built from the recorded intent, as the platform would start it.
        controller = Robolectric.buildActivity(FCX003Activity.class, opened).setup();
        // The one-element array carries the screen back to the caller alongside the returned
        // camera intent.
        screen[0] = controller.get();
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
        OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 40 by 40 image at JPEG quality 90 gives the screen a decodable photo at the URI it
        // asked for.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // receiveResult matches the camera intent to the request code it was started with and
        // delivers onActivityResult. The data intent is null because the photo went to the file.
        Shadows.shadowOf(screen[0]).receiveResult(camera, Activity.RESULT_OK, null);

        Intent result = Shadows.shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(MatchResultActivity.class.getName(), result.getComponent().getClassName());
        MatchResultActivity match = Robolectric.buildActivity(MatchResultActivity.class, result).setup().get();
        String reason = ((TextView) match.findViewById(R.id.reasonText)).getText().toString();
        // The caption may be any one entry of the ams_haiku array, so only membership is checked.
        assertTrue(reason, Arrays.asList(app.getResources().getStringArray(R.array.ams_haiku)).contains(reason));
        assertNotNull(((ImageView) match.findViewById(R.id.myPic)).getDrawable());
        assertNotNull(((ImageView) match.findViewById(R.id.modelPic)).getDrawable());
        assertNotNull(((ImageView) match.findViewById(R.id.carPic)).getDrawable());

        // the result's share button shares the screenshot of the match
        find(match.findViewById(R.id.title_bar), app.getString(R.string.share_title)).performClick();
        // imgPath names the saved screenshot; a non-empty file shows the picture was written
        // before the share screen opened.
        Intent share = Shadows.shadowOf(match).getNextStartedActivity();
        assertEquals(ShareListActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("imgPath")).length() > 0);
    }

    /** The screen is rebuilt while the camera is open (as when the phone is turned). */
    @Test
    public void photoTakenWhileTheScreenIsRebuiltShowsTheMatchResult() throws Exception {
        FCX003Activity[] screen = new FCX003Activity[1];
        Intent camera = takePhoto(screen);
        OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // recreate replaces the activity, so the result goes to the new instance from
        // controller.get(), not to screen[0], which still points at the old one.
        controller.recreate();
        Shadows.shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);

        Intent result = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull("no match result", result);
        assertEquals(MatchResultActivity.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void cancelledCameraShowsNoResult() throws Exception {
        FCX003Activity[] screen = new FCX003Activity[1];
        Intent camera = takePhoto(screen);
        Shadows.shadowOf(screen[0]).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled result must start nothing, so the queue of started intents stays empty.
        assertEquals(null, Shadows.shadowOf(screen[0]).getNextStartedActivity());
    }

    /**
     * Depth-first, pre-order search for the first TextView whose text equals the given string
     * exactly; returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
