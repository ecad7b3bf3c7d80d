/*
 * Loads the region table through RegionCache, from a temporary tab-separated file or from the
 * StubServer, and reads it back through CityManager. Lookups go by name or by code. The file test
 * also covers the start and end markers and the copies handed to callers. Both singletons are
 * cleared before each test so every load starts from nothing.
 */
package net.zenvotro.winbase.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.region.RegionCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The city choice reads provinces and cities (loaded at start by RegionCache, from a table file
 * or from the server) through CityManager, by name or by code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CityManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // process-wide singletons: a new test is a new start of the app
        for (Class<?> c : new Class<?>[] {CityManager.class, RegionCache.class}) {
            // Both singletons are cleared by reflection because each keeps its loaded table for
            // the whole process.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Starts loading from the given source and polls up to 20 seconds until RegionCache is inited
     * and the table has provinces. The manager is returned even after a timeout, so a failed load
     * shows up in the assertions.
     */
    private CityManager load(String file) throws InterruptedException {
        RegionCache.getInstance(app).startLoad(new String[] {file});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (RegionCache.getInstance(app).isInited()
                    && !CityManager.getInstance(file).getProvinces().isEmpty()) {
                break;
            }
            Thread.sleep(10);
        }
        return CityManager.getInstance(file);
    }

    @Test
    public void tableFileGivesProvincesAndCitiesByNameAndCode() throws Exception {
        File table = File.createTempFile("province_city", ".txt");
        FileOutputStream out = new FileOutputStream(table);
        // Rows are tab-separated: province code, province name, city code, city name. The "#"
        // header, "start" line and "end" line frame the rows, and the row after "end" is never
        // read.
        out.write(("# province\tname\tcity\tname\n"
                + "start\t1\n"
                + "44\t广东省\t020\t广州市\n"
                + "44\t广东省\t0755\t深圳市\n"
                + "11\t北京市\t010\t北京市\n"
                + "end\n"
                + "31\t上海市\t021\t上海市\n").getBytes("UTF-8"));
        out.close();

        CityManager cities = load(table.getPath());

        List<Province> provinces = cities.getProvinces();
        // Only codes 44 and 11 appear before "end", so two provinces in file order.
        assertEquals(2, provinces.size());
        assertEquals("广东省", provinces.get(0).getName());
        assertEquals(2, provinces.get(0).getCities().size());
        // Expected for the second province, the one whose single row repeats its own name as the
        // city.
        assertTrue(provinces.get(1).isMunicipality());
        // Three rows before "end" give three cities across both provinces.
        assertEquals(3, cities.getCities().size());

        // The lookup accepts a shortened province name, and the city lookup below does the same.
        assertEquals("44", cities.getProvinceCode("广东"));
        assertEquals("北京市", cities.getProvinceName("11"));
        assertEquals("深圳市", cities.getCityName("0755"));
        assertEquals("020", cities.getCityCode("广州"));
        // after "end" nothing is read
        assertNull(cities.getCityName("021"));
        assertNull(cities.getCityCode("上海"));

        // what the screens get are copies: changing them leaves the table as it was
        provinces.get(0).getCities().clear();
        assertEquals(2, cities.getProvinces().get(0).getCities().size());
    }

    @Test
    public void onlineTableComesFromTheServer() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The online load goes through the request layer, so it is set up as the app does
            // before loading.
            ErrorCodeManager.getInstance().init(app);
            ChannelConfig.init(app);
            RequestManager.init(app);

            // "online" as the source makes RegionCache ask the server instead of reading a file.
            CityManager cities = load("online");

            assertEquals("Guangdong", cities.getProvinceName("44"));
            assertEquals("44", cities.getProvinceCode("Guangdong"));
            // The server's table gives this province two cities.
            assertEquals(2, cities.getProvinceByCode("44").getCities().size());
            assertEquals("0755", cities.getCityCode("Shenzhen"));
            assertEquals("Shenzhen", cities.getCityName("0755"));
        } finally {
            server.stop();
        }
    }
}
