/*
 * Lets the user pick product attribute values in a half-screen popup and maps each combination to
 * one ProductDetail. setProduct must run before the popup is shown: it sets the current product,
 * then refreshRows lays out a title and wrapped rows of value views for each attribute and records
 * preselected values from the SpecOption flags. A value click updates selectedValues and those
 * flags, then resolveSelection intersects product codes to find the matching product and rebinds
 * the price, the image and the enabled states. dismiss reports a changed product code to the
 * listener and clears all views and selections, so the next setProduct starts over.
 */
package net.zenvotro.wincrm.frame.mall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.component.protocol.p7xx.model.ProductDetail;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.activity.FC_ML_130_Activity.SpecOption;

/**
 *
 * 商城属性选择PopupWindow
 *
 */
@SuppressLint("ViewConstructor")
public class AttributePopupWindow extends PopupWindow {

    /**
     * Candidate products, searched by product code in resolveSelection; if codes repeat, the last
     * match wins.
     */
    private List<ProductDetail> products;

    // 当前属性对应商品详细信息
    private ProductDetail currentProduct;

    // 初始商品最为比较返回到详情页面绑定使用
    private ProductDetail initialProduct;

    // 当前属性对应的列表
    private LinkedHashMap<String, List<SpecOption>> attributeValues;

    /**
     * Maps an attribute key to its chosen value text. addValues fills it from the SpecOption flags
     * and clicks update it, and it iterates in insertion order.
     */
    private Map<String, String> selectedValues;

    /**
     * Holds every value text that got a view, in layout order. addValues uses it to skip a value
     * already shown under any attribute, and flushDisabledStatus uses it as the tag list for
     * finding views, so each value text maps to a single view.
     */
    private List<String> selectedValueIds;

    private Context context;

    private ImageView productImage;

    private TextView priceView;

    private TextView selectedView;

    private LinearLayout container;

    /**
     * Full screen width in pixels, the width that addValues wraps rows against.
     */
    private int screenWidth;

    private OnValueSelectedListener listener;

    public interface OnValueSelectedListener {
        //当前选择状态变化后到详情页面绑定数据
        public void onValueSelected(String prodCode);
    }

    /**
     * The map is kept by reference, so the selection flags that ValueClickListener sets on its
     * SpecOption items stay on the caller's objects and reseed selectedValues the next time rows
     * are built.
     */
    public AttributePopupWindow(Context context,
            List<ProductDetail> products,
            LinkedHashMap<String, List<SpecOption>> attributeValues,
            OnValueSelectedListener listener) {
        super(context);
        this.context = context;
        this.products = products;
        this.attributeValues = attributeValues;
        this.listener = listener;

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(getColor2(R.color.mall_prod_att_selector_pop_bg_color)));

        // 计算Popwin宽度与高度
        Pair<Integer, Integer> sceenPair = ScreenUtils.getScreenSize(this.context);
        setWidth(sceenPair.first);
        // Math.round of h*0.5+0.5 gives floor(h/2)+1, so a 1920 px screen gets a 961 px tall
        // popup.
        setHeight((int) Math.round(sceenPair.second * 0.5 + 0.5));
        this.screenWidth = sceenPair.first;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View contentView = inflater.inflate(R.layout.wincrm_acvt_mall_prod_detail_attri_selector_layout, null);
        setContentView(contentView);
        bindViews(contentView);

        // These are created before any setProduct call, and setProduct is the first code that
        // reads them, through refreshRows and addValues.
        this.selectedValues = new LinkedHashMap<String, String>();
        this.selectedValueIds = new ArrayList<String>();
    }

    private int getColor2(int colorId) {
        return this.context.getResources().getColor(colorId);
    }

    /**
     * Builds the whole attribute area once per setProduct: first the header, then a title and
     * value rows for each attribute in map order. Enabled and selected states are set only after
     * all views exist, because flushDisabledStatus looks them up by tag across the whole
     * container.
     */
    private void refreshRows() {
        bindPriceAndImage();

        Iterator<String> iterator = attributeValues.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            addTitle(key);
            addValues(attributeValues.get(key));
        }

        // 刷新不可点击的属性对应颜色
        flushDisabledStatus();
    }

    private void bindViews(View contentView) {
        // 商品图片
        this.productImage = (ImageView) contentView.findViewById(R.id.prod_attri_selector_imgv);
        // 商品当前属性信息
        this.priceView = (TextView) contentView.findViewById(R.id.prod_attri_selector_price);
        this.selectedView = (TextView) contentView.findViewById(R.id.prod_attri_selector_selected);
        // 商品属性列表
        this.container = (LinearLayout) contentView.findViewById(R.id.prod_attri_selector_v);
        // 关闭
        contentView.findViewById(R.id.mall_prod_attri_selector_close_v).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This goes through the overridden dismiss, so closing with this button also
                // resets state and notifies the listener.
                dismiss();
            }
        });
    }

    private void addTitle(String titleStr) {
        TextView item = new TextView(this.context);
        item.setTextColor(getColor2(R.color.mall_prod_att_selector_title_color));
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimensionPx(R.dimen.mall_prod_att_selector_title_size));
        item.setText(titleStr);
        LinearLayout.LayoutParams linerParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int space = getDimensionPx(R.dimen.mall_prod_attri_selector_space);
        int margin = getDimensionPx(R.dimen.mall_prod_att_selector_title_marginTop);
        linerParms.setMargins(space, margin, 0, 0);
        // Adding at getChildCount keeps titles and value rows in the order refreshRows produces
        // them.
        container.addView(item, container.getChildCount(), linerParms);
    }

    /*
     * 商品属性对应Values添加
     */
    private void addValues(List<SpecOption> options) {
        // Lays out one attribute's values left to right and starts a new row when the measured
        // width runs out. Each value view starts with the disabled background and gets its real
        // state later in flushDisabledStatus.
        int intervalSpacing = getDimensionPx(R.dimen.mall_prod_attri_selector_space);
        LinearLayout.LayoutParams layoutParams = null;
        // 新增一行
        LinearLayout rowContainer = newValueRow();
        for (SpecOption item : options) {
            // 保存选择状态
            if (item.isSelected()) {
                // 属性Key--属性Value
                selectedValues.put(item.getKey(), item.getValue());
            }

            // 属性Values相同的这里去掉
            if (selectedValueIds.contains(item.getValue())) {
                // The selection is recorded before this skip, so a preselected value still enters
                // selectedValues even when its text already has a view under an earlier attribute.
                continue;
            }

            // 新增子项Values
            TextView valueItemTextView = newValueView();
            // The value text is also the view's tag, which lets flushDisabledStatus find this view
            // with findViewWithTag.
            valueItemTextView.setText(item.getValue());

            // Tag
            valueItemTextView.setTag(item.getValue());

            // 不用修改不可点击状态，在flushDisabledStatus统一修改
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(intervalSpacing, 0, intervalSpacing, 0);

            // measure(0,0) passes UNSPECIFIED specs, which gives the natural width of the text,
            // and of the row with its current children.
            valueItemTextView.measure(0, 0);

            rowContainer.measure(0, 0);

            // 测量当前行宽度，超出换行
            if (rowContainer.getMeasuredWidth() + valueItemTextView.getMeasuredWidth() + intervalSpacing * 2 > screenWidth - intervalSpacing * 2) {
                // A new row starts when the row width plus the item and its two side margins
                // exceeds the screen width minus two outer spacings. With a 1080 px screen and 20
                // px spacing, a 900 px row and a 150 px item give 1090 > 1040, so the item goes to
                // a new row.
                rowContainer = newValueRow();
            }

            // 当前子项Values放在指定行里
            rowContainer.addView(valueItemTextView, layoutParams);
            // 记录属性Values
            selectedValueIds.add(item.getValue());
            // Each listener keeps its attribute key and value, because the view's tag holds only
            // the value text.
            valueItemTextView.setOnClickListener(new ValueClickListener(item.getKey(), item.getValue()));
        }
    }

    private int getDimensionPx(int dimensionId) {
        return this.context.getResources().getDimensionPixelOffset(dimensionId);
    }

    /**
     * Handles a tap on a value view. Disabled views do not deliver clicks, so only values that
     * flushDisabledStatus enabled reach this listener.
     */
    class ValueClickListener implements View.OnClickListener {

        private String valueKey;
        private String value;

        public ValueClickListener(String valueKey, String value) {
            this.valueKey = valueKey;
            this.value = value;
        }

        @Override
        public void onClick(View v) {
            // A tap counts only when the attribute has no selection yet or a different one.
            // Tapping the selected value again does nothing, so a value cannot be cleared here.
            boolean isDiff = true;
            if (selectedValues.containsKey(valueKey)) {
                isDiff = !value.equals(selectedValues.get(valueKey));
            }

            // 非选中状态单击事件
            if (isDiff) {
                selectedValues.put(valueKey, value);
                // 修改选中状态List的SpecOption
                List<SpecOption> options = attributeValues.get(valueKey);

                // Only options whose value equals the tapped text stay flagged as selected, which
                // keeps the flags in step with selectedValues.
                for (SpecOption item : options) {
                    if (item.getValue().equals(value)) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                }
                resolveSelection();
            }
        }
    }

    /**
     * Joins the product's group attribute values with ", " in list order, so Red and XL give "Red,
     * XL", and formats the result into the selected-text string. With no group attributes, the
     * joined part is empty.
     */
    private String buildSelectedText(ProductDetail product) {
        StringBuffer buffer = new StringBuffer();
        if (product.getGroupAttributes() != null) {
            int i = 0;
            for (ProductDetail.GroupAttribute attribute : product.getGroupAttributes()) {
                buffer.append(attribute.getAttValue());
                if (i != product.getGroupAttributes().size() - 1) {
                    buffer.append(", ");
                }
                i++;
            }
        }
        return this.context.getString(R.string.mall_product_selected, buffer);
    }

    /**
     * Needs currentProduct to be set. An empty image URL leaves the previous image in place. The
     * price text is coloured and enlarged 1.2 times, four spaces separate it from the grey stock
     * text, and both go into priceView.
     */
    private void bindPriceAndImage() {
        // Img url 刷新图片
        if (!TextUtils.isEmpty(currentProduct.getImageUrl())) {
            ImageLoader.getInstance().displayImage(currentProduct.getImageUrl(), productImage);
        }

        SpannableStringBuilder stringbuild = new SpannableStringBuilder();
        // Price 刷新文本
        String priceStr = this.context.getString(R.string.mall_product_price, currentProduct.getMemberPrice());
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5003")), 0, priceStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpan.setSpan(new RelativeSizeSpan(1.2f), 0, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringbuild.append(priceSpan);
        stringbuild.append("    ");

        // Stock 刷新文本
        String stockStr = this.context.getString(R.string.mall_product_Stock, currentProduct.getQuantity());
        SpannableString stockSpan = new SpannableString(stockStr);
        stockSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, stockStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringbuild.append(stockSpan);

        // 赋值
        priceView.setText(stringbuild);
        selectedView.setText(buildSelectedText(currentProduct));
    }

    private void flushDisabledStatus() {
        // Collects the product code of every option whose value is currently selected, across all
        // attributes; these codes decide which other values stay available.
        Set<String> productCodes = new HashSet<String>();
        for (String key : selectedValues.keySet()) {
            String valueStr = selectedValues.get(key);
            List<SpecOption> options = attributeValues.get(key);
            for (SpecOption op : options) {
                if (op.getValue().equals(valueStr)) {
                    productCodes.add(op.getProdCode());
                }
            }
        }

        // 先置灰色
        for (String itemTag : selectedValueIds) {
            // Every value view is first disabled and greyed, so the later passes only need to turn
            // availability back on.
            View view = container.findViewWithTag(itemTag);
            if (view != null) {
                view.setSelected(false);
                view.setEnabled(false);
                view.setBackgroundResource(R.drawable.wincrm_bg_mall_prod_att_dis);
            }
        }

        // 设置选中对应的按钮颜色
        for (String attr : selectedValues.keySet()) {
            // Selected values get the selected background but are not enabled here. In the
            // multi-attribute branch they become enabled because their own codes are in
            // productCodes.
            View view = container.findViewWithTag(selectedValues.get(attr));
            if (view != null) {
                view.setSelected(true);
                view.setBackgroundResource(R.drawable.wincrm_bg_mall_prod_att_sct);
            }
        }

        // 设置剩余可点击按钮颜色
        if (attributeValues.size() == 1) {
            // With a single attribute, no other selection limits the choice, so every value is
            // enabled.
            for (String key : attributeValues.keySet()) {
                List<SpecOption> options = attributeValues.get(key);
                for (SpecOption option : options) {
                    View view = container.findViewWithTag(option.getValue());
                    if (null != view) {
                        view.setEnabled(true);
                        if (!view.isSelected()) {
                            view.setBackgroundResource(R.drawable.wincrm_bg_mall_prod_att_nor);
                        }
                    }
                }
            }
        } else {
            // Otherwise a value is enabled when its option shares a product code with any selected
            // value. For example, Colour Red with codes P1 and P2 enables every Size value whose
            // option code is P1 or P2.
            for (String code : productCodes) {
                for (String key : attributeValues.keySet()) {
                    List<SpecOption> options = attributeValues.get(key);
                    for (SpecOption option : options) {
                        if (option.getProdCode().equals(code)) {
                            View view = container.findViewWithTag(option.getValue());
                            if (null != view) {
                                view.setEnabled(true);
                                if (!view.isSelected()) {
                                    view.setBackgroundResource(R.drawable.wincrm_bg_mall_prod_att_nor);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Recycle
        productCodes.clear();
    }

    private LinearLayout newValueRow() {
        LinearLayout rowContainer = new LinearLayout(this.context);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0, 10, 0, 0);
        container.addView(rowContainer, container.getChildCount(), layoutParam);
        return rowContainer;
    }

    private TextView newValueView() {
        TextView valueItemTextView = new TextView(this.context);
        valueItemTextView.setTextColor(getColor2(R.color.mall_prod_att_selector_value_color));
        valueItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimensionPx(R.dimen.mall_prod_att_selector_value_size));
        valueItemTextView.setBackgroundResource(R.drawable.wincrm_bg_mall_prod_att_dis);
        return valueItemTextView;
    }

    /**
     * Called only from dismiss. It reads both currentProduct and initialProduct, so setProduct
     * must have run first. The listener gets a code only when the resolved product differs from
     * the one passed to setProduct. Clearing views and lists lets the next setProduct rebuild
     * cleanly, while the SpecOption flags in attributeValues keep the last choice.
     */
    private void resetState() {
        if (!currentProduct.getProdCode().equals(initialProduct.getProdCode())) {
            listener.onValueSelected(currentProduct.getProdCode());
        }

        container.removeAllViews();
        currentProduct = null;
        selectedValues.clear();
        selectedValueIds.clear();
        productImage.setImageBitmap(null);
        priceView.setText("");
        selectedView.setText("");
    }

    private void resolveSelection() {
        // Maps each selected attribute to the product codes of its options that carry the selected
        // value.
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        for (String key : selectedValues.keySet()) {
            List<String> codes = values.get(key);
            if (codes == null) {
                codes = new ArrayList<String>();
                values.put(key, codes);
            }

            String valueStr = selectedValues.get(key);
            List<SpecOption> options = attributeValues.get(key);
            for (SpecOption op : options) {
                if (op.getValue().equals(valueStr)) {
                    codes.add(op.getProdCode());
                }
            }
        }
        // Takes one list and intersects it with the others through retainAll: Colour Red [P1, P2]
        // and Size XL [P2, P3] leave [P2]. The starting list depends on HashMap order, so when
        // several codes survive, that order decides which one get(0) returns.
        List<String> firstSet = null;
        Iterator<String> iterator2 = values.keySet().iterator();

        if (iterator2.hasNext()) {
            String fKey = iterator2.next();
            firstSet = values.get(fKey);
            values.remove(fKey);
        }

        String resultId = null;
        if (firstSet != null) {
            for (Object key : values.keySet()) {
                List<String> codes = values.get(key);
                firstSet.retainAll(codes);
            }

            resultId = firstSet.isEmpty() ? null : firstSet.get(0);
        }

        // With no common code, the current product is kept, but the views below are still rebound.
        if (!TextUtils.isEmpty(resultId)) {
            for (ProductDetail product : products) {
                if (product.getProdCode().equals(resultId)) {
                    currentProduct = product;
                }
            }
        }

        bindPriceAndImage();
        flushDisabledStatus();
    }

    /**
     * The product passed here is both the starting product and the one resetState compares
     * against.
     */
    public void setProduct(ProductDetail product) {
        this.currentProduct = product;
        this.initialProduct = product;

        refreshRows();
    }

    @Override
    public void dismiss() {
        // super.dismiss runs first; resetState then reports any changed code and clears the
        // layout.
        super.dismiss();
        resetState();
    }
}
