/*
 * Checks that RegionCache, loaded from a tab-separated province/city file, keeps the pinyin of
 * each province and city name in extra and finds cities by code and by part of the name. The
 * static instance is cleared first so that getInstance reads this test's file.
 */
package net.zenvotro.winbase.region;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import net.zenvotro.winbase.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The province/city table keeps each name's pinyin (for sorting and the letter index of the city
 * choice), and a city is found by part of its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegionCacheTest {

    @Test
    public void tableKeepsPinyinOfEachName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Field instance = RegionCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        File table = File.createTempFile("province_city", ".txt");
        FileOutputStream out = new FileOutputStream(table);
        // Each row gives province code, province name, city code and city name. Both rows share
        // province 44, so the first province holds both cities.
        out.write("44\t广东省\t0755\t深圳市\n44\t广东省\t0756\t珠海市A区\n".getBytes("UTF-8"));
        out.close();

        RegionCache cache = RegionCache.getInstance(app);
        cache.startLoad(new String[] {table.getPath()});
        long end = System.currentTimeMillis() + 20000;
        // The loop polls every 10 ms for at most 20 s. If the provinces never appear, get(0) below
        // throws instead of asserting.
        while (cache.getProvinces(table.getPath()).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        Province province = cache.getProvinces(table.getPath()).get(0);
        assertEquals("guangdongsheng", province.extra);
        assertEquals("shenzhenshi", province.getCities().get(0).extra);
        // only Chinese characters have a pinyin
        assertEquals("zhuhaishiqu", cache.getCityByCode(table.getPath(), "0756").extra);
        // "珠海" is only part of "珠海市A区", yet findCity returns that row.
        assertEquals("0756", cache.findCity(table.getPath(), "珠海").getCode());
    }
}
