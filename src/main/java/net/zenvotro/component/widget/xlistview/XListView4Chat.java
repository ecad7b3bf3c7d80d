package net.zenvotro.component.widget.xlistview;



public class XListView4Chat extends XListView {
}
