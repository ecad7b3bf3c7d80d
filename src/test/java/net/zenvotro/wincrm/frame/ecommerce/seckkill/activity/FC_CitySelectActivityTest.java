/*
 * Checks the seckill city picker against the StubServer. The list groups cities by area, and only
 * the one area with a seckill city appears. Clicking that city closes the screen and stores its
 * code in PreferenceStore. The test then asks SeckillApi for tickets directly to confirm that the
 * request uses the stored city: it must return three tickets, F3 among them.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.CityManager;
import net.zenvotro.component.widget.SelectionData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketListResponse;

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
 * Seckill city choice: only the areas with a city open for seckill are offered; the chosen city
 * is kept and the tickets are then asked for that city.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_CitySelectActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Kept local, because only Jobs needs the application here.
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chosenCityIsKeptAndItsTicketsAreListed() throws Exception {
        FC_CitySelectActivity screen = Robolectric.buildActivity(FC_CitySelectActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.project_exlistview);
        Jobs.until("no cities listed", new Jobs.Condition() {
            public boolean holds() {
                // A group count of zero means the areas have not loaded yet.
                return list.getExpandableListAdapter().getGroupCount() != 0;
            }
        });
        // only Shanghai has a city with a ticket (Shanghai City, poi 021)
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Shanghai", ((CityManager) list.getExpandableListAdapter().getGroup(0)).name);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        SelectionData city = (SelectionData) list.getExpandableListAdapter().getChild(0, 0);
        // The child's code holds the city's name, not its numeric code.
        assertEquals("Shanghai City", city.code);

        // The group is expanded first because a child has a flat list position only while its
        // group is open. Idling lets the list take in the expansion.
        list.expandGroup(0);
        ShadowLooper.idleMainLooper();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        Shadows.shadowOf(list).performItemClick(flat);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // The stored code is the chosen city's poi, not its name. It is the value that later
        // ticket requests depend on.
        assertEquals("021", PreferenceStore.getCityCode());

        // the ticket list is now that of Shanghai City: the tickets of every city and F3
        final boolean[] done = new boolean[1];
        final TicketListResponse[] answer = new TicketListResponse[1];
        SeckillApi.fetchTickets(new SeckillApi.ResultCallback() {
            @Override
            public void onResult(int code, Object result) {
                answer[0] = (TicketListResponse) result;
                done[0] = true;
            }
        });
        Jobs.until("no ticket list", new Jobs.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        assertTrue(done[0] && answer[0].success);
        List<String> ids = new ArrayList<String>();
        for (SeckillTimeInfo ticket : answer[0].tickets) {
            ids.add(ticket.filmId);
        }
        // Three ticket ids are expected, and F3 must be among them.
        assertEquals(3, ids.size());
        assertTrue(ids.contains("F3"));
    }
}
