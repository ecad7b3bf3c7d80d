/*
 * Draws a fixed column of 27 index labels spread evenly down the view and turns a touch's vertical
 * position into one of them. onTouchEvent keeps the touched index in choose, and onDraw draws that
 * label in blue. The listener is called only when the index changes while the finger is down.
 * Lifting or cancelling the touch clears the choice and the tinted background.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index bar beside a contact list. Touching or dragging over it reports the letter under
 * the finger.
 */
public class SideBar extends View {

    public interface OnTouchLetterChangeListener {
        void onTouchLetterChanged(MotionEvent event, String s);
    }

    public static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchLetterChangeListener listener;

    /**
     * Index into LETTERS that is highlighted, or -1 when no finger is down.
     */
    private int choose = -1;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Each label gets an equal slot, e.g. a 540px view gives 20px slots.
        float singleHeight = (float) height / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
            // The text baseline sits at the bottom of slot i, so with 20px slots label 0 is drawn
            // at y = 20.
            canvas.drawText(LETTERS[i], width / 2f, singleHeight * i + singleHeight, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps y to a slot with the same split as onDraw: y = 100 on a 540px view gives 100 / 540
        // * 27 = 5, the label E. The cast truncates toward zero, so a y slightly above the top
        // still gives 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                setBackgroundColor(Color.TRANSPARENT);
                invalidate();
                break;
            default:
                // A translucent dark tint shows while the finger is on the bar.
                setBackgroundColor(0x40000000);
                // Indexes past either end while dragging are ignored, and the same index is not
                // reported twice in a row.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (listener != null) {
                        listener.onTouchLetterChanged(event, LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
