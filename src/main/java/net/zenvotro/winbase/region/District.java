/*
 * Leaf region below a city, holding only code, name and extra, with a copy operation.
 */
package net.zenvotro.winbase.region;

import net.zenvotro.winbase.log.Logger;

/**
 * 
 * 城市包括的市科的信息
 * 
 */
public class District extends Region implements Cloneable {

    public District() {

    }

    public District(final String code, final String name) {
        this(code, name, null);
    }

    public District(final String code, final String name, final String extra) {
        this.code = code;
        this.name = name;
        this.extra = extra;
    }

    public District copy() {
        District city = null;
        try {
            // A shallow clone is enough here: all fields are immutable strings, so the copy is
            // independent.
            city = (District) super.clone();

        } catch (CloneNotSupportedException e) {
            // Used if cloning fails, giving an equal object built by constructor.
            city = new District(code, name, extra);
            Logger.timeTraceArgs(e.getMessage());
        }
        return city;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
