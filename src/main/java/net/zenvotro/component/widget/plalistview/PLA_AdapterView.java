/*
 * Holds the click listener and the adapter-based lookups shared by the list views built on it;
 * subclasses own the adapter through getAdapter and setAdapter and call performItemClick when an
 * item is tapped.
 */
package net.zenvotro.component.widget.plalistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * The base of the Pinterest-like lists: a ViewGroup that shows the items of an Adapter and
 * reports item clicks.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Returned by position lookups when no item matches.
     */
    public static final int INVALID_POSITION = -1;

    public interface OnItemClickListener {
        void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
    }

    /** OnItemClickListener under its longer name. */
    public interface PLA_OnItemClickListener extends OnItemClickListener {
    }

    private OnItemClickListener onItemClickListener;

    public PLA_AdapterView(Context context) {
        super(context);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Plays the click sound only when a listener exists; the return value says whether anyone
     * handled the click.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // A missing adapter or an out-of-range position gives null rather than reaching the
        // adapter.
        return (adapter == null || position < 0 || position >= adapter.getCount()) ? null : adapter.getItem(position);
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }
}
