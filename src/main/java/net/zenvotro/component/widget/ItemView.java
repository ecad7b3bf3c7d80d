/*
 * Builds a settings row in code. From left to right it holds a 15sp black label that takes the
 * spare width, a right-aligned column of two value lines, and a fixed arrow image. Both
 * constructors create the views through init, and the setters forward text or visibility to them.
 * The second value line starts hidden and appears only once setRightTwoStr gets non-empty text.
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
 * A settings-style row: a label on the left, one or two value lines on the right and an arrow.
 */
public class ItemView extends LinearLayout {

    private TextView leftView;

    private TextView rightOneView;

    private TextView rightTwoView;

    private ImageView imageView;

    public ItemView(Context context) {
        super(context);
        init(context);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftView = new TextView(context);
        leftView.setTextColor(Color.BLACK);
        leftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 lets the label fill whatever the value column and image leave,
        // which keeps those two against the right edge.
        addView(leftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(VERTICAL);
        // Right gravity lines up the two value lines on their right ends when their lengths
        // differ.
        right.setGravity(Gravity.RIGHT);
        rightOneView = new TextView(context);
        rightOneView.setTextColor(Color.DKGRAY);
        rightTwoView = new TextView(context);
        rightTwoView.setTextColor(Color.GRAY);
        // Hidden until setRightTwoStr gives it text, so a row with one value line is not padded by
        // an empty second line.
        rightTwoView.setVisibility(GONE);
        right.addView(rightOneView);
        right.addView(rightTwoView);
        addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        imageView = new ImageView(context);
        // A platform drawable serves as the arrow, and setImageVisibility can hide it.
        imageView.setImageResource(android.R.drawable.ic_media_play);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftStr(CharSequence text) {
        leftView.setText(text);
    }

    public void setRightOneStr(CharSequence text) {
        rightOneView.setText(text);
    }

    /** The second value line shows only when it has text. */
    public void setRightTwoStr(CharSequence text) {
        rightTwoView.setText(text);
        rightTwoView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE. GONE also gives the image's width back to the label.
     */
    public void setImageVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }
}
