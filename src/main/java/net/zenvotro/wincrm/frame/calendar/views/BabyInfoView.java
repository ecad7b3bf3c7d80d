/*
 * Draws a growth chart made of a labelled grid, a shaded band between lower and upper
 * GrowthStandard curves, and the child's measurements, with a tooltip for a tapped point. Callers
 * set the axis units, counts and starts, the gender and the view type, then add Measurement
 * objects. updateLayout rebuilds the standard data for the visible x range, captures the view size
 * once and turns each Measurement into a clamped PointF in the inherited points list. That list is
 * built from points2 in the same order, so selectedIndex indexes both lists. A short tap selects a
 * point and redraws, and drawOverlay clears the selection after drawing it once.
 */
package net.zenvotro.wincrm.frame.calendar.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.standard.GrowthStandard;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;

@SuppressLint("UseSparseArrays")
public class BabyInfoView extends LineChartBaseView
{
    
    private  static final String TAG = BabyInfoView.class.getSimpleName();
    /**
     * 记录曲线上一个点的数据，体重公斤，高度cm，年龄
     */
    public class Measurement
    {
        /**
         * The point's x position in months: getMonthAge supplies the starting value, and the
         * constructor adds a fraction to it.
         */
        public float percentile;
        public float weightKg;
        public float heightCm;
        public float bmi;
        public int ageMonths;
        public String birthDate;
        
        public Measurement(float h, float w, int age, String birth)
        {
            heightCm = h;
            weightKg = w;
            // Body mass index with height converted to metres, e.g. 10 kg at 80 cm gives 10 / (0.8
            // * 0.8) = 15.625; float division by a zero height yields an infinite or NaN value
            // rather than an exception.
            bmi = w / ((h / 100) * (h / 100));
            ageMonths = age;
            birthDate = birth;
            percentile = GrowthRecordManager.getInstance().getMonthAge(birthDate, ageMonths);
            float dis = 0f;
            // For ageMonths of 1 or more, the fraction is |ageMonths minus daysBetween(birth,
            // birth plus the whole months)| divided by the day span of the month that follows. For
            // example, a difference of 15 over a span of 30 adds 0.5.
            if (ageMonths >= 1) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(TimeUtils.parseDate(birthDate, "yyyy-MM-dd"));
                    Calendar temp = TimeUtils.copyCalendar(cal);
                    temp.add(Calendar.MONTH, (int)percentile);
                    dis = Math.abs(ageMonths - TimeUtils.daysBetween(cal.getTime(), temp.getTime()));
                    
                    Calendar current = parseCalendar(birth);
                    current.add(Calendar.MONTH, (int)percentile);
                    Date begin = current.getTime();
                    current.add(Calendar.MONTH, 1);
                    current.add(Calendar.DAY_OF_MONTH, -1);
                    dis = dis * 1.0f / Math.abs(TimeUtils.daysBetween(begin, current.getTime()));
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
            percentile += dis;
        }
    }
    
    /** 点值 **/
    private ArrayList<Measurement> points2;
    
    /** 每天的值 **/
    private HashMap<Integer, GrowthStandard> dataByDay;
    /** 是否是男 **/
    public boolean isMale;
    
    /**
     * Axis scale: each column covers xUnitValue x units and each row covers yUnitValue y units,
     * counted from xUnitStart and yUnitStart. xUnitName is appended to the x tick labels, and
     * yUnitName labels the top row.
     */
    private int xUnitValue;
    private String xUnitName;
    private int yUnitValue;
    private String yUnitName;
    private float xUnitStart;
    private float yUnitStart;
    
    /**
     * 10 selects height in computePoints and drawExtras, while drawOverlay chooses the weight text
     * for 11.
     */
    private int viewType;
    private int textSize;
    
    /**
     * Tick labels indexed by x value, loaded from the month_age_arr resource in init.
     */
    private String[] monthAgeLabels;
    
    
    /**
     * Width in raw pixels of the y-label column; the y axis is drawn at this x, and the plot
     * starts at paddingLeft plus this value.
     */
    private int leftPadding;
    
    /**
     * Tap tracking from ACTION_DOWN to ACTION_UP in onTouch.
     */
    private boolean touchActive;
    private float touchStartX;
    private float touchStartY;
    private long touchStartTime;

    public BabyInfoView(Context context)
    {
        super(context);
        init();
    }

    public BabyInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    /**
     * Returns an empty string when the index is outside the label array; xUnitName is appended to
     * every label except index 0.
     */
    private String getAgeLabel(int index) {
        String ret = "";
        if (index >= 0 && index < monthAgeLabels.length) {
            ret = monthAgeLabels[index];
            if (xUnitName != null && index > 0) {
                ret += xUnitName;
            } 
        }
        return ret;
    }
    
    /**
     * Uses the yyyy-MM-dd pattern that Measurement also expects for birth dates.
     */
    private Calendar parseCalendar(String birthDate) {
        Date date = TimeUtils.parseDate(birthDate, "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
    
    /**
     * The first point whose pixel position is within 20 px on both axes is selected; a miss sets
     * selectedIndex to -1, and invalidate redraws in either case.
     */
    private void handleClick(float x, float y) {
        int result = -1;
        for (int i = 0; i < points.size(); i++) {
            if (isNearPoint(points.get(i), x, y)) {
                result = i;
                Logger.debugObjects(TAG," got a click event x value = " + points.get(i).x + " y value = " + points.get(i).y);
                break;
            }
        }
        selectedIndex = result;
        invalidate();
    }
    
    private boolean isNearPoint(PointF p, float x, float y)
    {
        float px = toPixelX(p.x);
        float py = toPixelY(p.y);
        return Math.abs(px - x) < 20 && Math.abs(py - y) < 20;
    }
    
    /**
     * Returns {height, width} of the text bounds in that order; callers use [0] for vertical
     * offsets and [1] for horizontal ones.
     */
    private int[] measureText(Paint paint, String label) {
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        int[] size = {bounds.bottom - bounds.top, bounds.right - bounds.left};
        return size;
    }

    /**
     * paddingTop holds the plot width set in updateLayout. With width 600, 12 columns and
     * xUnitValue 1, each unit is 50 px, so x 3 with xUnitStart 0, paddingLeft 20 and leftPadding
     * 35 maps to 150 + 55 = 205.
     */
    @Override
    protected float toPixelX(float x) {
        float p2pX = (float)paddingTop / (columnCount * xUnitValue);
        return p2pX * (x - xUnitStart) + paddingLeft + leftPadding;
        
    }
    
    /**
     * paddingRight holds the plot height, and y grows upward from the baseline above paddingBottom
     * and footerHeight. With a height of 400, 8 rows of 5 and a start of 40, each unit is 10 px,
     * so y 50 sits 100 px above the baseline.
     */
    @Override
    protected float toPixelY(float y)
    {
        float p2pY = (float)paddingRight / (rowCount * yUnitValue);
        return viewHeight - paddingBottom - footerHeight - p2pY * (y - yUnitStart);
    }

    public Measurement createPoint(float heightCm, float weightKg, int ageMonths, String birthDate) {
        return new Measurement(heightCm, weightKg, ageMonths, birthDate);
    }
    
    public void addPoint(Measurement point) {
        points2.add(point);
    }
    
    /**
     * Only the Measurement list is cleared; points catches up at the next computePoints.
     */
    public void clearPoints()
    {
        points2.clear();
    }
    
    /**
     * textSize converts 12 sp to pixels, while leftPadding stays a raw 35 px; gender starts as
     * male and no point is selected.
     */
    public void init()
    {
        monthAgeLabels = getContext().getResources().getStringArray(R.array.month_age_arr);
        textSize = ScreenUtils.spToPx(getContext(), 12);
        xUnitStart = 0;
        yUnitStart = 0;
        
        selectedIndex = -1;
        points2 = new ArrayList<Measurement>();
        isMale = true;
        
        leftPadding = 35;
    }

    /**
     * Only "1" means male; any other non-null string switches to the Alt curves, and null keeps
     * the current gender.
     */
    public void setGender(String gender)
    {
        if (gender != null) {
            isMale = gender.equals("1");
        }
    }
    
    public void setBabyBirthday(String birthday) {
    }
    
    public void setViewType(int type)
    {
        viewType = type;
    }
    
    public void setXUnitValue(int value)
    {
        xUnitValue = value;
    }
    
    public void setXUnitName(String name)
    {
        xUnitName = name;
    }
    
    public void setYUnitValue(int value)
    {
        yUnitValue = value;
    }
    public void setYUnitName(String name)
    {
        yUnitName = name;
    }
    /**
     * Column width and row height are derived from these counts only on the first updateLayout, so
     * set the counts before the view is laid out.
     */
    public void setXUnitCount(int count)
    {
        columnCount = count;
    }
    
    public void setYUnitCount(int count)
    {
        rowCount = count;
    }

    /**
     *  设置x轴初始刻度
     * @param xStart
     */
    public void setXUnitStart(float xStart) {
        xUnitStart = xStart;
    }
    
    /**
     *  设置y轴初始刻度
     * @param yStart
     */
    public void setYUnitStart(float yStart) {
        yUnitStart = yStart;
    }

    @Override
    protected void drawGrid(Canvas canvas)
    {
        // xStart is the plot's left edge and yStart its bottom baseline, in pixels.
        int xStart = paddingLeft + leftPadding;
        int yStart = viewHeight - paddingBottom - footerHeight;
        if (showGrid) {
            // draw background
            chartPaint.setColor(bgColor);
            canvas.drawRect(xStart, 0, viewWidth, yStart, chartPaint);
        }
        
        // draw left axis
        chartPaint.setColor(bgGridColor);
        // Both axes start at leftPadding, to the left of the plot's own edge at xStart.
        canvas.drawLine(leftPadding, 0, leftPadding, yStart, chartPaint);
        // draw bottom axis
        canvas.drawLine(leftPadding, yStart, viewWidth, yStart, chartPaint);
        
        
        int rCount = rowCount;
        int cCount = columnCount;
        chartPaint.setTextSize(axisTextSize);
        // the label keeps its previous value when the top row has no unit name
        String indexStr = null;
        // draws horizontal grid lines
        for (int i = 0; i <= rCount; i++)
        {
            float startX = xStart;
            float y = yStart - i * rowHeight;
            float startY = y;
            float endX = paddingLeft + cCount * columnWidth;
            float endY = y;
            
            if (i > 0) {
                chartPaint.setColor(bgGridColor);
                canvas.drawLine(startX, startY, endX, endY, chartPaint);
                if (i < rCount) {
                    int intervalVal = (int)(yUnitValue * i + yUnitStart);
                    indexStr = String.valueOf(intervalVal);
                } else {
                    if (yUnitName != null) {
                        indexStr = yUnitName;
                    }
                }
                if (!TextUtils.isEmpty(indexStr)) {
                    int[] textSize = measureText(chartPaint, indexStr);
                    float textY = y + textSize[0] + 5;
                    // Before the top label is drawn, a light rectangle is filled over the label
                    // column from the top down to bgHeight.
                    if (i == rCount) {
                        chartPaint.setColor(0xffEAEDE9);
                        float bgHeight = 5 + (textSize[0] + textY);
                        canvas.drawRect(0, 0, leftPadding, bgHeight, chartPaint);
                    }
                    chartPaint.setColor(headerTextColor);
                    // Centres the label horizontally within the leftPadding column.
                    canvas.drawText(indexStr, (leftPadding - textSize[1]) / 2, textY, chartPaint);
                }
            }
        }
        
        // draws vertical grid lines
        for (int i = 0; i <= cCount; i++)
        {
            float x = xStart + i * columnWidth;
            float startX = x;
            float startY = yStart;
            float endX = startX;
            float endY = viewHeight - rCount * rowHeight - paddingBottom - footerHeight;
            // Only interior vertical lines are drawn, but every column except the last gets a
            // label centred on its line.
            if (i > 0 && i < cCount) {
                chartPaint.setColor(bgGridColor);
                canvas.drawLine(startX, startY, endX, endY, chartPaint);
            }
            
            if (i < cCount) {
                // Column i shows the label at index xUnitValue*i+xUnitStart, so with xUnitValue 2
                // every second label appears.
                String ageStr = getAgeLabel((int)(xUnitValue * i + xUnitStart));
                int[] ageSize = measureText(chartPaint, ageStr);
                chartPaint.setColor(headerTextColor);
                canvas.drawText(ageStr, x - ageSize[1] / 2, startY + ageSize[0] + 5, chartPaint);
            }
        }
    }
    @Override
    protected void drawAxis(Canvas canvas)
    {
        
    }

    @Override
    protected void drawOverlay(Canvas canvas)
    {
        // Draws a rounded tooltip above the selected point showing its weight or height.
        if (selectedIndex >= 0) {
            PointF point = points.get(selectedIndex);
            float cx = toPixelX(point.x);
            float cy = toPixelY(point.y);

            chartPaint.setColor(Color.argb(170, 0, 0, 0));
            chartPaint.setTextSize(textSize);
            
            String str;
            Measurement measure = points2.get(selectedIndex);
            // 11: weight chart, otherwise height chart
            if (viewType == 11) {
                str = getContext().getString(R.string.calendar_weight) + measure.weightKg + getContext().getString(R.string.calendar_weight_unit);
            } else {
                str = getContext().getString(R.string.calendar_height) + measure.heightCm + getContext().getString(R.string.calendar_height_unit);
            }
            
            // draws text container
            Rect bounds = new Rect();
            chartPaint.getTextBounds(str, 0, str.length(), bounds);
            float w, h;

            w = (float)(bounds.right - bounds.left);
            h = (float)(bounds.bottom - bounds.top);

            float leftPadding = 10.0f;
            float rightPadding = 10.0f;
            float bottomPadding = 10.0f;
            float topPadding = 10.0f;

            // The box spans the text width plus 10 px on each side; its bottom is 10 px above the
            // point and its top is h+30 px above it.
            float left = cx - w / 2.0f - leftPadding;
            float right = cx + w / 2.0f + rightPadding;
            float bottom = cy - bottomPadding;
            float top = cy - h - 30;

            // These shifts keep the box 10 px inside each edge. They run left, top, right, bottom,
            // so the right and bottom shifts win when the box is larger than the view.
            if (left < 0) {
                float shift = (10 - left);
                left += shift;
                right += shift;
            }

            if (top < 0) {
                float shift = (10 - top);
                top += shift;
                bottom += shift;
            }

            if (right > viewWidth) {
                float shift = (right - (viewWidth - 10));
                right -= shift;
                left -= shift;
            }

            if (bottom > viewHeight) {
                float shift = (bottom - (viewHeight - 10));
                bottom -= shift;
                top -= shift;
            }

            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 10.0f, 10.0f, chartPaint);
            
            // draws text
            float x, y;
            chartPaint.setColor(Color.argb(255, 255, 255, 255));

            x = left + leftPadding;
            y = top + topPadding + (bounds.bottom - bounds.top) - bottomPadding / 2;

            canvas.drawText(str, x, y, chartPaint);
            
            // Clearing the selection makes the tooltip appear in this draw only; the next redraw
            // leaves it out unless another tap selects a point.
            selectedIndex = -1;
        }
    }
    protected void computePoints()
    {
        points.clear();
        // y is clamped to the grid's range, e.g. start 40, 8 rows of 5: max 80, so 85 is drawn at
        // 80 and 38 at 40.
        float max = yUnitStart + rowCount * yUnitValue;
        for (int i = 0; i < points2.size(); i++) {
            Measurement measurement = points2.get(i);
            PointF point = new PointF();
            point.x = measurement.percentile;
            // A negative x is drawn at 0.
            if (point.x < 0) {
                point.x = 0;
            }
            // 10: height chart, otherwise weight chart
            if (viewType == 10) {
                point.y = measurement.heightCm;
            } else {
                point.y = measurement.weightKg;
            }
            if (point.y > max) {
                point.y = max;
            }
            if (point.y < yUnitStart) {
                point.y = yUnitStart;
            }
            points.add(point);
        }
    }
    @Override
    protected void updateLayout()
    {
        // dataByDay is rebuilt on every layout for each integer x from xUnitStart up to the last
        // column inclusive; e.g. start 0 with 12 columns of 1 gives keys 0 to 12.
        if (dataByDay == null) {
            dataByDay = new HashMap<Integer, GrowthStandard>();
        }
        dataByDay.clear();
        int beginDay = (int)xUnitStart;
        int endDay = (int)(xUnitStart+ columnCount * xUnitValue);
        for (int i = beginDay; i <= endDay; i++)
        {
            GrowthStandard ds = new GrowthStandard(i);
            // An entry with any non-positive bound, for either gender, is left out of the band.
            if (ds.getHeightHigh() > 0 && 
                ds.getWeightHigh() > 0 && 
                ds.getHeightLow() > 0 && 
                ds.getWeightLow() > 0 && 
                ds.getHeightHighAlt() > 0 && 
                ds.getWeightHighAlt() > 0 && 
                ds.getHeightLowAlt() > 0 && 
                ds.getWeightLowAlt() > 0) {
                dataByDay.put(i, ds);
            }
        }
        // The view size is captured only while it is still 0. paddingTop and paddingRight then
        // hold the plot width and height that toPixelX and toPixelY use.
        if (viewWidth == 0)
        {
            viewWidth = getWidth();
            paddingTop = viewWidth - paddingLeft * 2;
            columnWidth = (float)paddingTop / (float)columnCount;
        }
        if (viewHeight == 0)
        {
            viewHeight = getHeight();
            paddingRight = viewHeight - paddingBottom * 2 - footerHeight - 1;
            rowHeight = (float)paddingRight / (float)rowCount;
        }
        computePoints();
    }
    @Override
    protected void drawExtras(Canvas canvas)
    {
        ArrayList<PointF> maximum = new ArrayList<PointF>();
        ArrayList<PointF> minimum = new ArrayList<PointF>();
        // The TreeMap orders entries by key so the curve points run left to right, which HashMap
        // iteration does not guarantee; each point's x comes from getMonth, not from the key.
        Collection<GrowthStandard> cdp = new TreeMap<Integer, GrowthStandard>(dataByDay).values();
        for (GrowthStandard obj : cdp)
        {
            PointF minLine = new PointF();
            PointF maxLine = new PointF();
            
            minLine.x = obj.getMonth();
            maxLine.x = obj.getMonth();
            if (viewType == 10) {
                if (isMale) {
                    minLine.y = obj.getHeightLow();
                    maxLine.y = obj.getHeightHigh();
                } else {
                    minLine.y = obj.getHeightLowAlt();
                    maxLine.y = obj.getHeightHighAlt();
                }
            } else {
                if (isMale) {
                    minLine.y = obj.getWeightLow();
                    maxLine.y = obj.getWeightHigh();
                } else {
                    minLine.y = obj.getWeightLowAlt();
                    maxLine.y = obj.getWeightHighAlt();
                }
            }
            minimum.add(minLine);
            maximum.add(maxLine);
        }
        
        // draws min and max lines and the area between them
        int fillColor = Color.argb(25, 64, 165, 196);
        
        int minLen = minimum.size();
        // Each neighbouring pair fills the quad between the two curves and draws both boundary
        // segments; with fewer than two standards, nothing is drawn.
        for (int i = 0; i < minLen - 1; i++) {
            PointF mnPivot1 = minimum.get(i);
            PointF mnPivot2 = minimum.get(i + 1);
            PointF mnPivot3 = maximum.get(i + 1);
            PointF mnPivot4 = maximum.get(i);
            drawQuad(canvas, mnPivot1, mnPivot2, mnPivot3, mnPivot4, fillColor);
            
            mnPivot1 = minimum.get(i);
            mnPivot2 = minimum.get(i + 1);
            drawSegment(canvas, minLineColor, mnPivot1, mnPivot2);
            
            mnPivot1 = maximum.get(i);
            mnPivot2 = maximum.get(i + 1);
            drawSegment(canvas, maxLineColor, mnPivot1, mnPivot2);
        }
    }
    /**
     * A tap counts when ACTION_UP comes within 500 ms of ACTION_DOWN and within 20 px on each
     * axis; any other gesture selects nothing, and the method always returns true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        
        final int eventAction = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        switch (eventAction) {
        case MotionEvent.ACTION_DOWN:
            if(!touchActive) {
                touchActive = true;
                touchStartTime = System.currentTimeMillis();
                touchStartX = x;
                touchStartY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
            if(touchActive) {
                touchActive = false;
                if (System.currentTimeMillis() - touchStartTime > 500) {
                    Logger.debugObjects(TAG," got a click event time too long");
                } else {
                    if (Math.abs(touchStartX - x) > 20 || Math.abs(touchStartY - y) > 20) {
                        
                    } else {
                        handleClick(x, y);
                    }
                }
            }
            break;
        }
        return true;
    }
    
}
