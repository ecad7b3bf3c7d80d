package net.zenvotro.winbase.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
		return fromJson(new JSONObject(json), clazz);
	}
	
	public static <T> T fromJson(JSONObject json, Class<T> clazz) throws Exception {
		return (T)JsonMapper.fromJsonObject(json, clazz);
	}
	
	public static String toJson(Object obj) throws IllegalAccessException, JSONException {
		return JsonMapper.toJsonString(obj);
	}
	
	public static JSONArray toJsonArray(List<?> list) throws IllegalAccessException, JSONException {
		return JsonMapper.toJsonArray(list);
	}
	
	public static void fillJson(Object obj, JSONObject json) throws IllegalAccessException, JSONException {
		JsonMapper.writeObject(obj, json);
	}
	
	public static void populate(String json, Object target) throws Exception {
		populate(new JSONObject(json), target);
	}
	
	public static void populate(JSONObject json, Object target) throws Exception {
		JsonMapper.readObject(json, target);
	}
}
