/*
 * Shows the signed-in member's point total, name, member number and round avatar, with a button to
 * exchange points for gifts. Each onResume first checks the login state. A logged-in user gets the
 * screen rebuilt from the cached user. While needsRefresh is set, a sync of the current user also
 * starts, and its result reaches ScoreHandler on the main thread and redraws the points. A user
 * who is not logged in is sent to FC_2132_Login with request code 2, and cancelling that login
 * closes this screen.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

public class FC_2300_QueryScore extends ResourceDownloaderBaseActivity {
	private Activity activity;
	private UserManager userManager;
	private TextView totalScoreView;
	private TextView nameView;
	private TextView memberNoView;

	/**
	 * Created in onCreate on the main thread, so sync results are handled there whatever thread
	 * the callback runs on.
	 */
	private FC_2300_QueryScore.ScoreHandler scoreHandler;
	/**
	 * True at creation and after the exchange button is pressed. Only a successful sync clears it,
	 * so each resume until then starts a new sync.
	 */
	private boolean needsRefresh;

	private ImageLoader imageLoader;
    private ImageView headImageView;
	private FC_2300_QueryScore.ScoreResultCallback resultCallback;
	private String integralTreecode = "root_loreal_member_integral";

    // 加载头像
	public static void loadAvatar(Context context, ImageLoader imageLoader) {
        // Requests the current user's head picture only when a user exists and its URL is
        // non-empty; imageCallback then shows the result.
        CustomerInfo customerInfo = UserManager.getUserInfo(context);
        if (customerInfo != null) {
            String headPic = customerInfo.getHeadPic();
            if (headPic != null && !headPic.equals("")) {
                ArrayList<String> urls = new ArrayList<String>();
                urls.add(headPic);
                imageLoader.loadImages(urls, null, null);
            }
        }
    }

	private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void onImageLoaded(int index, String url, Bitmap imageBitmap) {

			//加载完成图片后，显示头像
			if (imageBitmap != null) {
                // Null results are ignored; a loaded bitmap is cropped to a circle before it is
                // shown.
                headImageView.setImageBitmap(BitmapUtils.toCircle(imageBitmap));
            }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wincrm_acvt_mmbr_queryscore_layout);
		this.activity = this;

        this.headImageView = (ImageView)findViewById(R.id.headImg);
		this.totalScoreView = (TextView) findViewById(R.id.total_score);
		this.nameView = (TextView)findViewById(R.id.name);
		this.memberNoView = (TextView)findViewById(R.id.member_no);
		this.userManager = UserManager.getInstance(this);
		this.scoreHandler = new FC_2300_QueryScore.ScoreHandler(this);
		this.needsRefresh = true;
		this.resultCallback = new FC_2300_QueryScore.ScoreResultCallback();

        // The loader reports to imageCallback, which sets the header avatar.
        imageLoader = new ImageLoader(this);
        imageLoader.setListener(imageCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The login check is told whether the app runs in a partner or consumer channel.
		if (this.userManager.isLoggedIn(net.zenvotro.component.ChannelChecks.isPartnerChannel() || net.zenvotro.component.ChannelChecks.isConsumerChannel())) {
			// The title bar, scores and exchange button are set up again on every resume, which
			// replaces their listeners. showScores shows the cached user's points until the sync
			// finishes.
			this.initTitleBar();
			this.showScores();
			this.initExchangeButton();

			// The name is the first name followed directly by the last name with no separator, so
			// "Ann" and "Lee" give "AnnLee". If only one part is present it is shown alone, and if
			// both are empty the view is left untouched.
			String firstName = userManager.getCurrentUser().getFirstName();
			String lastName = userManager.getCurrentUser().getLastName();
			if((!TextUtils.isEmpty(firstName)) || (!TextUtils.isEmpty(lastName))) {
				if(TextUtils.isEmpty(firstName)) {
					firstName = null;
				} 
				if(!TextUtils.isEmpty(lastName)) {
					if (firstName != null) {
						firstName += lastName;
					} else {
						firstName = lastName;
					}
				}
				nameView.setText(firstName);
			}


			// The card number takes precedence over the mobile number; with neither, the member
			// number view keeps its text.
			if(this.userManager.getCurrentUser().getCardNo() != null && !this.userManager.getCurrentUser().getCardNo().equals("")) {
				this.memberNoView.setText(this.userManager.getCurrentUser().getCardNo());
			} else if(this.userManager.getCurrentUser().getMobile() != null && !this.userManager.getCurrentUser().getMobile().equals("")) {
				this.memberNoView.setText(this.userManager.getCurrentUser().getMobile());
			}

			loadAvatar(this, imageLoader);//加载头像

			if (this.needsRefresh) {
				// A fresh callback is made for each sync, and its result is posted to scoreHandler
				// with what 1.
				this.userManager.requestCurrentUserSync(new ScoreResultCallback());
			}
		} else {
			// The current fcCode is passed to the login screen as "pfc".
			Intent intent = new Intent(this, FC_2132_Login.class);
			intent.putExtra("pfc", this.fcCode);
			NaviEngine.doJumpForwardWithResult(this, intent, 2, 0);
		}
	}

	@Override
	public void onSuccess() {

	}

	/**
	 * The total is shown as the label with the number appended directly, so a total of 120 shows
	 * the label followed by "120".
	 */
	public void showScores() {
		String totalScoreTitle = this.getString(R.string.member_score_all_score);
		String totalScoreValue = String.valueOf(this.userManager.getCurrentUser().getTotalPoints());
		String totalScoreAll = totalScoreTitle + totalScoreValue;
        this.totalScoreView.setText(totalScoreAll);

		String monthScoreTitle = this.getString(R.string.member_score_this_month);
		String monthScoreValue = String.valueOf(this.userManager.getCurrentUser().getMonthPoints());
		String monthScoreAll = monthScoreTitle + monthScoreValue;
	}

	@Override
	protected void onContentReady() {
        // Dismisses the loading indicator once the resource content is ready.
        dismissLoading();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 首次登陆,取消之后直接退出
		if (requestCode == 2 && resultCode != RESULT_OK) {
			// Only a login started with request code 2 that did not return RESULT_OK closes this
			// screen; other results are ignored.
			NaviEngine.doJumpBack(this.activity);
		}
	}

	private void initExchangeButton() {
		Button button = (Button) findViewById(R.id.exchange_gift_by_score);
		String flag = AppConfig.getExchangeGiftByScore();
		// A configured flag of exactly "0" hides the button. INVISIBLE keeps its layout space, and
		// the click listener is still attached.
		if (!TextUtils.isEmpty(flag) && flag.equals("0")) {
			button.setVisibility(View.INVISIBLE);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WinStatUtils.addEvent(FC_2300_QueryScore.this.activity,
                        "FC-2300-Exchange",
                        FeedbackMessages.getMessage("FC-2300-Exchange"));
				// The next onResume after returning will sync the user again and redraw the
				// points.
				FC_2300_QueryScore.this.needsRefresh = true;

				//跳转到积分兑换页
				if(currentResource != null && currentResource.getConfig() != null) {
					// The jump happens only when the downloaded resource and its config exist, and
					// it uses the config's root name as the tree code. Otherwise the click only
					// records the event.
					NaviTreecodeJump jump = new NaviTreecodeJump(FC_2300_QueryScore.this);
					String treecode = currentResource.getConfig().getRootName();
					jump.doJump(treecode);
				}

			}
		});
	}

	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
		titleBar.setTitle(this.getString(R.string.member_score_query));
		titleBar.setBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(FC_2300_QueryScore.this.activity);
			}
		});
	}

	private class ScoreResultCallback implements UserCallback {
		@Override
		public void onResult(ResponseParser response, String statCode,
				Object extra) {
			// Packs the result as what 1, with the response error code in arg1 and the stat code
			// in obj.
			Message msg = FC_2300_QueryScore.this.scoreHandler.obtainMessage(1, response.error, 0, statCode);
			FC_2300_QueryScore.this.scoreHandler.sendMessage(msg);
		}
	}

	private static class ScoreHandler extends Handler {
		/**
		 * Holding the activity weakly lets it be collected while messages are still queued; a
		 * message that arrives after that finds null and is dropped.
		 */
		private final WeakReference<FC_2300_QueryScore> scoreRef;

		public ScoreHandler(FC_2300_QueryScore score) {
			this.scoreRef = new WeakReference<FC_2300_QueryScore>(score);
		}

		@Override
		public void handleMessage(Message msg) {
			FC_2300_QueryScore score = this.scoreRef.get();
			if (score != null) {
				switch (msg.what) {
					case 1:
						// Only a zero error code redraws the points and stops further syncs. A
						// failed sync leaves needsRefresh set, so the next resume tries again.
						if (msg.arg1 == 0) {
							score.showScores();
							score.needsRefresh = false;
						}
				}
			}

		}
	}
}
