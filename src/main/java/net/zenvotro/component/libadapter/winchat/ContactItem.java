package net.zenvotro.component.libadapter.winchat;

import net.zenvotro.component.widget.swipelistview.ListViewCompat;

/**
 * 联系人信息
 */
public class ContactItem extends ListViewCompat.SwipeItem {
}
