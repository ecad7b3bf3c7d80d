/*
 * Sets a ListView's height to the total of all its rows plus dividers, so every row shows without
 * scrolling. It must run after the adapter's data is filled.
 */
package net.zenvotro.winbase.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtil {
    /**
     * 设置ListView完全展开，要在填写数据之后调用。
     * 这样可以使得ListView在更新数据之后，自适应其高度。
     * @param listView 要调整高度的ListView
     */
    public static void fixListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter != null) {
            int height = 0;

            int count = adapter.getCount();
            for(int i=0;i<count;i++) {
                // Each row is built fresh and measured with unspecified size.
                View item = adapter.getView(i, null, listView);
                item.measure(0, 0);
                height += item.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows: 3 rows of 100 px with a 2 px divider give 304, and
            // an empty adapter gives 0. The list must already have layout params.
            height += listView.getDividerHeight() * Math.max(adapter.getCount() -1, 0);
            params.height = height;
            listView.setLayoutParams(params);
        }
    }
}
