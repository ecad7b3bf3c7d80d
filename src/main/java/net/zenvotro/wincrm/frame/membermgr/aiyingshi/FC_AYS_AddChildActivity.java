/*
 * Adds a new child record, or edits the one passed in the "extra_child_info" extra, for the
 * signed-in user. onCreate reads the extra, sets up the title and views, and prefills name, gender
 * and birthday. The birthday picker writes the year, month and day fields through setBirthday,
 * whose confirm dialog can reopen the picker. On submit the form is checked, the child becomes the
 * only item of the user's account object, and a CallbackRequest uploads its JSON. AddChildHandler
 * receives the result: on success it stores the returned account, broadcasts a child-changed
 * action and closes the page; otherwise it shows a mapped error message.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.CallbackRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

/**
 * 添加或者修改宝宝信息
 */
public class FC_AYS_AddChildActivity extends BaseWinstatActivity implements
        View.OnClickListener, BaseRequest.ProtocolListener
{
    private TitleBarView titleBar;

    private EditText nameEdit;

    private TextView birthdayView;

    private RadioButton maleRadio, femaleRadio;

    private UserManager userMgr;
    /**
     * Current user from UserManager. When it is null, onCreate sends the user to login and creates
     * none of the views or the handler.
     */
    private CustomerInfo loginMgr;

    /**
     * Child being edited. Null means add mode, which decides the title, the page tag text and
     * whether submit creates a new item or updates this one.
     */
    private UserAccount2.ChildItem childInfo;

    /**
     * Selected birthday, with the month 0-based as in Calendar. Year and day stay 0 until a
     * birthday is loaded or picked, and showDatePicker and validateAndSubmit treat that as not
     * set.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Kept so that onSubmitSuccess can read the callback result, source id and source type of the
     * last submit.
     */
    private CallbackRequest protocol;
    private AddChildHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_ays_addchild_layout);
        
        this.userMgr = UserManager.getInstance(this);
        this.loginMgr = this.userMgr.getCurrentUser();
        if (null == this.loginMgr)
        {
            NaviEngine.doJumpToLogin(this, -1);
        }
        else
        {
            this.handler = new AddChildHandler(this);
            // Present only when editing. The cast relies on the caller putting a ChildItem under
            // this key.
            this.childInfo = (UserAccount2.ChildItem) this.getIntent().getSerializableExtra("extra_child_info");
            
            this.setupTitleBar();
            this.initViews();
            // Must follow initViews, since it writes into the name field, the radio buttons and
            // the birthday label.
            this.fillFromChildInfo();
            
            if (null != this.childInfo)
                this.setPageInfoWithExtra("FC_BABY_INFO", null, null, this.getString(R.string.member_edit_baby));
            else
                this.setPageInfoWithExtra("FC_BABY_INFO", null, null, this.getString(R.string.member_add_baby));
        }
    }

    private void setupTitleBar()
    {
        this.titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        this.titleBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NaviEngine.doJumpBack(FC_AYS_AddChildActivity.this);
            }
        });
        
        if (null != this.childInfo)
            this.titleBar.setTitle(this.getString(R.string.member_edit_baby));
        else
            this.titleBar.setTitle(this.getString(R.string.member_add_baby));
    }

    private void initViews()
    {
        this.nameEdit = (EditText) this.findViewById(R.id.acvt_ays_addchild_name_v);
        this.birthdayView = (TextView) this.findViewById(R.id.acvt_ays_addchild_brith_v);
        this.birthdayView.setOnClickListener(this);
        this.maleRadio = (RadioButton) this.findViewById(R.id.acvt_ays_addchild_gender_m_v);
        this.femaleRadio = (RadioButton) this.findViewById(R.id.acvt_ays_addchild_gender_f_v);
        
        this.findViewById(R.id.acvt_ays_addchild_ok_v).setOnClickListener(this);
    }

    private void fillFromChildInfo()
    {
        if (null != this.childInfo)
        {
            this.nameEdit.setText(this.childInfo.getName());
            
            // Gender codes: "1" checks the male button and "0" the female one. Any other value
            // leaves both unchecked, so validateAndSubmit will ask for a gender.
            if ("1".equals(this.childInfo.getSex()))
                this.maleRadio.setChecked(true);
            else if ("0".equals(this.childInfo.getSex()))
                this.femaleRadio.setChecked(true);
            
            String birthday = this.childInfo.getBirthday();
            if (!TextUtils.isEmpty(birthday))
            {
                // Only the first 10 characters are kept for parsing and display, so a 19-character
                // value with a time part shows just its first 10.
                if (birthday.length() > 10)
                    birthday = birthday.substring(0, 10);
                
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(TimeUtils.parseTime(birthday));
                this.year = cal.get(Calendar.YEAR);
                this.month = cal.get(Calendar.MONTH);
                this.day = cal.get(Calendar.DAY_OF_MONTH);
                this.birthdayView.setText(birthday);
            }
        }
    }

    @SuppressLint("NewApi")
    private void showDatePicker() {
        Calendar defaultCal = Calendar.getInstance();
        // Opens on the stored birthday when one is set, otherwise on today. Month may be 0
        // (January), so only year and day are checked.
        if (year > 0 && day > 0) {
            defaultCal.set(Calendar.YEAR, year);
            defaultCal.set(Calendar.MONTH, month);
            defaultCal.set(Calendar.DAY_OF_MONTH, day);
        }

        final BirthdayPickerDialog picker = new BirthdayPickerDialog(this,
                defaultCal.get(Calendar.YEAR), defaultCal.get(Calendar.MONTH),
                defaultCal.get(Calendar.DAY_OF_MONTH));

        // The selectable range runs from 50 years before now up to now.
        Calendar max = Calendar.getInstance();
        picker.setMaxDate2(max.getTimeInMillis());
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -50);
        picker.setMinDate2(min.getTimeInMillis());
        picker.setTitleRes(R.string.calendar_input_baby_birthday);
        picker.setListener(new BirthdayPickerDialog.OnDateSelectedListener()
        {

            @Override
            public void onDateSelected(int y, int m, int d)
            {
                setBirthday(y, m, d);
            }
        });

        picker.show();
    }

    private void setBirthday(int y, int m, int d)
    {
        // A rejected date leaves the previous year, month, day and label unchanged.
        if (BabyBirthdayUtil.isFutureDate(y, m, d))
        {
            ToastHelper.showMessage(this, R.string.member_info_invalid_birthday);
            return;
        }
        
        if (BabyBirthdayUtil.isOlderThan50(y, m, d))
        {
            ToastHelper.showMessage(this, R.string.member_info_invalid_birthday_50);
            return;
        }
        

        this.year = y;
        this.month = m;
        this.day = d;

        final String s = TimeUtils.formatDate(this.year, this.month, this.day);

        String tips;
        // The 18-year check must come first, because any date at least 18 years back also passes
        // the 6-year check. Younger children get the general tips text with the formatted date.
        if (BabyBirthdayUtil.isAtLeast18(y, m, d))
            tips = this.getString(R.string.member_modify_babyinfo_18);
        else if (BabyBirthdayUtil.isAtLeast6(y, m, d))
            tips = this.getString(R.string.member_modify_babyinfo_6);
        else
            tips = this.getString(R.string.mmbr_ays_reg_birth_tips, s);
        
        this.birthdayView.setText(s);

        // The dialog appears after the label is updated. Its modify button reopens the picker, so
        // the user can choose again before submitting.
        showConfirmDialog(tips);
    }

    private void showConfirmDialog(String message)
    {
        MessageOptions options = new MessageOptions();
        options.title = this.getString(R.string.noticeuser_hint);
        options.message = message;
        options.positiveText = this.getString(R.string.string2_modify);
        options.positiveCallback = new Runnable()
        {
            @Override
            public void run()
            {
                showDatePicker();
            }
        };
        // The OK button gets no callback here, so the chosen date simply stays in place.
        options.negativeText = this.getString(R.string.ok);
        DialogFactory.createMessageDialog(this, options);
    }

    private void validateAndSubmit()
    {
        String childName = nameEdit.getEditableText().toString().trim();
        boolean validGender = maleRadio.isChecked() || femaleRadio.isChecked();
        // Month is not checked because 0 is a valid January value. For example, 5 January 2020 is
        // stored as year 2020, month 0, day 5.
        boolean validBirthday = year > 0 && day > 0;

        if (TextUtils.isEmpty(childName) || !validGender || !validBirthday)
        {
            ToastHelper.showMessage(this, R.string.member_complete_babyinfo_hint);
        }
        else
        {
            this.submit();
        }
    }

    private void submit()
    {
        String name = this.nameEdit.getEditableText().toString().trim();
        // validateAndSubmit, the only caller, has already required a checked radio button, so
        // gender ends up as "1" or "0".
        String gender = null;
        if (this.maleRadio.isChecked())
        {
            gender = "1";
        }
        else if (this.femaleRadio.isChecked())
        {
            gender = "0";
        }
        
        this.showLoading(R.string.onsubmiting);

        // The account object is emptied of children and then given only this child, so the request
        // body carries just the record being added or edited.
        UserAccount2 userInfo = this.getOrCreateUserInfo();
        userInfo.clearItems();

        String birthday = TimeUtils.formatDate(this.year, this.month, this.day);
        // In add mode the new item is kept in childInfo. A later submit from the same screen
        // therefore updates it instead of creating another.
        if (null == this.childInfo)
        {
            this.childInfo = userInfo.createItem(null, name, birthday, gender);
        }
        else
        {
            this.childInfo.setName(name);
            this.childInfo.setBirthday(birthday);
            this.childInfo.setSex(gender);
        }
        userInfo.addItem(this.childInfo);

        // The upload uses the account's customer id and password, and the response arrives in
        // onProtocolResult.
        this.protocol = new CallbackRequest(this, userInfo.toJson(), userInfo.getCustomerId(), userInfo.getPassword());
        this.protocol.setListener(this);
        this.protocol.sendWithBytes(true);
    }

    private UserAccount2 getOrCreateUserInfo()
    {
        // When UserManager has no stored token, falls back to a fresh account built from the
        // logged-in user's id and password.
        UserAccount2 userInfo = this.userMgr.getUserToken();
        if (null == userInfo)
        {
            userInfo = new UserAccount2(this.loginMgr.getCustomerId(), this.loginMgr.getPassword());
        }
        return userInfo;
    }

    @Override
    public void onProtocolResult(int reqType, ResponseParser respParser, String extraInfo)
    {
        // The result goes through the handler, which was created on the main thread in onCreate.
        // Dismissing the dialog, showing toasts and navigating therefore run on that thread.
        Message msg = this.handler.obtainMessage();
        if (respParser.error == 0)
        {
            msg.what = AddChildHandler.ACTION_SUBMIT_SUCCESS;
        }
        else
        {
            msg.what = AddChildHandler.ACTION_SUBMIT_FAIL;
            msg.obj = this.getErrorMessage(respParser.error);
        }

        this.handler.sendMessage(msg);
    }

    private String getErrorMessage(int errCode)
    {
        String msg = null;
        switch (errCode)
        {
            // 43801 and 43802 share one message, 43804 has its own, and any other nonzero code
            // gets the general failure text.
            case 43801:
            case 43802:
                msg = this.getString(R.string.mmbr_baby_same_name);
                break;
            case 43804:
                msg = this.getString(R.string.mmbr_baby_upd_forbidden);
                break;
            default:
                msg = this.getString(R.string.subs_fail);
                break;
        }

        return msg;
    }

    private void onSubmitSuccess()
    {
        // A customer id or password missing from the returned account is filled from the request's
        // source id and source type before the account is stored.
        UserAccount2 info = new UserAccount2(this.protocol.getCallbackResult());
        if (TextUtils.isEmpty(info.getCustomerId()))
        {
            info.setCustomerId(this.protocol.getSourceId());
        }
        if (TextUtils.isEmpty(info.getPassword()))
        {
            info.setPassword(this.protocol.getSourceType());
        }
        UserInfoStore.storeUserWithChild(this, info.toJson());

        // Announces the child change with this action, then confirms with a toast and closes the
        // page.
        this.sendBroadcast(new Intent("net.zenvotro.wincrm.action_child_info_changed"));

        ToastHelper.showMessage(this, R.string.subs_ok);
        NaviEngine.doJumpBack(this);
    }

    @Override
    public void onClick(View v)
    {
        // The confirm button submits and the birthday label opens the picker. Other ids are
        // ignored.
        int id = v.getId();
        if (id == R.id.acvt_ays_addchild_ok_v)
        {
            this.validateAndSubmit();
        }
        else if (id == R.id.acvt_ays_addchild_brith_v)
        {
            this.showDatePicker();
        }
    }

    /**
     * Static, and holds the activity through a WeakReference so a pending result does not keep a
     * finished activity alive. Messages that arrive after the activity is collected are dropped.
     */
    public static class AddChildHandler extends Handler
    {
        public static final int ACTION_SUBMIT_SUCCESS = 11;
        public static final int ACTION_SUBMIT_FAIL = 12;

        private WeakReference<FC_AYS_AddChildActivity> activityRef;

        public AddChildHandler(FC_AYS_AddChildActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FC_AYS_AddChildActivity activity = this.activityRef.get();
            if (null == activity)
                return;
            // The waiting dialog is dismissed on every result, success or failure.
            activity.dismissLoading();

            switch (msg.what)
            {
                case ACTION_SUBMIT_SUCCESS:
                    activity.onSubmitSuccess();
                    break;
                case ACTION_SUBMIT_FAIL:
                    // For failures, obj holds the text chosen by getErrorMessage.
                    ToastHelper.showMessage(activity, msg.obj.toString());
                    break;
            }
        }
    }
}
