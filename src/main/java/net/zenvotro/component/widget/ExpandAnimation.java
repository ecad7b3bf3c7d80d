/*
 * An animation that grows a view vertically from zero to full height about its center over 70ms.
 * Building it also toggles the view between shown and hidden. One static selectedPosition is
 * shared by every instance, so at most one position is marked open. Creating it again for the same
 * position closes it, and a different position opens that one instead.
 */
package net.zenvotro.component.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * 展开收缩控件的动画
 */

public class ExpandAnimation extends Animation {

    /**
     * Static, so it is shared by all instances; -1 means no position is open.
     */
    private static int selectedPosition = -1;
    private int pivotX;
    private int pivotY;
 
    /**
     * Icon view ids are position - 1 + 10, so position 1 uses id 10 and position 3 uses id 12.
     */
    private int idOffset = 10;

    public ExpandAnimation(View parentView,View view, int pos) {
        // 展开收起的时间
        toggleSelection(parentView, view, 70, pos);
    }

    private void toggleSelection(View parentView, View view, int duration, int pos) {
        this.setDuration(duration);
        // The icon may be missing from the parent; visibility still toggles when it is null.
        ImageView icon = (ImageView) parentView.findViewById(pos - 1 + idOffset);
        if (selectedPosition == pos) {
            if (icon != null) {
                icon.setImageResource(R.drawable.component_img_cmmn_iten_unselect);
            }
            view.setVisibility(View.GONE);
            selectedPosition = -1;
        } else {
            if (icon != null) {
                icon.setImageResource(R.drawable.component_img_cmmn_iten_select);
            }
            view.setVisibility(View.VISIBLE);
            selectedPosition = pos;
        }
        this.setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Scales the y axis from 0 to 1 about the view's center; x stays at 1.
        t.getMatrix().setScale(1, interpolatedTime, pivotX, pivotY);

    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the center of the animated view, so it opens from its middle outward.
        pivotX = width / 2;
        pivotY = height / 2;
        // 动画完成后停留在完成状态
        this.setFillAfter(true);
        // 设置插入器
        this.setInterpolator(new LinearInterpolator());
    }
}
