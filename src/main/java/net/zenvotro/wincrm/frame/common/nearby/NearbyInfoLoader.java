/*
 * Fetches location-based data and the current account's employee record through three protocol
 * requests, all on one shared instance. loadWeather and loadFuelPrices each read the device
 * position through BaiduMapHelper and send the latitude and longitude as text. They parse the
 * reply into a FuelPrice or a Weather and report to every registered InfoListener. loadUserInfo
 * sends the account's baid and reports to the single LoadCallback. Listeners and the callback are
 * held on the singleton, so they must be registered through addListener and setLoadCallback before
 * a reply arrives for the result to reach them.
 */
package net.zenvotro.wincrm.frame.common.nearby;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.protocol.business.BaidResCodeRequest;
import net.zenvotro.component.protocol.datamodle.Employee;
import net.zenvotro.component.protocol.p3xx.GpsCityRequest;
import net.zenvotro.component.protocol.p3xx.LocationCityRequest;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.wincrm.frame.common.nearby.data.FuelPrice;
import net.zenvotro.wincrm.frame.common.nearby.data.Weather;

/**
  * 加载天气、油价和员工信息，单例模式。
  */
public class NearbyInfoLoader {

    /**
     * Kept in a static field and created on first use, so listeners added to it stay registered
     * until removeListener is called.
     */
    private static NearbyInfoLoader instance;
    /**
     * loadFuelPrices passes this value (0) to onLocationUnavailable and loadWeather passes
     * SUCCESS_CODE (1), so the value tells a listener which load could not get a position.
     */
    private static int FAIL_CODE = 0;
    private static int SUCCESS_CODE = 1;
    
    /**
     * 加载天气请求
     */
    private LocationCityRequest fuelRequest;
    
    /**
     * 加载油价请求
     */
    private GpsCityRequest weatherRequest;
    
    /**
     * 加载员工信息请求
     */
    private BaidResCodeRequest userRequest;
    
    /**
     * 加载成功后集合中的监听器
     */
    private List<InfoListener> listeners = new ArrayList<InfoListener>();
    
    /**
     * 加载员工信息回调
     */
    private LoadCallback loadCallback;
    
    /**
     * Receives the result of loadUserInfo. Only one callback is held at a time, and it must be set
     * before the reply arrives because the reply handler calls it directly.
     */
    public interface LoadCallback {
        /**
         * 请求加载员工信息失败时调用。
         */
        public void onFailure();
        
        /**
         * 加载员工信息成功，获取到employee后调用。
         * 
         * @param employee 员工信息对象
         */
        public void onSuccess(Employee employee);
    }
    
    /**
     * Receives the results of both location loads, and each reply reaches every registered
     * listener. The method called follows the load that ran: loadWeather reports through the
     * onWeather methods with a FuelPrice, and loadFuelPrices reports through the onFuel methods
     * with a Weather.
     */
    public interface InfoListener {
        
        /**
         * 加载油价失败或数据为空时调用。
         * 
         * @param type 协议回调返回的代码
         */
        public void onWeatherEmpty(int type);
        
        /**
         * 加载天气失败或数据为空时调用。
         * 
         * @param type 协议回调返回的代码
         */
        public void onFuelEmpty(int type);
        
        /**
         * 油价数据加载成功时调用。
         * 
         * @param type 协议回调返回的代码
         * @param data 获取到的数据
         */
        public void onWeatherLoaded(int type, Object data);
        
        /**
         * 天气数据加载成功时调用。
         * 
         * @param type 协议回调返回的代码
         * @param data 获取到的数据
         */
        public void onFuelLoaded(int type, Object data);
        
        /**
         * 定位失败时调用。
         * 
         * @param type 标记请求类型
         */
        public void onLocationUnavailable(int type);
    }
    
    /**
     * 私有构造函数
     */
    private NearbyInfoLoader() {
    }
    
    /**
     * 获取该类的唯一实例对象，单例模式。
     * 
     * @return 该类的唯一实例对象
     */
    public static NearbyInfoLoader getInstance() {
        if (instance == null) {
            instance = new NearbyInfoLoader();
        }
        return instance;
    }
    
    /**
     * 加载油价数据。
     * 
     * @param context 上下文
     */
    public void loadWeather(final Context context) {
        
        // 获取用户位置信息
        Location location = BaiduMapHelper.getLocation(context);
        // Only the latitude is tested below; the longitude is sent exactly as read.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. This test
        // therefore rejects only that exact value and 0, and any other latitude, including a
        // negative one such as -33.8, goes on to the request.
        if (latitude != Double.MIN_VALUE && latitude != 0) {
            
            // 发送油价请求
            weatherRequest = new GpsCityRequest(context, "", "",
                    String.valueOf(latitude), String.valueOf(longitude));
            // The handler runs when the reply arrives, after loadWeather has returned, and it uses
            // the captured context to build the data object.
            weatherRequest.setListener(new BaseRequest.ProtocolListener() {

                        @Override
                        public void onProtocolResult(int code, 
                                ResponseParser result, String protocol) {
                            
                            // 0 表示请求成功
                            if (result.error == 0) {
                                // 油价数据
                                FuelPrice weather = 
                                        new FuelPrice(result.content, context);
                                // An empty or absent gasoline90 counts as no data even if other
                                // prices were parsed. For example, a reply that carries only
                                // gasoline95 leads to onWeatherEmpty.
                                if (!TextUtils.isEmpty(weather.getGasoline90())) {
                                    
                                    // 通知各个监听器
                                    for (InfoListener listener : listeners) {
                                        listener.onWeatherLoaded(code, weather);
                                    }
                                } else {
                                    // 通知各个监听器
                                    for (InfoListener listener : listeners) {
                                        listener.onWeatherEmpty(code);
                                    }
                                }
                            } else {
                                // 通知各个监听器
                                for (InfoListener listener : listeners) {
                                    // Here every non-zero error, -1 included, is reported as
                                    // empty, whereas loadFuelPrices handles -1 separately.
                                    listener.onWeatherEmpty(code);
                                }
                            }
                        }
                    });
            
            // The handler is attached before sending, so the reply always has a handler waiting
            // for it.
            weatherRequest.send(true);
        } else {
            // 通知各个监听器
            for (InfoListener listener : listeners) {
                // Listeners get the constant 1 here rather than a protocol result code.
                listener.onLocationUnavailable(SUCCESS_CODE);
            }
        }
    }
    
    /**
     * 加载天气数据。
     * 
     * @param context 上下文
     */
    public void loadFuelPrices(final Context context) {
        
        // 获取用户位置信息
        Location location = BaiduMapHelper.getLocation(context);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        
        // Same latitude test as in loadWeather: only exactly 0 or Double.MIN_VALUE is treated as
        // no position.
        if (latitude != Double.MIN_VALUE && latitude != 0) {
            
            // 发送天气请求
            fuelRequest = new LocationCityRequest(context, "", "",
                    String.valueOf(latitude), String.valueOf(longitude));
            fuelRequest.setListener(new BaseRequest.ProtocolListener() {

                        @Override
                        public void onProtocolResult(int code, 
                                ResponseParser result, String protocol) {
                            
                            // 0 表示请求成功
                            if (result.error == 0) {
                                
                                // 天气数据
                                Weather weather = 
                                        new Weather(result.content, context);
                                
                                // Empty or absent conditions means no data, whatever the other
                                // weather fields hold.
                                if (!TextUtils.isEmpty(weather.getConditions())) {
                                    // 通知各个监听器
                                    for (InfoListener listener : listeners) {
                                        listener.onFuelLoaded(code, weather);
                                    }
                                } else {
                                    // 通知各个监听器
                                    for (InfoListener listener : listeners) {
                                        listener.onFuelEmpty(code);
                                    }
                                }
                            } else {
                                // -1 时提示无网络
                                if (result.error == -1) {
                                    
                                    // For error -1 the user sees a toast and no listener is
                                    // called. Listeners waiting on this load therefore get no
                                    // notification in that case.
                                    int id = ResourceIds.getStringId("load_acvt_no_nw");
                                    ToastHelper.showMessage(context, id);
                                } else {
                                    // 通知各个监听器
                                    for (InfoListener listener : listeners) {
                                        listener.onFuelEmpty(code);
                                    }
                                }
                                
                            }
                        }
                    });
            fuelRequest.send(true);
        } else {
            // 通知各个监听器
            for (InfoListener listener : listeners) {
                // FAIL_CODE (0) here lets a listener tell this case apart from the one in
                // loadWeather.
                listener.onLocationUnavailable(FAIL_CODE);
            }
        }
    }
    
    /**
     * 设置加载用户信息回调。
     * 
     * @param loadCallback 加载用户信息回调
     */
    public void setLoadCallback(LoadCallback loadCallback) {
        // Replaces any earlier callback; the reply handler reads this field when the reply
        // arrives, not when the request is sent.
        this.loadCallback = loadCallback;
    }
    
    /**
     * 添加加载信息成功后监听器。
     * 
     * @param listener 加载信息成功后的监听器
     */
    public void addListener(InfoListener listener) {
        // contains compares with equals, so adding the same listener twice keeps one entry, and it
        // is notified once per reply.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * 移除加载信息成功后监听器。
     * 
     * @param listener 加载信息成功后的监听器
     */
    public void removeListener(InfoListener listener) {
        // Removing a listener that was never added changes nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }   
    
    /**
     * 加载员工信息
     */
    public void loadUserInfo(final Context context) {
        
        // The baid of the current account decides whose employee record is requested.
        String baid = WinAccountManager.getInstance(context).getBaid(null);
        
        // The request is built with the application context, while the reply handler still builds
        // the Employee with the caller's context.
        userRequest = new BaidResCodeRequest(context.getApplicationContext(), baid);
        userRequest.setListener(new BaseRequest.ProtocolListener() {
            
            @Override
            public void onProtocolResult(int code, ResponseParser result, String protocol) {
                
                // 0 表示请求成功
                if (result.error == 0) {
                    Employee employee = new Employee(result.content, context);
                    // Whichever callback is set at the moment the reply arrives receives the
                    // Employee, even if a different one was set when the request was sent.
                    loadCallback.onSuccess(employee);
                } else {
                    loadCallback.onFailure();
                }
            }
        });
        
        // Each call replaces userRequest, so the field holds only the latest request.
        userRequest.send(true);
    }
}
