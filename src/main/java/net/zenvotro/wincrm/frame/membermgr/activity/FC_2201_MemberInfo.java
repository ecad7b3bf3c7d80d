/*
 * Lets the member add or edit one child's name, gender, birthday and province/city, then sends the
 * whole account as JSON in a callback request. The "from" extra picks the mode. With 1, the stored
 * account is reloaded on each resume and the form is filled through the handler. With 0, the form
 * starts empty with today's birthday and asks for confirmation before saving. The date picker,
 * address picker and name watcher write straight into the views and the provinceCode/cityCode
 * fields, which submit reads back as its completeness check. onProtocolResult handles the reply,
 * stores the account locally and posts a message code that MemberInfoHandler turns into toasts, a
 * broadcast or navigation.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.CallbackRequest;
import net.zenvotro.component.protocol.business.CustomerIdRequest;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;

/**
 * This is the main interface to modify information of VIP.
 */
public class FC_2201_MemberInfo extends WinStatBaseActivity
    implements BaseRequest.ProtocolListener,
               AddressPickerListener {
 
    /**
     * Same object as this, kept so the anonymous listeners and dialogs can pass it as a Context.
     */
    private Activity                 activity;
    // 1 when editing the stored member info, 0 when adding it
    private int                      from;
    /**
     * Statistics page code, fixed in onCreate and passed to setPageInfo.
     */
    private String                   pageCode;
    private String                   pfc;
    
    private TitleBarView             titleBar;
    private EditText                 nameInput;
    private RadioButton              radioMale;
    private RadioButton              radioFemale;
    private TextView                 birthdayDisplay;
    private TextView                 addressInput;
    private Button                   updateButton;
    private ProgressDialog           waitDialog;
    private CityManager              areaData;
    
    /**
     * Region codes of the chosen address. Both stay null until onAddressPicked or fillChildInfo
     * sets them, and submit refuses to save while either is null.
     */
    private String                   provinceCode;
    private String                   cityCode;
    
    /**
     * Kept because onProtocolResult reads the callback result and the source id and type from it.
     */
    private CallbackRequest          updateRequest;
    /**
     * Read by the type 175 branch of onProtocolResult.
     */
    private CustomerIdRequest        addRequest;
    
    /**
     * Account being saved. In edit mode it is taken from the user manager on each resume; in add
     * mode it is built on save if it is still null.
     */
    private UserAccount2             memberData;
    private MemberInfoHandler        handler;
    private UserManager              userManager;
    
    /**
     * Read after a successful add, to choose between syncing calendar alerts and opening the main
     * screen, or just returning to the caller.
     */
    private boolean                  initLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.wincrm_acvt_mmbr_basic_info_layout);
        activity = this;

        pageCode = "FC_2201";

        Intent i = getIntent();

        if (i != null) {
            // Without the extra the page opens in edit mode; if there is no intent at all, from
            // keeps its default 0. from must be set before initViews, which reads it for the
            // gender and birthday setup.
            from = i.getIntExtra("from", 1);
            pfc = i.getStringExtra("pfc");
            initLogin = i.getBooleanExtra("init_login", false);
        }

        // set page info, for statistics purpose
        setPageInfo(pageCode, null, pfc);
        setPageDescription(getString(R.string.member_info_title));

        initViews();
        initTitleBar(from);

        handler = new MemberInfoHandler(this);

        String cityFile = null;
        // Brand channels load region data from their own file; otherwise getInstance is called
        // with null.
        if (ChannelChecks.isBrandChannel()) {
           cityFile = "/afiles/province_city_loreal.txt";
        }
        
        areaData = CityManager.getInstance(cityFile);
        userManager = UserManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reloaded on every resume, so coming back to this page shows the stored account. Filling
        // is posted as message 10 and not done inline.
        if (from == 1) {
            memberData = userManager.getUserToken();
            handler.sendEmptyMessage(10);
        }
    }
    
    /**
     * Back is always consumed here; handleBack decides between leaving directly and asking
     * first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // intercept back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Counts bytes in GB2312, where an ASCII character takes one byte and a Chinese character two,
     * so "ab" plus three Chinese characters gives 8. Returns 0 if encoding throws.
     */
    private int getGbLength(String str) {
        int len = 0;
        try {
            byte[] b = str.getBytes("gb2312");
            len = b.length;
        } catch (Exception e) {
            Logger.timeTraceError(e);
            len = 0;
        }
        return len;
    }
    
    /**
     * Cuts str to at most limit GB2312 bytes without splitting a double-byte character. Both bytes
     * of such a character are negative as Java bytes, so it counts the negative bytes among the
     * first limit. For "a" plus six Chinese characters (13 bytes) and limit 12, the first 12 bytes
     * hold 11 negative ones, an odd count, so 11 bytes are kept: "a" plus five characters. Returns
     * str unchanged when it already fits, and "" on an encoding error.
     */
    private String truncateGb(String str, int limit) {
        String r = "";
        String gb2312 = "gb2312";
        int count  = 0;
        try {
            byte[] b = str.getBytes(gb2312);
            if (b.length > limit) {
                for (int i = 0; i < limit; i++) {
                    if (b[i] < 0) {
                        count++;
                    }
                }

                // an odd count means the cut would split a double-byte character
                if (count % 2 == 0) {
                    r = new String(b, 0, limit, gb2312);
                } else {
                    r = new String(b, 0, limit - 1, gb2312);
                }
            } else {
                r = str;
            }
        } catch (Exception e) {
            Logger.timeTraceError(e);
            r = "";
        }
        
        return r;
    }
    
    /**
     * The title is the same in both modes. The title-bar back button goes through handleBack, just
     * like the hardware key.
     */
    private void initTitleBar(final int from) {
        titleBar.setBackTitle("");
        titleBar.setBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });

        titleBar.setTitle(getString(R.string.member_add_userinfo));
    }
    
    /**
     * check if birthday is valid, i.e. not later than today
     * @return true if birthday is valid
     */    
    private boolean isBirthdayValid(int y, int m, int d) {
        // Compares year, then month, then day against now in the GMT+8 zone, and today itself
        // counts as valid. The month is zero-based, as both Time.month and the DatePicker callback
        // give it, so a month value of 0 means January.
        boolean valid = false;
        Time t = new Time("GMT+8");
        t.setToNow();
        
        int year = t.year;
        int month = t.month;
        int day = t.monthDay;
        
        if (y > year)
            valid = false;
        else if (y < year)
            valid = true;
        else {
            if (m > month)
                valid = false;
            else if (m < month)
                valid = true;
            else {
                if (d > day)
                    valid = false;
                if (d < day)
                    valid = true;
                if (d == day)
                    valid = true;
            }
        }
        
        return valid;
    }
    
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        
        /* init gender */
        radioMale = (RadioButton) findViewById(R.id.radioMale);
        radioFemale = (RadioButton) findViewById(R.id.radioFemale);
        
        nameInput = (EditText) findViewById(R.id.name_input);
        nameInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Keeps the name within 12 GB2312 bytes, that is 12 ASCII or 6 Chinese characters.
                // Deleting from the truncated string's char length to the end fires this watcher
                // again, but the shorter text passes the check, so it stops there.
                if (getGbLength(s.toString()) > 12) {
                    String out = truncateGb(s.toString(), 12);
                    nameInput.getText().delete(out.length(), s.toString().length());
                }
            }
        });
        
        /* init update button */
        updateButton = (Button) findViewById(R.id.update_userinfo);
        updateButton.setTextColor(Color.WHITE);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        /* init birthday */
        initBirthday();

        /* init address */
        initAddress();

        /* disable modify gender */
        if (from == 1) {
            // In edit mode the gender cannot be changed here; fillChildInfo sets it from the
            // stored data.
            radioMale.setClickable(false);
            radioFemale.setClickable(false);
        }
        
        TextView tv = (TextView) findViewById(R.id.explain);
        // The vaccine channel shows only the second explanation; other channels put the first one
        // before it, coloured red.
        if (ChannelChecks.isVaccineChannel()) {
            tv.setText(R.string.add_userinfo_explain_1);
        } else {
            String content0 = getString(R.string.add_userinfo_explain_0);
            String content1 = getString(R.string.add_userinfo_explain_1);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(content0);
            ssb.append(content1);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, content0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ssb);
        }
    }
    
    /**
     * Returns "1" when male is checked, otherwise "0". fillChildInfo reads the same codes back.
     */
    private String selectedGender() {
        String gender = "0";

        if (radioMale.isChecked()) {
            gender = "1";
        }

        return gender;
    }

    /**
     * Edit mode leaves at once. Add mode shows a quit prompt and leaves only on confirm.
     */
    private void handleBack() {
        if (from == 1) {
            NaviEngine.doJumpBack(activity);
        } else {
            DialogFactory.MessageOptions opts = new DialogFactory.MessageOptions();
            opts.message = getString(R.string.quit_app);
            opts.onConfirm = new Runnable() {
                @Override
                public void run() {
                    NaviEngine.doJumpBack(activity);
                }
            };
            DialogFactory.createMessageDialog(activity, opts);
        }
    }
    
    private void submit() {
        String name = nameInput.getText().toString();
        String birthday = birthdayDisplay.getText().toString();

        // The birthday must differ from its placeholder text, and both province and city codes
        // must have been set by the address picker or fillChildInfo.
        if (!TextUtils.isEmpty(name)
                && !birthday.equals(getString(R.string.calender_baby_birthday))
                && provinceCode != null && cityCode != null) {
            // Adding asks for confirmation, with a re-edit option, and saves only through the
            // positive button; editing saves straight away.
            if (from == 0) {
                DialogFactory.MessageOptions opts = new DialogFactory.MessageOptions();
                opts.message = activity.getString(R.string.member_modify_babyinfo_hint);
                opts.negativeText = getString(R.string.calendar_edite_aglin);
                opts.positiveText = getString(R.string.calendar_save);
                opts.positiveCallback = new Runnable() {
                    @Override
                    public void run() {
                        saveMemberInfo();
                    }
                };

                DialogFactory.createMessageDialog(activity, opts);
            } else {
                saveMemberInfo();
            }
        } else {
            DialogFactory.OneButtonOptions oneButtonOptions = new DialogFactory.OneButtonOptions();
            oneButtonOptions.message = getString(R.string.member_complete_babyinfo_hint);
            DialogFactory.createOneButtonDialog(activity, oneButtonOptions);
        }
    }
    
    /**
     * Shows a non-cancelable progress dialog that onProtocolResult closes when the reply arrives.
     * Edit mode overwrites the first child of the loaded account, so memberData must hold at least
     * one child. Add mode builds the account from the current user's id and password if needed,
     * then replaces all children with one new child.
     */
    private void saveMemberInfo() {
        String name = nameInput.getText().toString();
        String birthday = birthdayDisplay.getText().toString();
        String gender = selectedGender();

        waitDialog = ProgressDialog.show(activity, null, getString(R.string.member_info_update_wait), true, false);

        if (from == 1) {
            UserAccount2.ChildItem cur = memberData.getChildren().get(0);
            cur.setName(name);
            cur.setGender(gender);
            cur.setBirthday(birthday);
        } else {
            String cellphone = UserManager.getInstance(activity).getCurrentUser().getCustomerId();
            String password = UserManager.getInstance(activity).getCurrentUser().getPassword();

            if (memberData == null) {
                memberData = new UserAccount2(cellphone, password);
            }
            memberData.clearChildren();

            UserAccount2.ChildItem child = memberData.createItem(null, name, birthday, gender);
            memberData.addChild(child);
        }

        // In both modes the region codes are set on the account before it is serialized.
        memberData.setProvinceCode(provinceCode);
        memberData.setCityCode(cityCode);

        // make request
        if (memberData != null) {
            // The whole account goes out as JSON together with its id and password, and the reply
            // comes back to onProtocolResult as this listener.
            updateRequest = new CallbackRequest(activity,
                    memberData.toJson(),
                    memberData.getCustomerId(),
                    memberData.getPassword());

            updateRequest.setListener(this);
            updateRequest.send(true);
        }
    }
    
    private void initBirthday() {
        birthdayDisplay = (TextView) findViewById(R.id.birthday_display);

        // Only adding lets the birthday be picked, starting at today's date. In edit mode the
        // value comes from fillChildInfo.
        if (from == 0) {
            birthdayDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayPicker();
                }
            });
            birthdayDisplay.setText(TimeUtils.formatDate(System.currentTimeMillis()));
        }
    }

    private void initAddress() {
        addressInput = (TextView) findViewById(R.id.address_input);
        addressInput.setOnClickListener(addressClickListener);
    }
    
    View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the address field is wired to this listener; any other id is ignored.
            switch (v.getId()) {
                case R.id.address_input: {
                    showAddressPicker();
                }
                break;
                default:
                break;
            }
        }
    };

    /* show birthday picker */
    private void showBirthdayPicker() {
        // The picker opens at the device's current date, not at the date being shown.
        Calendar calendar = Calendar.getInstance();
        Dialog dialog = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker,
                        int y, int m, int d) {
                    // A future date shows an error dialog and leaves the shown birthday unchanged.
                    boolean valid = isBirthdayValid(y, m, d);
                    
                    if (!valid) {
                        DialogFactory.OneButtonOptions oneButtonOptions = new DialogFactory.OneButtonOptions();
                        oneButtonOptions.message = getString(R.string.member_info_invalid_birthday);
                        DialogFactory.createOneButtonDialog(activity, oneButtonOptions);
                    } else {
                        birthdayDisplay.setText(TimeUtils.formatDate(y, m, d));
                    }
                }
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(R.string.member_info_set_birthday);
        dialog.show();
    }

    private void showAddressPicker() {
        String addressInputStr = addressInput.getText().toString();
        Province p = null;
        City c = null;

        // The display text is "province city", as written by onAddressPicked and fillChildInfo. It
        // is split at the first space, so the text must hold one. For the placeholder, the picker
        // opens with nothing preselected.
        if (!addressInputStr.equals(getString(R.string.calender_baby_address))) {
            String provinceName = addressInputStr.substring(0, addressInputStr.indexOf(" "));
            p = areaData.getProvinceByName(provinceName);
            
            String cityName = addressInputStr.substring(addressInputStr.indexOf(" ") + 1, addressInputStr.length());
            c = areaData.getCityByName(cityName);
        }

        // p and c stay null when the field still shows its placeholder, so nothing is preselected.
        AddressPickerDialog build = new AddressPickerDialog(this, p, c);
        build.setListener(this);
        build.show();
    }

    /**
     * Static handler that holds the activity weakly, so queued messages do not keep a finished
     * page alive; messages that arrive after it is collected are dropped. Codes: 10 fills the
     * form, 11 means saved, 12 means the save failed with the error text in obj. Any other code,
     * including 0, does nothing.
     */
    public static class MemberInfoHandler extends Handler {
        private WeakReference<FC_2201_MemberInfo> activityRef;
        
        public MemberInfoHandler(FC_2201_MemberInfo activity) {
            activityRef = new WeakReference<FC_2201_MemberInfo>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            FC_2201_MemberInfo activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // member info loaded
                    case 10: {
                        activity.fillChildInfo();
                    }
                    break;
                    
                    // member info saved
                    case 11: {
                        // After adding, on the first login it syncs calendar alerts and replaces
                        // this page with the main screen; otherwise it returns RESULT_OK to the
                        // caller.
                        if (activity.from == 0) {
                            // toast to user
                            ToastHelper.showMessage(activity, R.string.add_userinfo_success);

                            // initialization of calendar alerts when first login.
                            if (activity.initLogin) {
                                CalendarAlertManager.getInstance().syncFromServer(
                                    activity.userManager.getCurrentUser(), activity, "4accine");
                                
                                Logger.timeTraceInMain(new String[0]);
                                NaviEngine.doJumpForwardFinish(activity, ResourceBase.getMainIntent(activity));
                            } else {
                                activity.setResult(RESULT_OK);
                                NaviEngine.doJumpBack(activity);
                            }
                        } else {
                            // After editing, a broadcast tells other screens that the child
                            // changed, and the page stays open.
                            activity.sendBroadcast(new Intent("net.zenvotro.wincrm.action_child_info_changed"));
                            ToastHelper.showMessage(activity, R.string.modify_userinfo_success);
                        }
                    }
                    break;
                    
                    // saving member info failed
                    case 12: {
                        // The failure toast appends the message that onProtocolResult looked up
                        // for the error code.
                        ToastHelper.showMessage(activity, activity.getString(R.string.add_userinfo_failed) + (String) msg.obj);
                    }
                    break;
                    
                    default:
                    break;
                }
            }
        }
    }

    /**
     * Needs memberData with at least one child. Copying the stored codes into provinceCode and
     * cityCode lets submit pass its check without picking the address again. The address text uses
     * the same "province city" form that showAddressPicker splits. Any gender other than "1"
     * checks female.
     */
    public void fillChildInfo() {
        UserAccount2.ChildItem cur = memberData.getChildren().get(0);
        nameInput.setText(cur.getName());
        birthdayDisplay.setText(cur.getBirthday());
        
        // set address
        provinceCode = memberData.getProvinceCode();
        cityCode = memberData.getCityCode();

        String provinceName =  areaData.getProvinceName(provinceCode);
        String cityName = areaData.getCityName(cityCode);
        addressInput.setText(provinceName + " " + cityName);
        
        // set gender
        if (cur.getGender().equals("1")) {
            radioMale.setChecked(true);
        } else {
            radioFemale.setChecked(true);
        }
    }

    @Override
    public void onAddressPicked(Province p, City r) {
        // Codes are looked up from the names of the picked items, in the same areaData that
        // fillChildInfo uses to turn codes back into names.
        provinceCode = areaData.getProvinceCode(p.getName());
        cityCode = areaData.getCityCode(r.getName());
        addressInput.setText(p.getName() + " " + r.getName());
    }

    @Override
    public void onProtocolResult(int protocolType, ResponseParser result, String customerId) {
        int errorCode = result.error;
        Message msg = handler.obtainMessage();
        
        // The wait dialog is closed for every reply, success or not, before the result is handled.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.cancel();
            }
        }
                        
        // msg.what stays 0 for an unknown type or a failed type 175 reply. The handler ignores 0,
        // but the message is still sent.
        switch(protocolType) {
            case 175: {
                if (errorCode == 0) {
                    memberData = new UserAccount2(addRequest.getCustomerId());
                    UserInfoStore.storeUserInfo(activity, memberData.toJson());
                    msg.what = 10;
                } 
            }
            break;   
            
            case 438: {
                if (errorCode == 0) {
                    // The account is rebuilt from the callback result. A missing id or password is
                    // filled from the request's source id and source type before the copy is
                    // stored locally.
                    UserAccount2 account = new UserAccount2(updateRequest.getCallbackResult());
                    
                    if (TextUtils.isEmpty(account.getCustomerId())) {
                        account.setCustomerId(updateRequest.getSourceId());
                    }
                    
                    if (TextUtils.isEmpty(account.getPassword())) {
                        account.setPassword(updateRequest.getSourceType());
                    }
                    
                    // update local cache
                    UserInfoStore.storeUserInfo(activity, account.toJson());
                    
                    msg.what = 11;
                } else {
                    msg.what = 12;
                    msg.obj = ErrorCodes.getErrorMessage(errorCode);
                }
            }
            break;
            
            default: 
            break;
        }
        
        handler.sendMessage(msg);
    }
}
