package net.zenvotro.winbase.store;

import net.zenvotro.winbase.util.ObjectUtils;

/**
 * A LazyValue whose value can be changed through setValue(T).
 * 
 * Subclasses override onValueChanged(T) to react when setValue(T) stores a value
 * that differs from the current one.
 *  
 * @param <T>
 */
public class ValueCache<T> extends LazyValue<T> {
    public ValueCache(T initialValue) {
        super(initialValue);
    }
    
    protected void onValueChanged(T newValue) {}

    public void setValue(T newValue) {
        // Marks the value resolved so a later get() never calls load and overwrites it.
        initialized = true;

        // Equal values, including null to null, skip onValueChanged.
        if (!ObjectUtils.equalsNullSafe(value, newValue)) {
            value = newValue;
            onValueChanged(value);
        }
    }
}
