package net.zenvotro.component.widget;



public class MovieRecorderView extends android.widget.LinearLayout {
}
