/*
 * Form for creating an invoice bill. It first asks MallApi for the bill contents (action 3), turns
 * the first form's contents into radio buttons, and records the title type, chosen content id and
 * company name as the user edits. Submitting (action 1) passes validateInput first and then sends
 * those fields. Every reply goes through the callback to BillInfoHandler, which shows the
 * contents, shows an error or returns RESULT_OK to the caller. initViews creates mHandler, so it
 * must run before the first request.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Form;
import net.zenvotro.component.protocol.datamodle.InvoiceInfo;
import net.zenvotro.component.protocol.datamodle.NamedEntity;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.NewRadioGroup;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
import org.json.JSONException;

public class MallBillInfoActivity extends MallBaseActivity implements View.OnClickListener {
    private static final String TAG = MallBillInfoActivity.class.getSimpleName();

    private RadioGroup mRadioGroup;

    private EditText mCompainEditText;

    private Handler mHandler;

    private String mBillTitleType;

    private int mSelectedPosition = 0;

    private String mBillContentId;

    private TitleBarView mTitleBarView;

    private Activity mActivity;

    /**
     * Errors forward the numeric code boxed as an Integer, so showError gets its decimal string
     * form.
     */
    private ResultCallback<Integer> mRequestCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(int errorCode, String errorMsg, String errorDes) {

            hideProgressDialog();

            mHandler.sendMessage(mHandler.obtainMessage(ACTION_ERROR, Integer.valueOf(errorCode)));

        }

        @Override
        public void onSuccess(Integer action, String result) {

            hideProgressDialog();

            // 3: bill contents loaded, 1: bill request submitted
            if (3 == action) {
                // result must be non-null, since the handler calls toString on msg.obj.
                mHandler.sendMessage(mHandler.obtainMessage(ACTION_GET_FACTURE_CONTENTS, result));
            } else if (1 == action) {
                mHandler.sendMessage(mHandler.obtainMessage(ACTION_FINISH, result));
            }

        }

    };

    /**
     * Message codes for BillInfoHandler; they need only be distinct within this class.
     */
    private final static int ACTION_GET_FACTURE_CONTENTS = 0;

    private final static int ACTION_FINISH = 1;

    private final static int ACTION_ERROR = 2;


    /**
     * A weak reference lets the activity be collected while messages are still queued; such
     * messages are then ignored.
     */
    private static class BillInfoHandler extends Handler {
        private final WeakReference<MallBillInfoActivity> mActivityRef;

        public BillInfoHandler(MallBillInfoActivity activity) {
            mActivityRef = new WeakReference<MallBillInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallBillInfoActivity activity = mActivityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ACTION_GET_FACTURE_CONTENTS:
                        activity.showBillContents(msg.obj.toString());
                        break;

                    case ACTION_FINISH:
                        activity.finishWithResult(msg.obj.toString());
                        break;

                    case ACTION_ERROR:
                        activity.showError(msg.obj.toString());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mall_billinfo_layout);
        mActivity = this;

        initTitleBar();
        // Creates mHandler before the request below can answer.
        initViews();

        showProgressDialog(R.string.load_acvt_wait);
        MallApi.submitInvoice(mActivity, buildRequest(3),
                mRequestCallback);

        setPageInfoWithExtra("FC_EDIT_INVOICE", null, null,
                getString(R.string.mall_bill_info));
    }

    // action 3 requests the bill contents, action 1 submits the bill request
    private InvoiceInfo buildRequest(int action) {
        // Every request carries the customer id as key and the action number as a string value.
        InvoiceInfo record = new InvoiceInfo();
        String userKey = UserManager.getInstance(mActivity).getCurrentUser().getCustomerId();
        record.setKey(userKey);
        record.setValue(action + "");

        if (1 == action) {
            // The submit request packs the form into generic fields: summary is fixed at "0",
            // imageUrl carries the title type, linkUrl the content id, status the company text and
            // label mSelectedPosition as a string.
            record.setSummary("0");
            record.setImageUrl(mBillTitleType);
            record.setLinkUrl(mBillContentId);
            record.setStatus(mCompainEditText.getText().toString());
            record.setLabel(mSelectedPosition + "");
        }

        return record;

    }

    private void showError(String errorCode) {
        // Only code 10805 gets its own message from ErrorCodes; any other code, say "500", shows
        // the generic request error.
        if (errorCode.equals("10805")) {
            ToastHelper.showMessage(this, ErrorCodes.getErrorMessage(errorCode));
        } else {
            ToastHelper.showMessage(this, R.string.mall_request_error);
        }
    }

    /**
     * result is not read; the caller only sees RESULT_OK, which makes the list screen refetch.
     */
    private void finishWithResult(String result) {
        setResult(RESULT_OK);
        NaviEngine.doJumpBack(mActivity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.sure_btn:
                // The progress dialog is shown only when the input passes and a request is
                // actually sent.
                if (validateInput()) {
                    showProgressDialog(R.string.load_acvt_wait);
                    MallApi.submitInvoice(mActivity, buildRequest(1),
                            mRequestCallback);
                }
                break;

            default:
                break;
        }

    }

    /**
     * A company name is required only when the title type is "1", and a content must always be
     * chosen. For example, type "0" with an empty name and content "7" is valid, while type "1"
     * with an empty name is not.
     */
    private boolean validateInput() {
        boolean valid = false;
        // a company title ("1") needs a company name
        if (TextUtils.isEmpty(mCompainEditText.getText().toString())
                && "1".equals(mBillTitleType)) {
            ToastHelper.showMessage(this, R.string.mall_input_company_name);
        } else if (TextUtils.isEmpty(mBillContentId)) {
            ToastHelper.showMessage(this, R.string.mall_check_bill_content);
        } else {
            valid = true;
        }
        return valid;
    }

    private void initViews() {
        mHandler = new BillInfoHandler(this);
        mRadioGroup = (RadioGroup)findViewById(R.id.billContent_rg);
        mCompainEditText = (EditText)findViewById(R.id.company_et);

        NewRadioGroup billTitleType = (NewRadioGroup)findViewById(R.id.billTitle_rg);
        // The listener is attached before rb1 is checked; until a title button fires it,
        // mBillTitleType stays null.
        billTitleType.setOnCheckedChangeListener(billTitleListener);
        ((RadioButton)findViewById(R.id.bill_title_rb1)).setChecked(true);
    }

    private void initTitleBar() {
        mTitleBarView = (TitleBarView)findViewById(R.id.title_bar);
        mTitleBarView.setTitle(getString(R.string.mall_bill_info));
        mTitleBarView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(mActivity);
            }
        });
    }

    private NewRadioGroup.OnCheckedChangeListener billTitleListener =
            new NewRadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(NewRadioGroup group, int checkedId) {

                    if (checkedId == R.id.bill_title_rb1) {
                        mBillTitleType = "0";
                    } else if (checkedId == R.id.bill_title_rb2) {
                        mBillTitleType = "1";
                    }


                }

            };

    private void showBillContents(String resultJson) {
        // The listener is attached before the buttons exist, so picking any of them updates
        // mBillContentId.
        mRadioGroup.setOnCheckedChangeListener(contentCheckListener);

        List<Form> forms = parseBills(resultJson);
        // Only the first form's contents are used; an empty or unparsable reply leaves forms
        // empty, and get(0) then throws.
        List<NamedEntity> contents = forms.get(0).getContents();
        for (int i = 0; i < contents.size(); i++) {

            RadioButton radioButton = new RadioButton(mActivity);
            radioButton.setText(contents.get(i).getName());
            // The content's sysNo becomes the view id, so it must parse as an int.
            // contentCheckListener turns it back into a string, so "12" becomes id 12 and then
            // mBillContentId "12".
            radioButton.setId(Integer.parseInt(contents.get(i).getSysNo()));
            mRadioGroup.addView(radioButton);
        }
    }

    private List<Form> parseBills(String billsJson) {
        List<Form> forms = new ArrayList<Form>();
        try {
            JSONArray jsonArray = new JSONArray(billsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                Form form = new Form(jsonArray.getString(i));
                if (null != form) {
                    forms.add(form);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[] {
                    TAG, e.getMessage()
            });
        }
        return forms;
    }

    private RadioGroup.OnCheckedChangeListener contentCheckListener =
            new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked view id is the content sysNo set in showBillContents.
                    mBillContentId = checkedId + "";

                }

            };

}
