/*
 * Opens VideoPlayerManagerActivity with the extras its opener passes for a video content, and
 * checks it through ShadowVideoView. One test checks the title, the recorded path and that
 * playback started. It then fires the completion listener and expects a started activity, since no
 * login is made. The other test fires the error listener and reads the text of the latest toast.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Content: a downloaded video of the content manager plays in the video player under the
 * content's name; played to the end by a guest, it asks for a login (the points need a member).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    /** The player as ContentMgrCore opens it for a content of type 1 (video). */
    private VideoPlayerManagerActivity open() {
        Intent intent = new Intent(app, VideoPlayerManagerActivity.class);
        // The file is never created; the test only compares the path the shadow recorded.
        intent.putExtra("uri", app.getFilesDir() + "/content/C7.mp4");
        intent.putExtra("contentId", "C7");
        intent.putExtra("contentName", "Bathing a baby");
        intent.putExtra("videoScore", "5");
        intent.putExtra("shareScore", "3");
        intent.putExtra("showMediaController", false);
        return Robolectric.buildActivity(VideoPlayerManagerActivity.class, intent).setup().get();
    }

    @Test
    public void videoPlaysUnderItsNameAndAGuestIsAskedToLogInAtTheEnd() {
        VideoPlayerManagerActivity activity = open();
        assertEquals("Bathing a baby", ((TitleBarView) activity.findViewById(R.id.title_bar)).getCenterTitle());
        ShadowVideoView video = Shadows.shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(app.getFilesDir() + "/content/C7.mp4", video.getVideoPath());
        // START is the state ShadowVideoView records after start(), so the screen begins playing
        // during setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Calls the listener the activity registered directly, with no player, then runs whatever
        // it posted to the main thread.
        video.getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("no login asked", login);
    }

    @Test
    public void aPlaybackErrorIsShown() {
        VideoPlayerManagerActivity activity = open();
        ShadowVideoView video = Shadows.shadowOf((VideoView) activity.findViewById(R.id.video_view));
        // What 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN, with an extra of 0.
        video.getOnErrorListener().onError(null, 1, 0);
        ShadowLooper.idleMainLooper();
        // ToastHelper shows its own view
        TextView toast = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResourceIds.ViewIds.getToastTextId());
        assertEquals("Video play error", toast.getText().toString());
    }
}
