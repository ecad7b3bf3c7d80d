/*
 * Daily sign-in screen. onCreate calls querySignIn, whose callback always loads the signed-in
 * dates for the current month. On code 0 or 126003 it shows the earned score and the total score.
 * Only code 0 also stores today's date under "signindate" and broadcasts the earned score as a
 * reward. A month change in the calendar reloads the dates for that month after formatMonth pads
 * it. The reminder toggle reads and writes the "signinreminder" preference.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.HashSet;
import java.util.Set;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.CustomerQueryRequest;
import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.component.protocol.e.CustomerDateRequest;
import net.zenvotro.component.usermgr.UserAccount;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.WinCalendarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日签到
 */
public class FC_DailySignInActivity extends ResourceDownloaderBaseActivity implements View.OnClickListener,
        WinCalendarView.OnCalendarChangeListener {

    private TextView signInSuccessView;
    private TextView totalScoreView;
    private WinCalendarView calendarView;
    private ToggleButton reminderToggle;

    /**
     * Sends a date query for one month and collects each "date" string from "datelist". A non-zero
     * error or a parse failure leaves the calendar unchanged.
     */
    private void loadSignInDates(String formatMonth) {
        showWaitingDialog();
        CustomerDateRequest request = new CustomerDateRequest(this,
                UserManager.getInstance(this).getCurrentUser().getToken(), formatMonth);
        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int code, ResponseParser parser, String msg) {
                dismissLoading();
                if (parser.error == 0) {
                    try {
                        JSONObject dataJs = new JSONObject(parser.content);
                        JSONArray array = dataJs.getJSONArray("datelist");
                        // A HashSet, so a date listed twice is marked only once.
                        final Set<String> mSelectDates = new HashSet<String>();
                        for (int i = 0, y = array.length(); i < y; i++) {
                            JSONObject object = array.getJSONObject(i);
                            mSelectDates.add(object.getString("date"));
                        }

                        Runnable ins = new Runnable() {
                            @Override
                            public void run() {
                                calendarView.setVaccineDates(mSelectDates);
                                calendarView.refreshDays();
                            };
                        };
                        // The calendar is changed on the thread that owns handler, not inside the
                        // request callback.
                        handler.post(ins);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
            }
        });
        request.send(true);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {

    }

    private void initViews() {
        signInSuccessView = (TextView) findViewById(R.id.sign_in_success);
        totalScoreView = (TextView) findViewById(R.id.total_score);
        calendarView = (WinCalendarView) findViewById(R.id.winCalendarView);
        calendarView.setOnCalendarChangeListener(this);
        calendarView.setNeedClick(false);
        reminderToggle = (ToggleButton) findViewById(R.id.toggleButton);

        // Defaults to off when the preference has never been written.
        boolean checkToggle = PreferenceStore.getBooleanOr(this, "signinreminder", false);
        if (checkToggle) {
            reminderToggle.setChecked(true);
        } else {
            reminderToggle.setChecked(false);
        }

        reminderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is saved at once, so the stored value always matches the toggle.
                if (isChecked) {
                    PreferenceStore.putBoolean(FC_DailySignInActivity.this, "signinreminder", true);
                } else {
                    PreferenceStore.putBoolean(FC_DailySignInActivity.this, "signinreminder", false);
                }
            }
        });
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    private void querySignIn() {
        showWaitingDialog();
        CustomerQueryRequest request = new CustomerQueryRequest(FC_DailySignInActivity.this, UserManager
                .getInstance(FC_DailySignInActivity.this).getCurrentUser().getToken());
        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int code, ResponseParser parser, String msg) {
                dismissLoading();
                // The month's dates are loaded whatever the query result, so the calendar fills
                // even when sign-in fails.
                loadSignInDates(formatMonth(TimeUtils.formatNow("yyyy-MM")));

                // Both 0 and 126003 show the scores; only 0 goes on to save the date and broadcast
                // below.
                if (parser.error == 0 || parser.error == 126003) {
                    try {
                        JSONObject dataJs = new JSONObject(parser.content);
                        final int score = dataJs.getInt("score");
                        final int totalScore = dataJs.getInt("totalscore");
                        Runnable ins = new Runnable() {
                            @Override
                            public void run() {
                                signInSuccessView.setText(String.format(getString(R.string.gsk_sign_in_scores),
                                        score));
                                totalScoreView.setText(String.format(getString(R.string.gsk_gain_total_scores),
                                        totalScore));
                            }
                        };
                        handler.post(ins);

                        if (parser.error == 0) {
                            //保存日期
                            PreferenceStore
                                    .putString(FC_DailySignInActivity.this, "signindate", TimeUtils.getCurrentDate());

                            // Wraps the earned score in a single reward of type "0", carried as a
                            // string, for the animation broadcast.
                            UserAccount account = new UserAccount();
                            RewardItem reward = new RewardItem();
                            reward.setType("0");
                            reward.setDecReward(score + "");

                            //签到增加的积分数通过广播通知
                            account.addReward(reward);

                            Intent intent = new Intent();
                            intent.setAction("net.zenvotro.action.BA_ANIMATION");
                            intent.putExtra("ba_animation", account);
                            sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                }
            }
        });
        request.send(true);
    }

    @Override
    public void onMonthChanged(String formatedMonth) {
        // The calendar may report a one-digit month, so it is padded before the request.
        loadSignInDates(formatMonth(formatedMonth));
    }

    @Override
    public void onDateRangeChanged(String date1, String date2) {

    }

    //"yyyy-m"格式化成"yyyy-mm"
    private String formatMonth(String mMonth) {
        // Splits on "-" and pads a one-digit month with a leading zero: year-3 becomes year-03,
        // while year-11 is unchanged. Input without "-" throws ArrayIndexOutOfBoundsException.
        String heard = mMonth.split("-")[0];
        String footer = mMonth.split("-")[1];
        if (footer.length() == 1) {
            footer = "0" + footer;
        }
        return heard + "-" + footer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_daily_sign_in_layout);
        // The views are bound before querySignIn, because its callback writes to them.
        initViews();
        initTitleBar();
        querySignIn();
        setPageInfoWithExtra("FC_DAILYSIGNIN_ACTIVITY", null, null, getString(R.string.FC_DAILYSIGNIN_ACTIVITY));
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed and handled by the navigation engine; other keys use the default
			// handling.
			NaviEngine.doJumpBack(activity);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
