package net.zenvotro.wincrm.wincordova;

import android.os.Bundle;

import net.zenvotro.component.activity.WebViewActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

/**
 * A page packaged with the app, named by its "type" (WinCordovaHelper.PIFZER_AGREEMENT: the user
 * agreement), shown in the component's web view from assets/web/&lt;type&gt;.html.
 */
public class WebViewLocalActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", "file:///android_asset/web/" + getIntent().getStringExtra(WinCordovaHelper.TYPE) + ".html");
        super.onCreate(savedInstanceState);
        if (WinCordovaHelper.PIFZER_AGREEMENT.equals(getIntent().getStringExtra(WinCordovaHelper.TYPE))) {
            ((TitleBarView) findViewById(R.id.title_bar)).setTitle(getString(R.string.user_agreement));
        }
    }
}
