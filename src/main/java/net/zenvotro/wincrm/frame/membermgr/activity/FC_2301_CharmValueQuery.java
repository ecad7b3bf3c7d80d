/*
 * Shows the signed-in member's charm value with their name, member number and round avatar, plus
 * links to a gift page, a rules page and the novice task screen. onCreate binds the views, their
 * click listeners and the title bar once. On each onResume for a logged-in user, the code sends a
 * CustomerInfoRequest for the current customer and shows a waiting dialog. It also fills the name,
 * number and avatar from the cached user. The request's result passes through the inherited
 * handler to onHandleMessage, which reads the balance from the returned JSON. A user who is not
 * logged in is sent to FC_2132_Login with request code 1, and cancelling that login closes this
 * screen.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.CustomerInfoRequest;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_2301_CharmValueQuery extends ResourceDownloaderBaseActivity {
	private final static String TAG = FC_2301_CharmValueQuery.class.getSimpleName();
	private Activity activity;
	private UserManager userManager;
	private TextView charmValueView;
	private TextView nameView;
	private TextView memberNoView;
	private TextView charmValueGiftView;
	private TextView noviceTaskView;
	private TextView ruleView;
	private ImageLoader imageLoader;
    private ImageView headImageView;

    // 加载头像
	public static void loadAvatar(Context context, ImageLoader imageLoader) {
        // Requests the head picture only for an existing user with a non-empty URL; imageCallback
        // shows the result.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wincrm_acvt_mmbr_charm_value_query_layout);
		this.activity = this;

        this.headImageView = (ImageView)findViewById(R.id.headImg);
		this.charmValueView = (TextView) findViewById(R.id.total_score);
		this.nameView = (TextView)findViewById(R.id.name);
		this.memberNoView = (TextView)findViewById(R.id.member_no);
		this.charmValueGiftView = (TextView)findViewById(R.id.charm_value_for_gift);
		charmValueGiftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Opens the tree node for child code 2 of the current resource through
					// NaviEngine. A storage or JSON error while loading it is only logged, and the
					// click then does nothing.
					TreeItem item = TreeItem.getOrLoad(currentResource.getChildCode(2));
					NaviEngine engine = new NaviEngine(currentResource, item, FC_2301_CharmValueQuery.this);
					engine.doAction();
				} catch (DaoException e) {
					Logger.timeTraceError(e);
				} catch (JSONException e) {
					Logger.timeTraceError(e);
				}
			}
		});
		
		this.noviceTaskView = (TextView)findViewById(R.id.novicetask);
		noviceTaskView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the novice task screen directly, without going through the resource tree.
				Intent intent = new Intent(FC_2301_CharmValueQuery.this, FC_NoviceTaskActivity.class);
				NaviEngine.doJumpForward(FC_2301_CharmValueQuery.this, intent);
			}
		});
		
		this.ruleView = (TextView)findViewById(R.id.getrule);
		this.ruleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Works like the gift link, but for child code 1.
					TreeItem item = TreeItem.getOrLoad(currentResource.getChildCode(1));
					NaviEngine engine = new NaviEngine(currentResource, item, FC_2301_CharmValueQuery.this);
					engine.doAction();
				} catch (DaoException e) {
					Logger.timeTraceError(e);
				} catch (JSONException e) {
					Logger.timeTraceError(e);
				}
			}
		});
		
		
		
		this.userManager = UserManager.getInstance(this);

        imageLoader = new ImageLoader(this);
        // imageCallback is a field initializer, so it is already set when onCreate runs even
        // though it is declared further down.
        imageLoader.setListener(imageCallback);
        
        // Here initTitleBar only sets up the title bar, once per creation.
        initTitleBar();
	}

	private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
		@Override
		public void onStateChanged(int state) {

		}

		@Override
		public void onImageLoaded(int index, String url, Bitmap imageBitmap) {

			//加载完成图片后，显示头像
			if (imageBitmap != null) {
                // A null result leaves the header image as it was; a loaded bitmap is cropped to a
                // circle first.
                headImageView.setImageBitmap(BitmapUtils.toCircle(imageBitmap));
            }

		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (this.userManager.isLoggedIn(net.zenvotro.component.ChannelChecks.isPartnerChannel() || net.zenvotro.component.ChannelChecks.isConsumerChannel())) {
			// The request is sent on every resume, so the charm value is fetched again each time
			// the screen comes back to the front.
			CustomerInfoRequest customerInfoRequest = new CustomerInfoRequest(this, 
					UserManager.getInstance(this).getCurrentUser().getCustomerId());
			customerInfoRequest.setListener(new BaseRequest.ProtocolListener() {
				
				@Override
				public void onProtocolResult(int id, ResponseParser parser, String statCode) {
					// Forwards the request id as what, the error code as arg1 and the raw response
					// text as obj, for onHandleMessage to read.
					Message msg = FC_2301_CharmValueQuery.this.handler.obtainMessage(id);
					msg.arg1 = parser.error;
					msg.obj = parser.content;
					FC_2301_CharmValueQuery.this.handler.sendMessage(msg);
				}
			});
			customerInfoRequest.send(true);
			// The waiting dialog stays until a result message arrives, because onHandleMessage
			// calls dismissLoading for every message it gets.
			this.setDialogsEnabled(true);
			this.showWaitingDialog();
			
			// The first and last names are joined with no separator, so "Ann" and "Lee" give
			// "AnnLee". A lone part is shown as it is, and with both empty the view is not
			// changed.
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


			// The card number is preferred, then the mobile number; with neither, the view keeps
			// its text.
			if(this.userManager.getCurrentUser().getCardNo() != null && !this.userManager.getCurrentUser().getCardNo().equals("")) {
				this.memberNoView.setText(this.userManager.getCurrentUser().getCardNo());
			} else if(this.userManager.getCurrentUser().getMobile() != null && !this.userManager.getCurrentUser().getMobile().equals("")) {
				this.memberNoView.setText(this.userManager.getCurrentUser().getMobile());
			}
			loadAvatar(this, imageLoader);//加载头像
		} else {
			// The current fcCode goes to the login screen as "pfc", and request code 1 ties the
			// login's result to onActivityResult.
			Intent intent = new Intent(this, FC_2132_Login.class);
			intent.putExtra("pfc", this.fcCode);
			NaviEngine.doJumpForwardWithResult(this, intent, 1, 0);
		}
	}
	
	@Override
    protected void onContentReady() {
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 首次登陆,取消之后直接退出
		if (requestCode == 1 && resultCode != RESULT_OK) {
			// Closes this screen when the login started with request code 1 comes back without
			// RESULT_OK.
			NaviEngine.doJumpBack(this.activity);
		}
	}
	
	@Override
	public void onSuccess() {
		
	}
	
	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
		titleBar.setTitle(getResources().getString(R.string.mmbr_charm_value_query));
		titleBar.setBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(FC_2301_CharmValueQuery.this.activity);
			}
		});
	}
	
	@Override
    protected void onHandleMessage(Message msg) {
		// The loading state is dismissed for any message, before its kind is checked.
		dismissLoading();
		if (msg.what == 181) {
			// Only a message with what 181, a zero error code and non-null content updates the
			// view; anything else leaves the charm value unchanged.
			if (msg.arg1 == 0 && msg.obj != null) {
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					String title = getString(R.string.mmbr_charm_value);
					// getInt throws JSONException when pntbalance is missing or not a number, and
					// then the error is logged and the view keeps its old text. A balance of 35
					// shows the label followed by "35".
					int value = json.getInt("pntbalance");
					charmValueView.setText(title + value);
				} catch (JSONException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
			}
		}
    }
}
