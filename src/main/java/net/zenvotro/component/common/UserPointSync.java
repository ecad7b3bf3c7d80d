/*
 * Keeps user points as JSON strings in a shared list store and sends them to the server in a
 * single request. addPoint appends, and syncPoints snapshots the stored list, builds a
 * UserPointRequest from it and waits for the response. Sent entries are removed only on a success
 * path, and points added in the meantime survive. ChannelChecks.isServerStatusChannel picks
 * between two success paths. One parses the returned items into ScanRecordDao statuses; the other
 * saves a "0" flag per content id in ScanRecordStore. The callback gets pd.hasDetail as its
 * result.
 */
package net.zenvotro.component.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.DetailHolder;
import net.zenvotro.component.protocol.datamodle.ItemDetail;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.callback2.BooleanCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.storage.StringListStore;
import net.zenvotro.winbase.util.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Keeps user points locally and syncs them to the server.
 *
 */
public class UserPointSync {

    /**
     * Shared by every call; each method selects the "points_task" list before reading or writing
     * it.
     */
    public static final StringListStore pointsStore = new StringListStore(AppContext.getContext(), "points", "points_task");
    
    /**
     * Queues a point as JSON. It stays stored until a sync response that included it removes it.
     */
    public static void addPoint(M429UserPoint point) {
        pointsStore.select("points_task");
        pointsStore.add(point.toJson());
    }
    
    public static void syncPoints(final BooleanCallback callback, final Context context) {
        pointsStore.select("points_task");
        
        // This copy fixes which entries the request sends and which removeSent later deletes;
        // points added while the request is pending are not in it.
        final List<String> pointsJsons = new ArrayList<String>(pointsStore.getAll());
        // Nothing stored means no request: the callback reports true with an empty message.
        if (pointsJsons.isEmpty()) {
            Logger.debugObjects("no points need sync.");
            
            if (callback != null) {
                callback.onComplete(true, "");
            }
            
            return;
        }
        
        final UserPointRequest request = new UserPointRequest();
        for (String pointJson : pointsJsons) {
            M429UserPoint point = new M429UserPoint();
            point.fromJson(pointJson);
            request.addPoint(point);
        }
        
        request.setListener(new ProtocolListener() {
            @Override
            public void onProtocolResult(int id, ResponseParser parser, String msg) {
                DetailHolder pd = request.getPointsData();
                Logger.debugObjects("sync points result ", pd.hasDetail);
                
                if (ChannelChecks.isServerStatusChannel()){
                    // An error code of 0 counts as success here, and hasDetail is forced to true
                    // before parsing.
                    if (parser.error == 0) {
                        try {
                            pd.hasDetail = true;
                            ArrayList<ItemDetail> items = new ArrayList<ItemDetail>();
                            JSONObject jOjb = new JSONObject(parser.content);
                            JSONArray json = jOjb.getJSONArray("items");
                            if (json != null) {
                                int len = json.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    ItemDetail item = new ItemDetail();
                                    // Fields map onto ItemDetail slots: actid to icon, itemid to
                                    // id, status to title, userid to subtitle. A key that is
                                    // absent or JSON null leaves its slot unset.
                                    if(!jo.isNull("actid")){
                                        item.icon = jo.optString("actid");
                                    }
                                    if(!jo.isNull("itemid")){
                                        item.id = jo.optString("itemid");
                                    }
                                    if(!jo.isNull("status")){
                                        item.title = jo.optString("status");
                                    }
                                    if(!jo.isNull("userid")){
                                        item.subtitle = jo.optString("userid");
                                    }
                                    // Repeats are dropped according to ItemDetail.equals.
                                    if (!items.contains(item)) {
                                        items.add(item);
                                    }
                                }
                            }
                            // If parsing throws before this line, the exception is swallowed and
                            // the points stay stored, while hasDetail is already true.
                            removeSent(pointsJsons);
                            if(!CollectionUtils.isCollectionEmpty(items)){
                                ScanRecordDao dao = ScanRecordDao.getInstance(AppContext.getContext());
                                for(ItemDetail it :items){
                                    
                                    String code = it.id;
                                    
                                    String status = it.title;
                                    
                                    // A stored status of "0" is left as it is; any other status is
                                    // replaced with the one the server returned.
                                    if(!"0".equals(dao.getStatusByCode(code))){
                                        dao.updateStatusByCode(code, status);
                                    }
                                }
                            }
                        
                        } catch (Exception e) {
                            // ignored
                        }
                    } else {
                        // The points stay stored for a later sync, and the callback receives
                        // false.
                        pd.hasDetail = false;
                    }
                }else{
                    // On this channel, success is judged by the hasDetail value the request itself
                    // set.
                    if (pd.hasDetail) {
                        removeSent(pointsJsons);
                        for (M429UserPoint point : request.points) {
                            if (!TextUtils.isEmpty(point.contentId)) {
                                // Each sent point with a content id gets flag "0" in the current
                                // user's ScanRecordStore.
                                new ScanRecordStore(context).saveRecord(point.contentId, "0");
                            }
                        }
                    }
                }
                
                if (callback != null) {
                    callback.onComplete(pd.hasDetail, msg);
                }
            }
        });
        
        request.send(true);
    }

    /**
     * Removes one stored copy per sent string, then rewrites the list. Stored [a, b, c] after
     * sending [a, b] becomes [c], and a duplicate a sent once leaves the other copy.
     */
    private static void removeSent(List<String> sent) {
        pointsStore.select("points_task");
        List<String> remaining = new ArrayList<String>(pointsStore.getAll());
        for (String s : sent) {
            remaining.remove(s);
        }
        pointsStore.clear();
        for (String s : remaining) {
            pointsStore.add(s);
        }
    }
}
