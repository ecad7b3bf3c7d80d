/*
 * Collects a member's profile details (business license number, drugstore, name, province and
 * city, dealer, identity and agreement consent), prefills them from the current user and uploads
 * them. Province and city come from an address picker. The dealer comes from a list screen that
 * needs the province and city, and the drugstore from a store screen that needs the chosen dealer;
 * both return through onActivityResult. Confirming copies the fields into member variables,
 * validateInput checks them in order, and a confirmation dialog writes them into the current
 * CustomerInfo and uploads it. The upload result reaches ResultHandler on the UI thread, which
 * stores the returned user and opens the main screen or shows an error toast.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.util.CodeValidator;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity.SalesCheckStoreActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity.SelectDealerActivity;

import java.lang.ref.WeakReference;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.NewRadioGroup;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.SpanUtils;
import net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_2138_FinishInfoActivity extends WinStatBaseActivity implements View.OnClickListener,
        NewRadioGroup.OnCheckedChangeListener, AddressPickerListener {

    /**
     * Set to this in onCreate and used as the Context for dialogs, toasts and navigation,
     * including from inner listeners.
     */
    private Activity activity;
    private TitleBarView titleBar;
    private CheckBox dealCheckBox;
    private EditText licenseEdit; // 营业执照
    private EditText drugstoreEdit;
    private EditText memberNameEdit;
    private EditText provinceEdit; // 省
    private EditText cityEdit; // 城市
    private EditText dealerEdit;
    private TextView lookDealView;
    /**
     * Text of the checked identity radio button, not its id; showConfirmDialog maps it to a code,
     * and validateInput requires it to be non-empty.
     */
    private String identity;
    /**
     * Kept in step with the agreement checkbox by dealCheckListener; it starts true to match the
     * box being checked in onCreate.
     */
    private boolean dealAgreed = true;

    private UserManager userManager;
    private ResultHandler handler;
    /**
     * Set from the dealer screen's result (request code 1); the store picker and validateInput
     * both require it.
     */
    private Dealer selectedDealer;
    private M359DrugStore selectedStore;
    private AddressPickerDialog addressPicker;

    /**
     * These fields are a snapshot taken from the edits in onClick and read later by the
     * confirmation dialog's OK button, so the upload uses the values as they were when confirm was
     * pressed.
     */
    private String licenseNum; // 营业执照号
    private String drugstoreName;
    private String memberName;
    /**
     * Province followed by city, or null when either is empty; it serves only as the address
     * checked by validateInput.
     */
    private String fullAddress; // 省 +市
    private String province; // 省
    private String city; // 城市
    private String dealerId;

    /**
     * Static and holding the activity weakly, so a message still queued after the activity is gone
     * is dropped instead of keeping the activity alive. Message what 0 carries the server response
     * content, and what 1 carries the integer error code.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<FC_2138_FinishInfoActivity> activityRef;

        public ResultHandler(FC_2138_FinishInfoActivity activity) {
            activityRef = new WeakReference<FC_2138_FinishInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FC_2138_FinishInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == 0) {
                // A successful upload sets the "crm_if_acitivate" preference before the returned
                // user is stored and the app moves to the main screen.
                PreferenceStore.putBoolean(activity, "crm_if_acitivate", true);
                activity.onCommitSuccess(msg.obj.toString());
            } else if (msg.what == 1) {
                // The Integer from userCallback becomes a string here, e.g. 412009 becomes
                // "412009", which is what showCommitError compares against.
                activity.showCommitError(msg.obj.toString());
            }
        }

    }

    /**
     * @see Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView adds content, so the window gets no
        // title and the layout supplies its own title bar.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.acvt_cmmn_2138_finish_info);
        this.activity = this;
        initTitleBar();
        setPageInfoWithExtra("FC_2138_FINISHINFO", null, null, getString(R.string.FC_2138_FINISHINFO));
        dealCheckBox = (CheckBox) this.findViewById(R.id.deal_cb);
        dealerEdit = (EditText) findViewById(R.id.dealer_name);
        // TYPE_NULL keeps the soft keyboard away; the field acts as a button that opens the dealer
        // list on touch.
        dealerEdit.setInputType(InputType.TYPE_NULL);
        dealerEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift triggers the action, and returning false lets the EditText
                // still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The dealer list needs both province and city, passed as extras; otherwise a
                    // one-button dialog asks the user to pick them first.
                    if (!TextUtils.isEmpty(provinceEdit.getText().toString())
                            && !TextUtils.isEmpty(cityEdit.getText().toString())) {
                        Intent intent = new Intent(FC_2138_FinishInfoActivity.this, SelectDealerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("province", provinceEdit.getText().toString());
                        bundle.putString("city", cityEdit.getText().toString());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else {
                        String warmprompt = getString(R.string.gsk_preselect_province_city);
                        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                        options.message = warmprompt;
                        DialogFactory.createOneButtonDialog(activity, options);
                    }
                }
                return false;
            }
        });
        // The listener is attached before setChecked(true), so dealAgreed follows the box from the
        // start.
        dealCheckBox.setOnCheckedChangeListener(dealCheckListener);
        dealCheckBox.setChecked(true); // 添加点击取消默认同意

        // The handler is created here on the UI thread, so messages sent from userCallback are
        // handled on that thread.
        handler = new ResultHandler(this);
        dealCheckBox.setText(SpanUtils.underline(dealCheckBox.getText().toString()));

        dealCheckBox.setOnClickListener(this);
        userManager = UserManager.getInstance(activity);
        licenseEdit = (EditText) this.findViewById(R.id.license_num);
        drugstoreEdit = (EditText) this.findViewById(R.id.drugstore_name);
        drugstoreEdit.setInputType(InputType.TYPE_NULL);
        drugstoreEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The store list is scoped to the chosen dealer, passed as "m281item"; without
                    // a dealer, only a toast is shown.
                    if (null != selectedDealer) {
                        Intent intent = new Intent(FC_2138_FinishInfoActivity.this, SalesCheckStoreActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("m281item", selectedDealer);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                    } else {
                        ToastHelper.showMessage(FC_2138_FinishInfoActivity.this,
                                R.string.gsk_firstly_select_dealer);
                    }
                }
                return false;
            }
        });
        memberNameEdit = (EditText) this.findViewById(R.id.member_name);
        provinceEdit = (EditText) this.findViewById(R.id.province_et);
        // Province and city share one picker that either field opens; onAddressPicked fills both
        // fields.
        provinceEdit.setInputType(InputType.TYPE_NULL);
        provinceEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showAddressPicker();
                }
                return false;
            }
        });
        cityEdit = (EditText) this.findViewById(R.id.city_et);
        cityEdit.setInputType(InputType.TYPE_NULL);
        cityEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showAddressPicker();
                }
                return false;
            }
        });
        lookDealView = (TextView) this.findViewById(R.id.look_deal_tv);
        lookDealView.setOnClickListener(this);

        ((NewRadioGroup) this.findViewById(R.id.identity_rg)).setOnCheckedChangeListener(this);

        // Fields are prefilled from the current user only where the stored value is non-empty;
        // with no current user, the form starts blank.
        CustomerInfo mUserInfo = UserManager.getInstance(this).getCurrentUser();
        if (mUserInfo != null) {
            // 省份
            String province = mUserInfo.getProvince();
            if (!TextUtils.isEmpty(province)) {
                provinceEdit.setText(province);
            }

            String city = mUserInfo.getCity();
            if (!TextUtils.isEmpty(city)) {
                cityEdit.setText(city);
            }

            String drugstoreName = mUserInfo.getBusinessName();
            if (!TextUtils.isEmpty(drugstoreName)) {
                drugstoreEdit.setText(drugstoreName);
            }

            String memberName = mUserInfo.getNickName();
            if (!TextUtils.isEmpty(memberName)) {
                memberNameEdit.setText(memberName);
            }

            // 营业执照
            String cardNum = mUserInfo.getBusinessLicense();
            if (!TextUtils.isEmpty(cardNum)) {
                licenseEdit.setText(cardNum);
            }
        }
    }

    // 同意协议选择监听
    private CompoundButton.OnCheckedChangeListener dealCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dealAgreed = isChecked;
        }
    };

    private void initTitleBar() {
        titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.finish_user_info));
        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
        titleBar.setBackground(Color.TRANSPARENT);
    }

    private void jumpToMain() {
        Intent intent = ResourceBase.getMainIntent(this.getApplicationContext());
        finishAllActivities();
        NaviEngine.doJumpForward(activity, intent);
    }

    /**
     * The response's "customer" array is stored as the user's info; if the JSON is malformed, the
     * error is only logged and the jump to the main screen still happens.
     */
    private void onCommitSuccess(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray resultArray = jsonObj.getJSONArray("customer");
            UserInfoStore.storeUserInfo(activity, resultArray.toString());
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }

        jumpToMain();
    }

    /**
     * Turns the upload result into a handler message: error 0 sends what 0 with the response
     * content, and any other value sends what 1 with the error code.
     */
    private UserCallback userCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser parser, String errorMsg, Object param) {
            if (parser.error == 0) {
                // 关闭当前activity
                handler.sendMessage(handler.obtainMessage(0, parser.content));
            } else {
                handler.sendMessage(handler.obtainMessage(1, Integer.valueOf(parser.error)));
            }
        }
    };

    private void showAddressPicker() {
        // One picker is created lazily and reused. Its choice comes back through
        // onAddressPicked.
        if (addressPicker == null) {
            addressPicker = new AddressPickerDialog(this, null, null);
            addressPicker.setListener(this);
        }
        addressPicker.show();
    }

    /**
     * Error codes arrive as strings: "412009" shows the store-manager message, "-1" shows the
     * network failure message, and anything else shows a generic failure.
     */
    private void showCommitError(String error) {
        if ("412009".equals(error)) {
            ToastHelper.showMessage(activity, R.string.have_shop_manager);
        } else if ("-1".equals(error)) {
            ToastHelper.showMessage(activity, R.string.modify_userinfo_fail_for_internet);
        } else {
            ToastHelper.showMessage(activity, R.string.finsh_info_error);
        }
    }

    /**
     * The cancel button only closes the dialog. OK writes the snapshot from onClick into the
     * current user, sets its admin id to "-1" and its identity code, then uploads it with the
     * result going to userCallback, so onClick must have filled the snapshot fields first.
     */
    public void showConfirmDialog(final String warningMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warm_warning);
        builder.setMessage(warningMsg);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
                customer.setBusinessLicense(licenseNum);
                customer.setNickName(memberName);
                customer.setBusinessName(drugstoreName);
                customer.setProvince(province);
                customer.setCity(city);
                customer.setAdminId("-1");

                // 身份
                if (getString(R.string.store_manager).equals(identity)) {
                    customer.setIdentity("0");
                } else if (getString(R.string.shop_assistant).equals(identity)) {
                    customer.setIdentity("1");
                } else if (getString(R.string.pharmacist).equals(identity)) {
                    customer.setIdentity("2");
                } else if (getString(R.string.store_member).equals(identity)) {
                    customer.setIdentity("3");
                }

                userManager.uploadData(CustomerInfo.toJsonArray(customer), null, "", userCallback);
                // The commit statistics event is recorded when the upload starts, whatever its
                // result.
                WinStatUtils.addEvent(activity, "FC_2138_FINISHINFO_COMMIT",
                        activity.getString(R.string.FC_2138_FINISHINFO_COMMIT));
            }
        });

        builder.create().show();
    }

    @Override
    public void onCheckedChanged(NewRadioGroup group, int checkedId) {

        // The checked button is looked up by id and its label is stored, so identity changes
        // whenever the selection does.
        RadioButton radioButton = (RadioButton) this.findViewById(checkedId);
        identity = radioButton.getText().toString();
    }

    @Override
    public void onAddressPicked(Province province, City city) {
        this.provinceEdit.setText(province.getName());
        this.cityEdit.setText(city.getName());
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported, as a one-button dialog
     * or, for the agreement, as a toast; the method returns true only when every check passes. For
     * example, with no address and no dealer, only the province and city prompt is shown. The
     * selectedDealer parameter shadows the field of the same name.
     */
    public boolean validateInput(String num, String drugstore, String member, String address,
            Dealer selectedDealer) {
        boolean answer = false;
        String message = this.getString(R.string.please_input);
        if (TextUtils.isEmpty(address)) {
            String warmprompt = getString(R.string.gsk_preselect_province_city);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = warmprompt;
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (selectedDealer == null) {
            String warmprompt = getString(R.string.gsk_select_dealer);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = warmprompt;
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (TextUtils.isEmpty(drugstore)) {
            String warmprompt = getString(R.string.business_drugstore_names_hint);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = warmprompt;
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (TextUtils.isEmpty(member)) {
            String warmprompt = getString(R.string.member_commit_name);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            // Only this message is a format string: the please_input pattern gets the member name
            // label inserted.
            options.message = String.format(message, warmprompt);
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (!CodeValidator.isValidCode(num)) {
            String warmprompt = getString(R.string.please_input_right_business_num);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = warmprompt;
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (TextUtils.isEmpty(identity)) {
            String warmprompt = getString(R.string.please_select_your_identity);
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = warmprompt;
            DialogFactory.createOneButtonDialog(activity, options);
        } else if (!dealAgreed) {
            ToastHelper.showMessage(activity, R.string.check_platform_deal);
        } else {
            answer = true;
        }

        return answer;
    }

    /**
     * Any returned data is used regardless of resultCode: code 1 brings the dealer under
     * "m281item", and code 2 brings the store under "359drugstore", whose store id is shown in the
     * drugstore field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == 1) {
                selectedDealer = (Dealer) data.getSerializableExtra("m281item");
                dealerEdit.setText(selectedDealer.getDealerName());
            } else if (requestCode == 2) {
                selectedStore = data.getParcelableExtra("359drugstore");
                drugstoreEdit.setText(selectedStore.getStoreId());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sure_info) {
            WinStatUtils.addEvent(activity, "FC_2138_FINISH_INFO_OK", getString(R.string.FC_2138_FINISH_INFO_OK));
            String message = getString(R.string.please_check_your_identity_again);
            // The warning is formatted before validation, so a null identity would appear as
            // "null", but validateInput rejects an empty identity before the dialog is shown.
            String warnInfo = String.format(message, identity);

            licenseNum = licenseEdit.getText().toString();
            drugstoreName = drugstoreEdit.getText().toString();
            memberName = memberNameEdit.getText().toString();

            province = provinceEdit.getText().toString();
            city = cityEdit.getText().toString();

            // fullAddress is null unless both parts are set; e.g. a filled province with an empty
            // city gives null, which leads to the province and city prompt.
            if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
                fullAddress = province + city;
            } else {
                fullAddress = null;
            }

            if (null != selectedDealer) {
                dealerId = selectedDealer.getDealerId();
            }

            if (validateInput(licenseNum, drugstoreName, memberName, fullAddress, selectedDealer)) {
                showConfirmDialog(warnInfo);
            }

        } else if (v.getId() == R.id.look_deal_tv) {

            WinStatUtils.addEvent(activity, "FC_2138_CHECK_AGGREMENT",
                    getString(R.string.FC_2138_CHECK_AGGREMENT));

            // Opens the usage agreement in BridgewebViewActivity, passing the page address as
            // "contentdir" and its title as "contenttitle".
            Intent intent = new Intent(this, BridgewebViewActivity.class);
            intent.putExtra("contentdir", "http://agreement.example:8120/terms.html");
            intent.putExtra("contenttitle", "使用协议");
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
