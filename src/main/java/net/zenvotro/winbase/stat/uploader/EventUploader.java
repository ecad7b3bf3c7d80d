/*
 * Base for the three stat uploaders, plus the dispatch that picks one by protocol id and starts
 * it. Each uploader owns a context, a request object created by its subclass, a parsed
 * SampleConfig, and the list of events in the batch being sent. SampleConfig decides on each
 * attempt, from a random roll and the network kind, whether an upload proceeds. It also sets how
 * many rows to query.
 */
package net.zenvotro.winbase.stat.uploader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.event.StatBaseEvent;
import net.zenvotro.winbase.util.NetworkUtils;

import org.json.JSONObject;

public abstract class EventUploader implements BaseRequest.ProtocolListener{
    public int protocolId;

    protected Context context;

    protected BaseRequest uploader;

    protected SampleConfig config;

    protected ArrayList<StatBaseEvent> events;

    /**
     * Subclasses implement the sample, query and send cycle and handle the reply in
     * onProtocolResult.
     */
    public abstract void upload();

    public EventUploader(Context context, int id, String sampleConfigJson) {
        Logger.debug("WinStatEventUploader", "create uploader for protocol id: " + id);
        this.protocolId = id;
        this.context = context;

        this.events = new ArrayList<StatBaseEvent>();

        this.config = new SampleConfig(sampleConfigJson);
    }

    /**
     * Ids 432, 433 and 444 map to the error, stat and crash uploaders; any other id creates
     * nothing and returns without uploading.
     */
    public static void startUpload(Context context, int id, String sampleConfigJson){
        EventUploader eUploader = null;
        switch (id) {
        case 432:
            eUploader = new ErrorEventUploader(context, id, sampleConfigJson);
            break;
        case 433:
            eUploader = new StatEventUploader(context, id, sampleConfigJson);
            break;
        case 444:
            eUploader = new CrashEventUploader(context, id, sampleConfigJson);
            break;
        default:
            break;
        }

        if (eUploader != null)
            eUploader.upload();
    }

    /**
     * An inner class, so shouldUpload can use the outer context for its network checks.
     */
    public class SampleConfig {
        int dice;

        int amount;

        int netenv;

        public SampleConfig (String json) {
            // An empty or null json gives dice 100, amount 500 and netenv 0, so every roll passes
            // on any network. With JSON, missing keys leave dice and netenv at 0 and amount at -1,
            // and a parse error keeps whichever keys were read before it.
            if (TextUtils.isEmpty(json)) {
                this.dice = 100;
                this.amount = 500;
                this.netenv = 0;
            }
            else {
                this.amount = -1;
                try {
                    JSONObject rawObj = new JSONObject(json);
                    if (rawObj.has("dice"))
                        this.dice = rawObj.getInt("dice");
                    if (rawObj.has("amount"))
                        this.amount = rawObj.getInt("amount");
                    if (rawObj.has("netenv"))
                        this.netenv = rawObj.getInt("netenv");
                }
                catch (Exception e) {
                    Logger.timeTraceArgs(new String[] {
                        e.getMessage()
                    });
                }
            }
        }

        public int getAmount() {
            return this.amount;
        }

        // Samples by a dice roll, then checks the required network environment
        public boolean shouldUpload() {
            Random rr = new Random(System.currentTimeMillis());
            // nextInt(100) already lies in 0..99, so the modulo by 101 and the added 0 leave it
            // unchanged.
            int value = rr.nextInt(100) % (100 - 0 +1) + 0;
            // Passes for dice+1 of the 100 outcomes: dice 30 passes 31 times in 100, dice 0 once
            // in 100, and dice 99 or more always.
            if (value <= dice) {
                // netenv 1 needs Wi-Fi and 2 needs mobile data; any other value skips the network
                // check.
                if (netenv == 1) {
                    if (NetworkUtils.isWifiAvailable(context)) {
                        return true;
                    }
                }
                else if (netenv == 2) {
                    if (NetworkUtils.isMobileAvailable(context)) {
                        return true;
                    }
                }
                else
                    return true;
            }
            return false;
        }
    }
}
