/*
 * Sets a TextView's measured height from its text width, for text placed inside scrolling lists.
 * After the normal measure, the row count is the text width divided by getMaxWidth, rounded up;
 * the height is that count times the font line height, plus the compound top and bottom padding.
 */
package net.zenvotro.wincrm.frame.mall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.TextView;

/**
 *
 *  商品详情使用TextView,注意滑动冲突时使用
 */
@SuppressLint("FloatMath")
public class TextViewInListview extends TextView{

    public TextViewInListview(Context context) {
        super(context);
    }

    public TextViewInListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewInListview(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private float measureTextHeight(String content) {
        // Line height is descent minus ascent, and ascent is negative, so -32 and 8 give 40. 900
        // px of text with a max width of 400 gives ceil(2.25) = 3 rows, so 120 px.
        float textLineHeight = (getPaint().getFontMetrics().descent - getPaint().getFontMetrics().ascent);
        int rows = (int) Math.ceil(getPaint().measureText(content) / getMaxWidth());

        return (rows * textLineHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until a layout exists, the height from super.onMeasure is kept.
        if(this.getLayout() == null)
            return;
        String content = this.getText().toString();
        int height = (int) FloatMath.ceil(measureTextHeight(content)) + this.getCompoundPaddingTop() + this.getCompoundPaddingBottom();
        this.setMeasuredDimension(this.getMeasuredWidth(), height);
    }
}
