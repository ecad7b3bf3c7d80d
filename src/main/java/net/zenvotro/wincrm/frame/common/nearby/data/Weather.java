/*
 * Holds weather details for one city as strings, parsed from a JSON reply and written back under
 * the same keys. Every field is optional, and loadFuelPrices treats a Weather whose conditions are
 * empty as no data.
 */
package net.zenvotro.wincrm.frame.common.nearby.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
  * 天气实体类。
  */
public class Weather {
    
    private static final String TAG = Weather.class.getSimpleName();
    
    private String cityName;
    
    private String conditions;
    
    private String weatherImageUrl;
    
    private String backgroundImageUrl;
    
    /**
     * Kept as text, so any unit or formatting in the reply is passed on unchanged.
     */
    private String temperature;
    
    private String xcValue;
    
    private String ctValue;
    
    /**
     * 构造函数。
     * 
     * @param content 天气json字符串
     * @param context 上下文
     */
    public Weather(String content, Context context) {
        
        // A missing key leaves its field null. If content is not valid JSON, the exception is
        // logged rather than thrown and every field stays null, so the empty conditions make
        // loadFuelPrices call onFuelEmpty.
        try {
            
            JSONObject json = new JSONObject(content);
            
            if (json.has("cityname")) {
                cityName = json.getString("cityname");
            }
            
            // The key temperture is also the one toJson writes, and the two must stay identical
            // for the value to survive a round trip.
            if (json.has("temperture")) {
                temperature = json.getString("temperture");
            }
            
            if (json.has("conditions")) {
                // This is the field loadFuelPrices checks to decide between onFuelLoaded and
                // onFuelEmpty.
                conditions = json.getString("conditions");
            }
            
            if (json.has("bgimgurl")) {
                backgroundImageUrl = json.getString("bgimgurl");
            }
            
            if (json.has("weatherimgurl")) {
                weatherImageUrl = json.getString("weatherimgurl");
            }
            
            // xc and ct are copied as raw strings and are not interpreted anywhere in this class.
            if (json.has("xc")) {
                xcValue = json.getString("xc");
            }
            
            if (json.has("ct")) {
                ctValue = json.getString("ct");
            }
            
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    /**
     * 获取城市名称。
     * 
     * @return 城市名称 
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * 获取代表天气的图片路径。
     * 
     * @return 代表天气的图片路径
     */
    public String getWeatherImageUrl() {
        return weatherImageUrl;
    }

    /**
     * 获取背景大图的路径。
     * 
     * @return  背景大图的路径
     */
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }
    
    /**
     * 获取天气状况描述。
     * 
     * @return 天气状况描述
     */
    public String getConditions() {
        return conditions;
    }

    /**
     * 获取温度数据。
     * 
     * @return 温度数据
     */
    public String getTemperature() {
        return temperature;
    }
    
    /**
     * 获取xc字段的值。
     * 
     * @return xc字段的值
     */
    public String getXcValue() {
        return xcValue;
    }

    /**
     * 获取ct字段的值。
     * 
     * @return ct字段的值
     */
    public String getCtValue() {
        return ctValue;
    }
    
    /**
     * 将该实体对象转化为Json对象
     * 
     * @return 该实体对象的Json对象
     * @throws JSONException json异常
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        
        // put with a null value removes the key, so fields that were never set are left out, and
        // the constructor reads the output back to the same values.
        json.put("cityname", cityName);
        json.put("temperture", temperature);
        json.put("conditions", conditions);
        json.put("bgimgurl", backgroundImageUrl);
        json.put("weatherimgurl", weatherImageUrl);
        json.put("xc", xcValue);
        json.put("ct", ctValue);

        return json;
    }
}
