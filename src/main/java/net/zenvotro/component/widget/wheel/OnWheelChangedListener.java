package net.zenvotro.component.widget.wheel;



public interface OnWheelChangedListener  {
}
