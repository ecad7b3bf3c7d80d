/*
 * Image card row sized to a width the caller gives, with a title, an optional vote count, a type
 * icon and download controls. On the student-union channel it also shows read-count and points
 * lines. bind swaps listeners when the item id changes, sizes the image from the item's icon and
 * toggles parts by channel checks. When downloads are enabled it also shows the controls,
 * registers listeners and posts redraws.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.wincrm.R;

public class FC4240ItemView extends DownloadableLayout {

    private ResizeableImageView image;
    private TextView imageName;
    private TextView activityName;
    private TextView readNum;
    private TextView canPoint;
    private RelativeLayout moneyLayout;
    private ImageView videoIcon;
    private TextView voteCount;
    private ViewGroup voteLayout;

    public FC4240ItemView(Context context) {
        super(context);
    }

    public FC4240ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FC4240ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * width sets the image width; showVoteCount only matters as empty or not empty.
     */
    public void bind(ContentItem item, int width, String showVoteCount) {
        boolean itemChanged = 0L != itemId && item.getId() != itemId;
        // task still holds the old item's task here, so its listeners are the ones removed.
        if (itemChanged) {
            unregisterListeners();
        }
        task = item.getTask();
        itemId = item.getId();
        imageName.setText(item.getTitle());
        activityName.setText(item.getTitle());
        // The icon must be a BitmapDrawable or null; any other Drawable makes this cast throw
        // ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) item.getIcon();

        // With no icon, the image keeps its previous bitmap and size.
        if (null != drawable) {
            Bitmap bitmap = ((BitmapDrawable) item.getIcon()).getBitmap();
            image.setImageBitmap(bitmap);

            // Square-image and student-union channels get a width-by-width box; others keep the
            // bitmap's own height. Example: width 360 and a bitmap 200 high give 360x360 on those
            // channels, else 360x200.
            if (ChannelChecks.isSquareImageChannel() || ChannelChecks.isStudentUnion()) {
                image.resize(width, width);
            } else {
                image.resize(width, bitmap.getHeight());
            }
        }

        String url = item.getDescription();
        updateVisibility(videoIcon, url);

        // The vote block needs both a vote or guide channel and a non-empty showVoteCount;
        // otherwise it is hidden with GONE.
        if ((ChannelChecks.isVoteChannel() || ChannelChecks.isGuideChannel()) && !TextUtils.isEmpty(showVoteCount)) {
            voteLayout.setVisibility(View.VISIBLE);
            voteCount.setText(item.getVoteCount() + "");
        } else {
            voteLayout.setVisibility(View.GONE);
        }

        // These views are only ever made visible here, never hidden, so outside the student-union
        // channel they keep their layout visibility.
        if (ChannelChecks.isStudentUnion()) {
            if (activityName.getVisibility() == View.GONE) {
                activityName.setVisibility(View.VISIBLE);
            }

            if (moneyLayout.getVisibility() == View.GONE) {
                moneyLayout.setVisibility(View.VISIBLE);
            }

            // Example: readCount "12" shows "12" followed by the read label and a tab; null shows
            // "0" with the same suffix.
            String read = getResources().getString(R.string.mmbr_video_read) + '\t';

            if (item.getReadCount() == null) {
                readNum.setText("0" + read);
            } else {
                readNum.setText(item.getReadCount() + read);
            }

            String point = getResources().getString(R.string.member_score_tag);

            // A null read status clears the points text rather than showing the label alone.
            if (item.getReadStatus() == null) {
                canPoint.setText("");
            } else {
                canPoint.setText(item.getReadStatus() + point);
            }
        }

        // The controls are shown only for enabled downloads; a disabled item leaves them as they
        // were.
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
    @SuppressLint("WrongViewCast")
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = (ResizeableImageView) findViewById(R.id.image);
        imageName = (TextView) findViewById(R.id.image_name);
        activityName = (TextView) findViewById(R.id.activityNameTV);
        readNum = (TextView) findViewById(R.id.readNumTV);
        canPoint = (TextView) findViewById(R.id.canPointTV);
        moneyLayout = (RelativeLayout) findViewById(R.id.moneyLL);
        imageName.setTextColor(getResources().getColor(R.color.fc4210_item_text));
        videoIcon = (ImageView) findViewById(R.id.vedio_icon);
        voteCount = (TextView) findViewById(R.id.voteCount);
        voteLayout = (ViewGroup) findViewById(R.id.voteLayout);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        button = (Button) findViewById(R.id.download_button);
    }
}
