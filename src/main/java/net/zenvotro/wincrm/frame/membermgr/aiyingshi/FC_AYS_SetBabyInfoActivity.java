/*
 * Collects a baby's name, birth or expected birth date, and gender in two steps shown in one
 * layout: a birthday step and a gender step, swapped by visibility. The canFinish flag records
 * which step is showing, and both Next and the overridden finish() branch on it. A future date
 * goes straight to registration or submission, while a past date first asks for a gender. The
 * intent extras isRegiste, iseditPre and isToGender pick the mode. Submission sends a
 * CallbackRequest, and onProtocolResult hands the response to handleModifyResult, which stores the
 * updated user and closes the page.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.zenvotro.component.ComponentConstants;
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
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class FC_AYS_SetBabyInfoActivity extends BaseWinstatActivity
        implements OnClickListener, BaseRequest.ProtocolListener {

    private UserManager userManager;

    /**
     * Read from the "isRegiste" extra, which defaults to true. When set, results are forwarded to
     * FC_AYS_RegisterActivity instead of being submitted from this page.
     */
    private boolean registerMode;

    private boolean editPreMode; //预产期编辑操作

    private View birthLayout;

    private EditText babyNameView;

    private TextView birthView;

    private View birthHintView;

    private View jumpView;

    private Button nextButton;

    private View genderLayout;

    private TextView maleView;

    private TextView femaleView;

    /**
     * birthMonth is a zero-based Calendar month. A year or day of 0 (the int default) means no
     * date has been chosen, and every check tests year > 0 && day > 0.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;

    /**
     * "0" is female and "1" is male, matching the view ids in onClick. It stays null until the
     * user taps one.
     */
    private String gender;

    private View genderLine;
    private View birthLine;

    /**
     * True while the birthday step is showing and false on the gender step. onNextClicked uses it
     * to tell which step Next belongs to, and finish() uses it to decide whether to close.
     */
    private boolean canFinish;

    /**
     * Kept after sending so handleModifyResult can read the callback result and the source id and
     * type.
     */
    private CallbackRequest infoRequest;

    private String mobilePhone;

    /**
     * Picks one of three titles and stat page ids: registration, an explicit "title" extra, or the
     * default completion title.
     */
    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        if (this.registerMode){
            titleBarView.setTitle(getString(R.string.login_regist));
            setPageInfoWithExtra("FC_LOGIN_INPUT_BIRTHDAY",
            			null, null, getString(R.string.login_regist));
        } else {
        	String edit = getIntent().getStringExtra("title");
        	if (!TextUtils.isEmpty(edit)) {
        		titleBarView.setTitle(edit);
        		setPageInfoWithExtra("FC_CHANGE_PREBIRTH",
                			null, null, edit);
        	} else {
        		titleBarView.setTitle(getString(R.string.finish_user_info));
        		setPageInfoWithExtra("FC_LOGIN_SELECT_SEX",
        				null, null, getString(R.string.finish_user_info));
        	}
        }
        titleBarView.setBackListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	NaviEngine.doJumpBack(FC_AYS_SetBabyInfoActivity.this);
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_set_baby_info_layout);

        this.userManager = UserManager.getInstance(this);

        // Mode flags must be read before initTitleBar and initViews, because both branch on them.
        Intent intent = getIntent();
        this.registerMode = intent.getBooleanExtra("isRegiste", true);
        this.editPreMode = intent.getBooleanExtra("iseditPre", false);

        this.mobilePhone = intent.getStringExtra("mobilePhone");

        initTitleBar();

        initViews();
    }

    private void setTextViewIcon(TextView view, int resId) {

        // setCompoundDrawables uses the drawable's bounds as given, so they are set to its
        // intrinsic size first. The icon goes in the top slot.
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight());
        view.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.ays_set_baby_birth_v) {
            showBirthdayPicker();
        } else if (id == R.id.ays_set_babay_info_next_v) {
        	// The stat event name depends on which step is visible.
        	if (this.genderLayout.getVisibility() == View.VISIBLE) {
        		WinStatUtils.addEvent(this, "FC_LOGIN_SELECT_SEX_NEXT",
        				getString(R.string.fc_login_select_sex_next));
        	} else  {
        		WinStatUtils.addEvent(this, "FC_LOGIN_INPUT_BIRTHDAY_NEXT",
        				getString(R.string.fc_login_input_birthday_next));
        	}
            onNextClicked();
        } else if (id == R.id.ays_set_babay_info_jump_v) {
        	WinStatUtils.addEvent(this, "FC_LOGIN_INPUT_BIRTHDAY_SKIP",
        			getString(R.string.fc_login_input_birthday_skip));
            onSkipClicked();
        } else if (id == R.id.ays_set_baby_gender_f_v) {
            selectGender("0");
        } else if (id == R.id.ays_set_baby_gender_m_v) {
            selectGender("1");
        }
    }

    /**
     * On the birthday step, edit mode submits directly. Otherwise it needs a chosen date: a future
     * date skips gender, while today or earlier moves to the gender step. On the gender step, a
     * gender must be picked before the confirm dialog.
     */
    private void onNextClicked() {
    	if (this.canFinish) {
    		if (editPreMode) {
    			submitBabyInfo();
    		} else if (this.birthYear > 0 && this.birthDay > 0) {

				if (BabyBirthdayUtil.isFutureDate(this.birthYear, this.birthMonth, this.birthDay)) {
					if (this.registerMode) {
						jumpToRegister(false);
					} else {
						submitBabyInfo();
					}
				} else {
					showGenderStep();
				}
    		} else {
                ToastHelper.showMessage(this,
                        R.string.calendar_input_baby_birthday);
            }
    	} else {
	    	if (!"0".equals(this.gender) && !"1".equals(this.gender)) {
	            ToastHelper.showMessage(this, R.string.calender_select_baby_gender);
	            return;
	        }
	        showGenderConfirm();
    	}
    }

    private void showGenderConfirm() {
        MessageOptions options = new MessageOptions();
        options.title = getString(R.string.noticeuser_hint);
        options.message = getString(R.string.member_modify_babyinfo_hint);
        // The follow-on action is attached to the dialog's negative callback.
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
            	if(registerMode) {
            		jumpToRegister(false);
            	} else {
            		submitBabyInfo();
            	}
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }

    private void submitBabyInfo() {

        CustomerInfo customer = this.userManager.getCurrentUser();

        UserAccount2 account = this.userManager.getUserToken();
        // preBirth is the stored expected date; it decides the overdue flag sent with the request.
        String preBirth = customer.getPreBirth();
        // Without a token, the account is built from the current customer's id and password.
        if (account == null) {
            account = new UserAccount2(customer.getCustomerId(),
                    customer.getPassword());
        }

        String name = this.babyNameView.getEditableText().toString().trim();
        String birth = "";
        // With no date chosen, an empty birth string is sent.
        if(this.birthYear > 0 && this.birthDay > 0) {
        	birth = TimeUtils.formatDate(birthYear, birthMonth, birthDay);
		}

        // Overdue becomes "1" only when a stored expected date passes isBeforeToday.
        if (!TextUtils.isEmpty(preBirth) && isBeforeToday(preBirth)) {
        	account.setOverdue("1");
        } else {
        	account.setOverdue("0");
        }

        // Existing items are cleared, so the request carries exactly this one baby entry.
        account.clearItems();
        account.addItem(account.createItem(null, name, birth, this.gender));

        showLoading(R.string.member_info_update_wait);
        this.infoRequest = new CallbackRequest(this, account.toJson(),
                account.getCustomerId(), account.getPassword());
        this.infoRequest.setListener(this);
        this.infoRequest.send(true);
    }

    /**
     * Pre-fills from the "birthday" extra. A string that parseDate cannot split leaves today's
     * date in the fields. The label says expected date or birth date depending on isFutureDate.
     */
    private void showBirthdayExtra() {
    	Intent intent = this.getIntent();
    	String birth = intent.getStringExtra("birthday");
		if(!TextUtils.isEmpty(birth)){
			Calendar cal = BabyBirthdayUtil.parseDate(birth);

			this.birthYear = cal.get(Calendar.YEAR);
			this.birthMonth = cal.get(Calendar.MONTH);
			this.birthDay = cal.get(Calendar.DAY_OF_MONTH);
			if(BabyBirthdayUtil.isFutureDate(this.birthYear, this.birthMonth, this.birthDay)){
				this.birthView.setText(getString(R.string.mmbr_ays_reg_pre_birth, TimeUtils.formatDate(this.birthYear, this.birthMonth, this.birthDay)));
			} else {
				this.birthView.setText(getString(R.string.mmbr_ays_reg_birth, TimeUtils.formatDate(this.birthYear, this.birthMonth, this.birthDay)));
			}
		}
    }

    @SuppressLint("SimpleDateFormat")
	private boolean isBeforeToday(String preBirth) {

    	boolean before = false;
    	try {
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    		if (TimeUtils.compareDates(new Date(), dateFormat.parse(preBirth)) <= 0) {
    			before = true;
    		}
    	} catch(Exception e) {
    		Logger.timeTraceError(e);
    	}
		return before;
    }

    private void initViews() {

        this.birthLayout = findViewById(R.id.ays_set_baby_birth_layout);
        this.babyNameView = (EditText) findViewById(R.id.ays_set_baby_name_v);
        String name = getIntent().getStringExtra("babyName");
        if(!TextUtils.isEmpty(name)){
        	this.babyNameView.setText(name);
        }
        this.birthView = (TextView) findViewById(R.id.ays_set_baby_birth_v);
        this.birthView.setOnClickListener(this);
        // Runs after birthView is found, because it writes into that view.
        showBirthdayExtra();
        this.birthHintView = findViewById(R.id.ays_set_baby_birth_hint_v);
        this.jumpView = findViewById(R.id.ays_set_babay_info_jump_v);
        this.jumpView.setOnClickListener(this);

        this.genderLayout = findViewById(R.id.ays_set_baby_gender_layout);
        this.femaleView = (TextView) findViewById(R.id.ays_set_baby_gender_f_v);
        this.femaleView.setOnClickListener(this);
        this.maleView = (TextView) findViewById(R.id.ays_set_baby_gender_m_v);
        this.maleView.setOnClickListener(this);
        // With gender still null, this shows both icons unselected.
        updateGenderIcons();

        this.birthLine = findViewById(R.id.ays_set_baby_bt_v);
        this.genderLine = findViewById(R.id.ays_set_baby_gt_v);

        this.nextButton = (Button) findViewById(R.id.ays_set_babay_info_next_v);
        this.nextButton.setOnClickListener(this);

        if (this.registerMode) {
            showBirthdayStep();
        } else {
        	// Outside registration, the "isToGender" extra can open the page directly on the
        	// gender step.
        	boolean gender = getIntent().getBooleanExtra("isToGender", false);
        	if (gender) {
            	showGenderStep();
            } else {
            	showBirthdayStep();
            }
        }

        // Runs after the step setup, because showBirthdayStep makes the hint and skip views
        // visible again.
        if (this.editPreMode) {
        	this.birthHintView.setVisibility(View.GONE);
        	this.jumpView.setVisibility(View.GONE);
        	this.nextButton.setText(R.string.ok);
        }
    }

    /**
     * Shows the same expiry notice when no expected date is stored and when the stored one passes
     * isBeforeToday.
     */
    private void showExpiredNotice() {
    	CustomerInfo customer = this.userManager.getCurrentUser();
    	String preBirth = customer.getPreBirth();
    	if (!TextUtils.isEmpty(preBirth)) {
    		if (isBeforeToday(preBirth)) {
    			OneButtonOptions options = new OneButtonOptions();
    			options.title = getString(R.string.noticeuser_hint);
    			options.message = getString(R.string.mmbr_ays_prebirth_expire);
    			DialogFactory.createOneButtonDialog(this.hostActivity, options);
    		}
    	} else {
    		OneButtonOptions options = new OneButtonOptions();
			options.title = getString(R.string.noticeuser_hint);
			options.message = getString(R.string.mmbr_ays_prebirth_expire);
			DialogFactory.createOneButtonDialog(this.hostActivity, options);
    	}
    }

    private void showBirthdayStep() {

    	// Outside registration and edit mode, the notice runs each time this step is shown,
    	// including when finish() returns here from the gender step.
    	if (!this.registerMode && !this.editPreMode) {
    		showExpiredNotice();
    	}
    	this.canFinish = true;

        this.birthLayout.setVisibility(View.VISIBLE);
        this.jumpView.setVisibility(View.VISIBLE);
        this.birthHintView.setVisibility(View.VISIBLE);

        this.birthLine.setVisibility(View.VISIBLE);
        this.genderLayout.setVisibility(View.GONE);
        this.genderLine.setVisibility(View.GONE);
    }

    private void showGenderStep() {
    	this.canFinish = false;
    	this.genderLayout.setVisibility(View.VISIBLE);
        this.genderLine.setVisibility(View.VISIBLE);

        this.birthLayout.setVisibility(View.GONE);
        this.jumpView.setVisibility(View.GONE);
        this.birthHintView.setVisibility(View.GONE);

        this.birthLine.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
    	// On the gender step, a finish() call shows the birthday step instead of closing. Paths
    	// that must close set canFinish to true first.
    	if (this.canFinish) {
    		super.finish();
    	} else {
    		showBirthdayStep();
    	}
    }

    private void selectGender(String gender) {

        // Values other than "0" and "1" are ignored and leave the current selection.
        if ("0".equals(gender)) {
            this.gender = gender;
            updateGenderIcons();
        } else if ("1".equals(gender)) {
            this.gender = gender;
            updateGenderIcons();
        }
    }

    private void updateGenderIcons() {

        if ("0".equals(this.gender)) {
            setTextViewIcon(femaleView,
                    R.drawable.wincrm_img_mmbr_gender_female_sct);
            setTextViewIcon(maleView, R.drawable.wincrm_img_mmbr_gender_male_nor);
        } else if ("1".equals(this.gender)) {
            setTextViewIcon(femaleView,
                    R.drawable.wincrm_img_mmbr_gender_female_nor);
            setTextViewIcon(maleView, R.drawable.wincrm_img_mmbr_gender_male_sct);
        } else {
            setTextViewIcon(femaleView,
                    R.drawable.wincrm_img_mmbr_gender_female_nor);
            setTextViewIcon(maleView, R.drawable.wincrm_img_mmbr_gender_male_nor);
        }
    }

    private void onSkipClicked() {

        // In registration, skipping asks for confirmation and then opens registration without baby
        // extras.
        if (registerMode) {

            MessageOptions options = new MessageOptions();
            options.title = getString(R.string.noticeuser_hint);
            options.message = getString(R.string.mmbr_ays_not_put_babyinfo);
            options.negativeCallback = new Runnable() {

                @Override
                public void run() {
                    jumpToRegister(true);
                }
            };
            DialogFactory.createMessageDialog(this, options);
        } else {
            // The counter is increased before it is read. The first skip (count 1) just goes back;
            // from the second skip on (count 2 or more), the confirm dialog appears.
            AysUserGuide.increaseInitCount(this);
            int count = AysUserGuide.getInitCount(this);
            if (count >= 2) {
                showSkipConfirm();
            } else {
                NaviEngine.doJumpBack(FC_AYS_SetBabyInfoActivity.this);
            }
        }
    }

    private void jumpToRegister(boolean skip) {

        Intent intent = new Intent(FC_AYS_SetBabyInfoActivity.this,
                FC_AYS_RegisterActivity.class);
        intent.putExtra("mobilePhone", this.mobilePhone);
        // On a skip, none of these extras are added. Otherwise an empty birthday string means no
        // date was chosen.
        if (!skip) {
            intent.putExtra("babyName", this.babyNameView.getEditableText()
                    .toString().trim());
            String birthday = "";
            if (this.birthYear > 0 && this.birthDay > 0) {
            	birthday = TimeUtils.formatDate(this.birthYear, this.birthMonth, this.birthDay);
            }
            intent.putExtra("birthday", birthday);
            intent.putExtra("gender", this.gender);
        }
        // The result comes back in onActivityResult under ComponentConstants.mmbrRegister.
        NaviEngine.doJumpForwardWithResult(FC_AYS_SetBabyInfoActivity.this,
                intent, ComponentConstants.mmbrRegister);
    }

    private void showTipDialog(String message) {

        MessageOptions options = new MessageOptions();
        options.title = getString(R.string.noticeuser_hint);
        options.message = message;
        options.positiveText = getString(R.string.string2_modify);
        // The positive button reopens the picker so the user can change the date. The negative
        // button's empty callback only closes the dialog.
        options.positiveCallback = new Runnable() {

            @Override
            public void run() {
                showBirthdayPicker();
            }
        };
        options.negativeText = getString(R.string.ok);
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }

    /**
     * Rejects dates more than a year ahead or more than 50 years back, with a toast and no state
     * change. Otherwise it stores the date, updates the label and shows a tip. For a past date,
     * the 18-year check comes before the 6-year check, because any date that is at least 18 years
     * back also passes the 6-year check. A date 10 years back fails the 18 check, passes the 6
     * check and gets the _6 message.
     */
    private void applyBirthday(int year, int month, int day) {
    	if(BabyBirthdayUtil.isBeyondOneYear(year, month, day)){
			ToastHelper.showMessage(FC_AYS_SetBabyInfoActivity.this, R.string.member_babybirthday_overflow);
		} else if (BabyBirthdayUtil.isOlderThan50(year, month, day)) {
			ToastHelper.showMessage(FC_AYS_SetBabyInfoActivity.this, R.string.member_info_invalid_birthday_50);
		} else {
	    	this.birthYear = year;
	    	this.birthMonth = month;
	    	this.birthDay = day;
	    	boolean isFuture = BabyBirthdayUtil.isFutureDate(this.birthYear, this.birthMonth, this.birthDay);
			String formatBirth = TimeUtils.formatDate(this.birthYear, this.birthMonth, this.birthDay);
			String message = "";
			if (isFuture) {
				message = getString(R.string.mmbr_ays_reg_pre_birth_tips, formatBirth);
				this.birthView.setText(getString(R.string.mmbr_ays_reg_pre_birth, formatBirth));
			} else {
				if (BabyBirthdayUtil.isAtLeast18(year, month, day)) {
					message = getString(R.string.member_modify_babyinfo_18);
				} else if (BabyBirthdayUtil.isAtLeast6(year, month, day)) {
					message = getString(R.string.member_modify_babyinfo_6);
				} else {
					message = getString(R.string.mmbr_ays_reg_birth_tips, formatBirth);
				}
				this.birthView.setText(getString(R.string.mmbr_ays_reg_birth, formatBirth));
			}
			showTipDialog(message);
        }
    }

    private void showSkipConfirm() {

        MessageOptions options = new MessageOptions();
        options.title = getString(R.string.noticeuser_hint);
        options.message = getString(R.string.mmbr_ays_tip_comp_baby);
        options.positiveText = getString(R.string.mmbr_ays_need);
        // Both choices store the tip preference. Only the negative choice shows the add-baby
        // notice before going back.
        options.positiveCallback = new Runnable() {

            @Override
            public void run() {
                AysUserGuide.setInitTipEnabled(
                        FC_AYS_SetBabyInfoActivity.this, true);
                NaviEngine.doJumpBack(FC_AYS_SetBabyInfoActivity.this);
            }
        };
        options.negativeText = getString(R.string.mmbr_ays_not_need);
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
                AysUserGuide.setInitTipEnabled(
                        FC_AYS_SetBabyInfoActivity.this, false);
                showAddBabyNotice();
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }

    private void showAddBabyNotice() {

        OneButtonOptions options = new OneButtonOptions();
        options.title = getString(R.string.noticeuser_hint);
        options.message = getString(R.string.mmbr_ays_tip_addbaby);
        options.buttonText = this.hostActivity.getString(R.string.i_known);
        options.buttonCallback = new Runnable() {

            @Override
            public void run() {
                NaviEngine.doJumpBack(FC_AYS_SetBabyInfoActivity.this);
            }
        };
        DialogFactory.createOneButtonDialog(this.hostActivity, options);
    }

    @SuppressLint("NewApi")
	private void showBirthdayPicker() {
    	// The picker starts at the chosen date, or at now if none is set.
    	Calendar cal = Calendar.getInstance();
    	if (this.birthYear > 0 && this.birthDay > 0) {
    		cal.set(Calendar.YEAR, this.birthYear);
    		cal.set(Calendar.MONTH, this.birthMonth);
    		cal.set(Calendar.DAY_OF_MONTH, this.birthDay);
    	}
    	Calendar min = Calendar.getInstance();
    	Calendar max = Calendar.getInstance();
    	// Edit mode allows tomorrow through one year after tomorrow. Otherwise the range runs from
    	// 50 years ago to one year ahead.
    	if (this.editPreMode) { //预产期编辑
    		min.add(Calendar.DATE, 1);
    		max.add(Calendar.DATE, 1);
    		max.add(Calendar.YEAR, 1);
    	} else {
    		max.add(Calendar.YEAR, 1);
	    	min.add(Calendar.YEAR, -50);
    	}

    	// Clamps the start date into the range. In edit mode with no date, now is earlier than
    	// tomorrow, so the picker opens on tomorrow.
    	if (cal.getTimeInMillis() < min.getTimeInMillis()) {
    		cal.setTimeInMillis(min.getTimeInMillis());
    	}

    	if (cal.getTimeInMillis() > max.getTimeInMillis()) {
    		cal.setTimeInMillis(max.getTimeInMillis());
    	}

		BirthdayPickerDialog picker = new BirthdayPickerDialog(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		picker.setMinDate2(min.getTimeInMillis());
		picker.setMaxDate2(max.getTimeInMillis());
		picker.setTitleRes(R.string.calendar_input_baby_birthday);
		picker.setListener(new BirthdayPickerDialog.OnDateSelectedListener() {

			@Override
			public void onDateSelected(int year, int month, int day) {
				applyBirthday(year, month, day);
			}
		});
		picker.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// A successful registration passes RESULT_OK up, and sets canFinish so the overridden
    	// finish() actually closes.
    	if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == ComponentConstants.mmbrRegister) {
    			setResult(Activity.RESULT_OK);
    			this.canFinish = true;

                NaviEngine.doJumpBack(this);
    		}
    	}
    }

	private void handleModifyResult(ResponseParser resp, String msg) {
		dismissLoading();
		// error 0 means success. The returned account gets its customer id and password from the
		// request's source id and type when they come back empty.
		if (resp.error == 0) {
			UserAccount2 account = new UserAccount2(
					this.infoRequest.getCallbackResult());
			if (TextUtils.isEmpty(account.getCustomerId())) {
				account.setCustomerId(this.infoRequest.getSourceId());
			}

			if (TextUtils.isEmpty(account.getPassword())) {
				account.setPassword(this.infoRequest.getSourceType());
			}
			UserInfoStore
					.storeUserWithChild(this, account.toJson());

			CustomerInfo customer = this.userManager.getCurrentUser();
			String preBirth = customer.getPreBirth();
			// The new date replaces the stored expected date. When not in edit mode, an old
			// expected date that passes isBeforeToday is cleared to "" instead.
			String newBirth = TimeUtils.formatDate(this.birthYear, this.birthMonth, this.birthDay);
			customer.setPreBirth(newBirth);
			if (!this.editPreMode && !TextUtils.isEmpty(preBirth)) {
				if (isBeforeToday(preBirth)) {
					customer.setPreBirth("");
				}
			}

			UserInfoStore.storeUserInfo(this, CustomerInfo
					.toJsonArray(customer).toString());
			ToastHelper.showMessage(this,
					R.string.modify_userinfo_success);

			this.setResult(Activity.RESULT_OK);
			// canFinish must be true here, or the jump back would land on the birthday step
			// instead of closing.
			this.canFinish = true;
			NaviEngine.doJumpBack(FC_AYS_SetBabyInfoActivity.this);
		} else {
			String content = getString(R.string.modify_userinfo_fail);
			if (!TextUtils.isEmpty(msg)) {
				// The server message, when present, is appended to the failure text.
				content = content + "" + msg;
			}
			ToastHelper.showMessage(this, content);
		}
	}

	@Override
	public void onProtocolResult(int code, final ResponseParser response,
			final String message) {
		// The response is handed to ForegroundTask.onForeground, because handleModifyResult
		// touches dialogs, toasts and navigation.
		new ForegroundTask() {

			@Override
			public void onForeground() {
				handleModifyResult(response, message);
			}
		}.start();
	}
}
