/*
 * Lists the clerks of the current user's store. In onCreate the screen builds the list and sends
 * an OperateRequest for the current user, with a loading dialog on screen. The protocol listener
 * forwards the result to a ClerkHandler, which holds the activity weakly. That handler hides the
 * dialog, then either parses the "customer" array into the shared clerk list or shows a failure
 * dialog. Tapping a clerk opens FC_GSKPersonData for a result. RESULT_OK removes the tapped row
 * and RESULT_FIRST_USER reloads the whole list.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.FC_GSKPersonData;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ClerkInfo;
import net.zenvotro.component.protocol.p3xx.OperateRequest;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.InfoLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_ShopAdministration extends GskCommBaseActivity {
    /**
     * Hides the base class TAG so this screen logs under its own name.
     */
    private static final String TAG = FC_ShopAdministration.class.getSimpleName();
    private Activity activity;
    private ListView listView;
    private ClerkAdapter clerkAdapter;
    private List<ClerkInfo> clerks;
    private ClerkHandler handler;
    /**
     * Index of the row last tapped; onActivityResult removes this index, so it must be set before
     * the detail screen opens.
     */
    private int selectedIndex;

    private CustomerInfo userInfo;

    /**
     * ARGB text colours, used in turn for the rows by position modulo 3.
     */
    private int[] rowColors = {0xFF66CCCC, 0xFFCC9966, 0xFFCC99FF};
    private BaseRequest.ProtocolListener protocolListener = new BaseRequest.ProtocolListener() {
        @Override
        public void onProtocolResult(int id, ResponseParser responder, String source) {
            // Error code 0 passes the raw content as message 0, and -1 only shows a no-network
            // toast. Any other code sends message 1, which brings up the failure dialog.
            if(responder.error == 0){
                handler.sendMessage(handler.obtainMessage(0, responder.content));
            }else if(responder.error == -1){
                ToastHelper.showMessage(activity, R.string.load_acvt_no_nw);
            }else {
                handler.sendMessage(handler.obtainMessage(1));
            }
        }
    };

    /**
     * Runs on the handler's thread. The list is refilled only when the response has a "customer"
     * key. That value is read as a string and parsed again as a JSON array.
     */
    private void parseClerks(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("customer")) {
                JSONArray clerkArray = new JSONArray(json.getString("customer"));
                // The list is cleared before refilling, so a reload replaces the rows instead of
                // adding to them.
                clerks.clear();
                for (int i = 0; i < clerkArray.length(); i++) {
                    ClerkInfo clerkInfo = new ClerkInfo();
                    clerkInfo.parseJson(clerkArray.get(i).toString());
                    clerks.add(clerkInfo);
                }
                clerkAdapter.setItems(clerks);
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    /*请求店员数据*/
    private void requestClerks(CustomerInfo customerInfo) {
        // The response arrives in protocolListener; the loading dialog is shown right after
        // sending.
        OperateRequest request = new OperateRequest(activity, customerInfo.getCustomerId(), null, "0");
        request.setListener(protocolListener);
        request.send(false);
        showLoading();
    }
    private ProgressDialog loadingDialog;
    private void showLoading() {
        // Each call creates a new indeterminate dialog that the user can cancel, and overwrites
        // the stored reference.
        loadingDialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.is_loading_question), true, true);
    }

    private void hideLoading() {
        // Only the most recently stored dialog is dismissed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /*获取店员失败提示*/
    public void showClerksFailDialog() {

        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = activity.getString(R.string.get_clerks_fail);
        DialogFactory.createOneButtonDialog(activity, options);
    }

    /*处理移除项返回结果*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            clerks.remove(selectedIndex);
            clerkAdapter.setItems(clerks);
        }else if (resultCode == Activity.RESULT_FIRST_USER){
            requestClerks(userInfo);
        }
    }

    /*数据适配器*/
    private class ClerkAdapter extends BaseListAdapter<ClerkInfo> {

        public ClerkAdapter(List<ClerkInfo> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InfoLayout infoLayout;
            // A recycled row only gets its left text replaced; a new row is built with the
            // nickname.
            if (convertView != null) {
                infoLayout = (InfoLayout) convertView;
                infoLayout.setLeftText(items.get(position).getNickName());
            } else {
                infoLayout = new InfoLayout(activity, items.get(position).getNickName(), null);
            }
            // For example, position 4 gives 4 % 3 = 1, so the row uses 0xFFCC9966.
            infoLayout.setLeftTextColor(rowColors[position%3]);
            return infoLayout;
        }
    }

    /*过程数据解耦*/
    private static class ClerkHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are pending. A message
         * that arrives after that is dropped.
         */
        private WeakReference<FC_ShopAdministration> activityRef;
        public ClerkHandler(FC_ShopAdministration activity) {
            super();
            activityRef = new WeakReference<FC_ShopAdministration>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FC_ShopAdministration activity = activityRef.get();
            if (activity != null) {
                // The loading dialog is hidden for both success and failure messages, before
                // either is handled.
                activity.hideLoading();
                if (msg.what == 0) {
                    activity.parseClerks(msg.obj.toString());
                }else if (msg.what == 1){
                    activity.showClerksFailDialog();
                }
            }
        }
    }

    /*初始化页面书局／事件绑定/数据填入*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.component_acvt_cmmn_fv_1000_list_layout);
        this.activity = this;
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setVisibility(View.VISIBLE);
        this.listView.setDivider(new ColorDrawable(Color.GRAY));
        this.listView.setDividerHeight(1);
        this.listView.setPadding(10, 10, 10, 10);
        // The list is created before the adapter because the adapter works on this same list
        // object.
        this.clerks = new ArrayList<ClerkInfo>();
        // The handler must exist before requestClerks below, since the listener posts to it.
        this.handler = new ClerkHandler(this);
        this.clerkAdapter = new ClerkAdapter(clerks);
        this.listView.setAdapter(clerkAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {
                Intent intent = new Intent(activity, FC_GSKPersonData.class);
                intent.putExtra("uinfo", (Serializable) clerks.get(pos));
                // The "modify_licence" extra is true only when the store has a single clerk; with
                // two or more it is false.
                intent.putExtra("modify_licence", clerks.size() > 1 ? false : true);
                selectedIndex = pos;
                // Request code 100 starts the detail screen; its outcome is handled in
                // onActivityResult.
                NaviEngine.doJumpForwardWithResult(activity, intent, 100);

            }
        });
        // The title string is looked up by resource name rather than through R.
        this.titleBar.setTitle(getString(ResourceIds.getStringId("same_store_manager")));
        // Closes any loading dialog the base class may still show; this screen uses its own
        // ProgressDialog.
        hideProgress();

        // Stored so that a RESULT_FIRST_USER reload can send the same request again.
        userInfo = UserManager.getInstance(activity).getCurrentUser();
        requestClerks(userInfo);
    }
}
