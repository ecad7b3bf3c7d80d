/*
 * Drives the health gas station screen under Robolectric against a stub server. The home tab's
 * node is loaded, and the screen is built from an intent carrying the node's tree code. The test
 * waits until the screen's list adapter holds two ArticleDetail items, then taps each listed row
 * in turn and checks that the activity it starts carries that row's article. The stub server is
 * started before each test and stopped after it, and Jobs.runningTask is called on the application
 * before any screen is built.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.article.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Health gas station: opened from its node of the home tab, the screen lists the articles
 * of its tree code.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_HealthGasStationActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /**
     * One stub server per test, started in setUp and stopped in tearDown.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before the screen exists, so any request the screen makes on
        // creation has somewhere to go.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search of the view tree that returns the first ListView it meets, or null if the
     * tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so if a layout holds two lists the earlier one
            // wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void nodeOpensTheListOfItsArticles() throws Exception {
        // the node is in the local tree once the home tab has loaded it; NaviEngine opens the
        // screen (named in configuration_fcfv_gsk.xml) with the node's tree code
        Jobs.node(app, "home_health");
        // The tree code goes inside a bundle stored under "bundledata", not as a direct extra of
        // the intent.
        Bundle node = new Bundle();
        node.putString("treecode", "home_health");
        Intent opened = new Intent(app, FC_HealthGasStationActivity.class);
        opened.putExtra("bundledata", node);

        // setup() takes the activity through create, start and resume, so the list exists by the
        // time findList runs.
        FC_HealthGasStationActivity screen = Robolectric.buildActivity(FC_HealthGasStationActivity.class, opened).setup().get();
        final ListView list = findList(screen.getWindow().getDecorView());
        final List<String> titles = new ArrayList<String>();
        Jobs.until("articles not listed", new Jobs.Condition() {
            public boolean holds() {
                // The condition refills titles from scratch on each check, so repeated checks
                // never count an article twice.
                titles.clear();
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Only ArticleDetail items are counted; any other kind of adapter item is
                    // skipped.
                    if (adapter.getItem(i) instanceof ArticleDetail) {
                        titles.add(((ArticleDetail) adapter.getItem(i)).getTitle());
                    }
                }
                // The wait ends once two or more titles are present; the next assertion then
                // requires exactly two, so a third article fails the test.
                return titles.size() >= 2;
            }
        });
        assertEquals(2, titles.size());
        assertTrue(titles.toString(), titles.contains("Healthy breakfast") && titles.contains("Sleep and growth"));

        // a tap on the first and on the second row opens that row's article
        for (final String title : titles) {
            // A one-element array lets the anonymous condition hand the found row back to the
            // enclosing method.
            final View[] row = new View[1];
            Jobs.until(title + " not shown", new Jobs.Condition() {
                public boolean holds() {
                    // The loop stops at the first child showing the title, and only rows currently
                    // laid out as children are searched.
                    for (int i = 0; row[0] == null && i < list.getChildCount(); i++) {
                        row[0] = Jobs.texts(list.getChildAt(i)).contains(title) ? list.getChildAt(i) : null;
                    }
                    return row[0] != null;
                }
            });
            // The row's adapter position and id are passed to performItemClick, just as a real tap
            // on that row would pass them.
            int position = list.getPositionForView(row[0]);
            list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
            // Each tap starts one activity, so every pass of the loop reads the intent of its own
            // tap.
            Intent detail = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(title, ((ArticleDetail) detail.getSerializableExtra("article")).getTitle());
        }
    }
}
