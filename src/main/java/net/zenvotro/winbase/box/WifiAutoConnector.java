/*
 * Tries a list of hotspot entries one after another until the device connects to one, then tells a
 * listener whether the connected network matches an entry. start registers a receiver for
 * supplicant and network state broadcasts, remembers the SSID connected at that moment and calls
 * connectNext. connectNext builds a configuration for the head of pendingEntries and asks
 * WifiHelper to enable it. The receiver drives the rest: authentication errors and blocked or
 * failed states drop the head entry and try the next, while a connected state is matched against
 * the list. stop unregisters the receiver and marks the connector inactive, so later broadcasts
 * are ignored.
 */
package net.zenvotro.winbase.box;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import net.zenvotro.winbase.box2.HotspotRequest;
import net.zenvotro.winbase.box2.HotspotRequest.WifiEntry;
import net.zenvotro.winbase.log.Logger;

/**
 * Auto connector for wifi.
 */
@SuppressLint("NewApi")
public class WifiAutoConnector
{

    private static final String TAG = WifiAutoConnector.class.getSimpleName();

    /**
     * Listen to wifi connection process.
     */
    public static interface ConnectionListener
    {
        /**
         * Called with the pending entry whose SSID equals the unquoted SSID of the network that
         * came up.
         */
        void onMatched(WifiEntry entry);

        /**
         * Called when the connected network matches no pending entry, and also when connectNext
         * runs out of entries.
         */
        void onNoMatch();
    }

    /**
     * Candidates in try order; index 0 is the entry being attempted. The list given to the
     * constructor is shrunk in place, so the caller sees every removal.
     */
    List<HotspotRequest.WifiEntry> pendingEntries;

    Context context;

    ConnectionListener listener;

    WifiManager wifiManager;

    /**
     * Configuration last enabled by connectNext; it is removed from the system before the next
     * attempt and cleared by start and stop.
     */
    WifiConfiguration currentConfig;

    BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // inactive starts true and only start sets it false, so broadcasts arriving before
            // start or after stop do nothing.
            if (!inactive)
            {
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction()))
                {
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                    int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);

                    Logger.debug(TAG, " SUPPLICANT_STATE_CHANGED " + supplicantState + " error " + supplicantError);
                    // A disconnect with an authentication error means the head entry's credentials
                    // were rejected, so that entry is dropped and the next one is tried.
                    if (supplicantState == SupplicantState.DISCONNECTED && supplicantError == WifiManager.ERROR_AUTHENTICATING)
                    {
                        connecting = false;
                        if (!pendingEntries.isEmpty())
                        {
                            pendingEntries.remove(0);
                            connectNext();
                        }
                    }
                }
                else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
                {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // Falls back to the manager's current connection when the broadcast carries no
                    // WifiInfo extra.
                    if (wifiInfo == null)
                    {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    if (wifiInfo != null)
                    {
                        Logger.debug(TAG, " STATE_CHANGED " + info.getDetailedState() + wifiInfo.getSSID());
                    }
                    else
                    {
                        Logger.debug(TAG, " STATE_CHANGED " + info.getDetailedState());
                    }
                    switch (info.getDetailedState())
                    {
                        case BLOCKED:
                        case FAILED:
                            if (pendingEntries.isEmpty())
                            {
                                connecting = false;
                            }
                            else
                            {
                                // The head entry is dropped only if the failing SSID appears
                                // somewhere in the pending list; otherwise connectNext re-enables
                                // the same head entry.
                                if (containsSsid(wifiInfo.getSSID()))
                                {
                                    pendingEntries.remove(0);
                                }
                                connectNext();
                            }
                            break;
                        case CONNECTED:
                            if (wifiInfo != null && wifiInfo.getSSID() != null)
                            {
                                // While connecting, a CONNECTED event for the network that was up
                                // when start ran is ignored, so the old network is not reported as
                                // a match.
                                if (connecting)
                                {
                                    if (isCurrentSsid(wifiInfo.getSSID()))
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    // Not connecting and the SSID is not pending: the head is
                                    // dropped and the next entry enabled; with entries A and B and
                                    // the device on C, A is removed and B is enabled.
                                    if (!pendingEntries.isEmpty())
                                    {
                                        if (!containsSsid(wifiInfo.getSSID()))
                                        {
                                            pendingEntries.remove(0);
                                            connectNext();
                                            connecting = true;
                                            break;
                                        }
                                        connecting = true;
                                    }
                                    else
                                    {
                                        // With nothing pending, the flag is set and no callback
                                        // fires.
                                        connecting = true;
                                        break;
                                    }
                                }

                                // Reached while connecting on a network other than the one at
                                // start, or when not connecting and the SSID is pending.
                                if (containsSsid(wifiInfo.getSSID()))
                                {
                                    WifiEntry entry = findEntryBySsid(wifiInfo.getSSID());
                                    if (listener != null)
                                    {
                                        listener.onMatched(entry);
                                    }

                                    // An authType of "1" opens the browser; "0" and any other
                                    // value do nothing more after onMatched.
                                    if (!"0".equals(entry.getAuthType()))
                                    {
                                        if ("1".equals(entry.getAuthType()))
                                        {
                                            launchBrowser(wifiInfo);
                                        }
                                    }

                                }
                                else
                                {
                                    if (listener != null)
                                    {
                                        listener.onNoMatch();
                                    }
                                }

                            }
                            break;
                        case DISCONNECTED:
                            // Clearing the flag sends the next CONNECTED event through the
                            // not-connecting branch.
                            connecting = false;
                            break;
                    }
                }
            }
        }
    };

    /**
     * The manager is fetched once; the context is kept for registering the receiver and starting
     * the browser activity.
     */
    public WifiAutoConnector(Context context, List<HotspotRequest.WifiEntry> pendingEntries)
    {
        this.pendingEntries = pendingEntries;
        this.context = context;
        wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * SSID connected when start ran, possibly quoted; only isCurrentSsid reads it.
     */
    String currentSsid;
    /**
     * Set by start when connection info exists and by the CONNECTED branch; cleared on an
     * authentication failure, on BLOCKED or FAILED with an empty list, and on DISCONNECTED.
     */
    boolean connecting;

    /**
     * Walks pendingEntries from the head, dropping each entry whose network cannot be enabled,
     * until one is enabled; when the list runs empty the listener gets onNoMatch and the connector
     * stops.
     */
    private void connectNext()
    {
        // Removes the previous attempt's network so a rejected configuration is not left among the
        // saved networks.
        if (currentConfig != null)
        {
            wifiManager.removeNetwork(currentConfig.networkId);
        }

        while (!pendingEntries.isEmpty())
        {
            WifiConfiguration config = buildConfiguration(pendingEntries.get(0));
            if (WifiHelper.connectToNetwork(context, config))
            {
                currentConfig = config;
                Logger.debug(TAG, "invoke " + config.SSID);
                return;
            }
            Logger.debug(TAG, " invoke ignore " + config.SSID);
            pendingEntries.remove(0);
        }

        if (pendingEntries.isEmpty())
        {
            if (listener != null)
            {
                listener.onNoMatch();
            }
            stop();
        }

    }

    /**
     * Maps the security text case-insensitively: null, empty or "none" gives NoPassword, "wep"
     * gives Wep, the wpa and wpa2 names and their psk forms give Wpa, and any other text keeps
     * NoPassword.
     */
    protected WifiConfiguration buildConfiguration(WifiEntry entry)
    {
        WifiHelper.EncryptionType encryptionType = WifiHelper.EncryptionType.NoPassword;
        if (entry.getSecurityType() == null || "".equals(entry.getSecurityType()) || entry.getSecurityType().equalsIgnoreCase("none"))
        {
            encryptionType = WifiHelper.EncryptionType.NoPassword;
        }
        else if (entry.getSecurityType().equalsIgnoreCase("wep"))
        {
            encryptionType = WifiHelper.EncryptionType.Wep;
        }
        else if (entry.getSecurityType().equalsIgnoreCase("wpa") || entry.getSecurityType().equalsIgnoreCase("wpa2") || entry.getSecurityType().equalsIgnoreCase("wpa/wpa2"))
        {
            encryptionType = WifiHelper.EncryptionType.Wpa;
        }
        else
        {
            if (entry.getSecurityType().equalsIgnoreCase("wpa-psk") || entry.getSecurityType().equalsIgnoreCase("wpa2-psk")
                    || entry.getSecurityType().equalsIgnoreCase("wpa-psk/wpa2-psk"))
            {
                encryptionType = WifiHelper.EncryptionType.Wpa;
            }
        }
        return WifiHelper.createWifiConfiguration(entry.getSsid(), entry.getPsw(), encryptionType);
    }

    boolean inactive = true;

    /**
     * Calls while already active do nothing; the receiver is registered before the first
     * connectNext so events caused by that attempt are seen.
     */
    public void start()
    {
        if (inactive)
        {
            inactive = false;
            IntentFilter stateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            stateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            context.registerReceiver(stateReceiver, stateFilter);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null)
            {
                currentSsid = info.getSSID();
                // Marks connecting so the CONNECTED event for the network already up is skipped
                // through isCurrentSsid.
                connecting = true;
            }

            currentConfig = null;

            connectNext();
        }
    }

    /**
     * Opens a fixed address with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an activity.
     */
    protected void launchBrowser(WifiInfo info)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("http://go.vendor.example/2013/ping.png");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setListener(ConnectionListener listener)
    {
        this.listener = listener;
    }

    protected boolean isCurrentSsid(String ssid)
    {
        // A null currentSsid means start found no connection info, so no SSID counts as current.
        if (currentSsid == null)
        {
            return false;
        }

        // Both sides are unquoted so a quoted and an unquoted form of the same name compare equal.
        return WifiHelper.unquoteSsid(currentSsid).equals(WifiHelper.unquoteSsid(ssid));
    }

    public void stop()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when stop runs twice; the error is logged and the state is
            // still reset.
            context.unregisterReceiver(stateReceiver);
        }
        catch (Exception e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        inactive = true;
        currentConfig = null;
    }

    protected boolean containsSsid(String ssid)
    {
        for (WifiEntry entry : pendingEntries)
        {
            // Stored entry SSIDs are compared exactly and case-sensitively with the unquoted SSID;
            // a null SSID becomes the empty string.
            if (entry.getSsid().equals(WifiHelper.unquoteSsid(ssid)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first pending entry whose SSID matches, or null when none does.
     */
    protected WifiEntry findEntryBySsid(String ssid)
    {
        for (WifiEntry entry : pendingEntries)
        {
            if (entry.getSsid().equals(WifiHelper.unquoteSsid(ssid)))
            {
                return entry;
            }
        }
        return null;
    }

}
