/*
 * Submits one points record to the server and reports the outcome through local broadcasts. The
 * record combines an item id chosen from the static point source, a points value from TempData,
 * the file name from MemberCache's resource path, the current customer id and the cached content
 * id. On success, details titled "0" or "1" mark the cached content as read. On failure, the
 * record is handed to UserPointSync.
 */
package net.zenvotro.wincrm.frame.membermgr.points;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.ItemDetail;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.TimeUtils;

public class PointSubmitter {
    
    /**
     * This field is static and shared by every instance, so callers set it through setSource
     * before creating a submitter. When it was never set, getItemId takes the non-video branch.
     */
    private static PointSource currentSource;
    
    private String getItemId() {
        String itemid;
        if (currentSource == PointSource.VIDEO) {
            itemid = "1";
        } else {
            // the stored item id is used only once
            itemid = TempData.getStringOrDefault("itemid", "6");
            // After removal, later non-video submissions fall back to "6" until "itemid" is stored
            // again.
            TempData.remove("itemid");
        }
        return itemid;
    }
    
    public enum PointSource {
        VIDEO,
        SHARE
    }
    
    public static synchronized void setSource(PointSource source) {
        currentSource = source;
    }
    
    public void submitPoint(final Context context) {

        final UserPointRequest request = new UserPointRequest();
        String pointsInput = TempData.getStringOrDefault("", "");
        
        String filepath = MemberCache.getInstance(context).getResourcePath();
        String[] filepathSplit = filepath.split("/");
        // The name is the last path segment, so "docs/a/report.pdf" gives "report.pdf", and a path
        // with no slash is used whole.
        final String filename = filepathSplit[filepathSplit.length - 1];
        
        WinStatUtils.addEvent(context, "ReadFinish", filename);
        
        CustomerInfo customerInfo = UserManager.getInstance(AppContext.getContext()).getCurrentUser();
        final M429UserPoint point = new M429UserPoint(
                getItemId(),
                pointsInput,
                filename,
                customerInfo != null ? customerInfo.getCustomerId() : "");
        
        point.contentId = MemberCache.getInstance(context).getContentId();
        request.addPoint(point);
        request.setListener(new ProtocolListener() {

            @Override
            public void onProtocolResult(int taskid, ResponseParser parser,
                    String reason) {
                if (parser.error == 0) {
                    ArrayList<ItemDetail> items = 
                            request.getPointsData().details;
                    if (items != null && items.size() > 0) {
                        for (ItemDetail item : items) {
                            if (item.title.equals("0") || item.title.equals("1")) {
                                // MemberCache is read when the response arrives, so the read flag
                                // goes to whatever contentId is cached at that moment.
                                MemberCache.getInstance(context).recordRead(true, TimeUtils.getCurrentTime());
                            }
                        }
                    }
                    LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("SUBMIT POINT SUCCESS"));
                } else {
                    UserPointSync.addPoint(point);
                    // Debug builds broadcast success even when the request failed, but the point
                    // is still handed to UserPointSync first.
                    if (AppConfig.isDebug()) {
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("SUBMIT POINT SUCCESS"));
                    } else {
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("SUBMIT POINT FAILED"));
                    }
                }
            }});
        request.send(true);
    }
}
