/*
 * Lets the user pick at most one city and one category from two collapsible grids of tappable
 * labels. It returns both codes to the calling screen, plus a mall URL filled in with them. The
 * starting codes from the launching intent are kept as both the original and the selected values.
 * onContentReady stores the URL template, builds the city grid from CityManager and requests
 * categories, whose callback builds the second grid. The click listeners toggle the selected code,
 * keyed by each label's tag, and submitSelection finishes without a result when neither code
 * differs from its original.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Banner;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.toast.ToastHelper;

public class FC_ML_102_Activity extends ResourceDownloaderBaseActivity implements OnClickListener,
        ResultCallback<List<Banner>>, CityManager.CityChangeListener {

    /**
     * submitSelection compares the original codes with the selected ones to decide whether
     * anything needs returning.
     */
    protected String originalCityCode;
    protected String originalCateCode;

    protected String selectedCityCode;
    protected String selectedCateCode;

    private LinearLayout cateContainer;
    private LinearLayout cityContainer;

    private TextView cityTitleView;
    private TextView cateTitleView;

    /**
     * contentWidth is the usable width of a row of labels: the screen width minus the side space
     * on both edges. padding also serves as each label's margin on all four sides.
     */
    private int contentWidth;
    private int padding;

    private CityManager cityManager;

    private String urlTemplate;

    /**
     * These flags track whether each grid is shown; title clicks flip them, and the render methods
     * set them true once items exist.
     */
    private boolean cateExpanded = false;
    private boolean cityExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_ml_102_layout);

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        cateContainer = (LinearLayout) findViewById(R.id.mall_fcml102_cate_v);
        cateTitleView = (TextView) findViewById(R.id.mall_fcml102_cate_title_v);
        cateTitleView.setOnClickListener(this);

        cityContainer = (LinearLayout) findViewById(R.id.mall_fcml102_city_v);
        cityTitleView = (TextView) findViewById(R.id.mall_fcml102_city_title_v);
        cityTitleView.setOnClickListener(this);
        findViewById(R.id.mall_fcml102_ok_v).setOnClickListener(this);
        Resources resources = getResources();
        contentWidth = screenWidth - resources.getDimensionPixelSize(R.dimen.mall_fcml102_space) * 2;
        padding = resources.getDimensionPixelSize(R.dimen.mall_prod_attri_selector_space);

        cityManager = CityManager.getInstance();
        // The listener is registered here and removed in onDestroy. Its callbacks are empty, so
        // the city grid is built only from the list present at onContentReady.
        cityManager.addListener(this);

        Bundle b = getIntent().getBundleExtra("bundledata");
        if (b != null) {
            // The original and selected codes start from the same intent value; with no bundle
            // they stay null, which isSameCode treats like an empty code.
            originalCityCode = selectedCityCode = b.getString("key_dft_city_code");
            originalCateCode = selectedCateCode = b.getString("key_dft_cate_code");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cityManager.removeListener(this);
    }

    @Override
    public void onCitySelected(City city) {
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean flag) {
    }

    protected void renderCityList() {
        List<City> cityList = cityManager.getCityList();
        // Old rows are cleared first so a re-render does not append duplicates; with no cities the
        // grid stays empty and cityExpanded is not changed.
        cityContainer.removeAllViews();
        if (cityList == null || cityList.isEmpty()) {
            return;
        }

        LinearLayout container = addRow(cityContainer);
        for (City city : cityList) {
            TextView cityView = createItemView(city.getName(), city.getCode(), cityClickListener);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(padding, padding, padding, padding);
            // measure(0, 0) passes an unspecified spec, giving the label and the current row their
            // natural widths before the label is placed.
            cityView.measure(0, 0);
            container.measure(0, 0);
            // Example: contentWidth 1020 and padding 10 give spaceLeft 1000; a row measuring 850,
            // plus a 150-wide label, plus 20 of margin makes 1020, which is over 1000, so the
            // label starts a new row.
            int spaceLeft = contentWidth - 2 * padding;
            // Start a new row when the item no longer fits
            if (container.getMeasuredWidth() + cityView.getMeasuredWidth() + padding * 2 > spaceLeft) {
                container = addRow(cityContainer);
            }
            // The label matching the current selection starts highlighted; equals is called on the
            // city code, so codes are expected to be non-null.
            if (city.getCode().equals(selectedCityCode)) {
                cityView.setSelected(true);
            }
            container.addView(cityView, lp);
        }
        cityExpanded = true;
        setCityVisible(cityExpanded);
    }

    protected void loadCategories(int pdtViewPermission) {
        showWaitingDialog();
        MallApi.loadCachedProducts(this, pdtViewPermission, this);
    }

    @Override
    protected void onContentReady() {
        dismissLoading();
        // The template must be stored before any submit, because submitSelection fills in the URL
        // only when it is non-empty.
        urlTemplate = currentResource.getResData().getResUrl();
        renderCityList();
        // The category request starts after the city grid is built, and its result arrives through
        // this activity's ResultCallback methods.
        loadCategories(2);
    }

    /**
     * Appends an empty horizontal row at the end of the given grid and returns it, so the
     * following labels go into that row.
     */
    private LinearLayout addRow(LinearLayout container) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        container.addView(rowLayout, container.getChildCount(), lp);

        return rowLayout;
    }

    private OnClickListener cityClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set in createItemView holds the code. Tapping the selected label clears the
            // selection to null. Tapping another label first unhighlights the previous one, found
            // by its tag, so at most one city is highlighted.
            String cityCode = v.getTag().toString();
            if (cityCode.equals(selectedCityCode)) {
                selectedCityCode = null;
                v.setSelected(false);
            }
            else {
                View view = cityContainer.findViewWithTag(selectedCityCode);
                if (view != null) {
                    view.setSelected(false);
                }
                selectedCityCode = cityCode;
                v.setSelected(true);
            }
        }
    };

    private OnClickListener cateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same toggle rule as the city listener, applied to category codes inside the category
            // grid.
            String cateCode = v.getTag().toString();
            if (cateCode.equals(selectedCateCode)) {
                selectedCateCode = null;
                v.setSelected(false);
            }
            else {
                View view = cateContainer.findViewWithTag(selectedCateCode);
                if (view != null) {
                    view.setSelected(false);
                }
                selectedCateCode = cateCode;
                v.setSelected(true);
            }
        }
    };

    private void renderCategories(List<Banner> items) {
        cateContainer.removeAllViews();
        if (items == null || items.isEmpty()) {
            return;
        }

        LinearLayout container = addRow(cateContainer);
        for (Banner item : items) {
            // The Banner's sysNo serves as both the category code and the tag, and it is what
            // submitSelection returns.
            TextView itemView = createItemView(item.getTitle(), item.getSysNo(), cateClickListener);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(padding, padding, padding, padding);
            itemView.measure(0, 0);
            container.measure(0, 0);
            int spaceLeft = contentWidth - 2 * padding;
            // Start a new row when the item no longer fits
            if (container.getMeasuredWidth() + itemView.getMeasuredWidth() + padding * 2 > spaceLeft) {
                container = addRow(cateContainer);
            }
            if (item.getSysNo().equals(selectedCateCode)) {
                itemView.setSelected(true);
            }
            container.addView(itemView, layoutParams);
        }
        cateExpanded = true;
        setCateVisible(cateExpanded);
    }

    private TextView createItemView(String text, String tag, OnClickListener l) {
        TextView itemView = new TextView(this);
        itemView.setTextColor(getResources().getColor(R.color.mall_prod_att_selector_value_color));
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.mall_prod_att_selector_value_size));
        itemView.setBackgroundResource(R.drawable.wincrm_selector_bg_mall_fcml102_item);
        itemView.setText(text);
        itemView.setTag(tag);
        itemView.setOnClickListener(l);
        return itemView;
    }

    /**
     * Bounds must be set explicitly because setCompoundDrawables uses the drawable's existing
     * bounds; here the icon keeps its intrinsic size.
     */
    private void setDrawableRight(TextView textView, int id) {
        Drawable digitIcon = getResources().getDrawable(id);
        digitIcon.setBounds(0, 0, digitIcon.getIntrinsicWidth(), digitIcon.getIntrinsicHeight());
        textView.setCompoundDrawables(null, null, digitIcon, null);
    }

    /**
     * A down arrow means the grid is shown and a right arrow means it is gone; GONE also frees the
     * grid's space in the layout.
     */
    private void setCateVisible(boolean visible) {
        if (visible) {
            setDrawableRight(cateTitleView, R.drawable.wincrm_icon_down_arrow);
            cateContainer.setVisibility(View.VISIBLE);
            return;
        }
        setDrawableRight(cateTitleView, R.drawable.wincrm_icon_right_arrow);
        cateContainer.setVisibility(View.GONE);
    }

    private void setCityVisible(boolean visible) {
        if (visible) {
            setDrawableRight(cityTitleView, R.drawable.wincrm_icon_down_arrow);
            cityContainer.setVisibility(View.VISIBLE);
            return;
        }
        setDrawableRight(cityTitleView, R.drawable.wincrm_icon_right_arrow);
        cityContainer.setVisibility(View.GONE);
    }

    /**
     * Null and empty count as equal: isSameCode(null, "") is true, while isSameCode("3", null) is
     * false.
     */
    private boolean isSameCode(String code1, String code2) {
        if (TextUtils.isEmpty(code1)) {
            return TextUtils.isEmpty(code2);
        }
        return code1.equals(code2);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.mall_fcml102_ok_v) {
            submitSelection();
        }
        else if (vId == R.id.mall_fcml102_city_title_v) {
            if (cityExpanded) {
                cityExpanded = false;
            }
            else {
                cityExpanded = true;
            }
            setCityVisible(cityExpanded);
        }
        else if (vId == R.id.mall_fcml102_cate_title_v) {
            if (cateExpanded) {
                cateExpanded = false;
            }
            else {
                cateExpanded = true;
            }
            setCateVisible(cateExpanded);
        }
    }

    private void submitSelection() {
        if (isSameCode(originalCateCode, selectedCateCode) && isSameCode(originalCityCode, selectedCityCode)) {
            // Nothing changed, so the screen closes through finish without setting a result.
            super.finish();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("key_dft_city_code", selectedCityCode);
        intent.putExtra("key_dft_cate_code", selectedCateCode);
        if (currentResource != null && currentResource.getConfig() != null) {
            // The config's ignore value goes back under key_is_show_close only when both the
            // resource and its config exist.
            intent.putExtra("key_is_show_close", currentResource.getConfig().getIgnore());
        }
        if (!TextUtils.isEmpty(urlTemplate)) {
            // The template uses "%@" placeholders; escape other '%' and convert them for String.format
            urlTemplate = urlTemplate.replace("%", "%%").replace("%%@", "%s");
            // Placeholders fill in order, city code first and then category code, with null turned
            // into an empty string; for example "m?c=%@&t=%@" with city "21" and no category gives
            // "m?c=21&t=".
            urlTemplate = String.format(urlTemplate, selectedCityCode == null ? "" : selectedCityCode,
                    selectedCateCode == null ? "" : selectedCateCode);
            intent.putExtra("extra_mall_url", urlTemplate);
        }
        setResult(RESULT_OK, intent);
        NaviEngine.doJumpBack(this);
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(final int errorCode, String msg, String jsonResult) {
        // The loading dialog is dismissed and the mapped error message shown inside a
        // ForegroundTask rather than directly in the callback.
        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();
                ToastHelper.showMessage(FC_ML_102_Activity.this, ErrorCodes.getErrorMessage(errorCode));
            }
        }.start();
    }

    @Override
    public void onSuccess(final List<Banner> categories, String jsonResult) {
        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();
                // Categories are rendered only when the request answers, so the category grid
                // appears after the city grid.
                renderCategories(categories);
            }
        }.start();
    }

}
