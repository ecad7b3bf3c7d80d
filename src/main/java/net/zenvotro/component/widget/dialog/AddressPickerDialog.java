/*
 * Two-list province and city picker shown as a themed dialog sized from the host Activity's
 * screen. The constructor settles a starting province and city, fills the province list from
 * CityManager and the city list from that province, and scrolls each list to the matching row.
 * Tapping a province records it, refills the shared cities list and redraws both lists. Tapping a
 * city hands the province and city to the listener and dismisses. Both adapters highlight the row
 * whose code equals selectedProvince or selectedCity, so these two fields drive what looks
 * selected.
 */
package net.zenvotro.component.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;

public class AddressPickerDialog extends Dialog {

	public static final  String TAG = AddressPickerDialog.class.getSimpleName();

	private LayoutInflater inflater;
	private ListView provinceLV;
	private ListView cityLV;
	private ProvinceAdapter provinceAdapter;
	private CityAdapter cityAdapter;
	private CityManager areaManager;
	private List<Province> provinces;
	private List<City> cities;
	private AddressPickerListener listener;

	/**
	 * Current choices; rows are highlighted by comparing codes with these, not by list position.
	 */
	private Province selectedProvince;
	private City selectedCity;
	private Context context;

	AdapterView.OnItemClickListener provinceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long arg3) {

			// Only the province changes here; selectedCity keeps its old value, so a city row is
			// highlighted only if the new list has one with the same code.
			selectedProvince = (Province) adapter.getItemAtPosition(position);
			provinceAdapter.notifyDataSetChanged();
			// Refilling cities before notifying lets CityAdapter's next getCount and getView read
			// the new province's cities.
			updateCities(selectedProvince);
			cityAdapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener cityClickListener =
			new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long arg3) {

			selectedCity = (City) adapter.getItemAtPosition(position);

			// The listener is optional; without one the city is still recorded and the dialog
			// still closes.
			if (listener != null) {
				listener.onAddressPicked(selectedProvince, selectedCity);
			}
			cityAdapter.notifyDataSetChanged();
			dismiss();
		}
	};

	public AddressPickerDialog(Context context, Province province, City city) {

		super(context, R.style.dialog);
		this.context = context;
		inflater = getLayoutInflater();
		setContentView(R.layout.component_dlg_cldr_address_picker_layout);

		bindViews();
		areaManager = CityManager.getInstance(null);

		// A null province falls back to the province named by area_beijing and its first city. A
		// null city alone falls back to the given province's first city, which stays null if that
		// province has no cities.
		if (province == null) {
			province = areaManager.getProvinceByName(context.getString(R.string.area_beijing));
			city = findDefaultCity(province);
		}

		if (city == null) {
			city = findDefaultCity(province);
		}
		selectedProvince = province;
		selectedCity = city;

		provinces = areaManager.getProvinces();
		provinceAdapter = new ProvinceAdapter();
		provinceLV.setAdapter(provinceAdapter);
		// set the default checked item (0 = province list)
		provinceLV.setSelection(findSelectedIndex(0));
		provinceLV.setOnItemClickListener(provinceClickListener);

		// This has to run before findSelectedIndex(1), because that scan walks the cities list
		// built here.
		updateCities(selectedProvince);
		cityAdapter = new CityAdapter();
		cityLV.setAdapter(cityAdapter);
		// 1 = city list
		cityLV.setSelection(findSelectedIndex(1));
		cityLV.setOnItemClickListener(cityClickListener);

		adjustWindowSize();
	}


	/**
	 * Returns the row to scroll to: pageType 0 scans provinces and 1 scans cities, matching by
	 * code. It returns 0 when there is no selection, no code matches, or pageType is anything
	 * else. For example, a selected code found at index 3 gives 3.
	 */
	private int findSelectedIndex(int pageType) {

		int selectedIndex = 0;

		if (pageType == 0) {

			if (selectedProvince == null) {
				return selectedIndex;
			}
			for (int i = 0; i < provinces.size(); i++) {
				if (provinces.get(i).getCode().equals(selectedProvince.getCode())) {
					selectedIndex = i;
					break;
				}
			}

		} else if (pageType == 1) {

			if (selectedCity == null) {
				return selectedIndex;
			}
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i).getCode().equals(selectedCity.getCode())) {
					selectedIndex = i;
					break;
				}
			}
		}
		return selectedIndex;
	}

	/**
	 * Returns the province's first city, or null when the province or its city list is null or
	 * empty.
	 */
	private City findDefaultCity(Province province) {

		City defaultCity = null;

		if (province == null || province.getCities() == null
			|| province.getCities().isEmpty()) {
			return defaultCity;
		}
		defaultCity = province.getCities().get(0);
		return defaultCity;
	}


	private void bindViews() {
		provinceLV = (ListView) findViewById(R.id.provincelist);
		cityLV = (ListView) findViewById(R.id.citylist);
	}

	@SuppressWarnings("deprecation")
	private void adjustWindowSize() {

		// The context must be an Activity. Width leaves 60 pixels of total margin and height is
		// half the screen, so a 1080x1920 display gives 1020 by 960.
		Display screenDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		winParams.width = screenDisplay.getWidth() - 60;  // set the dialog width
		winParams.height = screenDisplay.getHeight() / 2;
		getWindow().setAttributes(winParams);
	}

	/** update the city list according to province selected */
	private void updateCities(Province province) {

		// Keeps one list instance and clears it first, so a null province and a province whose
		// city list is null both leave the city list empty.
		if (cities == null) {
			cities = new ArrayList<City>();
		}
		cities.clear();

		if (province != null) {
			if (province.getCities() == null) {
				return;
			}
			cities.addAll(province.getCities());
		}
	}

	/**
	 * Rows reuse the recycled view when one is given, and only the row whose code matches
	 * selectedProvince gets the pressed background.
	 */
	private class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return provinces.size();
		}

		@Override
		public Object getItem(int position) {
			return getProvince(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.component_dlg_cmmn_area_selector_layout, null);
			}

			TextView nameTV = (TextView) rowView.findViewById(R.id.name);
			Province province = getProvince(position);
			nameTV.setText(province.getName());
			nameTV.setTag(province);

			if (selectedProvince != null) {

				if (province.getCode().equals(selectedProvince.getCode())) {
					rowView.setBackgroundResource(R.drawable.component_bg_cmmn_dlg_address_item_prs);
				} else {
					rowView.setBackgroundDrawable(null);
				}
			} else {
				rowView.setBackgroundDrawable(null);
			}
			return rowView;
		}

		public Province getProvince(int position) {
			return provinces.get(position);
		}


	}

	/**
	 * Works like ProvinceAdapter, but over the cities field that updateCities refills in place,
	 * and it compares codes with selectedCity.
	 */
	public class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return getCity(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.component_dlg_cmmn_area_selector_layout, null);
			}

			City city = getCity(position);
			TextView nameTV = (TextView) rowView.findViewById(R.id.name);
			nameTV.setText(city.getName());
			nameTV.setTag(city);

			if (selectedCity != null) {

				if (city.getCode().equals(selectedCity.getCode())) {
					rowView.setBackgroundResource(R.drawable.component_bg_cmmn_dlg_address_item_prs);
				} else {
					rowView.setBackgroundDrawable(null);
				}
			} else {
				rowView.setBackgroundDrawable(null);
			}
			return rowView;
		}

		public City getCity(int position) {
			return cities.get(position);
		}
	}

	/**
	 * A later call replaces the earlier listener.
	 */
	public void setListener(AddressPickerListener addressPickerListener) {
		this.listener = addressPickerListener;
	}
}
