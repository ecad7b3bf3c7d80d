/*
 * Horizontal row of right-side title bar buttons, built around a placeholder default button. The
 * constructor creates that button through addButton and leaves it INVISIBLE, so it reserves its
 * space. The first real button or custom view that is added turns it GONE. Most View setters on
 * the row are overridden to act on the default button rather than on the row itself, so callers
 * configure that single button through the container. getBtnCount reports how many children still
 * take up space, and TitleBarView uses that number to size its title.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 标题栏右按钮容器
 *
 */
public class TitleBarRightView extends LinearLayout {
    /**
     * 按钮左右边距
     */
    private int sideMargin;
    /**
     * 按钮内边距
     */
    private int innerPadding;

    /**
     * 默认按钮
     */
    private TitleBarBtnView defaultButton;

    public TitleBarRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDimensions();
    }

    /**
     * 计算初始尺寸
     */
    private void applyDimensions() {
        // LinearLayout 初始化
        setOrientation(LinearLayout.HORIZONTAL);

        // Both dimensions must be read before ensureDefaultButton, because addButton applies them
        // to the default button too.
        sideMargin = getResources().getDimensionPixelSize(R.dimen.default_titlebar_btn_marginLR);
        innerPadding = getResources().getDimensionPixelSize(R.dimen.default_titlebar_btn_padding);

        ensureDefaultButton();
    }

    private boolean hasDefaultButton() {
        return defaultButton != null;
    }

    private void ensureDefaultButton() {
        if (!hasDefaultButton()) {
            // While addButton runs here, defaultButton is still null, so addButton skips its step
            // that hides the default. The button is hidden only afterwards, and then as INVISIBLE.
            defaultButton = addButton("", getResources().getDrawable(R.drawable.component_selector_btn_titlebar_right),
                    getResources().getColor(R.color.title_text_color), null);
            defaultButton.setVisibility(View.INVISIBLE);
            defaultButton.setId(R.id.rightbtn);
        }
    }

    /**
     * 加入一个按键
     *
     * @param text      按键文字
     * @param drawable  按键背景
     * @param textColor 按键文字颜色
     * @param listener  按键的响应函数，若为null则不设置
     * @return 按键的View
     */
    public TitleBarBtnView addButton(String text, Drawable drawable, int textColor,
                                     OnClickListener listener) {
        TitleBarBtnView btn = new TitleBarBtnView(getContext());

        // text
        btn.setGravity(Gravity.CENTER);
        // Colour and size are set even for an empty label, since callers set the text later.
        btn.setText(text);
        btn.setTextColor(textColor);
        // The size is given in raw pixels from the dimension resource, unlike setTextSize(float)
        // below, which takes scaled pixels.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.default_titlebar_btn_size));
        // size
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        // Each child is appended after the existing ones, so buttons keep the order in which they
        // were added. The background applied just below goes through TitleBarBtnView's override
        // and is fitted to the title bar height.
        addView(btn, getChildCount(), params);

        // innerPadding;
        btn.setPadding(innerPadding, 0, innerPadding, 0);

        // 背景
        btn.setBackgroundDrawable(drawable);

        // listener
        btn.setOnClickListener(listener);

        // Any added button hides the placeholder as GONE, so it no longer takes space or counts in
        // getBtnCount.
        if (hasDefaultButton()) {
            defaultButton.setVisibility(View.GONE);
        }

        return btn;
    }

    /**
     * 加入一个按键
     *
     * @param text     按键文字
     * @param drawable 按键背景
     * @param listener 按键的响应函数，若为null则不设置
     * @return 按键的View
     */
    public TitleBarBtnView addButton(String text, Drawable drawable, OnClickListener listener) {
        return addButton(text, drawable, getResources().getColor(R.color.title_text_color), listener);
    }

    /**
     * 增加自定义的按钮 通过一个view的方式添加到新建的按钮布局中
     */
    public void addCustomView(View view, OnClickListener listener) {

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        // Custom views get the same side margins as buttons but no padding or background fitting.
        addView(view, getChildCount(), params);
        view.setOnClickListener(listener);

        if (hasDefaultButton()) {
            defaultButton.setVisibility(View.GONE);
        }
    }

    public void setDefaultButton(String text, Drawable defaultDrawable, Drawable pressDrawable) {
        if (hasDefaultButton()) {
            defaultButton.setText(text);
            // This updates the default button even after addButton has made it GONE, and leaves
            // its visibility unchanged. The factory gets an empty label, and the text is applied
            // through setText instead.
            TabItemFactory factory = new TabItemFactory(getContext(), "", defaultDrawable, pressDrawable);
            Drawable stateListDrawable = factory.createPressedIconSelector();
            defaultButton.setBackgroundDrawable(stateListDrawable);
        }
    }

    /**
     * Counts children that are not GONE, so INVISIBLE ones still count. A fresh container returns
     * 1 for the hidden default button. After one addButton call it still returns 1, because the
     * default turns GONE. After two calls it returns 2.
     */
    public int getBtnCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                count += 1;
            }
        }
        return count;
    }

    public TitleBarBtnView getDefaultView() {
        return defaultButton;
    }

    @Override
    public void setBackground(Drawable background) {
        // Like the overrides below, this leaves the row untouched and applies only to the default
        // button. The null check drops calls that arrive before the constructor has created that
        // button, such as setters reached from the base constructor.
        if (hasDefaultButton()) {
            defaultButton.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (hasDefaultButton()) {
            defaultButton.setBackgroundColor(color);
        }
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (hasDefaultButton()) {
            defaultButton.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (hasDefaultButton()) {
            defaultButton.setBackgroundResource(resid);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (hasDefaultButton()) {
            defaultButton.setEnabled(enabled);
        }
    }

    @Override
    public void setGravity(int gravity) {
        if (hasDefaultButton()) {
            defaultButton.setGravity(gravity);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (hasDefaultButton()) {
            defaultButton.setOnClickListener(listener);
        }
    }

    public void setText(String text) {
        if (hasDefaultButton()) {
            defaultButton.setText(text);
        }
    }

    public void setTextColor(int color) {
        if (hasDefaultButton()) {
            defaultButton.setTextColor(color);
        }
    }

    /**
     * TextView.setTextSize(float) interprets the value as scaled pixels, whereas addButton set the
     * size in raw pixels.
     */
    public void setTextSize(float size) {
        if (hasDefaultButton()) {
            defaultButton.setTextSize(size);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (hasDefaultButton()) {
            // GONE is turned into INVISIBLE so the default button keeps its space; the row's own
            // visibility is never changed here.
            if (visibility == View.GONE) {
                visibility = View.INVISIBLE;
            }
            defaultButton.setVisibility(visibility);
        }
    }
}
