/*
 * Builds a home screen from cached data-source items and sorts them by itemDesc. Values 2, 3 and 4
 * fill a HomePageController header, and value 5 fills the PromotionBrandAdapter list below it.
 * onDataLoaded does the sorting and view setup once the base class has loaded the cache. Clicks on
 * list rows open a tree-code target. The pause, resume and destroy callbacks start, stop and
 * release the header's auto-scroll.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.ResourceDownloader399BaseActivity;
import net.zenvotro.wincrm.frame.common.fcactivity.adapter.PromotionBrandAdapter;

public class FC_WR_HomeActivity extends ResourceDownloader399BaseActivity implements AdapterView.OnItemClickListener {

    private Activity activity;

    private XListView4Chat listView;

    private HomePageController headerView;

    private PromotionBrandAdapter adapter;

    private List<DataSrcItem> typeTwoItems;

    private List<DataSrcItem> typeThreeItems;

    private List<DataSrcItem> typeFourItems;

    private List<DataSrcItem> typeFiveItems;

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_wr_home_layout);
        activity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (XListView4Chat) findViewById(R.id.homeContentXVC);

        this.typeTwoItems = new ArrayList<>();
        this.typeThreeItems = new ArrayList<>();
        this.typeFourItems = new ArrayList<>();
        this.typeFiveItems = new ArrayList<>();

        setImageWidth(screenWidth);

        // The adapter gets typeFiveItems while it is still empty. onDataLoaded fills the list and
        // sets it again after attaching the adapter.
        adapter = new PromotionBrandAdapter(activity, typeFiveItems);

        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setOnItemClickListener(this);

    }

    @Override
    protected void onDataLoaded() {
        // With no cached items only the empty image is shown, and dismissLoading is called only on
        // the other branch.
        if (CollectionUtils.isCollectionEmpty(this.cache.items)) {
            findViewById(R.id.empty_iv).setVisibility(View.VISIBLE);
        } else {

            // Each item goes into at most one list, and an itemDesc outside 2 to 5 is dropped.
            for (DataSrcItem item : cache.items) {
                if (item.itemDesc.equals("2")) {
                    typeTwoItems.add(item);
                    continue;
                }
                if (item.itemDesc.equals("3")) {
                    typeThreeItems.add(item);
                    continue;
                }
                if (item.itemDesc.equals("4")) {
                    typeFourItems.add(item);
                    continue;
                }
                if (item.itemDesc.equals("5")) {
                    typeFiveItems.add(item);
                }
            }
            headerView = new HomePageController();
            // If every list is empty the header is not added and the empty image is shown. The
            // adapter is still attached, with an empty list.
            if (CollectionUtils.isCollectionEmpty(typeTwoItems) && CollectionUtils.isCollectionEmpty(typeThreeItems)
                    && CollectionUtils.isCollectionEmpty(typeFourItems) && CollectionUtils.isCollectionEmpty(typeFiveItems)) {
                findViewById(R.id.empty_iv).setVisibility(View.VISIBLE);
            } else {
                listView.addHeaderView(headerView.createView(this, layoutInflater));
                if (CollectionUtils.isCollectionEmpty(typeFiveItems)) {
                    headerView.setTipVisibility(View.GONE);
                }
                headerView.setContent(typeTwoItems, typeThreeItems, typeFourItems);
                findViewById(R.id.empty_iv).setVisibility(View.GONE);
            }
            listView.setAdapter(adapter);
            adapter.setItems(typeFiveItems);
            dismissLoading();
        }


    }

    @Override
    protected void prepareDataSource() {
        dataSource = currentResource.getConfig().getDataSource();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerView != null) {
            headerView.release();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id indexes typeFiveItems instead of the position, because the position also counts
        // header rows. The range check drops any id outside the list, such as the -1 that ListView
        // gives header rows.
        if ((int) id <= typeFiveItems.size() - 1 && (int) id >= 0) {
            if (CollectionUtils.isCollectionEmpty(typeFiveItems)) {
                return;
            }
            DataSrcItem mainItem = typeFiveItems.get((int) id);
            // Without both itemTime and itemExtra, the row jumps straight to the tree code in
            // itemIcon. If itemIcon is empty too, the click does nothing.
            if (TextUtils.isEmpty(mainItem.itemTime) || TextUtils.isEmpty(mainItem.itemExtra)) {
                if (!TextUtils.isEmpty(mainItem.itemIcon)) {
                    NaviTreecodeJump.jumpByTreecode(activity, mainItem.itemIcon);
                }
                return;
            }
            // Otherwise itemTime, itemExtra and itemUrl go into the extra bundle as brandCode,
            // commonTreeCode and title, and itemExtra is the jump target.
            NaviTreecodeJump jump = new NaviTreecodeJump(activity);
            Bundle bundle = new Bundle();
            bundle.putString("brandCode", mainItem.itemTime);
            bundle.putString("commonTreeCode", mainItem.itemExtra);
            bundle.putString("title", mainItem.itemUrl);
            jump.setExtraBundle(bundle);
            jump.doJump(mainItem.itemExtra);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (headerView != null) {
            // headerView stays null until data has loaded, hence the null checks in the lifecycle
            // methods.
            headerView.stopAutoScroll();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (headerView != null) {
            headerView.startAutoScroll();
        }

        // Set again on every resume. It pauses image loading while the list is scrolled or flung.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }
}
