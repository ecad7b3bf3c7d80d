/*
 * Lets the user edit a member's name, mobile, address, code and poi fields, prefilled from intent
 * extras, and uploads them through UserManager as a CustomerInfo. Tapping the address field opens
 * an AddressPickerDialog preselected from the current "province city" text, and the pick comes
 * back through onAddressPicked. The title bar's right button checks the address and code, builds
 * memberInfo, starts the upload and shows a waiting dialog. SaveResultListener closes that dialog.
 * On a success code it copies memberInfo onto the cached current user and finishes; on a listed
 * failure code it shows a message.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAddress;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.wincrm.R;

public class EditAddressActivity extends WinStatBaseActivity implements AddressPickerListener {

    private Activity hostActivity;
    /*** member info data manager*/
    private UserManager userManager;
    /*** 城市数据处理*/
    private CityManager cityData;
    /*** 绑定结果监听*/
    private SaveResultListener saveListener;
    /*** 姓名*/
    private EditText nameEdit;
    /*** 联系电话*/
    private EditText mobileEdit;
    /*** 收货地址*/
    private EditText addressEdit;
    private EditText codeEdit;
    private EditText poiEdit;
    /**
     * Rebuilt on every save click and read back by SaveResultListener on success, so it always
     * holds the values of the most recent submission.
     */
    private CustomerInfo memberInfo;
    /*** 保存等待框*/
    private ProgressDialog2 waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_address_edit_layout);
        // With ChannelChecks.isCustomCityChannel() a bundled city data file is loaded, otherwise
        // null selects the default data; the address click handler uses this to turn names back
        // into Province and City objects.
        cityData = CityManager.getInstance(ChannelChecks.isCustomCityChannel() ? "/afiles/province_city_loreal.txt" : null);

        // This must run before fillFromExtras, because it binds the EditText fields that fillFromExtras
        // fills.
        initViews();

        fillFromExtras();
    }

    private void fillFromExtras() {
        // Expects the launching intent to carry extras; with none, bundle is null and the next
        // line throws. A missing key yields null, which setText shows as empty text.
        Bundle bundle = getIntent().getExtras();
        String name = bundle.getString("name");
        String mobile = bundle.getString("mobile");
        String address = bundle.getString("address");
        String houseNum = bundle.getString("code");
        String commNumm = bundle.getString("poi");
        nameEdit.setText(name);
        mobileEdit.setText(mobile);
        addressEdit.setText(address);
        codeEdit.setText(houseNum);
        poiEdit.setText(commNumm);
    }

    /**
     * 初始化控件及标题栏
     */
    private void initViews() {
        // Kept so the anonymous listeners, UserManager, the waiting dialog and navigation all use
        // this activity as their context.
        hostActivity = this;

        nameEdit = (EditText)findViewById(R.id.nameET);
        mobileEdit = (EditText)findViewById(R.id.mobileET);
        addressEdit = (EditText)findViewById(R.id.addressET);
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty text falls back to the placeholder string, so the check below treats a
                // blank field and an untouched placeholder the same way.
                String current = addressEdit.getText().toString();
                if (TextUtils.isEmpty(current)) {
                    current = EditAddressActivity.this.getString(R.string.calender_baby_address);
                }

                Province p = null;
                City c = null;

                // For the placeholder, p and c stay null and the picker opens with no
                // preselection.
                if (current.equals(EditAddressActivity.this.getString(R.string.calender_baby_address))) {

                }
                else {
                    try {
                        // Parses the "Province City" text written by onAddressPicked: everything
                        // before the first space is the province, and everything after it is the
                        // city. For example, "Zhejiang Hangzhou" gives "Zhejiang" and "Hangzhou",
                        // and "A B C" gives "A" and "B C". With no space, indexOf returns -1 and
                        // substring throws.
                        String provinceName = current.substring(0, current.indexOf(" "));
                        p = EditAddressActivity.this.cityData.getProvinceByName(provinceName);

                        String cityName = current.substring(current.indexOf(" ") + 1, current.length());
                        c = EditAddressActivity.this.cityData.getCityByName(cityName);

                    } catch (Exception e) {
                        // The exception is only logged, and the picker still opens with whatever
                        // was resolved before the failure, possibly p set and c null.
                        Logger.timeTraceError(e);
                    }
                }

                AddressPickerDialog dialog = new AddressPickerDialog(EditAddressActivity.this, p, c);
                // Registers this activity as the listener, so a pick lands in onAddressPicked.
                dialog.setListener(EditAddressActivity.this);
                dialog.show();
            }
        });

        codeEdit = (EditText)findViewById(R.id.codeET);
        poiEdit = (EditText)findViewById(R.id.poiET);

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.member_commit_address));
        titleBar.setRightBackground(R.drawable.wincrm_icon_member_number);
        titleBar.setRightBtnVisiable(View.VISIBLE);

        titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the name is trimmed; the address and code are checked as typed, so
                // whitespace-only text passes the emptiness checks.
                String name = nameEdit.getText().toString().trim();

                String address = addressEdit.getText().toString();
                // An empty address, or one equal to the detail-address placeholder, shows a
                // message dialog and returns before anything is built or uploaded.
                if (TextUtils.isEmpty(address) || address.equals(getString(R.string.member_info_detail_address))) {
                    DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                    options.message = getString(R.string.contract_improve_address_notnull);
                    DialogFactory.createMessageDialog(EditAddressActivity.this, options); //收货地址为空提示
                    return;
                }
                String mCommint = codeEdit.getText().toString();
                // The code field gets the same check and the same message, against its own
                // placeholder string.
                if (TextUtils.isEmpty(mCommint) || mCommint.equals(getString(R.string.member_info_address_title))) {
                    DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                    options.message = getString(R.string.contract_improve_address_notnull);
                    DialogFactory.createMessageDialog(EditAddressActivity.this, options);
                    return;
                }

                String mReCode = poiEdit.getText().toString();
                memberInfo = new CustomerInfo();
                List<UserAddress> addresses = new ArrayList<UserAddress>();

                // A single address marked default carries the whole field text, which is the
                // province, city and detail together.
                UserAddress a = new UserAddress();//规定此处存储详细地址信息（省市区+详细地址）
                a.setAddress1(address);
                a.setDefault(true);

                addresses.add(a);
                // Field mapping sent to the server: name goes to lastName, code to cardNo and poi
                // to firstName. The customer id is copied from the currently logged-in user.
                memberInfo.setLastName(name);

                memberInfo.setCustomerId(userManager.getCurrentUser().getCustomerId());
                memberInfo.setAddresses(addresses);
                memberInfo.setCardNo(mCommint);
                memberInfo.setFirstName(mReCode);
                // The result arrives in saveListener. The same memberInfo fields are later copied
                // onto the current user only if the result code is a success code.
                userManager.uploadData(CustomerInfo.toJsonArray(memberInfo), null, "", saveListener);

                // Shown after the upload is started; SaveResultListener dismisses it whatever the
                // result.
                showWaiting();
            }
        });

        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(hostActivity);
            }
        });

        // Assigned at the end of initViews. The click handlers above read these fields only when
        // they are clicked, which is after onCreate has finished.
        userManager = UserManager.getInstance(hostActivity);
        saveListener = new SaveResultListener();
    }


    /**
     * 显示等待框
     */
    private void showWaiting() {
        // Created lazily. dismissWaiting nulls the field, so each save builds a new dialog.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog2(hostActivity, 0, R.string.start_activity_waiting);
        }

        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * 关闭等待框
     */
    private void dismissWaiting() {
        // Clears the field only when the dialog was showing; a dialog that exists but is hidden is
        // kept and reused by showWaiting.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * Receives the upload result for the save click and applies it to the cached user or reports a
     * failure.
     */
    private class SaveResultListener implements UserCallback {
        /**
         * 回调
         */
        @Override
        public void onResult(final ResponseParser response, String tag, Object data) {
            // Runs first, so every result code closes the waiting dialog. The second call in the
            // success branch is then a no-op because the field is already null.
            dismissWaiting();
            switch (response.error) {
                case 0://success
                // Codes 0 and 412000 are both handled as success. The submitted values are written
                // into the cached current user without reloading it, and then the activity
                // finishes.
                case 412000:
                    CustomerInfo current = userManager.getCurrentUser();
                    current.setLastName(memberInfo.getLastName());
                    current.setCardNo(memberInfo.getCardNo());
                    current.setFirstName(memberInfo.getFirstName());
                    current.setAddresses(memberInfo.getAddresses());
                    dismissWaiting();
                    finish();
                    break;
                // These five codes show a failure message, posted to the main thread through
                // ThreadUtils.postMain; any other code only dismisses the dialog and leaves the
                // screen as it was.
                case 900:
                case 412001:
                case 412002:
                case 412003:
                case 412900:
                    ThreadUtils.postMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                            options.message = getString(R.string.contract_improve_submit_fail);
                            DialogFactory.createMessageDialog(EditAddressActivity.this, options); //提交错误弹框
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAddressPicked(Province p, City c) {
        // Writes "name name" with one space, the exact format the address click handler splits on,
        // for example "Zhejiang Hangzhou".
        addressEdit.setText(p.getName() + " " + c.getName());
    }
}
