package net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import net.zenvotro.winbase.constant.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job 14 (campaigns): a boss question's video, downloaded for the question, plays in the player the
 * question opens; leaving it hands back to the question (which then shows the options) and removes
 * the local copy.
 */
@RunWith(RobolectricTestRunner.class)
public class SignPlayVideoActivityTest {

    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    @Test
    public void leavingTheVideoReturnsToTheQuestion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, SignPlayVideoActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // the question's download left the video under the app's videos folder
        File video = new File(StoragePaths.appRootDir + "videos/boss.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();

        // as FV_QuestionActivity opens it
        Intent intent = new Intent(app, SignPlayVideoActivity.class);
        intent.putExtra("video_path", "http://127.0.0.1/videos/boss.mp4");
        Activity player = Robolectric.buildActivity(SignPlayVideoActivity.class, intent).setup().get();
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
        assertFalse("the local copy is kept", video.exists());
    }
}
