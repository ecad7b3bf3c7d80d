package net.zenvotro.component.widget.plalistview;



public class PLA_AbsListView extends PLA_AdapterView<android.widget.ListAdapter> {
}
