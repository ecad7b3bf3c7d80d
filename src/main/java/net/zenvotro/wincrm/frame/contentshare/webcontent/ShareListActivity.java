/*
 * Shows a grid of installed apps that accept ACTION_SEND, sorted by label, with the first entry
 * whose package or activity name contains "bluetooth" removed, and shares content through the app
 * the user taps. The "isRequest392" extra (default true) picks the mode. In request mode a tap
 * sends a ShareRequest, and a successful reply both posts message 2 to ShareHandler, which sends a
 * ContentVoteRequest, and launches the chosen component with text built from the reply. Otherwise
 * a tap sends the share content, plus an image when "imgPath" names a file, straight to the tapped
 * app's package. ShareHandler carries toasts and the vote request onto the main thread.
 */
package net.zenvotro.wincrm.frame.contentshare.webcontent;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ContentVoteRequest;
import net.zenvotro.component.protocol.p3xx.ShareRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  文章分享app 选择界面
 */
public class ShareListActivity  extends WinStatBaseActivity {
    private final static String TAG = ShareListActivity.class.getSimpleName();

    private Context context;
    private List<ResolveInfo> resolveInfos;
    private GridView gridView;
    private ShareAppAdapter adapter = null;
    private Button cancelButton;

    private ProgressDialog progressDialog;

    /**
     * Saved on tap so protocolCallback, which runs later, knows which activity to launch.
     */
    private ComponentName componentName;
    private ActivityInfo selectedActivity;
    private ResolveInfo selectedInfo;

    private BaseRequest shareTask;
    private ContentVoteRequest shareRequest;
    private String shareType;
    private String contentType;
    private String shareContent;
    private String contentId;
    private ShareHandler handler;
    /**
     * Chooses between the request flow and the direct intent.
     */
    private boolean useProtocol;
    private String imagePath;

    /**
     * Application list item is selected.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            selectedInfo = adapter.getItem(position);
            selectedActivity = selectedInfo.activityInfo;
            if (useProtocol) {
                // Without a network, message 0 shows a toast and nothing is sent.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // Opens the waiting dialog that protocolCallback closes when the reply
                    // arrives.
                    onSuccess();
                    componentName = new ComponentName(selectedActivity.applicationInfo.packageName,
                            selectedActivity.name);
                    shareTask = new ShareRequest(context, shareType, contentType);
                    shareTask.setListener(protocolCallback);
                    shareTask.send(true);
                } else {
                    handler.sendEmptyMessage(0);
                }
            } else {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setPackage(selectedActivity.packageName);
                    share.putExtra(Intent.EXTRA_TEXT, shareContent);
                    // The text is also put under "sms_body", the extra key SMS apps read.
                    share.putExtra("sms_body", shareContent);
                    if (!TextUtils.isEmpty(imagePath)) {
                        share.setType("image/*");
                        File file = new File(imagePath);
                        if (file.exists() && file.isFile()) {
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        }
                    } else {
                        share.setType("text/plain");
                    }
                    Parcelable[] parcelables = {};
                    share.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);
                    NaviEngine.doJumpForward(ShareListActivity.this, share);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * 请求回调方法。
     */
    private BaseRequest.ProtocolListener protocolCallback = new BaseRequest.ProtocolListener() {

        @Override
        public void onProtocolResult(int taskId, ResponseParser rp, String strErr) {
            // Dismissed first, so every outcome, errors included, ends the waiting dialog.
            dismissProgressDialog();
            switch (rp.error) {
                case 0:
                    // Posted before the reply is parsed, so the vote request goes out even when
                    // the parsing below fails.
                    handler.sendEmptyMessage(2);
                    try {
                        JSONObject jobj = new JSONObject(rp.content);
                        String encryptedPassword = jobj.get("content").toString();

                        if (encryptedPassword.contains("$name$")) {
                            // Each "$name$" becomes the share content in double quotes; for
                            // example, "Read $name$" with content Spring becomes Read "Spring".
                            encryptedPassword = encryptedPassword.replace("$name$", "\"" +shareContent+ "\"");
                        }

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Targets the exact activity saved when the user tapped.
                        i.setComponent(componentName);
                        i.putExtra(Intent.EXTRA_TEXT, encryptedPassword);

                        NaviEngine.doJumpForwardFinish(ShareListActivity.this, i);
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    break;
                case -1:
                    ToastHelper.showMessage(context, R.string.load_acvt_no_nw);
                    break;
                case 39201:
                    // For 39201 and 39202 the screen is closed and message 3 or 4 is posted; its
                    // handler shows the ErrorCodes text for the same code.
                    finish();
                    handler.sendEmptyMessage(3);
                    break;
                case 39202:
                    finish();
                    handler.sendEmptyMessage(4);
                    break;
                default:
                    // Any other code shows its ErrorCodes text, but only when one exists.
                    String err = ErrorCodes.getErrorMessage(rp.error);
                    if (!TextUtils.isEmpty(err)) {
                        ToastHelper.showMessage(context, err);
                    }
                    break;
            }
        }
    };

    /* UI handler. */
    public class ShareHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the no-network toast from onItemClick, 2 is the vote request after a
            // successful share reply, and 3 and 4 are the texts for 39201 and 39202; any other
            // code is ignored.
            switch (msg.what) {
                case 0:
                    ToastHelper.showMessage(context, getString(R.string.login_failed_msg));
                    break;
                case 2:
                    requestShare();
                    break;
                case 3:
                    String err = ErrorCodes.getErrorMessage(39201);
                    if (!TextUtils.isEmpty(err)) {
                        ToastHelper.showMessage(context, err);
                    }
                    break;
                case 4:
                    String err2 = ErrorCodes.getErrorMessage(39202);
                    if (!TextUtils.isEmpty(err2)) {
                        ToastHelper.showMessage(context, err2);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends one share rule for contentId, under the logged-in user's customer id or
         * "anonymous" otherwise.
         */
        private void requestShare() {
            String customerId = null;
            // The login check receives true when either channel check passes.
            if (UserManager.getInstance(context).isLoggedIn(
                    ChannelChecks.isBabyChannel() || ChannelChecks.isConsumerChannel())) {
                customerId = UserManager.getInstance(context).getCurrentUser().getCustomerId();
            } else {
                customerId = "anonymous";
            }
            // Builds [{"type":"share","name":<share_title text>,"num":"1"}]; a put failure is
            // logged, and the rule is sent with whatever keys were set.
            JSONArray _ruleMap = new JSONArray();
            JSONObject rule = new JSONObject();
            String typeMap = "type";
            String typeShare = "share";
            try {
                rule.put(typeMap, typeShare);
                rule.put("name", getString(R.string.share_title));
                rule.put("num", "1");
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            _ruleMap.put(rule);
            shareRequest = new ContentVoteRequest(context, contentId, "", customerId, _ruleMap);
            shareRequest.send(true);
        }
    }

    /**
     * Shows a cancelable, indeterminate wait dialog, which dismissProgressDialog later dismisses.
     */
    protected void onSuccess() {
        progressDialog = ProgressDialog.show(this, null, getResources().getString(
                R.string.start_activity_waiting), true, true);
    }

    /**
     * Called at the start of every protocol reply; it does nothing if the dialog was never created
     * or is no longer showing.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Window features must be requested before setContentView, or Android throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_cmmn_content_share_gride_layout);
        context = this;
        // initViews builds the adapter, so it must run before removeAppMatching.
        initViews();
        removeAppMatching("bluetooth");
    }

    private void initViews() {
        Intent intent = getIntent();
        shareType = intent.getStringExtra("sharetype");
        contentType = intent.getStringExtra("contenttype");
        shareContent = intent.getStringExtra("sharecontent");
        contentId = intent.getStringExtra("contentid");
        // A missing extra means true, so the request flow is the default.
        useProtocol = intent.getBooleanExtra("isRequest392", true);
        imagePath = intent.getStringExtra("imgPath");

        gridView = (GridView) findViewById(R.id.share_list_gridview);
        // ColorDrawable(0) is fully transparent, which hides the selection highlight.
        gridView.setSelector(new ColorDrawable(0));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;//屏幕的分辨率

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Divides first, with integers: a 1080x1920 screen gives 1080/4*3 = 810 wide and 1920/8*3
        // = 720 high.
        params.width = width/4*3;
        params.height = height/8*3;
        gridView.setLayoutParams(params);

        cancelButton = (Button) findViewById(R.id.share_list_gridview_cancer);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ShareListActivity.this, 1);
            }
        });

        final PackageManager pm = getPackageManager();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (useProtocol) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("image/*");
        }

        resolveInfos = pm.queryIntentActivities(shareIntent, 0);
        // 按照名称排序
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
        adapter = new ShareAppAdapter(pm, resolveInfos);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        // Created on the main thread during onCreate, so its messages run on the UI thread; the
        // clicks that post to it can only arrive after this.
        handler = new ShareHandler();
    }

    /**
     * Binds each ResolveInfo to a grid cell showing the app's label and icon, reusing recycled
     * cells.
     */
    class ShareAppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm = null;

        ShareAppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(ShareListActivity.this, R.layout.wincrm_item_cont_share_gride_layout, apps);
            this.pm = pm;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newView(parent);
            }
            bindView(position, convertView);
            return (convertView);
        }

        private View newView(ViewGroup parent) {
            return (getLayoutInflater().inflate(
                    R.layout.wincrm_item_cont_share_gride_layout, parent, false));
        }

        private void bindView(int position, View row) {
            TextView label = (TextView) row.findViewById(R.id.fb_itme_txt);
            // The label and icon are loaded from PackageManager on every bind, not cached.
            label.setText(getItem(position).loadLabel(pm).toString());
            ImageView icon = (ImageView) row.findViewById(R.id.fb_item_icon);
            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }

    /**
     * regExp is matched as a plain substring of the package and activity names, not as a regular
     * expression. Only the first match is removed, and the method returns false when nothing
     * matched. Example: with five apps and a match at index 2, the loop stops at i=2, which is
     * below 5, so that item is removed.
     */
    private boolean removeAppMatching(String regExp) {
        boolean removed = true;
        int i = 0;
        for (; i < adapter.getCount(); i++) {
            ResolveInfo info = adapter.getItem(i);
            ActivityInfo activity = info.activityInfo;
            if (activity.packageName.contains(regExp)
                    || activity.name.contains(regExp)) {
                break;
            }
        }
        if (i < adapter.getCount()) {
            adapter.remove(adapter.getItem(i));
        } else {
            removed = false;
        }
        return removed;
    }
}
