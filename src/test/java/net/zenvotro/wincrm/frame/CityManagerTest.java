/*
 * Each test starts the stub server and sets up the network layer the way the app would. It then
 * clears the CityManager singleton, so getInstance builds a new manager. One test picks a city and
 * then restarts the manager with the server down, to see what it kept. The other fails the first
 * list request and then waits for a later one to succeed.
 */
package net.zenvotro.wincrm.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.region.City;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * City choice: CityManager gets the city list from the server, keeps the chosen city and the list
 * for the next start, and tells its listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CityManagerTest {

    private StubServer server;
    private Application app;

    /** The cities a listener was told of. */
    private static class Selected implements CityManager.CityChangeListener {
        /**
         * Codes in the order onCitySelected was called, so one call reads as "[020]" through
         * toString.
         */
        final List<String> codes = new ArrayList<String>();

        @Override
        public void onCitySelected(City city) {
            codes.add(city.getCode());
        }

        /**
         * Left empty on purpose: only onCitySelected is recorded, so the "[020]" assertion counts
         * just those calls.
         */
        @Override
        public void onCitySelectedWithFlag(City city, boolean flag) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // Clearing the singleton makes this test's getInstance build a manager on the freshly
        // set-up layer, not reuse one from an earlier test.
        ReflectionHelpers.setStaticField(CityManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The manager's city list once the server's answer is in (empty if none came). */
    private List<City> cityList(CityManager cities) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        List<City> list = cities.getCityList();
        // Polls for up to 20 s. Idling the main looper lets the callbacks posted by the server's
        // answer run, and the short sleep gives the server thread time.
        while ((list == null || list.isEmpty()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            list = cities.getCityList();
        }
        // An empty list instead of null keeps named, which iterates its argument, from failing
        // when no answer came.
        return list == null ? new ArrayList<City>() : list;
    }

    private static City named(List<City> list, String name) {
        // Exact, case-sensitive name match; the first hit wins and null means none.
        for (City city : list) {
            if (name.equals(city.getName())) {
                return city;
            }
        }
        return null;
    }

    @Test
    public void theChosenCityIsKeptForTheNextStart() throws Exception {
        CityManager cities = CityManager.getInstance();
        City guangzhou = named(cityList(cities), "Guangzhou");
        assertNotNull(guangzhou);
        assertNotNull(named(cities.getCityList(), "Shenzhen"));
        Selected selected = new Selected();
        cities.addListener(selected);

        // Only the code is passed; the name assertion below expects the manager to resolve "020"
        // against its list to Guangzhou.
        cities.selectCity(new City("020", null), true);
        assertEquals("[020]", selected.codes.toString());
        assertEquals("Guangzhou", cities.getSelectedCity().getName());

        // next start without the server: the stored list and choice
        server.stop();
        // A cleared singleton with the server stopped stands for the next start, so the code read
        // back must have been stored by the earlier pick.
        ReflectionHelpers.setStaticField(CityManager.class, "instance", null);
        CityManager restarted = CityManager.getInstance();
        restarted.requestCities();
        assertEquals("020", restarted.getSelectedCityCode());
        // Restarted so the field again holds a running server for tearDown to stop.
        server = StubServer.start();
    }

    @Test
    public void aFailedListRequestCanBeRepeated() throws Exception {
        server.stop();
        CityManager cities = CityManager.getInstance();
        cities.requestCities();
        Jobs.until("no failure shown", new Jobs.Condition() {
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        server = StubServer.start();
        // cityList only polls, so the list must come from the same manager asking again on its own
        // once the server is back.
        assertTrue(named(cityList(cities), "Guangzhou") != null);
    }
}
