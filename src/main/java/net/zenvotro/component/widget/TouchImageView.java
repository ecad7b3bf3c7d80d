package net.zenvotro.component.widget;



public class TouchImageView extends android.widget.ImageView {
}
