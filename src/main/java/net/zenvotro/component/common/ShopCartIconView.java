/*
 * Stacks a title bar button with a small count badge at its top right and keeps the badge in step
 * with SHOPPING_CART_COUNT messages. init registers with MsgCenter and seeds the badge from
 * ShoppingCartCache. onMessage stores each new count in the cache and redraws the badge.
 * onDetachedFromWindow removes the listener. Backgrounds set on this view are sent to the inner
 * button after being scaled to an icon height taken from the title bar dimensions.
 */
package net.zenvotro.component.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.zenvotro.component.R;
import net.zenvotro.component.widget.TabItemFactory;
import net.zenvotro.component.widget.TitleBarBtnView;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;

/**
 * 购物车View
 *
 */
public class ShopCartIconView extends FrameLayout implements MsgListener {

    private Context context = null;
    private TitleBarBtnView button;
    private TextView tv;
    /**
     * Zero means the size is not yet known. computeIconSize fills it lazily on first use.
     */
    private int iconSize = 0;

    private void init(Context context) {
        this.context = context;
        // This registration is undone in onDetachedFromWindow.
        MsgCenter.addListener(MsgType.SHOPPING_CART_COUNT, this);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

        button = new TitleBarBtnView(this.context);
        addView(button, params);

        tv = new TextView(this.context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        // The badge stays hidden until setTipNum receives a positive count.
        tv.setVisibility(GONE);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.component_bg_mall_shopcart_num);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP|Gravity.RIGHT;
        addView(tv, params);

        // Seeding from the cache makes the badge correct before any new message arrives.
        int cartCount = ShoppingCartCache.getCartCount();
        setTipNum(cartCount);
    }

    public ShopCartIconView(Context context) {
        super(context);
        init(context);
    }

    public ShopCartIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShopCartIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The icon size is the title bar height minus the top and bottom margin. For example, a 48px
     * bar with 8px margins gives 48 - 16 = 32. It is computed only while the value is still 0.
     */
    private void computeIconSize() {
        if (iconSize == 0) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_titlebar_btn_marginTB) * 2;
            iconSize = getResources().getDimensionPixelSize(R.dimen.default_titlebar_height) - padding;
        }
    }

    /**
     * The text is always updated, but a zero or negative count hides the badge.
     */
    private void setTipNum(int num) {
        tv.setText(Integer.toString(num));
        if (num <= 0) {
            tv.setVisibility(GONE);
        } else {
            tv.setVisibility(VISIBLE);
        }
    }

    public void setShopCartBackground() {
        setBackgroundResource(R.drawable.component_selector_btn_mall_shoppingcart);
    }

    @Override
    public void onMessage(Object sender, MsgType msgType, Object... args) {
        if (msgType.equals(MsgType.SHOPPING_CART_COUNT)) {
            // The first argument's string form is parsed as an int. A non-numeric value throws
            // NumberFormatException, and an empty args array throws
            // ArrayIndexOutOfBoundsException.
            int cartCount = Integer.parseInt(args[0].toString());
            // Updating the cache lets views created later start from this count.
            ShoppingCartCache.setCartCount(cartCount);
            setTipNum(cartCount);
        }
    }

    public void setButtonBackground(String treecode, Drawable normal, Drawable pressed) {
        // Normal and pressed drawables are merged into one selector, which is scaled to icon
        // height before it goes on the button. A null selector is set as it is.
        Drawable full = new TabItemFactory(getContext(), "", normal, pressed).createPressedIconSelector();
        if (full != null) {
            full = fitDrawableToIcon(full);
        }
        button.setBackgroundDrawable(full);
    }

    public TitleBarBtnView getBtnView() {
        return button;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MsgCenter.removeListener(MsgType.SHOPPING_CART_COUNT, this);
    }

    @Override
    public void setBackground(Drawable background) {
        // Until init has created the button, the drawable goes to the frame itself. After that,
        // the same drawable is used for both the normal and pressed states of the button.
        if (button == null) {
            super.setBackground(background);
            return;
        }
        setButtonBackground("", background, background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Routing through setBackground means setShopCartBackground also ends up on the inner
        // button once it exists.
        Drawable d = getResources().getDrawable(resid);
        setBackground(d);
    }


    private Drawable fitDrawableToIcon(Drawable d) {
        computeIconSize();
        // A drawable whose minimum height already equals iconSize is returned untouched. Any other
        // drawable is rasterized and rescaled.
        if (d.getMinimumHeight() == iconSize) {
            return d;
        }
        Bitmap srcBmp = drawableToBitmap(d);
        Bitmap bmp = scaleToIconHeight(srcBmp);
        return new BitmapDrawable(getResources(), bmp);
    }

    /**
     * Renders the drawable at its intrinsic size. The drawable needs a positive intrinsic width
     * and height, because Bitmap.createBitmap rejects non-positive dimensions.
     */
    private  Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        drawable.setBounds(0, 0, width, height);
        drawable.draw(cv);
        return bmp;

    }

    /**
     * Width scales by the same factor as height. For example, a 100x64 bitmap with iconSize 32
     * scales by 0.5 to 50x32.
     */
    private Bitmap scaleToIconHeight(Bitmap fullBmp) {
        computeIconSize();

        if (fullBmp.getHeight() != iconSize) {
            float fScale = iconSize * 1.0f / fullBmp.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(fScale,fScale); // scale
            return Bitmap.createBitmap(fullBmp,0, 0, fullBmp.getWidth(), fullBmp.getHeight(), matrix, true);
        }
        return fullBmp;
    }
}
