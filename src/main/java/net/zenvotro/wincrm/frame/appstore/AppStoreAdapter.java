/*
 * Feeds a ListView from a list the adapter owns. setItems replaces that list's contents, and
 * getView reuses or inflates an AppStoreListItem row and binds the item at that position to it.
 */
package net.zenvotro.wincrm.frame.appstore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.AppListPage;
import net.zenvotro.wincrm.R;

/**
 * Adapter over a private copy of the app list. Each row is an AppStoreListItem.
 */
public class AppStoreAdapter extends BaseAdapter {

    /**
     * This list is only refilled, never replaced, so later changes to the caller's list do not
     * reach the rows.
     */
    private List<AppListPage.AppItem> items = new ArrayList<AppListPage.AppItem>();

    private Context context;

    private LayoutInflater inflater;

    public AppStoreAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the given items. Does not call notifyDataSetChanged itself.
     */
    public void setItems(List<AppListPage.AppItem> items) {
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
        // Positions serve as ids, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppStoreListItem listItem = null;
        if (convertView != null) {
            // The cast holds because every row comes from the same layout, the adapter's only view
            // type.
            listItem = (AppStoreListItem) convertView;
        } else {
            // The layout's root is an AppStoreListItem.
            listItem = (AppStoreListItem) inflater.inflate(R.layout.wincrm_item_appstore_layout, parent, false);
        }

        // Binding on every call is needed because a recycled row still shows its previous item.
        listItem.bindAppInfo(context, items.get(position));
        return listItem;
    }
}
