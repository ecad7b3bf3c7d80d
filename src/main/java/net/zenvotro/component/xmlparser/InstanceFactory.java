/*
 * Creates objects of type T from Class objects or class names, each through its no-argument
 * constructor, and keeps them in a list in the order they were added. The constructor instantiates
 * every class it is given. addInstanceByName first resolves a name to a class and then takes the
 * same path. Null classes and null names are skipped. A lookup or construction failure is logged
 * and rethrown as a RuntimeException rather than skipped.
 */
package net.zenvotro.component.xmlparser;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

@SuppressWarnings("unused")
public class InstanceFactory<T> {
    /**
     * Instances in creation order; getFirst reads only index 0.
     */
    private List<T> items = new ArrayList<T>();

    /**
     * A null array, or a null entry in it, adds nothing.
     */
    public InstanceFactory(Class<? extends T>... clsArray) {
        if (clsArray != null) {
            for (Class<? extends T> cls : clsArray) {
                addInstance(cls);
            }
        }
    }

    private void addInstance(Class<? extends T> cls) {
        if (cls != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; any failure,
                // including one thrown by that constructor, lands in the catch below.
                items.add(cls.newInstance());
            } catch (Exception e) {
                Logger.timeTraceError(e);
                throw new RuntimeException(String.format("FClassLoader '%s' can NOT work",
                        cls.getName()), e);
            }
        }
    }

    /**
     * Resolves the name through the loader of this factory's class; on ClassNotFoundException it
     * logs the error and resolves again as the comment below says.
     */
    private Class<?> loadClass(String clsName) throws ClassNotFoundException {
        Class<?> clazz;
        try {
            clazz = this.getClass().getClassLoader().loadClass(clsName);
        } catch (ClassNotFoundException e) {
            Logger.timeTraceError(e);
            // Retry with the same loader, then fall back to Class.forName
            this.getClass().getClassLoader().loadClass(clsName);
            clazz = Class.forName(clsName);
        }

        return clazz;
    }

    @SuppressWarnings("unchecked")
    public T getFirst() {
        // Returns null when nothing was added.
        return items.size() > 0 ? items.get(0) : null;
    }

    @SuppressWarnings("unchecked")
    public void addInstanceByName(String className) {
        if (className != null) {
            try {
                // The cast is unchecked because of erasure, so a class that is not a T is still
                // stored, and the mismatch only shows as a ClassCastException where the caller
                // uses the result as T.
                addInstance((Class<? extends T>)loadClass(className));
            } catch (ClassNotFoundException e) {
                Logger.timeTraceError(e);
                throw new RuntimeException(String.format("FVFactory '%s' can NOT found.",
                        className), e);
            }
        }
    }


}
