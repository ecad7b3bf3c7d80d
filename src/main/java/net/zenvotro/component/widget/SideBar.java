package net.zenvotro.component.widget;



public class SideBar extends android.view.View {
}
