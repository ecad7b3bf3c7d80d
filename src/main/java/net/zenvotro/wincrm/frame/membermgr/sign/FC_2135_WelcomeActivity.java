/*
 * Shows a welcome page after signup, reusing a search-result layout. Its text view shows a string
 * whose first five characters are colored, centered, and a finish button, made visible here,
 * closes the page.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

/**
 * 注册成功欢迎页面
 * welcome page shown after signup
 */
public class FC_2135_WelcomeActivity extends WinStatBaseActivity {

    private TextView resultView;

    private SpannableStringBuilder buildHighlightText(String text){
        // The span covers characters 0 to 4, so setSpan throws if the string is shorter than five
        // characters; SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the span's end would also
        // take the color.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.setSpan(new ForegroundColorSpan(0xff339966), 0, 5,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    private Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.component_acvt_cmmn_search_result_layout);
        resultView = (TextView) findViewById(R.id.tv_search_result);
        SpannableStringBuilder style = buildHighlightText(getString(R.string.go_to_join_fitness_program));
        resultView.setText(style);
        resultView.setGravity(Gravity.CENTER);
        finishButton = (Button) findViewById(R.id.finish_btn);
        // The button is made visible in code, whatever visibility the layout gives it.
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FC_2135_WelcomeActivity.this.finish();
            }
        });
    }
}
