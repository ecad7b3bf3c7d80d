/*
 * Shows the nurse skin-book screen with a title bar whose back button finishes the activity. Right
 * after setting the layout, it raises a one-button dialog with the empty-download-list message,
 * and dismissing that dialog also finishes the activity.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public class NurseSkinBookActivity extends WinStatBaseActivity {


    private void setupTitleBar() {
        TitleBarView tv_bar=(TitleBarView) this.findViewById(R.id.title_bar);
        tv_bar.setTitle(getString(R.string.nurse_care_info_title));
        tv_bar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NurseSkinBookActivity.this.finish();
            }
        });
    }

    public void onSuccess() {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = getString(R.string.download_list_empty);
        options.dismissCallback = new Runnable() {

            @Override
            public void run() {
                NurseSkinBookActivity.this.finish();
            }
        };
        DialogFactory.createOneButtonDialog(this, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features must be set before the content
        // is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_nurse_skin_book_layout);
        setupTitleBar();
        // Runs in onCreate after the title bar is set up, so the dialog appears as soon as the
        // screen opens.
        onSuccess();
    }
}
