package net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Jobs.runningTask(app);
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
