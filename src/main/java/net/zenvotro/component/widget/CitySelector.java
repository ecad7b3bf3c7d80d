/*
 * A bottom popup with two linked wheels lets the user pick a province and then a city, using the
 * list from CityManager. Stored codes are turned into names to place the wheels, and on confirm
 * the chosen names are turned back into codes. Turning the province wheel rebuilds the city wheel,
 * but only once a scroll has ended, not at each step of it. Confirm passes both codes and a
 * display string to the listener and closes the popup. The popup is built on first use and lives
 * for the whole object.
 */
package net.zenvotro.component.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

import net.zenvotro.component.widget.wheel.OnWheelChangedListener;
import net.zenvotro.component.widget.wheel.OnWheelScrollListener;
import net.zenvotro.component.widget.wheel.WheelView;
import net.zenvotro.component.widget.wheel.adapter.ArrayWheelAdapter;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.util.KeyboardUtil;

/**
 * 城市选择器弹窗
 */
public class CitySelector
{
    private Context context;

    private View anchorView, contentView;

    private WheelView provinceWheel, cityWheel;

    private ArrayWheelAdapter<String> cityAdapter;

    private String[] provinceNames;

    /**
     * These hold codes, not names. Confirm overwrites them, so the next show reopens on the last
     * confirmed place.
     */
    private String selectedProvince, selectedCity; // code

    /**
     * provinceNames is filled from this list in the same order, so a wheel index selects the same
     * province in both.
     */
    private List<Province> provinces;

    private CityManager dataSource;

    private int provinceCount;

    private int textSize = 16;

    private PopupWindow popupWindow = null;

    /**
     * Set while the province wheel scrolls, so changes in between do not rebuild the city wheel
     * each time.
     */
    private boolean scrolling = false;

    /**
     * Visible rows on both wheels, applied when the wheels are set up below.
     */
    private int visibleCount = 5; // 设置显示行数

    /**
     * 
     * @param activity
     * @param dataSource
     * @param anchorView
     * @param selectedProvince
     *            province code
     * @param selectedCity
     *            city code
     * @param listener
     *            province code,city code
     */
    public CitySelector(Activity activity, CityManager dataSource,
            View anchorView, String selectedProvince, String selectedCity,
            final OnCitySelectedListener listener)
    {
        this.context = activity;
        this.dataSource = dataSource;
        this.anchorView = anchorView;
        this.selectedProvince = selectedProvince;
        this.selectedCity = selectedCity;
        this.provinces = this.dataSource.getProvinces();
        this.provinceCount = provinces.size();
        this.provinceNames = new String[provinceCount];
        for (int i = 0; i < provinceCount; i++)
        {
            provinceNames[i] = provinces.get(i).getName();
        }
        this.contentView = LayoutInflater.from(context).inflate(R.layout.component_dlg_cmmn_city_selector, null);

        provinceWheel = (WheelView) contentView.findViewById(R.id.wheel_province);
        cityWheel = (WheelView) contentView.findViewById(R.id.wheel_city);
        provinceWheel.setVisibleItems(visibleCount);//设置显示行数
        cityWheel.setVisibleItems(visibleCount);

        // 点击背景取消
        contentView.findViewById(R.id.city_selector_bg).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only the background outside the selector panel dismisses. The panel's own
                    // listener below takes clicks so they do not reach this one.
                    getPopupWindow().dismiss();
                }
            });
        // 消费点击, 避免触发背景取消
        contentView.findViewById(R.id.city_selector_all).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                    }
                });
        // 确定
        contentView.findViewById(R.id.city_select_ok).setOnClickListener(
                new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        // The two wheel positions index into provinces and that province's cities.
                        // The names found there are looked up again in the data source to get
                        // codes.
                        int provinceIndex = provinceWheel.getCurrentItem();
                        Province province = provinces.get(provinceIndex);
                        if (null != province)
                        {
                            int cityIndex = cityWheel.getCurrentItem();
                            City city = province.getCities().get(cityIndex);
                            CitySelector.this.selectedProvince = dataSource
                                    .getProvinceCode(provinceNames[provinceIndex]);
                            CitySelector.this.selectedCity = dataSource
                                    .getCityCode(city.getName());
                            // Each part is added only when its code was found. For example, names
                            // "A" and "B" with both codes give "A B".
                            String address = "";
                            if (!TextUtils.isEmpty(CitySelector.this.selectedProvince))
                            {
                                address += provinceNames[provinceIndex];
                            }

                            if (!TextUtils.isEmpty(CitySelector.this.selectedCity))
                            {
                                address += " " + city.getName();
                            }

                            listener.onCitySelected(
                                    CitySelector.this.selectedProvince,
                                    CitySelector.this.selectedCity, address);
                            getPopupWindow().dismiss();
                        }
                    }
                });

        // The province wheel shows every name from provinceNames in gray at textSize.
        ArrayWheelAdapter<String> provinceAdapter = new ArrayWheelAdapter<String>(this.context, provinceNames);
        provinceAdapter.setTextSize(textSize);//set text size
        provinceAdapter.setTextColor(Color.GRAY);//set color gray
        provinceWheel.setViewAdapter(provinceAdapter);
        // Falls back to the first province when the stored code does not match any name.
        int provinceIndex = indexOfProvince(selectedProvince);
        provinceWheel.setCurrentItem(provinceIndex);

        Province province = provinces.get(provinceIndex);
        int cityCount = province.cityCount();
        String[] cityNames = new String[cityCount];
        for (int i = 0; i < cityCount; i++)
        {
            cityNames[i] = province.getCities().get(i).getName();
        }
        ArrayWheelAdapter<String> cityWheelAdapter = new ArrayWheelAdapter<String>(this.context, cityNames);
        cityWheelAdapter.setTextSize(textSize);//set text size
        cityWheelAdapter.setTextColor(Color.GRAY);//set color gray
        cityWheel.setViewAdapter(cityWheelAdapter);
        // The city wheel starts on the first city unless the stored city code's name is found in
        // the province.
        int cityIndex = 0;
        for (int i = 0; i < cityCount; i++)
        {
            if (cityNames[i].equals(this.dataSource
                    .getCityName(this.selectedCity)))
            {
                cityIndex = i;
                break;
            }
        }
        cityWheel.setCurrentItem(cityIndex);

        provinceWheel
                .addChangingListener(new OnWheelChangedListener()
                {
                    @Override
                    public void onChanged(WheelView wheelView, int i_old,
                            int i_new)
                    {
                        // Changes during a scroll are skipped here and handled in
                        // onScrollingFinished. Changes outside a scroll, such as setCurrentItem,
                        // rebuild the city wheel at once.
                        if (!scrolling)
                        {
                            cityAdapter = createCityAdapter(i_new);
                            cityWheel.setViewAdapter(cityAdapter);
                            // Selects the third city when there are more than two. For example, 5
                            // cities give index 2 and 0 cities give 0.
                            int index = cityAdapter.getItemsCount() < 2 ? cityAdapter.getItemsCount() : 2;
                            cityWheel.setCurrentItem(index);
                        }
                    }
                });

        provinceWheel.addScrollingListener(new OnWheelScrollListener()
            {
                @Override
                public void onScrollingStarted(WheelView wheel)
                {
                    scrolling = true;
                }

                @Override
                public void onScrollingFinished(WheelView wheel)
                {
                    // Clears the flag first, then rebuilds the city wheel for the province the
                    // scroll stopped on.
                    scrolling = false;
                    cityAdapter = createCityAdapter(wheel.getCurrentItem());
                    cityWheel.setViewAdapter(cityAdapter);
                    int index = cityAdapter.getItemsCount() < 2 ? cityAdapter.getItemsCount() : 2;
                    cityWheel.setCurrentItem(index);
                }
            });
    }

    /**
     * Matches by name: the code is turned into a name through the data source, and that name is
     * compared with each entry of provinceNames.
     */
    private int indexOfProvince(String provinceCode)
    {
        int index = -1;
        for (int i = 0; i < provinceCount; i++)
        {
            if (provinceNames[i].equals(dataSource.getProvinceName(provinceCode)))
            {
                index = i;
                break;
            }
        }
        return index == -1 ? 0 : index;
    }

    /**
     * Also stores the new adapter in cityAdapter, and returns that same instance.
     */
    private ArrayWheelAdapter<String> createCityAdapter(int i_new)
    {
        Province province = provinces.get(i_new);
        int cityCount = province.cityCount();
        String[] cityNames = new String[cityCount];
        for (int i1 = 0; i1 < cityCount; i1++)
        {
            cityNames[i1] = province.getCities().get(i1).getName();
        }
        cityAdapter = new ArrayWheelAdapter<String>(context, cityNames);
        cityAdapter.setTextSize(textSize);//set text size
        cityAdapter.setTextColor(Color.GRAY);//set color gray
        return cityAdapter;
    }

    /**
     * Built lazily and reused. Focusable and outside touch let taps outside close it, and a
     * BitmapDrawable with no bitmap gives a transparent background.
     */
    private PopupWindow getPopupWindow()
    {
        if (null == popupWindow)
        {
            popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(context
                    .getResources(), (Bitmap) null));
            popupWindow.setAnimationStyle(R.style.add_vacc_dlg_anim);
        }
        return popupWindow;
    }

    /**
     * Shows the popup anchored to the bottom center, then puts the wheels back on the stored
     * codes. Unlike the constructor, it falls back to index 2 for both wheels when no name
     * matches.
     */
    public void show()
    {
        KeyboardUtil.hideSoftKeyboard((Activity) this.context);
        getPopupWindow().showAtLocation(anchorView,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);

        // set city and province code to show
        String provinceName = dataSource.getProvinceName(selectedProvince);
        int provinceIdx = 2;
        for (int i = 0; i < provinceCount; i++)
        {
            if (provinceNames[i].equals(provinceName))
            {
                provinceIdx = i;
                break;
            }
        }
        provinceWheel.setCurrentItem(provinceIdx);

        Province province = provinces.get(provinceIdx);
        int cityCount = province.cityCount();
        int cityIdx = 2;
        for (int i = 0; i < cityCount; i++)
        {
            if (province.getCities().get(i).getName()
                    .equals(dataSource.getCityName(selectedCity)))
            {
                cityIdx = i;
                
                break;
            }
        }
        cityWheel.setCurrentItem(cityIdx);
    }

    public interface OnCitySelectedListener
    {
        /**
         * 
         * @param province
         *            province code
         * @param city
         *            city code
         */
        void onCitySelected(String province, String city, String displayName);
    }
}
