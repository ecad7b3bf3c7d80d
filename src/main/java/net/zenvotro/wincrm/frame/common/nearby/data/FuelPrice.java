/*
 * Holds one set of fuel prices as strings, filled either from a JSON reply or from explicit
 * values. toJson writes them back under the same keys that the parsing constructor reads.
 */
package net.zenvotro.wincrm.frame.common.nearby.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
  * 油价实体类。
  */
public class FuelPrice {
    
    private static final String TAG = FuelPrice.class.getSimpleName();
    
    /**
     * stationName and stationCode are set only by the six-argument constructor. The JSON
     * constructor does not read them and toJson does not write them, so a round trip through JSON
     * drops both.
     */
    private String stationName;
    
    private String stationCode;
    
    /**
     * 90号汽油价格
     */
    private String gasoline90;
    
    /**
     * 93号汽油价格
     */
    private String gasoline93;
    
    /**
     * 95号汽油价格
     */
    private String gasoline95;
    
    /**
     * 柴油价格
     */
    private String dieselOil;
    
    /**
     * 构造函数。
     * 
     * @param content 油价json字符串
     * @param context 上下文
     */
    public FuelPrice(String content, Context context) {
        
        // A missing key leaves its field null. If content is not valid JSON, the exception is
        // logged rather than thrown and every price stays null, so loadWeather treats the result
        // as no data because gasoline90 is empty.
        try {
            
            JSONObject json = new JSONObject(content);
            
            if (json.has("gasoline90")) {
                // getString turns a non-string value into text, so a number such as 7.5 is stored
                // as "7.5".
                gasoline90 = json.getString("gasoline90");
            }
            
            if (json.has("gasoline93")) {
                gasoline93 = json.getString("gasoline93");
            }
            
            if (json.has("gasoline95")) {
                gasoline95 = json.getString("gasoline95");
            }
            
            // The key is all lower case while the field is dieselOil, and toJson writes the same
            // lower-case key.
            if (json.has("dieseloil")) {
                dieselOil = json.getString("dieseloil");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    /**
     * 构造函数。
     * 
     * @param stationName 加油站名称
     * @param stationCode 加油站代码
     * @param gasoline90 90号汽油
     * @param gasoline93 93号汽油
     * @param gasoline95 95号汽油
     * @param dieselOil 柴油
     */
    public FuelPrice(String stationName, String stationCode, String gasoline90, 
            String gasoline93, String gasoline95, String dieselOil) {
        
        this.stationName = stationName;
        this.stationCode = stationCode;
        
        this.gasoline90 = gasoline90;
        this.gasoline93 = gasoline93;
        this.gasoline95 = gasoline95;
        this.dieselOil = dieselOil;
    }
    
    /**
     * 获取90号汽油价格。
     * 
     * @return 90号汽油价格
     */
    public String getGasoline90() {
        return gasoline90;
    }

    /**
     * 获取93号汽油价格。
     * 
     * @return 93号汽油价格
     */
    public String getGasoline93() {
        return gasoline93;
    }

    /**
     * 获取95号汽油价格。
     * 
     * @return 95号汽油价格
     */
    public String getGasoline95() {
        return gasoline95;
    }

    /**
     * 获取柴油价格。
     * 
     * @return 柴油价格
     */
    public String getDieselOil() {
        return dieselOil;
    }
    
    /**
     * 将该实体对象转化为Json对象
     * 
     * @return 该实体对象的Json对象
     * @throws JSONException json异常
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // JSONObject.put with a null value removes the key, so prices that were never set are left
        // out. The output can be fed back into the JSON constructor and gives the same prices.
        json.put("gasoline90", gasoline90);
        json.put("gasoline93", gasoline93);
        json.put("gasoline95", gasoline95);
        json.put("dieseloil", dieselOil);

        return json;
    }
}
