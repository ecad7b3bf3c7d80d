/*
 * Feedback screen with two tabs picked by a RadioGroup: a question form (type, content, mobile)
 * and a paged list of past questions with their replies. A submitted form becomes a ContentSubmit
 * request whose listener reports the outcome through a ForegroundTask. List pages come from
 * MallApi.loadFeedbackInfos. The callback updates questions and posts message 1 to
 * ActivityHandler, whose onLoadFinished stops the list indicators, hands the list to the adapter
 * and advances pageIndex. pageIndex and questions are shared between the pull listeners, the
 * callback and onLoadFinished.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.award.ContentSubmit;
import net.zenvotro.component.protocol.datamodle.FeedbackInfo;
import net.zenvotro.component.protocol.datamodle.ToggleState;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ItemView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

public class MallFeedBackActivity extends ResourceDownloaderBaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    // 留言
    private LinearLayout questionLayout;
    private EditText questionContentEt;
    private ItemView questionStyleView;
    private EditText mobileEt;

    // 回复
    private LinearLayout feedBackLayout;
    private XListView4Chat answerList;
    /**
     * Wraps the list; it must be handed the list again after each load because a refresh replaces
     * the reference.
     */
    private QuestionAdapter adapter;
    /**
     * Replaced on refresh and appended to on load-more; an empty list tells the answer tab and
     * onLoadMore to start from page 1.
     */
    private List<FeedbackInfo> questions;
    private RadioGroup feedBackRadioGroup;

    /**
     * Starts as the first entry of the question array and is changed only through the type dialog.
     */
    private String selectedQuestionType;

    /**
     * One-based index of the next page to request; reset to 1 before a refresh and raised after
     * each finished load.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    private Handler handler;
    private Activity activity;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.wincrm_acvt_mall_feed_back);

        initViews();
        setupListeners();
    }

    @Override
    public void onSuccess() {
    }

    private void initViews() {
        activity = this;
        // Made before any load can start, since every successful load posts to it.
        handler = new ActivityHandler(this);
        UserManager.getInstance(activity);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        feedBackRadioGroup = (RadioGroup) findViewById(R.id.feedBack_rg);
        questionLayout = (LinearLayout) findViewById(R.id.feedBack_layout);
        feedBackLayout = (LinearLayout) findViewById(R.id.answer_layout);
        answerList = (XListView4Chat) findViewById(R.id.answer_list);
        answerList.setPullLoadEnable(true);
        questionStyleView = (ItemView) findViewById(R.id.question_style_view);
        questionContentEt = (EditText) findViewById(R.id.question_content_et);
        mobileEt = (EditText) findViewById(R.id.feed_back_mobile);
        // The listener is set before the first child is checked, so that check runs
        // onCheckedChanged at once and sets up the initial tab.
        feedBackRadioGroup.setOnCheckedChangeListener(this);
        ((RadioButton) feedBackRadioGroup.getChildAt(0)).setChecked(true);

        questions = new ArrayList<FeedbackInfo>();
        adapter = new QuestionAdapter(questions);
        answerList.setAdapter(adapter);

        // The label shows the feedback-style prefix followed by the chosen type.
        selectedQuestionType = getResources().getStringArray(R.array.mall_questions)[0];
        questionStyleView.setLeftStr(getString(R.string.feedback_style) + selectedQuestionType);
    }

    private void setupListeners() {
        answerList.setXListViewListener(new XListView4Chat.XListViewListener() {

            @Override
            public void onLoadMore() {
                // Both branches load more; an empty list first resets to page 1 so nothing is
                // skipped.
                if (questions.size() == 0) {
                    pageIndex = 1;
                    loadAnswers(false);
                } else {
                    loadAnswers(false);
                }
            }

            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadAnswers(true);
            }
        });
    }

    /**
     * Example: at page 1 a refresh fills 20 items and the index becomes 2; a load-more adds 20 and
     * it becomes 3. The check is on the whole list, not on the page just fetched.
     */
    private void onLoadFinished(boolean refreshed) {
        if (refreshed) {
            answerList.stopRefresh();
        } else {
            answerList.stopLoadMore();
        }

        adapter.setItems(questions);
        if (questions != null && questions.size() != 0) {
            pageIndex++;
        }
    }

    /**
     * Without a logged-in user or customer id, no request is sent and the refresh indicator is
     * stopped. The page index and size go out as strings.
     */
    private void loadAnswers(final boolean refresh) {
        CustomerInfo user = UserManager.getInstance(activity).getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getCustomerId())) {
            answerList.stopRefresh();
            return;
        }

        String customerId = user.getCustomerId();
        MallApi.loadFeedbackInfos(activity, customerId, "" + pageIndex, "" + pageSize,
                new ResultCallback<List<FeedbackInfo>>() {

                    @Override
                    public void onError(int errCode, String errMsg, String ext) {
                        answerList.stopRefresh();
                        answerList.stopLoadMore();
                    }

                    @Override
                    public void onSuccess(List<FeedbackInfo> infos, String ext) {
                        // A refresh takes the returned list as the new backing list, while a
                        // load-more appends to the current one.
                        if (refresh) {
                            questions = infos;
                        } else {
                            questions.addAll(infos);
                        }
                        // Message 1 carries the refresh flag boxed as a Boolean, which
                        // ActivityHandler casts back before calling onLoadFinished.
                        handler.sendMessage(handler.obtainMessage(1, refresh));
                    }
                });
    }

    /**
     * Holds the activity weakly so a queued message does not keep it alive; if it has been
     * collected, the message is dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<MallFeedBackActivity> activityRef;

        public ActivityHandler(MallFeedBackActivity activity) {
            this.activityRef = new WeakReference<MallFeedBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MallFeedBackActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            case 1:
                activity.onLoadFinished((Boolean) msg.obj);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.send_question_btn) {
            submitQuestion();
        } else if (id == R.id.question_style_view) {
            showQuestionTypeDialog();
        }

    }

    /**
     * No item is preselected (-1). A pick closes the dialog, reads the array entry at that
     * position and updates the label, while Cancel keeps the previous type.
     */
    private void showQuestionTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(R.array.mall_questions, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                selectedQuestionType = getResources().getStringArray(R.array.mall_questions)[position];
                questionStyleView.setLeftStr(getString(R.string.feedback_style) + selectedQuestionType);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Validates type, then content, then mobile, stopping at the first empty one. Only the mobile
     * is trimmed, so content made only of spaces passes while a mobile made only of spaces does
     * not.
     */
    private void submitQuestion() {
        final String questionType = selectedQuestionType;
        if (TextUtils.isEmpty(questionType)) {
            ToastHelper.showMessage(this, R.string.qa_empty_question_type);
            return;
        }

        final String questionContent = questionContentEt.getText().toString();
        if (TextUtils.isEmpty(questionContent)) {
            ToastHelper.showMessage(this, R.string.qa_empty_question_content);
            return;
        }

        String mobileStr = mobileEt.getText().toString().trim();
        if (TextUtils.isEmpty(mobileStr)) {
            ToastHelper.showMessage(this, R.string.qa_empty_question_mobile);
            return;
        }

        City city = null;
        // A city is attached only on a city channel; otherwise the request carries null.
        if (ChannelChecks.isCityChannel()) {
            city = CityManager.getInstance().getSelectedCity();
        }
        final ContentSubmit submit = new ContentSubmit(questionType, questionContent, mobileStr, city);

        submit.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int state, ResponseParser parser, String rawData) {
                // The result is read from the request once it answers, and the UI is updated
                // inside the foreground task.
                final ToggleState result = submit.getResult();
                new ForegroundTask() {

                    @Override
                    public void onForeground() {
                        dismissLoading();

                        // On success both text fields are cleared but the chosen type is kept.
                        if (result.enabled) {
                            questionContentEt.setText("");
                            mobileEt.setText("");
                            ToastHelper.showMessage(activity, R.string.qa_submit_succ);
                            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                            options.title = null;
                            options.content = getString(R.string.mall_feedback_warn);
                            DialogFactory.createOneButtonDialog(activity, options);
                        } else {
                            ToastHelper.showMessage(activity, R.string.qa_submit_fail);
                        }
                    }
                }.start();
            }
        });

        // The waiting dialog shown here is dismissed in the listener.
        showWaitingDialog();
        submit.send(true);
    }

    /**
     * Uses the view-holder pattern: a new row is inflated with the activity's layoutInflater and
     * gets a holder as its tag, and recycled rows reuse that holder.
     */
    class QuestionAdapter extends BaseListAdapter<FeedbackInfo> {
        private ViewHolder holder;

        public QuestionAdapter(List<FeedbackInfo> list) {
            super(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = MallFeedBackActivity.this.layoutInflater.inflate(R.layout.wincrm_item_mall_feedback_layout,
                        null);
                holder.typeView = (TextView) convertView.findViewById(R.id.ques_style_tv);
                holder.contentView = (TextView) convertView.findViewById(R.id.ques_content_tv);
                holder.timeView = (TextView) convertView.findViewById(R.id.ques_time_tv);
                holder.serviceView = (TextView) convertView.findViewById(R.id.kefu_tv);
                holder.answerView = (TextView) convertView.findViewById(R.id.answer_tv);
                holder.answerTimeView = (TextView) convertView.findViewById(R.id.answer_time_tv);
                convertView.setTag(holder);
            }
            FeedbackInfo info = items.get(position);
            // An empty title sets blank text so that a recycled row does not keep the previous
            // row's type.
            if (!TextUtils.isEmpty(info.getTitle())) {
                holder.typeView.setText(info.getTitle());
            } else {
                holder.typeView.setText("");
            }
            holder.contentView.setText(info.getContent());
            holder.timeView.setText(info.getCreated());
            holder.serviceView.setText(info.getCustomerService());
            holder.answerView.setText(info.getAnswerContent());
            holder.answerTimeView.setText(info.getAnswerDate());

            return convertView;
        }

        class ViewHolder {
            private TextView typeView; // 问题类型
            private TextView contentView; // 问题内容
            private TextView timeView; // 问题时间
            private TextView serviceView; // 客服内容
            private TextView answerView; // 回复内容
            private TextView answerTimeView; // 回复时间
        }
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * Opening the answer tab loads only while the list is empty, so switching tabs again keeps the
     * pages already loaded.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.question_back_rb) {
            questionLayout.setVisibility(View.VISIBLE);
            feedBackLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.answer_back_rb) {
            questionLayout.setVisibility(View.GONE);
            feedBackLayout.setVisibility(View.VISIBLE);
            if (questions.size() == 0) {
                loadAnswers(true);
            }
        }

    }

}
