/*
 * Lets the user create a new shipping address, or edit or delete an existing one, and submits the
 * form to the mall service. onCreate treats any intent extras as an edit: it reads the "address"
 * parcelable, fills the fields with its values and shows the delete button. Tapping the area row
 * opens MallAreaCheckActivity with request code 2, and onActivityResult copies the chosen area
 * text and code back. Save and delete both go through save(), which validates the input, packs it
 * into a DetailRecord and submits it. protocolListener then posts the outcome to
 * AddressSaveHandler, which either finishes with RESULT_OK or shows a toast.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.AddressBook;
import net.zenvotro.component.protocol.datamodle.DetailRecord;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.callback2.ActionCallback;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

public class MallAdressNewActivity extends MallBaseActivity implements View.OnClickListener, ActionCallback {

    private TitleBarView titleBar;
    private TextView addressText;
    private EditText detailAddressEdit;
    private EditText nameEdit;
    private EditText mobileEdit;
    private EditText phoneEdit;
    private EditText postCodeEdit;
    /**
     * Submitted in the DetailRecord image field. It comes from the edited address's area number,
     * or from the "mall_code" that the area picker returns.
     */
    private String areaCode; //区域编码
    private AddressBook address; // 非空则为编辑，否则为新建
    private Activity activity;
    private ProgressDialog progressDialog2;
    private Handler handler;
    /**
     * Error codes 0 and 15200 both count as success and post what=0. Any other code posts what=1
     * with the Integer error code as obj, which the handler turns into a message. The progress
     * dialog is dismissed first, whatever the outcome.
     */
    private BaseRequest.ProtocolListener protocolListener = new BaseRequest.ProtocolListener() {
        @Override
        public void onProtocolResult(int errorType, ResponseParser response, String requestTag) {
            dismissProgress();
            if (response.error == 0 || response.error == 15200) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendMessage(handler.obtainMessage(1, response.error));
            }
        }
    };

    /**
     * Shows "province city" joined by one space. areaCode is left unchanged here.
     */
    @Override
    public void onSelect(Province province, City city) {
        addressText.setText(province.getName() + " " + city.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker leaves both the text and areaCode as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    String area = resultData.getStringExtra("mall_area");
                    // areaCode is replaced only when the returned area text is non-empty, but the
                    // text view is set either way. So an empty result blanks the label and keeps
                    // the previous code.
                    if (!TextUtils.isEmpty(area)) {
                        areaCode = resultData.getStringExtra("mall_code");
                    }
                    addressText.setText(area);
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.address_layout) {
            // Request code 2 must match the case in onActivityResult for the picked area to be
            // applied.
            NaviEngine.doJumpForwardWithResult(activity, new Intent(activity, MallAreaCheckActivity.class), 2);
        } else if (id == R.id.address_save_btn) {
            // Type 1 is a save. A new address is sent with id "0"; an edit reuses the existing
            // address id.
            if (address == null)
                save(1, "0");
            else
                save(1, address.getAddressId());
        } else if (id == R.id.address_del_btn) {
            // Type 2 asks the server to delete the address being edited.
            save(2, address.getAddressId());
        }
    }

    /**
     * Builds and submits one DetailRecord, reusing its generic fields: name carries the type, code
     * the address id, image the area code, startTime the landline, description the receiver,
     * endTime the mobile, address the street and phone the zip code. For example, a save of a new
     * address sends name "1" and code "0". The customer id is set only when a user is logged in.
     * When validation fails, nothing is sent and no dialog is shown.
     */
    private void save(int type, String addressId) {
        DetailRecord dr = new DetailRecord();
        CustomerInfo ci = UserManager.getInstance(this).getCurrentUser();
        if (ci != null) {
            dr.setId(ci.getCustomerId());
        }
        String receiver = nameEdit.getText().toString();
        String receiverPhone = mobileEdit.getText().toString();
        String detailAddr = detailAddressEdit.getText().toString();
        String zipcode = postCodeEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        if (validateInput(receiver, receiverPhone, detailAddr, zipcode, phone)) {
            dr.setName("" + type);
            dr.setCode("" + addressId);
            dr.setImage(areaCode);
            dr.setStartTime(phone);
            dr.setDescription(receiver);
            dr.setEndTime(receiverPhone);
            dr.setAddress(detailAddr);
            dr.setPhone(zipcode);
            showProgress();
            MallApi.submitWithParams(MallAdressNewActivity.this, dr, protocolListener);
        }
    }

    /**
     * Checks the fields in a fixed order and shows only the first failing message. For example, an
     * empty name toasts please_input_receiver and returns false even if the other fields are also
     * empty. The mobile must pass InputValidator.isValidPhone. The landline value is accepted as
     * entered.
     */
    private boolean validateInput(String receiver, String receiverPhone, String detailAddr, String zipcode, String phone) {
        boolean validate = false;
        if (TextUtils.isEmpty(receiver)) {
            ToastHelper.showMessage(this, R.string.please_input_receiver);
        } else if (TextUtils.isEmpty(receiverPhone)) {
            ToastHelper.showMessage(this, R.string.please_input_receiver_phone);
        } else if (!InputValidator.isValidPhone(receiverPhone)) {
            ToastHelper.showMessage(this, R.string.register_mobile_num_err);
        } else if (TextUtils.isEmpty(detailAddr)) {
            ToastHelper.showMessage(this, R.string.please_input_receiver_address);
        } else if (TextUtils.isEmpty(zipcode)) {
            ToastHelper.showMessage(this, R.string.please_input_receiver_zipcode);
        } else if (TextUtils.isEmpty(receiver)) {
            ToastHelper.showMessage(this, R.string.please_input_receiver);
        } else {
            validate = true;
        }
        return validate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before content is added, so it comes ahead of setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mall_new_address);
        // Kept so the anonymous listeners and the NaviEngine calls can use the activity as a
        // Context.
        this.activity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.handler = new AddressSaveHandler(this);
        addressText = (TextView) findViewById(R.id.address_tv);
        detailAddressEdit = (EditText) findViewById(R.id.detail_address_et);
        nameEdit = (EditText) findViewById(R.id.name_et);
        mobileEdit = (EditText) findViewById(R.id.mobile_et);
        phoneEdit = (EditText) findViewById(R.id.phone_et);
        postCodeEdit = (EditText) findViewById(R.id.post_code_et);
        // Any extras at all are read as an edit, and the "address" parcelable is then used
        // directly.
        if (getIntent().getExtras() != null) {
            address = (AddressBook) getIntent().getExtras().getParcelable("address");
            nameEdit.setText(address.getFirstName());
            mobileEdit.setText(address.getMobile());
            phoneEdit.setText(address.getPhone());
            detailAddressEdit.setText(address.getAddress1());
            postCodeEdit.setText(address.getZip());
            // Shows province, city and area separated by spaces, matching the format the area
            // picker returns.
            addressText.setText(address.getProvince() + " " + address.getCity() + " " + address.getArea());
            areaCode = address.getAreaSysNo();
            findViewById(R.id.address_del_btn).setVisibility(View.VISIBLE);
        }
        setupTitleBar();
        // Registers a different page tag and title for create and edit, based on whether an
        // address was passed in.
        if (address == null) {
            setPageInfoWithExtra("FC_CREAT_ADDRESS", null, null,
                    getString(R.string.address_new));
        } else {
            setPageInfoWithExtra("FC_EDIT_ADDRESS", null, null,
                    getString(R.string.address_edit));
        }
    }

    /**
     * @功能描述 : 初始化标题栏（标题与返回）
     */
    private void setupTitleBar() {
        if (address == null) {
            titleBar.setTitle(getString(R.string.address_new));
        } else {
            titleBar.setTitle(getString(R.string.address_edit));
        }
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    private void showProgress() {
        // One dialog instance is created lazily and reused. It is indeterminate and cannot be
        // cancelled by the user, so it stays up until dismissProgress runs.
        if (progressDialog2 == null) {
            progressDialog2 = ProgressDialog.show(activity, null, getString(R.string.start_activity_waiting), true, false);
        } else if (!progressDialog2.isShowing()) {
            progressDialog2.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog2 != null) {
            // cancel() hides the dialog but keeps the instance, so showProgress can show it again.
            progressDialog2.cancel();
        }
    }

    /**
     * Holds the activity only weakly, so a late server reply does not keep a closed screen alive.
     * Messages that arrive after the activity is collected are dropped.
     */
    private static class AddressSaveHandler extends Handler {

        private final WeakReference<MallAdressNewActivity> activityRef;

        public AddressSaveHandler(MallAdressNewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallAdressNewActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // RESULT_OK tells the address list screen to reload.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        break;
                    case 1:
                        // msg.obj is the numeric error code. It is turned into a string to look up
                        // the message text.
                        ToastHelper.showMessage(activity, ErrorCodes.getErrorMessage(msg.obj.toString()));
                        break;
                }
            }
        }
    }

}
