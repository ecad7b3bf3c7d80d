/*
 * Reports user point entries and receives point details back. Entries are queued with addPoint or
 * setPoint, and fillParams sends them as an items array. On a zero return, onResult fills
 * pointsData from the body and adds the queued count to a stored sync counter.
 */
package net.zenvotro.component.protocol.award;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.DetailHolder;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.storage.PrefStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPointRequest extends BaseProtocolRequest {

    public ArrayList<M429UserPoint> points = new ArrayList<M429UserPoint>();
    public DetailHolder pointsData = new DetailHolder();

    public UserPointRequest() {
        super(429, false);
    }

    @Override
    protected void onResult(int protocolReturn, String body, String errInfo) {
        // hasDetail is reset on every result so that a failed call does not leave an earlier
        // success visible; a parse failure after a zero return still leaves it true.
        pointsData.hasDetail = false;
        if (protocolReturn == 0) {
            pointsData.hasDetail = true;
            try {
                JsonHelper.populate(body, pointsData);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            addSyncCount(this.points.size());
        }
    }

    // Adds delta to the stored sync count and records the sync time.
    private static void addSyncCount(int delta) {
        // This is a read, add and write back: with SYNC_COUNT at 5 and three queued points, the
        // stored value becomes 8, and both values are put before the single commit call.
        PrefStore sp = new PrefStore(AppContext.getContext(), "proto429", "count_table");
        int tmpcount = sp.getInt("SYNC_COUNT", 0);
        tmpcount += delta;
        sp.putInt("SYNC_COUNT", tmpcount);
        sp.putLong("SYNC_TIME", System.currentTimeMillis());
        sp.commit();
    }

    public void addPoint(M429UserPoint point){
        points.add(point);
    }

    @Override
    protected void fillParams(JSONObject params) throws IllegalAccessException, JSONException {
        params.put("items", JsonHelper.toJsonArray(points));
    }

    public void setPoint(M429UserPoint point) {
        this.points.clear();
        this.points.add(point);
    }

    public DetailHolder getPointsData() {
        return pointsData;
    }
}
