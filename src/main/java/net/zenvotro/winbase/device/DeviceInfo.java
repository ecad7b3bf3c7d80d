package net.zenvotro.winbase.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    private TelephonyManager telephony;

    private String totalMemory;

    private String totalStorage;

    Context context;

    private static final String deviceIdKey = TAG + "_Device_ID";

    public DeviceInfo(Context context) {
        this.context = context;
        telephony = (TelephonyManager) (context
                .getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * 获得设备标识。
     * @param ctx
     * @return
     */
    public static String getDeviceId(Context ctx){
        String id = Preferences.getString(ctx, deviceIdKey);
        if(TextUtils.isEmpty(id)){
            try {
                TelephonyManager tm = (TelephonyManager) (ctx.getSystemService(Context.TELEPHONY_SERVICE));
                id = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(id)){
                id = UUID.randomUUID().toString();
            }
            //持久化,只需读取一次
            Preferences.putString(ctx, deviceIdKey, id);
        }
        return id;
    }

    /**
     * 获取设备型号
     *
     * @return
     */
    public static String getModel(){
        return android.os.Build.MODEL;
    }

    /**
     * 获取手机CPU信息
     *
     * @return
     */
    public static String getCpuModel() {
        StringBuilder sb = new StringBuilder();
        String cpuinfo = readCpuInfo();
        if (cpuinfo.contains("")) {
            sb.append("");
        } else if (cpuinfo.contains("")) {
            sb.append("");
        } else if (cpuinfo.contains("")) {
            sb.append("");
        } else if (cpuinfo.contains("Intel")) {
            sb.append("");
        } else {
            sb.append("unknown");
        }

        return sb.toString();
    }

    private static String readCpuInfo() {
        String result = "";
        try {
            if(Build.CPU_ABI.equalsIgnoreCase("")){
                return "";
            }
            byte[] abyte = new byte[1024];
            RandomAccessFile cpuInfo = new RandomAccessFile("/proc/cpuinfo", "");
            cpuInfo.read(abyte);
            result = new String(abyte);
            int ix = result.indexOf(0);
            if (ix != -1) {
                return result.substring(0, ix);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 获取屏幕宽度
     *
     * @return
     */
    public String getScreenWidth() {
        WindowManager window = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int xPixels = window.getDefaultDisplay().getWidth();
        return String.valueOf(xPixels);
    }

    /**
     * 获取屏幕高度
     *
     * @return
     */
    public String getScreenHeight() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int yPixels = wm.getDefaultDisplay().getHeight();
        return String.valueOf(yPixels);
    }

    /**
     * 获取内存总容量
     *
     * @return
     */
    public String getTotalMemory() {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(
                    "/proc/meminfo"), 8192);
            String s = bufferedReader.readLine();
            if (s != null) {
                Pattern pattern = Pattern.compile("");

                Matcher matcher = pattern.matcher(s);

                while (matcher.find()) {
                    totalMemory = matcher.group();
                }
            }

        } catch (IOException e) {
            Logger.timeTraceError(e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Logger.debug(TAG, e.getMessage());
            }
        }
        BigDecimal mDecimall = new BigDecimal("1024");
        BigDecimal mDecimalll = new BigDecimal("10");
        BigDecimal mm = new BigDecimal(totalMemory).divide(mDecimall);
        BigDecimal n = mm.multiply(mDecimalll);
        double memory = Math.ceil(Double.valueOf(n.toString())) / 10.0;
        return memory + "";
    }

    /**
     * 获取可用内存
     *
     * @return
     */
    public long getAvailableMemory() {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);

        return info.availMem;
    }


    /**
     * 获取内置存储总容量
     *
     * @return
     */
    public String getTotalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        totalStorage = String.valueOf(blockSize * totalBlocks);
        BigDecimal mDecimall = new BigDecimal("1024");
        BigDecimal m = new BigDecimal(totalStorage).divide(mDecimall)
                .divide(mDecimall).divide(mDecimall);
        double adoptedDouble = Math.ceil(Double.valueOf(m.toString()) * 100) / 100.0;
        return adoptedDouble + "";
    }

    /**
     * 获取内置存储可用容量
     *
     * @return
     */
    public long getAvailableStorage() {
        String path;
        path = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return blockSize * availableBlocks;
    }

    public String readDeviceId() {
        String id = Preferences.getString(context, deviceIdKey);

        if(TextUtils.isEmpty(id)){
            try {
                id = telephony.getDeviceId();
            } catch (Exception e) {
            e.printStackTrace();
        }

            if(TextUtils.isEmpty(id)){
                id = UUID.randomUUID().toString();
            }
            //持久化,只需读取一次
        Preferences.putString(context, deviceIdKey, id);
    }
        return id;
    }
}
