/*
 * Abstract View that draws a line chart in a fixed order on every onDraw: updateLayout lets the
 * subclass refresh its geometry, then come the background, the optional grid, the optional axis,
 * the extras, the polyline through points, the optional legend and an overlay. Subclasses supply
 * toPixelX and toPixelY to map data coordinates to pixels. They also fill in the shared geometry
 * fields (row and column sizes and counts, view size, padding, footer height) that drawGrid and
 * drawLegend read. Setters only store values and none calls invalidate, so changes show on the
 * next redraw. The view registers itself as its own touch listener, so a concrete subclass must
 * provide onTouch.
 */
package net.zenvotro.wincrm.frame.calendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

/**
 *
 * 折线图基类
 *
 */
public abstract class LineChartBaseView extends View implements View.OnTouchListener {

    /**
     * Data-space points, joined in list order by drawPolyline; toPixelX and toPixelY convert each
     * one when it is drawn.
     */
    protected ArrayList<PointF> points; // 关键点的集合

    /**
     * Index into points that is drawn in selectedPointColor; it defaults to 0, which matches the
     * first point.
     */
    protected int selectedIndex;

    /**
     * Node circle radius in raw pixels, used without density conversion.
     */
    protected int pointRadius;

    protected int primaryColor;

    protected int axisTextSize;

    private int legendTextSize;

    protected int headerTextColor;

    protected String headerText;

    protected String footerText;

    protected int footTextColor;

    /**
     * Pixels kept free at the bottom; drawGrid and drawLegend subtract it from viewHeight when
     * placing their lowest line or baseline.
     */
    protected int footerHeight = 40;

    protected Paint chartPaint;

    protected Paint legendPaint;

    protected boolean showLegend;

    protected boolean showAxis;

    protected boolean showPoints;

    protected boolean showGrid;

    protected boolean showTicks;

    protected int bgColor;

    protected int bgGridColor;

    protected int lineColor;

    protected int connectionNodeColor;

    protected int selectedPointColor;

    protected String legendText;

    protected String minLegendText;

    protected String maxLegendText;

    protected int legendTextColor;

    protected int maxLineColor;

    protected int minLineColor;

    /**
     * Pixel height of one grid row and width of one grid column. Nothing here assigns them, so
     * they stay 0 unless a subclass sets them.
     */
    protected float rowHeight;

    protected float columnWidth;

    protected int rowCount;

    protected int columnCount;

    /**
     * Pixel size that grid and legend positions are computed from. It starts at 0, is set through
     * the setters or by a subclass, and is separate from the measured View size.
     */
    protected int viewHeight;

    protected int viewWidth;

    protected int paddingTop;

    protected int paddingBottom;

    protected int paddingLeft;

    protected int paddingRight;

    public LineChartBaseView(Context context) {
        super(context);
        init();
    }

    public LineChartBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Text sizes are converted from 10sp to pixels so they follow the font scale, while
     * pointRadius and the spacing constants elsewhere stay in raw pixels.
     */
    private void init() {
        legendTextSize = ScreenUtils.spToPx(this.getContext(),10);
        axisTextSize = ScreenUtils.spToPx(this.getContext(),10);
        viewWidth = 0;
        viewHeight = 0;
        showGrid = false;
        showTicks = true;
        showAxis = false;
        showLegend = true;
        bgGridColor = Color.GREEN;
        bgColor = Color.GRAY;
        primaryColor = Color.GREEN;
        paddingLeft = 0;
        paddingBottom = 0;
        showPoints = false;
        lineColor = Color.GREEN;
        connectionNodeColor = Color.RED;
        selectedPointColor = Color.RED;
        pointRadius = 5;

        chartPaint = new Paint();
        chartPaint.setAntiAlias(true);

        points = new ArrayList<>();

        footTextColor = Color.WHITE;

        headerTextColor = Color.WHITE;

        legendPaint = new Paint();
        legendPaint.setAntiAlias(true);
        legendPaint.setStyle(Paint.Style.FILL);
        legendTextColor = Color.DKGRAY;
        maxLineColor = Color.GREEN;
        minLineColor = Color.RED;
        this.setOnTouchListener(this);
    }

    /**
     * 绘制图例。
     */
    private void drawLegendItem(Canvas canvas, int color, String text, int x, int y, int singleHeight) {

        // Draws a square swatch legendTextSize pixels wide whose bottom sits on the baseline y and
        // whose right edge is 5 px left of x, then the label starting at x. With a 30 px text
        // size, x 500 and y 295, the swatch spans 465..495 horizontally and 265..295 vertically.
        legendPaint.setColor(color);
        float left = x - legendTextSize - 5;
        float top = y - legendTextSize;
        canvas.drawRect(left, top, left + legendTextSize, top + legendTextSize, legendPaint);
        legendPaint.setColor(legendTextColor);
        if (text != null) {
            canvas.drawText(text, x, y, legendPaint);
        }

    }

    /**
     * Maps a data-space x to a horizontal pixel position; every drawing helper here goes through
     * it.
     */
    protected abstract float toPixelX(float x);

    public void setViewSize(int width, int height) {
        // Writes into the existing layout params object, so the view must already have params from
        // its parent or an earlier setLayoutParams.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        this.setLayoutParams(layoutParams);
    }

    protected abstract void drawAxis(Canvas canvas);

    protected void drawSegment(Canvas canvas, int color, PointF start, PointF end) {
        float x0 = toPixelX(start.x);
        float y0 = toPixelY(start.y);
        float x1 = toPixelX(end.x);
        float y1 = toPixelY(end.y);

        // Changes chartPaint's color as a side effect, so later drawing with chartPaint must set
        // its own color.
        chartPaint.setColor(color);
        canvas.drawLine(x0, y0, x1, y1, chartPaint);
    }

    protected void drawQuad(Canvas canvas, PointF p1, PointF p2, PointF p3, PointF p4, int color) {
        // Fills the closed outline p1, p2, p3, p4 and back to p1 with a fresh paint, leaving
        // chartPaint's color and style untouched.
        Path path = new Path();
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        float x1 = toPixelX(p1.x);
        float y1 = toPixelY(p1.y);
        float x2 = toPixelX(p2.x);
        float y2 = toPixelY(p2.y);
        float x3 = toPixelX(p3.x);
        float y3 = toPixelY(p3.y);
        float x4 = toPixelX(p4.x);
        float y4 = toPixelY(p4.y);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);
        canvas.drawPath(path, p);
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /**
     * Maps a data-space y to a vertical pixel position.
     */
    protected abstract float toPixelY(float y);

    /**
     * 绘制背景格子
     */
    protected void drawGrid(Canvas canvas) {
        // Horizontal lines run from paddingLeft to the right edge of the last column and are
        // stacked upward from endY, just above the footer. With viewHeight 400, paddingBottom 0,
        // footerHeight 40, rowCount 4 and rowHeight 50, the lines fall at y 360, 310, 260, 210 and
        // 160.
        chartPaint.setColor(bgGridColor);
        int startX = paddingLeft;
        int endY = viewHeight - paddingBottom - footerHeight;
        int rows = rowCount;
        int columns = columnCount;

        // No text is drawn here; this size and right alignment stay on chartPaint and apply to
        // later text drawn with it, such as the note in drawLegend.
        chartPaint.setTextSize(axisTextSize);
        chartPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < rows + 1; i++) {
            float startY = endY - i * rowHeight;
            float stopX = startX + columns * columnWidth;
            canvas.drawLine(startX, startY, stopX, startY, chartPaint);
        }
        // Draw grid columns
        chartPaint.setTextAlign(Paint.Align.RIGHT);
        // Only the inner vertical lines are drawn (columns - 1 of them), each from endY up to the
        // top row line at endY - rowCount * rowHeight.
        for (int i = 1; i < columns; i++) {
            float startY = endY;
            float stopX = startX + i * columnWidth;
            float stopY = viewHeight - rows * rowHeight - paddingBottom - footerHeight;
            canvas.drawLine(stopX, startY, stopX, stopY, chartPaint);
        }
    }

    public void setShowAxis(boolean showAxis) {
        this.showAxis = showAxis;
    }

    /**
     * Called at the start of every onDraw, so subclasses recompute their geometry here before any
     * drawing reads it.
     */
    protected abstract void updateLayout();

    /**
     * Empty hooks that subclasses may override: onDraw calls drawBackground first, drawExtras just
     * before the polyline, and drawOverlay last so it paints over everything.
     */
    protected void drawBackground(Canvas canvas) {
        // draw bg
    }

    protected void drawOverlay(Canvas canvas) {
    }

    public void setShowPoints(boolean showPoints) {
        this.showPoints = showPoints;
    }

    protected void drawExtras(Canvas canvas) {
    }

    protected void drawLegend(Canvas canvas) {
        // The widest of the three legend strings sets both the column's left edge and the row
        // height, so all items line up. With viewWidth 600, a widest text 80 px wide and 20 px
        // tall, footerHeight 40 and viewHeight 400, startX is 500, the note baseline is 325, and
        // the min, max and main items sit at 295, 265 and 235.
        legendPaint.setTextSize(legendTextSize);
        legendPaint.setColor(legendTextColor);

        // Stays an empty rectangle when all three strings are empty, which gives a row height of 0
        // and a left edge 20 px from the right.
        Rect proposedRect = new Rect();
        if (!TextUtils.isEmpty(legendText)) {
            // 看下将要显示的文字字符串在当前的画笔属性下占用的矩形范围
            legendPaint.getTextBounds(legendText, 0, legendText.length(), proposedRect);
        }
        if (!TextUtils.isEmpty(maxLegendText)) {
            Rect r1 = new Rect();
            legendPaint.getTextBounds(maxLegendText, 0, maxLegendText.length(), r1);
            if (r1.right - r1.left > proposedRect.right - proposedRect.left) {
                proposedRect = r1;
            }
        }
        if (!TextUtils.isEmpty(minLegendText)) {
            Rect r2 = new Rect();
            legendPaint.getTextBounds(minLegendText, 0, minLegendText.length(), r2);
            if (r2.right - r2.left > proposedRect.right - proposedRect.left) {
                proposedRect = r2;
            }
        }
        // Get longest width.
        int startX = viewWidth - (proposedRect.right - proposedRect.left) - 20;
        int singleHeight = (proposedRect.bottom - proposedRect.top);
        // The reference note is drawn with chartPaint, not legendPaint. In the default onDraw
        // order it therefore takes the line color set by drawPolyline, plus any size and alignment
        // that drawGrid left on it.
        int buttomLegendY = viewHeight - singleHeight - footerHeight - 15;

        // 显示文字提示
        canvas.drawText(this.getContext().getString(R.string.calendar_for_refer_only), startX, buttomLegendY, chartPaint);
        // Each item sits one text height plus 10 px above the previous baseline, so the stack
        // grows upward: the min line, then the max line, then the main line on top.
        int pinkLegendY = buttomLegendY - singleHeight - 10;
        drawLegendItem(canvas, minLineColor, minLegendText, startX, pinkLegendY, singleHeight);
        int greenLegendY = pinkLegendY - singleHeight - 10;
        drawLegendItem(canvas, maxLineColor, maxLegendText, startX, greenLegendY, singleHeight);
        int blueLegendY = greenLegendY - singleHeight - 10;
        drawLegendItem(canvas, lineColor, legendText, startX, blueLegendY, singleHeight);
    }

    protected void drawPolyline(Canvas canvas) {
        // Each pass draws the segment from point i to point i+1.
        chartPaint.setColor(lineColor);
        float x0;
        float y0;
        float x1 = -1;
        float y1 = -1;

        Paint nodePaint = new Paint();
        nodePaint.setStyle(Paint.Style.FILL);
        // 防止无数据引起RTE
        if (points.size() > 0) {
            for (int i = 0; i < points.size(); i++) {
                x0 = toPixelX(points.get(i).x);
                y0 = toPixelY(points.get(i).y);
                // The last point has no successor, so x1 and y1 are set to -1 and the segment is
                // skipped.
                if (i < points.size() - 1) {
                    x1 = toPixelX(points.get(i + 1).x);
                    y1 = toPixelY(points.get(i + 1).y);
                } else {
                    x1 = y1 = -1;
                }

                if (x1 != -1 && y1 != -1) {
                    canvas.drawLine(x0, y0, x1, y1, chartPaint);
                }

                // The node is drawn after the segment entering it and the one leaving it, so the
                // circle sits on top of both lines.
                if (showPoints) {
                    // Highlight the selected node
                    if (selectedIndex == i) {
                        nodePaint.setColor(selectedPointColor);
                    } else {
                        nodePaint.setColor(connectionNodeColor);
                    }
                    canvas.drawCircle(x0, y0, pointRadius, nodePaint);
                }
            }

            // When the last point is selected it is highlighted even with showPoints off; for
            // other indices the highlight depends on showPoints.
            if (selectedIndex == points.size() - 1) {
                x0 = toPixelX(points.get(selectedIndex).x);
                y0 = toPixelY(points.get(selectedIndex).y);
                nodePaint.setColor(selectedPointColor);
                canvas.drawCircle(x0, y0, pointRadius, nodePaint);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateLayout();
        drawBackground(canvas);
        if (showGrid) {
            drawGrid(canvas);
        }
        if (showAxis) {
            drawAxis(canvas);
        }
        drawExtras(canvas);
        drawPolyline(canvas);
        if (showLegend) {
            drawLegend(canvas);
        }
        drawOverlay(canvas);
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgGridColor(int bgGridColor) {
        this.bgGridColor = bgGridColor;
    }

    public void setConnectionNodeColor(int connectionNodeColor) {
        this.connectionNodeColor = connectionNodeColor;
    }

    public void setFootTextColor(int footTextColor) {
        this.footTextColor = footTextColor;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    public void setFooterString(String footerString) {
        this.footerText = footerString;
    }

    public void setHeaderString(String headerString) {
        this.headerText = headerString;
    }

    public void setHeaderTextColor(int headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public void setLegendString(String legendString) {
        this.legendText = legendString;
    }

    public void setLegendTxtColor(int legendTxtColor) {
        this.legendTextColor = legendTxtColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setMaxLegendString(String maxLegendString) {
        this.maxLegendText = maxLegendString;
    }

    public void setMaxLineColor(int maxLineColor) {
        this.maxLineColor = maxLineColor;
    }

    public void setMinLegendString(String minLegendString) {
        this.minLegendText = minLegendString;
    }

    public void setMinLineColor(int minLineColor) {
        this.minLineColor = minLineColor;
    }

    /**
     * Keeps the caller's list itself, so later edits to it appear on the next draw; a null list
     * makes drawPolyline throw on points.size().
     */
    public void setPoints(ArrayList<PointF> points) {
        this.points = points;
    }

    public void setSelectedPointColor(int selectedPointColor) {
        this.selectedPointColor = selectedPointColor;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /**
     * Sets only the value used for grid and legend placement; unlike setViewSize, it leaves the
     * View's layout params alone.
     */
    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }
}
