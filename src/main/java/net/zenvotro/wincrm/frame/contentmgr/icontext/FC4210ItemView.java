/*
 * Row view for an item whose downloads are disabled, showing its icon, its title, optional extra
 * text, a type icon and an unread marker. It extends DownloadableLayout, but isActive returns
 * false and bind registers no listeners, so no download button or progress updates run here.
 * ContentAdapter picks this view when isDownloadDisabled is true.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.wincrm.R;

public class FC4210ItemView extends DownloadableLayout {

    private ImageView iconView;
    private ImageView statusIcon;

    private ImageView videoIcon;
    private TextView titleView;
    private TextView extraView;
    private String name;
    private String readStatus;

    public FC4210ItemView(Context context) {
        super(context);
    }

    public FC4210ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FC4210ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void bind(ContentItem item) {
        this.iconView.setImageDrawable(item.getIcon());
        this.titleView.setText(item.getTitle());
        this.name = item.getTitle();
        // The marker value is taken from the item's URL field as it stands; the status icon later
        // compares it with "read".
        this.readStatus = item.getUrl();

        // Empty or null extra text hides the view with GONE, so it takes no space; any other text
        // is shown in light grey.
        if (!TextUtils.isEmpty(item.getExtraText())) {
            extraView.setVisibility(View.VISIBLE);
            extraView.setText(item.getExtraText());
            extraView.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            extraView.setVisibility(View.GONE);
        }

        updateVisibility(videoIcon, item.getDescription());

        // Any value other than exactly "read", including null or empty, shows the status icon.
        // "read" hides it with INVISIBLE, which keeps its space.
        if (TextUtils.isEmpty(this.readStatus) || !this.readStatus.equals("read")) {
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returning false turns any posted StateUpdater or ProgressUpdater into a no-op, which matters
     * because this class never assigns button or progressBar.
     */
    @Override
    protected boolean isActive() {
        return false;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return titleView.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusIcon = (ImageView) findViewById(R.id.fb_status_icon);
        iconView = (ImageView) findViewById(R.id.fb_item_icon);
        titleView = (TextView) findViewById(R.id.fb_itme_txt);
        videoIcon = (ImageView) findViewById(R.id.vedio_icon);
        extraView = (TextView) findViewById(R.id.fb_extra_txt);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        titleView.setText(text);
    }
}
