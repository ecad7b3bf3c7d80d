/*
 * Placeholder page for an fc and fv pair that has no deployed content. It shows a message naming
 * both codes and an update button. A click shows a progress dialog and sends an AppVersionRequest.
 * When the response reports a new version, a message dialog is shown whose negative callback
 * starts the app download and shows its progress. The activity is read from activityRef at click
 * time and again in the callback.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.zenvotro.component.R;
import net.zenvotro.component.protocol.p3xx.AppVersionRequest;
import net.zenvotro.component.widget.DownloadProgressDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.navi.ResponseParser;

public class FVDefaultBlank extends ResourceDownloadPage {

    private static final String TAG = FVDefaultBlank.class.getSimpleName();

    private View contentView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // The bundle must be non-null. Its fccode and fvcode fill the no_deploy_fc message.
        String fc = bundle.getString("fccode");
        String fv = bundle.getString("fvcode");
        // Inflated with no parent, and returned as-is by getContentView.
        contentView = inflater.inflate(R.layout.component_wgt_default_fv_blank_layout, null);
        Button updateBtn = contentView.findViewById(R.id.update_btn);
        TextView tv = contentView.findViewById(R.id.text);
        tv.setText(activity.getString(R.string.no_deploy_fc, fc, fv));
        updateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress();
                // If the activity reference is already cleared, no request is sent.
                final ResourceDownloaderBaseActivity activity = activityRef.get();
                if (activity != null) {
                    final AppVersionRequest request = new AppVersionRequest(activity);
                    request.setListener(new ProtocolListener() {
                        @Override
                        public void onProtocolResult(int errorCode, ResponseParser response, String message) {
                            // The progress dialog is dismissed for every result, error or not. A
                            // dialog is offered only when getNewVersion is non-null and the
                            // activity is still reachable.
                            dismissProgress();
                            final String newVersion = request.getNewVersion();
                            final ResourceDownloaderBaseActivity activity = activityRef.get();
                            if (newVersion != null && activity != null) {
                                DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                                options.message = activity.getString(R.string.download_app_ticker);
                                // The download is wired to the dialog's negative callback, using a
                                // task for newVersion stored under StoragePaths.appsDir.
                                options.negativeCallback = new Runnable() {

                                    @Override
                                    public void run() {
                                        DownloadTask task = DownloadManager.getInstance(activity
                                                .getApplicationContext()).getOrCreateTask(newVersion, 10,
                                                StoragePaths.appsDir);
                                        new DownloadProgressDialog(activity, task).show();
                                    }
                                };
                                DialogFactory.createMessageDialog(activity, options);
                            }
                        }
                    });
                    request.send(true);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void onDestroy() {
        Logger.timeTraceArgs(TAG, "onActivityDestory()");
    }

    @Override
    public void refresh() {

    }

    protected void showProgress() {
        Activity activity = activityRef.get();
        // A new dialog is created only when none is showing and the activity is reachable. It is
        // indeterminate and cancelable, per ProgressDialog.show's last two arguments.
        if ((progressDialog == null || !progressDialog.isShowing()) && activity != null) {
            progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(
                    R.string.start_activity_waiting), true, true);
        }
    }

    protected void dismissProgress() {
        // Only a dialog that is still showing is dismissed, and the reference is kept for the next
        // showProgress check.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
