/*
 * Region node that owns a list of District children and can deep-copy itself together with them.
 */
package net.zenvotro.winbase.region;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

public class City extends Region implements Cloneable {

    private List<District> districts = new ArrayList<District>();

    public City() {

    }

    public City(final String code, final String name) {
        this(code, name, null);
    }

    public City(final String code, final String name, final String extra) {
        this.code = code;
        this.name = name;
        this.extra = extra;
    }

    /**
     * 设置市科的信息
     */
    public void setDistricts(final List<District> districts) {
        // Keeps the caller's list, not a copy, so later changes to that list show in this city.
        this.districts = districts;
    }

    /**
     * 增加一个市科的信息
     */
    public void addDistrict(final District city) {
        districts.add(city);
    }

    public City copy() {
        City city = null;
        try {
            // The clone shares the original's district list, so it must be replaced before copies
            // are added, or they would land in the source city's list.
            city = (City) this.clone();
            city.setDistricts(new ArrayList<District>());
        } catch (CloneNotSupportedException e) {

            // The fallback builds an equal city by constructor; its fresh empty list receives the
            // copies below.
            city = new City(code, name, extra);
            Logger.timeTraceArgs(e.getMessage());
        }
        // Each district is copied too, so the result shares no mutable state with this city.
        for (District item : districts)
        {
            city.addDistrict(item.copy());
        }
        return city;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
