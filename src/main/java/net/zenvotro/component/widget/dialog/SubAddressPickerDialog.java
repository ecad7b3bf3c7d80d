/*
 * Province and city picker with OK and Cancel buttons, built from a list of provinces and a
 * parallel list that holds each province's cities at the same index. It starts on the first
 * province. A province tap switches cities to that province's inner list and clears the city
 * choice. City taps land on the name TextView, which records the tapped view and forwards to
 * cityClickListener to store the city and move the highlight. OK passes the province and city to
 * the listener and closes only after such a tap; Cancel just closes.
 */
package net.zenvotro.component.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.widget.R;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;

public class SubAddressPickerDialog extends Dialog {

	public static final String TAG = SubAddressPickerDialog.class.getSimpleName();
	public Context context;
	public LayoutInflater inflater;

	private ListView provinceListView;
	private ListView cityListView;
	private LinearLayout listContainer;
	private Button okButton;
	private Button cancelButton;

	private SubProvinceAdapter provinceAdapter;
	private SubCityAdapter cityAdapter;

	/**
	 * The choice passed to the listener on OK. city stays null until a city is tapped after the
	 * last province change.
	 */
	private Province province;

	private City city;

	private List<Province> provinces;

	/**
	 * Indexed like provinces: entry i holds the cities of provinces.get(i).
	 */
	private List<List<City>> citiesByProvince;

	private List<City> cities;

	private AddressPickerListener listener;

	private int provinceIndex;

	/**
	 * Held per dialog instance, so each dialog starts with no city view recorded.
	 */
	private View selectedCityView;

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			// OK depends on selectedCityView, which only cityViewClickListener sets. Without it a
			// toast message is shown and the dialog stays open.
			if (id == R.id.buttonok) {

				// must been choose city
				if (selectedCityView != null) {

					if (listener != null) {
						listener.onAddressPicked(province, city);
					}

					dismiss();

				} else {
					ToastHelper.showMessage(context, "没有选择城市");
				}

			} else if (id == R.id.buttoncancer) {

				dismiss();
			}

		}
	};


	AdapterView.OnItemClickListener provinceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {

			TextView provTv = (TextView) view.findViewById(R.id.name);
			// The index comes from the tag that SubProvinceAdapter sets to the row position, and
			// it selects the matching inner list of citiesByProvince.
			provinceIndex = (Integer) provTv.getTag();
			province = (Province) adapter.getItemAtPosition(position);

			// modify the city list according to province selected
			loadCities(provinceIndex);
			// Clearing both fields means a new city tap is needed before OK proceeds, and
			// INVALID_POSITION leaves no city row highlighted.
			city = null;
			selectedCityView = null;

			provinceAdapter.setSelectedIndex(position);
			cityAdapter.setSelectedIndex(AdapterView.INVALID_POSITION);
			Logger.debug(TAG, "try to reload the city list now");
			cityAdapter.notifyDataSetChanged();

		}
	};

	AdapterView.OnItemClickListener cityClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			// Stores only the city; when the tap came through cityViewClickListener,
			// selectedCityView was already set before this call.
			city = (City) adapter.getItemAtPosition(position);
			cityAdapter.setSelectedIndex(position);
			cityAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * At least one province and one city list are required, since index 0 of each is read at once.
	 * The first city row starts highlighted while city is still null, so OK still needs a tap.
	 */
	public SubAddressPickerDialog(Context context, List<Province> provinces,
			List<List<City>> cities) {

		super(context, R.style.dialog);
		setContentView(R.layout.component_dlg_cldr_address_picker_layout_sun);
		this.context = context;
		this.provinces = provinces;
		this.citiesByProvince = cities;
		inflater = getLayoutInflater();

		provinceListView = (ListView) findViewById(R.id.provincelist);
		cityListView = (ListView) findViewById(R.id.citylist);

		provinceAdapter = new SubProvinceAdapter(this.context, this.provinces);
		provinceListView.setAdapter(provinceAdapter);
		provinceListView.setOnItemClickListener(provinceClickListener);

		cityAdapter = new SubCityAdapter();
		cityAdapter.setSelectedIndex(0);
		loadCities(0);
		province = provinces.get(0);
		cityListView.setAdapter(cityAdapter);

		cityListView.setOnItemClickListener(cityClickListener);

		listContainer = (LinearLayout) findViewById(R.id.listviewlin);
		// The list area is a third of the screen height minus 20, so a 1920-pixel screen gives
		// 620, inside a window that adjustWindowSize makes 1920/3 + 100 = 740 tall.
		LinearLayout.LayoutParams linp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				getScreenHeight() / 3 - 20);
		listContainer.setLayoutParams(linp);

		okButton = (Button) findViewById(R.id.buttonok);
		okButton.setOnClickListener(buttonClickListener);
		cancelButton = (Button) findViewById(R.id.buttoncancer);
		cancelButton.setOnClickListener(buttonClickListener);

		adjustWindowSize();
	}

	@SuppressWarnings("deprecation")
	private void adjustWindowSize() {

		// The context must be an Activity; width is the screen width minus 60.
		Display screenDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		winParams.width = screenDisplay.getWidth() - 60;  // set the dialog width
		winParams.height = screenDisplay.getHeight() / 3 + 100;
		getWindow().setAttributes(winParams);
	}


	protected int getScreenHeight() {

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Points cities at the stored inner list for that index. SubCityAdapter reads this field, so
	 * callers notify cityAdapter afterwards.
	 */
	public void loadCities(int index) {
		cities = citiesByProvince.get(index);
		return;
	}



	/**
	 * Highlights rows by position through selectedIndex, and stores each row's position as the
	 * name's tag for provinceClickListener.
	 */
	private class SubProvinceAdapter extends BaseAdapter {

		private int selectedIndex = 0;


		public SubProvinceAdapter(Context con, List<Province> provinces){
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return provinces.size();
		}

		@Override
		public Object getItem(int position) {
			return provinces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.component_dlg_cmmn_area_selector_layout, null);
			}

			TextView nameTV = (TextView) rowView.findViewById(R.id.name);
			nameTV.setText(provinces.get(position).getName());
			nameTV.setTag(position);

			if (position == getSelectedIndex()) {
				rowView.setBackgroundResource(R.drawable.component_bg_cmmn_dlg_address_item_prs);
			} else {
				rowView.setBackgroundDrawable(null);
			}
			return rowView;
		}
	}

	/**
	 * Highlights rows by position, and setSelectedIndex redraws at once. The name TextView gets
	 * cityViewClickListener, so taps on the text go through that listener rather than straight to
	 * the ListView item click.
	 */
	public class SubCityAdapter extends BaseAdapter {
		private int selectedIndex = 0;

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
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
			nameTV.setText(cities.get(position).getName());
			nameTV.setTag(cities.get(position).getCode());
			nameTV.setOnClickListener(cityViewClickListener);

			if (position == getSelectedIndex()) {
				rowView.setBackgroundResource(R.drawable.component_bg_cmmn_dlg_address_item_prs);
			} else {
				rowView.setBackgroundDrawable(null);
			}
			return rowView;
		}
	}

	/**
	 * Maps the tapped TextView back to its row and forwards only when the view is still in the
	 * list; the view is recorded either way.
	 */
	View.OnClickListener cityViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			selectedCityView = view;
			int position = cityListView.getPositionForView(view);
			if (position != AdapterView.INVALID_POSITION) {
				cityClickListener.onItemClick(cityListView, view, position, position);
			}
		}
	};

	public void setListener(AddressPickerListener addressPickerListener) {
		this.listener = addressPickerListener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only logs here; returning super's result keeps the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.debug(TAG,
					"press back key,so close all the cursor");
		}
		return super.onKeyDown(keyCode, event);
	}

}
