/*
 * Growth screen for the first child from the base class, with two views swapped by a switch
 * button: a growth tree drawing and a pair of weight and height curve charts. Each chart covers
 * the first year in two six-month pages. onCreate registers with GrowthRecordManager and
 * configures both charts. The data loads, the tree sizing and the sliding drawer setup wait for
 * the first global layout of the decor view, so the measured heights they read are available. The
 * record callbacks bind points only for the current child's id, onRecordsChanged repeats both
 * refreshes, and onDestroy removes the listener and releases the tree's bitmaps.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineRecordListener;
import net.zenvotro.wincrm.frame.calendar.views.BabyInfoView;
import net.zenvotro.wincrm.frame.calendar.views.GrowthTreeView;
import net.zenvotro.wincrm.frame.calendar.views.WinSlidingDrawer;
import net.zenvotro.wincrm.frame.calendar.views.WinSlidingDrawer.SlidingListener;

public class GrowthTreeActivity extends GrowthBaseActivity implements OnClickListener,
        VaccineRecordListener, SlidingListener {
    /**
     * 0 shows growthView (the tree) and 1 shows babyInfoLayout (the charts); it starts at 0 to
     * match the tree-mode button image set in toggleChartMode.
     */
    private int chartMode = 0;
    private GrowthTreeView growthView;
    private LinearLayout babyInfoLayout;
    private BabyInfoView weightView;
    private BabyInfoView heightView;
    private LinearLayout babyInfoSpace;
    private TextView birthDateView;

    private View chartTips;

    private View weightPreBtn;
    private View weightNextBtn;
    private View heightPreBtn;
    private View heightNextBtn;
    private TextView weightTitle;
    private TextView heightTitle;

    private GrowthRecordManager dataManager;

    private int chartHeight;

    private WinSlidingDrawer slidingDrawer;
    private View specView;

    private ImageView switchButton;
    private View growthTreeTop;
    
    /**
     * Set to this in onCreate; toggleChartMode uses it as the context for stats events.
     */
    public Activity activity;
    
    /**
     * Only setupHeightChart calls this, to size the spacer from the tree view's bottom height.
     */
    private void setBabyInfoSpaceHeight(int height) {
        ViewGroup.LayoutParams params = babyInfoSpace.getLayoutParams();
        params.height = height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        babyInfoSpace.setLayoutParams(params);
    }

    /**
     * Type 10 sets up a height chart in cm, and any other type, 11 in practice, a weight chart in
     * kg. Both use 5 Y units and 7 X units of one month from 0. The colour fields it reads are set
     * by initColors, which onCreate calls first; otherwise they would all be 0.
     */
    @SuppressWarnings("deprecation")
    private void setupChart(BabyInfoView chartView, int type) {
        chartView.setShowAxis(false);
        chartView.setShowGrid(true);
        chartView.setShowPoints(true);
        chartView.setConnectionNodeColor(lineColor);
        chartView.setViewType(type);

        // 设置宝宝性别
        chartView.setGender(this.child.getSex());

        // 设置各种颜色
        chartView.setFootTextColor(textColor);
        chartView.setHeaderTextColor(textColor);
        chartView.setLineColor(lineColor);
        chartView.setConnectionNodeColor(connectionNodeColor);
        chartView.setSelectedPointColor(selectedPointColor);
        chartView.setBgColor(bgColor);
        chartView.setBgGridColor(bgGridColor);

        // 设置宝宝生日
        chartView.setBabyBirthday(this.child.getBirthday());

        // 设置宝宝生长曲图例显示
        chartView.setShowLegend(true);
        chartView.setMaxLineColor(maxLineColor);
        chartView.setMinLineColor(minLineColor);

        // 设置Y轴坐标
        if (type == 10) {
            // 身高
            chartView.setYUnitCount(5);
            // Height starts the Y axis at 40 with a step of 10; setHeightPage later changes the
            // start per page.
            chartView.setYUnitValue(10);
            chartView.setYUnitName("cm");
            chartView.setYUnitStart(40f);
            chartView.setLegendString(this.getString(R.string.calendar_baby_height_txt, this.child.getName()));
            chartView.setMaxLegendString(this.getString(R.string.calendar_baby_max_height_txt));
            chartView.setMinLegendString(this.getString(R.string.calendar_baby_min_height_txt));
        } else {
            // 体重
            chartView.setYUnitCount(5);
            // Weight starts the Y axis at 2 with a step of 2; setWeightPage later moves the start
            // to 4 on the second page.
            chartView.setYUnitValue(2);
            chartView.setYUnitName("kg");
            chartView.setYUnitStart(2f);
            chartView.setLegendString(this.getString(R.string.calendar_baby_weight_txt, this.child.getName()));
            chartView.setMaxLegendString(this.getString(R.string.calendar_baby_max_weight_txt));
            chartView.setMinLegendString(this.getString(R.string.calendar_baby_min_weight_txt));
        }

        // 设置X轴坐标
        chartView.setXUnitCount(7);
        chartView.setXUnitValue(1);
        chartView.setXUnitStart(0f);
        chartView.setXUnitName(this.getString(R.string.calendar_month_age));
        chartView.invalidate();
    }

    /**
     * Points are cleared first, so each load replaces the old curve, and a null or empty list
     * leaves the chart empty. Each record supplies getWeight, getPrice and getStock, measured
     * against the child's birthday.
     */
    private void bindChartData(BabyInfoView chartView, List<ProductSpec> list) {
        chartView.clearPoints();
        if (list != null && !list.isEmpty()) {
            for (ProductSpec item : list) {
                chartView.addPoint(chartView.createPoint(item.getWeight(),
                        item.getPrice(),
                        item.getStock(),
                        this.child.getBirthday()));
            }
        }
        chartView.invalidate();
    }

    /**
     * Two pages: the left one covers months 0 to 6 with a Y start of 2, the right one months 6 to
     * 12 with a Y start of 4. Only the button that leads to the other page is visible.
     */
    private void setWeightPage(boolean isRight) {
        int axisStart = 2;
        int start = 0;
        int end = 6;
        if (isRight) {
            axisStart = 4;
            start = 6;
            end = 12;

        }
        setWeightTitle(start, end);
        weightView.setXUnitStart(start);
        weightView.setYUnitStart(axisStart);
        weightView.invalidate();
        weightNextBtn.setVisibility(isRight ? View.INVISIBLE : View.VISIBLE);
        weightPreBtn.setVisibility(isRight ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Works like setWeightPage, with Y starts of 40 and 50. It also sets the Y step back to 10 on
     * each call.
     */
    private void setHeightPage(boolean isRight) {
        int axisStart = 40;
        int start = 0;
        int end = 6;
        if (isRight) {
            axisStart = 50;
            start = 6;
            end = 12;

        }
        setHeightTitle(start, end);
        heightView.setXUnitStart(start);
        heightView.setYUnitStart(axisStart);
        heightView.setYUnitValue(10);
        heightView.invalidate();
        heightNextBtn.setVisibility(isRight ? View.INVISIBLE : View.VISIBLE);
        heightPreBtn.setVisibility(isRight ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The child's name and the month range are passed as format arguments, for example 0 and 6 for
     * the first page.
     */
    private void setWeightTitle(int start, int end) {
        weightTitle.setText(this.getString(R.string.calender_curve_weight_title, this.child.getName(), start, end));
    }

    private void setHeightTitle(int start, int end) {
        heightTitle.setText(this.getString(R.string.calender_curve_height_title, this.child.getName(), start, end));
    }

    @Override
    public void onDrawerOpened() {
    }

    /**
     * The drawer's maximum height can only be read once the inflated spec view has been laid out.
     * The listener removes itself after its first call, so this sizing happens once.
     */
    private void setupSlidingDrawer() {
        specView = LayoutInflater.from(this).inflate(R.layout.wincrm_acvt_cldr_height_weight_spec_layout, null);
        
        slidingDrawer.setView(specView);
        specView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int height = specView.getHeight();
                slidingDrawer.setMaxMainHeight(height);
                specView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            
        });
    }

    private int textColor;
    private int lineColor;
    private int connectionNodeColor;
    private int selectedPointColor;
    private int bgColor;
    private int bgGridColor;
    private int maxLineColor;
    private int minLineColor;

    /**
     * Fixed colours for both charts; they have to be set before setupHeightChart and
     * setupWeightChart run.
     */
    private void initColors() {
        textColor = Color.parseColor("#939393");
        lineColor = Color.parseColor("#98CE42");
        connectionNodeColor = Color.parseColor("#98CE42");
        selectedPointColor = Color.parseColor("#98CE42");
        bgColor = Color.parseColor("#FFFFFF");
        bgGridColor = Color.parseColor("#FBFBFB");
        maxLineColor = Color.parseColor("#F0C9C8");
        minLineColor = Color.parseColor("#CCE3ED");
    }

    /**
     * 0 means the width has not been computed yet; getScreenWidth fills it on first use.
     */
    private int screenWidth;

    /**
     * Starts from the decor view's height and subtracts the top bar's height and vertical margins,
     * then growthView's vertical margins. For example, 1920 minus (200 + 10 + 10), minus (0 + 20),
     * gives 1680. Both casts assume the parents are LinearLayouts.
     */
    private int calcChartHeight() {
        chartHeight = this.getWindow().getDecorView().getHeight();
        int otherHeight = growthTreeTop.getHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) growthTreeTop.getLayoutParams();
        if (lp != null) {
            otherHeight += lp.topMargin + lp.bottomMargin;
        }
        chartHeight -= otherHeight;
        lp = (LinearLayout.LayoutParams) growthView.getLayoutParams();
        if (lp != null) {
            chartHeight -= lp.topMargin + lp.bottomMargin;
        }
        return chartHeight;
    }

    /**
     * The record's fields hold other data here: getPrice is the weight, getWeight the height and
     * getColorCode the size. With no record, the tree gets 0, 0 and a null size.
     */
    private void refreshGrowthTree() {
        ProductSpec record = GrowthRecordManager.getInstance().getFirstYearRecord(this.child);
        String size = null;
        float height = 0;
        float weight = 0;
        if (record != null) {
            size = record.getColorCode();
            weight = record.getPrice();
            height = record.getWeight();
        }
        growthView.setBabyHeight(height);
        growthView.setBabyWeight(weight);
        growthView.setData(this.child.getBirthday(), size, this.child.getSex());
        // Needs measured views, which is why the first call runs from the global layout listener
        // in onCreate.
        int height1 = this.calcChartHeight();
        growthView.setSize(getScreenWidth(), height1);
    }

    /**
     * Asks for the first year, from the birthday to the day before the first birthday: a birthday
     * on the 15th gives an end date on the 14th, twelve months later. The birthday is parsed as
     * yyyy-MM-dd.
     */
    private void refreshCurveData() {
        String startDate = this.child.getBirthday();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeUtils.parseDate(startDate, "yyyy-MM-dd"));
        calendar.add(Calendar.MONTH, 12);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String endDate = TimeUtils.formatDate(calendar.getTime());
        dataManager.loadWeightRecords(this.child, startDate, endDate);
        dataManager.loadHeightRecords(this.child, startDate, endDate);
    }

    /**
     * Chart width and view width are both the screen width.
     */
    private void setupWeightChart() {
        setupChart(weightView, 11);
        weightView.setViewSize(getChartWidth(), getChartViewWidth());
    }

    private void setupHeightChart() {
        setupChart(heightView, 10);
        heightView.setViewSize(getChartWidth(), getChartViewWidth());
        // The spacer height is 35 less than the tree view's bottom height.
        int height = growthView.getBottomHeight() - 35;
        setBabyInfoSpaceHeight(height);
    }

    /**
     * Swaps which view is visible and sets the button image for the next tap. It records FC_B201
     * when the charts are shown and FC_B202 when the tree is shown.
     */
    private void toggleChartMode() {
        String eventId = "";
        if (chartMode == 0) {
            chartMode = 1;
            growthView.setVisibility(View.GONE);
            babyInfoLayout.setVisibility(View.VISIBLE);
            switchButton.setImageResource(R.drawable.wincrm_btn_cldr_2_tree);
            eventId = "FC_B201";
        } else {
            chartMode = 0;
            growthView.setVisibility(View.VISIBLE);
            babyInfoLayout.setVisibility(View.GONE);
            switchButton.setImageResource(R.drawable.wincrm_btn_cldr_2_curver);
            eventId = "FC_B202";
        }
        WinStatUtils.addEvent(activity, eventId, FeedbackMessages.getMessage(eventId));
    }

    /**
     * Returned to the base class, which reports it through setPageInfo together with pfc.
     */
    @Override
    protected String getPageId() {
        return "FC_B200";
    }

    @Override
    public void onGrowthLogDatesLoaded(Collection<String> dates, String childId, String minRange,
            String maxRange) {
        // empty implement
    }

    /**
     * Records for any other child id are dropped, so a late result for a previous child never
     * reaches the chart.
     */
    @Override
    public void onHeightRecordsLoaded(List<ProductSpec> records, String childId) {
        if (this.child.getItemId().equals(childId)) {
            bindChartData(heightView, records);
        }
    }

    @Override
    protected String getPageDescription() {
        return getString(R.string.calendar_growth_tree);
    }
    
    @Override
    public void onWeightRecordsLoaded(List<ProductSpec> records, String childId) {
        if (this.child.getItemId().equals(childId)) {
            bindChartData(weightView, records);
        }
    }

    /**
     * Updates only the text; the charts and the tree are not reloaded here.
     */
    @Override
    protected void updateBirthDays() {
        birthDateView.setText(GrowthRecordManager.getInstance().getDaysOfBirthText(this, this.child));
    }
    
    @Override
    public void onDrawerClosed() {
        
    }

    /**
     * Redraws the tree first, then asks for fresh curve records for the same one-year range.
     */
    @Override
    public void onRecordsChanged() {
        this.refreshGrowthTree();
        this.refreshCurveData();
    }

    public int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = ScreenUtils.getScreenWidth(this);
        }
        return screenWidth;
    }

    public int getChartWidth() {
        return getScreenWidth();
    }

    /**
     * Passed as the second size argument of setViewSize, so currently both arguments are the
     * screen width.
     */
    public int getChartViewWidth() {
        return getChartWidth();
    }

    /**
     * The pre and next buttons switch to the left (false) or the right (true) page of their own
     * chart.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.switchbtn) {
            this.toggleChartMode();
        } else if (viewId == R.id.growth_weight_pre_btn) {
            this.setWeightPage(false);
        } else if (viewId == R.id.growth_weight_next_btn) {
            this.setWeightPage(true);
        } else if (viewId == R.id.growth_height_pre_btn) {
            this.setHeightPage(false);
        } else if (viewId == R.id.growth_height_next_btn) {
            this.setHeightPage(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_cldr_growth_tree_layout);
        // Registering here means record callbacks can arrive before the first layout;
        // bindChartData then runs on charts that setupHeightChart and setupWeightChart have
        // already configured.
        dataManager = GrowthRecordManager.getInstance();
        dataManager.addListener(this);
        activity = this;
        growthView = (GrowthTreeView) findViewById(R.id.growth_view);
        babyInfoLayout = (LinearLayout) findViewById(R.id.baby_info);
        weightView = (BabyInfoView) findViewById(R.id.baby_weight);
        heightView = (BabyInfoView) findViewById(R.id.baby_height);
        babyInfoSpace = (LinearLayout) findViewById(R.id.baby_info_space);
        birthDateView = (TextView) findViewById(R.id.growth_birth_date);
        birthDateView.setText(dataManager.getDaysOfBirthText(this, this.child));
        chartTips = findViewById(R.id.calendar_chart_tips);
        growthTreeTop = findViewById(R.id.growth_tree_top);
        weightTitle = (TextView) findViewById(R.id.growth_weight_chart_title);
        setWeightTitle(0, 6);
        weightPreBtn = findViewById(R.id.growth_weight_pre_btn);
        weightPreBtn.setOnClickListener(this);
        weightNextBtn = findViewById(R.id.growth_weight_next_btn);
        weightNextBtn.setOnClickListener(this);
        heightTitle = (TextView) findViewById(R.id.growth_height_chart_title);
        setHeightTitle(0, 6);
        heightPreBtn = findViewById(R.id.growth_height_pre_btn);
        heightPreBtn.setOnClickListener(this);
        heightNextBtn = findViewById(R.id.growth_height_next_btn);
        heightNextBtn.setOnClickListener(this);

        slidingDrawer = (WinSlidingDrawer) findViewById(R.id.win_sliding_drawer);
        slidingDrawer.setSlidingListener(this);
        switchButton = (ImageView) findViewById(R.id.switchbtn);
        switchButton.setOnClickListener(this);
        initColors();
        // Resets both cached values, so the height and width are computed again for this instance.
        chartHeight = 0;
        screenWidth = 0;
        // The height chart is set up first; it also sets the spacer from growthView's bottom
        // height, before any layout has happened.
        setupHeightChart();
        setupWeightChart();
        this.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    // The listener removes itself first, so the data load, tree sizing and drawer
                    // setup run only once, after the first layout pass.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        GrowthTreeActivity.this.getWindow().getDecorView().getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        GrowthTreeActivity.this.refreshCurveData();
                        GrowthTreeActivity.this.refreshGrowthTree();
                        GrowthTreeActivity.this.setupSlidingDrawer();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataManager.removeListener(this);
        // Runs after the listener is removed, so no record callback redraws the tree after its
        // bitmaps are released.
        growthView.releaseBitmaps();
    }

}
