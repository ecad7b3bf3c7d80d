/*
 * Shows one image from a list that belongs to another screen, pages through that list on
 * horizontal flings, and shows and sends "like" votes for the image. onCreate takes the
 * AdapterView stored in TempData under "ams.model.view" and the start position from the "index"
 * extra. showCurrentPage() then reads the item at currentIndex, draws it, sets the title and asks
 * the server for its vote count. Vote results and successful likes are cached through
 * DownloadDatabase.saveVotes, and a like also refreshes the source adapter. A long press opens a
 * dialog to save the image, share it or show its file details.
 */
package net.zenvotro.wincrm.frame.ams;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ContentVoteRequest;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.TouchImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;
import net.zenvotro.toast.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener of the long-press options dialog and as the long-press listener of
 * its own TouchImageView.
 */
public class ImageVoteActivity extends WinStatBaseActivity implements DialogInterface.OnClickListener, TouchImageView.OnLongPressListener {
	
	private static final String TAG = ImageVoteActivity.class.getSimpleName();

	private TouchImageView touchImage;
	
	private LayoutInflater inflater;
	private TitleBarView titleBar;
	/**
	 * Item at currentIndex, changed only in showCurrentPage(). The title-bar buttons and the
	 * dialog actions read it when clicked.
	 */
	private ContentItem currentItem;
	private AdapterView<?> adapterView;
	/**
	 * An adapter position, not an index among items. It stays -1 until onCreate reads the extra.
	 */
	private int currentIndex = -1;
	/**
	 * Background of both the image view and its enclosing layout, taken from the "bg" extra.
	 */
	private int bgColor = Color.WHITE;
	
	/**
	 * Vote cache that loadVoteState and submitLike both write to. It is set in onCreate.
	 */
	private DownloadDatabase downloader = null;
	 
	int screenWidth = 0;
	/**
	 * Horizontal fling pages through the adapter. Positive velocityX steps back and anything else
	 * steps forward. The index stays on the positions that hold items, below the bound from
	 * countLoadedItems(), and at either end it is left unchanged.
	 */
	private TouchImageView.FlingHandler.OnHorFlingListener flingListener = new TouchImageView.FlingHandler.OnHorFlingListener() {

		@Override
		public boolean onHorFling(MotionEvent e1, MotionEvent e2, float velocityX) {
			boolean handled = false;
			if (velocityX > 0.0f) {
				// prev
				if (currentIndex > 0 && adapterView.getItemAtPosition(currentIndex - 1) != null) {
					currentIndex--;
					handled = true;
				}
			}
			else {
				// next
				if (currentIndex < countLoadedItems() - 1) {
					currentIndex++;
					handled = true;
				}
			}
			// The new page is drawn after this callback returns, by posting showCurrentPage() to
			// the main handler.
			if (handled) {
				touchImage.setImageDrawable(currentItem.getIcon());
				UtilsThread.getMainHandler().post(new Runnable() {
	
					@Override
					public void run() {
						showCurrentPage();
					}
				});
			}
			// True is returned even at either end, so the fling is consumed whether or not the
			// page changed.
			return true;
		}
	};
	
	/**
	 * Rounds half up to two places through BigDecimal. For example, 3.14159f gives 3.14 and 1.5f
	 * stays 1.5.
	 */
	private float roundToTwoDecimals(float f) {
		BigDecimal b = new BigDecimal(f);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * Asks for the vote list of the item's content id and updates the item's count from it. An
	 * item without a task or a content id gets no request. The listener decides, by error code,
	 * whether to cache the result, then posts endPageTimer() to the main handler.
	 */
	private void loadVoteState(final ContentItem item) {
		DownloadTask task = item.getTask();
		if (task == null) {
			return;
		}
		String contentId = task.getRecord().id;
		if (TextUtils.isEmpty(contentId)) {
			// no vote data if the contentid is empty
			return;
		}
		final VoteListRequest voteRequest = new VoteListRequest(this, contentId, "1");
		voteRequest.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int requestType, ResponseParser response, String contentId) {
				boolean bSaveVote = true;
				if (response.error == -1) {
					// no network
					int networkErrorResId = ResourceIds.getStringId("load_acvt_no_nw");
					if (networkErrorResId != 0) {
						ToastHelper.showMessage(ImageVoteActivity.this, networkErrorResId); 
					}
					bSaveVote = false;
				}
				else if (response.error == 0) {
					// only saved when a "like" entry is present
					bSaveVote = false;
					List<ErrorInfo> votes = voteRequest.getVotes();
					for (ErrorInfo e : votes) {
						if (TextUtils.equals("like", e.getType())) {
							item.setVoteCount(e.getCount());
							bSaveVote = true;
							break;
						}
					}
				}
				else if (response.error == 38701) {
					// no records
					item.setVoteCount(0);
				}
				else {
					String errMsg = ErrorCodes.getErrorMessage(response.error);
					if (!TextUtils.isEmpty(errMsg)) {
						ToastHelper.showMessage(ImageVoteActivity.this, errMsg);
					}
					bSaveVote = false;
				}
				// bSaveVote is still true here only after a found "like" entry or after code
				// 38701, where the count was set to 0. The whole vote list from the request is
				// cached, not just the like entry.
				if (bSaveVote) {
					downloader.saveVotes(voteRequest.getContentId(), item.getTask().getRecord().validityTime,
						voteRequest.getVotes(), 0);
				}
				UtilsThread.getMainHandler().post(new Runnable() {
	
					@Override
					public void run() {
						endPageTimer();
					}
				});
			}
		});
		voteRequest.send(true);
	}

	/**
	 * Counts adapter positions up to the last one whose item and task are both non-null, header
	 * rows before the items included, since currentIndex is an adapter position. This count is
	 * the upper bound for currentIndex.
	 */
	private int countLoadedItems() {
		// Example: a header at 0, items at 1 to 3 and a null item at 4 give 4, so positions 1 to 3
		// can be reached. An adapter with no loaded items gives 0.
		int count = 0;
		int total = adapterView.getAdapter().getCount();
		for (int i = 0; i < total; i++) {
			ContentItem item = (ContentItem) adapterView.getItemAtPosition(i);
			if (item == null || item.getTask() == null) {
				continue;
			}
			count = i + 1;
		}
		return count;
	}

	/**
	 * Sends one like vote for the item. The JSON object goes into the array before its fields are
	 * set, which works because the array holds that same object. A JSONException is only logged,
	 * and the request is still sent.
	 */
	private void submitLike(final ContentItem item) {
		JSONArray votes = new JSONArray();
		JSONObject vote = new JSONObject();
		votes.put(vote);
		try {
			vote.put("type", "like");
			vote.put("name", "我喜欢");
			vote.put("num", "1");
		}
		catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		// Precondition: the item has a task, because its record id is read here.
		final ContentVoteRequest request = new ContentVoteRequest(this, item.getTask().getRecord().id,
				null, null, votes);
		request.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int requestType, ResponseParser response, String cookie) {
				// A failed like leaves the count and the cache as they were and shows its error;
				// on success the local count is raised by one and cached.
				if (response.error != 0) {
					ToastHelper.showMessage(ImageVoteActivity.this, ErrorCodes.getErrorMessage(response.error));
					return;
				}
				int voteCount = item.getVoteCount();
				item.setVoteCount(voteCount + 1);
				ErrorInfo e = new ErrorInfo(vote);
				// The cache holds the count, not the one vote sent.
				e.setCount(item.getVoteCount());
				List<ErrorInfo> votes = new ArrayList<ErrorInfo>();
				votes.add(e);
				downloader.saveVotes(request.getContentId(), item.getTask().getRecord().validityTime, votes, 0);
				// The adapter refresh, the toast and the log run on the main handler.
				UtilsThread.getMainHandler().post(new Runnable() {
	
					@Override
					public void run() {
						// A list or grid with header rows hands out a wrapper (WrapperListAdapter) around its own adapter.
						Adapter adapter = adapterView.getAdapter();
						((BaseAdapter) (adapter instanceof WrapperListAdapter
								? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter)).notifyDataSetChanged();
						endPageTimer();
						ToastHelper.showMessage(ImageVoteActivity.this, R.string.operate_succ);
						Logger.debugObjects("投票成功: ", item.getTitle(), item.getTask().getRecord().id, item.getVoteCount());
					}
				});
			}
		});
		request.send(true);
	}

	/**
	 * Draws the page only when currentIndex lies in [0, countLoadedItems()). Otherwise it shows
	 * the no-more toast and leaves currentItem unchanged. The image is replaced only when the item
	 * has a description, which serves as the image source. The title and the vote request follow
	 * in every in-range case.
	 */
	private void showCurrentPage() {
		if (currentIndex >= 0 && currentIndex < countLoadedItems()) {
			currentItem = (ContentItem) adapterView.getItemAtPosition(currentIndex);
			if (!TextUtils.isEmpty(currentItem.getDescription())) {
				touchImage.setImageDrawable(currentItem.getIcon());
				touchImage.setImage(currentItem.getIcon(), currentItem.getDescription());
			}
			titleBar.setTitle(currentItem.getTitle());
			loadVoteState(currentItem);
		}
		else {
			// no more
			ToastHelper.showMessage(this, R.string.fs_nomore);
		}
	}

	private void endPageTimer() {

	}

	/**
	 * Reads currentItem, so onCreate calls showCurrentPage() first. The right button depends on the
	 * channel: like for vote channels, share list for share, hidden for no-action, and save to
	 * gallery otherwise. The listeners read currentItem when clicked, so they act on the page
	 * shown at that moment.
	 */
	private void setupTitleBar() {
		titleBar.setBackBtnVisiable(View.VISIBLE);
		// On plain-back channels the back button is shown with no text.
		if (ChannelChecks.isPlainBackChannel()) { 
			titleBar.setBackTitle("");
		}
		titleBar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(ImageVoteActivity.this);
			}
		});
		titleBar.setTitle(currentItem.getTitle());
		if (ChannelChecks.isVoteChannel() || ChannelChecks.isAltVoteChannel()) {
			titleBar.setRightBtnVisiable(View.VISIBLE);
			Drawable normal = getResources().getDrawable(R.drawable.wincrm_ic_ams_vote_heart_nor);
			Drawable press = getResources().getDrawable(R.drawable.wincrm_ic_ams_vote_heart_prs);
			titleBar.setRightButtons("", normal, press);
			titleBar.setRightBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitLike(currentItem);
				}
			});
		}
		else if (ChannelChecks.isShareChannel()) {
			titleBar.setRightBtnVisiable(View.VISIBLE);

			Drawable normal = getResources().getDrawable(R.drawable.wincrm_btn_ams_save_to_gallery_nor);
			Drawable selected = getResources().getDrawable(R.drawable.wincrm_btn_ams_save_to_gallery_prs);
			titleBar.setRightButtons("", normal, selected);
			titleBar.setRightBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ImageVoteActivity.this, ShareListActivity.class);
					intent.putExtra("isRequest392", false);
					intent.putExtra("imgPath", currentItem.getDescription());

					NaviEngine.doJumpForward(ImageVoteActivity.this, intent);
				}
			});
		}
		else if (ChannelChecks.isNoActionChannel()) {
			titleBar.setRightBtnVisiable(View.GONE);
		}
		else {
			titleBar.setRightBtnVisiable(View.VISIBLE);

			Drawable normal = getResources().getDrawable(R.drawable.wincrm_btn_ams_save_to_gallery_nor);
			Drawable selected = getResources().getDrawable(R.drawable.wincrm_btn_ams_save_to_gallery_prs);
			titleBar.setRightButtons("", normal, selected);
			titleBar.setRightBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveImageToGallery();
				}
			});
		}
	}
	
	/**
	 * Copies the image named by the description into DCIM under the same file name, then adds it
	 * to MediaStore. If the size returned by downloadTo equals getFileSize of the source, the DCIM
	 * copy is added. On any mismatch the source path is added instead. The saved toast follows in
	 * both branches, also after a logged FileNotFoundException.
	 */
	private void saveImageToGallery() {
		String path = currentItem.getDescription();
		String orgPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		String filePath = FileUtil.getFileName(path);
		orgPath = new File(orgPath, filePath).getAbsolutePath();
		int originSize = ApkInfoUtils.downloadTo(getApplication(), currentItem.getDescription(), orgPath);
		ContentResolver cr = getContentResolver();
		if (originSize == ApkInfoUtils.getFileSize(getApplicationContext(), path)) {
			try {
				MediaStore.Images.Media.insertImage(cr, orgPath, currentItem.getTitle(), currentItem.getTitle());
            } catch (FileNotFoundException e) {
            	Logger.timeTraceArgs(TAG, e.getMessage());
            }
			ToastHelper.showMessage(this, R.string.fs_save_gallery); 
		}
		else {
			try {
				MediaStore.Images.Media.insertImage(cr, path, currentItem.getTitle(), currentItem.getTitle());
            } catch (FileNotFoundException e) {
            	Logger.timeTraceArgs(TAG, e.getMessage());
            }
			ToastHelper.showMessage(this, R.string.fs_save_gallery); 
		}
	}

	@Override
	public void onLongPress() {
		showOptionsDialog();
	}
	
	/**
	 * The item order in R.array.photo_press_options must match the cases in onClick: 0 saves, 1
	 * shares and 2 shows file info.
	 */
	private void showOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.photo_press_options, this);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	private void showFileInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// inflater is set only here, and createFileInfoView() below needs it.
		inflater = getLayoutInflater();
		builder.setView(createFileInfoView());
		String title = getString(R.string.fs_file_info); 
		builder.setTitle(title);
		String okTxt = getString(R.string.ok);
		builder.setNegativeButton(okTxt, null);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Fills three labels by replacing "%1$s" in string resources, and the size can be divided by
	 * 1024 up to two times. Example: 3145728 bytes become 3072.0 KB, which is still above 1024, so
	 * the label reads "3.0MB". 2048 bytes give "2.0KB". Exactly 1024 bytes stays "1024.0Byte",
	 * because the test is strictly greater.
	 */
	private View createFileInfoView() {
		File f = new File(currentItem.getDescription());
		View wholeView = inflater.inflate(R.layout.wincrm_acvt_cont_detail_layout, null);
		TextView tvName = (TextView) wholeView.findViewById(R.id.fs_file_name);
		TextView tvSize = (TextView) wholeView.findViewById(R.id.fs_file_size);
		TextView tvTs   = (TextView) wholeView.findViewById(R.id.fs_file_ts);
		String tvNameTxt = getString(R.string.fs_file_name).replace("%1$s", f.getName());
		tvName.setText(tvNameTxt);
		String tvSizeTxt =  getString(R.string.fs_file_size);
		float fsize = roundToTwoDecimals(f.length());
		String unit = "Byte";
		if (fsize > 1024) {
			fsize = roundToTwoDecimals(fsize / 1024);
			unit = "KB";
		}
		tvSizeTxt = tvSizeTxt.replace("%1$s", fsize > 1024 ? ((roundToTwoDecimals(fsize / 1024)) + "MB") :
					(fsize + unit));
		tvSize.setText(tvSizeTxt);
		String tf = TimeUtils.formatTime(f.lastModified());
		String tvTsTxt = getString(R.string.fs_file_ts);
		tvTsTxt = tvTsTxt.replace("%1$s", tf);
		tvTs.setText(tvTsTxt);
		return wholeView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			saveImageToGallery();
			break;
		case 1:
			// Same share screen as the title bar's share button, with the description passed as
			// the image path.
			Intent intent = new Intent(this, ShareListActivity.class);
			intent.putExtra("isRequest392", false);
			intent.putExtra("imgPath", currentItem.getDescription());
			NaviEngine.doJumpForward(this, intent);
			break;
		case 2:
			showFileInfoDialog();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the current page, which also sends another vote request for it.
		showCurrentPage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wincrm_acvt_ams_image_vote_layout);
		touchImage = (TouchImageView) findViewById(R.id.image);
		touchImage.setLongPressListener(this);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		
		screenWidth = ScreenUtils.getScreenWidth(this);
		downloader = DownloadDatabase.getInstance(this);

		adapterView = (AdapterView<?>) TempData.pop("ams.model.view");
		// Without an AdapterView in TempData the screen closes at once, before the page and the
		// title bar are set up.
		if (adapterView == null) {
			Logger.timeTraceArgs("empty adapter!", this.getClass().getSimpleName());
			finish();
			return;
		}
		// find current position
		Intent intent = getIntent();
		// -1 when the extra is absent, which showCurrentPage() treats as out of range.
		currentIndex = intent.getIntExtra("index", -1);
		bgColor = intent.getIntExtra("bg", Color.WHITE);

		showCurrentPage();

		setupTitleBar();

		endPageTimer();

		// Flings are hooked up only after the first page has been shown.
		touchImage.setHorFlingListener(flingListener);
		touchImage.setBackgroundColor(bgColor);
		findViewById(R.id.ams_image_vote_ll).setBackgroundColor(bgColor);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		touchImage.release();
	}

}
