package net.zenvotro.component.widget;



public class WinHeaderGridView extends android.widget.GridView {
}
