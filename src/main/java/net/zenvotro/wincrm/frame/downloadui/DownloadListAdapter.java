/*
 * Feeds a list view with download rows. setItems copies the given tasks into the adapter's own
 * list, and getView inflates or reuses a DownloadListItem row and binds it to the task at that
 * position. setItems does not notify observers, so the list redraws only after
 * notifyDataSetChanged is called.
 */
package net.zenvotro.wincrm.frame.downloadui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.wincrm.R;

public class DownloadListAdapter extends BaseAdapter {

    /**
     * The adapter's own copy, which setItems refills in place, so later changes to the caller's
     * list do not reach the rows.
     */
    private List<DownloadTask> items = new ArrayList<DownloadTask>();

    private Context context;

    private LayoutInflater inflater;

    public DownloadListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<DownloadTask> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id does not identify a task across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadListItem listItem = null;
        // A recycled row can be cast back because the inflated layout's root is a
        // DownloadListItem; bind then points it at the new task.
        if (convertView != null) {
            listItem = (DownloadListItem)convertView;
        } else {
            listItem = (DownloadListItem)inflater.inflate(R.layout.wincrm_item_cmmn_download_layout, parent, false);
        }

        listItem.bind(context, items.get(position));
        return listItem;
    }
}
