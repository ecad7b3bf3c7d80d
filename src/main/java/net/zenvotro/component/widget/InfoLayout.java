package net.zenvotro.component.widget;



public class InfoLayout extends android.widget.LinearLayout {
}
