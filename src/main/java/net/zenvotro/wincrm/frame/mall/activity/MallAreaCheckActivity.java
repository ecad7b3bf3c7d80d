/*
 * Three-level area picker that moves from province to city to district and returns the chosen
 * district. stage records the level (0, 1 or 2). Each item click stores the name, clears the list
 * and loads the children of the tapped code through MallApi. On success the callback posts the
 * JSON to AreaCheckHandler, which appends the entries in parseAreas. At stage 2 a click returns
 * the text "province city district" in "mall_area" and the district code in "mall_code". The title
 * back button and the Back key both call goBack, which moves up one level or leaves.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallAreaCheckActivity extends MallBaseActivity implements AdapterView.OnItemClickListener {
    private final static String TAG = MallAreaCheckActivity.class.getSimpleName();
    private ListView listView;
    private List<City> areaList;
    private AreaListAdapter adapter;
    private TitleBarView titleBar;
    /**
     * Code of the last tapped item. At stage 2 it holds the district code that is returned.
     */
    private String selectedCode;
    /**
     * Province code saved at stage 0, so that going back from districts can reload that province's
     * cities.
     */
    private String parentCode;
    private String province;
    private String city;
    private String district;
    private Handler handler;
    private Activity activity;
    private TextView provinceText;
    private TextView cityText;
    /**
     * 0 lists provinces, 1 lists cities and 2 lists districts.
     */
    private int stage = 0;

    /**
     * Both outcomes call hideProgressDialog(). Only success posts the message, which holds the
     * area JSON, to the handler.
     */
    private ResultCallback<Integer> callback = new ResultCallback<Integer>() {

        @Override
        public void onError(int code, String message, String title) {
            hideProgressDialog();
        }

        @Override
        public void onSuccess(Integer carryObject, String message) {
            hideProgressDialog();
            handler.sendMessage(handler.obtainMessage(0, message));
        }
    };

    /**
     * Areas are fetched by parent code, and "0" means the top level. The dialog is hidden again by
     * either branch of callback.
     */
    private void loadAreas(String parentCode) {
        showProgressDialog(R.string.tag_loading);
        MallApi.submitActivityRequest(activity, parentCode, callback);
    }

    /**
     * Appends to areaList and never clears it, so every caller empties the list before it loads.
     * An entry without "name" or "sysNo" is still added, with that value unset. The "result" value
     * is read as a string and parsed again as a JSON array.
     */
    private void parseAreas(String data) {
        JSONObject itemJson;
        try {
            JSONObject o = new JSONObject(data);
            if (o.has("result")) {
                JSONArray array = new JSONArray(o.getString("result"));
                for (int i = 0; i < array.length(); i++) {
                    itemJson = array.getJSONObject(i);
                    City city = new City();
                    if (itemJson.has("name")) {
                        city.setName(itemJson.getString("name"));
                    }
                    if (itemJson.has("sysNo")) {
                        city.setCode(itemJson.getString("sysNo"));
                    }
                    if (city != null) {
                        areaList.add(city);
                    }
                    adapter.setItems(areaList);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * @功能描述 : 初始化标题栏的返回事件
     */
    private void setupTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Stage 2 reloads the cities of parentCode and hides the city label. Stage 1 reloads the top
     * level with "0", hides the province label and clears parentCode. Stage 0 leaves the screen.
     */
    private void goBack() {
        if (stage == 2) {
            areaList.clear();
            adapter.setItems(areaList);
            loadAreas(parentCode);
            cityText.setVisibility(View.GONE);
            stage = 1;
        } else if (stage == 1) {
            areaList.clear();
            adapter.setItems(areaList);
            provinceText.setVisibility(View.GONE);
            loadAreas("0");
            parentCode = null;
            stage = 0;
        } else {
            NaviEngine.doJumpBack(activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mall_area_list_layout);
        this.activity = this;
        setupTitleBar();
        listView = (ListView) findViewById(R.id.list);
        provinceText = (TextView) findViewById(R.id.item_poi_privance);
        cityText = (TextView) findViewById(R.id.item_poi_city);
        areaList = new ArrayList<City>();
        adapter = new AreaListAdapter(areaList);
        listView.setAdapter(adapter);
        this.handler = new AreaCheckHandler(this);
        // An optional starting code comes from the "mall_area" extra, and it defaults to "0".
        // stage still starts at 0, whatever the code.
        this.selectedCode = getIntent().getStringExtra("mall_area");
        if (TextUtils.isEmpty(selectedCode)) {
            selectedCode = "0";
        }
        loadAreas(selectedCode);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example: a tap at stage 0 stores the province and loads its cities, a tap at stage 1
        // loads that city's districts, and a tap at stage 2 finishes with the result.
        this.selectedCode = areaList.get(position).getCode();
        if (stage == 0) {
            province = areaList.get(position).getName();
            // Saved here because selectedCode is overwritten by the next click, but goBack from
            // stage 2 needs the province code.
            parentCode = this.selectedCode;
            provinceText.setText(province);
            provinceText.setVisibility(View.VISIBLE);
            // The list is emptied before the request so the old level does not show while the new
            // one loads, and because parseAreas appends.
            areaList.clear();
            adapter.setItems(areaList);
            stage = 1;
            loadAreas(selectedCode);
        } else if (stage == 1) {
            city = areaList.get(position).getName();
            cityText.setText(city);
            cityText.setVisibility(View.VISIBLE);
            areaList.clear();
            adapter.setItems(areaList);
            stage = 2;
            loadAreas(selectedCode);
        } else if (stage == 2) {
            district = areaList.get(position).getName();
            // The result is added to the intent that started this activity and returned to the
            // caller.
            Intent intent = activity.getIntent();
            intent.putExtra("mall_area", province + " " + city + " " + district);
            intent.putExtra("mall_code", selectedCode);
            this.setResult(RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done;
        switch (keyCode) {
            // Back is always consumed, so the system never closes the screen directly. goBack
            // decides between going up a level and leaving.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                done = true;
                break;
            default:
                done = super.onKeyDown(keyCode, event);
                break;
        }

        return done;
    }

    class AreaListAdapter extends BaseListAdapter<City> {

        public AreaListAdapter(List<City> items) {
            super(items);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Recycled rows are reused. Only the name text is rebound for the current position.
            if (contentView == null) {
                contentView = MallAreaCheckActivity.this.getInflater().inflate(R.layout.wincrm_item_poi_expandable_provinces_layout,
                        null);
            }
            TextView areaView = (TextView) contentView.findViewById(R.id.item_poi_province_name);
            areaView.setText(this.items.get(position).getName());
            return contentView;
        }
    }

    private static class AreaCheckHandler extends Handler {
        private final WeakReference<MallAreaCheckActivity> activityRef;

        public AreaCheckHandler(MallAreaCheckActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallAreaCheckActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Only what=0 is produced, by callback.onSuccess. Errors post nothing, so the
                    // list stays empty after a failed load.
                    case 0:
                        activity.parseAreas(msg.obj.toString());
                        break;
                }
            }
        }
    }

}
