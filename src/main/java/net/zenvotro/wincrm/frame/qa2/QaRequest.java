/*
 * Builds one request to the question-and-answer service and reads its reply. A caller sets the
 * request up by calling one of searchQuestion, viewQuestion, loadHotQuestions or loadMyQuestions,
 * each of which stores the operation code in opCode and puts it in the parameters. onResult then
 * branches on that same code. A detail reply fills answer and is cached by item id in
 * QaStore.AnswerCache. A list reply fills result, and a hot or own list replaces the matching
 * QaStore table. The two getters check the code too, so callers read the object that was actually
 * filled.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.text.TextUtils;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.ContentBlock;
import net.zenvotro.component.protocol.datamodle.ListResult;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

/**
 * <p/>
 * 问答组件协议层Request
 */
public class QaRequest extends BaseProtocolRequest {
    private String userId;
    private String opCode;
    /**
     * Filled by onResult for every operation except viewQuestion; flag stays false unless the
     * reply parsed without an exception.
     */
    private ListResult result = new ListResult();
    // 查询问题详情专用
    private ContentBlock answer = new ContentBlock();
    /**
     * Set by viewQuestion and used as the cache key when the detail reply is saved.
     */
    private String itemId;

    public QaRequest(String userId) {
        super(379, false);
        // Only loadMyQuestions sends userId.
        this.userId = userId;
    }

    @Override
    protected void fillParams(JSONObject params) {
    }

    @Override
    protected void onResult(int errcode, String json, String errMsg) {

        if (isViewQuestion()) {
            // read is reset first, so it ends true only when the reply parsed and was handed to
            // the cache. An error code or a parse failure leaves it false.
            answer.read = false;
            if (errcode == 0) {
                try {
                    JsonHelper.populate(json, answer);
                    //保存问题详情, key : itemId
                    QaStore.AnswerCache.saveAnswer(itemId, json);
                    answer.read = true;
                } catch (Exception e) {
                    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                }
            }
        } else {
            result.flag = false;
            if (errcode == 0) {
                try {
                    JsonHelper.populate(json, result);
                    result.flag = true;
                    // 缓存
                    if (isHotQuestion()) {
                        QaStore.HotCache.clearHot();
                        QaStore.HotCache.saveHot(result.items);
                    } else if (isMyQuestion()) {
                        QaStore.MineCache.clearMine();
                        QaStore.MineCache.saveMine(result.items);
                    }
                } catch (Exception e) {
                    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                }
            }
        }
    }

    public void searchQuestion(String key) {
        opCode = "searchQuestion";
        putParam("opCode", opCode);
        putParam("keyWord", key);
    }

    //查询问题详情
    public void viewQuestion(String itemId) {
        opCode = "viewQuestion";
        this.itemId = itemId;
        putParam("opCode", opCode);
        putParam("itemId", itemId);
    }

    private boolean isViewQuestion() {
        return TextUtils.equals("viewQuestion", opCode);
    }

    /**
     * Throws for a detail request, because in that case onResult never fills result.
     */
    public ListResult getResult2() {
        if (isViewQuestion()) {
            throw new IllegalStateException("Fail : You should call getAnswer() instead of getResult() when query answer.");
        }
        return result;
    }

    //查询问题详情
    public ContentBlock getAnswer2() {
        if (isViewQuestion()) {
            return answer;
        } else {
            throw new IllegalStateException("Fail : You should call getResult() instead of getAnswer() when NOT query answer.");
        }
    }

    //加载热门问题
    public void loadHotQuestions() {
        opCode = "hotQuestion";
        putParam("opCode", opCode);
    }

    //我的问题
    public void loadMyQuestions() {
        opCode = "myQuestion";
        putParam("opCode", opCode);
        putParam("userId", userId);
    }

    private boolean isHotQuestion() {
        return TextUtils.equals("hotQuestion", opCode);
    }

    private boolean isMyQuestion() {
        return TextUtils.equals("myQuestion", opCode);
    }
}
