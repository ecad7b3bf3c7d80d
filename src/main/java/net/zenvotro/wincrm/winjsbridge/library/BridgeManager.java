package net.zenvotro.wincrm.winjsbridge.library;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the open bridge web pages, newest last. Pages are held weakly, so a destroyed page drops
 * out by itself.
 */
public class BridgeManager {

    private static BridgeManager instance;

    private final List<WeakReference<Activity>> pages = new ArrayList<WeakReference<Activity>>();

    private BridgeManager() {
    }

    public static synchronized BridgeManager getInstance() {
        if (instance == null) {
            instance = new BridgeManager();
        }
        return instance;
    }

    /**
     * Adds the page, or moves it to the end when it is registered already.
     */
    public synchronized void register(Activity page) {
        Iterator<WeakReference<Activity>> it = pages.iterator();
        while (it.hasNext()) {
            Activity held = it.next().get();
            if (held == null || held == page) {
                it.remove();
            }
        }
        if (page != null) {
            pages.add(new WeakReference<Activity>(page));
        }
    }
}
