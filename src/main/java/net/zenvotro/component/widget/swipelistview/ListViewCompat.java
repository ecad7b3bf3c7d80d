package net.zenvotro.component.widget.swipelistview;



public class ListViewCompat extends android.widget.ListView {
}
