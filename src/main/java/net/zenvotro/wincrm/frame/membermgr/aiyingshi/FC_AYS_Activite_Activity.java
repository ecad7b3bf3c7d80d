/*
 * Activates a member account: the user picks a city, then a RegisterRequest is sent with the
 * current user's customer id, password, mobile and the city code. The city starts from CityManager
 * and can be replaced by the result of FC_AYS_ChangeCityActivity, returned through
 * onActivityResult. The request result is moved to the UI thread and checked by
 * handleActivateResult. On success it writes the card number and city into the stored user info,
 * returns RESULT_OK and leaves the page. The cardNo field links this to onDestroy: unless a card
 * number was received, closing the page logs the user out.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.RegisterRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_AYS_Activite_Activity extends BaseWinstatActivity implements
        View.OnClickListener, CityManager.CityChangeListener {

    private static final String TAG = FC_AYS_Activite_Activity.class
            .getSimpleName();

    private UserManager userManager;

    private CustomerInfo userInfo;
    private CityManager messageManager;

    private City selectedCity;

    private TextView cityView;

    /**
     * A string resource id used as the request code; onActivityResult compares against the same
     * constant, so only the city picker's result is read.
     */
    final static private int requestCodeCity = R.string.city_selector_ok;
    private String cardNo;

    private void initActiveTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.member_active_user));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_AYS_Activite_Activity.this);
            }
        });
    }

    /**
     * Success needs both error 0 and a JSON body whose "result" object has a non-empty "cardNo". A
     * missing object or field, or unparsable JSON, counts as failure and shows a toast with the
     * message for response.error. cardNo is kept in the field even when empty, and onDestroy then
     * treats it as not activated.
     */
    private void handleActivateResult(ResponseParser response) {
        boolean success = response.error == 0;
        dismissLoading();
        if (success) {
            try {
                JSONObject json = new JSONObject(response.content);
                if (json.has("result")) {
                    JSONObject o = json
                            .getJSONObject("result");
                    if (o.has("cardNo")) {
                        cardNo = o.getString("cardNo");
                        success = !TextUtils.isEmpty(cardNo);
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                success = false;
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        if (success) {
            userInfo.setCardNo(cardNo);
            userInfo.setCityId(selectedCity.getCode());
            userInfo.setCity(selectedCity.getName());

            // Persists the updated user as a JSON array string through UserInfoStore before the
            // page returns RESULT_OK.
            UserInfoStore.storeUserInfo(FC_AYS_Activite_Activity.this,
                    CustomerInfo.toJsonArray(userInfo).toString());

            setResult(RESULT_OK);

            NaviEngine.doJumpBack(FC_AYS_Activite_Activity.this);

        } else {
            ToastHelper.showMessage(FC_AYS_Activite_Activity.this,
                    ErrorCodes.getErrorMessage(response.error));
        }
    }

    private void showSelectedCity() {
        if (selectedCity != null) {
            cityView.setText(getString(R.string.member_info_city)
                    + selectedCity.getName());
        }
    }

    /**
     * Without a chosen city only a hint toast is shown and nothing is sent.
     */
    private void submitActivation() {
        if (selectedCity == null) {
            ToastHelper.showMessage(this, R.string.member_hint_city);
        } else {
            showLoading(R.string.active_pls_wait_active);
            RegisterRequest request = new RegisterRequest(
                    FC_AYS_Activite_Activity.this,
                    userInfo.getCustomerId(),
                    userInfo.getPassword(),
                    userInfo.getMobile(),
                    selectedCity.getCode());
            request.setListener(new BaseRequest.ProtocolListener() {

                @Override
                public void onProtocolResult(int reqId, final ResponseParser response,
                        String voucher) {
                    // Handle the result on the UI thread
                    new ForegroundTask(){

                        @Override
                        public void onForeground() {
                            handleActivateResult(response);
                        }

                    }.start();
                }
            });
            request.send(true);
        }
    }

    @Override
    public void onCitySelected(City city) {
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean quickCity) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The picker returns the City as a serializable extra, and a null data intent is
            // ignored.
            if (requestCode == requestCodeCity && data != null) {
                selectedCity = (City) data
                        .getSerializableExtra("expandablecitiesactivity.selected.city");
                showSelectedCity();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ays_active_btn:
            submitActivation();
            break;
        case R.id.ays_active_city_v:
            Intent intent = new Intent(this, FC_AYS_ChangeCityActivity.class);
            NaviEngine.doJumpForwardWithResult(this, intent, requestCodeCity);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ays_active_layout);

        userManager = UserManager.getInstance(this);
        userInfo = userManager.getCurrentUser();
        messageManager = CityManager.getInstance();
        messageManager.addListener(this);

        initActiveTitleBar();

        cityView = (TextView) findViewById(R.id.ays_active_city_v);
        cityView.setOnClickListener(this);

        // The initial city comes from CityManager with no specific customer; when that is null,
        // the label keeps its layout text until the picker returns a city.
        selectedCity = messageManager.getCityFor((CustomerInfo)null);
        showSelectedCity();
        findViewById(R.id.ays_active_btn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving without a card number means activation failed, so log the user out
        if (TextUtils.isEmpty(cardNo)) {
            userManager.forceLogout(this);
        }
    }
}
