package net.zenvotro.component.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.DownloadProgressDialog;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A page whose view this app lacks shows the blank page, whose update button asks the server for
 * a newer app and downloads it in a progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FVDefaultBlankTest {

    private StubServer server;
    private Application app;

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

    @Test
    public void aDismissedDownloadDialogNoLongerListens() throws Exception {
        // the server names a view of the document page that this app does not have
        server.getData().find("tree", "treecode", "home_document").put("fv", "FV_NONE");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_document"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        Activity blank = Robolectric.buildActivity(DocumentActivity.class, opened).setup().get();
        blank.findViewById(R.id.update_btn).performClick();
        // the server reports a newer app; the user agrees to download it
        Jobs.until("no update offered", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgressDialog);
        // the user sends it to the background
        ((DownloadProgressDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(100);
        Map<String, List<?>> listeners = ReflectionHelpers.getField(DownloadManager.getInstance(app),
                "progressListeners");
        int dialogs = 0;
        for (List<?> list : listeners.values()) {
            for (Object listener : list) {
                dialogs += listener == progress ? 1 : 0;
            }
        }
        assertEquals(0, dialogs);
    }
}
