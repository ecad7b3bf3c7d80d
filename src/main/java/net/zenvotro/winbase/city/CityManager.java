/*
 * Singleton facade over the shared RegionCache that fixes one data path and forwards every
 * province and city query to the cache under that path. Only the first getInstance call can change
 * the path, and only if its argument is non-empty; later arguments are ignored. Data exists only
 * after RegionCache.startLoad has loaded that path. Before that, list getters return empty lists
 * and lookups return null.
 */
package net.zenvotro.winbase.city;

import android.text.TextUtils;

import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.region.RegionCache;

/**
 * Manager class to access province and city info, by default from
 * afiles/province_city.txt<br>
 * Provide some concise methods to operate these data.<br>
 * This class is designed to SINGLE only at the same time.<br>
 * getInstance(String file)可以初始化相应的城市信息
 */
public class CityManager {

    public static final String TAG = CityManager.class.getSimpleName();
    private static CityManager instance = null;
    /**
     * This is the same string as the first entry of RegionCache.CITY_FILES. It is static, so the
     * single instance always reads the current value.
     */
    private static String filePath = "/afiles/province_city.txt";
    private RegionCache cache = RegionCache.getInstance(AppContext.getContext());

    private CityManager() {
    }

    public static CityManager getInstance(String file) {
        if (instance == null) {
            instance = new CityManager();
            if (!TextUtils.isEmpty(file)) {
                filePath = file;
            }
        }
        return instance;
    }

    /**
     * Returns deep copies made by the cache, so edits do not reach cached data.
     */
    public List<Province> getProvinces() {
        return getProvincesOf(filePath);
    }

    public List<City> getCities() {
        return cache.getCities(filePath);
    }

    /**
     * Matching is loose: the first province whose name equals the argument, contains it or is
     * contained in it wins.
     */
    public Province getProvinceByName(String name) {
        return cache.findProvince(filePath, name);
    }

    /**
     * Returns the cached object itself, not a copy, so changes to it alter the cache.
     */
    public Province getProvinceByCode(String code) {
        return cache.getProvinceByCode(filePath, code);
    }

    /**
     * Returns null when the code is empty or unknown.
     */
    public String getProvinceName(String code) {
        Province province = getProvinceByCode(code);
        return province != null ? province.getName() : null;
    }

    public String getProvinceCode(String name) {
        Province province = getProvinceByName(name);
        return province != null ? province.getCode() : null;
    }

    public City getCityByName(String name) {
        return cache.findCity(filePath, name);
    }

    public City getCityByCode(String code) {
        return cache.getCityByCode(filePath, code);
    }

    public String getCityName(String code) {
        City city = getCityByCode(code);
        return city != null ? city.getName() : null;
    }

    public String getCityCode(String name) {
        City city = getCityByName(name);
        return city != null ? city.getCode() : null;
    }

    /**
     * Reads any loaded path, not only the one this manager fixed; getProvinces is this call with
     * the fixed path.
     */
    public List<Province> getProvincesOf(String filePath) {
        return cache.getProvinces(filePath);
    }
}
