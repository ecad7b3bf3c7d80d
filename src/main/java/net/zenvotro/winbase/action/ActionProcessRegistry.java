/*
 * Builds the handler table on first use and keeps it for the life of the process. The constructor
 * loads each named class, makes one throwaway instance of it to read its type and priority, and
 * files the class under that type. It then sorts every type's list by priority. getProcessClasses
 * only reads this map afterwards, and never adds to it.
 */
package net.zenvotro.winbase.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.winbase.log.Logger;

/**
 * The action handlers of the app by action type, highest priority first. The handlers are found by
 * class name; a name that does not load is left out.
 */
public class ActionProcessRegistry {
    private static final String TAG = ActionProcessRegistry.class.getSimpleName();

    /**
     * Collections.sort is stable, so handlers of one type with equal priority stay in the order
     * given here.
     */
    private static final String[] PROCESS_CLASS_NAMES = {
        "net.zenvotro.winbase.action.G387ActionProcess",
        "net.zenvotro.wincrm.frame.action.Action303Process",
        "net.zenvotro.wincrm.frame.action.Action501502503Process",
        "net.zenvotro.wincrm.frame.action.Action504505506Process",
        "net.zenvotro.wincrm.frame.action.Action507Process",
        "net.zenvotro.wincrm.frame.action.G370ActionProcess",
        "net.zenvotro.wincrm.frame.action.GAction105Process",
        "net.zenvotro.wincrm.frame.action.GAction315Process",
        "net.zenvotro.wincrm.frame.membermgr.action.GAction338Process",
    };

    private static ActionProcessRegistry instance;

    private final Map<Integer, List<Class<?>>> processes = new HashMap<Integer, List<Class<?>>>();

    public static synchronized ActionProcessRegistry getInstance(Context context) {
        // The lock on getInstance keeps two first callers from building two registries.
        if (instance == null) {
            instance = new ActionProcessRegistry();
        }
        return instance;
    }

    private ActionProcessRegistry() {
        final Map<Class<?>, Integer> priorities = new HashMap<Class<?>, Integer>();
        for (String name : PROCESS_CLASS_NAMES) {
            try {
                Class<?> clazz = Class.forName(name);
                // A class must have a public no-argument constructor and implement ActionProcess.
                // If not, the exception is caught below and that class is left out of every list.
                ActionProcess process = (ActionProcess) clazz.newInstance();
                // The priority is read once, here, and kept by class, so the comparator needs no
                // instances.
                priorities.put(clazz, process.getPriority());
                List<Class<?>> list = processes.get(process.getType());
                if (list == null) {
                    list = new ArrayList<Class<?>>();
                    processes.put(process.getType(), list);
                }
                list.add(clazz);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, name + ": " + e.getMessage());
            }
        }
        for (List<Class<?>> list : processes.values()) {
            Collections.sort(list, new Comparator<Class<?>>() {

                @Override
                public int compare(Class<?> a, Class<?> b) {
                    // b minus a puts higher priority first. With a at priority 5 and b at 2 this
                    // gives 2 - 5 = -3, so a sorts ahead of b.
                    return priorities.get(b) - priorities.get(a);
                }
            });
        }
    }

    /**
     * The handlers of a type, highest priority first; null when there are none.
     */
    public List<Class<?>> getProcessClasses(int type) {
        // Callers receive the registry's own list, not a copy.
        return processes.get(type);
    }
}
