/*
 * Ties one SharedPreferences boolean key to the ValueCache lazy value. The first get reads the
 * stored flag with the initial value as the default, and setValue writes each differing value back
 * with a synchronous commit.
 */
package net.zenvotro.winbase.store;

import android.content.SharedPreferences;

/**
 * Encapsulate a SharedPreferences.
 * 
 */
public class BooleanPrefValue extends ValueCache<Boolean> {
    private SharedPreferences prefs; // a reader and writer
    private String key;

    public BooleanPrefValue(SharedPreferences prefs, String key, boolean initialValue) {
        super(initialValue);
        this.key = key;
        this.prefs = prefs;
    }
    
    protected Boolean readBoolean(Boolean defaultValue) {
        return this.prefs.getBoolean(this.key, defaultValue);
    }
    
    @Override
    protected void onValueChanged(Boolean newValue) {
        writeBoolean(newValue);
    }

    protected void writeBoolean(Boolean newValue) {
        // Unboxing makes a null value throw NullPointerException before anything is written.
        this.prefs.edit().putBoolean(this.key, newValue).commit();
    }

    @Override
    protected Boolean load(Boolean input) {
        return readBoolean(input);
    }
    
}
