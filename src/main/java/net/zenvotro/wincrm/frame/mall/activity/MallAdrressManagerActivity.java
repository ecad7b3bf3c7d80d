/*
 * Shows the current customer's saved addresses and opens the editor for new or existing entries.
 * Once the base downloader calls onContentReady, loadAddresses requests the list through MallApi.
 * The reply goes to AddressListHandler, which hands the JSON to parseAddresses to refill the
 * shared list. The edit icon on each row, and a menu action of exec type New, both open
 * MallAdressNewActivity with request code 1. A RESULT_OK from that screen triggers a fresh load.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.AddressBook;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallAdrressManagerActivity extends ResourceDownloaderBaseActivity implements AdapterView.OnItemClickListener {
    private final static String TAG = MallAdrressManagerActivity.class.getSimpleName();
    private ListView listView;
    private AddressListAdapter adapter;
    private ArrayList<AddressBook> addressList;
    private LayoutInflater inflater;
    private Handler handler;
    private Activity activity;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Refills the list in place. addressList is the same ArrayList the adapter holds, so clear()
     * and add() change what it shows. setItems is called after every parse attempt. A parse
     * error is only logged, which can leave the list empty or partly filled.
     */
    private void parseAddresses(String data) {
        JSONObject itemJson;
        try {
            JSONObject o = new JSONObject(data);
            // If data is not a JSON object, the exception is thrown before this clear, so the
            // previous entries remain.
            addressList.clear();
            if (o.has("addresses")) {
                // The value is read as a string and parsed again, so it must be JSON array text.
                JSONArray array = new JSONArray(o.getString("addresses"));
                for (int i = 0; i < array.length(); i++) {
                    itemJson = array.getJSONObject(i);
                    AddressBook addressBook = new AddressBook();
                    addressBook.parseFromJson(itemJson.toString());
                    addressList.add(addressBook);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        adapter.setItems(addressList);
    }

    // 请求地址列表
    private void loadAddresses() {
        // With no logged-in user, both values stay empty strings and the request is still sent.
        // The stored password is passed as the session value.
        CustomerInfo ci = UserManager.getInstance(this).getCurrentUser();
        String customerId = "";
        String sessionId = "";
        if (ci != null) {
            customerId = ci.getCustomerId();
            sessionId = ci.getPassword();
        }
        showWaitingDialog();
        MallApi.sendRequest(MallAdrressManagerActivity.this, customerId, sessionId, new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int errorType, ResponseParser response, String requestTag) {
                // Both outcomes carry response.content. Only what=0 is parsed; what=-1 just shows
                // a generic request error.
                if (response.error == 0) {
                    handler.sendMessage(handler.obtainMessage(0, response.content));
                } else {
                    handler.sendMessage(handler.obtainMessage(-1, response.content));
                }
            }
        });
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onUnhandledAction(TreeItem menu) {
        // Only a menu action of exec type New is handled here. Other non-null menus go to the base
        // class, and a null menu is ignored.
        if (menu != null && menu.getAction() != null && MenuItem2.ExecType.New == menu.getAction().getExecType()) {
            // Request code 1 is shared with the row edit icon, so one case in onActivityResult
            // covers both paths.
            NaviEngine.doJumpForwardWithResult(activity, new Intent(activity, MallAdressNewActivity.class), 1);
        } else if (menu != null) {
            super.onUnhandledAction(menu);
        }
    }

    @Override
    protected void onContentReady() {
        // The address list is requested only after the base activity reports its content ready.
        dismissLoading();
        loadAddresses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Reloads the whole list from the server after any successful create, edit or
                    // delete.
                    loadAddresses();
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mall_address_list_layout);
        this.activity = this;
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.list);
        this.handler = new AddressListHandler(this);
        inflater = LayoutInflater.from(this);
        // The adapter is built over this same list, which parseAddresses clears and refills.
        addressList = new ArrayList<AddressBook>();
        adapter = new AddressListAdapter(addressList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    static class AddressViewHolder {

        private TextView nameText;
        private TextView mobileText;
        private TextView addressText;
        private ImageView editIcon;
    }

    /**
     * Inner (non-static) class so that it can use the activity's inflater and activity fields.
     */
    class AddressListAdapter extends BaseListAdapter<AddressBook> {

        private AddressViewHolder holder;

        public AddressListAdapter(List<AddressBook> items) {
            super(items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Uses the standard view holder pattern: a new row inflates the layout and caches its
            // child views in the tag, and a recycled row reads them back.
            holder = null;
            if (convertView == null) {
                holder = new AddressViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mall_address_layout, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.address_name_tv);
                holder.mobileText = (TextView) convertView.findViewById(R.id.address_mobile_tv);
                holder.addressText = (TextView) convertView.findViewById(R.id.address_tv);
                holder.editIcon = (ImageView) convertView.findViewById(R.id.editAddress_iv);
                convertView.setTag(holder);
            } else {
                holder = (AddressViewHolder) convertView.getTag();
            }
            AddressBook address = items.get(position);
            holder.nameText.setText(address.getFirstName());
            holder.mobileText.setText(address.getMobile());
            // The parts are joined with no separator. For example, province "A", city "B", area
            // "C" and street "D" display as "ABCD".
            holder.addressText.setText(address.getProvince() + address.getCity() + address.getArea() +
                    address.getAddress1());
            // The listener is set again on every bind, so a recycled row always opens the address
            // at its current position.
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MallAdressNewActivity.class);
                    // The AddressBook is passed as a Parcelable under "address", the key that
                    // MallAdressNewActivity reads in onCreate.
                    intent.putExtra("address", (Parcelable) items.get(position));
                    NaviEngine.doJumpForwardWithResult(activity, intent, 1);
                }
            });
            return convertView;
        }
    }

    private static class AddressListHandler extends Handler {
        private final WeakReference<MallAdrressManagerActivity> activityRef;

        public AddressListHandler(MallAdrressManagerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallAdrressManagerActivity activity = activityRef.get();
            if (activity != null) {
                // The loading indicator is dismissed for every message, including what values that
                // have no case.
                activity.dismissLoading();
                switch (msg.what) {
                    case 0:// 更新页面
                        activity.parseAddresses(msg.obj.toString());
                        break;
                    case -1:// 请求接口错误
                        ToastHelper.showMessage(activity, R.string.mall_request_error);
                        break;
                }
            }
        }
    }

}
