/*
 * Debug screen whose title bar finishes it on back and whose two buttons act on app storage
 * through AppUtils: one clears all caches and then shows a confirmation toast, the other copies
 * the app's data. onCreate inflates the layout first, then wires the title bar and the buttons.
 */
package net.zenvotro.wincrm.frame.debug;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.R;

public class DebugAppCacheActivity extends WinStatBaseActivity {

    private TitleBarView titleBar;

    private void initTitleBar() {

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(getString(R.string.dbg_clear_cache));

    }

    private void setupButtons() {
        setClickListener(R.id.debug_clear_cache, new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast follows the call directly, so it appears once clearAllCaches returns,
                // whatever that call did.
                AppUtils.clearAllCaches(DebugAppCacheActivity.this);
                ToastHelper.showMessage(DebugAppCacheActivity.this, R.string.dbg_cache_clear);
            }
        });

        setClickListener(R.id.debug_file_copy, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the clear button, this one shows no toast here.
                AppUtils.copyAppData(DebugAppCacheActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initTitleBar and setupButtons, which look up views in this layout.
        setContentView(R.layout.wincrm_acvt_debug_cache_layout);
        initTitleBar();

        setupButtons();
    }

}
