package net.zenvotro.component.widget;



public class NewRadioGroup extends android.widget.LinearLayout {
}
