/*
 * Lets the customer pick a shipping address and returns it to the caller as the result extra
 * shopping_addressbook. onCreate reads any address the caller already chose, then loadAddresses
 * requests the list with the current customer's credentials. A successful response passes through
 * AddressHandler, which parses it into addresses and refreshes the adapter. Tapping a row returns
 * that address at once, while leaving by the title bar or Back key returns the caller's address as
 * re-found in the fresh list. The New button and each row's edit icon open MallAdressNewActivity
 * with request code 1, and a successful return reloads the list.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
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

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.AddressBook;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * opt address
 *
 */
public class MallAddressCheckActivity extends WinStatBaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = MallAddressCheckActivity.class.getSimpleName();

    private ListView listView;

    /**
     * Same object as this; the inner listeners use it as context.
     */
    private Activity activity;

    private TitleBarView titleBar;

    private Handler handler;

    private LayoutInflater inflater;

    private ProgressDialog progressDialog;

    private ArrayList<AddressBook> addresses;

    private AddressAdapter adapter;

    /**
     * Address the caller passed in, or null; setSelectedResult sets a result only when this is
     * set.
     */
    private AddressBook selectedAddress;

    /**
     * Set when a parsed response holds an empty address array; nothing sets it back to false.
     */
    private boolean addressListEmpty = false;

    private void setupTitleBar() {
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.new_build));
        // Opens the new-address screen with request code 1, which onActivityResult answers by
        // reloading.
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpForwardWithResult(activity, new Intent(
                        activity, MallAdressNewActivity.class), 1);
            }
        });
        titleBar.setTitle(getString(R.string.address_manager));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the result before leaving, the same as the Back key.
                setSelectedResult();
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    /**
     * Rebuilds addresses from the response. The list is cleared before the key check, so a
     * response without addresses leaves it empty without calling setItems. A JSON error partway
     * through the array is logged, and the entries parsed so far remain.
     */
    private void parseAddresses(String content) {
        try {
            JSONObject json = new JSONObject(content);
            addresses.clear();
            if (json.has("addresses")) {
                // The array is read as a string and parsed again into a JSONArray.
                JSONArray array = new JSONArray(json.getString("addresses"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject addr = array.getJSONObject(i);
                    AddressBook book = new AddressBook();
                    book.parseFromJson(addr.toString());
                    addresses.add(book);
                }
                if (addresses.size() == 0) {
                    addressListEmpty = true;
                }
                adapter.setItems(addresses);
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[] {
                TAG, e.getMessage()
            });
        }
    }

    // 将当前选中的地址作为结果返回
    private void setSelectedResult() {
        // With no incoming address, no result is set here.
        if (selectedAddress != null) {
            // This is the launching intent, which already holds the caller's address under the
            // same key. If no fresh entry has its ID, that original is returned unchanged, and if
            // several match, the last one wins.
            Intent i = activity.getIntent();
            for (AddressBook a : addresses) {
                if (selectedAddress.getAddressId().equals(a.getAddressId())) {
                    i.putExtra("shopping_addressbook", a);
                }
            }
            // When the list came back empty, the extra becomes an empty String under the same key,
            // so the caller gets a String instead of an AddressBook.
            if (addressListEmpty && addresses.size() == 0) {
                i.putExtra("shopping_addressbook", "");
            }
            this.setResult(Activity.RESULT_OK, i);
        }
    }

    private void loadAddresses() {
        CustomerInfo customerInfo = UserManager.getInstance(this).getCurrentUser();

        String userId = "";
        String password = "";

        // Without a current customer, an empty ID and password are sent.
        if (customerInfo != null) {
            userId = customerInfo.getCustomerId();
            password = customerInfo.getPassword();
        }
        showProgress();
        MallApi.sendRequest(this, userId, password, new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int priority, ResponseParser response, String requestContent) {
                // The dialog is hidden whatever the outcome. Only error 0 delivers content, and it
                // goes through the handler so parsing and adapter updates run on the main thread,
                // where the handler was created.
                hideProgress();
                if (response.error == 0) {
                    handler.sendMessage(handler.obtainMessage(0,
                            response.content));
                }
            }
        });
    }

    private void showProgress() {
        // Indeterminate and not cancelable, so the user waits until hideProgress.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.start_activity_waiting),
                true, false);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from both the New button and the edit icon.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadAddresses();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, or the framework throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mall_address_list_layout);
        activity = this;

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // Only an AddressBook parcelable is accepted as the preselected address.
            Parcelable _book = data.getParcelable("shopping_addressbook");
            if (_book != null && _book instanceof AddressBook) {
                selectedAddress = (AddressBook) _book;
            }
        }

        listView = (ListView) findViewById(R.id.list);
        handler = new AddressHandler(this);
        inflater = LayoutInflater.from(this);
        addresses = new ArrayList<AddressBook>();
        adapter = new AddressAdapter(addresses);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        setupTitleBar();
        loadAddresses();

        setPageInfoWithExtra("FC_ADDRESSLIST", null, null,
                this.getString(R.string.address_manager));
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // A row tap returns that address directly, bypassing setSelectedResult.
        AddressBook book = addresses.get(position);
        // The result goes back on the launching intent, overwriting its shopping_addressbook
        // extra.
        Intent i = this.getIntent();
        i.putExtra("shopping_addressbook", book);
        this.setResult(Activity.RESULT_OK, i);
        NaviEngine.doJumpBack(this);
    }

    class AddressAdapter extends BaseListAdapter<AddressBook> {

        public AddressAdapter(List<AddressBook> list) {
            super(list);
        }

        private AddressViewHolder holder;

        class AddressViewHolder {
            private TextView nameView;
            private TextView mobileView;
            private TextView addressView;
            private ImageView editView;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // holder is a field shared by all getView calls; each call sets it before use.
            holder = null;
            if (contentView == null) {
                holder = new AddressViewHolder();
                contentView = inflater.inflate(R.layout.wincrm_item_mall_address_layout,
                        null);
                holder.nameView = (TextView) contentView.findViewById(R.id.address_name_tv);
                holder.mobileView = (TextView) contentView.findViewById(R.id.address_mobile_tv);
                holder.addressView = (TextView) contentView.findViewById(R.id.address_tv);
                holder.editView = (ImageView) contentView.findViewById(R.id.editAddress_iv);
                contentView.setTag(holder);
            } else {
                holder = (AddressViewHolder) contentView.getTag();
            }
            final AddressBook book = items.get(position);
            holder.nameView.setText(book.getFirstName());
            holder.mobileView.setText(book.getMobile());
            // The address parts are joined with no separator.
            holder.addressView.setText(book.getProvince() + book.getCity() + book.getArea()
                    + book.getAddress1());
            // A new listener is set on each bind. It reads the item at this position when clicked,
            // so it sees the list as it is at click time.
            holder.editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MallAdressNewActivity.class);
                    intent.putExtra("address", (Parcelable) items.get(position));
                    NaviEngine.doJumpForwardWithResult(activity, intent, 1);
                }
            });
            return contentView;
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a finished screen alive; a
     * message arriving after the activity is collected is dropped.
     */
    private static class AddressHandler extends Handler {

        private final WeakReference<MallAddressCheckActivity> activityRef;

        public AddressHandler(MallAddressCheckActivity activity) {
            activityRef = new WeakReference<MallAddressCheckActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallAddressCheckActivity activity = activityRef.get();
            if (activity != null) {
                // Only what 0, the address response content, is handled.
                switch (msg.what) {
                    case 0:
                        activity.parseAddresses(msg.obj.toString());
                        break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the result first, then the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setSelectedResult();
        }
        return super.onKeyDown(keyCode, event);
    }
}
