package net.zenvotro.component.widget;



public class ItemView extends android.widget.LinearLayout {
}
