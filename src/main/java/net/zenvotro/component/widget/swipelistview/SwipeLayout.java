package net.zenvotro.component.widget.swipelistview;



public class SwipeLayout extends android.widget.FrameLayout {
}
