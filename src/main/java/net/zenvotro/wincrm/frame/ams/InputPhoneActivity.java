/*
 * Asks for a phone number and passes a valid, trimmed one to AmsNotifier.saveAndUploadNumber
 * before closing. Leaving through back or destruction raises AmsNotifier.phoneSetFlag to at least
 * 1. Destruction also posts AMS_INPUT_PHONE_END on MsgCenter, whether or not a number was saved.
 * onCreate calls AmsNotifier.scheduleNotifies.
 */
package net.zenvotro.wincrm.frame.ams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;

public class InputPhoneActivity extends WinStatBaseActivity {

    private Button submitButton;
    private EditText phoneEditText;

    private void savePhoneNumber() {
        String phoneNo = phoneEditText.getText().toString();
        // Validation runs on the raw text, but the number is trimmed before it is saved. An
        // invalid entry keeps the screen open and shows a toast.
        if (TextUtils.isEmpty(phoneNo) || !InputValidator.isValidPhone(phoneNo)) {
            ToastHelper.showMessage(this, R.string.input_valid_phone);
            return;
        }
        AmsNotifier.saveAndUploadNumber(this, phoneNo.trim());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Values of 1 or more are left as they are, and lower values are raised to 1.
        int curval = AmsNotifier.phoneSetFlag.get();
        if (curval < 1) {
            AmsNotifier.phoneSetFlag.setValue(1);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_ams_input_phone_layout);
        phoneEditText = (EditText) findViewById(R.id.editPhone);
        submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                savePhoneNumber();
            }
        });
        AmsNotifier.scheduleNotifies(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int curval = AmsNotifier.phoneSetFlag.get();
        if (curval < 1) {
            AmsNotifier.phoneSetFlag.setValue(1);
        }
        MsgCenter.post(MsgType.AMS_INPUT_PHONE_END);
    }

}
