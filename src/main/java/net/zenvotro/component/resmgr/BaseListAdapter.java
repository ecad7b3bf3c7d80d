/*
 * Holds items for an Android list view and gives BaseAdapter the count, the item and the position
 * as the id. Each change through clear, add, addAll or setItems calls notifyDataSetChanged so the
 * bound view redraws. Subclasses build rows and can use findViewCached to keep child views in a
 * SparseArray stored as the row's tag.
 */
package net.zenvotro.component.resmgr;

import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.zenvotro.winbase.util.CollectionUtils;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> items = new ArrayList<T>();

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * don't reach it.
     */
    public BaseListAdapter(List<T> list) {
        super();

        if (!CollectionUtils.isCollectionEmpty(list)) {
            this.items.addAll(list);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends View> E findViewCached(
            View targetParent, int viewId) {

        // The first call for a parent stores a new SparseArray as its tag, and later calls reuse
        // it. An id is looked up with findViewById until a non-null view has been cached.
        SparseArray<View> tag = (SparseArray<View>) targetParent.getTag();

        if (tag == null) {
            tag = new SparseArray<View>();
            targetParent.setTag(tag);
        }

        View targetView = tag.get(viewId);

        if (targetView == null) {
            targetView = targetParent.findViewById(viewId);
            tag.put(viewId, targetView);
        }

        return (E) targetView;
    }

    public void clear() {
        if (this.items == null) this.items = new ArrayList<T>();
        this.items.clear();
        notifyDataSetChanged();
    }

    public void add(T t) {
        if (this.items == null) this.items = new ArrayList<T>();
        this.items.add(t);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        if (this.items == null) this.items = new ArrayList<T>();
        this.items.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * The list is kept as given, not copied, and may be null. If it is, clear, add and addAll make
     * a new list, getCount returns 0 and getItem returns null.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (this.items != null) ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when it moves.
        return position;
    }
}
