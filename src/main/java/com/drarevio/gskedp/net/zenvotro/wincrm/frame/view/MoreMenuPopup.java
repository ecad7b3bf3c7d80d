/*
 * A dark popup with two text rows built in code. Any tap first dismisses the popup. When a
 * promotion was given, the scan-record row opens FC_ScanRecordDetailsActivity with the promotion's
 * code and name, and the input row opens SalesPromotionInputQRcode with the whole promotion.
 * Because the popup is focusable and outside-touchable and has a background drawable, a touch
 * outside it closes it.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.FC_ScanRecordDetailsActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.SalesPromotionInputQRcode;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail;

/**
 * 扫码页标题栏右侧的更多菜单：扫码记录、手动输入二维码
 */
public class MoreMenuPopup extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    private ProdDetail promotion;
    private TextView recordItem;
    private TextView inputItem;

    public MoreMenuPopup(Activity activity, ProdDetail promotion) {
        super(activity);
        this.activity = activity;
        this.promotion = promotion;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        recordItem = addItem(content, R.string.gsk_menu_scan_record);
        inputItem = addItem(content, R.string.gsk_menu_input_qrcode);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private TextView addItem(LinearLayout content, int textId) {
        TextView item = new TextView(activity);
        // Converts 12 dp to pixels; for example, a density of 2.0 gives 24 px of padding on every
        // side.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setTextColor(Color.WHITE);
        item.setText(textId);
        item.setOnClickListener(this);
        content.addView(item);
        return item;
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the null check, so it closes even when there is no
        // promotion to act on.
        dismiss();
        if (promotion == null) {
            return;
        }
        // Rows are matched by identity against the two TextViews kept from the constructor.
        if (v == recordItem) {
            // 本活动的扫码记录
            Intent intent = new Intent(activity, FC_ScanRecordDetailsActivity.class);
            // The code and the name travel under the generic extra keys "key" and "value".
            intent.putExtra("key", promotion.getCode());
            intent.putExtra("value", promotion.getName());
            NaviEngine.doJumpForward(activity, intent);
        } else if (v == inputItem) {
            // 手动输入二维码
            Intent intent = new Intent(activity, SalesPromotionInputQRcode.class);
            Bundle bundle = new Bundle();
            // The promotion goes as a Serializable inside a nested Bundle stored under
            // "bundledata", not as a top-level extra.
            bundle.putSerializable("acvt", promotion);
            intent.putExtra("bundledata", bundle);
            NaviEngine.doJumpForward(activity, intent);
        }
    }
}
