/*
 * Shows SubAddressPickerDialog over a plain activity with one province and two cities. It taps the
 * second city and then OK, and checks that the listener got that city with its province. The list
 * is measured and laid out by hand so its rows exist as views before the tap.
 */
package net.zenvotro.component.widget.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The city choice of the SMS activation screen (FC_2133): the user taps a city and OK, and the
 * screen is told that province and city.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubAddressPickerDialogTest {

    @Test
    public void theTappedCityIsReportedWithItsProvince() {
        // A bare activity is enough as the dialog's host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<City> cities = Arrays.asList(new City("020", "广州市"), new City("0755", "深圳市"));
        // The second list holds one city list per province, in the same order as the provinces.
        SubAddressPickerDialog dialog = new SubAddressPickerDialog(host,
                Collections.singletonList(new Province("44", "广东省")), Collections.singletonList(cities));
        // An array lets the anonymous listener store its two arguments for the assertions.
        final Object[] picked = new Object[2];
        dialog.setListener(new AddressPickerListener() {
            @Override
            public void onAddressPicked(Province province, City city) {
                picked[0] = province;
                picked[1] = city;
            }
        });
        dialog.show();
        // Runs what show posted so the dialog's views are in place before they are looked up.
        ShadowLooper.idleMainLooper();
        ListView cityList = (ListView) dialog.findViewById(R.id.citylist);
        // Without a measure and layout pass the ListView creates no row views, and getChildAt
        // would return null.
        cityList.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        cityList.layout(0, 0, 600, 600);

        // the user taps the name of the second city, then OK
        cityList.getChildAt(1).findViewById(R.id.name).performClick();
        // The pick is reported on OK, after the city tap has selected the row.
        dialog.findViewById(R.id.buttonok).performClick();

        assertEquals("广东省", ((Province) picked[0]).getName());
        assertEquals("深圳市", ((City) picked[1]).getName());
    }
}
