/*
 * Shows a bottom toolbar with comment, vote and share buttons for either an ArticleDetail (target
 * type "0") or a Post (target type "1"). A bind call stores the item, its id and its type, and
 * fills in the counts; the click handlers and the protocol results read these fields afterwards.
 * Sharing first opens the share SDK, and only a reported success sends a ShareRequest. Voting
 * sends a VoteRequest. Both requests answer in onProtocolResult, which posts toasts and vote-label
 * updates to the main thread. The host registers and unregisters a receiver that raises the
 * comment count when a comment broadcast arrives.
 */
package net.zenvotro.wincrm.frame.article.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ShareRequest;
import net.zenvotro.component.protocol.award.VoteRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.Post;
import net.zenvotro.component.protocol.datamodle.ShareableItem;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.ui.ShowInfosListActivity;

public class ToolbarView extends GoddessBaseView implements View.OnClickListener, ShareCallback, BaseRequest.ProtocolListener {

	private Context context;
	
	private View rootView;

	//the buttons in the toolbar bottom.
	//there are :Comment, Share, Vote
	private View commentView;
	private View shareView;
	private View collectionView;

	private TextView voteText;
	private ImageView voteIcon;
	private TextView commentText;

	/**
	 * Non-null only between registerCommentReceiver and unregisterCommentReceiver.
	 */
	private CommentReceiver commentReceiver;

	/**
	 * A bind call sets this field or newsItem; targetType decides which of the two the share and
	 * vote code reads.
	 */
	private ArticleDetail article;
	private Post newsItem;
	private String articleId;
	private String targetType;
	/**
	 * Voted state that came with the bound item; together with voteSucceeded it blocks a second
	 * vote.
	 */
	private boolean voted = false;

	private ShareRequest shareRequest;
	private VoteRequest voteRequest;

	/**
	 * Set from the vote response, so a vote made on this screen also blocks further votes even
	 * though voted stays false.
	 */
	private boolean voteSucceeded = false;
	/**
	 * Parsed from the bound item and raised by one for each comment broadcast received.
	 */
	private int commentCount;

	public ToolbarView(Context context) {
		super(context);
		initViews(context);
	}

	public ToolbarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolbarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.context = context;
		
		// Inflated with attachToRoot false and then added, so the root keeps the layout parameters
		// from its XML.
		rootView = LayoutInflater.from(this.context).inflate(R.layout.wincrm_wgt_article_toolbar_layout, this, false);
		addView(rootView);
		
		commentText = (TextView) rootView.findViewById(R.id.article_comment_desc);
		voteText = (TextView) rootView.findViewById(R.id.article_collection_desc);
		voteIcon = (ImageView) rootView.findViewById(R.id.article_vote_icon);
		
		commentView = rootView.findViewById(R.id.article_comment);
		// On the lite channel the comment button is hidden, so only vote and share can be used.
		if(ChannelChecks.isLiteChannel()) {
			commentView.setVisibility(View.GONE);
		}
		collectionView = rootView.findViewById(R.id.article_collection);
		shareView = rootView.findViewById(R.id.article_share);

		commentView.setOnClickListener(this);
		collectionView.setOnClickListener(this);
		shareView.setOnClickListener(this);

		// Each request object is created once and reused; its setters overwrite the previous
		// values before every send.
		shareRequest = new ShareRequest(this.context);
		shareRequest.setListener(this);

		voteRequest = new VoteRequest(this.context);
		voteRequest.setListener(this);
	}

	/**
	 * Called from onShareResult after the SDK reports success. On the BA and partner BA channels
	 * the user id is the BA account id; otherwise it is the current user's id. The loading
	 * indicator shown here is hidden in onProtocolResult.
	 */
	private void share(String src){
		if(LoginChecker.checkLoginOrJump((Activity)this.context)){
			//login
			if(ChannelChecks.isBaChannel() || ChannelChecks.isPartnerBaChannel()){					
				shareRequest.setUserId(UserManager.getInstance(this.context).getBaUser().getAccountId());
			}else{
				shareRequest.setUserId(UserManager.getInstance(this.context).getCurrentUser().getUserId());
			}
			shareRequest.setTargetId(articleId);
			shareRequest.setTargetType(targetType);
			shareRequest.setShareSrc(src);
			shareRequest.send(true);
			showLoading();
		}
	}
	
	/**
	 * Keeps only the id, target type and voted flag, then redraws the heart icon through
	 * setVoteState.
	 */
	private void setArticleInfo(String articleId, String targetType, String title, List<Voter> votes, boolean voted) {
		this.articleId = articleId;
		this.targetType = targetType;
		this.voted = voted;

		setVoteState(this.voted);
	}

	private void vote() {
		if(LoginChecker.checkLoginOrJump((Activity)this.context)){
			//login
			if(ChannelChecks.isBaChannel() || ChannelChecks.isPartnerBaChannel()){					
				voteRequest.setUserId(UserManager.getInstance(this.context).getBaUser().getAccountId());
			}else{
				voteRequest.setUserId(UserManager.getInstance(this.context).getCurrentUser().getUserId());
			}
			voteRequest.setTargetId(articleId);
			voteRequest.setTargetType(targetType);
			voteRequest.setVoteType("1");
			voteRequest.send(true);
		}
	}

	@Override
	public void onShareResult(String shareId, MsgType msgType) {
		if (MsgType.SHARE_SUCCESS == msgType) {
			// When the SDK gives no share id, the literal "error" is sent as the share source.
			String src = "error";
			if (null != shareId) {
				src = shareId;
			}
			this.share(src);
		}
	}


	public void bindArticle(ArticleDetail article){
		this.article = article;
		// setArticleInfo must run before setCommentOrVote, because it sets the targetType that
		// setCommentOrVote uses to choose its cast.
		setArticleInfo(this.article.getId(), "0", String.format(this.context.getString(R.string.loreal_goddess_people_praise_ad_browse), this.article.getVoteCount(), this.article.getBrowseCount()), 
				this.article.getVoters(), this.article.isVoted());
		setCommentOrVote(this.article);
	}
	
	public void bindNewsItem(Post newsItem){
		this.newsItem = newsItem;
		setArticleInfo(this.newsItem.getId(), "1", String.format(this.context.getString(R.string.loreal_goddess_people_praise_ad_browse), this.newsItem.getVoteCount(), this.newsItem.getBrowseCount()), 
				this.newsItem.getVoters(), this.newsItem.isVoted());
		
		setCommentOrVote(this.newsItem);
	}
	
	
	/**
	 * The receiver is registered on the stored context, so the host must call
	 * unregisterCommentReceiver before that context is destroyed.
	 */
	public void registerCommentReceiver(){
		commentReceiver = new CommentReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_article_comment");
		context.registerReceiver(commentReceiver, filter);
	}

	public void unregisterCommentReceiver(){
		if(commentReceiver != null){
			context.unregisterReceiver(commentReceiver);
			commentReceiver = null;
		}
	}
	
	public boolean isVoteSucceeded(){
		return this.voteSucceeded;
	}

	@Override
	public void onClick(View v) {
		// The intent and bundle are built for every click but are used only by the comment button.
		Intent intent = new Intent(context, ShowInfosListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", articleId);
		bundle.putString("targettype", targetType);
		int id = v.getId();
		if (id == R.id.article_comment) {
			WinStatUtils.addEvent(context, "FC_COMMENT_EVENT", articleId);
			bundle.putString("votetype", "0");
			intent.putExtras(bundle);
			NaviEngine.doJumpForward((Activity)context, intent);
		} else if (id == R.id.article_collection) {
			WinStatUtils.addEvent(context, "FC_VOTE_EVENT", articleId);
			// A vote is sent only when the item was not already voted and no vote has succeeded on
			// this screen; otherwise the "voted" message is shown.
			if(!voteSucceeded && !voted){					
				vote();
			}else{
				ToastHelper.showMessage(context, context.getString(R.string.voted));
			}
		} else if (id == R.id.article_share) {
			WinStatUtils.addEvent(context, "FC_SHARE_EVENT", articleId);
			// Sharing needs a login here, and share() checks the login again after the SDK reports
			// success.
			if(LoginChecker.checkLoginOrNavigate((Activity)this.context)){
				ShareContent shareContent = new ShareContent();
				// The share content depends on the target type and which item is bound; when
				// neither case matches, no share starts. The lite channel shares only the link,
				// with an empty image path.
				if ("0".equalsIgnoreCase(targetType) && article != null) {
					if (ChannelChecks.isLiteChannel()) {
						shareContent.setText(article.getShareLink());
						shareContent.setImagePath("");
					} else {
						shareContent.setText(article.getTitle() + article.getShareLink());
						shareContent.setUrl(article.getShareLink());
						shareContent.setImagePath(article.getSmallIcon());
						shareContent.setTitle(article.getTitle());//shareContent, title
					}
					//share
					WinShareSDKHelper.startShare(context, shareContent, this);
				} else if ("1".equalsIgnoreCase(targetType) && newsItem != null) {
					shareContent.setText(newsItem.getTitle() + newsItem.getShareLink());
					shareContent.setUrl(newsItem.getShareLink());
					shareContent.setTitle(newsItem.getTitle());
					shareContent.setImagePath(newsItem.getSmallIcon());
					//share
					WinShareSDKHelper.startShare(context, shareContent, this);
				}
			}
		}
	}

	@Override
	public void onProtocolResult(int protocolId, final ResponseParser response, String loadingkey) {
		// Runs for every protocol id, before the switch.
		hideLoading();
		switch (protocolId) {
		// Shows only a toast: the success message for error 0, otherwise the text that ErrorCodes
		// gives for the code.
		case 425:
			UtilsThread.getMainHandler().post(new Runnable(){
				@Override
				public void run() {
					if(response.error == 0){
						ToastHelper.showMessage(context, R.string.mmbr_loreal_ba_oper_alert_sucess);
					}else{
						ToastHelper.showMessage(context, ErrorCodes.getErrorMessage(response.error));
					}
				}
			});
			break;
		case 426:
			UtilsThread.getMainHandler().post(new Runnable(){
				@Override
				public void run() {
					if (response.error == 0) {
						// Only the first successful response changes the label: a stored count of
						// "12" is shown as the vote text followed by "(13)", together with the
						// filled heart. Later successes only keep the flag true.
						if(!voteSucceeded){
							if ("0".equalsIgnoreCase(targetType)) {
								voteText.setText(context
										.getString(R.string.vote)
										+ "("
										+ (1 + Integer.valueOf(article
												.getVoteCount())) + ")");
							} else if ("1".equalsIgnoreCase(targetType)) {
								voteText.setText(context
										.getString(R.string.vote)
										+ "("
										+ (1 + Integer.parseInt(newsItem
												.getVoteCount())) + ")");
							}
							voteIcon.setImageResource(R.drawable.wincrm_ic_ams_vote_heart_prs);
						}
						voteSucceeded = true;
					} else {
						voteSucceeded = false;
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Casts by targetType, so it must follow setArticleInfo with the matching type. For example, a
	 * comment count of "7" is shown as the comment string followed by "(7)"; a non-numeric count
	 * makes parseInt throw.
	 */
	public void setCommentOrVote(ShareableItem article) {
		if ("0".equalsIgnoreCase(targetType)) {
			commentText.setText(context.getString(R.string.comment) + "("
					+ ((ArticleDetail) article).getCommentCount() + ")");
			commentCount = Integer.parseInt(((ArticleDetail) article).getCommentCount());
			voteText.setText(context.getString(R.string.vote) + "("
					+ ((ArticleDetail) article).getVoteCount() + ")");
		} else if ("1".equalsIgnoreCase(targetType)) {
			commentText.setText(context.getString(R.string.comment) + "("
					+ ((Post) article).getCommentCount() + ")");
			commentCount = Integer.parseInt(((Post) article).getCommentCount());
			voteText.setText(context.getString(R.string.vote) + "("
					+ ((Post) article).getVoteCount() + ")");
		}
	}

	/**
	 * Stores the flag and switches the heart between its normal and pressed drawables.
	 */
	public void setVoteState(boolean isVoted) {
		this.voted = isVoted;
		if (!voted) {
			voteIcon.setImageResource(R.drawable.wincrm_ic_ams_vote_heart_nor);
		} else {
			voteIcon.setImageResource(R.drawable.wincrm_ic_ams_vote_heart_prs);
		}
	}
	
	
	private class CommentReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each matching broadcast raises the local count by one, for example 7 to 8, and
			// redraws the label without asking the server.
			if("action_article_comment".equals(intent.getAction())){
				commentCount ++;
				commentText.setText(ToolbarView.this.context.getString(R.string.comment) + "("
						+ commentCount + ")");
			}
		}
		
	}
	
}
