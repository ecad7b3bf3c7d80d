/*
 * Builds a weather card view and fills it from a shared loader, keeping a copy of the last result
 * as stored JSON. The constructor creates the loaders and handler, inflates the layout, then
 * starts a request. Loader callbacks become handler messages, so dispatchMessage does all view and
 * timer work on the handler's thread. A successful result is stored under cacheKey and then bound,
 * and a later widget binds that stored copy at once while its own request is pending. A location
 * failure whose state equals successCode schedules another request with a doubling delay, and
 * release detaches the listener, loaders and timer.
 */
package net.zenvotro.wincrm.frame.common.weather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader;
import net.zenvotro.wincrm.frame.common.nearby.data.Weather;

import org.json.JSONException;

/**
 * 天气控件
 */
public class WeatherWidget {

    private static final String TAG = WeatherWidget.class.getSimpleName();

    /**
     * Compared with the state carried by onLocationUnavailable; only an equal state schedules a
     * retry.
     */
    private static int successCode = 0;

    /** 指示信息控件 */
    private LinearLayout indexLayout;
    /** Logo 图控件 */
    private ImageView logoView;
    /** 地址控件 */
    private TextView locationView;
    /** 时间控件 */
    private TextView timeView;
    /** 状态控件 */
    private TextView stateView;
    /** 温度控件 */
    private TextView temperatureView;
    /** 根视图 */
    private View rootView;
    /** 洗车 */
    private TextView carWashView;
    /** 穿衣 */
    private TextView dressingView;

    private Handler handler;

    /**
     * Message codes handled in dispatchMessage; the listener sends the first three, and
     * loadWeather sends msgWhatTime.
     */
    private final int msgWhatResult = 1;
    private final int msgWhatError = 2;
    private final int msgWhatRetry = 5;
    private final int msgWhatTime = 6;

    /**
     * Created on the first retry message and reused after that; cancelled in release.
     */
    private Timer timer;

    private Activity activity;

    private NearbyInfoLoader weatherManager;
    /**
     * PreferenceStore key under which the last result's JSON is written and read back.
     */
    private String cacheKey = "weath";
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private ImageLoader smallImageLoader;

    /**
     * Delay in milliseconds before the next retry; it doubles after each scheduled retry, giving
     * 2000, 4000, 8000 and so on for the widget's life.
     */
    private long retryDelay = 2000;

    /**
     * Order matters: initManagers creates the inflater and handler that initViews and loadWeather
     * use.
     */
    public WeatherWidget(Activity activity) {
        this.activity = activity;
        initManagers();
        initViews();
        loadWeather();
    }

    /**
     * Receives loader callbacks on whatever thread the loader uses and forwards them as handler
     * messages; the weather callbacks are ignored, and the fuel callbacks carry the result.
     */
    private NearbyInfoLoader.InfoListener weatherListener = new NearbyInfoLoader.InfoListener() {

        @Override
        public void onFuelLoaded(int state, Object data) {
            Message msg = Message.obtain();
            msg.obj = data;
            msg.what = msgWhatResult;
            handler.sendMessage(msg);
        }

        @Override
        public void onFuelEmpty(int state) {
            Message msg = Message.obtain();
            msg.what = msgWhatError;
            handler.sendMessage(msg);
        }

        @Override
        public void onWeatherLoaded(int state, Object data) {
        }

        @Override
        public void onWeatherEmpty(int state) {
        }

        @Override
        public void onLocationUnavailable(int state) {
            Message msg = Message.obtain();
            // The int state is boxed into an Integer here and unboxed in dispatchMessage.
            msg.obj = state;
            msg.what = msgWhatRetry;
            handler.sendMessage(msg);
        }

    };

    /**
     * Runs for every message the WeatherHandler receives; codes not listed fall through and are
     * ignored.
     */
    private void dispatchMessage(Message msg) {

        if (msg.what == msgWhatResult) {
            Weather data = (Weather) msg.obj;

            // If serializing fails, the error is only logged and the result is still bound below,
            // so the screen updates without the cache.
            try {
                PreferenceStore.putString(activity, cacheKey, data.toJson()
                        .toString());
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            bindWeather(data);
        } else if (msg.what == msgWhatError) {

            DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
            options.message = activity
                    .getString(R.string.server_err_failed_getweather);
            DialogFactory.createMessageDialog(activity, options);

        } else if (msg.what == msgWhatRetry) {
            int state = (Integer) msg.obj;

            if (timer == null) {
                timer = new Timer();
            }

            // Any other state does nothing, so no further request is made for that failure.
            if (state == successCode) {
                 // The TimerTask runs on the timer's background thread, not the handler's, when it
                 // calls requestWeather.
                 timer.schedule(new TimerTask() {

                     @Override
                     public void run() {
                         requestWeather();
                     }
                 }, retryDelay);

                 retryDelay = retryDelay * 2;
            }

        } else if (msg.what == msgWhatTime) {
            updateDate();
        }
    }

    /**
     * Each text field is overwritten only when the new value is non-empty, so a blank field keeps
     * what an earlier bind, such as the cached copy, showed.
     */
    private void bindWeather(Weather weather) {
        if (!TextUtils.isEmpty(weather.getCityName())) {
            locationView.setText(weather.getCityName());
        }

        if (!TextUtils.isEmpty(weather.getConditions())) {
            stateView.setText(weather.getConditions());
        }

        if (!TextUtils.isEmpty(weather.getTemperature())) {
            temperatureView.setText(weather.getTemperature());
        }

        if (!TextUtils.isEmpty(weather.getXcValue())) {
            carWashView.setText(weather.getXcValue());
        }

        if (!TextUtils.isEmpty(weather.getCtValue())) {
            dressingView.setText(weather.getCtValue());
        }

        // The list is empty when no background URL is given; it is still passed to loadImages.
        ArrayList<String> bgUrl = new ArrayList<String>();
        if (!TextUtils.isEmpty(weather.getBackgroundImageUrl())) {
            bgUrl.add(weather.getBackgroundImageUrl());
        }

        // A height of 0 is passed with the target width, so the background is requested at full
        // screen width.
        ImageSize s = new ImageSize(getScreenWidth(), 0);

        imageLoader.setListener(iconListener);
        imageLoader.loadImages(bgUrl, s, null);
        
        ArrayList<String> logoImg = new ArrayList<String>();
        if (!TextUtils.isEmpty(weather.getWeatherImageUrl())) {
            logoImg.add(weather.getWeatherImageUrl());
        }

        // The logo is requested at one eighth of the screen width; a 1080-pixel-wide screen gives
        // 135.
        ImageSize logoScale = new ImageSize(getScreenWidth() / 8, 0);
        smallImageLoader.setListener(imageListener);
        smallImageLoader.loadImages(logoImg, logoScale, null);

        indexLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The listener is registered with the shared loader last, after the handler it posts to
     * exists.
     */
    private void initManagers() {
        inflater = LayoutInflater.from(activity);
        weatherManager = NearbyInfoLoader.getInstance();
        smallImageLoader = new ImageLoader(activity);
        imageLoader = new ImageLoader(activity);
        handler = new WeatherHandler(this);

        weatherManager.addListener(weatherListener);
    }

    private void initViews() {
        // Inflated without a parent; the caller attaches it via getView.
        rootView = inflater.inflate(R.layout.wincrm_item_cmmn_fv_1w00_weather,
                null);
        locationView = (TextView) rootView.findViewById(R.id.locaionname);
        timeView = (TextView) rootView.findViewById(R.id.currentTime);
        stateView = (TextView) rootView.findViewById(R.id.weatherState);
        temperatureView = (TextView) rootView
                .findViewById(R.id.weatherTemperature);
        indexLayout = (LinearLayout) rootView.findViewById(R.id.zhishu);
        logoView = (ImageView) rootView.findViewById(R.id.tianqilog);
        carWashView = (TextView) rootView.findViewById(R.id.carwash);
        dressingView = (TextView) rootView.findViewById(R.id.dressing);
    }

    /**
     * With no network an error dialog is shown instead of a request, but the date text and any
     * cached weather are still shown.
     */
    private void loadWeather() {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
        if (isNetworkAvailable) {
            requestWeather();
        } else {
            DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
            options.message = activity
                    .getString(R.string.server_err_nw_failed_desc);
            DialogFactory.createMessageDialog(activity, options);
        }

        // 发送时间的更新
        this.handler.sendEmptyMessage(msgWhatTime);

        // Cached JSON from an earlier successful result is bound right away, before the new
        // request answers.
        String data = PreferenceStore.getString(activity, cacheKey);

        if (!TextUtils.isEmpty(data)) {
            Weather weather = new Weather(data, activity);
            bindWeather(weather);
        }
    }

    /**
     * Holds the widget only weakly, so queued messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    private static class WeatherHandler extends Handler {

        private final WeakReference<WeatherWidget> ownerRef;

        public WeatherHandler(WeatherWidget owner) {
            ownerRef = new WeakReference<WeatherWidget>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            WeatherWidget widget = ownerRef.get();
            if (widget == null) {
                return;
            }

            widget.dispatchMessage(msg);
        }
    }

    /**
     * Width in pixels of the activity's default display, used to size the image requests.
     */
    private int getScreenWidth() {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels; // 屏幕宽度
    }

    /**
     * 
     * 更新日期
     */

    private void updateDate() {

        // date_name must hold at least three suffixes, which are placed after the year, month and
        // day.
        String[] date = activity.getResources().getStringArray(R.array.date_name);
        Time now = new Time();
        // the date of the clock the weekday's Calendar below reads (setToNow reads the framework's
        // clock, which the Robolectric host keeps at 1970)
        now.set(System.currentTimeMillis());

        // Time.month is zero-based, hence the +1; month 0 is shown as 1.
        String currentTime = now.year + date[0] + (now.month + 1) + date[1] + now.monthDay + date[2];

        String[] weeks = activity.getResources().getStringArray(R.array.week_name2);
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index is 0 to 6 and week_name2
        // needs seven entries; the clamp only guards values below 1.
        int index = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }
        currentTime += " " + weeks[index];
        timeView.setText(currentTime);
    }

    private void requestWeather() {
        weatherManager.loadFuelPrices(activity);
    }

    public View getView() {
        return this.rootView;
    }

    /**
     * Each step checks for null; only retry messages are removed from the handler, and cancelling
     * the timer drops any retry still scheduled.
     */
    public void release() {
        if (imageLoader != null) {
            imageLoader.release();
        }

        if (smallImageLoader != null) {
            smallImageLoader.release();
        }

        if (weatherManager != null) {
            weatherManager.removeListener(weatherListener);
        }

        if (handler != null) {
            handler.removeMessages(msgWhatRetry);
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Sets the loaded background image as the root view's background.
     */
    private ImageLoader.LoadListener iconListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int id) {
        }

        @Override
        public void onImageLoaded(int id, String url, Bitmap bitmap) {

            BitmapDrawable db = new BitmapDrawable(activity.getResources(),
                    bitmap);
            rootView.setBackgroundDrawable(db);
        }

    };

    /**
     * Shows the weather logo and makes its view visible once the bitmap arrives.
     */
    private ImageLoader.LoadListener imageListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int id) {
        }

        @Override
        public void onImageLoaded(int id, String url, Bitmap bitmap) {
            logoView.setImageBitmap(bitmap);
            logoView.setVisibility(View.VISIBLE);
        }

    };
}
