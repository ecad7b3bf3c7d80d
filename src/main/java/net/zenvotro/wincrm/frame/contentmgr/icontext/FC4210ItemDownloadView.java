/*
 * Row view for an item whose downloads are enabled, showing its icon, its title, a type icon and
 * the inherited download button and progress bar. ContentAdapter inflates it and calls bind for
 * each position. bind swaps listeners only when the task URL changes, then registers listeners and
 * posts state and progress redraws. isActive returns true, so those redraws always apply.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.wincrm.R;

public class FC4210ItemDownloadView extends DownloadableLayout {
	
	public static String TAG = FC4210ItemDownloadView.class.getSimpleName();

	private Context context;
	private ImageView iconView;
	private ImageView videoIcon;
	private TextView textView;
	private String name;
	private ContentItem item;


	public FC4210ItemDownloadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The downloader is fetched here as well as in the inherited onFinishInflate, so it is set
	 * even before inflation finishes.
	 */
	public FC4210ItemDownloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		initDownloader();
	}

	private void initDownloader() {
		downloader = DownloadManager.getInstance(context.getApplicationContext());
	}

	public final void bind(ContentItem item) {
		this.iconView.setImageDrawable(item.getIcon());
		this.name = item.getTitle();
		this.textView.setText(name);
		this.itemId = item.getId();
		
		// Listeners are unregistered only when the old and new items both have tasks and their
		// URLs differ. The same URL keeps them. task still holds the old item's task here, so this
		// row's progress listener on the old task is the one removed.
		if (null != this.item &&
				null != this.item.getTask() &&
				null != item.getTask()) {
			if (!this.item.getTask().getUrl().equals(item.getTask().getUrl())) {
				unregisterListeners();
			}
		}
		
		// task must be assigned before registerListeners, so the progress listener attaches to the
		// new item's task.
		this.task = item.getTask();
		this.item = item;
		
		// When downloads are disabled nothing is registered or posted, and the button and bar keep
		// what they showed before.
		if (!item.isDownloadDisabled()) {
			registerListeners();
			postStateUpdate();
			postProgressUpdate();
		}
		
		updateVisibility(videoIcon, item.getDescription());
		
		// This runs after the updates are posted but before they execute. A later ProgressUpdater
		// also hides the button on such channels unless the download is complete, in which case it
		// hides it anyway.
		if (ChannelChecks.isDownloadButtonHidden()) {
		    button.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isActive() {
		return true;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return textView.getText().toString();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.fb_item_icon);
		textView = (TextView) findViewById(R.id.fb_item_txt);
		videoIcon = (ImageView) findViewById(R.id.vedio_icon);
		button = (Button) findViewById(R.id.download_btn);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		// Placeholder maximum; ProgressUpdater replaces it with the task's total bytes.
		progressBar.setMax(100);
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
