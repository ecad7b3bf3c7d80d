package net.zenvotro.component.widget;



public class ScaleImageView extends android.widget.ImageView {
}
