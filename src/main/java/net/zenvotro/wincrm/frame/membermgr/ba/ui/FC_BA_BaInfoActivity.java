/*
 * Shows one BA's profile (name, city, level, star rating, avatar) above a paged list of comments,
 * and lets the user post an assessment or a complaint or unbind the BA. If the "user" extra
 * carries an AgentList.Agent it is shown at once; otherwise the "contact_id" extra is kept, a
 * profile request is sent, and the BA list reply (code 136) selects the matching agent before
 * loadBaInfo runs. Every network reply comes back through dataListener and is dispatched by
 * request code. Comments are fetched 20 per page: pageIndex advances on each successful page
 * reply, and onScroll asks for the next page when the list end is visible and totalCount exceeds
 * the rows loaded. dataListener is registered in bindListeners and removed in onDestroy.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.AgentList;
import net.zenvotro.component.protocol.datamodle.BalanceList;
import net.zenvotro.component.protocol.datamodle.Review;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.ResultStatus;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

/**
 * ba信息页面
 */
public class FC_BA_BaInfoActivity extends BaseWinstatActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**申诉评论列表控件*/
	private ListView assessList;

	/**城市textView*/
	private TextView cityText;
	/**等级textView*/
	private TextView levelText;
	/**姓名textView*/
	private TextView nameText;
	/**头像imageView*/
	private ImageView avatarImage;
	/**星级ratingBar*/
	private RatingBar starRating;
	/**投诉按钮*/
	private View complainButton;
	/**评价按钮*/
	private View assessButton;
	/**标题View*/
	private TitleBarView titleBar;
	/**弹出窗*/
	private PopupWindow popupWindow;

	/**弹出窗输入框*/
	private EditText assessEdit;
	/**弹出窗星级评价*/
	private RatingBar popupStar;

	/**页面布局器*/
	private LayoutInflater inflater;

	/**网络请求管理*/
	private ProtocolDataManager requestManager;
	/**图片缓存管理*/
	private ImageLoader imageCache;

	/**当前ba信息*/
	private AgentList.Agent baInfo;
	/**申诉评论列表*/
	private List<Review> comments;
	/**评价适配器*/
	private CommentAdapter commentAdapter;
	/**总数*/
	private int totalCount = 0;
	/**分页显示，页索引*/
	private int pageIndex = 1;
	/**是否正在加载更多评论*/
	private volatile boolean loadingMore = false;
	/**评价类型 0:评价, 1:投诉*/
	private String assessType = "0";
	/**ba id*/
	private String contactId;

	/**
	 * oncreate
	 * @param savedInstanceState bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initManagers, because initManagers sets the title bar text and
		// the list adapter on the views that initViews looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_bainfo_layout);

		// 页面初始化处理
		initViews();
		// 初始化界面内容
		initManagers();
		// 加载ba信息
		loadBaInfo();
		// 绑定监听器
		bindListeners();
		setPageId("FC_BAProfile");
		updateStatAccount();
	}

	/**
	 * 销毁监听器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataListener != null) {
			// Unregistering stops later replies from the shared ProtocolDataManager from reaching
			// this destroyed activity and its views.
			requestManager.removeListener(dataListener);
		}
	}

	/**
	 * 初始化页面信息
	 */
	private void initViews() {
		// 获取页面组件
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		assessList = (ListView) findViewById(R.id.ba_assess_lv);

		cityText = (TextView) findViewById(R.id.ba_city);
		levelText = (TextView) findViewById(R.id.ba_leve);
		nameText = (TextView) findViewById(R.id.ba_name);
		avatarImage = (ImageView) findViewById(R.id.ba_img);
		starRating = (RatingBar) findViewById(R.id.ba_star);

		complainButton = findViewById(R.id.ba_complain_bt);
		assessButton = findViewById(R.id.ba_assess_bt);
	}

	/**
	 * 初始化页面内容
	 */
	private void initManagers() {

		// 初始化管理类
		requestManager = ProtocolDataManager.getInstance();
		imageCache = new ImageLoader(this);
		comments = new ArrayList<Review>();
		// One adapter reads the shared comments list directly, so every change to that list must
		// be followed by notifyDataSetChanged.
		commentAdapter = new FC_BA_BaInfoActivity.CommentAdapter();

		inflater = getLayoutInflater();
		
	// 接收活动传入的信息
		Bundle data = getIntent().getExtras();
		if (data!=null) {
			// The "user" extra is cast to AgentList.Agent; when it is absent, the profile is
			// filled in later by the code 136 reply.
			baInfo = (AgentList.Agent) data.get("user");
			// 没有传入ba信息时，按联系人id请求ba列表
			if (baInfo == null) {
				contactId = data.getString("contact_id");
				// The request is keyed by the logged-in user's id, not by contactId; contactId is
				// used afterwards to pick the matching agent out of the returned list.
				requestManager.requestProfile(UserManager.getInstance(this).getUserInfo().getUserId());
			}
		}
		// 初始化内容设置
		titleBar.setTitle(getString(R.string.mmbr_loreal_ba_bainfo_title));
		titleBar.setRightBtnTitle(getString(R.string.mmbr_loreal_ba_bainfo_title_rightbt_tx));
		titleBar.setRightBtnVisiable(View.VISIBLE);
		// The list starts empty and fills as comment pages arrive under code 138.
		assessList.setAdapter(commentAdapter);
	}

	/**
	 * 加载ba信息
	 */
	private void loadBaInfo() {
		// When baInfo is still null this does nothing; it runs again from the code 136 reply once
		// an agent has been found.
		if (baInfo != null) {
			// 加载图片
			ArrayList<String> uris = new ArrayList<String>();
			uris.add(baInfo.getAvatar());
			// Nothing is passed for the extra arguments; the avatar reaches the screen through
			// imageListener.onStateChanged, which reads it back from the cache.
			imageCache.loadImages(uris, null, null);

			nameText.setText(baInfo.getName() != null ? baInfo.getName() : "---");
			cityText.setText(baInfo.getCity() != null ? baInfo.getCity() : "---");
			// A missing level shows as zero with the suffix, e.g. level "3" gives "3" plus the
			// level text and null gives "0" plus the same text.
			levelText.setText(baInfo.getLevel() != null ? baInfo.getLevel() + getString(R.string.mmbr_loreal_ba_level_txt) : "0"
					+ getString(R.string.mmbr_loreal_ba_level_txt));
			// The star value is a string parsed as a float, e.g. "4.5" shows four and a half
			// stars.
			starRating.setRating(Float.valueOf(baInfo.getStar()));

			// 获取申诉评论
			// 页索引
			requestManager.requestCustomerQuery(baInfo.getBaId(), String.valueOf(pageIndex), String.valueOf(20));
			// The first comment page is requested here with pageIndex 1 and a page size of 20.
			showWaitingDialog();
		}
	}

	/**
	 * onImageLoaded ignores the bitmap it is given; only onStateChanged updates the avatar.
	 */
	private ImageLoader.LoadListener imageListener = new ImageLoader.LoadListener() {
		@Override
		public void onImageLoaded(int loadStatus, String uri, final Bitmap bitmap) {
		}

		@Override
		public void onStateChanged(int state) {
			// setImageBitmap runs inside onForeground of a ForegroundTask rather than directly in
			// the loader callback.
			new ForegroundTask() {

				@Override
				public void onForeground() {
					// The cache lookup uses the same avatar URI that loadBaInfo passed to
					// loadImages.
					avatarImage.setImageBitmap(imageCache.getBitmap(baInfo.getAvatar()));
				}
			}.start();
		}

	};

	/**
	 * 绑定按钮监听
	 */
	private void bindListeners() {
		complainButton.setOnClickListener(this);
		assessButton.setOnClickListener(this);
		assessList.setOnScrollListener(this);

		imageCache.setListener(imageListener);
		requestManager.addListener(dataListener);
		
		// 标题返回监听
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(FC_BA_BaInfoActivity.this);
			}
		});
		// 标题按钮 解除绑定点击事件
		titleBar.setRightBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unbind action asks for confirmation first; the request is sent only from the
				// dialog's confirm Runnable.
				DialogFactory.ConfirmOptions options = new DialogFactory.ConfirmOptions();
				options.message = getString(R.string.mmbr_loreal_unbundling_alert);
				options.onConfirm = new Runnable() {
					@Override
					public void run() {
						WinStatUtils.addEvent(FC_BA_BaInfoActivity.this, "FC_REMOVE_BA", null);
			    		// The unbind request passes the BA id, the current user id, the constant 2
			    		// and "lorealba"; its reply is handled under code 326.
			    		requestManager.requestOrderStatus(baInfo.getBaId(),
								UserManager.getInstance(FC_BA_BaInfoActivity.this).getUserInfo().getUserId(), 2, "lorealba");
					}
				};
				DialogFactory.createMessageDialog(FC_BA_BaInfoActivity.this, options);
			}
		});

	}

	private ProtocolDataManager.DataListener dataListener = new ProtocolDataManager.DataListener() {
		@Override
		public void onDataChanged(int requestCode, Object data) {
			// The loading indicator is dismissed for every request code before dispatching,
			// including codes this screen does not handle.
			dismissLoading();
			switch (requestCode) {
		
			// 解除绑定
			case 326:
					if (data != null) {
						// A ResultStatus code of 0 means success; RESULT_OK tells the calling
						// screen the BA was unbound before this one closes.
						int errCode = ((ResultStatus)data).getCode();
						if (errCode == 0) {
							// 成功
							setResult(RESULT_OK);
							NaviEngine.doJumpBack(FC_BA_BaInfoActivity.this);
							showToast(getString(R.string.sucess));

						} else {
							// 失败
							showToast(ErrorCodes.getErrorMessage(errCode));
						}
					}
					break;
				// ba列表
				case 136:

					// A response error of 0 means success; on any other value nothing is shown and
					// baInfo stays as it was.
					ResponseParser response = (ResponseParser) data;

					if (response.error == 0) {
						AgentList doc = new AgentList(response.content);

						List<AgentList.Agent> bas = doc.getAgents();

						if (bas != null && bas.size() > 0) {
							for (AgentList.Agent item : bas) {
								// The loop does not stop at a match, so if several agents share
								// the contact id (compared ignoring case) the last one wins; with
								// no match baInfo stays null and loadBaInfo does nothing.
								if (item.getContactId().equalsIgnoreCase(contactId)) {
									baInfo = item;
								}

							}

						}

						// loadBaInfo touches views, so it is run in onForeground of a
						// ForegroundTask.
						new ForegroundTask() {

							@Override
							public void onForeground() {
								// ba信息
								loadBaInfo();
							}
						}.start();
					}
					break;
				// 评论列表
				case 138:
					// The flag is cleared whether or not the page succeeded, so a later scroll can
					// try again.
					loadingMore = false;

					ResponseParser assessResponse = (ResponseParser) data;

					if (assessResponse.error == 0) {
						final BalanceList assessDoc = new BalanceList(assessResponse.content);
						// pageIndex moves on only after a successful reply, e.g. after page 1
						// arrives it becomes 2, which the next onScroll request uses.
						pageIndex++;
						// 记录总数跟当前页码
						totalCount = Integer.parseInt(assessDoc.getCount());
						// 评论数据更新
						if (assessDoc.getBalList() != null) {
							new ForegroundTask() {

								@Override
								public void onForeground() {
									// Adding the rows and notifying the adapter happen together
									// inside onForeground, so the list and its adapter change in
									// the same step.
									comments.addAll(assessDoc.getBalList());
									// 刷新评论列表
									commentAdapter.notifyDataSetChanged();
								}
							}.start();
						}
					} else {
						showToast(getString(R.string.mmbr_loreal_ba_bainfo_refresh_fail));
					}

					break;
				// 提交评论
				case 142:
					ResponseParser commentPostResult = (ResponseParser) data;
					if (commentPostResult.error == 0) {
						new ForegroundTask() {

							@Override
							public void onForeground() {
								// The posted comment is inserted locally at the top instead of
								// reloading the list; totalCount is not changed.
								addComment();
								ToastHelper.showMessage(FC_BA_BaInfoActivity.this, getString(R.string.sucess));
								// popupWindow is the popup created by the most recent
								// showAssessPopup call.
								popupWindow.dismiss();
								commentAdapter.notifyDataSetChanged();
							}
						}.start();

					} else {
						showToast(getString(R.string.fail));
					}

					break;
				default:
					break;
			}
		}
	};


	/**
	 * 评论适配器
	 */
	class CommentAdapter extends BaseAdapter {

		/**
		 * @param position 项目index
		 * @return 评论信息
		 */
		public Review getComment(int position) {
			return comments.get(position);
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return getComment(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// views are kept in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_bainfo_layout, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.mmbr_name);
				holder.levelView = (TextView) convertView.findViewById(R.id.mmbr_leve);
				holder.contentView = (TextView) convertView.findViewById(R.id.mmbr_content);
				holder.timeView = (TextView) convertView.findViewById(R.id.mmbr_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Null fields are shown as empty text so a recycled row never keeps values from its
			// previous comment.
			holder.nameView.setText(comments.get(position).getName() == null ? "" : comments.get(position).getName());
			holder.levelView.setText(comments.get(position).getLevel() == null ? "" : comments.get(position).getLevel());
			holder.contentView.setText(comments.get(position).getContent() == null ? "" : comments.get(position).getContent());
			holder.timeView.setText(comments.get(position).getTime() == null ? "" : comments.get(position).getTime());
			return convertView;
		}

		class ViewHolder {
			TextView nameView, levelView, contentView, timeView;
		}
	}

	/**
	 * 显示评论弹出层
	 */
	private void showAssessPopup() {
		// 初始化pop内容
		View view = inflater.inflate(R.layout.wincrm_dlg_lorealba_assess_dialog_layout, null);
		// A new popup is built on every call, and popupStar and assessEdit are replaced with that
		// popup's widgets; focusable lets the EditText take keyboard input.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is needed for PopupWindow to react to outside touches and the back
		// key on older Android versions.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		TextView popupTitle = (TextView) view.findViewById(R.id.pop_assorcom_title);
		// The popup's cancel and confirm buttons both go to this activity's onClick.
		view.findViewById(R.id.pop_assess_cancle).setOnClickListener(this);
		view.findViewById(R.id.pop_assess_confirm).setOnClickListener(this);
		popupStar = (RatingBar) view.findViewById(R.id.pop_assess_star);
		assessEdit = (EditText) view.findViewById(R.id.pop_assess_edt);

		popupStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean isTouch) {
				popupStar.setRating(rating);
			}
		});

		// assessType "0" gives the assessment title and any other value (here "1") gives the
		// complaint title.
		popupTitle.setText(Integer.parseInt(assessType) == 0 ? getString(R.string.mmbr_loreal_ba_bainfo_pop_title_asset)
				: getString(R.string.mmbr_loreal_ba_bainfo_pop_title_complain));
	}

	/**
	 * 增加评论
	 */
	private void addComment() {
		Review comment = new Review();
		// If no user info is stored the author shows as "我"; otherwise the user's nickname is
		// used.
		comment.setName(UserManager.getInstance(this).getUserInfo() == null ? "我" : UserManager.getInstance(this).getUserInfo().getNickName());
		comment.setStar(String.valueOf(popupStar.getRating()));
		comment.setContent(assessEdit.getText().toString());
		comment.setLevel("");
		comment.setTime(TimeUtils.getCurrentTime());
		// Inserting at index 0 puts the newest comment first.
		comments.add(0, comment);
	}

	/**
	 * 点击事件处理
	 * @param view 点击控件
	 */
	@Override
	public void onClick(View view) {
		// 投诉
		if (view.getId() == R.id.ba_complain_bt) {
			WinStatUtils.addEvent(this,"FC_BA_COMPLAIN",null);
			// assessType must be set before showAssessPopup, which reads it for the popup title;
			// it is also sent with the confirm request.
			assessType = "1";
			showAssessPopup();
			// 评价
		} else if (view.getId() == R.id.ba_assess_bt) {
			WinStatUtils.addEvent(this,"FC_BA_COMMENT",null);
			assessType = "0";
			showAssessPopup();
			// 关闭弹出
		} else if (view.getId() == R.id.pop_assess_cancle) {
			// popupWindow is only set by showAssessPopup, so this branch assumes a popup has been
			// shown.
			popupWindow.dismiss();
			// 确认投诉或者评价
		} else if (view.getId() == R.id.pop_assess_confirm) {

			// 提交评价或者投诉
			if (baInfo != null) {
				// 提交访问评价
				requestManager.requestCustomerUpdate(
						baInfo.getBaId(),
						assessType, String.valueOf((int) popupStar.getRating()), assessEdit.getText()
								.toString(), UserManager.getInstance(this).getUserInfo().getUserId());
				// The rating is cut to an int before sending, e.g. 3.5 stars is sent as "3"; the
				// reply is handled under code 142.
				showWaitingDialog();
			}
		}
	}

	/**
	 * @param view 滚动view
	 * @param firstVisibleItem 获取第一个item的索引
	 * @param visibleItemCount 可见item的个数
	 * @param totalItemCount 获取一共item的个数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page only when the last row is visible and the server holds more rows,
		// e.g. totalCount 45 with 20 rows loaded and rows 12–19 visible (12 + 8 = 20) requests
		// page 2; totalCount stays 0 until a page arrives, so no request fires before baInfo is
		// known.
		if (!loadingMore && (firstVisibleItem + visibleItemCount) == totalItemCount && totalCount > totalItemCount) {
			// Setting the flag right away stops the repeated scroll events from sending the same
			// page request twice.
			loadingMore = true;
			// 评论超出部分
			requestManager.requestCustomerQuery(baInfo.getBaId(), String.valueOf(pageIndex), String.valueOf(20));
			showWaitingDialog();
		}
	}

	/**
	 * @param view 滚动view
	 * @param scrollState 滚动状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
