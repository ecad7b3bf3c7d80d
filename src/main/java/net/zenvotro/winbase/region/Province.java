/*
 * Top-level region that owns a list of City children, each of which owns its districts; copy
 * duplicates the whole tree.
 */
package net.zenvotro.winbase.region;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 地区信息，包括省市信息
 * 
 */
public class Province extends Region implements Cloneable {
    private List<City> cities = new ArrayList<City>();

    public Province() {

    }

    public Province(final String code, final String name) {
        this(code, name, null);
    }

    public Province(final String code, final String name, final String extra) {
        this.code = code;
        this.name = name;
        this.extra = extra;
    }

    public void setCities(final List<City> cities) {
        // Stores the given list itself; passing null makes cityCount return 0.
        this.cities = cities;
    }

    public void addCity(final City city) {
        cities.add(city);
    }

    public List<City> getCities() {
        // Returns the live list, so callers can change this province's cities through it.
        return cities;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int cityCount() {
        return cities == null ? 0 : cities.size();
    }

    public boolean isMunicipality() {
        // Matches the four municipalities by name, each with or without the trailing 市, so "上海"
        // and "上海市" both return true. Any other spelling returns false.
        if ("北京市".equals(getName()) || "北京".equals(getName())
                || "上海市".equals(getName()) || "上海".equals(getName())
                || "天津市".equals(getName()) || "天津".equals(getName())
                || "重庆市".equals(getName()) || "重庆".equals(getName())) {
            return true;
        }
        return false;
    }

    public Province copy() {
        Province city = null;
        try {
            city = (Province) this.clone();
            // The list is replaced before copying because the clone still shares the source's city
            // list.
            city.setCities(new ArrayList<City>());

        } catch (CloneNotSupportedException e) {
            city = new Province(code, name, extra);
        }

        for (City item : cities)
        {
            // This is a deep copy: each city copies its districts as well.
            city.addCity(item.copy());
        }
        return city;
    }
}
