/*
 * Fragment that runs an optional callback on its activity's UI thread when the fragment is
 * destroyed.
 */
package net.zenvotro.wincrm.frame.main.support;

import android.support.v4.app.Fragment;

import net.zenvotro.winbase.log.Logger;

public class CallbackFragment extends Fragment {

    private static final String TAG = CallbackFragment.class.getSimpleName();

    /**
     * Run by runCallback only when it is non-null.
     */
    private Runnable callback;


    /**
     * Posts to the UI thread instead of calling directly. Any exception from the callback is
     * logged by its message and swallowed.
     */
    protected void runCallback() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The callback is posted before the superclass teardown runs.
        runCallback();
        super.onDestroy();
    }
}
