/*
 * Vertical index strip of "#" and A–Z that the user drags along to jump a ListView to a letter's
 * section. setAlphaIndexer, setHight and setListView supply the letter-to-position map, the bar
 * height and the target list. These must be set before the first touch, and the touch code also
 * reads tipView. onTouchEvent turns the finger's y into a letter index, scrolls the list, and
 * shows the letter in tipView through the handler while touching. onDraw paints the letters and
 * highlights the selected one.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class WinQuickAlphabeticBar extends ImageButton {

    /**
     * 27 entries; the touch and draw code both divide the height into this many equal bands.
     */
    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    private ListView listView;

    private HashMap<String, Integer> alphaIndexer;

    private TextView tipView;
    private Handler handler;

    /**
     * Height used for touch mapping, supplied by setHight rather than read from getHeight.
     */
    private float barHeight;

    public WinQuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WinQuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WinQuickAlphabeticBar(Context context) {
        super(context);
    }

    Paint paint = new Paint();

    boolean touching = false;

    /**
     * Index of the highlighted letter, or -1 when none is highlighted.
     */
    int selectedIndex = -1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        int height = viewHeight / letters.length;

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(20);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#00BFFF"));
                paint.setFakeBoldText(true);
            }
            float xPos = viewWidth / 2 - paint.measureText(letters[i]) / 2;
            float yPos = height * i + height;

            canvas.drawText(letters[i], xPos, yPos, paint);
            paint.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        // With barHeight 540, each band is 20 px, so y = 65 gives index 3, "C". A y below 0
        // truncates to index 0.
        final int index = (int)(y / (barHeight / letters.length));

        if (index > -1 && index < letters.length) {
            String letter = letters[index];

            if (alphaIndexer.containsKey(letter)) {
                int position = alphaIndexer.get(letter);
                // Header views come before the data rows in a ListView, so their count is added to
                // the section position.
                if (listView.getHeaderViewsCount() > 0) {
                    listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
                } else {
                    listView.setSelectionFromTop(position, 0);
                }
            }
            tipView.setText(letters[index]);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The highlight changes only for indexes above 0, so "#" is never highlighted.
                if (oldSelected != index && index > 0 && index < letters.length) {
                    selectedIndex = index;
                    invalidate();
                }
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (tipView != null && tipView.getVisibility() == View.INVISIBLE) {
                                tipView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (oldSelected != index && index > 0 && index < letters.length) {
                    selectedIndex = index;
                    invalidate();
                }
                break;

            // ACTION_UP clears the highlight but does not call invalidate(), so it is redrawn only
            // on the next draw.
            case MotionEvent.ACTION_UP:
                touching = false;
                selectedIndex = -1;
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
                                tipView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps each letter to the first adapter position of its section. Letters missing from the map
     * do not scroll the list.
     */
    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setHight(float h) {
        this.barHeight = h;
    }

    public void setListView(ListView _list) {
        listView = _list;
    }
}
