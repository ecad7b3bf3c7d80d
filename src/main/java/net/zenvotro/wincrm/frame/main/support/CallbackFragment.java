package net.zenvotro.wincrm.frame.main.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.c;

import net.zenvotro.winbase.log.Logger;

public class CallbackFragment extends Fragment {

    private static final String TAG = CallbackFragment.class.getSimpleName();

    private c callback;


    protected void runCallback() {
        i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.a();
                    }
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void p() {
        runCallback();
        super.p();
    }
}
