package net.zenvotro.component.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * An area (group of cities) of the seckill city list: name and code of the area and its cities.
 */
public class CityManager {

    /**名称**/
    public String name;

    /**代号**/
    public String code;

    /**城市**/
    public List<SelectionData> cities = new ArrayList<SelectionData>();

    /**
     * An area is enabled when at least one of its cities is marked "1" (available).
     */
    public boolean isEnabled() {
        for (int i = 0; i < cities.size(); i++) {
            if ("1".equals(cities.get(i).value)) {
                return true;
            }
        }
        return false;
    }

}
