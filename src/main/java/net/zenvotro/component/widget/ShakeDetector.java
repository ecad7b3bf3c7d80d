/*
 * Detects shakes from the accelerometer. Readings closer than 100ms apart are dropped, and the
 * change since the last kept reading is turned into a speed. The constructor registers at once;
 * unregister must be called to stop updates.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇晃检测经的功能
 */

public class ShakeDetector implements SensorEventListener {

    private static final int MIN_TIME_FRAME = 100; // 最小的间隔时间
    private long lastTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private SensorManager sensorManager;
    private Sensor accelerometer; // 感应器
    private OnShakeListener listener;
    private Context context;

    public ShakeDetector(Context context) {
        this.context = context;
        register();
    }

    /**
     * 注册
     */
    public void register() {
        // When there is no sensor service or no accelerometer, nothing is registered and
        // onSensorChanged is never called.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        long currentTime = System.currentTimeMillis();
        // lastTime starts at 0, so the first reading passes, and its huge interval makes its speed
        // almost zero.
        long timeInterval = currentTime - lastTime;
        if (timeInterval < MIN_TIME_FRAME) {
            return;
        }
        lastTime = currentTime;
        float x = sensorEvent.values[SensorManager.DATA_X];
        float y = sensorEvent.values[SensorManager.DATA_Y];
        float z = sensorEvent.values[SensorManager.DATA_Z];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // The length of the change vector is divided by the milliseconds and multiplied by 10000.
        // For example, a change of 15 over 100ms gives 15 / 100 * 10000 = 1500, which reaches the
        // limit.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
        if (speed >= 1500) {
            listener.onShake();
        }
    }

    /**
     * 用来回调摇晃事件
     */
    public interface OnShakeListener {
        public void onShake();
    }

}
