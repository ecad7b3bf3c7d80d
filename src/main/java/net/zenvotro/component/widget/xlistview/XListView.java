package net.zenvotro.component.widget.xlistview;



public class XListView extends android.widget.ListView {
}
