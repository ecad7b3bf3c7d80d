/*
 * Shows a member's profile and lets it be edited or deleted. When the launching intent carries a
 * CustomerInfo under "uinfo", the screen lists that person's fields as editable rows with modify
 * and delete buttons. Without it, the screen shows the logged-in user's own data and the first
 * button logs out. Each onResume reloads the logged-in user from UserManager, rebuilds the rows
 * and requests the customer list, whose reply refreshes and stores that user's record. Replies to
 * the update, delete and list requests are posted as numbered messages to PersonInfoHandler, which
 * runs the matching result method on the activity.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.util.BusinessLicenseValidator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.AdminUserRequest;
import net.zenvotro.component.protocol.datamodle.CustomerInfo;
import net.zenvotro.component.protocol.p3xx.OperateRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.InfoItemView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.listener.AddressPickerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the two bottom buttons and as the AddressPickerListener that
 * receives the province and city chosen in the address dialog.
 */
public class FC_GSKPersonData extends ResourceDownloaderBaseActivity
		implements OnClickListener, AddressPickerListener {
	/**
	 * Always this activity; inner callbacks use it as their Context.
	 */
	private Activity personActivity;
	/**
	 * The person being viewed, read from the "uinfo" extra; null selects the self view with a
	 * logout button instead of the edit layout.
	 */
	private CustomerInfo personInfo;
	private InfoItemView nameField;
	private InfoItemView identityField;
	private InfoItemView contactField;
	private InfoItemView extraField;
	private InfoItemView addressField;
	private UserManager userManager2;
	/**
	 * The logged-in user, reread from UserManager on every onResume; parseCustomerList later
	 * overwrites some of its fields and persists it.
	 */
	private net.zenvotro.component.usermgr.CustomerInfo userInfo;
	private Handler infoHandler;
	/**
	 * Stays empty until the address dialog reports a pick; submitUpdate then falls back to
	 * personInfo's province and city.
	 */
	private String provinceName = "";
	private String cityName = "";
	private LinearLayout infoContainer;
	private int displayWidth;
	private ImageView iconView;
	private TextView nameView;
	private String imageUrl;
	private ImageLoader imageLoader;
	/**
	 * -1 means no identity is known; otherwise 0 to 3, the same codes roleName maps and
	 * submitUpdate sends as the identity string.
	 */
	private int identityIndex = -1;

	/**
	 * Static, so it is shared by every instance of this activity; the handler dismisses it before
	 * handling each message.
	 */
	private static ProgressDialog loadingDialog;
	/**
	 * Taken from the "modify_licence" intent extra, defaulting to false; decides in
	 * setFieldsEditable whether the license row can be edited.
	 */
	private boolean modifyLicenseAllowed = false;
	private InfoItemView scanCountField;
	private Button modifyButton;
	private Button deleteButton;
	/**
	 * One LayoutParams object is shared by both buttons, so changing its margins and reapplying it
	 * moves both together.
	 */
	private LinearLayout.LayoutParams buttonLayoutParams;
	private InfoItemView storeNameField;
	private InfoItemView licenseField;
	private AddressPickerDialog locationDialog;

	/**
	 * Replaces the default avatar with a circular crop of the downloaded image; a null bitmap
	 * leaves the default in place.
	 */
	private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
		@Override
		public void onStateChanged(int arg0) {
		}

		@Override
		public void onImageLoaded(int arg0, String arg1, Bitmap arg2) {

			if (arg2 != null)
				iconView.setImageBitmap(BitmapUtils.toCircle(arg2));

		}
	};

	@Override
	protected void onContentReady() {
		// The title bar with its back button is set up only in the edit view, when a person was
		// passed in.
		if (this.personInfo != null) {
			initTitleBar();
		}
	}

	private void initTitleBar() {
		this.titleBar.setTitle(getString(R.string.contact_detail));

		this.titleBar.setBackBtnVisiable(View.VISIBLE);

		this.titleBar.setTitleVisibility(View.VISIBLE);

		this.titleBar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(personActivity);
			}
		});

	}

	/**
	 * Receives the reply to the delete request sent by deleteUserInfo. A non-zero error becomes
	 * message 1, which onDeleteFail handles; otherwise message 0 goes to onDeleteSuccess.
	 */
	private BaseRequest.ProtocolListener protocolCallback = new BaseRequest.ProtocolListener() {

		@Override
		public void onProtocolResult(int requestCode, ResponseParser packet,
				String requestId) {
			dismissProgress();
			if (packet.error != 0) {
				Message msg = infoHandler.obtainMessage();

				msg.what = 1;
				msg.arg1 = packet.error;
				infoHandler.sendMessage(msg);
			} else {
				infoHandler.sendEmptyMessage(0);

			}
		}

	};

	/**
	 * Receives the reply to updateUserInfo from submitUpdate. An error becomes message 3 with the
	 * error code boxed as an Integer for showModifyError; success becomes message 2 carrying the
	 * reply content for onModifySuccess.
	 */
	private UserCallback userCallback = new UserCallback() {

		@Override
		public void onResult(ResponseParser packet, String requestId,
				Object customData) {
			dismissProgress();
			if (packet.error != 0) {
				infoHandler.sendMessage(infoHandler.obtainMessage(3, Integer.valueOf(packet.error)));
			} else {
				infoHandler.sendMessage(infoHandler.obtainMessage(2, packet.content));
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, and the handler must
		// exist before any request can post a reply.
		setContentView(R.layout.wincrm_acvt_cmmn_person_infomation);
		personActivity = this;
		titleBar = (TitleBarView)findViewById(R.id.title_bar);
		this.userManager2 = UserManager.getInstance(this.personActivity);
		infoHandler = new PersonInfoHandler(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;

		iconView = (ImageView) findViewById(R.id.person_icon);

		infoContainer = (LinearLayout) findViewById(R.id.person_infomation_layout);

		View buttonLayout = findViewById(R.id.layout_btn);
		// These padding and 40-pixel margins are only starting values; setupOwnerButtons and
		// setupNonOwnerView reset the margins from the screen width.
		buttonLayout.setPadding(20, 0, 20, 0);
		modifyButton = (Button) findViewById(R.id.image_look_info);
		modifyButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.second_btn);
		deleteButton.setOnClickListener(this);
		buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(40, 0, 40, 20);
		modifyButton.setLayoutParams(buttonLayoutParams);
		deleteButton.setLayoutParams(buttonLayoutParams);
		modifyButton.setTextColor(Color.WHITE);
		deleteButton.setTextColor(Color.WHITE);

		// May be null when the screen is opened for the logged-in user, which switches every later
		// method to the self view.
		personInfo = (CustomerInfo) this.getIntent().getSerializableExtra(
				"uinfo");

		modifyLicenseAllowed = this.getIntent().getBooleanExtra("modify_licence", false);

		setPageInfoWithExtra("FC_GSK_SAMESTOREMANAGE_PERSON_INFO", null, null,
				this.getString(R.string.userbehavior_samestoremanage_perinfos));
		initInfoFields();
	}

	/**
	 * Each row view is created once here and reused on every refresh. The address and identity
	 * rows open pickers only when a person is being edited.
	 */
	private void initInfoFields() {
		nameField = new InfoItemView(this.personActivity);

		identityField = new InfoItemView(this.personActivity);
		contactField = new InfoItemView(this.personActivity);
		extraField = new InfoItemView(this.personActivity);
		addressField = new InfoItemView(this.personActivity);
		addressField.setEditOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (personInfo != null) {
					showLocationPicker();
				}
			}
		});
		storeNameField = new InfoItemView(this.personActivity);
		licenseField = new InfoItemView(this.personActivity);
		scanCountField = new InfoItemView(this.personActivity);

		identityField.setEditOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (personInfo != null) {
					showIdentityDialog();
				}

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume so that changes saved elsewhere are shown before refreshView
		// rebuilds the rows.
		this.userInfo = null;
		this.userInfo = userManager2.getUserInfo();

		refreshView();

	}

	private static class PersonInfoHandler extends Handler {
		/**
		 * The field is static, so it points at the activity passed to the most recently built
		 * handler. Because the reference is weak, messages that arrive after that activity has
		 * been collected are ignored.
		 */
		private static WeakReference<FC_GSKPersonData> activityRef;

		public PersonInfoHandler(FC_GSKPersonData activity) {
			activityRef = new WeakReference<FC_GSKPersonData>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				FC_GSKPersonData outer = activityRef.get();
				if (outer != null) {
					// Runs for every message code, including 5, which comes from a failed
					// customer-list request and otherwise does nothing.
					outer.dismissLoadingDialog();
					if (msg.what == 0) {
						outer.onDeleteSuccess();
					} else if (msg.what == 1) {
						outer.onDeleteFail();
					} else if (msg.what == 2) {
						// msg.obj is the reply content for codes 2 and 4; code 3 carries an
						// Integer error code, so the cast on the next branch depends on
						// userCallback boxing it.
						outer.onModifySuccess(msg.obj.toString());
					} else if (msg.what == 3) {
						outer.showModifyError(((Integer) msg.obj).intValue());
					} else if (msg.what == 4) {
						outer.parseCustomerList(msg.obj.toString());
					} else if (msg.what == 5) {

					}
				}
			} catch (Exception excep) {
				Logger.timeTraceError(excep);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The same button serves two roles: with no person passed in it is the logout button,
		// otherwise it is the modify button.
		case R.id.image_look_info:
			if (this.personInfo == null) {
				WinStatUtils.addEvent(personActivity,
						"FC_GSK_PERSON_INFO_EXIT",
						getString(R.string.FC_GSK_PERSON_INFO_EXIT));
				confirmLogout();
			} else {
				WinStatUtils.addEvent(personActivity,
						"FC_GSK_INFO_DETAIL_UPDATE",
						getString(R.string.FC_GSK_INFO_DETAIL_UPDATE));
				onUpdateClick();
			}
			break;
		case R.id.second_btn:

			WinStatUtils.addEvent(personActivity,
					"FC_GSK_INFO_DETAIL_DEL",
					getString(R.string.FC_GSK_INFO_DETAIL_DEL));
			onDeleteClick();
			break;
		}

	}

	/**
	 * On confirm, clears the "crm_if_acitivate" preference and moves to the login screen,
	 * finishing this activity.
	 */
	private void confirmLogout() {
		DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
		options.title = getString(R.string.alert_title);
		options.message = getString(R.string.sure_to_exit_info);
		options.onConfirm = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(personActivity,
						FC_2138_GskLoginActivity.class);
				PreferenceStore.putBoolean(personActivity,
						"crm_if_acitivate", false);
				NaviEngine.doJumpForwardFinish(personActivity, intent);
			}
		};
		DialogFactory.createMessageDialog(this.personActivity, options);
	}

	private void onUpdateClick() {
		DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
		options.title = getString(R.string.alert_title);
		options.message = getString(R.string.sure_to_update_info);
		options.onConfirm = new Runnable() {
			@Override
			public void run() {
				submitUpdate();
			}
		};
		DialogFactory.createMessageDialog(this.personActivity, options);

	}

	/**
	 * Builds a partial CustomerInfo and stops with a toast at the first failed check. The phone
	 * number and the business license are required, while nickname, store name, identity and
	 * address are only sent when present. The request goes out only when the network is up, and
	 * its reply arrives at userCallback.
	 */
	private void submitUpdate() {
		net.zenvotro.component.usermgr.CustomerInfo customerInfo = new net.zenvotro.component.usermgr.CustomerInfo();
		// Only a store manager (identity "0", as in roleName) is sent as the acting admin; every
		// other role sends "-1".
		if ("0".equals(this.userInfo.getIdentity())) {
			customerInfo.setAdminId(this.userInfo.getCustomerId());
		} else {
			customerInfo.setAdminId("-1");
		}
		customerInfo.setCustomerId(this.personInfo.getCustomerId());

		String phone = this.contactField.getEditString().toString();
		// An empty or invalid phone aborts the update, so no request is sent and no progress
		// dialog is shown.
		if (!TextUtils.isEmpty(phone) && InputValidator.isValidPhone(phone)) {
			customerInfo.setMobile(phone);
		} else {
			Toast.makeText(
					personActivity,
					getString(R.string.input_valid_phone),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// For example, a person loaded with identity "2", or a pick of the third dialog item,
		// sends identity "2"; -1 leaves identity out of the update.
		if (identityIndex != -1) {
			customerInfo.setIdentity("" + identityIndex);
		}

		String shopName = this.storeNameField.getEditString().toString();
		if (!TextUtils.isEmpty(shopName)) {
			customerInfo
					.setBusinessName(this.storeNameField.getEditString().toString());
		}

			// The license is checked even when its row is read-only, so the value shown on screen
			// must still pass BusinessLicenseValidator.
			String businessnum = this.licenseField.getEditString()
					.toString();

			if (TextUtils.isEmpty(businessnum)) {
				Toast.makeText(
						personActivity,
						getString(R.string.business_license_number_hint),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (BusinessLicenseValidator.isValid(businessnum)) {
				customerInfo.setBusinessLicense(businessnum);
			} else {
				Toast.makeText(
						personActivity,
						getString(R.string.please_input_right_business_num),
						Toast.LENGTH_SHORT).show();
				return;
			}

		String nicknameString = this.nameField.getEditString().toString();

		if (!TextUtils.isEmpty(nicknameString)) {
			customerInfo.setNickName(this.nameField.getEditString().toString());
		}

		String address = this.addressField.getEditString().toString();
		if (!TextUtils.isEmpty(address)) {
			// With no pick from the address dialog in this session, province and city fall back to
			// personInfo's values.
			if (TextUtils.isEmpty(this.provinceName)) {
				this.provinceName = this.personInfo.getProvince();
			}
			if (TextUtils.isEmpty(this.cityName)) {
				this.cityName = this.personInfo.getCity();
			}
			customerInfo.setProvince(this.provinceName);
			customerInfo.setCity(this.cityName);
		}

		// Without a network only a dialog is shown; the progress dialog is opened only together
		// with an actual request.
		if (!NetworkUtils.isNetworkAvailable(this.personActivity)) {
			DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
			options.message = this
					.getString(R.string.modify_userinfo_fail_for_internet);
			DialogFactory.createOneButtonDialog(this.personActivity, options);
		} else {
			this.showProgress(this
					.getString(R.string.updateing_info_wait));
			userManager2.updateUserInfo(net.zenvotro.component.usermgr.CustomerInfo.toJsonArray(customerInfo),
					null, "", this.userCallback);
		}

	}

	private void onDeleteClick() {
		// Refuses to delete the logged-in user's own record; any other record must first be
		// confirmed in a dialog.
		if (this.personInfo.getCustomerId().equals(this.userInfo.getCustomerId())) {
			DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
			options.title = getString(R.string.alert_title);
			options.message = getString(R.string.cannot_delete_owninfo);
			DialogFactory.createOneButtonDialog(this.personActivity, options);
		} else {
			DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
			options.title = getString(R.string.alert_title);
			options.message = getString(R.string.sure_to_delete_info);
			options.onConfirm = new Runnable() {

				@Override
				public void run() {
					deleteUserInfo();
				}
			};
			DialogFactory.createMessageDialog(this.personActivity, options);
		}

	}

	private void deleteUserInfo() {
		// The delete request carries the logged-in user's id as the acting user and the viewed
		// person's id as the record to remove.
		String customerId = UserManager.getInstance(this.personActivity).getUserInfo().getCustomerId();
		AdminUserRequest request = new AdminUserRequest(this.personActivity,
				customerId,
				this.personInfo.getCustomerId());
		request.setListener(this.protocolCallback);
		request.send(true);
		this.showProgress(this
				.getString(R.string.deleteing_info_wait));
	}

	private void dismissProgress() {

		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private ProgressDialog progressDialog;

	private void showProgress(String info) {

		// ProgressDialog.show already displays the dialog and makes it indeterminate and
		// cancelable. The reference is kept so dismissProgress can cancel it when a reply arrives.
		progressDialog = ProgressDialog.show(this.personActivity, null, info, true,
				true);
		progressDialog.show();
	}

	private void showIdentityDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(personActivity);
		alertDialog.setTitle(R.string.please_select_your_identity);
		alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		String[] items = new String[] {
				getString(R.string.store_manager),
				getString(R.string.shop_assistant),
				getString(R.string.pharmacist),
				getString(R.string.store_member),
		};
		// -1 preselects no item. Item positions 0 to 3 line up with the identity codes that
		// roleName translates.
		alertDialog.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saving the chosen position here is what makes submitUpdate send the new
						// identity; the row text only mirrors it.
						identityIndex = which;
						if (identityIndex == 0) {
							identityField.setEditString(R.string.store_manager);
						} else if (identityIndex == 1) {
							identityField.setEditString(R.string.shop_assistant);
						} else if (identityIndex == 2) {
							identityField.setEditString(R.string.pharmacist);
						} else if (identityIndex == 3) {
							identityField.setEditString(R.string.store_member);
						}
						dialog.dismiss();
					}
				});
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.create().show();
	}

	private void showLocationPicker() {

		if (locationDialog == null) {
			// Created on first use and then reused, so later openings keep the same dialog and its
			// listener.
			locationDialog = new AddressPickerDialog(this, null, null);
			locationDialog.setListener(this);
		}
		locationDialog.show();
	}

	/**
	 * Nothing happens on this listener callback; only onAddressPicked affects the form.
	 */
	@Override
	public void onSuccess() {

	}

	@Override
	public void onAddressPicked(Province province, City city) {
		// Storing the names lets submitUpdate send exactly what was picked instead of falling back
		// to personInfo.
		this.provinceName = province.getName();
		this.cityName = city.getName();
		this.addressField.setLabelAndContent(getString(R.string.loacation_address),
				province.getName() + city.getName());
	}

	private void dismissLoadingDialog() {

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Runs on every resume. Edit view: parses the stored identity, lays out rows and buttons, then
	 * applies editability and backgrounds. Self view: fills read-only rows from userInfo. In both
	 * cases it then requests the customer list for the logged-in user.
	 */
	private void refreshView() {
		if (this.personInfo != null) {
			if (!TextUtils.isEmpty(this.personInfo.getIdentity()))
				identityIndex = Integer.parseInt(this.personInfo.getIdentity());
			identityField.setFocusableInTouchMode(true);

			addressField.setFocusableInTouchMode(true);

			setupOwnerButtons();
			setFieldsEditable(true);
			applyEditBackground();
		} else {
			setupNonOwnerView();
		}
		this.loadCustomerInfo(this.userInfo);
	}

	private void applyEditBackground() {
		nameField.setEditBackground(R.drawable.bg_chat_edittext);
		identityField.setEditBackground(R.drawable.bg_chat_edittext);
		contactField.setEditBackground(R.drawable.bg_chat_edittext);
		extraField.setEditBackground(R.drawable.bg_chat_edittext);
		addressField.setEditBackground(R.drawable.bg_chat_edittext);
		storeNameField.setEditBackground(R.drawable.bg_chat_edittext);
		licenseField.setEditBackground(R.drawable.bg_chat_edittext);
		scanCountField.setEditBackground(R.drawable.bg_chat_edittext);
	}

	/**
	 * Asks for the customer list using the logged-in user's id. On success the content goes to
	 * parseCustomerList as message 4; on failure message 5 is posted and nothing else happens.
	 */
	private void loadCustomerInfo(net.zenvotro.component.usermgr.CustomerInfo customerInfo) {
		OperateRequest request = new OperateRequest(personActivity,
				customerInfo.getCustomerId(), null, "1");
		request.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int requestCode, ResponseParser packet,
					String requestId) {
				if (packet.error == 0) {
					infoHandler.sendMessage(infoHandler.obtainMessage(4, packet.content));
				} else {
					infoHandler.sendEmptyMessage(5);
				}
			}
		});
		request.send(true);

	}

	/**
	 * Expects a JSON object whose "customer" entry holds an array. It searches for the entry
	 * matching the logged-in user, shows its scan count, copies six profile fields into userInfo
	 * and saves the result. A reply without "customer" is ignored, and a JSON error is only
	 * logged.
	 */
	private void parseCustomerList(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!jsonObject.has("customer")) {
				return;
			}
			JSONArray array = new JSONArray(jsonObject.getString("customer"));
			for (int i = 0; i < array.length(); i++) {
				CustomerInfo customerInfo = new CustomerInfo();
				customerInfo.parseJson(array.get(i).toString());
				// Only the logged-in user's own entry is used; the loop stops after the first
				// match.
				if (!customerInfo.getCustomerId().equals(this.userInfo.getCustomerId())) {
					continue;
				}
				this.scanCountField.setLabelAndContent(
						getString(R.string.scan_count) + ":",
						customerInfo.getScanTotalNum() + "");
				this.userInfo.setNickName(customerInfo.getNickName());
				this.userInfo.setBusinessName(customerInfo.getBusinessName());
				this.userInfo.setBusinessLicense(customerInfo.getBusinessLicense());
				this.userInfo.setMobile(customerInfo.getMobile());
				this.userInfo.setProvince(customerInfo.getProvince());
				this.userInfo.setCity(customerInfo.getCity());
				// Persists the merged record so the logged-in user's stored data matches the
				// server's latest copy.
				UserInfoStore.storeUserInfo(this, net.zenvotro.component.usermgr.CustomerInfo
						.toJsonArray(this.userInfo).toString());
				break;
			}
		} catch (JSONException excep) {
			Logger.timeTraceError(excep);
		}
	}

	private void setFieldsEditable(boolean editable) {
		nameField.setEditable(editable);
		storeNameField.setEditable(editable);
		// When license editing is not allowed, the row stays read-only and a tap only shows a
		// dialog explaining that changes cannot be made here.
		if (this.modifyLicenseAllowed) {
			this.licenseField.setEditable(true);
		} else {
			licenseField.setEditable(false);
			licenseField.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
					options.title = getString(R.string.alert_title);
					options.message = getString(R.string.stop_modify_and_call_400);
					DialogFactory.createOneButtonDialog(personActivity, options);
				}
			});

		}
	}

	/**
	 * Sets both buttons up for editing, then hides them according to the logged-in user's role. A
	 * store manager keeps both buttons. Any other role sees no buttons on someone else's record
	 * and only modify on their own.
	 */
	private void setupOwnerButtons() {
		deleteButton.setVisibility(View.VISIBLE);
		iconView.setVisibility(View.GONE);

		modifyButton
				.setBackgroundResource(R.drawable.selector_btn_default_common);
		modifyButton.setText(R.string.mmbr_student_modify_info);
		deleteButton
				.setBackgroundResource(R.drawable.selector_btn_ams_wifi);
		deleteButton.setText(R.string.mmbr_student_delete_info);
		// Margins scale with screen width; for example a width of 1080 gives 27-pixel side
		// margins.
		buttonLayoutParams.setMargins(getScreenWidth() / 40, 0, getScreenWidth() / 40, 20);
		modifyButton.setLayoutParams(buttonLayoutParams);
		deleteButton.setLayoutParams(buttonLayoutParams);

		fillInfoRows();
		if (!userInfo.getIdentity().equals("0")) {
			if (!personInfo.getCustomerId().equals(userInfo.getCustomerId())) {
				deleteButton.setVisibility(View.INVISIBLE);
				modifyButton.setVisibility(View.INVISIBLE);
			} else {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Shows the logged-in user's nickname above the rows and turns the first button into logout;
	 * the delete button is left unchanged.
	 */
	private void setupNonOwnerView() {
		this.nameView = (TextView) findViewById(R.id.name_tv);
		nameView.setTextColor(Color.GRAY);
		nameView.setVisibility(View.VISIBLE);
		nameView.setText(userInfo.getNickName());
		modifyButton.setText(R.string.logout_label);
		modifyButton
				.setBackgroundResource(R.drawable.selector_btn_ams_wifi);
		buttonLayoutParams.setMargins(getScreenWidth() / 40, 40, getScreenWidth() / 40, 20);
		modifyButton.setLayoutParams(buttonLayoutParams);

		fillFromUserInfo();

	}

	private void fillInfoRows() {
		// The same row views are added again on every refresh, so they must be detached first;
		// adding a view that already has a parent throws IllegalStateException.
		infoContainer.removeAllViews();

		addInfoRow(nameField,
				getString(R.string.member_info_name) + ":",
				personInfo.getNickName());

		addInfoRow(identityField,
				getString(R.string.identity) + ":",
				roleName(personInfo.getIdentity()));

		addInfoRow(contactField,
				getString(R.string.login_tv_emailorphone) + ":",
				personInfo.getMobile());

		// Province and city are joined with no separator; for example "Hubei" and "Wuhan" show as
		// "HubeiWuhan".
		addInfoRow(addressField,
				getString(R.string.loacation_address) + ":",
				personInfo.getProvince() + personInfo.getCity());
		addInfoRow(storeNameField,
				getString(R.string.store_name) + ":",
				personInfo.getBusinessName());
		addInfoRow(licenseField,
				getString(R.string.business_license_number) + ":",
				personInfo.getBusinessLicense());
	}

	/**
	 * Unlike fillInfoRows, shows no name row (the name appears in nameView) and loads the avatar
	 * first.
	 */
	private void fillFromUserInfo() {
		loadHeadImage(this.imageUrl);
		infoContainer.removeAllViews();
		addInfoRow(identityField,
				getString(R.string.identity) + ":",
				roleName(userInfo.getIdentity()));

		addInfoRow(contactField,
				getString(R.string.login_tv_emailorphone) + ":",
				userInfo.getMobile());

		addInfoRow(addressField,
				getString(R.string.loacation_address) + ":",
				userInfo.getProvince() + userInfo.getCity());
		addInfoRow(storeNameField,
				getString(R.string.store_name) + ":",
				userInfo.getBusinessName());
		addInfoRow(licenseField,
				getString(R.string.business_license_number) + ":",
				userInfo.getBusinessLicense());
	}

	private void addInfoRow(InfoItemView item, String title, String strInfo) {
		item.setLabelAndContent(title, strInfo);
		infoContainer.addView(item);
	}

	/**
	 * Maps identity codes "0" to "3" to role names; any other value, including null, returns null
	 * and leaves the row text empty.
	 */
	public String roleName(String identity) {
		if ("0".equals(identity)) {
			return getString(R.string.store_manager);
		} else if ("1".equals(identity)) {
			return getString(R.string.shop_assistant);
		} else if ("2".equals(identity)) {
			return getString(R.string.pharmacist);
		} else if ("3".equals(identity)) {
			return getString(R.string.store_member);
		} else {
			return null;
		}
	}

	/**
	 * Shows the default avatar cropped to a circle, then requests the user's picture;
	 * imageCallback swaps it in when the download succeeds.
	 */
	private void loadHeadImage(String imageUrl) {
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_default_headpic);
		iconView.setImageBitmap(BitmapUtils.toCircle(bm));
		// The avatar is square at a quarter of the screen width; for example 1080 pixels gives 270
		// by 270.
		iconView.getLayoutParams().width = displayWidth / 4;
		iconView.getLayoutParams().height = displayWidth / 4;
		iconView.setLayoutParams(iconView.getLayoutParams());
		// the field is updated here, and the field is the url that is loaded
		this.imageUrl = userInfo.getHeadPic();
		imageLoader = new ImageLoader(personActivity);
		imageLoader.setListener(imageCallback);
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(this.imageUrl);
		// Only the target width is fixed, at a quarter of the screen; the height is passed as 0.
		com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(displayWidth / 4, 0);
		imageLoader.loadImages(arrayList, size, null);
	}

	private void onModifySuccess(String result) {
		// Only when the logged-in user edited their own record is the returned "customer" array
		// saved as their stored user info; a parse failure is logged and the success dialog still
		// appears.
		if (this.userInfo.getCustomerId().equals(this.personInfo.getCustomerId())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				result = jsonObject.getJSONArray("customer")
						.toString();
				UserInfoStore.storeUserInfo(this, result);
			} catch (Exception excep) {
				Logger.timeTraceError(excep);
			}
		}
		// RESULT_FIRST_USER (modified) here and RESULT_OK (deleted) in onDeleteSuccess let the
		// caller tell the two outcomes apart.
		setResult(RESULT_FIRST_USER);
		DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
		options.message = getString(R.string.modify_userinfo_success);
		options.buttonCallback = new Runnable() {
			@Override
			public void run() {
				NaviEngine.doJumpBack(personActivity);
			}
		};
		DialogFactory.createOneButtonDialog(this.personActivity, options);

	}

	private void showModifyError(int error) {
		DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
		// Two server error codes get their own messages; every other code falls back to the
		// generic modify-failed message.
		if (error == 412009) {
			options.message = getString(R.string.have_shop_manager);
		} else if (error == 412010) {
			options.message = getString(R.string.can_not_update_phone);
		} else {
			options.message = getString(R.string.modify_userinfo_fail);
		}
		DialogFactory.createOneButtonDialog(this.personActivity, options);
	}

	private void onDeleteSuccess() {
		setResult(RESULT_OK);
		DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
		options.message = getString(R.string.delete_info_success);
		DialogFactory.createOneButtonDialog(this.personActivity, options);
		// After a self-deletion the session ends: the user is logged out, the logout event is
		// broadcast and the login screen replaces this one.
		if (this.userInfo.getCustomerId().equals(this.personInfo.getCustomerId())) {
			UserManager.getInstance(this).logout(this);
			MsgCenter.post(MsgType.MSG_LOGOUT, this);
			Intent intent = new Intent(this,
					FC_2138_GskLoginActivity.class);
			NaviEngine.doJumpForwardFinish(this, intent);
		} else {
			// For someone else's record, the activity closes immediately after posting the success
			// dialog, returning RESULT_OK to the caller.
			finish();
		}
	}

	/**
	 * The error code passed in arg1 is not used; every delete failure shows the same message.
	 */
	private void onDeleteFail() {

		DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
		options.message = getString(R.string.delete_info_fail);
		DialogFactory.createOneButtonDialog(this.personActivity, options);
	}
}
