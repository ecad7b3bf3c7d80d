/*
 * Checks that the collection manager screen, opened for FC_MY_UGC_LIST, lists only articles whose
 * user_id belongs to the logged-in member. setUp clears the UserManager and WinAccountManager
 * singletons so the test's login starts with no current user. The test seeds one post for the
 * member and one for another user, then builds the screen from the class name the view config maps
 * the code to. It waits for the list to fill and compares the rendered descriptions.
 */
package net.zenvotro.wincrm.frame.article.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Collection manager: Home's "My photos" (FC_MY_UGC_LIST) lists the member's own posts,
 * not other members'.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_Colloction_Manager_FragmentActivityTest {

    /**
     * The manifest's application, which sets the app up as on a device, and WinConfig, which
     * stores the login answer: the app finds both by name only, so they are named to be built.
     */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both managers cache a user, so without this reset a user from an earlier test could
        // satisfy the login check.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Seeds a type-0 article whose articleid and id are the same value and whose username is
     * derived from userId. For example, "someone-else" gets "Member someone-else".
     */
    private void post(String id, String userId, String content) throws Exception {
        server.getData().add("articles", new JSONObject().put("articleid", id).put("id", id)
                .put("article_type", "0").put("user_id", userId).put("username", "Member " + userId)
                .put("content", content).put("time", "2026-03-01 10:00"));
    }

    @Test
    public void myPhotosListsTheMembersOwnPosts() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        // The login is confirmed before posts are seeded, so a failed login is reported here
        // rather than as a wrong list.
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // Uses the stub's own id for the member, so UP1's user_id equals that of the logged-in
        // user while UP2's does not.
        post("UP1", server.getData().findUser("13800000000").id, "At the beach");
        post("UP2", "someone-else", "In the garden");

        Bundle bundle = new Bundle();
        bundle.putString("fccode", "FC_MY_UGC_LIST");
        bundle.putString("title", "My photos");
        // The class is resolved by name through the view config, as navigation does. The bundle
        // goes under "bundledata", and its title is what the title bar must show.
        Intent intent = new Intent(app, Class.forName(ViewConfigParser.getInstance().lookupString("FC_MY_UGC_LIST")));
        intent.putExtra("bundledata", bundle);
        FC_Colloction_Manager_FragmentActivity activity =
                Robolectric.buildActivity(FC_Colloction_Manager_FragmentActivity.class, intent).setup().get();
        assertEquals("My photos", ((TitleBarView) activity.findViewById(R.id.title_bar)).getCenterTitle());

        ListView list = (ListView) activity.findViewById(R.id.collection_lv);
        // Waits up to 20000 ms for at least one row. Each round advances the main looper by 100 ms
        // so that delayed posts also run.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() < 1 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        List<String> rows = new ArrayList<String>();
        // Each row is built fresh with no recycled view. If UP2 were listed too, the result would
        // read "[At the beach, In the garden]" and fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.collet_desc)).getText().toString());
        }
        assertEquals("[At the beach]", rows.toString());
    }
}
