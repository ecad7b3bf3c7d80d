/*
 * Shows a page's child images in a MySurfaceView. onCreate inflates the layout and gives the view
 * the bitmaps list, and loadBitmaps rebuilds that list from the child tree items each time the
 * view becomes ready or loading finishes. After each bitmap it adds, loadBitmaps pushes the list
 * to the view, and a failed download resets the view with whatever bitmaps are present.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.fv5100.MySurfaceView;

import org.json.JSONException;

/**
 * 图拣显示的界面，和MySurfaceView 整合
 *
 */
public class FV_5100_PictureBrower extends ResourcePageBase implements
        MySurfaceView.SelectListener {

    // 渲染图片集合
    private List<Bitmap> bitmaps;

    private ImageLoader resourceManager;

    // 界面渲染视图
    private MySurfaceView surfaceView;

    private View view;

    @Override
    public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
        super.onCreate(hostActivity, savedInstanceState);
        // Created before setList so the surface view is handed a list object from the start,
        // before any bitmap has been loaded.
        this.bitmaps = new ArrayList<Bitmap>();
        view = this.inflater.inflate(
                R.layout.wincrm_acvt_cmmn_fv_5100_picturebrower_layout, null);
        // the page's own loader: its downloads report back through onDownloadFailed
        resourceManager = getImageLoader();
        titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.GONE);
        // 展示图片集合
        surfaceView = (MySurfaceView) view.findViewById(R.id.mySurfaceView);
        surfaceView.setList(bitmaps);
        surfaceView.setSelect(this);
    }

    @Override
    public void onItemSelected(int selectedPosition) {

    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    protected void onDownloadFailed(int downloadCount) {

        // Once the base class has handled the failure, the surface view is reset with the bitmaps
        // gathered so far; timing traces bracket the work.
        Logger.timeTraceArgs(new String[0]);
        super.onDownloadFailed(downloadCount);
        surfaceView.setBitmapsAndReset(bitmaps);

        Logger.timeTraceArgs(new String[0]);
    }

    /**
     * 加载资源
     */
    @Override
    protected void onViewReady() {

        // Prints the page item, reloads images through the base class, rebuilds the bitmaps and
        // then hides the loading indicator; onLoadFinished repeats only the rebuild.
        System.out.print(pageItem.toString());
        reloadImages();
        loadBitmaps();
        dismissLoading();
    }

    @Override
    public void onLoadFinished() {
        loadBitmaps();
    }

    /**
     * 加载位图
     */
    private void loadBitmaps() {
        // Starts from empty so each call rebuilds the list from the current children instead of
        // appending to an earlier run.
        bitmaps.clear();

        for (int i = 0; i < pageItem.copyChildCodes().size(); i++) {
            // The URL stays null when the child's tree item or its JSON cannot be loaded, and the
            // loop still passes it on to getBitmap.
            String bitmapUrl = null;
            try {
                TreeItem item = TreeItem.getOrLoad(pageItem.getChildCode(i));

                bitmapUrl = resourceManager.getResourceUrl(item,
                        ResourceType.res);
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            Bitmap bitmap = resourceManager.getBitmap(bitmapUrl);

            // A child without a bitmap adds nothing, so later bitmaps shift down. For example, if
            // child 0 has no bitmap yet and child 1 has one, child 1 goes in at index min(1, 0) =
            // 0. The view is reset after every added bitmap.
            if (null != bitmap) {
                // 前面的图片可能尚未加载，插入位置不能超过当前集合大小
                bitmaps.add(Math.min(i, bitmaps.size()), bitmap);
                // 展示图片集合
                surfaceView.setBitmapsAndReset(bitmaps);
            }
        }
    }

}
