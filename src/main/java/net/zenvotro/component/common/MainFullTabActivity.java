/*
 * Shows up to three image tabs across the top of the screen, each bound to a tree code taken from
 * treecodeList. initTabViews inflates the layout, finds the three tab views and creates tabNames,
 * so it has to run before onStateChanged. onStateChanged then sizes each tab image to the screen
 * and records the tab's tree code. A tap goes through onClick to openTabAction, which loads that
 * tree item and hands it to NaviEngine.
 */
package net.zenvotro.component.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import net.zenvotro.component.R;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TabItemFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;

import org.json.JSONException;

public class MainFullTabActivity extends MainCoreBaseActivity implements View.OnClickListener{

    private ImageView topTab0;
    private ImageView topTab1;
    private ImageView topTab2;
    private int tabWidth;
    private SparseArray<String> tabNames;
    private View tabScroll;

    /**
     * Scales uniformly so the width fits the tab slot: tab 0 gets the full tabWidth, the others
     * half. For example, with tabWidth 1000 and a 400x200 bitmap at index 1, the scale is 500/400
     * = 1.25, giving a 500x250 bitmap.
     */
    private Drawable scaleBitmapDrawable(Bitmap fullBmp, int index) {
        int wd = fullBmp.getWidth();
        int maxWd = index == 0 ? tabWidth : tabWidth/2;
        float scaleWidth = maxWd*1.0f / wd;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth,scaleWidth); // scale

        Bitmap bmp = Bitmap.createBitmap(fullBmp,0, 0, wd, fullBmp.getHeight(), matrix, true);
        return new BitmapDrawable(getResources(),bmp);
    }

    /**
     * An index outside 0 to 2 matches no case and changes no view.
     */
    private void setTabImage(int index, Drawable drawable) {
        switch (index) {
            case 0:
                topTab0.setImageDrawable(drawable);
                break;
            case 1:
                topTab1.setImageDrawable(drawable);
                break;
            case 2:
                topTab2.setImageDrawable(drawable);
                break;
        }
    }

    /**
     * Reads the tree code recorded by onStateChanged for this index. If that tab never loaded,
     * SparseArray.get returns null. Load failures are only logged, so no navigation happens.
     */
    private void openTabAction(int tabIndex) {
        String treecode = tabNames.get(tabIndex);
        try {
            TreeItem tree = TreeItem.getOrLoad(treecode);
            NaviEngine navi = new NaviEngine(currentResource, tree, this);
            navi.doAction();

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    @Override
    protected void showPage(Intent intent) {

    }

    @Override
    protected void openTreecode(String treecode) {

    }

    @Override
    protected void onStateChanged(int stateCode) {
        // The usable width is the screen width minus the scroll container's left and right
        // padding, so tabScroll must already have been found by initTabViews.
        tabWidth = ScreenUtils.getScreenWidth(this);
        tabWidth -=  tabScroll.getPaddingLeft()+tabScroll.getPaddingRight();
        // at most three top tabs
        for (int i=0;i<treecodeList.size() && i != 3;i++) {
            try {
                TreeItem containee = TreeItem.getOrLoad(treecodeList.get(i));
                Bitmap bmp = getActionBitmap(containee, ResourcePaths.ResourceType.action_normal);
                Bitmap bmpPress = getActionBitmap(containee, ResourcePaths.ResourceType.action_pressed);
                // If either state image is missing, a bundled drawable is used instead, without
                // scaling.
                Drawable normal = bmp != null ? scaleBitmapDrawable(bmp, i)
                        : getResources().getDrawable(R.drawable.component_ic_tab_more_nor);
                Drawable pressd = bmpPress != null ? scaleBitmapDrawable(bmpPress, i)
                        : getResources().getDrawable(R.drawable.component_ic_tab_mor_prs);
                Drawable tabDrawable = new TabItemFactory(this, "", normal, pressd).createIconSelector();
                setTabImage(i, tabDrawable);
                // The tree code is recorded only after the image was set without an exception.
                tabNames.append(i, containee.getTreeCode());
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException je) {
                Logger.timeTraceError(je);
            }
        }
    }

    @Override
    public int getCurrentTabIndex() {
        return 0;
    }

    @Override
    protected boolean shouldBypassResult() {
        return true;
    }

    @Override
    protected void initTabViews() {
        // The layout must contain the scroll container and all three tab ids. tabNames is sized
        // for the three-tab limit.
        setContentView(R.layout.component_acvt_cmmn_full_tabs_layout);
        tabNames = new SparseArray<String>(3);
        tabScroll = findViewById(R.id.full_tabs_sc);
        topTab0 = (ImageView)findViewById(R.id.full_tab_top0);
        topTab0.setOnClickListener(this);
        topTab1 = (ImageView)findViewById(R.id.full_tab_top1);
        topTab1.setOnClickListener(this);
        topTab2 = (ImageView)findViewById(R.id.full_tab_top2);
        topTab2.setOnClickListener(this);
    }

    @Override
    protected void updateTabState(String treecode, boolean valid) {
    }

    @Override
    protected void onTreecodeUnavailable(String treecode) {

    }

    @Override
    protected void showHome() {

    }

    @Override
    protected void showLeftTab() {

    }


    @Override
    public void onClick(View view) {
        final int tabIndex0 = 0;
        final int tabIndex1 = 1;
        final int tabIndex2 = 2;
        // Each of the three tab view ids maps to its fixed index. Any other view is ignored.
        int id = view.getId();
        if (id == R.id.full_tab_top0) {
            openTabAction(tabIndex0);
        } else if (id == R.id.full_tab_top1) {
            openTabAction(tabIndex1);
        } else if (id == R.id.full_tab_top2) {
            openTabAction(tabIndex2);
        }
    }
}
