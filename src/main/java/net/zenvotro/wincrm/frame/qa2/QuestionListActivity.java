/*
 * Shows a pull-to-refresh list of questions: the user's own or the hot ones, as isMineMode in the
 * subclass decides, with a box that filters the list while the user types. A refresh or
 * onContentReady sends a QaRequest through executeRequest, and on success the list is rebuilt
 * through applyFilter from the QaStore cache for the current mode. Before the search or answer
 * screen opens, the entry stored under this resource's tree code plus qa_resourceobj is copied to
 * the plain qa_resourceobj key that QASearchActivity and QaHelper read. onDestroy removes the
 * per-resource entry.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.frame.adapter.ItemListAdapter;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.ObjectUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public abstract class QuestionListActivity extends
		ResourceDownloaderBaseActivity {
	protected QuestionAdapter adapter = new QuestionAdapter();
	/**
	 * Set to this activity; navigation starts from its parent instead when decorViewMode is set.
	 */
	private ResourceDownloaderBaseActivity hostActivity;

	private EditText searchInput;

	// 嵌入Activity
	private boolean embedded = false;

	protected XListView4Chat listView;

	/* logic */
	protected abstract boolean isMineMode();

	/**
	 * Keeps items whose subtitle contains filter, case-sensitively and in their original order.
	 * Example: "pass" keeps "Reset password" but drops "Change email" and "Password rules".
	 */
	private List<ConfigItem> filterQuestions(List<ConfigItem> list,
			String filter) {
		List<ConfigItem> items = new ArrayList<ConfigItem>();

		for (ConfigItem item : list) {
			if (item.subtitle.indexOf(filter) >= 0) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Null and whitespace-only text both show the whole cached list for the current mode.
	 */
	private void applyFilter(String text) {
		text = text == null ? "" : text;
		text = text.trim();

		List<ConfigItem> list = currentQuestions();
		if (!TextUtils.isEmpty(text)) {
			list = filterQuestions(list, text);
		}
		adapter.setItems(list);
	}

	private void executeRequest(final QaRequest request) {
		request.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int requestCode,
					ResponseParser protocolResult, String response) {
				// Code 0 with a set result flag is the only path that updates the refresh time and
				// reloads the list. Every other path just stops the loading indicators, and some
				// also show a toast.
				switch (protocolResult.error) {
				case 0:
					if (request.getResult2().flag) {
						new ForegroundTask() {
							@Override
							public void onForeground() {
								dismissLoading();

								listView.stopRefresh();
								listView.setRefreshTime(TimeUtils
										.formatTime(System.currentTimeMillis()));

								showAllQuestions();
							}
						}.start();
					} else {
						stopLoadingOnUi();
					}

					break;

				case -1:
					stopLoadingOnUi();
					ToastHelper.showMessage(QuestionListActivity.this,
							R.string.load_acvt_no_nw);
					break;

				default:
					stopLoadingOnUi();
					String message = ErrorCodes
							.getErrorMessage(protocolResult.error);
					if (!TextUtils.isEmpty(message)) {
						ToastHelper.showMessage(QuestionListActivity.this,
								message);
						return;
					}
					break;
				}
			}
		});
		request.send(true);
	}

	/**
	 * Dismisses the dialog and ends the pull-to-refresh animation, both inside a ForegroundTask
	 * like the success path.
	 */
	private void stopLoadingOnUi() {
		new ForegroundTask() {
			@Override
			public void onForeground() {
				dismissLoading();
				listView.stopRefresh();
			}
		}.start();
	}

	/**
	 * isMineMode chooses between the user's questions request and the hot questions request; the
	 * waiting dialog is shown first in both cases.
	 */
	private void refreshQuestions() {
		showWaitingDialog();

		if (isMineMode()) {
			loadRemoteQuestions();
		} else {
			loadLocalQuestions();
		}
	}

	private void loadRemoteQuestions() {
		QaRequest request = new QaRequest(UserManager
				.getUserInfo(QuestionListActivity.this).getUserId());
		request.loadMyQuestions();

		executeRequest(request);
	}

	private void loadLocalQuestions() {
		QaRequest request = new QaRequest(UserManager
				.getUserInfo(QuestionListActivity.this).getUserId());
		request.loadHotQuestions();

		executeRequest(request);
	}

	/**
	 * The displayed list always comes from these caches, never straight from the request object.
	 */
	private List<ConfigItem> currentQuestions() {
		return isMineMode() ? QaStore.MineCache.getMine()
				: QaStore.HotCache.getHot();
	}

	// 显示所有问题
	private void showAllQuestions() {
		// Passing null shows every cached question, whatever the search box holds.
		applyFilter(null);
	}

	private void bindSearchViews() {
		TextView searchBtn = (TextView) this.findViewById(R.id.qa_search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});

		searchInput = (EditText) this.findViewById(R.id.qa_search_text);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit, so clearing the box restores the full list.
				applyFilter(s.toString());
			}
		});
	}

	private void openSearch() {
		TextView edit = (TextView) this.findViewById(R.id.qa_search_text);
		String text = edit.getText().toString().trim();

		Activity act = hostActivity;

		if (hostActivity.decorViewMode) {
			act = hostActivity.getParent();
		}

		// Copies this resource's entry to the shared key so the search screen finds it; with no
		// entry, the shared key keeps its earlier value.
		if (currentResource != null
				&& null != TempData.get(currentResource.getTreeCode()
						+ "qa_resourceobj")) {
			TempData.replace("qa_resourceobj",
					TempData.get(currentResource.getTreeCode()
							+ "qa_resourceobj"));
		}

		Intent intent = new Intent(act, QASearchActivity.class);
		// QASearchActivity reads this extra and searches for it at once.
		intent.putExtra("text", text);

		NaviEngine.doJumpForward(act, intent);
	}

	/* listeners */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicks are ignored until the resource is known, because the key below is built from
			// its tree code.
			if (getCurrentResource() == null) {
				return;
			}

			if (null != TempData.get(currentResource
					.getTreeCode() + "qa_resourceobj")) {
				TempData.replace(
						"qa_resourceobj",
						TempData.get(currentResource
								.getTreeCode() + "qa_resourceobj"));
			}

			// The tapped item reaches FCC110ViewAnswerActivity under qa.answer.show.
			TempData.put("qa.answer.show", ObjectUtils
					.deepCopy((ConfigItem) (parent.getAdapter())
							.getItem(position)));

			Activity act = hostActivity;

			if (hostActivity.decorViewMode) {
				act = hostActivity.getParent();
			}

			NaviEngine.doJumpForward(act, new Intent(act,
					FCC110ViewAnswerActivity.class));
		}
	};

	/**
	 * Only refresh is wired, since onCreate disables load-more.
	 */
	private XListView4Chat.ListLoadListener listListener = new XListView4Chat.ListLoadListener() {
		@Override
		public void onLoadMore() {
		}

		@Override
		public void onRefresh() {
			refreshQuestions();
		}
	};

	/* overrides */
	@Override
	public void onSuccess() {

	}

	@Override
	protected void onContentReady() {
		// The key is prefixed with this resource's tree code, so the entry belongs to this
		// resource until a click or a search copies it to the shared key.
		TempData.put(
				currentResource.getTreeCode() + "qa_resourceobj",
				getCurrentResource());
		this.dismissLoading();
		// The first network load happens here, once the resource content is ready, not in
		// onCreate.
		this.refreshQuestions();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When the vote setting is "1", the layout without a search box is used and
        // bindSearchViews is skipped; otherwise the FAQ channel gets its own layout and page id.
        boolean isNeedVote = "1".equals(ConfigProperties.getInstance().getProperty("ENABLE_QA2_VOTE"));
		if (!isNeedVote) {
			if (ChannelChecks.isFaqChannel()) {
				setContentView(R.layout.wincrm_acvt_qa2_question_list_for_lorealba_faq_layout);
				setPageId("FC_BA_FAQDetail");
			} else {
				setContentView(R.layout.wincrm_acvt_qa2_question_list_layout);
			}
		} else {
			setContentView(R.layout.wincrm_acvt_qa2_question_list_without_search_layout);
		}

		hostActivity = this;

		// The launching intent must carry the bundledata bundle; the embed flag read from it is
		// only logged.
		Bundle args = this.getIntent().getBundleExtra("bundledata");
		embedded = args.getBoolean("embed", false);
		Logger.debugObjects("embed ? ", embedded);

		this.listView = (XListView4Chat) this.findViewById(R.id.questionList);

		this.listView.setPullLoadEnable(false);
		this.listView.setPullRefreshEnable(true);
		this.listView.setXListViewListener(listListener);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(itemClickListener);

		if (!isNeedVote) {
			bindSearchViews();
		}
		// Shows whatever the cache already holds before any refresh completes.
		showAllQuestions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentResource != null) {
			// Removes the per-resource entry written in onContentReady.
			TempData.remove(currentResource.getTreeCode() + "qa_resourceobj");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/* internal class */
	protected class QuestionAdapter extends ItemListAdapter<ConfigItem> {
		/**
		 * New rows use the FAQ channel layout when that channel is active; otherwise convertView
		 * is reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (null == convertView) {
				if (ChannelChecks.isFaqChannel()) {
					view = LayoutInflater.from(QuestionListActivity.this)
							.inflate(
									R.layout.wincrm_item_qa2_list_for_lorealba_faq_layout,
									null);
				} else {
					view = LayoutInflater.from(QuestionListActivity.this)
							.inflate(R.layout.wincrm_item_qa2_list_layout, null);
				}
			} else {
				view = convertView;
			}

			ConfigItem item = adapter.getItem(position);

			TextView textView = (TextView) view.findViewById(R.id.qa_title);
			if (ChannelChecks.isFaqChannel()) {
				TextView idView = (TextView) view.findViewById(R.id.qa_id);
				// FAQ rows show the item's title in the id label, or Q-- when the title is empty.
				idView.setText(!TextUtils.isEmpty(item.title) ? item.title
						: "Q--");
			}

			// A non-empty code is added in parentheses: subtitle "Reset password" with code "A12"
			// shows "Reset password (A12)".
			if (item.code != null && item.code.length() > 0)
				textView.setText(item.subtitle + " (" + item.code + ")");
			else
				textView.setText(item.subtitle);

			// Only the user's own questions show a status: isEnabled selects answeredColor with
			// the answered text, and otherwise unansweredColor with the unanswered text.
			if (isMineMode()) {
				TextView statusView = (TextView) view
						.findViewById(R.id.qa_status);
				if (item.isEnabled()) {
					statusView
							.setTextColor(QaHelper.answeredColor);
					statusView.setText(R.string.qa_have_answer);
				} else {
					statusView
							.setTextColor(QaHelper.unansweredColor);
					statusView.setText(R.string.qa_not_answer);
				}

				view.findViewById(R.id.qa_status).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.qa_status).setVisibility(View.GONE);
			}

			// Backgrounds alternate: even positions are white and odd positions use
			// QaHelper.bgColor.
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(QaHelper.bgColor);
			}

			return view;
		}
	}
}
