package net.zenvotro.winbase.listener;

import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;

/**
 * Told the province and city the user picked in an address picker.
 */
public interface AddressPickerListener {

    void onAddressPicked(Province province, City city);
}
