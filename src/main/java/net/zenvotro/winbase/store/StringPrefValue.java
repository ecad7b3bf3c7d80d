/*
 * Ties one SharedPreferences string key to the ValueCache lazy value. The first get reads the
 * stored string with the initial value as the default, and setValue commits each differing value
 * synchronously.
 */
package net.zenvotro.winbase.store;

import android.content.SharedPreferences;

/**
 * Encapsulate a SharedPreferences, string type.
 * 
 */
public class StringPrefValue extends ValueCache<String> {
    private SharedPreferences prefs; // a reader and writer
    private String key;

    public StringPrefValue(SharedPreferences prefs, String key, String initialValue) {
        super(initialValue);
        this.key = key;
        this.prefs = prefs;
    }
    
    protected String readString(String defaultValue) {
        // Unlike the int and boolean variants, null is a valid default here, so a missing key can
        // read back as null.
        return this.prefs.getString(this.key, defaultValue);
    }
    
    @Override
    protected void onValueChanged(String newValue) {
        writeString(newValue);
    }

    protected void writeString(String newValue) {
        this.prefs.edit().putString(this.key, newValue).commit();
    }

    @Override
    protected String load(String input) {
        return readString(input);
    }
    
}
