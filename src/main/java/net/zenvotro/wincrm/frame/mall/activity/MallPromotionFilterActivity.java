/*
 * Reuses FC_ML_102_Activity as a promotion filter screen. After the parent's onCreate, it turns
 * off automatic loading, sets a new title and routes back through NaviEngine, then renders the
 * city list and loads categories with argument 1 itself.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.os.Bundle;
import android.view.View;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.wincrm.R;

/**
 * APP团购活动列表过滤
 */
public class MallPromotionFilterActivity extends FC_ML_102_Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置不自动加载
        autoLoad = false;
        // 设置标题
        titleBar.setTitle(getString(R.string.mall_promotion_filter));
        // 返回按钮行为
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(MallPromotionFilterActivity.this);
            }
        });

        renderCityList();
        loadCategories(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back button is set visible again on every resume.
        titleBar.setBackBtnVisiable(View.VISIBLE);
    }
}
