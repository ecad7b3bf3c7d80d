/*
 * Ties one SharedPreferences int key to the ValueCache lazy value. The first get reads the stored
 * int with the initial value as the default, and setValue commits each differing value
 * synchronously.
 */
package net.zenvotro.winbase.store;

import android.content.SharedPreferences;

/**
 * Encapsulate a SharedPreferences.
 * 
 */
public class IntPrefValue extends ValueCache<Integer> {
    private SharedPreferences prefs; // a reader and writer
    private String key;

    public IntPrefValue(SharedPreferences prefs, String key, int initialValue) {
        super(initialValue);
        this.key = key;
        this.prefs = prefs;
    }
    
    protected Integer readInt(Integer defaultValue) {
        return this.prefs.getInt(this.key, defaultValue);
    }
    
    @Override
    protected void onValueChanged(Integer newValue) {
        writeInt(newValue);
    }

    protected void writeInt(Integer newValue) {
        // A null value fails on unboxing, so no null is ever stored.
        this.prefs.edit().putInt(this.key, newValue).commit();
    }

    @Override
    protected Integer load(Integer input) {
        return readInt(input);
    }
    
}
