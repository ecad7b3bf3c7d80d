/*
 * Shows one promotion that the launching Intent passes in as a serialized Promotion. onCreate
 * reads it, then sets up the title bar, finds the views and binds the data, in that order, because
 * bindData writes into the views that initViews looks up. onClick handles two areas: one opens the
 * promotion's shop page in a web content screen with the promotion number added to the URL, the
 * other shares text and an image through MallApi. The top image view is released when the activity
 * is destroyed.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Promotion;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.wincrm.frame.mall.view.MallDetailTopImgsView;

/**
 * APP团购活动详情
 *
 */
public class MallPromotionDetailActivity extends MallBaseActivity implements View.OnClickListener {

    /**
     * 团购活动内容
     */
    private Promotion promotion;
    /**
     * Activity自身
     */
    private Activity activity;
    /**
     * 首头图
     */
    private MallDetailTopImgsView topImgsView;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 明细
     */
    private TextView detailView;
    /**
     * 参与门店数
     */
    private TextView shopCountView;
    /**
     * 城市信息
     */
    private TextView cityInfoView;

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitle(getString(R.string.mall_promotion_detail));
        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is routed through NaviEngine instead of the default system back handling.
                NaviEngine.doJumpBack(MallPromotionDetailActivity.this);
            }
        });
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // 首图
        topImgsView = (MallDetailTopImgsView) this.findViewById(R.id.mall_promotion_detial_topimg_view);
        // 标题
        titleView = (TextView) this.findViewById(R.id.mall_promotion_detial_title_view);
        // 团购内容
        detailView = (TextView) this.findViewById(R.id.mall_promotion_detial_view);
        // 参与门店数
        shopCountView = (TextView) this.findViewById(R.id.mall_promotion_detial_shopcount_view);
        // 城市信息
        cityInfoView = (TextView) this.findViewById(R.id.mall_promotion_detial_cityinfo_view);
        // 参与门店链接
        this.findViewById(R.id.mall_promotion_detial_shops_view).setOnClickListener(this);
        // 分享链接
        this.findViewById(R.id.mall_promotion_detial_shops_share).setOnClickListener(this);
    }

    /**
     * 绑定数据
     */
    private void bindData() {

        // Precondition: promotion was read in onCreate from the extra_promotion extra; if that
        // extra is absent it is null, and every line here needs it.
        titleView.setText(promotion.getTitle());
        // The content is HTML markup, so Html.fromHtml turns it into styled text before it is
        // shown.
        detailView.setText(Html.fromHtml(promotion.getContent()));
        shopCountView.setText(getString(R.string.mall_promotion_shopcount_1, promotion.getShopNum()));

        // setImages is called only when an image name exists, and then with a one-element list;
        // appMode comes from MallBaseActivity.
        if (!TextUtils.isEmpty(promotion.getPromotionImageName())) {
            ArrayList<String> topImgs = new ArrayList<>();
            topImgs.add(promotion.getPromotionImageName());
            topImgsView.setImages(topImgs, appMode);
        }

        cityInfoView.setText(promotion.getCityInfo());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mall_promotion_detial_shops_view) {
            // 点击参与门店
            WinStatUtils.addEvent(activity, "FC_3800_DETAIL_GOOTHERSHOP", getString(R.string.fc_3800_detail_goothershop));
            // The remark field is used as the base URL of the shop page; an empty remark means the
            // click only records the stat event.
            String url = promotion.getRemark();
            if (!TextUtils.isEmpty(url)) {
                // Picks the separator from whether a query is already present: "shops" with sysNo
                // 12 becomes "shops?promotionSysNo=12", while "shops?a=1" becomes
                // "shops?a=1&promotionSysNo=12".
                if (url.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }
                url += "promotionSysNo=" + promotion.getSysNo();
                // The web content activity class is looked up at runtime; when it is null, no
                // screen opens.
                Class<?> clazz = WinCordovaHelper.getWebContentActivity();
                if (clazz != null) {
                    Intent intent = new Intent(this, clazz);
                    Bundle extras = new Bundle();
                    // These extras keys are read by the opened activity, so they must match what
                    // it expects; contentdir carries the built URL.
                    extras.putBoolean("islocal", false);
                    extras.putString("contenttitle", getString(R.string.mall_near_act_shops));
                    extras.putString("contentdir", url);
                    intent.putExtras(extras);
                    NaviEngine.doJumpForward(this, intent);
                }
            }
        } else if (id == R.id.mall_promotion_detial_shops_share) {
            // 点击分享
            String shareUrl = promotion.getShareInfo();
            // Without share info, the title itself is shared as the text.
            if (TextUtils.isEmpty(shareUrl)) {
                shareUrl = promotion.getTitle();
            }
            WinStatUtils.addEvent(activity, "FC_3800_DETAIL_SHARE", promotion.getTitle());
            MallApi.shareDownloadText(this, shareUrl, promotion.getPromotionImageName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_promotion_detail_layout);

        activity = this;
        // The key must match the one used by the screen that starts this activity; a missing or
        // differently typed extra leaves promotion null.
        promotion = (Promotion) getIntent().getSerializableExtra("extra_promotion");
        initTitleBar();
        initViews();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases whatever the top image view holds once the screen goes away.
        topImgsView.release();
    }
}
