/*
 * Provides a null-tolerant equality test and a deep copy made by a round trip through Java
 * serialization in memory.
 */
package net.zenvotro.winbase.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.zenvotro.winbase.log.Logger;

public class ObjectUtils {
    private static final String TAG = ObjectUtils.class.getSimpleName();

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        // A null a never calls equals; a non-null a decides by its own equals, so a.equals(null)
        // settles the case where b is null.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A copy made by serializing and reading back the object; null when that fails.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepCopy(T object) {
        // A null argument returns null at once, with nothing logged.
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Every object reachable from the argument must be Serializable; otherwise writeObject
            // throws and null is returned.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try {
                return (T) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return null;
        }
    }
}
