package net.zenvotro.component.widget.wheel;



public class WheelView extends android.view.View {
}
