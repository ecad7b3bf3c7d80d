/*
 * Fetches update information under protocol 301 with an empty JSON body and parses a successful
 * reply into UpdateInfo. It then compares the entry for this app's package with the installed
 * version name. The query methods read the parsed result, so they return false or null until
 * onResult has seen error 0.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.UpdateInfo;
import net.zenvotro.winbase.navi.model.UpdateInfo.UpdateEntry;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.AppUtils;

import org.json.JSONObject;

public class AppVersionRequest extends BaseRequest {
    private UpdateInfo packageInfo;

    public AppVersionRequest(Context context) {
        super(context);
        this.protocolType = 301;
    }

    public UpdateInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
        if (resp.error == 0) {
            // A fresh UpdateInfo replaces any earlier one; a failed reply keeps the previous
            // value.
            packageInfo = new UpdateInfo();
            packageInfo.parse(resp.content);
        }
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        return new JSONObject().toString();
    }

    public boolean hasNewVersion() {
        boolean bRet = false;
        String sLocalVersion = AppUtils.getVersionName(context);
        String sNewVersion = null;

        UpdateEntry ret = findPackageInfo();
        if (ret != null) {
            sNewVersion = ret.version;
        }

        // Any difference in the version strings counts as new, with no ordering: a local "1.2"
        // against a server "1.10" or "1.1" returns true in both cases.
        if (sNewVersion != null && !sLocalVersion.equals(sNewVersion)) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Returns the url of this package's entry, or null when there is no entry or the versions
     * match.
     */
    public String getNewVersion() {
        String ret = null;

        if (hasNewVersion()) {
            UpdateEntry info = findPackageInfo();
            if (info != null) {
                ret = info.url;
            }
        }

        return ret;
    }

    /**
     * Linear scan in list order; the first entry whose packageName equals this app's package wins.
     */
    public UpdateEntry findPackageInfo() {
        String sPackage = context.getPackageName();
        if (packageInfo != null && packageInfo.items.size() > 0) {
            for (UpdateEntry info : packageInfo.items) {
                if (info.packageName.equals(sPackage)) {
                    return info;
                }
            }
        }
        return null;
    }
}
