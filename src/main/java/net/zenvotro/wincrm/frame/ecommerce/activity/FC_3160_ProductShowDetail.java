/*
 * Shows the current resource's product name in the scan_result_type01 text view, with a line break
 * inserted before the first digit. The name is shown once the content is ready, after the loading
 * indicator is dismissed, and again when onSuccess reports that loading finished.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.wincrm.R;

public class FC_3160_ProductShowDetail extends ResourceDownloaderBaseActivity {


    // shows the product name, breaking the line before its first digit
    private void showProductName() {
        if (getCurrentResource() != null) {
            String text = getCurrentResource().getResData().getResName();
            if (text != null && !TextUtils.isEmpty(text)) {
                // Capacity allows for the added newline. For example, "ABC123" becomes "ABC\n123";
                // only the first digit gets a break, a name without digits is unchanged, and a
                // name starting with a digit begins with a newline.
                StringBuilder sb = new StringBuilder(text.length() + 2);

                boolean appendedSep = false;
                for (int index = 0; index < text.length(); index++) {
                    char ch = text.charAt(index);
                    if (!appendedSep && Character.isDigit(ch)) {
                        sb.append("\n");
                        appendedSep = true;
                    }
                    sb.append(ch);
                }

                text = sb.toString();
            }
            // A null or empty name is passed to setTextById unchanged.
            setTextById(R.id.scan_result_type01, text);
        }

    }

    @Override
    public void onSuccess() {
        showProductName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_scan_result);
    }

    @Override
    protected void onContentReady() {
        dismissLoading();
        showProductName();
    }
}
