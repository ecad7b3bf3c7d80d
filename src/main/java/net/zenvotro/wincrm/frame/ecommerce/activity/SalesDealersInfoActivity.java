/*
 * Shows one dealer's details for a sales activity and lets the user join that activity through one
 * of the dealer's drug stores. onCreate reads the dealer id and the ProdDetail from the
 * "bundledata" extra, wires the views, then requests the dealer record; its callback fills in the
 * name, phone, note and first store. The confirm button sends an ActivityJoin for the store chosen
 * in the store picker. On success, a one-button dialog leads to notifyAndJump, which sends the
 * FINISH and ACVTCHANGED broadcasts and moves on to the next page. A single ProgressDialog2 field
 * serves both the dealer load and the join.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.award.ActivityJoin;
import net.zenvotro.component.protocol.datamodle.M359DealerAcvt;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.protocol.p3xx.DealerActivityRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.wincrm.R;

public class SalesDealersInfoActivity extends WinStatBaseActivity {
    private ProgressDialog2 loadingDialog;
    
    private Activity activity;
    private String dealerId;
    
    private TextView introTextView;
    private TextView introInfoTextView;
    private TextView acvtDescriptionView;
    private TextView activateInputView;
    private Button confirmButton;
    private ImageView joinAcvtView;
    /**
     * Index into drugStores of the chosen store. The value 0 matches the store shown after
     * loading, and the picker dialog changes it.
     */
    private int selectedStoreIndex = 0;
    
    private String dealerName;
    private String dealerPhone;
    private String dealerDesc;
    /**
     * Null until the dealer request succeeds; the confirm and store-picker clicks check it before
     * use.
     */
    private List<M359DrugStore> drugStores;
    private String acvtTitle;
    private ProdDetail acvt;
    private String jumpTreecode;
    
    private void initViews() {
        Intent intent = getIntent();
        // SalesPromotionDetailActivity fills this bundle with "dealerid" and the serialized
        // "acvt". Both are read here without a null check.
        Bundle buddle = intent.getBundleExtra("bundledata");
        this.dealerId = buddle.getString("dealerid");
        this.acvt = (ProdDetail) buddle.get("acvt");
        this.acvtTitle = acvt.getName();
		// The jump treecode is read from the discount field. When it is empty, notifyAndJump falls
		// back to the scanner activity.
		this.jumpTreecode = this.acvt.getDiscount();
        introTextView = (TextView)findViewById(R.id.introTV);
        introInfoTextView = (TextView)findViewById(R.id.introInfoTV);
        acvtDescriptionView = (TextView)findViewById(R.id.acvtDecriptionTV);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        joinAcvtView = (ImageView)findViewById(R.id.joinAcvtIV);
        this.activity = this;
    }
    
    /**
     * A dialog is created only when none exists, so its text comes from the resId of the call that
     * created it, and a later call with another resId reuses the old dialog. dismissLoading drops
     * the dialog, so after the dealer load is dismissed, the confirm click builds a fresh one with
     * subs_wait.
     */
    private void showLoading(int resId){
    	if(this.loadingDialog == null){
    		this.loadingDialog = new ProgressDialog2(this.activity, 0, resId);
    	}
    	if(!this.loadingDialog.isShowing()){
    		this.loadingDialog.show();
    	}
    }
    
    private void loadDealerInfo() {
    	showLoading(R.string.start_activity_waiting);
    	
    	// Needs a current user, since both the business license and the customer id are read from
    	// it.
    	final CustomerInfo customerInfo = UserManager.getInstance(activity).getCurrentUser();
    	final DealerActivityRequest request = new DealerActivityRequest();
    	M359DealerAcvt m359DealerAcvt = new M359DealerAcvt(
    			this.dealerId, 
    			customerInfo.getBusinessLicense(), 
    			customerInfo.getCustomerId(), 
    			null);
    	request.setDealerActivity(m359DealerAcvt);
    	request.setListener(new ProtocolListener() {

			@Override
			public void onProtocolResult(int code, ResponseParser parser, String datetime) {
				// On success the result fields are copied off the request first, and the views are
				// then updated on the main thread through ThreadUtils.postMain.
				if(parser.error == 0){
					dealerName = request.getResult().dealerName;
					dealerPhone = request.getResult().telephone;
					dealerDesc = request.getResult().note;
					drugStores = request.getResult().drugStores;
					
					ThreadUtils.postMain(new Runnable() {
						
						@Override
						public void run() {
							introTextView.setText(dealerName);
							introInfoTextView.setText(getString(R.string.contact_tel) 
									+ dealerPhone);
							acvtDescriptionView.setText(dealerDesc);
							// Only the first store is shown, which matches selectedStoreIndex 0.
							// With no stores, the field keeps its layout text.
							if(drugStores != null && drugStores.size() > 0){
								activateInputView.setText(drugStores.get(0).storeId);
							}
							
							dismissLoading();
						}
					});
				}else if(parser.error == -1){
		        	dismissLoading();
		        	ToastHelper.showMessage(SalesDealersInfoActivity.this, R.string.load_acvt_no_nw);
		        }else {
		        	dismissLoading();
		        	String message = ErrorCodes.getErrorMessage(parser.error);
		        	ToastHelper.showMessage(SalesDealersInfoActivity.this, message);
		        }
			}
    	});
    	request.send(true);
    }

    private void setupTitleBar() {
    	TitleBarView titleBar = (TitleBarView)findViewById(R.id.title_bar);
    	titleBar.setTitle(this.acvtTitle);
    	titleBar.setBackListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(activity);
			}
        });
    }
    
	private void notifyAndJump() {
		Intent intent = new Intent();
		// SalesPromotionDetailActivity listens for this FINISH action and finishes itself when it
		// arrives.
		intent.setAction(getPackageName() + ".GSKEDP.FINISH");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.activity);
		broadcastManager.sendBroadcast(intent);
		

		// The same Intent object is given the ACVTCHANGED action and the activity code under "id",
		// then sent a second time.
		intent.setAction(getPackageName() + ".GSKEDP.ACVTCHANGED");
		intent.putExtra("id", this.acvt.getCode());
		broadcastManager.sendBroadcast(intent);
		
		// The next page gets the activity under "acvt", the same key this page read it from.
		Bundle bundle = new Bundle();
		bundle.putSerializable("acvt", this.acvt);
		
    	// A non-empty treecode decides the next page. Otherwise the scanner activity from
    	// WinScannerHelper is opened with the bundle under "bundledata". Both paths use the
    	// finishing form of the jump, and when the helper returns no class, only the broadcasts
    	// are sent.
    	if (!TextUtils.isEmpty(this.jumpTreecode)) {
    		new NaviTreecodeJump(this.activity).setExtraBundle(bundle).doJumpAndFinish(this.activity, this.jumpTreecode);
		}else{
	    	Class<?> cls = WinScannerHelper.getSalesPromotionScanAcvivity();
	    	if(cls != null) {
		        Intent it = new Intent(this.activity, cls);
		        it.putExtra("bundledata", bundle);
		        NaviEngine.doJumpForwardFinish(this.activity, it);
	    	}
		}
    }
    
    private void initListeners(){
    	this.confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores are missing until the dealer request succeeds, or the dealer has none. In
				// either case the user gets an error dialog and nothing is sent.
				if(CollectionUtils.isCollectionEmpty(drugStores)) {
					OneButtonOptions options = new OneButtonOptions();
					options.message = getString(R.string.error_store_info);
					DialogFactory.createOneButtonDialog(activity, options);
					return;
				}
				
				showLoading(R.string.subs_wait);
				
				CustomerInfo userInfo = UserManager.getInstance(activity).getCurrentUser();
				String userId = userInfo.getCustomerId();
				
				// The join carries the dealer, the current user's id, the activity code and the
				// store id at selectedStoreIndex.
				final ActivityJoin join = new ActivityJoin(activity, dealerId,
						userId, acvt.getCode(), 
						drugStores.get(selectedStoreIndex).storeId);
				join.setListener(new ProtocolListener() {
					
					@Override
					public void onProtocolResult(int code, final ResponseParser parser, String datetime) {
						// The loading dialog is dismissed before the result is handled; the result
						// dialogs below are built on the main thread.
						dismissLoading();

						ThreadUtils.postMain(new Runnable() {
							
							@Override
							public void run() {
								
								if(join.getResponse().error == 0){
									
									// The alert text from the join response takes precedence; the
									// stock subs_ok string is used when it is null.
									String message = (join.getJoinAlertMessage() == null ? (activity.getString(R.string.subs_ok)) :
														join.getJoinAlertMessage());

									OneButtonOptions options = new OneButtonOptions();
							        options.message = message;
							        // notifyAndJump runs only after the user closes the success
							        // dialog.
							        options.buttonCallback = new Runnable() {
										
										@Override
										public void run() {
											notifyAndJump();
										}
									};
							        DialogFactory.createOneButtonDialog(activity, options);
						        }else{
						        	OneButtonOptions options = new OneButtonOptions();
									options.message = ErrorCodes.getErrorMessage(parser.error);
							        DialogFactory.createOneButtonDialog(activity, options);
						        }
							}
						});
					}
				});
				join.send(true);
			}
		});
    	
    	// Bound here rather than in initViews. The dealer-load callback writes to this view, so
    	// initListeners must run before loadDealerInfo.
    	this.activateInputView = (TextView)findViewById(R.id.input_activateTV);
    	this.activateInputView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(CollectionUtils.isCollectionEmpty(drugStores)){
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The choice labels are the store ids in list order, so a dialog index is also a
				// drugStores index.
				String [] choiceItems = new String[drugStores.size()];
				for(int i = 0, len = drugStores.size(); i < len; i++){
					choiceItems[i] = drugStores.get(i).storeId;
				}
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.business_drugstore_names);
				builder.setSingleChoiceItems(choiceItems, selectedStoreIndex, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keeps the index for the join and shows the chosen store id in the input
						// field.
						selectedStoreIndex = which;
						activateInputView.setText(drugStores.get(which).storeId);
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
    	
    	this.joinAcvtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a fixed treecode page, with no bundle attached.
				new NaviTreecodeJump(activity).doJump("gskedp_canyufangshiliebiao");
			}
		});
    }
    
    private void dismissLoading(){
    	// Dropping the reference lets showLoading build a new dialog with a new message next time.
    	// A dialog that is not showing is kept and reused.
    	if(this.loadingDialog != null && this.loadingDialog.isShowing()){
    		this.loadingDialog.dismiss();
    		this.loadingDialog = null;
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews supplies dealerId, acvt and the title, initListeners binds
        // activateInputView, and only then does loadDealerInfo start the request whose callback
        // writes to those views.
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.wincrm_acvt_sales_dealer_info_layout);
        initViews();
        setupTitleBar();
        initListeners();
        loadDealerInfo();
    }
}
