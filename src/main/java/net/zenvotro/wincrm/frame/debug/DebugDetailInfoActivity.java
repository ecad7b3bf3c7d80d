/*
 * Shows the string from the "json" intent extra, as sent by the 398 download in
 * DebugBoxInfoActivity, in one text view; if the extra is missing, getStringExtra returns null.
 */
package net.zenvotro.wincrm.frame.debug;

import android.os.Bundle;

import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

/**
 * 监控中心的398上报文件条目
 */
public class DebugDetailInfoActivity extends WinStatBaseActivity {

    private String jsonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_debug_json_info_layout);
        // 获取json数据展示
        jsonText = getIntent().getStringExtra("json");
        setTextById(R.id.tv398json, jsonText);
    }
}
