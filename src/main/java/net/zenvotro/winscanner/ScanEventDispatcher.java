package net.zenvotro.winscanner;

import java.util.HashSet;
import java.util.Set;

/**
 * Waits for a set of named signals (for example "light", "resume" and "surface") and tells its
 * listener once all of them have arrived. reset() forgets the signals received so far, so the
 * listener is told again only after all of them arrive again.
 */
public class ScanEventDispatcher {

    /** Told when every expected signal has arrived. */
    public interface ScanListener {
        void onReady(ScanEventDispatcher dispatcher);
    }

    private final Set<String> expected = new HashSet<String>();
    private final Set<String> received = new HashSet<String>();
    private ScanListener listener;

    public void expect(String... signals) {
        for (String signal : signals) {
            expected.add(signal);
        }
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void signal(String name) {
        received.add(name);
        if (listener != null && received.containsAll(expected)) {
            listener.onReady(this);
        }
    }

    public void reset() {
        received.clear();
    }
}
