/*
 * Shows a one-line result for a demo scan. The "name" extra is placed between two string
 * resources, and two ranges of the text are colored.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winscanner.R;

public class ResultActivity extends WinStatBaseActivity {

    private String productName = "";
    private TextView resultText;

    /**
     * The first span covers indices 6 to 15. The second starts at 19 and is as long as
     * productName, so a 4-character name colors 19 to 22. Both starts are fixed numbers, not
     * computed from search_result_first, so changing that string's length shifts the name out of
     * the span.
     */
    private SpannableStringBuilder highlightName(String resultString) {
        SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder(resultString);
        spanStrBuilder.setSpan(new ForegroundColorSpan(0xff1e4e9a), 6, 16, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStrBuilder.setSpan(new ForegroundColorSpan(0xff1e4e9a), 19, 19 + productName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanStrBuilder;
    }

    private String buildResultText() {
        String resultFirst = getString(R.string.search_result_first);
        String resultSecond = getString(R.string.search_result_second);
        return resultFirst + productName + resultSecond;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags are set before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.component_acvt_cmmn_search_result_layout);

        Intent intent = getIntent();
        productName = intent.getStringExtra("name");

        resultText = (TextView) findViewById(R.id.tv_search_result);

        resultText.setText(highlightName(buildResultText()));
    }

}
