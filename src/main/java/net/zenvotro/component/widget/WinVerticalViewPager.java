package net.zenvotro.component.widget;



public class WinVerticalViewPager extends android.view.ViewGroup {
}
