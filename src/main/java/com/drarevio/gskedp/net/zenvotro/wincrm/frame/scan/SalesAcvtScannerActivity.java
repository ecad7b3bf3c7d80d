/*
 * Runs a camera barcode scanner for one promotion that arrives in the launching intent, checks
 * each decoded code against the promotion's category and reports it to the server to earn points.
 * The camera opens only after a dispatcher has received three signals ("light", "resume",
 * "surface"); its ready callback then opens the camera if it is idle. Preview frames are decoded
 * in a background task: a hit goes to onBarcodeResult, and a miss requests the next frame. Result
 * dialogs call resumeScanning, and scanInProgress blocks further results until then. Server errors
 * outside a fixed list are stored locally and queued for later sync.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.view.MoreMenuPopup;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.CrmProtocolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.winscanner.FinishListener;
import net.zenvotro.winscanner.ScanEventDispatcher;
import net.zenvotro.winbase.ScannerConfig;
import net.zenvotro.winscanner.application.scan.CodeValidator;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.ResultPointRecorder;
import net.zenvotro.winscanner.ViewfinderView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the preview surface's SurfaceHolder callback, so surface creation, change
 * and destruction drive when the camera opens and closes.
 */
public final class SalesAcvtScannerActivity extends GskCommBaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = SalesAcvtScannerActivity.class.getSimpleName();

    /**
     * Configured once in initScanner with format hints. It is reset after every decode attempt
     * because decodeWithState keeps its state between calls.
     */
    MultiFormatReader barcodeReader;
    /**
     * Created in initScanner. Several methods use it without a null check, so they may only run
     * after onCreate has fully initialised the scanner.
     */
    CameraManager cameraManager;
    /**
     * Collects the "light", "resume" and "surface" signals. onPause resets it, so all three must
     * arrive again after every resume before the camera reopens.
     */
    private ScanEventDispatcher scanEventDispatcher;
    private ViewfinderView viewfinderView;
    private SurfaceView previewSurface;
    /**
     * Read from the "acvt" entry of the "bundledata" bundle. Its category validates codes; its
     * code, name and tag go into the point request and the local records.
     */
    private ProdDetail promotion;
    private Context appContext;
    /**
     * Overlay shown while a code is being checked, and hidden again when a result dialog is
     * posted.
     */
    private View processAlertView;
    /**
     * Local store of scanned codes. It lets a repeated code be rejected before any request is
     * made, and it keeps successes and network failures.
     */
    private ScanRecordDao scanRecordRepo;

    /**
     * Read in initScanner to decide whether the flash button is shown at all.
     */
    private boolean flashSupported = false;

    /** 标志环境是否伪黑暗 */
    private boolean darkEnvironment = false;

    /** 标志是否进入了解码阶段 */
    private volatile boolean scanInProgress = false;

    /**
     * Filled in initScanner from the helper's type names. When it is empty, any decoded format is
     * accepted.
     */
    Set<BarcodeFormat> barcodeFormats = EnumSet.noneOf(BarcodeFormat.class);

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // // 广播
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver autoFocusReceiver = new BroadcastReceiver() {
        // Registered in initScanner for the local action "auto focus failed" and unregistered in
        // onDestroy. It only shows a toast, and scanning carries on.
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastHelper.showMessage(appContext, R.string.winscanner_camera_autofocus_failed);
        }
    };

    private TextView flashButton;

    private MoreMenuPopup moreMenu;

    /**
     * Flash is passed to openDriver when the camera opens, so switching it means fully releasing
     * and reopening the camera with the opposite flag. The button is disabled while this happens.
     */
    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flashButton.setEnabled(false);
            // A null cameraManager does not count as unsupported and falls through to the toggle.
            if (null != cameraManager && !cameraManager.isFlashSupported()) {
                ToastHelper.showMessage(SalesAcvtScannerActivity.this, R.string.winscanner_flash_mode_not_support);
            } else {
                // 切换闪光灯状态
                boolean open = !isFlashOn();
                restartCamera(open);

                flashButton.setEnabled(true);
            }
        }
    };

    /**
     * True from resumeScanning until stopScanning. The scan-line animation repeats only while this
     * flag and resumed are both true.
     */
    private boolean scanning = false;

    private boolean resumed = false;

    // 光传感器

    private LightSensorListener lightSensorListener = new LightSensorListener();

    /**
     * Posted 400 ms after the sensor is registered, so "light" is still signalled when the sensor
     * never reports or the listener returns early. The weak reference stops a pending post from
     * keeping a finished activity alive.
     */
    static class LightCheckTask implements Runnable {
        private WeakReference<SalesAcvtScannerActivity> activityRef;

        public LightCheckTask(SalesAcvtScannerActivity activity) {
            activityRef = new WeakReference<SalesAcvtScannerActivity>(activity);
        }

        @Override
        public void run() {
            SalesAcvtScannerActivity activity = activityRef.get();
            if (activity != null) {
                activity.scanEventDispatcher.signal("light");
            }
        }
    }

    /**
     * 光传感器监听，只处理收到的第一个事件
     */
    private class LightSensorListener implements SensorEventListener {
        /**
         * Set by the first event. registerLightSensor resets it, so each resume reads exactly one
         * lux value.
         */
        private boolean handled = false;

        public void reset() {
            handled = false;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            /* 监听器已经收到过事件，丢弃后续的事件 */
            if (handled) {
                unregisterLightSensor();
                return;
            }
            handled = true;

            unregisterLightSensor();

            /* 已打开手电时，不再关心亮度 */
            if (isFlashOn()) {
                // Returns without signalling "light" and leaves darkEnvironment unchanged. The
                // delayed LightCheckTask then supplies the signal.
                return;
            }

            // Only the first reading is used. For example, 10 lux sets darkEnvironment to true,
            // while 0.5 or 20 lux sets it to false, because both bounds are exclusive.
            float lux = sensorEvent.values[0];
            // 光照度在1到20勒克斯之间时视为黑暗环境
            darkEnvironment = (lux < 20 && lux > 1.0);
            // darkEnvironment becomes the flash flag when the dispatcher's ready callback calls
            // reopenCameraIfIdle.
            scanEventDispatcher.signal("light");
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // 无需处理
        }
    }

    /**
     * Written by the surface callbacks. If the surface survived a pause, no new surfaceChanged
     * arrives, so onResume uses this flag to send "surface" itself.
     */
    private volatile boolean surfaceReady = false;

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // // 公共操作
    // ////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * @Description 重启摄像头。
     */
    public void restartCamera(boolean flash) {
        // openCamera does nothing while the camera is open, so the camera must be released first
        // for the new flash flag to take effect. Any failure shows the camera error dialog.
        releaseCamera();
        try {
            openCamera(flash);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            showCameraErrorDialog();
        }
    }

    /**
     * @Description 立即进入扫描界面
     */
    public void resumeScanning() {
        // Clearing scanInProgress lets onBarcodeResult accept the next code. If the camera is
        // closed, no frame is requested here; openCamera calls this method again once the driver
        // is open.
        Logger.timeTraceInMain("", "resumeScanning");
        scanning = true;
        scanInProgress = false;
        startScanLineAnimation();
        if (cameraManager != null && cameraManager.isOpen()) {
            cameraManager.requestPreviewFrame();
        }
    }

    /**
     * @return 判断当前闪光灯是否打开
     */
    public boolean isFlashOn() {
        return cameraManager != null && cameraManager.isFlashOn();
    }

    /**
     * @Description 释放camera
     */
    public void releaseCamera() {
        // Detaches the decode callback before closing. openCamera attaches it again on the next
        // open.
        cameraManager.setPreviewCallback((CameraManager.CameraPreviewCallback) null);
        cameraManager.closeDriver();
    }

    /**
     * @Description camera未打开时重新打开
     */
    public void reopenCameraIfIdle() {
        // Called from the dispatcher's onReady once all three signals have arrived. It uses
        // darkEnvironment as the flash flag, so a dark reading opens the camera with the light on.
        if (!cameraManager.isOpen()) {
            try {
                openCamera(darkEnvironment);
            } catch (Exception e) {
                Logger.timeTraceError(e);
                showCameraErrorDialog();
            }
        }
    }

    /**
     * Clears the last result image so a new camera session starts with an empty viewfinder.
     */
    public void stopViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    private CameraManager.CameraPreviewCallback previewCallback = new CameraManager.CameraPreviewCallback() {
        // Kept across frames and flipped on each frame when alternation applies. Frame 1 uses the
        // hybrid binarizer, frame 2 the global histogram one, frame 3 the hybrid one again, and so
        // on.
        boolean alternateBinarizer = true;

        @Override
        public void onPreviewFrame(final int width, final int height, final byte[] preview) {
            // Decoding runs in doInBackground; onPostExecute then either hands the result on or
            // asks for another frame.
            ThreadUtils.runAsync(new ThreadUtils.TaskCallback() {
                // These fields carry the decoded text and thumbnail from doInBackground to
                // onPostExecute.
                public String decodedText;
                public byte[] previewJpeg;
                private boolean imageReady = false;

                @Override
                public void onPostExecute() {
                    // On a hit, no new frame is requested. Scanning stays paused until a dialog
                    // button or onActivityResult calls resumeScanning.
                    if (imageReady) {
                        onBarcodeResult(decodedText, previewJpeg);
                    } else {
                        if (cameraManager != null && cameraManager.isOpen()) {
                            cameraManager.requestPreviewFrame();
                        }
                    }
                }

                @Override
                public void doInBackground() {
                    Logger.timeTraceInMain();
                    // If no source can be built, result stays null and a new frame is requested.
                    final PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(preview, width, height);
                    Result result = null;
                    if (null != source) {
                        Logger.timeTraceInMain();

                        // 根据条码格式，判断是否需要使用多种分析器
                        boolean needMultipleBinarizers = false;
                        // Alternation is used as soon as any configured format is in
                        // ScannerConfig.ALTERNATE_BINARIZER_FORMATS. Otherwise only the hybrid
                        // binarizer is used.
                        for (BarcodeFormat format : ScannerConfig.ALTERNATE_BINARIZER_FORMATS) {
                            if (barcodeFormats.contains(format)) {
                                Logger.timeTraceInMain();
                                needMultipleBinarizers = true;
                                break;
                            }
                        }

                        Logger.timeTraceInMain();

                        // 需要多种分析器时，交替使用两种分析器
                        BinaryBitmap image;
                        if (needMultipleBinarizers) {
                            image = alternateBinarizer ? new BinaryBitmap(new HybridBinarizer(source))
                                    : new BinaryBitmap(new GlobalHistogramBinarizer(source));
                            alternateBinarizer = !alternateBinarizer;
                        } else {
                            image = new BinaryBitmap(new HybridBinarizer(source));
                        }

                        Logger.timeTraceInMain();
                        try {
                            // A ReaderException only means nothing was found in this frame. The
                            // finally block resets the reader whether or not a code was decoded.
                            result = barcodeReader.decodeWithState(image);
                        } catch (ReaderException e) {
                            Logger.timeTraceError(e);
                        } finally {
                            barcodeReader.reset();
                        }
                    }

                    // hasBarcodeFormats starts true only when no formats are configured. Otherwise
                    // the loop below must find the result's format in the set before the hit is
                    // accepted.
                    Logger.timeTraceInMain();

                    //不限制条码格式
                    boolean hasBarcodeFormats = barcodeFormats.size() == 0;

                    Logger.timeTraceInMain();

                    imageReady = false;
                    // 有条码结果并且格式符合时，则为解析成功，否则失败
                    if (result != null) {
                        Logger.timeTraceInMain();
                        BarcodeFormat resultFormat = result.getBarcodeFormat();
                        for (BarcodeFormat barcodeFormat : barcodeFormats) {
                            if (barcodeFormat.equals(resultFormat)) {
                                Logger.timeTraceInMain();
                                hasBarcodeFormats = true;
                            }
                        }

                        if (hasBarcodeFormats) {
                            Logger.timeTraceInMain();
                            // 获取结果
                            decodedText = result.getText();

                            // 生成预览缩略图
                            int[] pixels = source.renderThumbnail();
                            // The luminance source's thumbnail is turned into an ARGB bitmap and
                            // compressed as JPEG at quality 50. It is passed along with the
                            // decoded text.
                            int thumbnailWidth = source.getThumbnailWidth();
                            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth,
                                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            previewJpeg = baos.toByteArray();

                            imageReady = true;
                            Logger.timeTraceInMain();
                        }
                    }
                }

            });

        }
    };

    /**
     * 处理扫描结果：校验条码后上报积分
     */
    void onBarcodeResult(final String result, byte[] previewJpeg) {

        Logger.timeTraceInMain("Scan Result: " + result);

        // Ignores every result after the first until resumeScanning or openCamera clears the flag,
        // so only one code is checked at a time.
        if (scanInProgress) {
            return;
        }
        scanInProgress = true;
        // Stops the scan-line animation while the code is checked.
        stopScanning();

        showProgress(R.string.scan_sucess_checking);

        processAlertView.setVisibility(View.VISIBLE);

        // CodeValidator compares the code with the promotion's category. On a mismatch, the
        // overlay is hidden and a one-button dialog is shown whose confirm resumes scanning.
        if (!isValidCode(promotion.getCategory(), result)) {
            hideProgress();
            processAlertView.setVisibility(View.GONE);
            showMessageById(R.string.scan_fail_msg, true);
            return;
        }

        // 检查数据库中该条码是否已扫描过
        if (scanRecordRepo.existsByCode(result)) {
            // A code already in the local record is reported as already scanned without contacting
            // the server.
            showMessageById(R.string.scan_sucess_already_exist, true);
            return;
        }
        // The user id and display name default to empty strings. If reading the current user
        // throws, the error is logged and the request is still sent. An empty nickname falls back
        // to the user name.
        String id = "";
        String name = "";
        try {
            id = UserManager.getInstance(appContext).getCurrentUser().getUserId();
            name = UserManager.getInstance(appContext).getCurrentUser().getNickName();
            if(TextUtils.isEmpty(name)){
                name = UserManager.getInstance(appContext).getCurrentUser().getUserName();
            }
        } catch (Exception e1) {
            Logger.timeTraceError(e1);
        }

        // Combines the scanned code with the promotion's name, code and tag and the current user's
        // id and name. The same object is queued for sync if the request fails.
        final M429UserPoint value = new M429UserPoint("1", result, promotion.getName(), id, name, promotion.getCode(),  promotion.getTag());
        CrmProtocolManager.getInstance(appContext).queryUserPoint(value, new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int code, ResponseParser parser, String taskId) {
                // With error 0, the status and "standard" bonus are taken from the last element of
                // the "items" array. For example, a last item of {status:0, standard:"5"} shows
                // the success dialog formatted with "5". If parsing fails, status stays -100 and
                // the two-button failure message is shown.
                if(parser.error == 0) {
                    int status = -100;
                    String bonus = getString(R.string.default_null_content);
                    try {
                        JSONObject jsObj = new JSONObject(parser.content);
                        JSONArray array = jsObj.getJSONArray("items");
                        status = array.getJSONObject(array.length()-1).optInt("status");
                        bonus = array.getJSONObject(array.length()-1).optString("standard");
                    } catch (Exception e) {
                        Logger.timeTraceError(e);
                    }

                    if(status ==0){
                        showResultDialog(String.format(getString(R.string.scan_success_with_spec), bonus), false);
                    } else if (status == 3) {
                        showMessageById(R.string.scan_sucess_already_exist, true);
                    } else if (status == 5) {
                        showMessageById(R.string.scan_fail_msg, true);
                    }else{
                        showMessageById(R.string.scan_bad_fail_msg, false);
                    }
                    // Only statuses 0 and 3 are saved locally, so those codes are rejected on
                    // later scans before any request is made.
                    if(status ==0 || status==3) {
                        scanRecordRepo.saveRecord(promotion.getCode(), promotion.getCategory(), result, String.valueOf(status));
                    }
                } else {
                    // The listed error codes show a failure dialog and save nothing. Any other
                    // non-zero error is treated as a network error: the code is saved with status
                    // -1 and the request is queued with UserPointSync for a later retry.
                    if(parser.error == 42902 || parser.error == 42903 ||
                            parser.error == 42904 || parser.error == 42905 ||
                            parser.error == 42906) {
                        showMessageById(R.string.scan_bad_fail_msg, false);
                    } else {
                        showMessageById(R.string.scan_net_error, false);
                        scanRecordRepo.saveRecord(promotion.getCode(), promotion.getCategory(), result, String.valueOf(-1));
                        UserPointSync.addPoint(value);
                    }

                }
            }
        });
    }

    /**
     * Looks up the string resource and shows it through showResultDialog.
     */
    private void showMessageById(int resId, boolean isOneButton) {
        showResultDialog(getString(resId), isOneButton);
    }

    /**
     * Posts to the main handler so it can be called from the protocol listener as well as from the
     * main thread. An empty message only hides the progress and overlay; no dialog appears and
     * scanning is not resumed.
     */
    private void showResultDialog(final String message, final boolean isOneButton) {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                processAlertView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(message)) {
                    // The one-button dialog cannot be cancelled, and its confirm resumes scanning.
                    if(isOneButton) {
                        DialogFactory.OneButtonOptions options4OneButtonDialog = new DialogFactory.OneButtonOptions();
                        options4OneButtonDialog.title = getString(R.string.gsk_tishi);
                        options4OneButtonDialog.style = DialogFactory.OneButtonStyle.SCROLLABLE_MSG;
                        options4OneButtonDialog.message = message;
                        options4OneButtonDialog.cancelable = false;
                        options4OneButtonDialog.onConfirm = new Runnable() {
                            @Override
                            public void run() {
                                resumeScanning();
                            }
                        };
                        DialogFactory.createOneButtonDialog(SalesAcvtScannerActivity.this.hostActivity, options4OneButtonDialog);
                    } else {
                        // The two-button dialog has "continue" (positive), which resumes scanning,
                        // and "see" (negative), which opens the record details for this promotion
                        // with request code 2013. onActivityResult then resumes scanning only when
                        // the details screen returns RESULT_OK.
                        DialogFactory.MessageOptions options4MessageDialog = new DialogFactory.MessageOptions();
                        options4MessageDialog.title = getString(R.string.alert_title);
                        options4MessageDialog.message = message;
                        options4MessageDialog.positiveText = getString(R.string.scan_sucess_contine);
                        options4MessageDialog.negativeText = getString(R.string.scan_sucess_see);
                        options4MessageDialog.cancelable = false;
                        options4MessageDialog.onPositive = new Runnable() {
                            @Override
                            public void run() {
                                resumeScanning();
                            }
                        };
                        options4MessageDialog.onNegative = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SalesAcvtScannerActivity.this.hostActivity, FC_ScanRecordDetailsActivity.class);
                                intent.putExtra("key", promotion.getCode());
                                intent.putExtra("value", promotion.getName());
                                NaviEngine.doJumpForwardWithResult(SalesAcvtScannerActivity.this.hostActivity, intent, 2013);
                            }
                        };
                        DialogFactory.createMessageDialog(appContext, options4MessageDialog);
                    }
                }
            }
        });
    }

    /**
     * @Description 验证扫描的条码所对应的商品编号是否正确
     */
    private boolean isValidCode(String expect, String actual) {
        // checkCode must return 0 for the code to be valid. Any other return value counts as a
        // failure.
        boolean isSuccess = false;
        switch (CodeValidator.checkCode(expect, actual)) {
            case 0:
                isSuccess = true;
                break;
            default:
                break;
        }
        return isSuccess;
    }

    private void openCamera(boolean flash) throws IOException {
        // Clearing scanInProgress here means a freshly opened camera always accepts a result. When
        // the camera is already open, nothing else happens.
        scanInProgress = false;
        if (!cameraManager.isOpen()) {
            // The order matters: attach the decode callback, clear the viewfinder, open the driver
            // on the preview surface with the flash flag, refresh the flash button from the real
            // flash state, then call resumeScanning to request the first frame.
            cameraManager.setPreviewCallback(previewCallback);
            stopViewfinder();
            cameraManager.openDriver(flash, previewSurface);
            updateFlashButton();
            resumeScanning();

            Logger.timeTraceInMain("", "open camera");
        }
    }

    /**
     * moreMenu is created after this runs in onCreate. The listener only reads it when the button
     * is clicked.
     */
    private void initTitleBar() {

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.winscanner_scan));
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBackground(R.drawable.bg_scan_title_moreimg);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenu.showAsDropDown(v);
            }
        });

    }


    /**
     * Each label falls back to default_null_content when its promotion field is empty. Only the
     * store label adds a full-width colon after its prefix.
     */
    private void initInfoLabels() {
        TextView salers = (TextView) findViewById(R.id.scan_acvt_salers_name);
        salers.setText(getString(R.string.salers_name) + (TextUtils.isEmpty(promotion.getExtra()) ? getString(R.string.default_null_content)
                : promotion.getExtra()));

        TextView store = (TextView) findViewById(R.id.scan_acvt_store_name);
        store.setText(getString(R.string.store_name) + "：" + (TextUtils.isEmpty(promotion.getNote()) ? getString(R.string.default_null_content)
                : promotion.getNote()));

        TextView name = (TextView) findViewById(R.id.scan_acvt_content_des);
        name.setText(getString(R.string.acvt_name_des) + (TextUtils.isEmpty(promotion.getName()) ? getString(R.string.default_null_content)
                : promotion.getName()));

    }

    /**
     * Builds the format set, views, dispatcher, reader and camera manager, then registers the
     * surface callback and the auto-focus receiver. It must run before anything that touches
     * cameraManager or scanEventDispatcher.
     */
    private void initScanner() {
        List<String> types = new ArrayList<String>();
        types.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
        types.addAll(WinScannerHelper.QR_CODE_TYPES);
        // 跳过无法识别的条码类型
        for (String type : types) {
            try {
                // Type names that are not BarcodeFormat constants throw IllegalArgumentException
                // and are logged and skipped.
                barcodeFormats.add(BarcodeFormat.valueOf(type));
            } catch (IllegalArgumentException e) {
                Logger.timeTraceError(e);
            }
        }

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        previewSurface = (SurfaceView) findViewById(R.id.preview_view);
        flashButton = (TextView) findViewById(R.id.lightBtn);
        flashButton.setOnClickListener(flashClickListener);
        flashButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);

        scanEventDispatcher = new ScanEventDispatcher();
        // The dispatcher's onReady callback is what opens the camera on first start and after
        // every resume.
        scanEventDispatcher.expect("light", "resume", "surface");

        scanEventDispatcher.setListener(new ScanEventDispatcher.ScanListener() {
            @Override
            public void onReady(ScanEventDispatcher dispatcher) {
                reopenCameraIfIdle();
            }
        });

        barcodeReader = new MultiFormatReader();
        final ResultPointRecorder recorder = new ResultPointRecorder(viewfinderView);
        Map hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List barcodeFormatList = new ArrayList();
        // The POSSIBLE_FORMATS hint is built from the format set. It is an empty list when no
        // formats were recognised.
        if(barcodeFormats.size() > 0) {
            barcodeFormatList.addAll(barcodeFormats);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormatList);
        // Result points are passed to a ResultPointRecorder built on the viewfinder view.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, recorder);
        barcodeReader.setHints(hints);
        cameraManager = new CameraManager(SalesAcvtScannerActivity.this);
        viewfinderView.setCameraManager(cameraManager);
        updateFlashButton();

        SurfaceHolder surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 注册广播：自动对焦失败
        LocalBroadcastManager.getInstance(this).registerReceiver(autoFocusReceiver, new IntentFilter("auto focus failed"));

    }

    /**
     * If the camera has been set up before, it is restarted with darkEnvironment as the flash flag
     * so it uses the changed surface. Otherwise this is the first surface, and it only sends the
     * "surface" signal to the dispatcher.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        if (cameraManager.isInitialized()) {
            restartCamera(darkEnvironment);
        } else {
            scanEventDispatcher.signal("surface");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    /**
     * The preview cannot outlive its surface, so the camera is released here, and the flag stops
     * onResume from sending "surface" too early.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void stopScanning() {
        Logger.timeTraceInMain("", "stopScanning");
        scanning = false;
        clearScanLine();
    }

    /**
     * The label and icon show the action the button will perform: "关闭灯光" with the off icon while
     * the flash is on, "打开灯光" with the on icon otherwise. It runs after every open so it matches
     * the real flash state.
     */
    private void updateFlashButton() {
        if (isFlashOn()) {
            flashButton.setText("关闭灯光");
            Drawable drawable = getResources().getDrawable(R.drawable.winscanner_flash_icon_off);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            flashButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            flashButton.setText("打开灯光");
            Drawable drawable = getResources().getDrawable(R.drawable.winscanner_flash_icon_on);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            flashButton.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * @Description 注册光传感器，如果不支持则直接标记光线条件已满足
     */
    private void registerLightSensor() {
        // Without a light sensor, "light" is signalled at once and darkEnvironment keeps its
        // previous value.
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            lightSensorListener.reset();
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

            LightCheckTask checkTask = new LightCheckTask(this);
            // Fallback signal in case the sensor does not report within 400 ms.
            ThreadUtils.getMainHandler().postDelayed(checkTask, 400L);
        } else {
            System.out.println("没有光传感器");
            scanEventDispatcher.signal("light");
        }
    }

    private void clearScanLine() {
        findViewById(R.id.winscan_line).clearAnimation();
    }

    /**
     * The animation starts itself again from onAnimationEnd while resumed and scanning are both
     * true. clearScanLine cancels it.
     */
    private void startScanLineAnimation() {
        final View line = findViewById(R.id.winscan_line);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winscanner_line_move);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (resumed && scanning) {
                    line.startAnimation(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        line.startAnimation(animation);
    }

    /**
     * @Description 去掉光传感器监听。注册光传感器与去掉监听应该成对
     */
    private void unregisterLightSensor() {
        // Called from onPause and from the sensor listener after its first event.
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(lightSensorListener);
    }

    /**
     * Both the OK button and cancelling the dialog use a FinishListener built on this activity.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.winscanner_app_name));
        alert.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
        alert.setPositiveButton(R.string.winscanner_camera_result_ok, new FinishListener(this));
        alert.setOnCancelListener(new FinishListener(this));
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a return from the record details with RESULT_OK resumes scanning.
        if (requestCode == 2013 && resultCode == RESULT_OK) {
            resumeScanning();
        }
    }

    /**
     * Without a promotion, the activity navigates back and returns before any view, scanner or
     * repository is set up.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.acvt_sales_promotion_winscanner_capture);
        // appContext is the activity itself, so dialogs created with it are tied to this window.
        appContext = this;
        Bundle bundle = this.getIntent().getBundleExtra("bundledata");
        if(bundle != null) {
            promotion = (ProdDetail) bundle.get("acvt");
        }

        if(promotion == null) {
            NaviEngine.doJumpBack(this);
            return;
        }

        initTitleBar();
        initInfoLabels();
        initScanner();
        moreMenu = new MoreMenuPopup(this, promotion);
        processAlertView = findViewById(R.id.scan_process_alert);
        // The scan-record repository and the overlay view are set only after initScanner, but they
        // are first used when a decoded code reaches onBarcodeResult.
        scanRecordRepo = ScanRecordDao.getInstance(hostActivity);

        this.setPageDescription(getString(R.string.ScanPromotionClick));
        setPageInfo("FC_SalesActivitiesScan", null, null);
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initScanner.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(autoFocusReceiver);
    }

    /**
     * Clearing resumed stops the scan line from repeating. Resetting the dispatcher forces all
     * three signals to arrive again after the next resume. The camera and sensor are released
     * before super.onPause.
     */
    @Override
    public void onPause() {
        resumed = false;
        scanEventDispatcher.reset();
        releaseCamera();
        unregisterLightSensor();

        super.onPause();

    }

    /**
     * resumed is set before super.onResume. The light sensor then supplies "light" either from its
     * first event or from the delayed task, and this method sends "resume".
     */
    @Override
    protected void onResume() {
        resumed = true;

        super.onResume();

        registerLightSensor();

        scanEventDispatcher.signal("resume");

        // A surface that survived the pause gets no new surfaceChanged, so "surface" is sent here.
        // Otherwise surfaceChanged sends it when the new surface is ready.
        if (surfaceReady) {
            scanEventDispatcher.signal("surface");
        }
    }
}
