/*
 * Hosts a CollectionListFragment and picks which saved list it shows from the "fccode" value in
 * the "bundledata" intent bundle. onCreate reads the extras first, then adds the fragment and
 * calls setListType on it. The title bar is shown only for the "FC_MY_UGC_LIST" code.
 */
package net.zenvotro.wincrm.frame.article.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseFragmentActivity;
import net.zenvotro.wincrm.R;

/**
 * FC收藏列表页面
 */
public class FC_Colloction_Manager_FragmentActivity extends WinStatBaseFragmentActivity {

    private TitleBarView titleBar;

    /** 用来展示内容数据的Fragment */
    private CollectionListFragment collectionFragment;

    /** page Title */
    private String title;
    /** fc拦截的Code标识 */
    private String fcCode;

    /**
     * 从上个页面取得开始参数
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundledata");
        // Without the bundle, title and fcCode stay null, so no branch in setupFragment matches.
        // The fragment is still added, but setListType is never called and no list request is
        // sent.
        if (null == bundle) return;
        title = bundle.getString("title");
        fcCode = bundle.getString("fccode");
    }

    /**
     * 初始化页面元素
     */
    private void setupFragment() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        collectionFragment = new CollectionListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, collectionFragment).commit();
        // Codes are compared ignoring case. The first two codes hide the title bar, and the third
        // shows it through setupTitleBar.
        if ("FC_ARTICLE_COLLOCTION_LIST".equalsIgnoreCase(fcCode)) {
            // 文章收藏
            setPageId("FC_ARTICLE_COLLECTION_LIST");
            titleBar.setVisibility(View.GONE);
            collectionFragment.setListType(CollectionListFragment.LIST_TYPE_ARTICLE);
        } else if ("FC_UGC_COLLECTION_LIST".equalsIgnoreCase(fcCode)) {
            // UGC喜欢列表
            setPageId("FC_ARTICLE_COLLECTION_LIST");
            titleBar.setVisibility(View.GONE);
            collectionFragment.setListType(CollectionListFragment.LIST_TYPE_UGC);
        } else if ("FC_MY_UGC_LIST".equalsIgnoreCase(fcCode)) {
            // 我的UGC
            setPageId("FC_MY_UGC_LIST");
            setupTitleBar();
            collectionFragment.setListType(CollectionListFragment.LIST_TYPE_MY_UGC);
        }
    }

    /**
     * 我的UGC使用的TitleBar
     */
    private void setupTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitle(!TextUtils.isEmpty(title) ? title : "---");
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(FC_Colloction_Manager_FragmentActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, because the window rejects feature
        // requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_loreal_collection_container_layout);
        readIntentExtras();
        setupFragment();
    }

    @Override
    protected void onDestroy() {
        // commitAllowingStateLoss is used because onDestroy can run after the activity's state has
        // been saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().remove(collectionFragment).commitAllowingStateLoss();
        super.onDestroy();
    }
}
