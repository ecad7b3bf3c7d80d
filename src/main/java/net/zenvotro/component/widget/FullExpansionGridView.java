package net.zenvotro.component.widget;



public class FullExpansionGridView extends android.widget.GridView {
}
