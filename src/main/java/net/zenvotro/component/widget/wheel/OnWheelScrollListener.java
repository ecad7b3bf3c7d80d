package net.zenvotro.component.widget.wheel;

/**
 * Hears the wheel start and stop scrolling.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
