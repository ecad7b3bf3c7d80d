/*
 * Provides empty bodies for every SwipeLayout.SwipeListener callback, so subclasses such as
 * SwipeAdapter's ItemSwipeListener override only the events they need.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.adapter;

import net.zenvotro.component.widget.swipelistview.SwipeLayout;

public class SwipeListenerAdapter implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, float leftOffset, float topOffset) {

    }

    @Override
    public void onStatusChanged(SwipeLayout layout, int status, int direction) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {

    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {

    }

}
