package net.zenvotro.winbase.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvotro.winbase.util.TypeWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonMapper {
	
	private static class FieldInfo {
		
		public Field field;
		
		public String jsonName;
		
		public Class<?> type;
		
		public boolean optional = false;
		
		public FieldInfo(String jsonName, Field field, boolean optional) {
			this.jsonName = jsonName;
			this.field = field;
			this.optional = optional;
			this.type = field.getType();
		}
	}
	
	private static Map<String, List<FieldInfo>> fieldCache = new ConcurrentHashMap<String, List<FieldInfo>>(); 
	
	public static Object fromJsonObject(JSONObject json, Class<?> clazz) throws Exception {
		Object obj = clazz.newInstance();
		readObject(json, obj);
		return obj;
	}
	
	private static ArrayList parseList(Type fieldType, JSONArray vjson) throws Exception {
		ArrayList result = null;
		if (vjson == null || vjson.length() == 0) {
			result = new ArrayList();
		}else {
			TypeWrapper typeWrapper = new TypeWrapper(fieldType); 
			if (!typeWrapper.isList()) {
				throw new Exception("Json-array-field must be defined List<XXX> or ArrayList<xxx>");
			}
			result = new ArrayList(vjson.length());
			Object first = vjson.get(0);
			if (first instanceof JSONArray) {
				for(int i=0; i<vjson.length(); i++) {
					ArrayList list = parseList(typeWrapper.getTypeArgument(), vjson.getJSONArray(i));
					result.add(list);
				}
			}else if (first instanceof JSONObject) {
				for(int i=0; i<vjson.length(); i++) {
					Object value = fromJsonObject(vjson.getJSONObject(i), (Class)(typeWrapper.getTypeArgument()));
					result.add(value);
				}
			} else {
				for(int i=0; i<vjson.length(); i++) {
					result.add(vjson.get(i));
				}
			}
		}
		return result;
	}
	
	public static JSONArray toJsonArray(List<?> mlist) throws IllegalAccessException, JSONException {
		JSONArray result = new JSONArray();
		writeList(mlist, result);
		return result;
	}
	
	public static JSONObject toJsonObject(Object obj) throws IllegalAccessException, JSONException {
		JSONObject json = new JSONObject();
		writeObject(obj, json);
		return json;
	}
	
	@SuppressWarnings("rawtypes")
	public static void writeObject(Object obj, JSONObject json) throws IllegalAccessException, JSONException {
		List<FieldInfo> fields = getFieldInfos(obj.getClass());
		for(FieldInfo info : fields) {
			Object value = info.field.get(obj);
			//如果字段为空，或者为普通字段类型，则不往下继续反射
			if (value == null || isPlainType(value.getClass())) {
				json.put(info.jsonName, value);
			}else {
				if (value instanceof List) {
					List list = (List)value;
					JSONArray array = toJsonArray(list);
					json.put(info.jsonName, array);
				}else {
					JSONObject value_json = toJsonObject(value);
					json.put(info.jsonName, value_json);
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void writeList(List<?> mlist, JSONArray result) throws IllegalAccessException, JSONException {
		if (mlist == null || mlist.isEmpty()) {
			return;
		}
		for(Object value : mlist) {
			if (value == null || isPlainType(value.getClass())) {
				result.put(value);
			}else {
				if (value instanceof List) {
					JSONArray subarray = toJsonArray((List)value);
					result.put(subarray);
				}else{
					JSONObject subobj = toJsonObject(value);
					result.put(subobj);
				}
			}
		}
	}
	
	/**
	 * 将json对象值，映射到对象字段值上。
	 * @param json
	 * @param obj
	 * @throws Exception
	 */
	public static void readObject(JSONObject json, Object obj) throws Exception {
		final List<FieldInfo> fields = getFieldInfos(obj.getClass());
		for(final FieldInfo info : fields) {
			Object value = null;
			if (info.optional) {
				value = json.opt(info.jsonName);
				if (value == null || value == JSONObject.NULL) {
					continue;
				}
			}else {
				value = json.get(info.jsonName);
			}
			if (value == null || value == JSONObject.NULL) {
				info.field.set(obj, null);
			}else{
				if (value instanceof JSONObject) {
					Object fobj = fromJsonObject((JSONObject)value, info.type);
					info.field.set(obj, fobj);
				}else if (value instanceof JSONArray) {
					JSONArray vjson = (JSONArray)value;
					//解析集合结构
					ArrayList list = parseList(info.field.getGenericType(), vjson);
					info.field.set(obj, list);
				} else if (info.type == Long.class) {
					info.field.set(obj, json.getLong(info.jsonName));
				} else if (info.type == Double.class) {
					info.field.set(obj, json.getDouble(info.jsonName));
				} else if (info.type == float.class || info.type == Float.class) {
					info.field.set(obj, (float) json.getDouble(info.jsonName));
				} else {
					info.field.set(obj, value);
				}
			}
		}
	}
	
	/**
	 * 是否普通类型如Integer, String, Double, Boolean等。
	 * @param clazz
	 * @return
	 */
	public static boolean isPlainType(Class<?> clazz) {
		return clazz.isPrimitive() || clazz == String.class || clazz == Boolean.class || Number.class.isAssignableFrom(clazz);
	}
	
	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}
	
	public static String toJsonString(Object obj) throws IllegalAccessException, JSONException {
		return toJsonObject(obj).toString();
	}
	
	private synchronized static List<FieldInfo> getFieldInfos(Class<?> clazz) {
		List<FieldInfo> list = fieldCache.get(clazz.getName());
		if (list == null) {
			Field[] fields = clazz.getFields();
			list = new ArrayList<FieldInfo>(fields.length);
			for(Field field : fields) {
				JsonField annotation = field.getAnnotation(JsonField.class);
				if (annotation != null) {
					String fieldName = field.getName();
					if (isNotEmpty(annotation.jsonKey())) {
						fieldName = annotation.jsonKey();
					}
					list.add(new FieldInfo(fieldName, field, annotation.optional()));
				}
			}
			fieldCache.put(clazz.getName(), list);
		}
		return list;
	}
}
