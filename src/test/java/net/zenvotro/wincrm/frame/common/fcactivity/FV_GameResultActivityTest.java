package net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Collections;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The end of a question challenge: the result screen the questions open tells a won game from a
 * lost one.
 */
@RunWith(RobolectricTestRunner.class)
public class FV_GameResultActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private static String title(int result) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FV_GameResultActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // as FV_QuestionActivity opens it
        Intent intent = new Intent(app, FV_GameResultActivity.class);
        intent.putExtra("game_result", result);
        FV_GameResultActivity screen = Robolectric.buildActivity(FV_GameResultActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TitleBarView) content.getChildAt(0)).getCenterTitle();
    }

    @Test
    public void aWonGameIsCongratulatedAndALostOneIsOver() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.congratulations), title(0));
        assertEquals("GAME OVER", title(1));
    }
}
