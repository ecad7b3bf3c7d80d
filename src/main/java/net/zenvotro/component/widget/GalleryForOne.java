package net.zenvotro.component.widget;



public class GalleryForOne extends android.widget.Gallery {
}
