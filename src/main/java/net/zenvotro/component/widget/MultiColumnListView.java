package net.zenvotro.component.widget;



public class MultiColumnListView extends net.zenvotro.component.widget.plalistview.PLA_AbsListView {
}
