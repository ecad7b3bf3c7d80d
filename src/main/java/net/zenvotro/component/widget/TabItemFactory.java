/*
 * Builds the view for one bottom tab from a text and two icons. getView inflates a fresh layout on
 * each call: the drawer layout or the normal one, depending on drawerStyle. It sets the text,
 * hides it when empty, and shows an icon that changes with the selected state. The icon and
 * text-color selectors are built on demand from the stored drawables and colors.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.winbase.callback2.ViewProvider;

/**
 * 
 * 
 * 底部导航栏通用view
 * 
 * 
 * 
 */
public class TabItemFactory implements ViewProvider
{

    private final CharSequence text;

    private final Drawable selectedIcon ;

    private final Drawable unselectedIcon;

    /**
     * Both colors default to white. They are used only in createTextColor, which getView calls
     * only when colorText is true.
     */
    private int unselectedColor = Color.WHITE;

    private int selectedColor = Color.WHITE;

    private boolean drawerStyle;

    private Context context;

    private boolean colorText = false;

    /**
     * @param text
     * @param unselectedIcon
     * @param selectedIcon
     */
    public TabItemFactory(Context context, CharSequence text, Drawable unselectedIcon, Drawable selectedIcon)
    {
        this.context = context;
        this.text = text;
        this.unselectedIcon = unselectedIcon;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public View getView()
    {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View tabItem;
        if (drawerStyle)
        {
            tabItem = layoutInflater.inflate(R.layout.component_item_cmmn_drawer_tabwidget_layout, null);
        } else
        {
            tabItem = layoutInflater.inflate(R.layout.component_item_cmmn_tabwidget_layout, null);
        }

        TextView txtName = (TextView) tabItem.findViewById(R.id.tab_name);
        ImageView txtIcon = (ImageView) tabItem.findViewById(R.id.tab_icon);

        // 图标隐藏且有文字时不显示默认图标
        boolean defaultIcon = true;
        // When the inflated layout already hides the icon and there is text, the icon stays
        // hidden. Without text, the icon is shown anyway.
        if (txtIcon.getVisibility() == View.GONE && !TextUtils.isEmpty(text))
        {
            defaultIcon = false;
        }

        String cmpntText = "";
        if (text != null)
        {
            cmpntText = text.toString();
        }
        txtName.setText(cmpntText);
        if (TextUtils.isEmpty(cmpntText))
        {
            txtName.setVisibility(View.GONE);
        } else if (colorText)
        {
            txtName.setTextColor(createTextColor());
        }

        if (defaultIcon && this.unselectedIcon != null)
        {
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setImageDrawable(createIconSelector());

        }



        return tabItem;

    }

    public void setDrawerStyle(boolean drawer)
    {
        this.drawerStyle = drawer;
    }

    public ColorStateList createTextColor()
    {
        // ColorStateList uses the first matching state. Selected views get selectedColor and all
        // others get unselectedColor.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected},};
        int[] colors = new int[]{selectedColor, unselectedColor};
        return new ColorStateList(states, colors);

    }

    /**
     * create the icon selector.
     *
     * @return drawable selector
     */
    public Drawable createIconSelector()
    {
        StateListDrawable stockIconSelector = new StateListDrawable();
        // Each state is added only when its drawable exists. With neither drawable, the selector
        // is empty and draws nothing.
        if (selectedIcon != null)
        {
            stockIconSelector.addState(new int[]{android.R.attr.state_selected}, selectedIcon);
        }

        if (unselectedIcon != null)
        {
            stockIconSelector.addState(new int[]{-android.R.attr.state_selected}, unselectedIcon);
        }
        return stockIconSelector;
    }

    /**
     * create the icon selector of pressed.
     *
     * @return drawable selector
     */
    public Drawable createPressedIconSelector()
    {
        StateListDrawable stockIconSelector = new StateListDrawable();
        if (selectedIcon != null)
        {
            stockIconSelector.addState(new int[]{android.R.attr.state_pressed}, selectedIcon);
        }

        if (unselectedIcon != null)
        {
            stockIconSelector.addState(new int[]{-android.R.attr.state_pressed}, unselectedIcon);
        }
        return stockIconSelector;
    }

}
