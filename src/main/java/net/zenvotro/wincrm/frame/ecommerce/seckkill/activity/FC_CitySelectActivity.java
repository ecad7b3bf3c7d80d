/*
 * Lists selectable cities grouped by area in an expandable list and, when one is tapped, saves it
 * as the current city and reports it to the server. The area data is read once in onCreate and
 * read again whenever a CINEMA_UPDATED_651 message arrives; each time the adapter rebuilds its
 * lists from cityData. A tap stores the city name in PreferenceStore, sends two refresh
 * broadcasts, starts a DeviceLocationRequest and closes the screen. The request's listener either
 * stores a phone number from the reply or, on error, sends a StoreRegistrationRequest whose result
 * is only logged.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.business.DeviceLocationRequest;
import net.zenvotro.component.protocol.business.StoreRegistrationRequest;
import net.zenvotro.component.widget.CityManager;
import net.zenvotro.component.widget.SelectionData;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.AreaResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on cityData being loaded before initViews, because the adapter reads it in its
 * constructor.
 */
public class FC_CitySelectActivity extends WinStatBaseActivity{
    private static final String TAG = FC_CitySelectActivity.class.getSimpleName();

    /**
     * Created in initTitleBar; onCreate later reads its centre title for page statistics.
     */
    private TitleBarView titleBar;
    private ExpandableListView cityListView;
    private CityListAdapter cityAdapter;

    /**
     * Area and city data, replaced on every CINEMA_UPDATED_651 message; null or missing areas give
     * an empty list.
     */
    private AreaResponse cityData;
    private SelectionData selectedCity;
    /**
     * Used both as the saved city code and as the city sent by both requests, so it must be set
     * before either request starts.
     */
    private String selectedCityName;
    private boolean fromSource = false;
    private DeviceLocationRequest cityUpdateTask;
    private StoreRegistrationRequest customerServiceTask;

    private Context context;

    private String defaultPhone = "13800000000";

    /**
     * Runs after setContentView, since both views are looked up by id in the inflated layout.
     */
    private void initViews() {
        initTitleBar();

        cityListView = (ExpandableListView) findViewById(R.id.project_exlistview);
        cityListView.setGroupIndicator(null);
        cityAdapter = new CityListAdapter();
        cityListView.setAdapter(cityAdapter);
        cityListView.setOnChildClickListener(this.childClickListener);
        // Expands every group that exists now; groups added by a later reload are not expanded by
        // this loop.
        for(int i = 0; i < cityAdapter.getGroupCount(); i++) {
            cityListView.expandGroup(i);
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            back();
        }
    }

    /**
     * Shared by the title bar back button and the hardware back key, so both only finish the
     * activity.
     */
    private void back() {
        finish();
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackButtonDrawables("返回", (Drawable) null, (Drawable) null);
        titleBar.setBackListener(new BackClickListener());
        titleBar.setRightBtnVisiable(View.INVISIBLE);
        titleBar.setTitle("选择城市");
    }

    /**
     * Keeps two parallel lists: groups.get(i) is the area shown at group position i and
     * childrenByGroup.get(i) holds its listed cities.
     */
    class CityListAdapter extends BaseExpandableListAdapter {
        private List<CityManager> groups;
        private List<List<SelectionData>> childrenByGroup;

        public CityListAdapter() {
            this.loadCities();
        }

        /**
         * Rebuilds both lists from scratch, so callers must call notifyDataSetChanged afterwards
         * for the view to show the change. Disabled areas are skipped in both lists at once, which
         * keeps the indexes aligned: areas [A enabled, B disabled, C enabled] give groups [A, C],
         * so group position 1 is C. Cities whose value is "1" are kept: values ["1","0","1"] give
         * two children.
         */
        public void loadCities() {
            this.groups = new ArrayList<CityManager>();
            this.childrenByGroup = new ArrayList<List<SelectionData>>();
            if (cityData != null && cityData.areas != null) {
                for (int i = 0; i < cityData.areas.size(); i++) {
                    if (cityData.areas.get(i).isEnabled()) {
                        groups.add(cityData.areas.get(i));
                        List<SelectionData> temp = cityData.areas.get(i).cities;
                        List<SelectionData> newCity = new ArrayList<SelectionData>();
                        // only cities marked "1" are listed
                        for (int j = 0; j < temp.size(); j++) {
                            if (temp.get(j).value.equals("1")) {
                                newCity.add(temp.get(j));
                            }
                        }
                        childrenByGroup.add(newCity);
                    }
                }
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childrenByGroup.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are positions and hasStableIds returns false, so ids are not kept across reloads.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row only when
            // convertView is null.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.wincrm_acvt_seckill_cityselect_item_layout, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_item);
            SelectionData item = childrenByGroup.get(groupPosition).get(childPosition);
            // The row shows the city's code field, while a click saves its name field.
            textView.setText(item.code);
            if (item.value.equals("1"))
                textView.setTextColor(Color.BLACK);
            else
                textView.setTextColor(Color.GRAY);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childrenByGroup.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.wincrm_acvt_seckill_cityselect_item_group_layout, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_item);
            textView.setText(groups.get(groupPosition).name);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    /**
     * Must call requestWindowFeature before setContentView, because Android rejects window
     * features once content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.wincrm_acvt_seckill_cityselect_layout);
        context = this;

        // Registered before the data is loaded so a reload message is handled; onDestroy removes
        // the same listener.
        MsgCenter.addListenerForEvents(this.cinemaListener, MsgType.CINEMA_UPDATED_651);

        cityData = ImageLoader.loadItemConfig(null);
        initViews();
        // Needs titleBar, so it must follow initViews.
        setPageInfoWithExtra("FC_CITY_SELECT", null, null, titleBar.getCenterTitle());

        Intent intent = getIntent();
        if (intent != null) {
            fromSource = intent.getBooleanExtra("source", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MsgCenter.removeListener(this.cinemaListener);
    }

    /**
     * Runs loadCities and notifyDataSetChanged together; the null check skips the adapter if a
     * message arrives before initViews has created it.
     */
    private final MsgListener cinemaListener = new MsgListener() {
        @Override
        public void onMessage(Object sender, MsgType msgType, Object... argv) {
            if (msgType == MsgType.CINEMA_UPDATED_651) {
                cityData = ImageLoader.loadItemConfig(null);
                if (cityAdapter != null) {
                    cityAdapter.loadCities();
                    cityAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Records the tap event before the chosen city is checked, so taps on cities that are
            // refused are counted too.
            WinStatUtils.addEvent(FC_CitySelectActivity.this, "FC_CITY_CHOOSE", getString(R.string.FC_CITY_CHOOSE));

            SelectionData city = (SelectionData) cityAdapter.getChild(groupPosition, childPosition);
            CityManager group = (CityManager) cityAdapter.getGroup(groupPosition);


            // Only a city whose value is "1" is saved; any other value shows a toast and leaves
            // the screen open.
            if (city.value.equals("1")) {
                selectedCity = city;
                selectedCityName = selectedCity.name;
                // Saves the city before the broadcasts are sent, so receivers that read
                // PreferenceStore can see the new city.
                PreferenceStore.setCityCode(selectedCityName);
                Intent refreshIntent= new Intent("net.zenvotro.action.ACTION_SPECIAL_TICKET_REFRESH");
                sendBroadcast(refreshIntent);
                Intent intnet = new Intent("net.zenvotro.action.ACTION_NOTIFY_REFRESH");
                sendBroadcast(intnet);
                String deviceToken = DeviceInfo.getDeviceId(context);
                // Sends the device id and city name; the reply is handled by cityUpdateListener
                // after this activity has already called finish.
                cityUpdateTask = new DeviceLocationRequest(context, deviceToken, selectedCityName);
                cityUpdateTask.setListener(cityUpdateListener);
				cityUpdateTask.send(true);
                finish();
            } else {
                ToastHelper.showMessage(FC_CitySelectActivity.this, "该城市暂无可抢楼盘，请选择其他城市");
            }
            // Returns false, so the click is not reported as handled.
            return false;
        }

    };

    /**
     * The result decides the next step: an error starts the second request, and success reads a
     * JSON body.
     */
    BaseRequest.ProtocolListener cityUpdateListener = new BaseRequest.ProtocolListener(){
        @Override
        public void onProtocolResult(int key, ResponseParser parser, String message) {
            if (parser.error != 0) {
                // fall back to the second request with the default phone number
                customerServiceTask = new StoreRegistrationRequest(context, defaultPhone, defaultPhone, selectedCityName);
                customerServiceTask.setListener(customerServiceListener);
                customerServiceTask.send(true);

            } else {
                Logger.traceArgs(TAG, "159 success");

                try {
                    // The content is parsed as a JSON object; bad JSON is only logged, and a body
                    // without "telephone" leaves the stored value unchanged.
                    String content = parser.content;
                    JSONObject json = new JSONObject(content);
                    if (json.has("telephone")) {
                        // Stores the number under the preference key
                        // "sun100CustomerServicePhoneNum".
                        PreferenceStore.putString(context, "sun100CustomerServicePhoneNum", json.getString("telephone"));
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Ends the chain: success and failure are only logged, and failures are logged with the
     * message that ErrorCodes gives for the code.
     */
    BaseRequest.ProtocolListener customerServiceListener = new BaseRequest.ProtocolListener(){
        @Override
        public void onProtocolResult(int key, ResponseParser parser, String message) {

            if (parser.error == 0) {
                Logger.traceArgs(TAG, "158 success");
            } else {
                Logger.traceArgs(TAG, ErrorCodes.getErrorMessage(parser.error));

            }
        }
    };

    /**
     * Returns true for every key, so no key event reaches the default handling; only the back key
     * also closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }

        return true;
    }
}
