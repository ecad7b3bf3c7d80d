/*
 * Sends shift schedule data for a counter under protocol 145. The account and counter ids come
 * from the constructor. type, workDate and workTime come from setters that must run before
 * buildBody, because buildBody reads all five fields at that moment.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 排班数据
 * 
 * 
 */
public class WorkScheduleRequest extends BaseRequest {
    /**
     * baid
     */
    private String businessAccountId;

    /**
     * counterID
     */
    private String counterId;
    /**
     * 操作类型
     */
    private String type;
    /**
     * 日期
     */
    private String workDate;
    /**
     * 当天的排班数据
     */
    private String workTime;

    /**
     * 构造函数
     * 
     * @param context
     *            Context Class
     * @param businessAccountId
     *            Business Account ID
     * @param counterId
     *            counterID
     */
    public WorkScheduleRequest(Context context, String businessAccountId, String counterId) {
        super(context);
        this.protocolType = 145;
        this.businessAccountId = businessAccountId;
        this.counterId = counterId;

    }

    @Override
    public void onResult(int resultCode, ResponseParser parser, String rawResult) {
    }

    /**
     * Sets the operation type sent under the key type. It is unrelated to getType, which returns
     * the request kind TYPE_PROTOCOL.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }

    @Override
    public String buildBody() {
        JSONObject content = new JSONObject();
        try {
            content.put("baid", this.businessAccountId);
            // The key is counterID with a capital ID, while the other keys are camelCase like
            // workDate; the server sees exactly these spellings.
            content.put("counterID", this.counterId);
            content.put("type", this.type);
            content.put("workDate", this.workDate);
            // A setter that was never called leaves its field null, and that key is then missing
            // from the body.
            content.put("workTime", this.workTime);

        } catch (Exception e) {
            Logger.timeTraceArgs(new String[]{e.getMessage()});
        }

        return content.toString();
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

}
