/*
 * Title bar built from an inflated layout: a back button on the left, a centred title text or
 * image, a close text, a bottom line and a TitleBarRightView of buttons on the right. Setters
 * forward to those children. Whenever a change can alter a button's width, they call updateLayout,
 * which caps the title width using the measured widths of the two sides. Adding right-side buttons
 * also runs adjustTitleLayout. Eight quick taps on the title open a password dialog that, when the
 * entry matches, broadcasts an intent to start a debug screen. A static helper saves a PNG capture
 * of the window with the bar hidden.
 */
package net.zenvotro.component.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenshotUtil;

public class TitleBarView extends RelativeLayout {

    private final static String TAG = TitleBarView.class.getSimpleName();
    private TitleBarRightView rightContainer;
    private TitleBarBtnView backButton;
    private ImageView bottomLine;
    private ImageView titleImg;
    private TextView titleView;
    private TextView closeView;
    private LinearLayout titleContainer;
    private LayoutInflater inflater;
    //连续点击次数阈值
    private static int clickThreshold = 8;
    private long lastClickTime = 0;
    private int clickCount = 0;

    private RelativeLayout container;

    private Context context;

    /**
     * Counts taps that come under 1000 ms apart and resets to 1 after a longer gap; the static
     * clickThreshold, shared by all instances, sets how many are needed. With taps 500 ms apart,
     * the eighth tap reaches 8 and opens the dialog. Because the count keeps growing, every
     * further quick tap opens another dialog. setQuickScrollView replaces this listener on the
     * title.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < 1000) {
                clickCount++;
            } else {
                clickCount = 1;
            }
            lastClickTime = clickTime;
            if (clickCount >= clickThreshold) {
                showDebugDialog();
            }
        }
    };

    public TitleBarView(final Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        // The context field is stored after initViews, so initViews and the methods it calls must
        // not read it; only showDebugDialog needs it later.
        initViews();
        this.context = context;
    }

    public TitleBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initViews();
        this.context = context;
    }

    private Bitmap scaleToBarHeight(Bitmap bitmap) {
        int paddingTB = getResources().getDimensionPixelSize(R.dimen.default_titlebar_btn_marginTB) * 2;
        int targetHeight = getResources().getDimensionPixelSize(R.dimen.default_titlebar_height) - paddingTB;
        // Uses the same target as TitleBarBtnView, the bar height minus two top/bottom margins,
        // but recomputes it on each call and has no recycled check. The scale is uniform, so the
        // width changes by the same factor.
        if (bitmap.getHeight() != targetHeight) {
            float scale = targetHeight * 1.0f / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

        }
        return bitmap;
    }

    public static void saveScreenshot(final Activity context, final TitleBarView titleBar,
                                      final File targetFile) {
        // The bar is hidden so that it is left out of the capture. The method ends by setting it
        // VISIBLE whatever its earlier state was, and errors while writing the file are logged
        // rather than thrown.
        titleBar.setVisibility(View.INVISIBLE);

        Bitmap bitmap = ScreenshotUtil.captureView(context, context.getWindow().getDecorView());
        try {

            FileOutputStream fos = new FileOutputStream(targetFile);
            // PNG is lossless, so a quality of 100 has no effect on the output; a false return is
            // only logged.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Logger.debugObjectsIf(!compressed, "save match image failed");
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        titleBar.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        View view = inflater.inflate(R.layout.component_wgt_cmmn_title_bar_layout, this);
        this.titleContainer = (LinearLayout) view.findViewById(R.id.title_container);
        this.titleView = (TextView) view.findViewById(R.id.title);
        this.closeView = (TextView) findViewById(R.id.close_tv);
        this.titleView.setOnClickListener(this.titleClickListener);
        this.titleImg = (ImageView) view.findViewById(R.id.title_img);
        this.backButton = (TitleBarBtnView) view.findViewById(R.id.back);
        // The default back background is set in code, so it passes through TitleBarBtnView's
        // height fitting.
        this.backButton.setBackgroundResource(R.drawable.component_selector_btn_title_bar_back);
        this.rightContainer = (TitleBarRightView) view.findViewById(R.id.right_container);
        this.bottomLine = (ImageView) view.findViewById(R.id.bottom_line);

        /*底部分割线是否隐藏，可根据配置文件进行控制*/
        ConfigProperties configProperties = ConfigProperties.getInstance();
        // Only the exact value "0" hides the line; any other value, including null, leaves it
        // visible.
        String isTitleBarLayoutLine = configProperties.getProperty("TITLE_BAR_LAYOUT_BOTTOMLINE");
        if ("0".equals(isTitleBarLayoutLine)) {
            this.bottomLine.setVisibility(GONE);
        }
        this.container = (RelativeLayout) view.findViewById(R.id.container);

        updateLayout();
    }

    /**
     * 更新标题最大宽度
     */
    private void updateLayout() {
        // measure(0, 0) passes an UNSPECIFIED spec, so each side reports its natural width
        // regardless of the screen.
        this.backButton.measure(0, 0);
        this.rightContainer.measure(0, 0);


        int maxBtnWidth;
        final int totalWidth = getResources().getDisplayMetrics().widthPixels;
        // Each side gets 15 extra pixels of slack on top of its measured width.
        int leftBtnWidth = this.backButton.getMeasuredWidth() + 15;
        int rightBtnWidth = this.rightContainer.getMeasuredWidth() + 15;

        // With at most one counted right button, the title stays centred, so both sides reserve
        // the wider width: on a 1080 px screen with 135 and 215 px sides, the cap is 1080 - 2*215
        // = 650. With more buttons, each side reserves only its own width: 1080 - 135 - 215 = 730.
        // The hidden default button counts as one.
        if (rightContainer.getBtnCount() <= 1) {
            maxBtnWidth = Math.max(leftBtnWidth, rightBtnWidth);
            int titleMaxWidth = totalWidth - 2 * maxBtnWidth;
            setTitleMaxWidth(titleMaxWidth);
        } else {
            int titleMaxWidth = totalWidth - leftBtnWidth - rightBtnWidth;
            setTitleMaxWidth(titleMaxWidth);
        }
    }

    /**
     * 更新标题布局，右侧按钮多于2个时特殊处理
     */
    private void adjustTitleLayout() {
        updateLayout();

        // With three or more counted buttons, the title is placed to the right of the back button.
        // This rule is only ever added, so it stays even if the count later drops.
        if (rightContainer.getBtnCount() > 2) {
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)titleContainer.getLayoutParams();
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.back);
            titleContainer.setLayoutParams(titleParams);
        }
    }

    private void setTitleMaxWidth(int width) {
        // A TextView's marquee scrolls only while the view is focused or selected, so requestFocus
        // goes together with the single-line setting.
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setSingleLine(true);
        titleView.requestFocus();
        titleView.setMaxWidth(width);
    }

    /**
     * 加入一个按键
     *
     * @param text     按键文字
     * @param drawable 按键背景
     * @param listener 按键的响应函数，若为null则不设置
     * @return 按键的View
     */
    public TitleBarBtnView addButton(
            String text,
            Drawable drawable,
            OnClickListener listener) {
        TitleBarBtnView btn = rightContainer.addButton(text, drawable, listener);

        // adjust title
        adjustTitleLayout();

        return btn;
    }

    public void showDebugDialog() {
        // Reads the context field, so this must not run before the constructor has finished.
        final EditText pwdET = new EditText(context);

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.dbg_enter_pwd);
        b.setView(pwdET);

        b.setNegativeButton(R.string.dbg_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }

                });

        b.setPositiveButton(R.string.dbg_define,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // The trimmed entry is compared with a string resource. On a match, a
                        // broadcast with a fixed action is sent; on a mismatch, nothing happens
                        // beyond the dialog closing.
                        final String val = pwdET.getText().toString().trim();

                        if (context.getString(R.string.dbg_pwd).equals(val)) {
                            Intent intent = new Intent();
                            intent.setAction("net.zenvotro.action.START_DEBUG_ACTIVITY");
                            context.sendBroadcast(intent);
                        }
                    }

                });

        final AlertDialog d = b.create();
        // Touches outside the dialog do not close it; only its buttons or the back key do.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * 增加自定义的按钮 通过一个view的方式添加到新建的按钮布局中
     */
    public void addCustomView(View view, OnClickListener listener) {
        rightContainer.addCustomView(view, listener);

        // adjust title
        adjustTitleLayout();
    }

    /**
     * 修改返回按钮的外观
     */
    public void setBackButtonBitmaps(final String text, final Bitmap defaultBitmap,
                                     final Bitmap pressedBitmap) {
        // The back button's width may have changed, so the title cap is recomputed; setters that
        // change only colour or listeners skip this step.
        backButton.setButtonBitmaps(text, defaultBitmap, pressedBitmap);
        updateLayout();
    }

    public void setBackButtonDrawables(final String text, final Drawable defaultDrawable,
                                       final Drawable pressedDrawable) {
        backButton.setButtonDrawables(text, defaultDrawable, pressedDrawable);
        updateLayout();

    }

    public void hideBottomLine() {
        bottomLine.setVisibility(View.GONE);
    }

    public void setRightButtons(String text, Drawable defaultDrawable,
                                Drawable pressDrawable) {
        // Only the placeholder default button of the right container is changed.
        rightContainer.setDefaultButton(text, defaultDrawable, pressDrawable);
        updateLayout();
    }

    /**
     * 用于获取返回按钮的对象，以便外部可是设置该按钮
     */
    public TitleBarBtnView getBackButton() {
        return backButton;
    }

    /**
     * 取中间的Title
     */
    public String getCenterTitle() {
        return titleView.getText().toString();
    }

    /**
     * 获取关闭页面的按钮
     *
     * @return TextView
     */
    public TextView getCloseBtn() {
        return closeView;
    }


    public TitleBarRightView getRightButton() {
        return rightContainer;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public void setBackBackgroud(int res) {
        backButton.setBackgroundResource(res);
        updateLayout();
    }

    public void setBackBackground(Drawable drawable) {
        backButton.setBackgroundDrawable(drawable);
        updateLayout();
    }

    public void setBackBtnVisiable(int visiable) {
        backButton.setVisibility(visiable);
        updateLayout();
    }

    public void setBackColor(int color) {
        backButton.setTextColor(color);
    }

    public void setBackListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setBackTitle(String text) {
        backButton.setText(text);
        updateLayout();
    }

    public void setBackground(int i) {
        // The int is used as a colour for the inner container, not as a resource id, and the bar's
        // own background is left untouched.
        container.setBackgroundColor(i);
    }

    @Override
    public void setBackground(Drawable background) {
        // The base constructor applies an XML background before initViews, so it goes on this view.
        if (container == null) {
            //noinspection deprecation
            super.setBackgroundDrawable(background);
            return;
        }
        // View.setBackground exists only from API 16, so older versions fall back to the
        // deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackground(background);
        } else {
            //noinspection deprecation
            container.setBackgroundDrawable(background);
        }
    }


    public void setCloseOnClickListener(final View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }


    public void setCloseVisibility(final int visible) {
        closeView.setVisibility(visible);
    }

    /**
     * 实现标题快速定位到列表顶部
     */
    public void setQuickScrollView(final AbsListView listView) {
        // Replaces titleClickListener, so the multi-tap debug entry stops working on the title.
        // With a null list, taps do nothing, and an empty adapter skips the scroll.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView != null && listView.getAdapter().getCount() > 0) {
                    listView.smoothScrollToPosition(0);
                }
            }
        });
    }

    public void setRightBackground(int res) {
        // TitleBarRightView redirects this call to its default button, not to the whole row.
        rightContainer.setBackgroundResource(res);
        updateLayout();
    }

    public void setRightBackground(Drawable drawable) {
        rightContainer.setBackgroundDrawable(drawable);
        updateLayout();
    }

    public void setRightBtnEnabled(final boolean enabled) {
        // Only the default right button is enabled or disabled; buttons added with addButton are
        // untouched.
        rightContainer.setEnabled(enabled);
    }

    public void setRightBtnListener(View.OnClickListener listener) {
        // The listener goes to the default right button only, through TitleBarRightView's
        // override.
        rightContainer.setOnClickListener(listener);
    }

    public void setRightBtnTitle(String text) {
        rightContainer.setText(text);
        updateLayout();
    }

    public void setRightBtnVisiable(int visiable) {
        // Through TitleBarRightView.setVisibility, GONE becomes INVISIBLE on the default button,
        // so the right side still keeps its width when updateLayout measures it.
        rightContainer.setVisibility(visiable);
        updateLayout();
    }

    public void setRightBtntGravity(int gravity) {
        rightContainer.setGravity(gravity);
    }

    public void setRightColor(int color) {
        rightContainer.setTextColor(color);
    }

    public void setTitle(String text) {
        titleView.setText(text);
        updateLayout();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleImg(Bitmap bitmap) {
        // A null bitmap is ignored. Otherwise the text title is hidden and the image is shown
        // scaled to the bar height; nothing here hides the image again.
        if (bitmap != null) {
            titleView.setVisibility(View.GONE);
            bitmap = scaleToBarHeight(bitmap);
            titleImg.setImageBitmap(bitmap);
            titleImg.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleLongClickListener(OnLongClickListener listener) {
        titleView.setOnLongClickListener(listener);
    }

    public void setTitleVisibility(int visiable) {
        titleView.setVisibility(visiable);
    }
}
