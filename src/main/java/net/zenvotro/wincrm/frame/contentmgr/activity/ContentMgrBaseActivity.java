/*
 * Adds a left navigation drawer to the content list screen, and the selected drawer entry drives
 * sorting, tags and title. On the first setupBackBar call, the page layout's left nodes become
 * menuItems, and loadTags attaches a header row and the menu adapter; later calls do nothing. A
 * drawer click stores the adapter index in selectedIndex and calls refreshList. After that,
 * getSortOrder, getSortField, initTitleBar and onBeforeRefresh all read the entry at
 * selectedIndex, and the sort getters fall back to the current resource when there is none.
 * Sliding the drawer scrolls the content frame by the same amount, and onContentReady locks or
 * unlocks the drawer from the resource title.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses supply their content list through getContentListView, which onResume hands to the
 * title bar for quick scrolling.
 */
public abstract class ContentMgrBaseActivity extends ContentMgrCore {

    private static final String TAG = ContentMgrBaseActivity.class.getSimpleName();

    protected DrawerLayout drawerLayout;

    private View contentFrame;

    protected ListView leftDrawer;

    protected Button drawLeftButton;

    /**
     * Index into menuItems, not into the drawer ListView; the drawer's header row makes ListView
     * positions one higher.
     */
    protected int selectedIndex = 0;

    protected ArrayList<TreeItem> menuItems = null;

    /**
     * Guards setupBackBar so the menu and drawer header are built once per activity instance.
     */
    private boolean firstLoad = true;

    /**
     * Last drawer slide offset in pixels, so each slide event scrolls only by the difference since
     * the previous one.
     */
    private int lastDrawerOffset = 0;

    protected abstract AbsListView getContentListView();

    /**
     * Hook called at the end of loadTags, after the drawer adapter is set; empty by default.
     */
    public void onDrawerMenuReady() {
    }

    /**
     * Called from initView after the superclass has set up the layout, because it looks up
     * content_frame, drawer_layout and left_drawer in that layout.
     */
    private void bindDrawerControls() {
        this.contentFrame = this.findViewById(R.id.content_frame);
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty when the resource has no title, so the stat event is still recorded.
                String viewId = "";
                if (currentResource.getTitle() != null) {
                    viewId = currentResource.getTitle().getLiStUrl();
                }
                WinStatUtils.addEvent(context, "FC_LEFT_DRAW", viewId);
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        this.leftDrawer = (ListView) this.findViewById(R.id.left_drawer);

        this.leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row added in loadTags, so tapping it selects nothing.
                if (position == 0) {
                    return;
                }
                selectedIndex = position - 1;
                leftDrawer.setItemChecked(position, true);

                // Closes the drawer except on drawer-text channels that are not also the sub
                // channel; there it stays open after a choice.
                if (!ChannelChecks.isDrawerTextChannel() || ChannelChecks.isDrawerTextSubChannel()) {
                    drawerLayout.closeDrawer(leftDrawer);
                }

                // refreshList runs with the new selectedIndex already stored, so sorting and title
                // use the chosen entry.
                refreshList(true);
                WinStatUtils.addEvent(context, "FC_LEFT_DRAW_CHOICE", menuItems.get(selectedIndex).getConfig().getName());
            }
        });

        this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Move the content frame along with the sliding drawer
                int currentOffset = leftDrawer.getWidth() * Float.valueOf(slideOffset  * 100).intValue() / 100;
                int distance = currentOffset - lastDrawerOffset;
                // Scrolling by the negative distance moves the content right as the drawer opens.
                // Going from 150 to 60 px gives a distance of -90, so it scrolls by +90 and moves
                // the content back.
                contentFrame.scrollBy(-distance, 0);
                lastDrawerOffset = currentOffset;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

    }

    /**
     * Builds the drawer header only on the first call, so repeated calls do not stack headers. The
     * header is added before setAdapter, as ListView requires on older platforms.
     */
    private void loadTags() {
        if (this.drawLeftButton == null) {
            View headView = this.layoutInflater.inflate(net.zenvotro.wincrm.R.layout.wincrm_wgt_cont_draw_left_layout, null);
            this.drawLeftButton = (Button) headView.findViewById(net.zenvotro.wincrm.R.id.draw_left);

            this.drawLeftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The header button leaves the screen with a one-step back jump rather than
                    // toggling the drawer.
                    NaviEngine.doJumpBack(ContentMgrBaseActivity.this, 1);
                }
            });

            if (ChannelChecks.isDrawerTextChannel() || ChannelChecks.isDrawerTextSubChannel()) {
                drawLeftButton.setText(net.zenvotro.wincrm.R.string.back);
            } else if (ChannelChecks.isBlankBackButtonChannel()) {
                drawLeftButton.setText("");
            }

            this.leftDrawer.addHeaderView(headView);

            // On drawer-text channels the drawer starts open.
            if (ChannelChecks.isDrawerTextChannel() || ChannelChecks.isDrawerTextSubChannel()) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
        this.leftDrawer.setAdapter(this.menuAdapter);
        this.onDrawerMenuReady();
    }

    // Shows build and account info with a switch for the debug flag
    public static void showBuildInfo(Activity activity) {
        StringBuilder info = new StringBuilder();
        info.append("svn rev: " + ConfigProperties.getInstance().getProperty("SVN_ID") + "\n");
        info.append("navi url: " + ConfigProperties.getInstance().getProperty("NAVI_ADDRESS") + "\n");

        int ptnameid = ResourceIds.getStringId("platform_name");
        int gpnameid = ResourceIds.getStringId("group_name");
        int srcnameid = ResourceIds.getStringId("src_name");
        if (ptnameid != 0) {
            info.append("platform: " + activity.getString(ptnameid) + "\n");
        }

        if (gpnameid != 0) {
            info.append("group: " + activity.getString(gpnameid) + "\n");
        }

        if (srcnameid != 0) {
            info.append("src: " + activity.getString(srcnameid) + "\n");
        }

        info.append("user: " + WinAccountManager.getInstance(activity).getCurrentAccountName() + "\n");

        // The flag counts as on only when stored as exactly "1"; any other stored value, including
        // none, means off.
        boolean isDebugging = "1".equals(Preferences.getString(activity, "wincrm_debug_flag"));
        String caption = isDebugging ? activity.getString(net.zenvotro.wincrm.R.string.close_debug_mode) : activity.getString(net.zenvotro.wincrm.R.string.open_debug_mode);

        DialogFactory.MessageOptions msg = new DialogFactory.MessageOptions();
        msg.message = info.toString();
        msg.positiveText = caption;
        // Reads the flag again when pressed instead of reusing isDebugging, then flips it. Turning
        // it on also calls AppUtils.copyAppData before storing "1".
        msg.positiveCallback = new Runnable() {
            @Override
            public void run() {

                boolean isDebugging = "1".equals(Preferences.getString(activity, "wincrm_debug_flag"));
                String debugValue = null;
                if (isDebugging) {
                    debugValue = "0";
                } else {
                    debugValue = "1";
                    AppUtils.copyAppData(activity);
                }

                Preferences.putString(activity, "wincrm_debug_flag", debugValue);
            }
        };

        DialogFactory.createMessageDialog(activity, msg);
    }

    @Override
    protected void setupBackBar(PageLayout pl) {

        // Later layout callbacks are ignored, so menuItems keeps the nodes from the first page
        // layout.
        if (this.firstLoad) {
            super.setupBackBar(pl);

            this.menuItems = pl.getLeftNodes();
            if (this.menuItems != null
                    && this.menuItems.size() > 0) {
                // Refreshes only when there is at least one menu entry. loadTags still runs with
                // an empty or null menu, which gives a drawer with just the header.
                refreshList(true);
            }

            loadTags();
            this.firstLoad = false;
        }

    }

    /**
     * Out-of-range index or no menu falls back to the current resource, here and in
     * getSortField.
     */
    @Override
    protected String getSortOrder() {
        if (menuItems != null
                && menuItems.size() > this.selectedIndex) {
            return menuItems.get(this.selectedIndex).getConfig().getOrderBy();
        }

        return currentResource.getConfig().getOrderBy();
    }

    @Override
    protected String getSortField() {
        if (menuItems != null
                && menuItems.size() > this.selectedIndex) {
            return menuItems.get(this.selectedIndex).getConfig().getSearch();
        }

        return currentResource.getConfig().getSearch();
    }

    @Override
    protected void initView(int layout) {
        super.initView(layout);

        bindDrawerControls();

    }

    /**
     * Turns the selected entry's category, a JSON array of strings, into the tags list and drops
     * duplicates: ["a","b","a"] yields [a, b]. Items are cleared and notified before parsing. A
     * null category leaves both items and tags as they were, and a parse error is logged with tags
     * holding whatever was added before it.
     */
    @Override
    protected void initTitleBar() {
        if (this.menuItems != null
                && this.menuItems.size() > this.selectedIndex) {
            String tagString = this.menuItems.get(this.selectedIndex).getConfig().getCategory();

            // Holds the items lock while clearing items and rebuilding tags.
            synchronized(items) {
                if (tagString != null) {
                    try {
                        this.items.clear();
                        this.notifyDataChanged();

                        this.tags.clear();
                        JSONArray tagArray = new JSONArray(tagString);
                        for (int i = 0; i < tagArray.length(); i++) {
                            String tag = tagArray.getString(i);
                            if (!this.tags.contains(tag)) {
                                this.tags.add(tag);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }

        }
    }

    public void onItemSelected(int position) {
    }

    @Override
    protected void onBeforeRefresh() {
        // Shows the selected entry's name as the title before each refresh; with no entry at
        // selectedIndex the title stays unchanged.
        if (this.menuItems != null
                && this.menuItems.size() > this.selectedIndex) {
            String title = this.menuItems.get(this.selectedIndex).getConfig().getName();

            this.titleBar.setTitle(title);
        }
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();

        if (this.drawerLayout != null) {
            // The drawer can open only when the title type is 2; a missing title or any other type
            // locks it closed.
            if (this.currentResource.getTitle() == null || this.currentResource.getTitle().getLiTy() != 2) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on every resume and bound to the subclass's list.
        this.titleBar.setQuickScrollView(this.getContentListView());
        this.titleBar.setTitleLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContentMgrBaseActivity.showBuildInfo(ContentMgrBaseActivity.this);
                return true;
            }
        });
    }

    /**
     * Positions here are adapter positions without the header, so they compare directly with
     * selectedIndex.
     */
    private BaseAdapter menuAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return menuItems == null ? 0 : menuItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return menuItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(net.zenvotro.wincrm.R.layout.wincrm_item_cont_draw_menu_layout, null);
            }

            TextView menuText = (TextView) convertView.findViewById(net.zenvotro.wincrm.R.id.draw_menu_txt);
            ImageView menuIcon = (ImageView)convertView.findViewById(net.zenvotro.wincrm.R.id.draw_menu_icon);

            // Drawer-text channels mark the selected row by text color and icon, and also set
            // title and call onItemSelected; other channels use a background color. Each branch
            // also sets the unselected look, because rows are reused.
            if (position == selectedIndex) {
                if (ChannelChecks.isDrawerTextChannel() || ChannelChecks.isDrawerTextSubChannel()) {
                    menuText.setTextColor(getResources().getColor(net.zenvotro.wincrm.R.color.fc_4200_leftdraw_select_txtcolor));
                    title = menuItems.get(position).getConfig().getName();
                    menuIcon.setVisibility(View.VISIBLE);
                    onItemSelected(position);
                } else {
                    convertView.setBackgroundColor(getResources().getColor(net.zenvotro.wincrm.R.color.left_draw_selected_color));
                }
            } else {
                if (ChannelChecks.isDrawerTextChannel() || ChannelChecks.isDrawerTextSubChannel()) {
                    menuText.setTextColor(getResources().getColor(net.zenvotro.wincrm.R.color.fc_4200_leftdraw_unselect_txtcolor));
                    menuIcon.setVisibility(View.INVISIBLE);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            menuText.setText(menuItems.get(position).getConfig().getName());

            return convertView;
        }
    };

}
