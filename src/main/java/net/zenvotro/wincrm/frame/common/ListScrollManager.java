/*
 * Turns vertical finger drags on a ListView into reveal or conceal calls on a callback registered
 * under a string key. A caller registers a ScrollCallback under a key and binds the same key to a
 * list. ScrollTouchListener adds up the raw finger movement, and once that passes 30 pixels it
 * posts a ScrollRunnable to the main looper. About 100 ms later, the runnable calls show or hide
 * on the manager. Callbacks live in one map on the lazily created singleton, so every list bound
 * to a key drives the same callback.
 */
package net.zenvotro.wincrm.frame.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ListScrollManager {

    private static ListScrollManager sInstance;

    /**
     * Holds one callback per key. Registering an existing key replaces the earlier callback, and
     * show or hide with an unknown key does nothing.
     */
    private Map<String, ScrollCallback> mCallbacks = new HashMap<>();

    /**
     * Bound to the main looper, so posted ScrollRunnables run on the UI thread.
     */
    private Handler mHandler;

    private ListScrollManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public interface ScrollCallback {
        void onReveal(ListView listView);
        void onConceal();
    }

    public static ListScrollManager getInstance() {

        if (sInstance == null) {
            sInstance = new ListScrollManager();
        }

        return sInstance;
    }

    public void hide(String key) {
        ScrollCallback callback = mCallbacks.get(key);
        if (callback != null) {
            callback.onConceal();
        }
    }

    /**
     * Replaces any touch listener already on the list. A null list, or a null or empty key, is
     * ignored and no listener is set.
     */
    public void bindTouchListener(String key, ListView listView) {
        if (listView == null || TextUtils.isEmpty(key)) {
            return;
        }
        listView.setOnTouchListener(new ScrollTouchListener(listView, key));
    }

    public void register(String key, ScrollCallback callback) {
        mCallbacks.put(key, callback);
    }

    public void show(String key, ListView listView) {
        ScrollCallback callback = mCallbacks.get(key);
        if (callback != null) {
            callback.onReveal(listView);
        }
    }

    /**
     * Keeps the drag state for one list. mLastY is the last raw Y, mScrollDy is the movement
     * summed since ACTION_DOWN or the last trigger, and mCanTrigger blocks new posts until the
     * pending runnable has run.
     */
    class ScrollTouchListener implements View.OnTouchListener {

        private ListView mListView;

        private String mKey;

        private int mLastY = 0;

        private int mScrollDy = 0;

        private boolean mCanTrigger = true;

        public ScrollTouchListener(ListView listView, String key) {
            this.mListView = listView;
            this.mKey = key;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int tempY = (int)event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollDy = 0;
                    mLastY = tempY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: a press at 500 followed by moves to 485 and 465 gives sums of -15
                    // and then -35. The -35 passes 30, so this upward drag calls
                    // triggerScrollCallback(false) to hide, and the sum restarts at 0. Downward
                    // drags give positive sums and reveal.
                    mScrollDy += (tempY - mLastY);
                    if (Math.abs(mScrollDy) > 30) {
                        if (mScrollDy < 0) {
                            triggerScrollCallback(false);
                            mScrollDy = 0;
                        } else if (mScrollDy > 0) {
                            triggerScrollCallback(true);
                            mScrollDy = 0;
                        }
                    }
                    mLastY = tempY;
                    break;
            }

            // Returning false leaves the event to the ListView, so it still scrolls normally.
            return false;
        }

        /**
         * 避免触发动画时机太频繁
         */
        private void triggerScrollCallback(boolean show) {
            // While a runnable is pending, later triggers are dropped, but onTouch still resets
            // mScrollDy. The direction that gets posted is the one from the first trigger.
            if (mCanTrigger) {
                mCanTrigger = false;
                ScrollRunnable runnable = new ScrollRunnable(ListScrollManager.this, this, show);
                mHandler.postDelayed(runnable, 100);
            }
        }

        class ScrollRunnable implements Runnable {

            /**
             * If the listener or the manager has been collected before the post runs, run does
             * nothing and mCanTrigger stays false.
             */
            private WeakReference<ScrollTouchListener> mTouchListenerWeakReference;

            private boolean isShow;

            private WeakReference<ListScrollManager> mListScrollManagerWeakReference;

            public ScrollRunnable(ListScrollManager listScrollManager, ScrollTouchListener touchListener, boolean show) {
                this.mTouchListenerWeakReference = new WeakReference<>(touchListener);
                isShow = show;
                this.mListScrollManagerWeakReference = new WeakReference<ListScrollManager>(listScrollManager);
            }

            @Override
            public void run() {
                ScrollTouchListener touchListener = mTouchListenerWeakReference.get();
                ListScrollManager manager = mListScrollManagerWeakReference.get();
                if (manager != null && touchListener != null) {
                    if (isShow) {
                        manager.show(touchListener.mKey, touchListener.mListView);
                    } else {
                        manager.hide(touchListener.mKey);
                    }
                    touchListener.mCanTrigger = true;
                }
            }
        }

    }

}
