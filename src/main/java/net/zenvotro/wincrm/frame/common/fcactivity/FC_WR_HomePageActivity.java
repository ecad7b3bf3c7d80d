/*
 * Builds a home list from cached data-source items, shown through HomeAdapter in an XListView4Chat
 * with pull actions turned off. onCreate sets up the layout and click handling, and onDataLoaded
 * fills items and calls setupAdapter. setupAdapter receives the adapter's slider and entry views
 * through a Resumable so that the pause, resume and destroy callbacks can drive them. Clicks on
 * rows jump by tree code and record a statistics event.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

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
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.ResourceDownloader399BaseActivity;
import net.zenvotro.wincrm.frame.common.fcactivity.adapter.HomeAdapter;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.HeadlineSection;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.HomeCarouselPanel;
import net.zenvotro.wincrm.frame.common.fcactivity.brand.Resumable;

public class FC_WR_HomePageActivity extends ResourceDownloader399BaseActivity {

    private List<DataSrcItem> items;

    private List<DataSrcItem> brandItems;

    private XListView4Chat listView;

    /**
     * When true, onDataLoaded moves items with itemDesc 2 into brandItems and shows them in a
     * HomeCarouselPanel header. It starts as false.
     */
    private boolean showBrands = false;

    /**
     * Both stay null until the adapter's Resumable runs, and every header helper checks for null.
     */
    private HomeCarouselPanel brandHeader;
    private HeadlineSection promoHeader;

    private HomeAdapter adapter;

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content view and finds listView. It must run before bindListClicks, which
        // attaches the click listener to listView.
        setUpLayout();
        bindListClicks();
    }

    private void setUpLayout() {
        setContentView(R.layout.wincrm_acvt_wr_home_layout);
        activity = this;
        items = new ArrayList<>();
        brandItems = new ArrayList<>();
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        setImageWidth(screenWidth);
        initListView();
    }

    private void initListView() {
        listView = (XListView4Chat) findViewById(R.id.homeContentXVC);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    private void bindListClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id indexes items instead of the position, so header rows are not counted,
                // and ids outside the list are ignored. The handler reads the items field at click
                // time, so it sees the list that onDataLoaded set.
                if ((int) id <= items.size() - 1 && (int) id >= 0) {
                    if (CollectionUtils.isCollectionEmpty(items)) {
                        return;
                    }
                    DataSrcItem mainItem = items.get((int) id);
                    String desc = mainItem.itemDesc;
                    // Rows whose itemDesc starts with v do not respond to clicks.
                    if (!TextUtils.isEmpty(desc)) {
                        if (desc.startsWith("v")) {
                            return;
                        }
                    }
                    // Without both itemTime and itemExtra, the event is labelled with itemName and
                    // the jump goes to the tree code in itemIcon. Otherwise the event is labelled
                    // with itemUrl, and itemTime, itemExtra and itemUrl are passed as brandCode,
                    // commonTreeCode and title, with itemExtra as the target.
                    if (TextUtils.isEmpty(mainItem.itemTime) || TextUtils.isEmpty(mainItem.itemExtra)) {
                        String id_title = String.format(getString(R.string.RETAIL_HOMEPAGE_CLICK), mainItem.itemName);
                        WinStatUtils.addEvent(activity, "RETAIL_HOMEPAGE_CLICK", id_title);
                        NaviTreecodeJump.jumpByTreecode(activity, mainItem.itemIcon);
                        return;
                    }
                    String id_title = String.format(getString(R.string.RETAIL_HOMEPAGE_CLICK), mainItem.itemUrl);
                    WinStatUtils.addEvent(activity, "RETAIL_HOMEPAGE_CLICK", id_title);
                    NaviTreecodeJump jump = new NaviTreecodeJump(activity);
                    Bundle bundle = new Bundle();
                    bundle.putString("brandCode", mainItem.itemTime);
                    bundle.putString("commonTreeCode", mainItem.itemExtra);
                    bundle.putString("title", mainItem.itemUrl);
                    jump.setExtraBundle(bundle);
                    jump.doJump(mainItem.itemExtra);
                }

            }
        });
    }

    private void setupAdapter() {

        // The adapter is created and attached on the first call, and later calls only pass it the
        // current items.
        if (adapter == null) {
            adapter = new HomeAdapter(activity, items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }

        // When the adapter calls this Resumable, it copies the adapter's slider and entry views
        // into brandHeader and promoHeader, which is how the pause, resume and destroy helpers
        // reach views the adapter builds.
        adapter.setOnItemClickListener(new Resumable() {
            @Override
            public void resume() {
                brandHeader = adapter.getSliderView();
                promoHeader = adapter.getEntryView();
            }
        });

        // The loading view closes one second after setup without waiting for anything else.
        UtilsThread.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 1000);
    }

    private void resumeHeaders() {
        if (brandHeader != null) {
            brandHeader.resume();
        }
        if (promoHeader != null) {
            promoHeader.startRotate();
        }
    }

    private void pauseHeaders() {
        if (brandHeader != null) {
            brandHeader.pause();
        }
        if (promoHeader != null) {
            promoHeader.pauseRotate();
        }
    }

    private void destroyHeaders() {
        if (brandHeader != null) {
            brandHeader.destroy();
        }
        if (promoHeader != null) {
            promoHeader.release();
        }
    }

    @Override
    protected void onDataLoaded() {

        ArrayList<DataSrcItem> items = cache.items;
        if (!CollectionUtils.isCollectionEmpty(items)) {
            if (showBrands) {
                for (DataSrcItem item : items) {
                    if (item.itemDesc.equals("2")) {
                        brandItems.add(item);
                        continue;
                    }
                    addItem(item);
                }
            } else {
                // items then refers to the cache's own list rather than a copy, and it replaces
                // the empty list made in setUpLayout.
                this.items = items;
            }
            setupAdapter();
            // The brand header is added only after setupAdapter has attached the adapter.
            if (showBrands) {
                HomeCarouselPanel brandPanel = new HomeCarouselPanel(activity);
                View panelView = brandPanel.createView(layoutInflater.inflate(R.layout.wincrm_acvt_home_brand_layout, null));
                brandPanel.setItems(brandItems);
                listView.addHeaderView(panelView);
            }
        }


    }

    private void addItem(DataSrcItem item) {
        this.items.add(item);
    }

    @Override
    protected void prepareDataSource() {
        dataSource = currentResource.getConfig().getDataSource();
        // Example: a data source of home with customer code 12 becomes home_12. If either part is
        // empty, the data source stays as configured.
        if (!TextUtils.isEmpty(customer.getCode()) && !TextUtils.isEmpty(dataSource)) {
            dataSource = dataSource + "_" + customer.getCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyHeaders();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseHeaders();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeHeaders();
        // Set again on each resume, so image loading pauses while the list scrolls or flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }


}
