/*
 * Shows one reservation passed in by FC_BA_2100. The BA can scan a code into the verification
 * field or type one in, then confirm the service by sending that code with the order's BA and user
 * ids. The scan result, a successful confirmation and the loaded avatar each arrive as Handler
 * messages 1, 2 and 3, which are handled on the handler's thread. Success returns RESULT_OK with
 * state 1 and closes the screen, while failure shows a toast and the screen stays open.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ReservationRequest;
import net.zenvotro.component.protocol.datamodle.SelectableItem;
import net.zenvotro.component.protocol.datamodle.ShopInfo;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.wincrm.R;

/**
 * 
 * @Description 预约详情界面：扫码获取验证码并确认服务
 * 
 */
public class FC_BA_2101Activity extends BaseWinstatActivity {

    private static final String TAG = FC_BA_2101Activity.class.getSimpleName();
    
    /**
     * Extra key under which FC_BA_2100 puts the SelectableItem wrapping the order.
     */
    private static String PREORDER_KEY = "preorder";

    /**
     * 标题栏
     */
    private TitleBarView titleBar;

    /**
     * 会员头像
     */
    private ImageView userImage;

    /**
     * 会员姓名
     */
    private TextView nameText;

    /**
     * 会员等级
     */
    private TextView levelText;

    /**
     * 预约时间
     */
    private TextView dateText;

    /**
     * 预约内容
     */
    private TextView kindText;

    /**
     * 验证码输入框
     */
    private EditText verifyEditText;

    private ImageLoader imageLoader;

    /**
     * 处理扫码结果、预约结果和图片加载后的响应
     */
    private Handler handler;

    /**
     * Activity上下文
     */
    private Context context;
    
    private SelectableItem preorder;
    
    /**
     * The ShopInfo inside preorder, set by bindData; its baId and userId build the confirmation
     * request.
     */
    private ShopInfo order;
    
    /**
     * 扫一扫后获取到的验证码
     */
    private String verifyCode;

    /**
     * Handler类型
     */
    private static class ActivityHandler extends Handler {

        /**
         * Holds the activity weakly, so a message arriving after the activity has been collected
         * finds null and is dropped.
         */
        private final WeakReference<FC_BA_2101Activity> activityRef;

        public ActivityHandler(final FC_BA_2101Activity activity) {
            this.activityRef = new WeakReference<FC_BA_2101Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FC_BA_2101Activity activity = this.activityRef.get();
            if ( activity != null ) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 1 copies verifyCode, set by onActivityResult, into the input field; 2
                    // reports success and hands state 1 back to the calendar screen before
                    // closing; 3 shows the avatar bitmap from the image loader callback.
                    case 1:
                        activity.showVerifyCode();
                        break;
                    case 2: {
                        ToastHelper.showMessage(activity.context ,activity.context.getString(R.string.mmbr_loreal_ba_appointsuccess));

                        Intent result = new Intent();
                        result.putExtra("state", 1);
                        
                        activity.setResult(Activity.RESULT_OK, result);
                        
                        NaviEngine.doJumpBack(activity);
                        break;
                    }
                    case 3: {
                        
                        // 显示加载完成的会员头像
                        Bitmap bitmap = (Bitmap) msg.obj;
                        activity.userImage.setImageBitmap(bitmap);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    BaseRequest.ProtocolListener protocolListener = new BaseRequest.ProtocolListener() {
        
        @Override
        public void onProtocolResult(int stateCode, ResponseParser parser, String message) {
            
            // Closes the waiting dialog that the service-confirm click shows before sending.
            dismissLoading();
            
            // Only error 0 counts as confirmed; success is routed through message 2, so the result
            // and the navigation run in handleMessage.
            if(parser.error == 0){
                handler.sendEmptyMessage(2);
            }else{
                showToast(getString(R.string.mmbr_loreal_ba_appointfail));
            }
        }
    };
    
    /**
     * 
     * @Description 初始化界面控件
     */
    private void initViews() {
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        userImage = (ImageView) findViewById(R.id.userdetailimg);
        nameText = (TextView) findViewById(R.id.userdetailname);
        levelText = (TextView) findViewById(R.id.userdetaillevel);
        dateText = (TextView) findViewById(R.id.appointdatetime);
        kindText = (TextView) findViewById(R.id.appointdatekind);
        verifyEditText = (EditText) findViewById(R.id.yanzhengedittext);
        
        ((Button) findViewById(R.id.checkinimg)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.serviceok)).setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Because debug and enabled are both set true here, the channel list always gets
            // one-dimensional code types plus QR code types; retail saler, dealer and chain
            // channels get the simple one-dimensional set, and all others get the full set.
            if (id == R.id.checkinimg) {
                    
                AdapterSettings adapterSettings = new AdapterSettings();
                adapterSettings.appName = "";
                adapterSettings.debug = true;
                adapterSettings.enabled = true;
                adapterSettings.logEnabled = false;
                adapterSettings.sandbox = true;
                // The title bar's centre title is passed on as appId.
                adapterSettings.appId = titleBar.getCenterTitle();

                adapterSettings.channels = new ArrayList<String>();

                if (adapterSettings.debug) {
                    if (!ChannelChecks.isRetailSaler() 
                            && !ChannelChecks.isRetailDealer() && !ChannelChecks.isRetailChain()) {
                        adapterSettings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
                    } else {
                        adapterSettings.channels
                                .addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
                    }
                }

                if (adapterSettings.enabled) {
                    adapterSettings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
                }

                // When getIntent returns null the button does nothing; otherwise the scanner opens
                // with request code 1, which onActivityResult matches.
                Intent intent = WinScannerHelper.getIntent(hostActivity, adapterSettings, 2);
                if (intent != null) {
                    NaviEngine.doJumpForwardWithResult(hostActivity, intent, 1);
                }
            } else if (id == R.id.serviceok) {
                    
                // The dialog stays up until protocolListener dismisses it, whichever way the
                // request ends.
                showWaitingDialog();
                    
                // Sends whatever the field holds, scanned or typed, including an empty string.
                ReservationRequest request = new ReservationRequest(context, order.baId, order.userId, verifyEditText.getText().toString());
                request.setListener(protocolListener);
                request.sendWithBytes(true);
            }
        }
    };

    /**
     * 
     * @Description 显示验证码
     */
    private void showVerifyCode() {
        this.verifyEditText.setText(this.verifyCode);
    }

    /**
     * 
     * @Description 初始化标题
     */
    private void initTitleBar() {
        
        this.titleBar.setTitle(this.getString(R.string.mmbr_loreal_ba_appointdetail));

        // 绑定返回监听器
        this.titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2101Activity.this);
            }
        });
    }

    private void loadPreorder(){
        this.preorder = (SelectableItem) this.getIntent().getExtras().getSerializable(PREORDER_KEY);
    }
    
    /**
     * 
     * @Description 绑定预约的具体信息
     */
    private void bindData() {
        
        // Needs loadPreorder to have run first; any null field shows as "---", and the order's
        // type fills the date field, as on the calendar screen.
        this.order = this.preorder.item;
        
        this.nameText.setText(this.order.baName != null?this.order.baName:"---");
        this.levelText.setText(this.order.remark != null?this.order.remark:"---");
        this.dateText.setText(this.order.type != null?this.order.type:"---");
        this.kindText.setText(this.order.content != null?this.order.content:"---");

        ArrayList<String> picList = new ArrayList<String>();
        // One avatar URL is requested at 100 by 100; the bitmap comes back through imageListener.
        picList.add(this.order.avator);

        imageLoader.setListener(imageListener);
        // 下载图片,通过ImageLoadListener中的onImageLoaded()回调 
        imageLoader.loadImages(picList, new ImageSize(100, 100), null);
    }

    ImageLoader.LoadListener imageListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onImageLoaded(int resId, String url, Bitmap bitmap) { // 通过Handler发送一个msg给ui Activity
            // The bitmap goes on as message 3, so the ImageView is set in handleMessage on the
            // thread whose looper the handler was created with in onCreate.
            Message msg = new Message();
            msg.what = 3;
            msg.obj = bitmap;
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from request code 1 other than a cancel counts as a scan; the code is read
        // from the extra "content" and shown through message 1.
        if ( requestCode == 1 && resultCode != RESULT_CANCELED) {
            if ( data != null ) {
                verifyCode = (String) data.getExtras().get("content");

                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        
        // requestWindowFeature must be called before setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_cmmn_fv_ba_2101_list_layout);

        context = this;

        // The handler, context and image loader are created before initViews and bindData, whose
        // listeners and image load use them.
        handler = new ActivityHandler(this);
        
        this.imageLoader = new ImageLoader(context);
        
        initViews();
        
        initTitleBar();
        
        // Must come before bindData, which reads preorder.
        loadPreorder();
        
        bindData();

        setPageId("FC_BA_2101");
        updateStatAccount();
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        
        super.onResume();
    }
}
