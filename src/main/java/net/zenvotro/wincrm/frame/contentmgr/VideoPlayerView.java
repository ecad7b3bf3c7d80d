/*
 * VideoView whose measured size ignores the video's own dimensions and follows the layout's
 * measure specs.
 */
package net.zenvotro.wincrm.frame.contentmgr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView{

    private int defaultWidth;
    private int defaultHeight;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // defaultWidth and defaultHeight stay 0, so getDefaultSize returns the spec size for
        // EXACTLY or AT_MOST and 0 for UNSPECIFIED; the view fills the space it is offered.
        setMeasuredDimension(getDefaultSize(defaultWidth, widthMeasureSpec), getDefaultSize(defaultHeight,
                heightMeasureSpec));
    }
}
