/*
 * Runs the connect-box flow behind a single progress dialog. connectBox shows the dialog, then
 * either starts DownloadBoxService when CycleConfig.isWifiAllowed() is true or sends a config
 * request with code 302. The 302 response yields category types, and each type is sent as a
 * download request with code 398. A successful 398 response is broadcast locally under the "model"
 * extra for the download service action. Both requests use one request id, registered with
 * RequestCallback in the constructor, which tells responses apart by their channel code.
 */
package net.zenvotro.wincrm.frame.downloadui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadBoxService;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionConfig;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

public class DownloadManagerHelper {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static DownloadManagerHelper instance;

    private ProgressDialog progressDialog;

    private Context context;

    private RequestManager requestManager;

    private int requestType;

    private ChannelConfig requestHelper;

    /**
     * Registers the callback under a freshly generated request id before any request is sent.
     * Responses to every request this helper sends then reach RequestCallback.
     */
    private DownloadManagerHelper() {
        context = AppContext.getContext();
        requestManager = RequestManager.getInstance(context);
        requestType = RequestManager.generateRequestId();
        requestManager.registerListener(requestType, new RequestCallback());
        requestHelper = ChannelConfig.getInstance(context);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(AppContext.getContext());
            // The dialog is built on the application context rather than an activity, so it is
            // given a system alert window type. Touching outside the dialog cancels it.
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setTitle(R.string.download_refresh_label);
            progressDialog.setMessage(context.getString(R.string.download_refresh_msg));
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one helper.
     */
    public static synchronized DownloadManagerHelper getInstance() {
        if (instance == null) {
            instance = new DownloadManagerHelper();
        }
        return instance;
    }


    /**
     * isShowing is checked on the caller's thread, while show is posted to the main thread.
     * Exceptions from show are printed and dropped.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            UtilsThread.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from runnables posted on the main handler. Any exception from dismiss is ignored.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void connectBox() {
        showProgress();

        // Appends a timestamped line with the Wi-Fi setting to log.txt under the app root
        // directory before branching.
        FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) +
                ":WinBaseAppConfig.isConnectBoxByMac()@==" + CycleConfig.isWifiAllowed() + "\r\n",
                StoragePaths.appRootDir, "log.txt", true);

        if (CycleConfig.isWifiAllowed()) {
            // Sets the box flag and starts the service. The dialog closes 1500 ms later whatever
            // the service does.
            BoxActions.enabled = true;
            Intent intent = new Intent(context, DownloadBoxService.class);
            context.startService(intent);
            UtilsThread.getMainHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissProgress();
                }
            }, 1500);
        } else {
            // Otherwise the action config is fetched first, and its response under code 302 drives
            // the download requests.
            String url = ActionUrlBuilder.buildConfigParams(null);
            requestManager.sendRequest(requestType, 302,
                    requestHelper.getChannelCode(), url, false);
        }
    }

    private class RequestCallback implements ChannelListener {

        @Override
        public void onResponse(int channelCode, int channelType,
                final ResponseParser response, String errorExt) {
            // Failed or empty responses return here without scheduling a dismissal.
            if (response == null || errorExt != null) {
                return;
            }

            switch (channelCode) {
                case 302:
                    // Stays true unless some model yields category types. When types are found,
                    // dismissal is left to the 398 responses.
                    boolean isEmpty = true;
                    if (response.error == 0) {
                        ActionConfig config = new ActionConfig();
                        config.parse(response.content);
                        if (config.getItems.size() > 0) {
                            String category = null;
                            // Only the models listed under key 398 are read. Their extras JSON is
                            // expected to hold a "category" string, and parse errors are logged.
                            List<ActionModel> models = config.getItems.get(398);
                            if (models != null && models.size() > 0) {
                                for (ActionModel model : models) {
                                    if (model != null) {
                                        try {
                                            JSONObject data = new JSONObject(model.extrasJson);
                                            category = data.getString("category");
                                        } catch (Exception err) {
                                            Logger.timeTraceError(err);
                                        }

                                        if (category != null) {
                                            // The pattern escapes the pipe because it is a regex
                                            // metacharacter. For example, "a|b" gives two types
                                            // and so two requests.
                                            String[] types = category.split("\\|");
                                            if (types != null && types.length > 0) {
                                                // Every request carries the download version stored
                                                // in the preferences.
                                                String version = String.valueOf(DownloadPrefs.getVersion(context));
                                                String url = null;
                                                isEmpty = false;
                                                for (String type : types) {
                                                    url = ActionUrlBuilder.buildDownloadParams(type, version, null, null);
                                                    requestManager.sendRequest(
                                                            requestType,
                                                            398,
                                                            requestHelper.getChannelCode(), url, false);
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When no request was sent, the dialog is closed 500 ms later.
                    if (isEmpty) {
                        UtilsThread.getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        }, 500);
                    }
                    break;
                case 398:
                    // Code -1 shows a toast from a string resource looked up by name, if that
                    // resource exists. Other non-zero codes show the mapped error message when it
                    // is not empty. Neither error branch dismisses the dialog.
                    if (response.error == -1) {
                        int id = ResourceIds.getStringId("load_acvt_no_nw");
                        if (id != 0) {
                            ToastHelper.showMessage(context, id);
                        }
                    } else if (response.error != 0) {
                        String message = ErrorCodes.getErrorMessage(response.error);
                        if (!TextUtils.isEmpty(message)) {
                            ToastHelper.showMessage(context, message);
                        }
                    } else {
                        if (response.error == 0) {
                            Intent intent = new Intent();
                            intent.setAction(DownloadActions.getDownloadServiceAction());
                            // The raw response content is passed on under "model" to receivers
                            // registered for the download service action with the local broadcast
                            // manager.
                            intent.putExtra("model", response.content);
                            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                        }

                        // Only a successful download response schedules the dialog's dismissal,
                        // 500 ms later.
                        UtilsThread.getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        }, 500);
                    }

                    break;
                default:
                    break;
            }
        }

    }
}
