package net.zenvotro.component.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The XListView used by the chat-style and paged lists. Load more starts off; the owner turns it
 * on when the server says there are more pages.
 */
public class XListView4Chat extends XListView {

    /** Refresh / load-more callbacks, under the name these lists use. */
    public interface ListLoadListener extends IXListViewListener {
    }

    public interface XListViewListener extends ListLoadListener {
    }

    public XListView4Chat(Context context) {
        super(context);
        setPullLoadEnable(false);
    }

    public XListView4Chat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPullLoadEnable(false);
    }

    public XListView4Chat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPullLoadEnable(false);
    }
}
