/*
 * Shows one content item's comments in a paged list and posts new comments. onCreate sets up the
 * title bar and views, then requests page 1. commentListener parses each page into the shared
 * comments list and stores the votes through DownloadDatabase. CommentHandler then does the
 * follow-up view work by message code: 0 builds the adapter, 1 sets the count, 2 reloads from page
 * 1, 3 sets the date header and 4 fetches the next page. Scrolling to the footer while idle posts
 * code 4 after a delay, a successful post sends code 2, and onDestroy detaches requests and
 * pending messages.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zenvotro.component.protocol.award.ContentVoteRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;
import net.zenvotro.toast.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments_Activity extends WinStatBaseActivity implements AbsListView.OnScrollListener{
	
	private static final String TAG = Comments_Activity.class.getSimpleName();
	
	protected ProgressDialog progressDialog;
	
	/**
	 * The comment parsed most recently; message 3 reads its created time.
	 */
	private VideoInfo comment;
	private Context context;
	
	/**分页请求时候的的页面*/
	private String defaultPage;
	private String moduleId;
	
	private TextView timeView;
	private TextView titleView;
	private TextView countView;
	private EditText commentInput;

	private Button submitButton;
	private ListView listView;
	private View footerView;
	
	/**到底了时候的显示按钮*/
	private Button loadMoreButton;
	private ProgressBar loadProgress;
	
	private CommentHandler handler;
	
	private DownloadDatabase downloadManager;
	
	private String contentId;
	private String shareContent;
	private String totalRecordText;
	/**评论显示的总数*/
	private int totalCount;
	
	/**
	 * Rows shown by the adapter; the adapter holds this same list, so rows appended from later
	 * pages appear after notifyDataSetChanged.
	 */
	private ArrayList<VideoInfo> comments;
	/**
	 * Votes parsed from each response accumulate here across pages.
	 */
	private ArrayList<ErrorInfo> votes;
	
	/**评论显示*/
	private CommentAdapter adapter;
	private ErrorInfo vote;
	
	/**评论缓存使用的时间戳*/
	private long lastTimestamp=0;
	
	private VoteListRequest commentLoader;
	
	/**评论发送*/
	private ContentVoteRequest commentSender;
	
	/**
	 *显示保存位置防止重复刷新
	 *
	 */
	private int restorePosition = 0;
	
	/**到底了时候显示的条目*/
	private int lastVisibleItem;
	
	/**
	 * Reaching this many characters shows a toast; the input itself is not cut.
	 */
	private int maxCommentLength = 250;
	
	
	/**发送评论*/
	public void submitComment(String msg)
	{
		
		// Posts the text with the cached account's token and an empty image array; the result
		// arrives in submitListener.
		JSONArray image = new JSONArray();
		commentSender = new ContentVoteRequest(context, contentId, msg, UserManager.getInstance(context).getCachedAccount().getUserToken(), image);
        commentSender.setListener(this.submitListener);
        commentSender.send(true);
	}
	
	
	/**分页加载*/
	private void loadComments(String index){
		
		// Each page request opens a new progress dialog, which setupAdapter or message 4
		// dismisses.
		showProgressDialog();
		commentLoader = new VoteListRequest(context,contentId,index);
		commentLoader.setListener(this.commentListener);
		commentLoader.send(true);
		
	}
	
	
	/**
	 * Handles each page response; error -1 is treated as no network.
	 */
	private BaseRequest.ProtocolListener commentListener = new BaseRequest.ProtocolListener()
	{

        @Override
        public void onProtocolResult(int protocolId, ResponseParser response, String dbgTag)
        {
            switch (response.error)
            {
                // 没有网络
                case -1:
                    // The string is looked up by name, and the toast is skipped when no resource
                    // id is found (0).
                    int resIdNoNw = ResourceIds.getStringId("load_acvt_no_nw");
                    if (resIdNoNw != 0) 
                    {
                    	ToastHelper.showMessage(context, resIdNoNw);
                    }
                    break;

                // 正常
                case 0:
                	// Appends this page's rows to comments and posts message 1 plus one message 3
                	// per row.
                	parseComments(response.content);
                	// Votes come from the request object, not from the votes field that
                	// parseComments fills; this local name hides that field.
                	List<ErrorInfo> votes = commentLoader.getVotes();
                	
                	/**
                	 * 评论数据缓存
                	 */
                	int total = commentLoader.getTotalRecord();
                	
                	
                	// Stored under contentId together with lastTimestamp and the total record
                	// count.
                	downloadManager.saveVotes(contentId, lastTimestamp, votes, total);
                	
                	// After a load-more, restorePosition holds the row that was last visible;
                	// since getItem returns its position, selecting getItem(restorePosition-1)
                	// lands one row above it, so 19 gives row 18.
                	if(restorePosition!=0){
                		
                		adapter.notifyDataSetChanged();
                		listView.setSelection((Integer)adapter.getItem(restorePosition-1));
                		
                	}
                	
                	// Message 0 rebuilds the adapter from the comments list. After a load-more the
                	// existing adapter is kept so the restored position stays.
                	if(restorePosition==0){
                		handler.sendEmptyMessage(0);
                	}
                	break;

                // 其他
                default:
                    // Any other code shows its mapped message, if there is one.
                    String msg = ErrorCodes.getErrorMessage(response.error);
                    if (!TextUtils.isEmpty(msg))
                    	ToastHelper.showMessage(context, msg);
                    break;
            }
        }
    };
	
    /**
     * Result of a comment post; only success triggers a reload.
     */
    private BaseRequest.ProtocolListener submitListener = new BaseRequest.ProtocolListener()
	{

        @Override
        public void onProtocolResult(int protocolId, ResponseParser response, String dbgTag)
        {
            switch (response.error)
            {
                // 没有网络
                case -1:
                	ToastHelper.showMessage(context, R.string.load_acvt_no_nw);
                    break;

                // 正常
                case 0:
                    // Message 2 reloads page 1 now that the comment is stored.
                    handler.sendEmptyMessage(2);
                    break;

                // 其他
                default:
                    String msg = ErrorCodes.getErrorMessage(response.error);
                    if (!TextUtils.isEmpty(msg))
                    	ToastHelper.showMessage(context, msg);
                    break;
            }
        }
    };
	
    /**
     * Back finishes the activity; the right button opens the share list with shareContent, the
     * same text shown as the title.
     */
    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.comments_title));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnEnabled(true);
        titleBar.setRightBtnTitle(getString(R.string.share_title));
        titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,ShareListActivity.class);
                intent.putExtra("sharetype", "content");
                intent.putExtra("contenttype", "article");
                intent.putExtra("sharecontent", shareContent);
                startActivity(intent);
            }
        });
    }
	
	/**
	 * Reads the content id and share text from the intent, creates the shared lists and the
	 * handler, and wires the list, footer, input and send button; it must run before loadComments.
	 */
	public void initViews(){
		
		downloadManager = DownloadDatabase.getInstance(context);
		moduleId = "FC_2200";
		defaultPage = "1";
		
		Intent intent = getIntent();
		contentId = intent.getStringExtra("mContentId");
		shareContent = intent.getStringExtra("sharecontent");
		
		comments = new ArrayList<VideoInfo>();
		votes = new ArrayList<ErrorInfo>();
		
		handler = new CommentHandler(this);
		
		titleView = (TextView) findViewById(R.id.tit);
		
		// Marquee scrolling needs a single line and focus, which the next two lines supply.
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setSingleLine(true);				
		titleView.requestFocus();
		titleView.setText(shareContent);
		
		timeView = (TextView) findViewById(R.id.tit_time);
		countView = (TextView) findViewById(R.id.massage_comment_num);
		listView = (ListView)findViewById(R.id.list);
		
		footerView = getLayoutInflater().inflate(R.layout.wincrm_acvt_cont_comments_moredata_layout, null);
		// The footer is added before setupAdapter sets the adapter, and it sits at the position
		// just past the last comment.
		listView.addFooterView(footerView);
		
		loadMoreButton = (Button) footerView.findViewById(R.id.bt_load);
		loadProgress = (ProgressBar) footerView.findViewById(R.id.pg);
		// The spinner stays hidden until the user scrolls to the footer.
		loadProgress.setVisibility(ProgressBar.INVISIBLE);
		
		listView.setOnScrollListener(this);
		commentInput = (EditText) findViewById(R.id.editText1);
		commentInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// getItem(0) returns 0, so touching the input scrolls to the top once the adapter
				// exists. Returning false lets the EditText still handle the touch.
				if (adapter != null) {
					listView.setSelection((Integer) (adapter.getItem(0)));
				}
				
				return false;
			}
		});
		
		commentInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Fires on every change once the text has 250 or more characters, so each further
				// keystroke shows the toast again.
				if(s.length()>=maxCommentLength){
					
					ToastHelper.showMessage(context, getString(R.string.article_coments_maxlength));
				}
				
				
			}
		});
		
		submitButton = (Button) findViewById(R.id.massage_comment_fabu);
		submitButton.setOnClickListener(sendClickListener);
		
	}
	
	/**
	 * Ignores clicks from any view other than the send button.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			
			if(id==R.id.massage_comment_fabu){
				
				String comment = commentInput.getText().toString();
				
				// Only an empty string is rejected; whitespace-only text is posted.
				if(TextUtils.isEmpty(comment)){
					
					ToastHelper.showMessage(context, getString(R.string.modify_pwd_check_empty));
					
				} else{
					
					
					submitComment(comment);
					
					// The input is cleared right after sending, before the result is known.
					commentInput.setText("");
				
					// Page 1 is reloaded by message 2 once the submit result arrives.
				}
			}
			
		}
	};
	
	/**
	 * Replaces any previous adapter with one over the shared comments list and dismisses the page
	 * dialog.
	 */
	public void setupAdapter() {
		
		adapter = new CommentAdapter(context	,comments);
		listView.setAdapter(adapter);
		
		hideProgressDialog();
		
	}
	
	/**
	 * Holds the activity weakly; messages for a collected activity are dropped.
	 */
	private static class CommentHandler extends Handler {

		private WeakReference<Comments_Activity> activityRef;

		public CommentHandler(
				Comments_Activity activity) {

			activityRef = new WeakReference<Comments_Activity>(activity);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {

			Comments_Activity activity = activityRef.get();
			
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			
			case 0:
			
				activity.setupAdapter();
				break;
				
			case 1:
				
				// The count label is the raw totalRecord text followed by a suffix.
				activity.countView.setText(activity.totalRecordText+activity.getString(R.string.article_coments_num));
				
				// Throws NumberFormatException if totalRecord is not an integer.
				activity.totalCount = Integer.parseInt(activity.totalRecordText);
				
				break;
				
			case 2:
				
				// Clears the rows and resets paging, so the page 1 response takes the
				// restorePosition == 0 branch and rebuilds the adapter.
				activity.comments.clear();
				activity.defaultPage = "1";
				activity.restorePosition = 0;
                activity.commentLoader= new VoteListRequest(activity.context,activity.contentId,"1");
				activity.commentLoader.setListener(activity.commentListener);
				if (activity.adapter != null) {
					// Shows the emptied list until the new page arrives.
					activity.adapter.notifyDataSetChanged();
				}
				// No progress dialog is opened for this reload.
				activity.commentLoader.send(true);
				
				break;
				
			case 3:
				
				try {
					
					// Uses the created value of whichever comment was parsed last when this
					// message runs; parse reads only the leading yyyy-MM-dd, so any trailing time
					// part is dropped.
					String date = activity.comment.getUrl();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					Date date0 = format.parse(date);
					date = format.format(date0);
					
					activity.timeView.setText(date);
					
				} catch (ParseException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				
				break;
				
			case 4:
				
				// Remembers the last visible row so the next page's response can select near it
				// again.
				activity.restorePosition = activity.lastVisibleItem;
				
				// The next page number is one more than the last requested page.
				activity.defaultPage = String.valueOf(Integer.parseInt(activity.defaultPage) + 1);
				activity.loadComments(activity.defaultPage);
				
				// Restores the footer's button and hides its spinner now that the next page is
				// requested.
				activity.loadMoreButton.setVisibility(View.VISIBLE);
				activity.loadProgress.setVisibility(ProgressBar.INVISIBLE);
				
				activity.adapter.notifyDataSetChanged();
				
				// This dismisses the dialog that loadComments has just opened.
				activity.hideProgressDialog();
				
				break;
				

			}

		}

	}
	/**
	 * Appends rows and votes from one page of JSON; each top-level key is optional.
	 */
	public void parseComments(String data){
		
		try {
			
			JSONObject obj = new JSONObject(data);
			
			if(obj.has("totalRecord")){
				
				// Kept as text so message 1 can display and parse it.
				totalRecordText = obj.getString("totalRecord");
				handler.sendEmptyMessage(1);
			}
			
			if(obj.has("contents")){
				
				JSONArray array = obj.getJSONArray("contents");
				
				for(int i=0;i<array.length();i++){
					
					JSONObject object = array.getJSONObject(i);
					
					// VideoInfo is reused as a row holder: the cover URL carries the customer
					// name, the title the text, the URL the created time and the duration the
					// avatar.
					comment = new VideoInfo();
					
					comment.setCoverUrl(object.getString("customerName"));
					comment.setTitle(object.getString("content"));
					comment.setUrl(object.getString("created"));
					
					// One message 3 is sent per row, and each reads the comment field when it is
					// handled, not this row's value.
					handler.sendEmptyMessage(3);
					
					String avatar = object.getString("avatar");
					comment.setDuration(avatar);
					
					comments.add(comment);
					
				}
				
				
			}
			
			if (obj.has("vote")) {
				
				JSONArray array = obj.getJSONArray("vote");
				
				for(int i=0; i<array.length();i++){
					
					JSONObject object = array.getJSONObject(i);
					
					String type = object.getString("type");
					String name = object.getString("name");
					String num = object.getString("num");
					
					// num must be an integer string; otherwise NumberFormatException escapes,
					// since only JSONException is caught below.
					int vote = Integer.parseInt(num);
					
					this.vote = new ErrorInfo(type, name, vote);
					 
					votes.add(this.vote);
					
				}
				
			}
			
		} catch (JSONException e) {
			// A JSONException stops parsing, and rows and votes added before it stay in the lists.
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		
	}
	
	/**
	 * Indeterminate and cancelable by back; each call opens a new dialog and replaces the
	 * reference.
	 */
	protected void showProgressDialog()
    {
        this.progressDialog = ProgressDialog
                .show(this, 
                      null, 
                      getResources().getString(
                              R.string.start_activity_waiting), 
                      true, true);
    }
	
	protected void hideProgressDialog()
    {
        // Does nothing when no dialog was shown or it is already gone.
        if (this.progressDialog != null && this.progressDialog.isShowing())
        {
            this.progressDialog.dismiss();
        }
    }
	
	/**
	 * Rows show the relative time and the text; avatarView is looked up but not filled here.
	 */
	public static class CommentAdapter extends BaseAdapter{
		
		private Context context;
		
		private ArrayList<VideoInfo> comments;
		
		private CommentViewHolder holder;
		
		private LayoutInflater inflater;
		
		private VideoInfo comment;
		
		
		public CommentAdapter(Context context, ArrayList<VideoInfo> comments) {
			
			this.context = context;
			this.comments = comments;
			
			this.inflater = LayoutInflater.from(context);
			
		}
		
		/**
		 * Returns the input unchanged when it is more than a day old, else whole hours, minutes or
		 * seconds ago with a localized suffix; 5,400,000 ms ago gives 1 plus the hours text, and
		 * 45,000 ms gives 45 plus the seconds text. A future time gives a negative seconds count.
		 */
		@SuppressLint("SimpleDateFormat") 
		public String formatTime(String time) throws ParseException{
	    	
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			
			// Units are in milliseconds; the day value 86,400,000 still fits in an int before
			// widening to long.
			long day = 1000*60*60*24;
			long hour = 1000*60*60;
			long minute = 1000*60;
			long second = 1000;
			
			Calendar calendar = Calendar.getInstance();
			Date current = calendar.getTime();
			
			long dtime = current.getTime() - date.getTime();
			
			String timeResult = time;
			
			if(dtime>day){
				return timeResult;
			}
			
			else if(dtime>hour){
				
				timeResult = (int)Math.floor(dtime/(float)hour)+context.getString(R.string.hours);
				return timeResult;
				
			}else if(dtime>minute){
				
				timeResult = (int)Math.floor(dtime/minute)+context.getString(R.string.minutes);
				return timeResult;
				
			}else{
				
				timeResult = (int)Math.floor(dtime/second)+context.getString(R.string.seconds);
				return timeResult;
				
			}
			
		}
		
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
		    // comment and holder are adapter fields that are overwritten on each call.
		    comment = comments.get(position);
			
			// New rows inflate the layout and cache their views in a tag; recycled rows reuse that
			// holder.
			if(convertView==null){
				
				convertView = inflater.inflate(R.layout.wincrm_item_cont_comments_layout, null);
				
				holder = new CommentViewHolder();
				
				holder.timeView = (TextView) convertView.findViewById(R.id.massage_comment_time);
				holder.contentView = (TextView) convertView.findViewById(R.id.massage_comment_content);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.imageView1);
				
				convertView.setTag(holder);
				
			}else{
				
				holder = (CommentViewHolder) convertView.getTag();
				
				
			}
				
			try {
				
			    // An unparseable time is logged and leaves a recycled row's old time text in
			    // place.
			    String time = formatTime(comment.getUrl());
				
				holder.timeView.setText(time);
				
			} catch (ParseException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
				
			holder.contentView.setText(comment.getTitle());
			return convertView;
			
		}
		
	}
	
	static class CommentViewHolder{
		
		TextView contentView;
		TextView timeView;
		ImageView avatarView;
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cont_comment_info_layout);
        
        
        // context must be set before initTitleBar and initViews, which use it.
        context = this;
        
        initTitleBar();
        initViews();
        
        // defaultPage is "1" here, as set in initViews.
        loadComments(defaultPage);
        
        
	}
	
	@Override
	protected void onDestroy() {
		// Detaches request listeners and drops queued messages, so no callback touches the views
		// after destruction.
		super.onDestroy();
        if (this.commentLoader != null) {
            this.commentLoader.clearListener();
        }
        if (this.commentSender != null) {
            this.commentSender.clearListener();
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Index of the last visible row, counting the footer; a first row of 10 with 8 visible
		// gives 17.
		lastVisibleItem = firstVisibleItem+visibleItemCount-1;
		
		// When everything fits on screen there is nothing to page, so the footer is removed.
		if(totalItemCount<visibleItemCount+1){
			
			listView.removeFooterView(footerView);
			
		}
		
		
		// All totalCount rows plus the footer are loaded; removing the footer lowers the count to
		// totalCount, so the toast is not repeated on later scrolls.
		if(totalItemCount==totalCount+1){
			
			listView.removeFooterView(footerView);
			ToastHelper.showMessage(this, R.string.no_more_data);
		}
		
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			
			// Rows are indexed 0 to count-1, so the footer sits at index getCount(), and this
			// matches only when the footer is the last visible item; the adapter must already be
			// set.
			if(lastVisibleItem==adapter.getCount()){
				
				loadProgress.setVisibility(ProgressBar.VISIBLE);
				loadMoreButton.setVisibility(View.GONE);
				
				// The next page is fetched by message 4 after 3000 ms while the spinner shows.
				handler.sendEmptyMessageDelayed(4, 3000);
				
			}
			
			
		}
		
	}
	
}
