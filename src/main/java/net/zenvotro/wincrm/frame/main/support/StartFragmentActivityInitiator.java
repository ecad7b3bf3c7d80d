/*
 * Fetches the navigation configuration for the startup screen and hands the result to the login
 * flow once the screen is ready for it. The first loadNavi call does the real work: it either
 * reuses stored navigation items or sends a network request, whose outcome arrives through
 * naviCallback or naviTimeoutTask. Later calls only report what was recorded. The two callbacks
 * and loadNavi share naviState and synchronize on the activity, so a response, a timeout and a
 * report cannot interleave. The resumed flag decides whether an outcome is shown at once or kept
 * in naviState until goToLogin triggers another loadNavi.
 */
package net.zenvotro.wincrm.frame.main.support;

import java.util.ArrayList;

import android.os.Process;
import android.os.SystemClock;

import net.zenvotro.component.resource.BizResourceCache;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class StartFragmentActivityInitiator extends StartFragmentActivityLogin
        implements BizResourceCache.UpdateListener {

    private static final String       TAG = StartFragmentActivityInitiator.class.getSimpleName();

    private ChannelConfig             naviManager;
    private RequestManager            netSession;
    /**
     * Id under which naviCallback is registered with netSession; onDestroy unregisters it.
     */
    private int                       requestId;
    /**
     * Created in goHome and read without a null check in goToLogin, so goHome must run before
     * goToLogin.
     */
    private BizResourceCache permissionChecker;

    /**
     * Set only by goToLogin. While it is false, navi outcomes are kept in naviState; once it is
     * true, they go to onNaviResult right away.
     */
    private boolean resumed = false;

    /**
     * none means loadNavi has not started and getNaviFromNet means a request is pending. hasNavi,
     * getNaviFromNetDone, getNaviFromNetFail and boxHasntNetwork are outcomes waiting to be
     * reported. finish means a result was reported, so later responses and timeouts are ignored.
     */
    private enum NaviState {
        none,
        hasNavi,
        getNaviFromNet,
        boxHasntNetwork,
        getNaviFromNetDone,
        getNaviFromNetFail,
        finish
    };

    private NaviState naviState = NaviState.none;
    /**
     * Guards only the report switch in loadNavi, which is entered while the activity monitor is
     * already held.
     */
    private final Object naviLock = new Object();

    @Override
    public void onReady() {
        // Starts two background threads: one runs loadNavi, the other preloads the resource tree.
        // Unless goToLogin already ran, resumed is still false here, so loadNavi only starts the
        // fetch.
        Logger.timeTraceInMain();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.timeTraceInMain();
                loadNavi();
            }
        }).start();

        // preload the resource tree: the root, its children and the first child's children
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                String path = ResourceBase.getRootName();
                // Loads the root, then every child of the root, then every child of the first
                // child. Either exception ends the preloading and is only logged.
                try {
                    TreeItem item = TreeItem.getOrLoad(path);
                    if (item != null) {
                        ArrayList<String> codes = item.copyChildCodes();
                        for (String code : codes) {
                            TreeItem.getOrLoad(code);
                        }
                        if (codes.size() > 0) {
                            TreeItem itemi = TreeItem.getOrLoad(codes.get(0));
                            if (itemi != null) {
                                ArrayList<String> codesn = itemi.copyChildCodes();
                                for (String codei : codesn) {
                                    TreeItem.getOrLoad(codei);
                                }
                            }
                        }
                    }
                } catch (DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }).start();
    }

    @Override
    public void onProgress(int flag) {
        updateWaitProgress(flag);
    }

    protected void goHome() {
        // Builds the resource cache with this activity as listener. Only if checkResources returns
        // true is loadNavi queued on the shared queue handler, with token this, for immediate
        // execution.
        Logger.timeTraceInMain();

        permissionChecker = new BizResourceCache(this);
        if (permissionChecker.checkResources(this)) {
            UtilsThread.getQueueHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    Logger.timeTraceInMain();
                    loadNavi();
                }
            }, StartFragmentActivityInitiator.this, SystemClock.uptimeMillis());
        }
    }

    protected void goToLogin() {
        // If the resource json is current, loadNavi runs on a background thread and reports any
        // stored outcome. Otherwise only a wait dialog is shown; a pending network outcome still
        // reaches onNaviResult through naviCallback or naviTimeoutTask, because resumed is now
        // true.
        Logger.timeTraceInMain();
        resumed = true;
        if (permissionChecker.isJsonUpToDate()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    Logger.timeTraceInMain();
                    loadNavi();
                }
            }).start();

        } else {
            showWaitDialog(R.string.start_activity_waiting, 10);
        }

    }

    @Override
    protected int getLoginType() {
        // Relies on loadNavi having assigned naviManager.
        return this.naviManager.getLoginType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.timeTraceInMain();
        // Cancels a pending timeout so it cannot run after destruction; unregistering the request
        // id keeps naviCallback from receiving a late response.
        UtilsThread.getQueueHandler().removeCallbacks(this.naviTimeoutTask);
        if (netSession != null) {
            netSession.unregisterListener(this.requestId);
        }

        if (permissionChecker != null) {
            permissionChecker.reset();
        }
    }

    /**
     * Ends the fetch: it cancels the timeout and sets finish before showing success or the error
     * message. Any later response or timeout therefore sees finish and does nothing.
     */
    private synchronized void onNaviResult(boolean success, int errorMsgId) {
        Logger.timeTraceInMain();
        UtilsThread.getQueueHandler().removeCallbacks(this.naviTimeoutTask); // stop the timer
        this.naviState = NaviState.finish;
        if (success) {
            Logger.timeTraceInMain("getNaviSuccess");
            onNaviDone();
        } else {
            Logger.timeTraceInMain("getNaviFailed");
            showNetworkError(0, errorMsgId);
        }
    }

    /**
     * Synchronized on the activity, the same monitor naviCallback and naviTimeoutTask lock. When
     * the state is none, it registers the callback and either adopts stored items or starts a
     * request. Every call then reports a finished outcome if resumed is true.
     */
    private synchronized void loadNavi() {
        Logger.timeTraceInMain();
        if (this.naviState == NaviState.none) {
            Logger.timeTraceInMain();
            this.naviManager = ChannelConfig.getInstance(getApplicationContext());
            this.netSession = RequestManager.getInstance(getApplicationContext());
            this.requestId = RequestManager.generateRequestId();
            netSession.registerListener(requestId, this.naviCallback);

            // The network is used only when no navi items are stored; stored items give hasNavi
            // and post GET_NAVI_COMPLETE without a request.
            if (CollectionUtils.isCollectionEmpty(naviManager.getNaviItems())) {

                naviState = NaviState.getNaviFromNet;

                BoxManager boxManager = BoxManager.getInstance(getApplicationContext());

                switch (boxManager.getBoxStatus()) {
                case 1: {
                    Logger.timeTraceInMain();
                    // For status 1 a request goes out when the box is busy or the network is
                    // available; otherwise boxHasntNetwork is stored, and no request or timeout is
                    // started.
                    if (boxManager.isBoxBusy() || NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        Logger.timeTraceInMain();
                        requestNavi();
                    } else {
                        Logger.timeTraceInMain();
                        naviState = NaviState.boxHasntNetwork;
                    }
                    break;
                }
                case 2: {
                    Logger.timeTraceInMain();

                    // For status 2, a remaining time above zero sends the request now; otherwise
                    // it is posted 3000 ms later with token this.
                    boolean needProxy = boxManager.getRemainingTime() > 0;
                    if (needProxy) {
                        requestNavi();
                    } else {
                        UtilsThread.getQueueHandler().postAtTime(new Runnable() {

                            @Override
                            public void run() {
                                requestNavi();
                            }
                        }, StartFragmentActivityInitiator.this, SystemClock.uptimeMillis() + 3000);
                    }
                    break;
                }
                default:
                    Logger.timeTraceInMain();
                    requestNavi();
                    break;
                }

            } else {
                this.naviState = NaviState.hasNavi;
                MsgCenter.post(MsgType.GET_NAVI_COMPLETE);
            }
        }

        Logger.timeTraceInMain();
        // getNaviFromNet is not handled here: with a request pending, the outcome comes later
        // through naviCallback or naviTimeoutTask, which will see resumed as true. The states none
        // and finish also report nothing.
        if(resumed) {
            synchronized (naviLock) {
                switch (this.naviState) {
                case hasNavi:
                    Logger.timeTraceInMain();
                    onNaviResult(true, 0);
                    break;
                case getNaviFromNetDone:
                    Logger.timeTraceInMain();
                    onNaviResult(true, 0);
                    break;
                case getNaviFromNetFail:
                    Logger.timeTraceInMain();
                    onNaviResult(false, R.string.login_getnavi_failed);
                    break;
                case boxHasntNetwork:
                    Logger.timeTraceInMain();
                    onNaviResult(false, R.string.login_getnavi_boxnotnetwor);
                    break;
                }
            }
        }
    }

    private void requestNavi() {
        Logger.timeTraceInMain();
        // Uses the configured navi address, replaced by the Wi-Fi helper's URL in the Rfds flavor
        // when Wi-Fi is allowed. The 10000 ms timeout is armed only outside that flavor. The -1
        // index is the one naviCallback acts on.
        String url = AppConfig.getNaviAddress();

        if (CycleConfig.isRfdsFlavor()) {
            if (CycleConfig.isWifiAllowed()) {
                url = WifiHelper.getDownloadImageUrl();
            }
        } else {
            // wait for a limited time, then report a timeout
            UtilsThread.getQueueHandler().postAtTime(this.naviTimeoutTask, this, SystemClock.uptimeMillis() + 10000);
        }

        netSession.sendRequest(requestId, -1, url, null, false);
    }

    /**
     * Handles responses for requestId and acts only on fromIndex -1, the index requestNavi sends.
     */
    private final ChannelListener naviCallback = new ChannelListener() {
        @Override
        public void onResponse(int fromIndex, int fromIndexType, ResponseParser parser,
                String content) {

            Logger.timeTraceInMain(parser.content);

            switch (fromIndex) {
                case -1:

                    Logger.timeTraceInMain();

                    try {
                        synchronized (StartFragmentActivityInitiator.this) {

                            Logger.timeTraceInMain();

                            // A result already reported, for example by the timeout, makes this
                            // response a no-op; the break leaves the switch and releases the
                            // monitor.
                            if (naviState == NaviState.finish) {
                                break;
                            }

                            if (parser.error == 0) {

                                // The content is saved first. With resumed true the success is
                                // reported at once; otherwise getNaviFromNetDone waits for the
                                // next loadNavi. GET_NAVI_COMPLETE is posted in both cases.
                                naviManager.saveNavi(parser.content);

                                if (resumed) {
                                    Logger.timeTraceInMain();
                                    onNaviResult(true, 0);
                                } else {
                                    Logger.timeTraceInMain();
                                    naviState = NaviState.getNaviFromNetDone;
                                }
                                MsgCenter.post(MsgType.GET_NAVI_COMPLETE);
                            } else {

                                if (resumed) {
                                    Logger.timeTraceInMain();
                                    onNaviResult(false, R.string.start_activity_nonet_connect);
                                } else {
                                    Logger.timeTraceInMain();
                                    naviState = NaviState.getNaviFromNetFail;
                                }

                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception raised while handling the response is logged by message
                        // and otherwise dropped.
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    break;
            }
        }
    };

    /**
     * Armed by requestNavi for 10000 ms and cancelled by onNaviResult or onDestroy. Example: a
     * request sent at t=0 with no response by t=10000 and resumed true shows login_getnavi_timeout
     * and sets finish, so a response arriving at t=12000 is ignored.
     */
    private Runnable naviTimeoutTask = new Runnable() {
        @Override
        public void run() {

            Logger.timeTraceInMain();

            synchronized (StartFragmentActivityInitiator.this) {
                Logger.timeTraceInMain();
                // Fires only while the request is still pending. If resumed is false at that
                // moment, the failure is stored for the next loadNavi to report.
                if (naviState == NaviState.getNaviFromNet) {
                    Logger.timeTraceInMain();
                    if (resumed) {
                        Logger.timeTraceInMain();
                        onNaviResult(false, R.string.login_getnavi_timeout);
                    } else {
                        naviState = NaviState.getNaviFromNetFail;
                    }
                }
            }
        }
    };

}
