/*
 * Drives the document form end to end against a StubServer. NaviEngine.doAction on the
 * "home_document" node, run from a plain host activity, yields the intent that opens
 * DocumentActivity, whose DocumentContainer shows the form's fields. Submitting with Store empty
 * shows a refusal toast and sends nothing, while submitting it filled in posts a "docResults"
 * record. A second test replays leaving and returning before the FINISH_QA_ACTIVITY local
 * broadcast and expects the form to finish. A third round-trips a RatingWidget value through
 * getValue and setValue.
 */
package net.zenvotro.wincrm.frame.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Documents: the document-form node of the home tab opens the document screen, which
 * shows the fields of the form its node names, refuses it with a required field empty and sends it
 * filled in.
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
        // A bare Activity serves as the host, so the intent doAction starts can be read from its
        // shadow instead of being launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(home, document, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the exact intent doAction produced, so whatever the node put
        // into it reaches DocumentActivity.
        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class, opened).setup().get();
        DocumentContainer form = (DocumentContainer) screen.findViewById(R.id.doc_container);
        assertNotNull("no document page", form);
        // The fields appear asynchronously; reading the texts before "Remark" is shown could miss
        // them.
        Jobs.waitFor(screen, "Remark");
        List<String> texts = Jobs.texts(form);
        assertTrue(texts.toString(), texts.contains("Store") && texts.contains("Remark"));
        assertEquals("Submit", form.getApplyBtn().getText().toString());

        // the required Store left empty is refused; filled in, the report reaches the server
        form.getApplyBtn().performClick();
        // Lets the refusal toast that the click posts be shown before it is read.
        ShadowLooper.idleMainLooper();
        // The toast carries its own view, so its text is read through the toast text id that
        // ResourceIds supplies, not through the toast's message.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResourceIds.ViewIds.getToastTextId());
        assertEquals("Please fill in Store", toast.getText().toString());
        // An empty "docResults" list proves the refused submit sent nothing to the server.
        assertTrue(server.getData().list("docResults").isEmpty());
        ((EditText) form.findViewById(R.id.edit)).setText("Central Store");
        form.getApplyBtn().performClick();
        Jobs.until("the report reached no server", new Jobs.Condition() {
            public boolean holds() {
                return !server.getData().list("docResults").isEmpty();
            }
        });
        // Index 0 is the filled-in submit, because the refused one sent no record.
        JSONObject report = server.getData().list("docResults").get(0);
        assertEquals("home_document", report.getString("treecode"));
        assertTrue(report.toString(), report.getString("data").contains("Central Store"));
    }

    @Test
    public void theShareEndClosesTheFormAfterTheUserCameBack() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_document"), host, null, null);
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        Jobs.waitFor(controller.get(), "Remark");
        // the share opens its own screen and returns; the points dialog it ends with then closes the form
        controller.pause().stop().restart().start().resume();
        // Sent through LocalBroadcastManager, so only receivers registered with it see the
        // broadcast. Idling the main looper delivers it before isFinishing is checked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("FINISH_QA_ACTIVITY"));
        ShadowLooper.idleMainLooper();
        assertTrue("the form stayed open", controller.get().isFinishing());
    }

    @Test
    public void savedRatingIsRestored() throws Exception {
        // a draft stores what getValue gives; reopening the form hands it back through setValue
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // One definition builds both widgets, so the saved and the reopened widget share the same
        // item key and type.
        JSONObject definition = new JSONObject().put("itemkey", "service").put("itemname", "Service")
                .put("itemtype", "S");
        RatingWidget rated = new RatingWidget(host, new DocumentItem(definition));
        ((RatingBar) rated.findViewById(R.id.ratingbarId)).setRating(3);
        RatingWidget reopened = new RatingWidget(host, new DocumentItem(definition));
        // The first widget's getValue acts as the saved draft and is handed to a fresh widget. The
        // rating must come back as exactly 3, since the tolerance is 0.
        reopened.setValue(rated.getValue());
        assertEquals(3f, ((RatingBar) reopened.findViewById(R.id.ratingbarId)).getRating(), 0f);
    }
}
