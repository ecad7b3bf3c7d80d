/*
 * Shows one question with its answer and related questions. onCreate takes the ConfigItem stored
 * in TempData under "qa.answer.show", builds a list whose header holds the question, and fills
 * that header from the item at once (showQuestion) while loadAnswer fetches the answer. On success
 * the response replaces answerData, or the cached answer from QaStore.AnswerCache is used when the
 * response is not marked read, and showAnswer fills the header and the related-items adapter.
 * Tapping a related item stores it under the same TempData key and opens another instance of this
 * activity. The title-bar right button runs a navi action whose callback sends a vote request, and
 * VoteResultHandler reports the result.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviNodeListener;
import net.zenvotro.component.protocol.award.RecordTypeRequest;
import net.zenvotro.component.protocol.datamodle.ContentBlock;
import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ObjectUtils;
import net.zenvotro.winbase.util.StringJoiner;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.adapter.ItemListAdapter;

public class FCC110ViewAnswerActivity extends WinStatBaseActivity {
	
	/**
	 * Replaced by loadAnswer's result; showAnswer reads its read flag, its labels for the answer
	 * text and time, and its items for the related list.
	 */
	private ContentBlock answerData = new ContentBlock();
	/**
	 * The question handed over through TempData. Its title serves as the question id for both the
	 * answer request and the vote request, and loadAnswer overwrites subtitle and content with the
	 * server's text.
	 */
	private ConfigItem qaItem;
	private ListView relatedList;
	private RelatedAnswerAdapter relatedAdapter;
	private VoteResultHandler voteHandler;
	
	/**
	 * Turns a vote result code in msg.what into user feedback: 0 shows the success dialog, and any
	 * other code shows a toast with the ErrorCodes message. For example, error 0 shows the dialog
	 * and error 5 shows a toast. Only non-negative codes arrive here, because protocolCallback
	 * filters them.
	 */
	private static class VoteResultHandler extends Handler {
		
		private Activity activity;
		
		public VoteResultHandler(Activity activity) {
			this.activity = activity;
		}

		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	showWarningDialog(activity, activity.getString(R.string.qa_vote_success));
                	break;
                default:
                	String message = ErrorCodes.getErrorMessage(msg.what);
                	ToastHelper.showMessage(activity.getApplicationContext(), message);
                	break;
            }
        }
		
    };
	
    /**
     * Reuses convertView when the list supplies one, and shows only each related item's subtitle.
     */
    private class RelatedAnswerAdapter extends ItemListAdapter<ConfigItem> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.wincrm_item_qa2_relate_list_layout, null);
			}
			
			ConfigItem item = getItem(position);
			TextView titleView = (TextView) convertView.findViewById(R.id.qa_relate_title);
			titleView.setText(item.subtitle);
			
			return convertView;
		}
    }
    
    private AdapterView.OnItemClickListener relatedClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// After addHeaderView, the ListView wraps the adapter, so position counts the header
			// row and the wrapper's getItem maps it back to the right ConfigItem.
			ConfigItem related = (ConfigItem) parent.getAdapter().getItem(position);
			// The next instance of this activity reads this key in its onCreate, so the key now
			// points at the tapped item instead of the current one.
			TempData.put("qa.answer.show", ObjectUtils.deepCopy(related));
			Intent intent = new Intent(FCC110ViewAnswerActivity.this, FCC110ViewAnswerActivity.class);
			NaviEngine.doJumpForward(FCC110ViewAnswerActivity.this, intent);
		}
    	
    };

	/**
	 * Once the navi action resolves, sends the vote request through recordVote.
	 */
	NaviNodeListener naviListener = new NaviNodeListener() {

		@Override
		public void onNodeResolved(TreeItem tree) {
			recordVote();
		}
	};
	
	/**
	 * Uses the plain qa_title string on the two vaccine channels and QaHelper's resource title
	 * everywhere else. The right button is shown only when QaHelper gives a non-empty navi title:
	 * as a heart icon when ENABLE_QA2_VOTE is "1", otherwise labelled with that title.
	 */
	private void initTitleBar() {
		TitleBarView titleBar = ((TitleBarView) findViewById(R.id.title_bar));
		if (ChannelChecks.isVaccineChannel() || ChannelChecks.isRegionalVaccineChannel()) {
			titleBar.setTitle(getString(R.string.qa_title));
		} else {
			titleBar.setTitle(QaHelper.getResourceTitle(this));
		}
		titleBar.setBackTitle("");
		boolean enableVote = "1".equals(ConfigProperties.getInstance().getProperty("ENABLE_QA2_VOTE"));
		
		String actionTitle = QaHelper.getNaviTitle(this);
		if (!TextUtils.isEmpty(actionTitle)) {
			// The length check always passes inside the isEmpty guard, so enableVote alone picks
			// icon or text.
			if (enableVote && actionTitle.length() > 0) {
				titleBar.setRightBtnVisiable(View.VISIBLE);
				titleBar.getRightButton().setBackgroundResource(R.drawable.wincrm_ic_ams_vote_heart_nor);
			} else {
				titleBar.setRightBtnVisiable(View.VISIBLE);
				titleBar.setRightBtnTitle(actionTitle);
			}
		}
		// The click listener is attached even when the button stays hidden.
		titleBar.setRightBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QaHelper.doNaviActionWithCallback(FCC110ViewAnswerActivity.this, naviListener);
			}
			
		});
		
		titleBar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				NaviEngine.doJumpBack(FCC110ViewAnswerActivity.this);
			}
			
		});
	}
	
	/**
	 * customerId stays null when no user is logged in, and the request is still sent. The response
	 * goes to protocolCallback.
	 */
	private void recordVote() {
		
		String customerId = null;
		UserManager users = new UserManager(getApplicationContext());
		CustomerInfo customer = users.getCurrentUser();
		if (customer != null) {
			customerId = customer.getCustomerId();
		}
		
		RecordTypeRequest request = new RecordTypeRequest(getApplicationContext(),
				qaItem.title, "379", customerId);
		request.setListener(protocolCallback);
		request.send(true);
	}
	
	/**
	 * The dialog cannot be dismissed with back; its only button has a null listener, so tapping OK
	 * just closes it.
	 */
	private static void showWarningDialog(Context context, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(context.getString(R.string.warm_warning));
        ad.setMessage(message);
        ad.setNegativeButton(context.getString(R.string.ok), null);
        ad.setCancelable(false);
        ad.create().show();
    }
	
	private ProtocolListener protocolCallback = new ProtocolListener() {

		@Override
		public void onProtocolResult(int requestId, ResponseParser result,
				String rawJsonResult) {
			// Negative error codes stop here with no feedback. voteHandler was created in onCreate
			// on the main thread, so the dialog or toast runs there whatever thread delivers this
			// callback.
			if (result.error >= 0) {
				voteHandler.sendEmptyMessage(result.error);
			}
		}
	};

	/**
	 * Fills the header from the passed-in item before any answer arrives. A null label or imageUrl
	 * becomes "" first, so both can be shown as text. The imageUrl field fills the answer text
	 * slot, and the answer time is blanked until showAnswer runs.
	 */
	private void showQuestion() {
		if (qaItem.label == null) {
			qaItem.label = "";
		}

		if (qaItem.imageUrl == null) {
			qaItem.imageUrl = "";
		}

		setTextById(R.id.qa_title, qaItem.subtitle);
		setTextById(R.id.qa_content, qaItem.content);
		// On the beauty advisor channel the question id is shown and the content is never hidden;
		// elsewhere the content row is hidden when it is empty.
		if (ChannelChecks.isBeautyAdvisorChannel()) {
			setTextById(R.id.qa_id, qaItem.title);
		} else {
			setVisibilityById(R.id.qa_content, TextUtils.isEmpty(qaItem.content) ? View.GONE : View.VISIBLE);
		}
		boolean enableVote = "1".equals(ConfigProperties.getInstance().getProperty("ENABLE_QA2_VOTE"));
		// With voting enabled, the related-questions label, the separator and the question title
		// are hidden.
		if (enableVote) {
			setVisibilityById(R.id.qa_related_questions_label, View.GONE);
			setVisibilityById(R.id.line_qa_sperate, View.GONE);
			setVisibilityById(R.id.qa_title, View.GONE);
		}

		setTextById(R.id.qa_answer_text, qaItem.imageUrl);
		setTextById(R.id.qa_answer_time, "");
		setTextById(R.id.qa_create_time, qaItem.label);
	}
	
	/**
	 * Does nothing unless answerData.read is set. The first label's value is the answer text and
	 * its name is the answer time.
	 */
	private void showAnswer() {
		if (answerData.read) {
			setTextById(R.id.qa_title, qaItem.subtitle);
			setTextById(R.id.qa_content, qaItem.content);
			if (!ChannelChecks.isBeautyAdvisorChannel()) {
				setVisibilityById(R.id.qa_content, TextUtils.isEmpty(qaItem.content) ? View.GONE : View.VISIBLE);
			}
			setTextById(R.id.qa_create_time, answerData.summary);

			if (!CollectionUtils.isCollectionEmpty(answerData.labels)) {
				String text = "";
				if (answerData.labels.size() > 0) {
					text = answerData.labels.get(0).value;
				}
				if (ChannelChecks.isBeautyAdvisorChannel()) {
					setTextById(R.id.qa_answer_text, text);
				} else {
					// The text becomes two spaces, a newline and the answer; the ImageSpan on
					// index 0 to 1 draws the icon in place of the first space. For example "Yes"
					// becomes "  \nYes", with the icon on the first line and the answer below it.
					String highlight = "\n";
					SpannableString span = new SpannableString("  " + highlight + text);
					ImageSpan powerSpan = new ImageSpan(this, R.drawable.wincrm_ic_qa_sugestion);
					span.setSpan(powerSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE); 
					TextView answerTv = (TextView) findViewById(R.id.qa_answer_text);
					answerTv.setText(span);
				}
				setTextById(R.id.qa_answer_time, answerData.labels.get(0).name);
			} else {
				// With no labels, a no-answer message is shown. The related list is still filled
				// from answerData.items.
				setTextById(R.id.qa_answer_text, getString(R.string.qa_no_answer));
			}
			
			relatedAdapter.setItems(answerData.items);
		}
	}
	
	/**
	 * Requests the answer for qaItem.title as the current user. Result code 0 goes on to the
	 * answer handling, -1 shows a no-network toast, and any other code shows its ErrorCodes
	 * message only when that message is non-empty.
	 */
	private void loadAnswer() {
		final QaRequest request = new QaRequest(UserManager.getUserInfo(this).getUserId());
		request.viewQuestion(qaItem.title);
		request.setListener(new ProtocolListener() {

			@Override
			public void onProtocolResult(int requestId, ResponseParser result,
					final String rawJsonResult) {
				switch (result.error) {
				case 0:
					final ContentBlock answers = request.getAnswer2();
					// The work that touches views and fields is done in
					// ForegroundTask.onForeground.
					new ForegroundTask() {

						@Override
						public void onForeground() {
							if (answers.read) {
								answerData = answers;
								
								// always show original title and content
								qaItem.subtitle = answerData.title;
								qaItem.content = answerData.content;
								
								showAnswer();
							} else {
								// When the response is not marked read, the cached answer for this
								// question id is tried. If that is not read either, a failure
								// toast shows, with the raw JSON appended when present.
								answerData = QaStore.AnswerCache.getAnswer(qaItem.title);
								if (answerData.read) {
									showAnswer();
								} else {
									StringJoiner stringJoiner = new StringJoiner(128);
									stringJoiner.append(getString(R.string.qa_get_answer_fail));
									if (!TextUtils.isEmpty(rawJsonResult)) {
										stringJoiner.append(rawJsonResult);
									}

									ToastHelper.showMessage(FCC110ViewAnswerActivity.this, stringJoiner.toString());
								}
							}
						}
						
					}.start();
					break;
				case -1:
					ToastHelper.showMessage(FCC110ViewAnswerActivity.this, R.string.load_acvt_no_nw);
					break;
				default:
					String errorMessage = ErrorCodes.getErrorMessage(result.error);
					if (!TextUtils.isEmpty(errorMessage)) {
						ToastHelper.showMessage(FCC110ViewAnswerActivity.this, errorMessage);
					}
					break;
				}
			}
		});
		request.send(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// voteHandler is created before any vote can be sent, so protocolCallback always finds it
		// set.
		voteHandler = new VoteResultHandler(this);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		qaItem = (ConfigItem) TempData.get("qa.answer.show");

		// Both requests use the title as the question id, so the screen cannot work without it.
		if (qaItem == null || TextUtils.isEmpty(qaItem.title)) {
			throw new IllegalArgumentException("item id can not be empty.");
		}

		setPageInfoWithExtra("FC_C110", null, null, qaItem.subtitle);
		setContentView(R.layout.wincrm_acvt_qa2_answer_layout);
		relatedList = (ListView) findViewById(R.id.qa_list_relates);
		
		View headerView = null;
		if (ChannelChecks.isBeautyAdvisorChannel()) {
			headerView = getLayoutInflater().inflate(R.layout.wincrm_wgt_qa2_answer_header_for_lorealba_faq_layout, null);
		} else {
			headerView = getLayoutInflater().inflate(R.layout.wincrm_wgt_qa2_answer_header_layout, null);
		}
		
		// The header is added before setAdapter so the adapter gets wrapped; false makes the
		// header row not selectable, so item clicks never hand it to relatedClickListener.
		relatedList.addHeaderView(headerView, null, false);
		relatedAdapter = new RelatedAnswerAdapter();
		relatedList.setAdapter(relatedAdapter);
		relatedList.setOnItemClickListener(relatedClickListener);
		
		// The title bar and the question are shown first from local data; loadAnswer's callback
		// later fills in the answer and related items.
		initTitleBar();
		showQuestion();
		loadAnswer();
	}
}
