package net.zenvotro.wincrm.frame.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 8 (documents): the document-form node of the home tab opens the document screen, which
 * shows the fields of the form its node names.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, DocumentActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads a node of the server's tree as the screens do. */
    private TreeItem load(String treeCode) throws InterruptedException {
        final TreeItem[] loaded = new TreeItem[1];
        TreeLoader loader = new TreeLoader(app, treeCode);
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                if (loaded[0] == null && node != null) {
                    loaded[0] = node;
                }
            }
        });
        loader.startLoad();
        long end = System.currentTimeMillis() + 20000;
        while (loaded[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("tree node " + treeCode + " not loaded", loaded[0]);
        return loaded[0];
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void documentNodeOpensItsForm() throws Exception {
        TreeItem home = load("home");
        TreeItem document = load("home_document");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(home, document, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());

        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class, opened).setup().get();
        DocumentContainer form = (DocumentContainer) screen.findViewById(R.id.doc_container);
        assertNotNull("no document page", form);
        List<String> texts = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (!texts.contains("Remark") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            texts.clear();
            collectTexts(form, texts);
        }
        assertTrue(texts.toString(), texts.contains("Store") && texts.contains("Remark"));
    }
}
