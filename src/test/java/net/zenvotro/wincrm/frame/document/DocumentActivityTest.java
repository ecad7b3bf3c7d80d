package net.zenvotro.wincrm.frame.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.stubserver.StubServer;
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
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void documentNodeOpensItsForm() throws Exception {
        TreeItem home = Jobs.node(app, "home");
        TreeItem document = Jobs.node(app, "home_document");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(home, document, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());

        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class, opened).setup().get();
        DocumentContainer form = (DocumentContainer) screen.findViewById(R.id.doc_container);
        assertNotNull("no document page", form);
        Jobs.waitFor(screen, "Remark");
        List<String> texts = Jobs.texts(form);
        assertTrue(texts.toString(), texts.contains("Store") && texts.contains("Remark"));
    }
}
