/*
 * Process-wide cache of province, city and district data, kept per source path in provinceMaps,
 * cityMaps and districtMaps. startLoad runs one background thread that creates empty maps for each
 * path and calls loadData. loadData picks a source from a substring of the path: JSON from assets,
 * tab-separated lines from a classpath resource or a file, or an online request filled in later by
 * callback. Every query takes the same lock as the loader, so it waits until loading ends. List
 * getters return deep copies, single lookups return cached objects, and completion is announced by
 * posting GET_CITY_CODE.
 */
package net.zenvotro.winbase.region;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.CityListRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.toast.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 地市信息缓存类
 * 
 */
public class RegionCache {
    private static final String           TAG            = RegionCache.class.getSimpleName();

    /**
     * Bundled classpath resources a caller can pass to startLoad; each contains "afiles", so
     * loadData reads it as tab-separated text.
     */
    public static final String[]   CITY_FILES     = {"/afiles/province_city.txt", "/afiles/province_city_loreal.txt", "/afiles/province_city_dms.txt"};
    // 地区编号列表缓存
    private LinkedHashMap<String, Province>       provinces;

    /**
     * Filled only by parseJson and keyed by city name, then published under the fixed assets key
     * in cityMaps.
     */
    private LinkedHashMap<String, City>           cities;

    /**
     * Filled only by parseJson and keyed by district code.
     */
    private LinkedHashMap<String, District>       districts;
    // 地区列表初始状态
    private LoadState                    state          = LoadState.NOTINIT;
    // 同步锁
    private Object                       lock           = new Object();
    // 实例
    private static RegionCache           instance;

    /**
     * Maps province code to name. parseJson builds it in its first pass so the second pass can
     * match a city's parent id.
     */
    private HashMap<String, String>      provinceNames  = new HashMap<String, String>();

    /**
     * Maps city code to name. The second pass builds it so the third pass can match a district's
     * parent id.
     */
    private HashMap<String, String>      cityNames      = new HashMap<String, String>();

    /**
     * Scratch parents used while parseJson attaches cities and districts; nothing else reads them.
     */
    private Province                     currentProvince= null;

    private City                         currentCity    = null;

    /**
     * Used for assets, toasts and the online request.
     */
    private Context                      context        = null;
    /**
     * Map<文件路径, Map<省的id，省信息>>
     */
    private HashMap<String, LinkedHashMap<String, Province>>                 provinceMaps = new HashMap<String, LinkedHashMap<String,Province>>();
    /**
     * Map<文件路径，Map<城市的id，城市信息>>
     */
    private HashMap<String, LinkedHashMap<String, City>>                     cityMaps = new HashMap<String, LinkedHashMap<String,City>>();
    /**
     * Map<文件路径，Map<区域的id，区域信息>>
     */
    private HashMap<String, LinkedHashMap<String, District>>                 districtMaps = new HashMap<String, LinkedHashMap<String,District>>();

    /**
     * 私有构造方法
     */
    private RegionCache(Context context) {
        // The argument is not used; the context comes from AppContext instead.
        this.context = AppContext.getContext();
    }

    /**
     * Reads one line a byte at a time and returns it with its terminator, or returns null only at
     * end of stream with nothing read. The buffer is decoded in full after every byte with the
     * default charset, UTF-8 on Android, so multi-byte characters come out whole. A CRLF pair
     * gives two reads, "abc\r" and then "\n", which the caller trims to empty and skips. On an I/O
     * error the text read so far is returned.
     */
    private String readLine(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1];
        String reade = null;
        try {
            int read;
            while ((read = is.read(buff)) != -1) {
                baos.write(buff, 0, read);
                reade = baos.toString();
                if (reade.endsWith("\r") || reade.endsWith("\n")) {
                    break;
                }
            }
            baos.close();
        } catch (Exception e) {
            Logger.error(TAG,"fatal error" + e.getMessage());
        }
        return reade;
    }

    /**
     * 城市列表加载状态
     */
    static enum LoadState {
        /**
         * The state is NOTINIT until startLoad runs, INITING while its thread holds the lock, and
         * INITED when that thread finishes.
         */
        INITED, INITING, NOTINIT
    }

    /**
     * 地区缓存的唯一实例
     * 
     * @param context
     *            上下文
     * @return 实例
     */
    public static synchronized RegionCache getInstance(final Context context) {
        // Lazily creates the single instance; the method is synchronized, so two first callers
        // cannot build two caches.
        if (instance == null) {
            instance = new RegionCache(context);
        }
        return instance;
    }

    /**
     * 加载地区信息
     * @param filePath 省市信息文件路径
     */
    private void loadData(String filePath) {
        // A null path falls back to the default bundled resource.
        String dataPath = "/afiles/province_city.txt";
        if(filePath != null){
            dataPath = filePath;
        }
        AssetManager assetManager = context.getResources().getAssets();
        // 读取数据文件
        InputStream inputStream = null;
        try {
            // 如果是在assets中，按json格式解析
            if (dataPath.contains("assets")) {
                inputStream = assetManager.open(ApkInfoUtils.toAssetsName(dataPath));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // Lines are joined without breaks before the JSON parse.
                while((line = reader.readLine())!=null){
                    buffer.append(line);
                }
                parseJson(buffer.toString().trim());
                // Returns early without setting state; startLoad sets INITED after its loop
                // anyway, and the finally block still closes the stream.
                return;
            }else{
            	// A path containing "afiles" is a classpath resource bundled with the code, as
            	// each entry of CITY_FILES is.
            	if(dataPath.contains("afiles")){
            		inputStream = new BufferedInputStream(RegionCache.class.getResourceAsStream(dataPath));
            	}else if(dataPath.contains("online")){
            		// Online data arrives asynchronously: this method returns at once, and the
            		// maps for this path stay empty until the callback fills them.
            		CityListRequest request = new CityListRequest(context, false);
            		request.setListener(new ProtocolListener() {

						@Override
						public void onProtocolResult(int type,
								ResponseParser response, String urlMessage) {
							// An error of -1 shows the load_acvt_no_nw string, other non-zero
							// codes show their ErrorCodes message if it is non-empty, and only 0
							// stores data.
							if (response.error == -1) {
								int resId = ResourceIds.getStringId("load_acvt_no_nw");
								ToastHelper.showMessage(context, resId);
							} else if (response.error != 0) {
								String message = ErrorCodes.getErrorMessage(response.error);
								if (!TextUtils.isEmpty(message))
									ToastHelper.showMessage(context, message);
							}else{
								districtMaps.put("online", request.getAreaMap());
								// keyed by code like the provinces below (the request keys them by name)
								LinkedHashMap<String, City> cityMap = cityMaps.get("online");
								for (City city : request.getCityMap().values()) {
									cityMap.put(city.getCode(), city);
								}
								LinkedHashMap<String, Province> requestProvinces = request.getProvinceMap();
								LinkedHashMap<String, Province> onlineProvinces = provinceMaps.get("online");
								for(String key : requestProvinces.keySet()){
									Province province = requestProvinces.get(key);
									// Re-keyed by province code, so getProvinceByCode works on
									// online data.
									onlineProvinces.put(province.code, province);
								}
								// Announces the online data the same way startLoad announces a
								// finished load.
								new ForegroundTask() {
									
									@Override
									public void onForeground() {
										MsgCenter.post(MsgType.GET_CITY_CODE);
									}
								}.start();
							}
						}
					});
            		request.send(true);
            		return;
            	}else{
            		// Any other path is opened as a file on the device file system.
            		inputStream = new FileInputStream(dataPath);
            	}
            }
            String s;
            // Text format: one record per tab-separated line. The loop stops at end of stream or
            // at an "end" line.
            while ((s = readLine(inputStream)) != null)
            {
                String line = s.trim();
                // A '#' anywhere skips the whole line, not just the text after it.
                if (line.contains("#")) {
                    continue;
                }
                if (line.length() <= 0) {
                    continue;
                }

                String[] items = splitLine(line);

                if (items == null) {
                    continue;
                }
                // A two-field header such as "start\tX" is skipped in any letter case.
                if (2 == items.length && "start".equalsIgnoreCase(items[0])) {
                    continue;
                }
                // Four fields are province code, province name, city code and city name. For
                // example, "11\t北京\t1101\t北京" adds province 11 once with extra "beijing" and
                // appends city 1101 to it. Other field counts are ignored.
                if (4 == items.length) {

                    // Provinces are reused by code, so lines with the same province code, adjacent
                    // or not, collect under one province.
                    Province province = provinceMaps.get(filePath).get(items[0]);
                    if (province == null) {
                        province = new Province(items[0], items[1], PinyinUtil
                                .toPinyin(items[1]));
                        if(!provinceMaps.containsKey(items[0])){
                            provinceMaps.get(filePath).put(items[0], province);
                        }
                    }
                    City city = new City(items[2], items[3], PinyinUtil.toPinyin(items[3]));
                    // A repeated city code replaces the map entry, while the province's list keeps
                    // both city objects.
                    cityMaps.get(filePath).put(items[2], city);
                    province.addCity(city);

                }
                // This match is case-sensitive, unlike the one for "start".
                if (items.length == 1 && "end".equals(items[0])) {
                    break;
                }
            }
            // isInited reads this value; startLoad overwrites it after its loop regardless.
            state = LoadState.INITED;
        } catch (Exception e) {
            Logger.error(TAG,"fatal error" + e.getMessage());
            // Any failure, including a missing resource or a parse error, is logged, and cities
            // read before it stay in the maps.
            state = LoadState.NOTINIT;
        } finally {
            // Runs on every exit, including the early return for assets, so that stream is closed
            // too.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * 使用json格式保存信息加载城市信息
     * @param jsonString
     *            json格式的城市信息
     */
    private void parseJson(String jsonString) {
        // JSON format: an object with a "cities" array whose entries carry "id", "name" and a
        // parent id "p", where an empty "p" marks a province. Three passes resolve provinces, then
        // cities whose p is a province id, then districts whose p is a city id, so entries may
        // appear in any order.
        provinces = new LinkedHashMap<String, Province>();
        cities = new LinkedHashMap<String, City>();
        districts = new LinkedHashMap<String, District>();
        // Maps city code to city, because cities is keyed by name while districts name their
        // parent by code.
        HashMap<String, City> cityCodes = new HashMap<String, City>();
        try{
            JSONObject jsonObject = new JSONObject(jsonString);   
            JSONArray jsonArray = jsonObject.getJSONArray("cities");
            for(int i=0;i<jsonArray.length();i++){
                //循环获取省级关联信息
                JSONObject regionObj = jsonArray.getJSONObject(i);
                String po = regionObj.getString("p");
                if(po.equals("")){
                    String pcode = regionObj.getString("id");
                    String ppname = regionObj.getString("name");
                    // Provinces are keyed by name; a later entry with the same name keeps the
                    // first object, though its code is still recorded in provinceNames.
                    if(!provinces.containsKey(ppname)){
                        provinces.put(ppname,new Province(pcode,ppname));
                    }
                    provinceNames.put(pcode, ppname);
                }
            }  
            
            for(int i=0;i<jsonArray.length();i++){
                //循环获取市级关联信息
                JSONObject regionObj = jsonArray.getJSONObject(i);
                String po = regionObj.getString("p");
                // Each entry is compared against every province code; for example,
                // {"p":"11","id":"1101","name":"X"} becomes a city of the province whose id is 11.
                for(Map.Entry<String, String> entry : provinceNames.entrySet()){
                    String pe = entry.getKey().toString();
                    String pn = entry.getValue().toString();
                    if(pe.equals(po)){
                        String cityCode = regionObj.getString("id");
                        String cityName = regionObj.getString("name");
                        cityNames.put(cityCode, cityName);
                        City city = new City(cityCode,cityName);
                        // Keyed by name, so two cities sharing a name leave only the later one in
                        // this map, while both are attached to their provinces.
                        cities.put(cityName,city);
                        cityCodes.put(cityCode,city);
                        currentProvince = provinces.get(pn);
                        currentProvince.addCity(city);
                    }
                }
            }
            //循环获取区域级信息
            for(int i=0;i<jsonArray.length();i++){
                JSONObject regionObj = jsonArray.getJSONObject(i);
                String po = regionObj.getString("p");
                for(Map.Entry<String, String> entry : cityNames.entrySet()){
                    String pe = entry.getKey().toString();
                    String pn = entry.getValue().toString();
                    if(pe.equals(po)){
                        String districtCode = regionObj.getString("id");
                        String districtName = regionObj.getString("name");
                        // The map and the city each get their own District instance with the same
                        // code and name.
                        districts.put(districtCode,new District(districtCode,districtName));
                        currentCity = cityCodes.get(pe);
                        currentCity.addDistrict(new District(districtCode,districtName));
                    }
                }
            }  
            //保存各级城市信息
            districtMaps.put("assets://hxd_cities.txt", districts);
            cityMaps.put("assets://hxd_cities.txt", cities);
            provinceMaps.put("assets://hxd_cities.txt", provinces);
        }catch(JSONException ex){
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }
    }

    /**
     * 按tab解析读取的一行
     * 
     * @param line
     *            读取的一行
     * @return 分割后的结果
     */
    private String[] splitLine(String line) {
        // String.split drops trailing empty fields, so "a\tb\t\t" yields 2 items, and a line whose
        // last columns are empty fails the four-field check.
        return line == null ? null : line.split("\t");
    }

    /**
     * 获取在本地缓存的省列表
     * 
     * @return 省列表，未在缓存中则返回一个0长度的列表
     */
    public List<Province> getProvinces(String filePath) {
        // Returns deep copies in file order, so callers may modify the result without changing the
        // cache; an unknown or empty path gives an empty list.
        synchronized (lock) {
            List<Province> result = new ArrayList<Province>();
            if(!TextUtils.isEmpty(filePath) && provinceMaps.containsKey(filePath)){
                for (Province item : provinceMaps.get(filePath).values())
                {
                    result.add(item.copy());
                }
            }
            return result;
        }
    }

    /**
     * 根据省的键值，获取省，包括其地区
     * 
     * @param code
     *            省的键值
     * @return 省信息，找不到，则返回null
     */
    public Province getProvinceByCode(String filePath,final String code) {
        synchronized (lock) {
            Province province = null;
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(filePath) && provinceMaps.containsKey(filePath)) {
                // Exact key lookup that returns the cached object; text and online data are keyed
                // by province code.
                province = provinceMaps.get(filePath).get(code);
            }
            return province;
        }
    }

    /**
     * 启动一个异步加载城市列表的任务
     */
    public void startLoad(final String[] filePaths) {
        // Acts only while the state is NOTINIT, so after a completed load later calls do nothing;
        // a null array starts nothing.
        if (state.equals(LoadState.NOTINIT)) {
            if (filePaths != null) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole load holds the lock, so every query method blocks until all
                        // paths are processed.
                        synchronized (lock) {
                            state = LoadState.INITING;
                            provinceMaps.clear();
                            cityMaps.clear();
                            for (String filePath : filePaths) {
                                if (!TextUtils.isEmpty(filePath)) {
                                    LinkedHashMap<String, Province> provinceMap = new LinkedHashMap<String, Province>();
                                    LinkedHashMap<String, City> cityMap = new LinkedHashMap<String, City>();
                                    LinkedHashMap<String, District> districtMap = new LinkedHashMap<String, District>();
                                    // Empty maps are registered first because loadData writes into
                                    // them under the same path key.
                                    provinceMaps.put(filePath, provinceMap);
                                    cityMaps.put(filePath, cityMap);
                                    districtMaps.put(filePath, districtMap);
                                    loadData(filePath);
                                }
                            }
                            // Set after every path was attempted, even if some failed, so it marks
                            // that loading finished rather than that it succeeded.
                            state = LoadState.INITED;
                            // Listeners are notified through MsgCenter from a ForegroundTask once
                            // every path has been attempted.
                            new ForegroundTask() {
                                
                                @Override
                                public void onForeground() {
                                    MsgCenter.post(MsgType.GET_CITY_CODE);
                                }
                            }.start();
                        }
                    }
                });
                // Runs just below normal priority, so the loader yields to normal-priority
                // threads.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                t.start();
            }
        }
    }

    /**
     * 城市列表是否已经初始化
     * 
     * @return true，表示已经初始化；false，表示未初始化
     */
    public boolean isInited() {
        // True once startLoad's thread completes; online data may still be pending then.
        return LoadState.INITED.equals(state);
    }

    /**
     * 获取在本地缓存的城市列表，包括其地区
     * 
     * @return 城市列表，未在缓存中则返回一个0长度的列表
     */
    public List<City> getCities(String filePath) {
        // Returns deep copies of every city with its districts, in insertion order; an unknown or
        // empty path gives an empty list.
        synchronized (lock) {
            List<City> result = new ArrayList<City>();
            if(!TextUtils.isEmpty(filePath) && cityMaps.containsKey(filePath)){
                for (City item : cityMaps.get(filePath).values())
                {
                    result.add(item.copy());
                }
            }

            return result;
        }
    }

    /**
     * 根据省名称，获取省，包括其城市
     * 
     * @param name
     *            省名称
     * @return 省信息，找不到，则返回null
     */
    public Province findProvince(String filePath, final String name) {
        synchronized (lock) {
            Province province = null;
            // Loose match in which the first hit in insertion order wins: a province named "北京市"
            // is found by "北京", which it contains, and by "北京市朝阳区", which contains it. The cached
            // object is returned.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(filePath) && provinceMaps.containsKey(filePath)) {
                List<Province> list = new ArrayList<Province>(provinceMaps.get(filePath)
                        .values());
                for (Object element : list)
                {
                    province = (Province) element;
                    if (name.equals(province.getName())
                            || name.contains(province.getName())
                            || province.getName().contains(name)) {
                        return province;
                    }
                }
                // Reset so that a failed search returns null instead of the last province checked.
                province = null;
            }
            return province;
        }
    }

    /**
     * 根据城市编号，获取城市，包括其地区
     * 
     * @param code
     *            城市编号
     * @return 城市信息，找不到，则返回null
     */
    public City getCityByCode(String filePath, final String code) {
        synchronized (lock) {
            City city = null;
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(filePath) && cityMaps.containsKey(filePath)) {
                // Exact lookup by map key that returns the cached city; text and online data are
                // keyed by city code.
                city = cityMaps.get(filePath).get(code);
            }
            return city;
        }
    }

    /**
     * 根据城市名称，获取城市，包括其地区
     * 
     * @param cityName
     *            城市名称
     * @return 城市信息，找不到，则返回null
     */
    public City findCity(String filePath, final String cityName) {
        synchronized (lock) {
            City city = null;
            if (!TextUtils.isEmpty(cityName)&& !TextUtils.isEmpty(filePath) && cityMaps.containsKey(filePath)) {
                List<City> list = new ArrayList<City>(cityMaps.get(filePath)
                        .values());
                for (Object element : list)
                {
                    city = (City) element;
                    // Uses the same loose rule as findProvince, so a short query can hit an
                    // earlier city whose name merely contains it.
                    if (cityName.equals(city.getName())
                            || cityName.contains(city.getName())
                            || city.getName().contains(cityName)) {
                        return city;
                    }
                }
                city = null;
            }
            return city;
        }
    }
}
