/*
 * Builds a list row in code: a column of a 16sp black text over a 12sp grey time, with an image to
 * its right. init creates all child views, so every constructor calls it before any setter runs.
 * Each setter forwards to one child view, and setLeftTime also hides the time line when it gets no
 * text.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row with a text and a time under it on the left, and a status image on the right.
 */
public class InfoLayout extends LinearLayout {

    private TextView leftText;

    private TextView leftTime;

    private ImageView rightImage;

    /**
     * Passes a null text and a null time, so the time line starts hidden.
     */
    public InfoLayout(Context context) {
        this(context, null, null);
    }

    /**
     * Used by layout inflation. No setter runs here, so the time view stays visible but empty
     * until setLeftTime is called.
     */
    public InfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoLayout(Context context, String text, String time) {
        super(context);
        init(context);
        setLeftText(text);
        setLeftTime(time);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 10dp to pixels for the current screen, e.g. 20px at a density of 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(VERTICAL);
        leftText = new TextView(context);
        leftText.setTextColor(Color.BLACK);
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        leftTime = new TextView(context);
        leftTime.setTextColor(Color.GRAY);
        leftTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        left.addView(leftText);
        left.addView(leftTime);
        // Width 0 with weight 1 gives the text column all the width left after the image, so the
        // image keeps its own width.
        addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightImage = new ImageView(context);
        addView(rightImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    /** The time line shows only when there is a time. */
    public void setLeftTime(String time) {
        leftTime.setText(time);
        // GONE rather than INVISIBLE, so a missing time takes no space.
        leftTime.setVisibility(time == null || time.length() == 0 ? GONE : VISIBLE);
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
    }
}
