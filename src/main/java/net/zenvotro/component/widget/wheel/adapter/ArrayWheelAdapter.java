/*
 * Exposes an array as wheel rows: the item count, the text for an index, and the sp size and
 * colour that WheelView draws the text with.
 */
package net.zenvotro.component.widget.wheel.adapter;

import android.content.Context;
import android.graphics.Color;

/**
 * Serves the items of an array to a WheelView as text, with the text size (sp) and colour the
 * wheel draws them in.
 */
public class ArrayWheelAdapter<T> {

    /**
     * In sp; WheelView also uses it when it has no adapter.
     */
    public static final int DEFAULT_TEXT_SIZE = 18;

    private Context context;

    private T[] items;

    private int textSize = DEFAULT_TEXT_SIZE;

    /**
     * ARGB colour for every row except the centre one at rest.
     */
    private int textColor = Color.BLACK;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public int getItemsCount() {
        // A null array counts as empty.
        return items == null ? 0 : items.length;
    }

    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            T item = items[index];
            // CharSequence items are returned as they are and others go through String.valueOf, so
            // a null item shows "null"; out-of-range indexes give null, which WheelView skips.
            return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
        }
        return null;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
