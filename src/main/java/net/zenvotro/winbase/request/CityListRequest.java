/*
 * Requests the region list from the server as a protocol request and turns the reply into a
 * three-level tree of provinces, their cities and those cities' districts. The constructor
 * registers the request through BaseRequest, buildBody sends only the isHot flag, and onResult
 * passes the reply content to parseCities. The parsed maps are fields, so callers should read them
 * through the getters only after the reply has been handled; until then they are empty.
 */
package net.zenvotro.winbase.request;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.District;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListRequest extends BaseRequest {
    private boolean hot = false;
    private LinkedHashMap<String, Province> provinces;
    private LinkedHashMap<String, City> cities;
    private LinkedHashMap<String, District> areas;

    /**
     * Lookup tables filled by parseCities: province id to name, city id to name, and city id to
     * City. They let each entry find its parent through the id held in its p field.
     */
    private HashMap<String, String> provinceNames = new HashMap<String, String>();
    private HashMap<String, String> cityNames = new HashMap<String, String>();
    private HashMap<String, City> cityIds = new HashMap<String, City>();

    private JSONObject params = new JSONObject();
    private Province currentProvince = null;
    private City currentCity = null;

    public CityListRequest(Context c, boolean isHot) {
        super(c);
        protocolType = 396;
        provinces = new LinkedHashMap<String, Province>();
        cities = new LinkedHashMap<String, City>();
        areas = new LinkedHashMap<String, District>();
        hot = isHot;
    }

    /**
     * Makes three passes over the same cities array, so an entry may appear before its parent.
     * Pass one takes entries with an empty p as provinces, pass two attaches entries whose p is a
     * province id as cities, and pass three attaches entries whose p is a city id as districts.
     * Example: {id 1, p empty, name A}, {id 10, p 1, name B} and {id 100, p 10, name C} give
     * province A holding city B, which holds district C, in any order. Only resultType 0 is
     * parsed.
     */
    protected void parseCities(int resultType, String result, String errorText) {
        if (resultType == 0) {

            try {
                JSONObject json = new JSONObject(result);
                JSONArray array = json.getJSONArray("cities");

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    if(obj.getString("p").equals("")){
                        String cid = obj.getString("id");
                        String cname = obj.getString("name");
                        // Provinces are keyed by name. A second province with the same name keeps
                        // the first Province object, but both ids still map to that name in
                        // provinceNames, so cities under either id join the first one.
                        if(!provinces.containsKey(cname)){
                            provinces.put(cname, new Province(cid, cname));
                        }
                        provinceNames.put(cid, cname);
                    }
                }
                for(int i = 0; i < array.length(); ++i){
                    JSONObject obj = array.getJSONObject(i);
                    String parentId = obj.getString("p");
                    for(Map.Entry<String, String> entry:provinceNames.entrySet()){
                        String key = entry.getKey().toString();
                        String val = entry.getValue().toString();
                        if(key.equals(parentId)){
                            String cid = obj.getString("id");
                            String cname = obj.getString("name");

                            cityNames.put(cid, cname);

                            City city = new City(cid, cname);
                            // Cities are keyed by name here but by id in cityIds, so when two
                            // cities share a name only the later one stays in the name map.
                            cities.put(cname, city);
                            cityIds.put(cid, city);
                            
                            currentProvince = provinces.get(val);
                            currentProvince.addCity(city);
                        }
                    }
                }
                for(int i = 0; i < array.length(); ++i){
                    JSONObject obj = array.getJSONObject(i);
                    String parentId = obj.getString("p");
                    for(Map.Entry<String, String> entry:cityNames.entrySet()){
                        String key = entry.getKey().toString();
                        String val = entry.getValue().toString();
                        if(key.equals(parentId)){
                            String cid = obj.getString("id");
                            String cname = obj.getString("name");

                            // The area map and the city each receive their own District instance
                            // for the same entry.
                            areas.put(cid, new District(cid, cname));
                            
                            currentCity = cityIds.get(key);
                            currentCity.addDistrict(new District(cid, cname));
                        }
                    }
                }

            } catch (JSONException e) {
                // Parsing stops at the first JSON error. The maps keep whatever was added before
                // it, and nothing is cleared between calls.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    @Override
    public final void onResult(int type, ResponseParser response, String errorMsg) {
        // response.error is passed as the result type, so only a zero error code leads to parsing.
        String message = ErrorCodes.getErrorMessage(response.error);
        parseCities(response.error, response.content, message);
    }

    public void putParam(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Writes into the shared params field rather than into the argument; when called from
     * buildBody the two are the same object.
     */
    protected void fillParams(JSONObject body) {
        putParam("isHot", hot ? "1" : "0");
    }

    @Override
    public final int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public final String buildBody() {
        String body = null;
        try {
            // params is a field, so values added earlier with putParam go out in the same body.
            // isHot is put again on each call and simply overwrites itself.
            fillParams(params);
            body = params.toString();
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return body;
    }

    public Collection<Province> getProvinceList() {
        return provinces.values();
    }

    public LinkedHashMap<String, Province> getProvinceMap() {
        return provinces;
    }

    public LinkedHashMap<String, City> getCityMap() {
        return cities;
    }

    public LinkedHashMap<String, District> getAreaMap() {
        return areas;
    }
}
