/*
 * Callback that receives the province and city picked in a selection.
 */
package net.zenvotro.winbase.callback2;

import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;

/**省份和城市选择的回调
 */
public interface ActionCallback {
    void onSelect(Province p, City c);
}
