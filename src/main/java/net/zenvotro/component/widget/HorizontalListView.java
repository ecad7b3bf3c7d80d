package net.zenvotro.component.widget;



public class HorizontalListView extends android.widget.AdapterView<android.widget.ListAdapter> {
}
