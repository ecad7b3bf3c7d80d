/*
 * Shows a single-choice list of cities as radio buttons and, on confirm, returns the chosen
 * position and a filled-in mall URL to the calling screen. onCreate reads the default code from
 * the launching intent. onContentReady stores the resource URL and requests the city list. The
 * callback passes the list to CityHandler, so renderCities builds the buttons on the handler's
 * thread. onCheckedChanged records the checked id, which renderCities set to the item's list
 * position, and onClick formats the URL with it.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import java.lang.ref.WeakReference;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.NamedEntity;
import net.zenvotro.component.widget.NewRadioGroup;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.ResultCallback;

public class FC_ML_101_Activity extends ResourceDownloaderBaseActivity implements View.OnClickListener, NewRadioGroup.OnCheckedChangeListener {

    private Activity context;
    private Handler handler;
    private NewRadioGroup radioGroup;
    
    String defaultCityCode;
    
    private String selectedCode = null;
    private String url;
    
    /**
     * The loading indicator is dismissed on both outcomes; a null or empty list posts no message,
     * so the group is left as it was.
     */
    private ResultCallback<List<NamedEntity>> cityCallback = new ResultCallback<List<NamedEntity>>() {

        @Override
        public void onError(int errorCode, String msg, String jsonResult) {
            dismissLoading();
        }

        @Override
        public void onSuccess(List<NamedEntity> cities, String jsonResult) {
            dismissLoading();
            if (cities == null || cities.size() == 0) 
                return;
            
            // Message what 0 is the only case CityHandler handles; the list travels in obj.
            handler.sendMessage(handler.obtainMessage(0, cities));
        }
    };

    private void renderCities(List<NamedEntity> cities) {
        
        // Stays 0 when the default code is missing or not numeric, because parseInt throws and the
        // catch only logs it, so the first button is checked in that case; a code of "2" checks
        // the third button.
        int defaultCode = 0;
        try {
            radioGroup.clearCheck();
            defaultCode = Integer.parseInt(this.defaultCityCode);
        } 
        catch (Exception e) {
            Logger.timeTraceError(e);
        }
        
        for (int i = 0; i < cities.size(); i++) {
            View convertView = layoutInflater.inflate(R.layout.wincrm_item_mall_radio_layout, null);
            RadioButton rb = (RadioButton) convertView.findViewById(R.id.mall_filter);
            if (defaultCode == i)
                rb.setChecked(true);
            NamedEntity city = cities.get(i);
            // The button id is its list index, so checking the third button makes onCheckedChanged
            // store selectedCode "2".
            rb.setId(i);
            rb.setText(city.getTitle());
            radioGroup.addView(convertView);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_ml_101_layout);

        context = this;
        // Created in onCreate on the main thread, so its messages are handled on that thread's
        // looper, where the views can be changed.
        handler = new CityHandler(this);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        radioGroup = (NewRadioGroup) findViewById(R.id.mall_filter_rg);
        radioGroup.setOnCheckedChangeListener(this);

        findViewById(R.id.mall_fcml101_ok_v).setOnClickListener(this);
        Bundle bundle = getIntent().getBundleExtra("bundledata");
        if (bundle != null) {
            defaultCityCode = bundle.getString("key_dft_city_code");
        }
        
    }

    @Override
    public void onCheckedChanged(NewRadioGroup group, int checkedId) {
        selectedCode = "" + checkedId;
    }

    @Override
    public void onSuccess() {

    }
    
    @Override
    protected void onContentReady() {
        url = currentResource.getResData().getResUrl();
        MallApi.loadNamedEntities(context, cityCallback);
    }
    
    /**
     * Holds the activity weakly so a pending message does not keep a destroyed screen alive; once
     * the reference is cleared the message is dropped.
     */
    private static class CityHandler extends Handler {
        private final WeakReference<FC_ML_101_Activity> activityRef;
        
        public CityHandler(FC_ML_101_Activity activity) {
            this.activityRef = new WeakReference<FC_ML_101_Activity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FC_ML_101_Activity activity = activityRef.get();
            if (activity == null)
                return;
            
            switch (msg.what) {
                case 0:
                    activity.renderCities((List<NamedEntity>) msg.obj);
                    break;
            }
            
        }
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mall_fcml101_ok_v) {
			Intent intent = new Intent();
            intent.putExtra("key_dft_city_code", selectedCode);
            // Without a URL no result is set, and the caller only sees the screen close.
            if (!TextUtils.isEmpty(url)) {
            	// The template uses "%@" placeholders; convert them for String.format
            	url = url.replace("%", "%%").replace("%%@", "%s");
            	// Example: "p?c=%@&s=%@" becomes "p?c=%%@&s=%%@", then "p?c=%s&s=%s", and formats
            	// to "p?c=2&s=0" when selectedCode is "2"; a literal "%20" becomes "%%20" and is
            	// printed back as "%20".
            	url = String.format(url, selectedCode == null ? "" : selectedCode, "0");
            	Logger.timeTraceArgs(new String[]{"trace", "++" + url});
    			intent.putExtra("extra_mall_url", url);
    			setResult(RESULT_OK, intent);
            }
            NaviEngine.doJumpBack(this);
		}
	}

}
