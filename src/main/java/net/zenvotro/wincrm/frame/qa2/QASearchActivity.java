/*
 * Searches the question-and-answer service for typed text and shows either a matched answer or a
 * not-found panel, with the other returned questions listed beneath. onCreate takes the first
 * query from the launching intent and searches at once, and the search button reruns doSearch with
 * the edited text. A successful ListResult goes to showSearchResult, which splits it into an exact
 * match and related items held in matchedQuestion and searchResult. showSearchAnswer then renders
 * that state. Tapping a related question or the title bar's right button moves on through
 * NaviEngine.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ContentBlock;
import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.protocol.datamodle.ListResult;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.frame.adapter.ItemListAdapter;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ObjectUtils;
import net.zenvotro.wincrm.R;

public class QASearchActivity extends BaseWinstatActivity {
    private ListView listView;
    private SearchResultAdapter adapter;
    /**
     * Trimmed query. An item becomes the answer only when its subtitle equals this text exactly
     * and case-sensitively; every other item is a related question.
     */
    private String searchText;

    /**
     * The item whose subtitle equals searchText, or null; recomputed for every result.
     */
    private ConfigItem matchedQuestion;
    /**
     * Rendered state: read mirrors the result flag, summary and labels describe the answer, and
     * items holds the related questions.
     */
    private ContentBlock searchResult = new ContentBlock();

    /**
     * Resets the panels to the empty no-answer state with blank text, shown before the first
     * result arrives.
     */
    private void showNoAnswer() {
        setVisibilityById(R.id.hasAnswerLayout, View.GONE);
        setVisibilityById(R.id.noAnswerLayout, View.VISIBLE);
        setTextById(R.id.noAnswerText, "");
    }

    private void showSearchResult(ListResult list) {
        // A fresh block for each result, so answer data from an earlier search never carries into
        // this one.
        searchResult = new ContentBlock();
        searchResult.read = list.flag;
        matchedQuestion = null;

        if (!CollectionUtils.isCollectionEmpty(list.items)) {
            searchResult.items.clear();
            // When several items share the searched subtitle, each overwrites the previous one and
            // the last becomes the answer. Example: searching "reset password" over items "reset
            // password" and "change email" makes the first the answer and leaves only "change
            // email" in the related list.
            for (ConfigItem question : list.items) {
                if (TextUtils.equals(searchText, question.subtitle)) {
                    matchedQuestion = question;

                    ContentBlock.Label answer = new ContentBlock.Label();
                    // The answer text comes from the matched item's imageUrl field; name stays
                    // empty, which later blanks the answer time.
                    answer.value = matchedQuestion.imageUrl;
                    answer.name = "";

                    searchResult.summary = question.label;
                    searchResult.labels.clear();
                    searchResult.labels.add(answer);
                } else {
                    searchResult.items.add(question);
                }
            }
        }

        showNoAnswer();
        showSearchAnswer();
    }

    /**
     * Starts from the not-found panel and switches to the answer panel only when a label exists,
     * which happens only when showSearchResult found a match.
     */
    private void showSearchAnswer() {
        setVisibilityById(R.id.hasAnswerLayout, View.GONE);
        setVisibilityById(R.id.noAnswerLayout, View.VISIBLE);
        setTextById(R.id.noAnswerText, getString(R.string.qa_unfound_question));

        // read copies the result flag, which doSearch already requires before calling
        // showSearchResult; if it were false, the not-found panel would stay and the related list
        // would not be updated.
        if (!searchResult.read) {
            return;
        }

        setTextById(R.id.qa_title, null == matchedQuestion ? "" : matchedQuestion.subtitle);
        setTextById(R.id.qa_content, null == matchedQuestion ? "" : matchedQuestion.content);
        setVisibilityById(R.id.qa_content, (null != matchedQuestion && !TextUtils.isEmpty(matchedQuestion.content)
                ? View.VISIBLE : View.GONE));
        setTextById(R.id.qa_create_time, searchResult.summary);
        if (!CollectionUtils.isCollectionEmpty(searchResult.labels)) {
            TextView textView = (TextView) this.findViewById(R.id.qa_answer_text);

            if (!TextUtils.isEmpty(searchResult.labels.get(0).value)) {
                // The two leading spaces make room for the icon: the span covers index 0 to 1,
                // replacing the first space with the drawable while the second stays as a gap
                // before the text.
                SpannableString sb = new SpannableString("  " + searchResult.labels.get(0).value);
                sb.setSpan(new ImageSpan(this, R.drawable.wincrm_ic_qa_sugestion), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(sb);
                setTextById(R.id.qa_answer_time, searchResult.labels.get(0).name);
            } else {
                textView.setText(R.string.qa_no_answer);
                setTextById(R.id.qa_answer_time, "");
            }

            setVisibilityById(R.id.hasAnswerLayout, View.VISIBLE);
            setVisibilityById(R.id.noAnswerLayout, View.GONE);
        }

        // Related questions fill the list below the header even when no exact match was found.
        adapter.setItems(searchResult.items);
    }

    /**
     * Rows reuse convertView when one is given and show only the item's subtitle.
     */
    private class SearchResultAdapter extends ItemListAdapter<ConfigItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.wincrm_item_qa2_relate_list_layout, null);
            }

            ConfigItem item = getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.qa_relate_title);
            textView.setText(item.subtitle);

            return convertView;
        }
    }

    /* layout */
    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.qa_search_answer));
        titleBar.setBackTitle("");
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(QASearchActivity.this);
            }
        });

        // The right button appears only when the resource stored under qa_resourceobj has exactly
        // one right node, the same condition QaHelper.doNaviAction checks before acting.
        TreeItem curItem = (TreeItem) TempData.get("qa_resourceobj");
        if (null != curItem) {
            List<TreeItem> children = curItem.getTitle().getRightNodes();
            if (null != children && 1 == children.size()) {
                TreeItem item = children.get(0);
                titleBar.setRightBtnVisiable(View.VISIBLE);
                titleBar.setRightBtnTitle(item.getTitle().getText());
                titleBar.setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QaHelper.doNaviAction(QASearchActivity.this);
                    }
                });
            }
        }
    }

    /* interaction */
    private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // parent.getAdapter() is used rather than the adapter field because the list has a
            // header: the list wraps the adapter, and positions that count the header are mapped
            // back to the right item. The tapped item reaches FCC110ViewAnswerActivity under the
            // qa.answer.show key.
            TempData.put("qa.answer.show", ObjectUtils.deepCopy((ConfigItem) (parent.getAdapter()).getItem(position)));
            Intent intent = new Intent(QASearchActivity.this, FCC110ViewAnswerActivity.class);
            NaviEngine.doJumpForward(QASearchActivity.this, intent);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText editText = (EditText) QASearchActivity.this.findViewById(R.id.qa_search_text);
            // Stored in the field because doSearch reads searchText rather than taking an
            // argument.
            searchText = editText.getText().toString().trim();

            doSearch();
        }
    };

    /* data */
    private void doSearch() {
        Logger.debugObjects("SearchText: ", searchText);
        // Blank input sends nothing and shows no dialog, so a screen opened without text keeps its
        // empty panel.
        if (TextUtils.isEmpty(searchText) || TextUtils.isEmpty(searchText.trim())) {
            return;
        }

        // The waiting dialog is dismissed (dismissLoading) in every result branch below.
        showWaitingDialog();
        WinStatUtils.addEvent(this, "FC_C200_SEARCH_SUBMIT", searchText.trim());

        // Each request carries the current user's id.
        final QaRequest request = new QaRequest(UserManager.getUserInfo(this).getUserId());
        request.searchQuestion(searchText.trim());
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int requestCode, ResponseParser parser, String message) {
                if (0 != parser.error) {
                    new ForegroundTask() {
                        @Override
                        public void onForeground() {
                            dismissLoading();
                        }
                    }.start();
                }
                switch (parser.error) {
                    case 0: {
                        final ListResult result = request.getResult2();

                        new ForegroundTask() {
                            @Override
                            public void onForeground() {
                                dismissLoading();

                                // A success code with the result flag cleared still shows a
                                // failure toast, with message inserted into the text when it is
                                // present.
                                if (result.flag) {
                                    showSearchResult(result);
                                } else {
                                    if (!TextUtils.isEmpty(message)) {
                                        ToastHelper.showMessage(QASearchActivity.this,
                                                getString(R.string.qa_get_answer_fail_reason, message));
                                    } else {
                                        ToastHelper.showMessage(QASearchActivity.this, R.string.qa_get_answer_fail);
                                    }
                                }
                            }
                        }.start();

                        break;
                    }

                    case -1:
                        ToastHelper.showMessage(QASearchActivity.this, R.string.load_acvt_no_nw);
                        break;

                    default:
                        // Other codes are mapped through ErrorCodes; a code with no mapped text
                        // shows nothing.
                        String errorMessage = ErrorCodes.getErrorMessage(parser.error);
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastHelper.showMessage(QASearchActivity.this, errorMessage);
                            return;
                        }
                        break;
                }
            }
        });
        request.send(true);
    }

    /* overrides */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested right after this and before setContentView, because
        // window features must be requested before content is set.
        super.onCreate(savedInstanceState);
        // 无标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing extra becomes the empty string, so the trim below and doSearch's blank check
        // never see null.
        searchText = getIntent().getStringExtra("text");
        if (null == searchText) {
            searchText = "";
        }
        searchText = searchText.trim();

        setContentView(R.layout.wincrm_acvt_qa2_search_page_new_layout);

        setTextById(R.id.qa_search_text, searchText);
        setClickListener(R.id.qa_search_btn, searchClickListener);

        initTitleBar();

        this.listView = (ListView) findViewById(R.id.qa_list_relates);
        View header = getLayoutInflater().inflate(R.layout.wincrm_wgt_qa2_answer_header_layout, null);
        // Passing false makes the header unselectable, so taps on it are not passed to
        // itemClickListener.
        this.listView.addHeaderView(header, null, false);
        this.adapter = new SearchResultAdapter();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(itemClickListener);

        // 统计
        String title = getString(R.string.qa_search_answer);
        setPageInfoWithExtra("FC_C200_SEARCH", null, null, title);


        // start
        this.showNoAnswer();
        // Searches at once for text passed in by the caller; empty text leaves the panel set by
        // showNoAnswer.
        this.doSearch();
    }
}
