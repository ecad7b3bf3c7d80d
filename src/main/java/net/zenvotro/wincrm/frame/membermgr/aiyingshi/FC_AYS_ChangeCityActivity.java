/*
 * Lets the user pick a city from CityManager's list and returns it to the caller. The list is
 * loaded once in onCreate; if CityManager has no list yet, a waiting dialog is shown instead. The
 * activity registers as a CityManager listener on create and unregisters on destroy. Tapping a row
 * puts that City in the result intent with RESULT_OK and closes the screen.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.region.City;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;

public class FC_AYS_ChangeCityActivity extends BaseWinstatActivity implements
        AdapterView.OnItemClickListener, CityManager.CityChangeListener
{
    private TitleBarView titleBar;

    private ListView listView;
    private CityAdapter adapter;
    private CityManager cityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_change_city_layout);

        // Paired with removeListener in onDestroy.
        this.cityManager = CityManager.getInstance();
        this.cityManager.addListener(this);
        
        this.titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        this.setupTitleBar();

        this.listView = (ListView) this.findViewById(R.id.acvt_ays_changecity_listview);
        this.listView.setOnItemClickListener(this);
        this.adapter = new CityAdapter(this);
        this.listView.setAdapter(this.adapter);

        this.loadCities();
        this.setPageInfoWithExtra("FC_CHANGE_CITY", null, null, this.getString(R.string.poi_title_select_city));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.cityManager.removeListener(this);
    }

    private void loadCities()
    {
        List<City> cities = this.cityManager.getCityList();
        // Only null triggers the waiting dialog. An empty list is passed to the adapter like any
        // other.
        if (null == cities)
            this.showWaitingDialog();
        else 
            this.adapter.setItems(cities);
    }

    private void setupTitleBar()
    {
        this.titleBar.setTitle(this.getString(R.string.poi_title_select_city));
        this.titleBar.setRightBtnVisiable(View.INVISIBLE);
        this.titleBar.setBackBtnVisiable(View.VISIBLE);
        this.titleBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NaviEngine.doJumpBack(FC_AYS_ChangeCityActivity.this);
            }
        });
    }

    @Override
    public void onCitySelected(City selectedCity)
    {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the adapter's items, so the returned City is the one in the tapped
        // row. The caller reads it under this extra key.
        City city = this.adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("expandablecitiesactivity.selected.city", city);
        this.setResult(Activity.RESULT_OK, intent);
        NaviEngine.doJumpBack(this);
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean isFromDb)
    {

    }

    /**
     * Each row shows only the city name, using the province item layout.
     */
    static class CityAdapter extends ListBaseAdapter<City>
    {
        public CityAdapter(Context context)
        {
            super(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Inflates only when there is no recycled row to reuse. The name is set every time
            // because a reused row still holds the previous city.
            if (null == v)
            {
                v = this.inflater.inflate(R.layout.wincrm_item_poi_expandable_provinces_layout, null);                
            }
            City city = this.getItem(position);
            TextView view = (TextView)v.findViewById(R.id.item_poi_province_name);
            view.setText(city.getName());
            return v;
        }
        
    }

}
