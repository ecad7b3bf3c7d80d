/*
 * Shows up to three image tabs taken from the page item's first three children, and opens a
 * child's action when its tab is tapped. onViewReady copies the child codes and asks the base
 * class to reload images. showTabs then runs on onLoadFinished and on each bitmap load whose state
 * is neither 160 nor 161, drawing every tab whose image is available. Tab 0 is scaled to the full
 * usable width and tabs 1 and 2 to half of it. itemPaths maps each drawn tab to its child's tree
 * code, which onClick passes through openTab to a NaviEngine.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.ArrayList;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * Resource Display page
 *
 */
public class FV_2300 extends ResourcePageBase implements OnClickListener {

    protected static final String TAG = FV_2300.class.getSimpleName();

    private View rootView;

    private ImageView tabImage0;

    private ImageView tabImage1;

    private ImageView tabImage2;

    /**
     * Usable width: the screen width minus the root view's left and right padding, recomputed by
     * each showTabs call.
     */
    private int tabWidth;

    protected ArrayList<String> resourcePaths;

    /**
     * Tree code per tab index, holding entries only for tabs whose image has been drawn.
     */
    private SparseArray<String> itemPaths;

    /**
     * Scales both axes by one ratio, so the aspect ratio is kept. With a 680px usable width, a
     * 340px-wide image becomes 680px wide for tab 0 (ratio 2.0) and stays 340px for tabs 1 and 2
     * (ratio 1.0).
     */
    private Drawable scaleToWidth(Bitmap bitmap, int index) {

        int nameWidth = bitmap.getWidth();

        int fullWidth = 0;

        if (index == 0) {
            fullWidth = tabWidth;
        } else {
            fullWidth = tabWidth / 2;
        }

        float ratio = (float) fullWidth / (float) nameWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, nameWidth,
                bitmap.getHeight(), matrix, true);

        return new BitmapDrawable(hostActivity.getResources(), newBitmap);
    }

    private void setTabImage(int position, Drawable src) {

        switch (position) {
        case 0:
            tabImage0.setImageDrawable(src);
            break;

        case 1:
            tabImage1.setImageDrawable(src);
            break;

        case 2:
            tabImage2.setImageDrawable(src);
            break;

        default:
            break;

        }
    }

    /**
     * Opens the child recorded for this tab. Load errors are logged under TAG and no navigation
     * happens.
     */
    private void openTab(int index) {

        String value = itemPaths.get(index);

        try {

            TreeItem item = TreeItem.getOrLoad(value);

            NaviEngine engine = new NaviEngine(pageItem, item, hostActivity);
            engine.doAction();
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    private void showTabs() {

        tabWidth = ScreenUtils.getScreenWidth(hostActivity);

        tabWidth -= rootView.getPaddingLeft() + rootView.getPaddingRight();

        // index != 3 limits the loop to the three tab views, even when more children exist.
        for (int index = 0; index < resourcePaths.size() && index != 3; index++) {

            try {
                TreeItem item = TreeItem.getOrLoad(resourcePaths.get(index));
                Bitmap btm = loadActionImage(item, ResourcePaths.ResourceType.res);
                // A tab whose image is not ready yet is left untouched and gets no itemPaths
                // entry, so a later showTabs call can fill it.
                if (btm != null) {
                    setTabImage(index, scaleToWidth(btm, index));

                    // SparseArray.append with a key that already exists replaces its value, so
                    // repeated showTabs calls keep one entry per tab.
                    itemPaths.append(index, item.getTreeCode());
                }

            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

    }


    @Override
    protected void onBitmapLoaded(int state, String key, Bitmap bitmap) {

        if (state != 161 && state != 160) {

            showTabs();
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Sized for the three tabs.
        itemPaths = new SparseArray<String>(3);
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_2300_view_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        tabImage0 = (ImageView) rootView.findViewById(R.id.full_tab_top0);
        tabImage0.setOnClickListener(this);

        tabImage1 = (ImageView) rootView.findViewById(R.id.full_tab_top1);
        tabImage1.setOnClickListener(this);

        tabImage2 = (ImageView) rootView.findViewById(R.id.full_tab_top2);
        tabImage2.setOnClickListener(this);

    }

    @Override
    public void onLoadFinished() {

        showTabs();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    protected void onViewReady() {

        startStatPage(pageItem.getTitle().getNameUrl());

        resourcePaths = pageItem.copyChildCodes();

        reloadImages();
    }

    @Override
    public void onClick(View v) {
        // Maps each tab view's id to its index.
        int id = v.getId();

        if (id == R.id.full_tab_top0) {
            openTab(0);
        } else if (id == R.id.full_tab_top1) {
            openTab(1);
        } else if (id == R.id.full_tab_top2) {
            openTab(2);
        }
    }

}
