/*
 * Builds a tabbed page. onCreate inflates a layout holding a view flipper for page content and a
 * tab bar. onViewReady walks the page item's child codes: it sends the first defaultTabCount
 * children to loadIcon and turns each later child into a tab, appending the page from
 * loadBackground to the flipper. A list of tab entries parallels the flipper children and marks
 * the selected page, and lifecycle, refresh and activity-result calls reach only the first
 * selected entry. onViewReady also computes the per-tab width that onLoadFinished uses to scale
 * tab icons, while subclasses supply icons, content pages and the clearing of the top views.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public abstract class FVBaseTabContainer extends ResourcePageBase {

    private final static String TAG = FVBaseTabContainer.class.getSimpleName();
    protected QaTabBar tabBar;

    protected LinearLayout topLayout;
    protected ViewFlipper contentFlipper;
    protected int defaultTabCount = 0;
    protected List<TabEntry> tabs = new ArrayList<>();
    private int tabWidth;
    private ViewGroup rootView;

    /**
     * Scales the whole bitmap from its origin by the given factors through Bitmap.createBitmap,
     * with filtering turned on.
     */
    private Bitmap scaleBitmap(Bitmap bmp, float scale_width, float scale_height) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix matrix = new Matrix();
        float sx=scale_width;
        float sy=scale_height;
        matrix.postScale(sx, sy); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        return  resizeBmp;
    }

    /**
     * Tab bar taps reach selectTab with the tapped position, so tab bar positions have to line up
     * with flipper children and tabs entries. The label text is ignored.
     */
    private TabSelectListener tabSwitchListener = new TabSelectListener() {
        @Override
        public void onTabSelected(int index, String text) {
            selectTab(index);
        }
    };

    /**
     * One content page in tabs. The selected flag marks the page that lifecycle forwarding and
     * activity results reach.
     */
    static class TabEntry {
        LifecycleCallback page;
        boolean selected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first selected entry gets the result, because the loop stops there.
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Inflated without a parent, and getContentView returns this root to the host.
        rootView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.wincrm_acvt_qa2_main_layout, null);
        contentFlipper = (ViewFlipper) rootView.findViewById(R.id.content);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        tabBar = new QaTabBar(activity, (LinearLayout) rootView.findViewById(R.id.qa_tabbar));
        tabBar.setTabSelectListener(tabSwitchListener);
        topLayout = (LinearLayout) rootView.findViewById(R.id.fv_3000_top_layout);
    }

    /**
     * Adds one tab bar label and, when loadBackground returns a page, one flipper child and one
     * tab entry. index is the child's position among all children, so the first real tab is the
     * one where index equals defaultTabCount, and it starts selected. For example, with
     * defaultTabCount 2, child 2 starts selected and children 3 and 4 do not.
     */
    protected void addTab(TreeItem treeItem, int index) {
        String tabText = treeItem.getTitle().getText();
        // An empty title becomes an empty label, except that the FC_1110 item in the training
        // channel gets the public notice string.
        if (TextUtils.isEmpty(tabText)) {
            tabText = "";
            if (ChannelChecks.isStarbucksTraining() &&
                    "FC_1110".equals(treeItem.getFc())) {
                tabText = hostActivity.getString(R.string.qa_public_notice);
            }
        }
        tabBar.addTab(treeItem, tabText);
        LifecycleCallback contentPage = loadBackground(treeItem);
        if (contentPage != null) {
            View contentView = contentPage.getContentView();
            // The embedded page's own title bar is hidden, so the container's bar is the one
            // shown.
            View title = contentView.findViewById(R.id.title_bar);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Appended at the end, so flipper order follows the order of addTab calls that
            // produced a page.
            contentFlipper.addView(contentView,
                    contentFlipper.getChildCount(), params);
            TabEntry tabEntry = new TabEntry();
            tabEntry.page = contentPage;
            if ((index - defaultTabCount) == 0) {
                contentPage.onStop();
                tabEntry.selected = true;
            } else {
                tabEntry.selected = false;
            }
            tabs.add(tabEntry);
        }
    }

    @Override
    public void onLoadFinished() {
        // Sets normal and pressed icons on each tab. Children before defaultTabCount are skipped
        // because they are not tabs, and i - defaultTabCount turns a child position into a tab
        // position.
        if (pageItem != null) {
            int i = 0;
            for (String itemCode : pageItem.getChildCodes()) {
                try {
                    TreeItem treeItem = TreeItem.getOrLoad(itemCode);
                    if (i >= defaultTabCount) {
                        Bitmap btnUpBmp = loadActionImage(treeItem, ResourcePaths.ResourceType.action_normal);
                        Bitmap btnDownBmp = loadActionImage(treeItem, ResourcePaths.ResourceType.action_pressed);
                        BitmapDrawable upDrawable = null;
                        BitmapDrawable downDrawable = null;

                        if (btnUpBmp != null) {
                            // The scale makes the icon width equal tabWidth. For example, tabWidth
                            // 346 and a 173-pixel image give 2.0, which doubles both sides and
                            // keeps the aspect ratio. While tabWidth is 0 the scale is 0, and the
                            // original bitmap is used.
                            float scale = tabWidth * 1.0f / btnUpBmp.getWidth();
                            Bitmap upBmp = btnUpBmp;
                            if (scale != 0) {
                                upBmp = scaleBitmap(btnUpBmp, scale, scale);
                            }
                            upDrawable = new BitmapDrawable(hostActivity.getResources(), upBmp);
                        }

                        if (btnDownBmp != null) {
                            float scale = tabWidth * 1.0f / btnDownBmp.getWidth();
                            Bitmap upBmp = btnDownBmp;
                            if (scale != 0) {
                                upBmp = scaleBitmap(btnDownBmp, scale, scale);
                            }
                            downDrawable = new BitmapDrawable(hostActivity.getResources(), upBmp);
                        }

                        tabBar.setTabIcons(treeItem, upDrawable, downDrawable, i - defaultTabCount);
                    }
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
                i++;
            }
        }
    }

    /**
     * Shows flipper child index and leaves that entry as the only selected one. The entry at index
     * calls onStart if it was already selected; otherwise it calls onStop and becomes selected.
     * Every other selected entry calls onRefresh and is cleared. index must be a valid flipper
     * child position.
     */
    protected void selectTab(int index) {
        contentFlipper.setDisplayedChild(index);
        for (int i = 0; i < tabs.size(); i++) {
            TabEntry tabEntry = tabs.get(i);
            if (i == index) {
                if (tabEntry.selected) {
                    tabEntry.page.onStart();
                } else {
                    tabEntry.page.onStop();
                    tabEntry.selected = true;
                }
            } else {
                if (tabEntry.selected) {
                    tabEntry.page.onRefresh();
                    tabEntry.selected = false;
                }
            }
        }
    }

    /**
     * Called by onViewReady for each child before defaultTabCount, in place of adding a tab.
     */
    protected abstract void loadIcon(TreeItem treeItem);

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Returns the content page for a tab child. A null return makes addTab add only the label,
     * with no flipper child and no entry.
     */
    protected abstract LifecycleCallback loadBackground(TreeItem treeItem);

    @Override
    public void onPause() {
        // Pause, start, stop, destroy and refresh all reach the selected page before the base
        // class handles them.
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onPause();
                break;
            }
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onStart();
                break;
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onStop();
                break;
            }
        }
        super.onStop();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onDestroy();
                break;
            }
        }
        super.onDestroy();
    }

    /**
     * Clears views, tab bar and tabs first so repeated calls rebuild rather than append.
     * readDefaultTabCount must run before the loop because it sets defaultTabCount.
     */
    @Override
    protected void onViewReady() {
        dismissLoading();
        clearTopViews();
        contentFlipper.removeAllViews();
        tabBar.clear();
        tabs.clear();
        readDefaultTabCount();
        int i = 0;
        // Children below defaultTabCount become icons and the rest become tabs. For example,
        // defaultTabCount 2 and five children give icons for children 0 and 1, and tabs 0 to 2 for
        // children 2 to 4.
        for (String itemCode : pageItem.getChildCodes()) {
            try {
                TreeItem treeItem = TreeItem.getOrLoad(itemCode);
                if (i < defaultTabCount) {
                    loadIcon(treeItem);
                } else {
                    addTab(treeItem, i);
                }
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            i++;
        }

        // Math.round yields a long, so the division is integer and the +0.5 does not round. For
        // example, (1080 - 20 - 20) / 3 = 346. With no tabs, this long division by zero would throw
        // ArithmeticException, so tabWidth is set to 0 instead and icons are used unscaled.
        tabWidth = tabs.isEmpty() ? 0 : (int) (Math.round((screenWidth * 1.0) - hostActivity.getResources().getDimensionPixelOffset(R.dimen.fv_3000_tab_margin_left)
                - hostActivity.getResources().getDimensionPixelOffset(R.dimen.fv_3000_tab_margin_right)) / (tabs.size()) + 0.5);

        tabBar.selectTabAt(0);
        loadAllImages();
    }

    @Override
    public void onRefresh() {
        for (TabEntry tabEntry : tabs) {
            if (tabEntry.selected) {
                tabEntry.page.onRefresh();
                break;
            }
        }
        super.onRefresh();
    }

    /**
     * Called at the start of every onViewReady rebuild.
     */
    protected abstract void clearTopViews();

    /**
     * Reads defaultTabCount from the page config spec, so a spec of "2" makes the first two
     * children icon-only. An empty or non-numeric spec keeps the current value, which stays 0
     * unless something set it earlier.
     */
    protected void readDefaultTabCount() {
        String countStr = pageItem.getConfig().getSpec();
        if (!TextUtils.isEmpty(countStr)) {
            try {
                defaultTabCount = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }
}
