/*
 * Keeps the latest location fix in static fields, saves it to a private SharedPreferences file and
 * restores it from there, and reaches optional map, POI and location-service classes by name
 * through reflection. Callers fill the fields through the setters, then saveLocation writes each
 * one under its bd_* key. getLocation rebuilds an android Location from those keys. It uses the
 * stored type to pick the "network" or "gps" provider and puts the address parts, radius and
 * coordinate type into its extras. The reflection lookups return null or false when a class or
 * method is absent, and log or print the error instead of throwing.
 */
package net.zenvotro.component.libadapter.baidulocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class BaiduMapHelper extends BaseHelper {
	private static final String TAG = BaiduMapHelper.class.getSimpleName();
	
	/**
	 * Both coordinates start at 0.0, which isValidLocation treats as no fix.
	 */
	private static double latitude = 0.0;
	private static double longitude = 0.0;
	private static String street;
	private static String district;
	private static String city;
	private static String province;
	private static String address;
	private static int loctype;
	private static float radius;
	private static String coortype;
	
	/**
	 * Only changed through setGetted and read through isGetted; nothing else in this class touches
	 * it.
	 */
	private static boolean getted = false;
	public static double getLatitude() {
		return latitude;
	}

	public static void setLatitude(double latitude) {
		BaiduMapHelper.latitude = latitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static void setLongitude(double longitude) {
		BaiduMapHelper.longitude = longitude;
	}

	public static String getStreet() {
		return street;
	}

	public static void setStreet(String street) {
		BaiduMapHelper.street = street;
	}

	public static String getDistrict() {
		return district;
	}

	public static void setDistrict(String distict) {
		BaiduMapHelper.district = distict;
	}

	public static String getCity() {
		return city;
	}

	public static void setCity(String city) {
		BaiduMapHelper.city = city;
	}

	public static String getProvince() {
		return province;
	}

	public static void setProvince(String province) {
		BaiduMapHelper.province = province;
	}

	public static String getAddress() {
		return address;
	}

	public static void setAddress(String address) {
		BaiduMapHelper.address = address;
	}

	public static int getLoctype() {
		return loctype;
	}

	public static void setLoctype(int loctype) {
		BaiduMapHelper.loctype = loctype;
	}
	
	public static float getRadius() {
		return radius;
	}

	public static void setRadius(float radius) {
		BaiduMapHelper.radius = radius;
	}
	
	public static String getCoortype() {
		return coortype;
	}
	
	public static void setCoortype(String coortype) {
		BaiduMapHelper.coortype = coortype;
	}
	
	
	public static boolean isGetted() {
		return getted;
	}

	public static void setGetted(boolean getted) {
		BaiduMapHelper.getted = getted;
	}

	/**
	 * Location type that getLocation maps to the "network" provider. Any other stored type maps to
	 * "gps". It is also the default when no type has been saved.
	 */
	public static final int TypeNetWorkLocation = 161;
	
	public static final String BD_LOCATION = "baidu.location";
	public static final String COORD_TYPE_BD09L	= "";
	public static final String COORD_TYPE_BD09	= "";
	public static final String COORD_TYPE_GCJ	= "";
	
	/**
	 * Name of the preferences file that saveLocation and getLocation share. The bd_* keys below
	 * name both the stored values and the extras in the Location that getLocation builds.
	 */
	public static final String LOCATION_SHARED = "bd_location";
	public static final String LOCATION_LON = "bd_lon";
	public static final String LOCATION_LAT = "bd_lat";
	public static final String LOCATION_TYPE = "bd_type";
	public static final String LOCATION_STREET = "bd_street";
	public static final String LOCATION_DISTRICT = "bd_district";
	public static final String LOCATION_CITY = "bd_city";
	public static final String LOCATION_PROVINCE = "bd_province";
	/**
	 * Saved radius values live under exactly this string, so changing it would leave values stored
	 * earlier unread.
	 */
	public static final String LOCATION_RADIUS="bd_raduis";
	public static final String LOCATION_COORTYPE="bd_coortype";
	
	/**
	 * Resolves the service class through getBdLocationService and calls its static init(Context)
	 * with the application context. It does nothing when the class is absent, and it prints
	 * reflection failures instead of throwing them.
	 */
	public static void initBdLocationService() {
		Class<?> bdLocationService = getBdLocationService();
		if (bdLocationService != null) {
			try {
				bdLocationService.getMethod("init", Context.class).invoke(null, AppContext.getContext());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only latitude is checked, and both 0.0 and Double.MIN_VALUE (the smallest positive double)
	 * count as no fix. A Location from getLocation before anything was saved has latitude 0.0, so
	 * it is reported invalid.
	 */
	public static boolean isValidLocation(Location location) {
		boolean ret = false;
		
		if (location != null) {
			double lat = location.getLatitude();
			if (lat != Double.MIN_VALUE && lat != 0.0) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static Location getLocation(Context context) {
		Location loc = null;
		
		SharedPreferences p = context.getSharedPreferences(LOCATION_SHARED, Context.MODE_PRIVATE);
		// When nothing has been saved, the type defaults to TypeNetWorkLocation, so the restored
		// Location uses the "network" provider.
		int type = p.getInt(LOCATION_TYPE, TypeNetWorkLocation);
		String provider = type == TypeNetWorkLocation ? "network" : "gps";
		loc = new Location(provider);
		
		// Coordinates are stored as strings by saveLocation and parsed back here. The "0.0"
		// default yields 0.0, and a stored non-numeric string would throw NumberFormatException.
		loc.setLongitude(Double.valueOf(p.getString(LOCATION_LON, "0.0")));
		loc.setLatitude(Double.valueOf(p.getString(LOCATION_LAT, "0.0")));
		Bundle bd = new Bundle();
		bd.putString(LOCATION_STREET, p.getString(LOCATION_STREET, null));
		bd.putString(LOCATION_DISTRICT, p.getString(LOCATION_DISTRICT, null));
		bd.putString(LOCATION_CITY, p.getString(LOCATION_CITY, null));
		bd.putString(LOCATION_PROVINCE, p.getString(LOCATION_PROVINCE, null));
		// Radius falls back to 300.0f when absent, while the string extras fall back to null.
		bd.putFloat(LOCATION_RADIUS, p.getFloat(LOCATION_RADIUS, 300.0f));
		bd.putString(LOCATION_COORTYPE, p.getString(LOCATION_COORTYPE, null));
		loc.setExtras(bd);
		return loc;
	}
	
	/**
	 * Each field is written in its own edit and synchronous commit, nine writes in all, so a
	 * failure partway leaves the earlier values stored. A null string field removes its key, and
	 * getLocation then reads it back as null.
	 */
	public static void saveLocation(Context context) {
		
		SharedPreferences p = context.getSharedPreferences(LOCATION_SHARED, Context.MODE_PRIVATE);
		// SharedPreferences has no double type, so both coordinates are stored as their
		// String.valueOf text.
		p.edit().putString(LOCATION_LON, String.valueOf(getLongitude())).commit();
		p.edit().putString(LOCATION_LAT, String.valueOf(getLatitude())).commit();
		p.edit().putInt(LOCATION_TYPE, getLoctype()).commit();
		p.edit().putString(LOCATION_STREET, getStreet()).commit();
		p.edit().putString(LOCATION_DISTRICT, getDistrict()).commit();
		p.edit().putString(LOCATION_CITY, getCity()).commit();
		p.edit().putString(LOCATION_PROVINCE, getProvince()).commit();
		p.edit().putFloat(LOCATION_RADIUS, getRadius()).commit();
		p.edit().putString(LOCATION_COORTYPE, getCoortype()).commit();
	}
	
	/**
	 * Has no methods. The class loaded by getPoiSearcherInstance is used through this type, so it
	 * has to implement it.
	 */
	public interface PoiSearcher {
	}
	
	/**
	 * Loads the POI class by name and creates it through its no-argument constructor. It returns
	 * null when the class is missing or cannot be instantiated.
	 */
	public static PoiSearcher getPoiSearcherInstance() {
		PoiSearcher ret = null;
		
		try {
			@SuppressWarnings("unchecked")
			Class<PoiSearcher> cls = (Class<PoiSearcher>)Class.forName("net.zenvotro.component.poi.PoiSearcher");
			ret = cls.newInstance();
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		} catch (InstantiationException e) {
			Logger.timeTraceError(e);
		} catch (IllegalAccessException e) {
			Logger.timeTraceError(e);
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when SDKInitializer.initialize(Context) was found and ran without
	 * throwing. Any of the four reflection failures leads to false.
	 */
	public static boolean initSDK() {
		try {
			Class<?> cls = Class.forName("com.baidu.mapapi.SDKInitializer");
			Method m = cls.getMethod("initialize", Context.class);
			m.invoke(null, AppContext.getContext());
			return true;
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		} catch (IllegalAccessException e) {
			Logger.timeTraceError(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Each activity lookup below returns null when the class is not in the build, so callers must
	 * check before putting it in an Intent.
	 */
	public static Class<?> getRetailSalerDealerPickerActivity() {
		Class<?> ret = null;
		
		try {
			ret = Class.forName("net.zenvotro.component.poi.RetailSalerDealerPickerActivity");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		}
		
		return ret; 
	}

	public static Class<?> getStartMapActivity() {
		Class<?> ret = null;
		
		try {
			ret = Class.forName("net.zenvotro.component.poi.StartMapActivity");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		}
		return ret;
	}
	
	public static Class<?> getLocationMapActivity() {
		Class<?> ret = null;
		
		try {
			ret = Class.forName("net.zenvotro.component.poi.LocationMapActivity");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		}
		
		return ret;
	}
	
	public static Class<?> getHxSDKBaiduMapActivity() {
		Class<?> ret = null;
		
		try {
			ret = Class.forName("net.zenvotro.component.poi.HxSDKBaiduMapActivity");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		}
		
		return ret;
	}
	
	/**
	 * Also the lookup that initBdLocationService depends on; a null here makes that method do
	 * nothing.
	 */
	public static Class<?> getBdLocationService() {
		Class<?> ret = null;
		
		try {
			ret = Class.forName("net.zenvotro.component.location.BdLocationService");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceError(e);
		}
		
		return ret;
	}

	/**
	 * 授权 Key 为空或不正确
	 */
	public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = 
			"permission check error";

	/**  授权成功 */ 
	public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK = 
			"permission check ok";

	/**
	 * 网络错误
	 */
	public static final String SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR = "network error";

	/**
	 * 访问 SDK 广播的 Intent 中携带的 extraInfo Key
	 */
	public static final String SDK_BROADTCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE = "error_code";
	
	public static final String KEY_DATA = "key_data";
	
	public static final String KEY_BRAND = "key_brand";
	
	public static final String RESOUT_DATA = "resout_data";

	public static final String SELECTED_CITY_KEY = "expandablecitiesactivity.selected.city";
	
	
}
