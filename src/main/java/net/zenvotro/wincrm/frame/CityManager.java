/*
 * Holds the province and city list and the user's chosen city, and tells CityChangeListener
 * objects when the choice or the located city changes. The list is parsed from a cached response
 * string in preferences or from a CityListRequest, and while a request is in flight the requesting
 * flag makes selectCity, getCityList and requestCities return early. The choice is stored as a
 * code under key_location_code and resolved against the loaded list, so lookups find nothing until
 * requestCities has filled cityGroups. Only the first LOCATION_UPDATED message is handled.
 */
package net.zenvotro.wincrm.frame;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.CityListRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ResourceIds;

public class CityManager implements MsgListener {

    /**
     * onCitySelected reports the chosen city; onCitySelectedWithFlag reports the located city with
     * a flag that is true only when that city exists in the loaded list, or null and false when no
     * location is known.
     */
    public static interface CityChangeListener {
        public void onCitySelected(City city);

        public void onCitySelectedWithFlag(City city, boolean flag);
    }

    private static CityManager instance;

    /**
     * Taken once from AppContext when the singleton is built; WinCRMApp initialises AppContext
     * during startup.
     */
    private Context context = AppContext.getContext();

    /**
     * True from the moment a city list request is sent until its callback runs, whether the
     * request succeeded or failed.
     */
    private boolean requesting = false;

    private City selectedCity;
    private List<Province> cityGroups;
    private List<CityChangeListener> listeners;
    /**
     * Located city name from BaiduMapHelper; stays null until a location message arrives together
     * with a fix.
     */
    private String locationCity;
    /**
     * Lets requestCities replay notifyLocationChanged once the list arrives if the location came
     * first, because notifyLocationChanged does nothing while the list is empty.
     */
    private boolean locationUpdated;

    private CityManager() {
        cityGroups = new ArrayList<Province>();
        listeners = new ArrayList<CityManager.CityChangeListener>();

        // LOCATION_UPDATED 只触发一次
        MsgCenter.addListener(MsgType.LOCATION_UPDATED, this);

        locationUpdated = false;
    }

    public static synchronized CityManager getInstance() {
        if (instance == null) {
            instance = new CityManager();
        }
        return instance;
    }

    /**
     * Callers only invoke this while cityGroups is empty, so the loop over the whole list sees
     * only the provinces just added and none are added twice.
     */
    private void addCityGroups(CityListRequest request) {
        if (request.getProvinceList() != null) {
            cityGroups.addAll(request.getProvinceList());
            // 直辖市没有下属城市时，把自身作为城市加入
            for (Province province : cityGroups) {
                if (province.getCities().isEmpty() && province.isMunicipality()) {
                    province.addCity(new City(province.getCode(), province.getName(), null));
                }
            }
        }
    }

    /**
     * Two empty names count as the same city and one empty name never matches. Otherwise each name
     * is trimmed and, if it contains 市, loses its last character: "上海市" and " 上海 " both become
     * "上海" and compare equal.
     */
    public static boolean isSameCity(String cityName1, String cityName2) {
        if (TextUtils.isEmpty(cityName1) && TextUtils.isEmpty(cityName2)) {
            return true;
        }

        if (TextUtils.isEmpty(cityName1) || TextUtils.isEmpty(cityName2)) {
            return false;
        }

        cityName1 = cityName1.trim();
        int pos1 = cityName1.indexOf("市");
        if (pos1 != -1) {
            cityName1 = cityName1.substring(0, cityName1.length() - 1);
        }

        cityName2 = cityName2.trim();
        int pos2 = cityName2.indexOf("市");
        if (pos2 != -1) {
            cityName2 = cityName2.substring(0, cityName2.length() - 1);
        }

        return cityName2.equals(cityName1);
    }

    /**
     * Compares through isSameCity, so "上海" finds a city listed as "上海市"; returns null for an empty
     * name or when nothing matches.
     */
    private City findCityByName(String name) {
        City oldCity = null;
        if (!TextUtils.isEmpty(name)) {
            for (Province province : cityGroups) {
                for (City city : province.getCities()) {
                    if (isSameCity(name, city.getName())) {
                        oldCity = city;
                        break;
                    }
                }
            }
        }
        return oldCity;
    }

    private City findCityByCode(String code) {
        City oldCity = null;
        if (!TextUtils.isEmpty(code)) {
            for (Province province : cityGroups) {
                for (City city : province.getCities()) {
                    if (code.equals(city.getCode())) {
                        oldCity = city;
                        break;
                    }
                }
            }
        }
        return oldCity;
    }

    /**
     * Returns null until the list is loaded. With a located city the order is the located name,
     * then the customer's city, then the current selection; without one it is the customer's city,
     * then the selection.
     */
    public City getCityFor(CustomerInfo customerInfo) {
        if (cityGroups == null || cityGroups.isEmpty())
            return null;

        City newCity = null;

        if (locationCity == null) {
            if (customerInfo != null) {
                newCity = findCityByName(customerInfo.getCity());
            }

            if (newCity == null) {
                newCity = getSelectedCity();
            }
        } else {
            newCity = findCityByName(locationCity);

            if (newCity == null && customerInfo != null) {
                newCity = findCityByName(customerInfo.getCity());
            }

            if (newCity == null) {
                newCity = getSelectedCity();
            }
        }

        return newCity;
    }

    @Override
    public void onMessage(Object sender, MsgType msgId, Object... params) {
        // LOCATION_UPDATED 只触发一次
        MsgCenter.removeListener(MsgType.LOCATION_UPDATED, this);
        // 标记定位成功
        locationUpdated = true;
        
        // Without a fix from BaiduMapHelper locationCity stays null, and notifyLocationChanged
        // then reports null with flag false to the listeners.
        if (BaiduMapHelper.isGetted()) {
            locationCity = BaiduMapHelper.getCity();
        }
        
        notifyLocationChanged();
    }
    
    /**
     * Listeners hear about the located city only when the stored code resolves to no city or that
     * city's name differs. Example: the stored code points to 北京 and the location is 上海市; the
     * names differ, so listeners get the listed 上海 city with flag true, while a location missing
     * from the list is passed as a new City holding only the name, with flag false.
     */
    private void notifyLocationChanged() {
        if (cityGroups == null || cityGroups.isEmpty())
            return;

        if (locationCity == null) {
            for (CityChangeListener listener : listeners) {
                listener.onCitySelectedWithFlag(null, false);
            }
        } else {
            String locationCode = Preferences.getString(context, "key_location_code");

            City oldLocationCity = findCityByCode(locationCode);

            boolean saved = true;

            City newCity = findCityByName(locationCity);
            if (newCity == null) {
                newCity = new City(null, locationCity);
                saved = false;
            }

            if (oldLocationCity == null) {
                for (CityChangeListener listener : listeners) {
                    listener.onCitySelectedWithFlag(newCity, saved);
                }
            } else if (!isSameCity(locationCity, oldLocationCity.getName())) {
                for (CityChangeListener listener : listeners) {
                    listener.onCitySelectedWithFlag(newCity, saved);
                }
            }
        }
    }

    /**
     * Feeds the cached string through CityListRequest.onResult with error 0 so it is parsed
     * exactly like a network reply, then adds the provinces.
     */
    private void loadLocalCities() {
        String cities = PreferenceStore.getString(context, "key_local_cities_396");
        if (!TextUtils.isEmpty(cities)) {
            ResponseParser response = new ResponseParser(null);
            response.error = 0;
            response.content = cities;

            CityListRequest request = new CityListRequest(context, false);
            request.onResult(0, response, null);
            addCityGroups(request);
        }
    }

    /**
     * Receives the raw response content only after a reply with a non-empty province list, so an
     * empty reply never overwrites the cache.
     */
    public void saveLocalCities(String cities) {
        PreferenceStore.putString(context, "key_local_cities_396", cities);
    }

    /**
     * The given city is matched by code against the loaded list so that selectedCity becomes the
     * list's own instance. The code is then saved and, unless isEsurfing is set, copied into the
     * stored current customer for channels that sync the user city, before listeners are told.
     */
    public void selectCity(City city, boolean isEsurfing) {
        if (requesting) {
            return;
        }

        if (cityGroups.isEmpty()) {
            return;
        }

        if (city == null || TextUtils.isEmpty(city.getCode())) {
            return;
        }

        // 使用给定code的City对象
        for (Province province : cityGroups) {
            for (City c : province.getCities()) {
                if (c.getCode().equals(city.getCode())) {
                    selectedCity = c;
                    break;
                }
            }
        }

        if (selectedCity != null) {
            Preferences.putString(context, "key_location_code", selectedCity.getCode());
            // 切换城市也要缓存到customerInfo中
            if (!isEsurfing && ChannelChecks.syncsUserCity()) {
                CustomerInfo customerInfo = UserManager.getInstance(context).getCurrentUser();
                if (customerInfo != null) {
                    customerInfo.setCity(selectedCity.getName());
                    customerInfo.setCityId(selectedCity.getCode());
                    UserInfoStore.storeUserInfo(context, CustomerInfo.toJsonArray(customerInfo).toString());
                }
            }
            for (CityChangeListener listener : listeners) {
                listener.onCitySelected(selectedCity);
            }
        }
    }

    public void addListener(CityChangeListener listener) {
        listeners.add(listener);
    }

    public City getSelectedCity() {
        return selectedCity;
    }

    public void removeListener(CityChangeListener listener) {
        listeners.remove(listener);
    }

    public String getSelectedCityCode() {
        return selectedCity == null ? null : selectedCity.getCode();
    }

    /**
     * Returns null while a request is in flight, and an empty list when nothing is loaded yet,
     * which also starts a request, so callers must ask again later for the data.
     */
    public List<City> getCityList() {
        if (requesting) {
            return null;
        }

        List<City> cities = new ArrayList<City>();
        if (cityGroups == null || cityGroups.isEmpty()) {
            requestCities();
        } else {
            for (Province province : cityGroups) {
                cities.addAll(province.getCities());
            }
        }
        return cities;
    }

    /**
     * A cached list is used at once to restore the selection, yet the network request is still
     * sent; when the cache was already loaded the reply only refreshes the stored cache for the
     * next load, because new provinces are added only while cityGroups is empty.
     */
    public void requestCities() {
        if (requesting) {
            return;
        }

        if (cityGroups.isEmpty()) {
            loadLocalCities();
        }

        if (!cityGroups.isEmpty()) {
            updateSelectedCity();
            if (locationUpdated) {
                notifyLocationChanged();
            }
        }

        requesting = true;

        final CityListRequest cityListRequest = new CityListRequest(context, false);
        cityListRequest.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int requestId, ResponseParser response, String localData) {
                // done also when it failed, so that the list can be asked for again
                requesting = false;
                // Error -1 shows the no-network message; any other non-zero error shows its mapped
                // message when one exists, and both leave the list unchanged.
                if (response.error == -1) {
                    // 未连接网络
                    int msgId = ResourceIds.getStringId("load_acvt_no_nw");
                    ToastHelper.showMessage(context, msgId);
                    return;
                } else if (response.error != 0) {
                    String errMsg = ErrorCodes.getErrorMessage(response.error);
                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastHelper.showMessage(context, errMsg);
                    }
                    return;
                }

                if (response.error == 0) {
                    if (cityListRequest.getProvinceList() != null) {
                        if (!cityListRequest.getProvinceList().isEmpty()) {
                            saveLocalCities(response.content);
                        }
                    }

                    if (cityGroups.isEmpty()) {
                        addCityGroups(cityListRequest);
                        // After a network load the selection update and the location notice run
                        // through a ForegroundTask rather than directly in this callback.
                        new ForegroundTask() {
                            @Override
                            public void onForeground() {
                                updateSelectedCity();
                                if (locationUpdated) {
                                    notifyLocationChanged();
                                }
                            }
                        }.start();
                    }
                }
            }
        });

        cityListRequest.send(true);
    }

    /**
     * Resolves the selection from the saved code, then from the current user's cityId, and tells
     * listeners only when a city is found. If neither matches and the channel syncs the user city,
     * a list entry named 上海 or 上海市 becomes the default.
     */
    public void updateSelectedCity() {

        String locationCode = Preferences.getString(context, "key_location_code");
        selectedCity = findCityByCode(locationCode);

        if(selectedCity == null){
            CustomerInfo custInfo = UserManager.getInstance(context).getCurrentUser();
            if(custInfo != null){
                selectedCity = findCityByCode(custInfo.getCityId());
            } else {
                selectedCity = findCityByCode(locationCode);
            }
        }

        // 存在给定code的City对象，则更新到UI
        if(selectedCity != null) {
            for (CityChangeListener listener : listeners) {
                listener.onCitySelected(selectedCity);
            }
        } else {
            if (ChannelChecks.syncsUserCity()) {
                for (Province province : cityGroups) {
                    for (City city : province.getCities()) {
                        if ("上海".equals(city.getName()) || "上海市".equals(city.getName())) {
                            selectedCity = city;
                            for (CityChangeListener listener : listeners) {
                                listener.onCitySelected(selectedCity);
                            }
                            break;
                        }
                    }
                }
            }
        }

    }

}
