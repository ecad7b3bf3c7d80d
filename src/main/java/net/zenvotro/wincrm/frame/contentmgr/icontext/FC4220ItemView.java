/*
 * Image row with a download button and progress bar. bind detects a switch to another item by id
 * and drops the old task's listeners. It then loads either a remote image URL or a set icon. When
 * downloads are enabled it shows the controls, registers listeners and posts redraws.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.zenvotro.component.widget.LoadProgressImageView;
import net.zenvotro.wincrm.R;

public class FC4220ItemView extends DownloadableLayout {

    private LoadProgressImageView image;
    private ImageView videoIcon;

    public FC4220ItemView(Context context) {
        super(context);
    }

    public FC4220ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FC4220ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(ContentItem item) {
        // An itemId of 0 means nothing is bound yet, so the first bind never unregisters. Example:
        // itemId 5 and a new item with id 7 give true; rebinding id 5 gives false and keeps the
        // listeners.
        boolean itemChanged = 0L != itemId && item.getId() != itemId;
        // task still holds the old item's task here, so its listeners are the ones removed.
        if (itemChanged) {
            unregisterListeners();
        }
        task = item.getTask();
        itemId = item.getId();

        String imageUrl = item.getImageUrl();

        // With no image URL and no icon set through setIcon, the image view keeps its previous
        // content.
        if (TextUtils.isEmpty(imageUrl)) {
            if (item.isIconSet() && null != item.getIcon()) {
                image.setDrawable(item.getIcon());
            }
        } else {
            image.setImageUrl(imageUrl);
        }

        updateVisibility(videoIcon, item.getDescription());

        // The controls are only made visible here; a disabled item leaves them as the previous
        // bind left them.
        if (!item.isDownloadDisabled()) {
            progressBar.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);

            registerListeners();
            postStateUpdate();
            postProgressUpdate();
        }
    }

    @Override
    protected boolean isActive() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = (LoadProgressImageView) findViewById(R.id.image);
        videoIcon = (ImageView) findViewById(R.id.vedio_icon);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        button = (Button) findViewById(R.id.download_button);
    }
}
