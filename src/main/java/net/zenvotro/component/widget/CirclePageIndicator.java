/*
 * Draws one circle per page of a bound ViewPager, in a row or a column, and highlights the current
 * page, optionally with its 1-based number inside. setViewPager registers the view as the pager's
 * page-change listener. The page callbacks update currentPage and scrollPosition, invalidate, and
 * forward to an optional second listener, while onDraw lays out the circles from radius and
 * padding. The scroll-state callbacks also detect a drag made on the last page that does not move
 * the pager and report it to an OnLastPageListener. The current page survives state save and
 * restore through SavedState, and setters that only store a value need redraw() to show.
 */
package net.zenvotro.component.widget;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CirclePageIndicator extends View implements PagerListener {

    /**
     * Index of the highlighted page. It is set by onPageSelected, setCurrentItem and state
     * restore, and corrected in onDraw when it lies past the last page.
     */
    private int currentPage;
    /**
     * Last position reported by onPageScrolled; compared with the last index to detect the end of
     * the pager.
     */
    private int scrollPosition;

    /**
     * Paint for painting the CirclePageIndicator
     */
    private final Paint pageColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for painting text of the CirclePageIndicator
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of the circles
     */
    private float radius;
    /**
     * Small Radius of the circles
     *
     */
    private float smallRadius;
    /**
     * The text size
     */
    private float textSize;

    /**
     * Paint for filling the unselected circles
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ViewPager
     */
    private ViewPager pager;
    /**
     * Pager listener
     */
    private ViewPager.OnPageChangeListener pageListener;

    private int indicatorColor;
    private int selectedColor;
    private int selectedTextColor;

    /**
     * Field initializers run after the View constructor, so getContext() already returns the
     * context here; setBottomCurrentView replaces this placeholder.
     */
    private TextView bottomTextView = new TextView(getContext());
    private boolean showPageNum = true;
    private boolean bottomViewVisible;
    /**
     * 0 draws the page number inside the selected circle; any other value draws the circle only.
     */
    private int selectedType;

    /**
     * ViewPager have reached to last item
     */
    private boolean reachedLast = false;
    /**
     * Paired with reachedLast: when both are set, a drag at the last page has ended without the
     * pager moving.
     */
    private boolean scrolledBack = false;

    /**
     * Whether or not the indicator should snap to the nearest page
     */
    private boolean snap;
    /**
     * Orientation
     */
    private int orientation;
    /**
     * Reference to Centered Property
     */
    private boolean centered;
    /**
     * view page scroll view listener.
     */
    private OnLastPageListener viewPageScrollListener;
    public CirclePageIndicator(Context context) {
        this(context, null);

    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor the view skips resource loading, leaving a zero radius and default
        // paints.
        if (isInEditMode()) {
            return;
        }

        // Load defaults from resources
        final Resources resources = getResources();
        // These resource values are used for every attribute the XML or style leaves unset.
        final int defaultPageColor = resources.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = resources.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = resources.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = resources.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = resources.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = resources.getDimension(R.dimen.default_circle_indicator_big_radius);
        final float defaultSmallRadius = resources.getDimension(R.dimen.default_circle_indicator_small_radius);
        final float defaultTextSize = resources.getDimension(R.dimen.default_circle_indicator_text_size);
        final boolean defaultCentered = resources.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = resources.getBoolean(R.bool.default_circle_indicator_snap);

        // Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
        orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
        pageColorPaint.setStyle(Paint.Style.FILL);
        pageColorPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));

        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // indicatorColor and selectedColor both start from the same strokeColor attribute;
        // setIndicatorColor and setSelectedColor can separate them later.
        indicatorColor = a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor);
        strokePaint.setColor(indicatorColor);
        strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
        selectedColor = a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        radius = a.getDimension(R.styleable.CirclePageIndicator_bigRadius, defaultRadius);
        smallRadius = a.getDimension(R.styleable.CirclePageIndicator_smallRadius, defaultSmallRadius);
        textSize = a.getDimension(R.styleable.CirclePageIndicator_textSize, defaultTextSize);
        snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);

        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Page-number text defaults to white when no textColor attribute is given.
        selectedTextColor= a.getColor(R.styleable.CirclePageIndicator_textColor, Color.WHITE);
        textPaint.setColor(selectedTextColor);

        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
        selectedType = 0;
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        // Without a pager there is no page count, so the spec size is used as it is.
        if (specMode == View.MeasureSpec.EXACTLY || pager == null) {
            //We were told how big to be
            result = specSize;
        }  else {
            //Calculate the width according the views count
            final int count = pager.getAdapter().getCount();
            // Each circle takes 2·radius, plus one radius of gap between neighbours. For example,
            // 4 pages, radius 5 and no padding give 40 + 15 + 1 = 56 pixels.
            result = (int)(getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + 1);

            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        // The short axis needs only one circle's diameter plus padding: radius 5 gives 11 pixels
        // when the spec is not EXACTLY.
        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int)(2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    public void resetRadius() {
        // Shrinks the big radius to the small one without invalidating or re-measuring, so the
        // change shows on the next draw.
        this.radius = smallRadius;
    }

    @Override
    public void onPageSelected(int position)
    {
        currentPage = position;
        invalidate();
        // Writes the 1-based page number into the bottom view; position 0 shows "1".
        bottomTextView.setText(position + 1 + "");

        // Forwarded after currentPage is updated, so the second listener sees the indicator's new
        // page.
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Any real pixel movement cancels a pending last-page drag, so only a drag that leaves the
        // pager in place can complete the sequence.
        if(positionOffsetPixels != 0)
        {
            reachedLast = false;
            scrolledBack = false;
        }
        scrollPosition = position;
        invalidate();

        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void redraw()
    {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Needs a bound pager, which holds whenever this runs as the pager's listener. Trace with
        // 5 pages on page 4: DRAGGING sets reachedLast. While onPageScrolled reports no pixel
        // offset, IDLE then sets scrolledBack and onLastPageReached fires.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && scrollPosition == pager.getAdapter().getCount() - 1)
        {
            reachedLast = true;
        }

        if (state == ViewPager.SCROLL_STATE_IDLE && scrollPosition == pager.getAdapter().getCount() - 1 && reachedLast)
        {
            scrolledBack = true;
        }
        // Both flags stay set after firing until a scroll with a non-zero pixel offset clears
        // them, so further state changes without movement notify again.
        if(reachedLast && scrolledBack && viewPageScrollListener != null)
        {
            viewPageScrollListener.onLastPageReached();
        }
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Fill Color for the indicator.
     *
     * @return fillColor
     */
    public int getFillColor()
    {
        return fillPaint.getColor();
    }

    /**
     * Orientation of the indicator.
     *
     * @return orientation
     */
    public int getOrientation()
    {
        return orientation;
    }

    /**
     * Page color for the indicator.
     *
     * @return pageColor
     */
    public int getPageColor()
    {
        return pageColorPaint.getColor();
    }

    /**
     * Radius of the circles in the indicator.
     *
     * @return radius
     */
    public float getRadius()
    {
        return radius;
    }

    /**
     * Stroke color of the indicator.
     *
     * @return strokeColor
     */
    public int getStrokeColor()
    {
        return strokePaint.getColor();
    }

    /**
     * Stroke width of the indicator.
     *
     * @return strokeWidth
     */
    public float getStrokeWidth()
    {
        return strokePaint.getStrokeWidth();
    }

    /**
     * Returns the view page scroll listener.
     *
     * @return onLastPageListener.
     */
    public OnLastPageListener getViewPageScrollView()
    {
        return viewPageScrollListener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Nothing is drawn until a pager is bound and its adapter has at least one page.
        if (pager == null)
        {
            return;
        }

        final int count = pager.getAdapter().getCount();
        if (count == 0)
        {
            return;
        }

        // When the adapter has shrunk below the stored page, the page moves to the last one and
        // this frame is skipped. setCurrentItem invalidates, so the next frame draws. Example: 3
        // pages with currentPage 5 selects page 2.
        if (currentPage >= count)
        {
            setCurrentItem(count - 1);
            return;
        }

        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        // The long axis runs along the circles and the short axis across them, so the same
        // placement code serves both orientations.
        if(orientation == HORIZONTAL)
        {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        }
        else
        {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Circle centres are 3·radius apart, one diameter plus a one-radius gap, matching the
        // spacing in measureWidth.
        final float threeRadius = radius * 3;
        final float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        if (centered)
        {
            // Centering shifts the start by half the free length minus half of count·3·radius.
            // Example: width 200, no padding, radius 5 and 4 pages give 5 + 100 − 30 = 75, so the
            // centres fall at 75, 90, 105 and 120.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        float dX;
        float dY;

        float pageFillRadius = radius;
        if (strokePaint.getStrokeWidth() > 0)
        {
            // The page fill is drawn inside the stroke: radius 10 with stroke width 2 gives a fill
            // radius of 9. With a zero stroke width the two radii are equal.
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        //Draw stroked circles
        for (int iLoop = 0; iLoop < count; iLoop++)
        {
            float drawLong = longOffset + (iLoop * threeRadius);
            if (orientation == HORIZONTAL)
            {
                dX = drawLong;
                dY = shortOffset;
            }
            else
            {
                dX = shortOffset;
                dY = drawLong;
            }
            // Only paint fill if not completely transparent
            if (pageColorPaint.getAlpha() > 0)
            {
                canvas.drawCircle(dX, dY, pageFillRadius, pageColorPaint);
            }

            // Only paint stroke if a stroke width was non-zero
            if (Math.abs(pageFillRadius - radius) > 0.00001)
            {
                // The selected circle always uses selectedColor on strokePaint, so a colour given
                // to setStrokeColor is overwritten before this circle is drawn.
                if(iLoop == currentPage)
                {
                    strokePaint.setColor(selectedColor);

                    // Without page numbers, a small circle marks the selection whether or not
                    // bottomViewVisible is set; with page numbers, every selected drawing needs
                    // bottomViewVisible.
                    if(!showPageNum)
                    {
                        canvas.drawCircle(dX, dY, smallRadius, strokePaint);
                    }
                    else
                    {
                        if (selectedType == 0)
                        {
                            textPaint.setColor(selectedTextColor);
                            if (bottomViewVisible)
                            {
                                canvas.drawCircle(dX, dY, radius, strokePaint);
                            }

                            // The paint's CENTER alignment centres the text horizontally, and its
                            // baseline sits 5 pixels below the circle centre.
                            float text_dY = dY + 5.0f;
                            if (bottomViewVisible)
                            {
                                // 第一个参数为写的字符串，第二个为x起始坐标，第三个为y起始坐标
                                canvas.drawText(String.valueOf(currentPage + 1), dX, text_dY, textPaint);
                            }
                        }
                        else
                        {
                            if (bottomViewVisible)
                            {
                                canvas.drawCircle(dX, dY, radius, strokePaint);
                            }
                        }
                    }
                }
                else
                {
                    // Unselected pages appear only while bottomViewVisible is true, as small
                    // circles in the fill paint.
                    if(bottomViewVisible)
                    {
                        strokePaint.setColor(indicatorColor);
                        canvas.drawCircle(dX, dY, smallRadius, fillPaint);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // For a vertical indicator the specs are swapped, so measureWidth receives the height spec
        // and the page count always sizes the long axis.
        if(orientation == HORIZONTAL)
        {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        }
        else
        {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState produced by onSaveInstanceState; requestLayout then lets the
        // restored page show.
        final SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    public void setBottomCurrentView(TextView bottomView)
    {
        this.bottomTextView = bottomView;
    }

    /**
     * Like the other setters below that do not invalidate, this takes effect on the next draw;
     * call redraw() to force one.
     */
    public void setBottomViewVisiable(boolean isVisiable)
    {
        this.bottomViewVisible = isVisiable;
    }

    /**
     * Sets whether or not the indicator should be centered.
     *
     * @param centered
     *      True if it should be centered, false if not.
     */
    public void setCentered(boolean centered)
    {
        this.centered = centered;
        invalidate();
    }

    /**
     * Set the current page of both the ViewPager and indicator.
     *
     * This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).
     *
     * @param item
     *      iLoop position to set the current page to.
     */
    public void setCurrentItem(int item) {
        // A pager must be bound first. The pager moves before currentPage changes, so both agree
        // by the time the redraw runs.
        if (pager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }

        pager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    /**
     * Sets the fill color for the indicator.
     *
     * @param fillColor
     *      fillColor ARGB value.
     */
    public void setFillColor(int fillColor)
    {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setIndicatorColor(int indicatorColor)
    {
        this.indicatorColor = indicatorColor;
    }

    public void setLeftImageClick(ImageView imageView)
    {
        imageView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // At the first page the click is ignored, so the index never goes below 0.
                int currentItem = pager.getCurrentItem();
                if (currentItem == 0)
                {
                    return;
                }
                setCurrentItem(currentItem - 1);
            }
        });
    }

    /**
     * Sets the page change listener for the indicator.
     *
     * @param listener
     *      Listener pointer.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * Sets the orientation of the indicator.
     *
     * @param orientation
     *      HORIZONTAL or VERTICAL.
     * @throws IllegalArgumentException
     *      If orientation is not HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation)
    {
        switch (orientation)
        {
            case HORIZONTAL:
            case VERTICAL:
                // Both valid orientations trigger a re-measure, because the measured width and
                // height swap with orientation.
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    /**
     * Sets the page color for the indicator.
     *
     * @param pageColor
     *      pageColor ARGB value.
     */
    public void setPageColor(int pageColor)
    {
        pageColorPaint.setColor(pageColor);
        invalidate();
    }

    /**
     * Sets the radius of the circles in the indicator.
     *
     * @param radius
     *      radius value.
     */
    public void setRadius(float radius)
    {
        this.radius = radius;
        invalidate();
    }

    public void setRightImageClick(ImageView imageView)
    {
        imageView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // There is no upper bound here. From the last of 5 pages, setCurrentItem(5) leaves
                // the ViewPager on page 4, since ViewPager clamps the index, while currentPage
                // becomes 5 until onDraw resets it to 4.
                int currentItem = pager.getCurrentItem();
                setCurrentItem(currentItem + 1);
            }
        });
    }

    public void setSelectedColor(int selectedColor)
    {
        this.selectedColor = selectedColor;
    }

    public void setSelectedTextColor(int selectedTextColor)
    {
        this.selectedTextColor = selectedTextColor;
    }

    public void setSelectedType(int selectedType)
    {
        this.selectedType = selectedType;
    }

    public void setShowPageNum(boolean isShowPageNum)
    {
        this.showPageNum = isShowPageNum;
    }

    /**
     * Sets whether or not the indicator should snap between pages.
     *
     * @param snap {@code true} if indicator should snap between pages, otherwise {@code false}.
     */
    public void setSnap(boolean snap)
    {
        this.snap = snap;
        invalidate();
    }

    /**
     * Sets the stroke color for the indicator.
     *
     * @param strokeColor
     *      strokeColor ARGB value.
     */
    public void setStrokeColor(int strokeColor)
    {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Sets the stroke width for the indicator.
     *
     * @param strokeWidth
     *      strokeWidth value.
     */
    public void setStrokeWidth(float strokeWidth)
    {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Sets the listener for the view page scroll.
     *
     * @param listener
     */
    public void setViewPageScrollView(OnLastPageListener listener)
    {
        this.viewPageScrollListener = listener;
    }

    /**
     * Set the ViewPager.
     *
     * @param view the ViewPager.
     */
    public void setViewPager(ViewPager view)
    {
        // Binding the same pager again does nothing; otherwise the previous pager first stops
        // using this view as its listener.
        if (pager == view) {
            return;
        }
        if (pager != null) {
            pager.setOnPageChangeListener(null);
        }
        // An adapter is required because measuring and drawing read its page count.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        pager = view;
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Parcelable state that holds only currentPage on top of the View's own saved state.
     */
    static class SavedState extends BaseSavedState
    {
        int currentPage;

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Reads the fields in the order writeToParcel wrote them: the View's state first, then
            // currentPage.
            currentPage = in.readInt();
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }

    /**
     * Receives onLastPageReached when a drag on the last page ends without moving the pager.
     */
    public static interface OnLastPageListener{
        public void onLastPageReached();
    }
}
