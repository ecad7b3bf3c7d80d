package net.zenvotro.component.widget.guestureimageview;



public class GestureImageView extends android.widget.ImageView {
}
