/*
 * Builds a protocol 361 request through BaseCrmRequest with parameters copied from an
 * M361AttendFeedback object. On a zero result it wraps the reply body in a FeedbackResponse, which
 * getFeedbackResult returns.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.FeedbackResponse;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361AttendFeedback;

import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务反馈结果
 *
 */
public class AttendFeedbackRequest extends BaseCrmRequest {

    public M361AttendFeedback feedbackData = new M361AttendFeedback();
    public FeedbackResponse feedbackResult;

    public AttendFeedbackRequest() {
        super(361, false);
    }

    public FeedbackResponse getFeedbackResult() {
        return feedbackResult;
    }

    @Override
    protected void onResponseData(int result, String body, String msg) {
        // On a non-zero result, or if building the FeedbackResponse throws, feedbackResult keeps
        // its previous value, which is null before any success.
        if (result == 0) {
            try {
                feedbackResult = new FeedbackResponse(body);
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
    }

    @Override
    protected void buildParams(JSONObject params) throws IllegalAccessException, JSONException {
        JsonHelper.fillJson(feedbackData, params);
    }
}
