package net.zenvotro.winbase.store;

/**
 * Holds a value that is only loaded on first access through get() or resolve(T).
 * Subclasses override load(T) to define how the value is obtained from the given input.
 *
 * @param <T>
 */
public class LazyValue<T> {
    protected T value = null;
    private T initialValue = null;
    protected volatile boolean initialized = false;

    public LazyValue(T initialValue) {
        this.initialValue = initialValue;
    }
    
    public T get() {
        return resolve(initialValue);
    }

    protected T load(T input) {
        // overrides this method to install the real processing logic of the field.
        return input;
    }

    /**
     * Only the first call runs load with its argument; later calls return the cached value and
     * ignore defaultValue, even when the first load returned null.
     */
    public T resolve(T defaultValue) {
        if (!initialized) {
            initialized = true;
            value = load(defaultValue);
        }
        
        return value;
    }

}
