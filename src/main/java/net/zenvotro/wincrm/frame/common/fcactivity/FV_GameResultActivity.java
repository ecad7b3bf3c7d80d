/*
 * Shows the end screen of a question game: a full-screen vertical layout whose background and
 * title text come from the game_result extra, with a title bar whose back button returns to the
 * previous screen.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

public class FV_GameResultActivity extends ResourceDownloaderBaseActivity{

    private Activity activity;
    private int resultType;
    /**
     * Indexed by the game_result extra: 0 picks the success background and 1 the game-over one.
     */
    private int[] resultBackgrounds = new int[]{ R.drawable.wincrm_bg_game_success, R.drawable.wincrm_bg_game_over };

    @Override
    public void onSuccess() {

    }

    protected void setUpTitleBar() {
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });

        if (resultType == 0) {
            titleBar.setTitle(getString(R.string.congratulations));
        } else if (resultType == 1) {
            titleBar.setTitle("GAME OVER");
        }
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(layoutParams);

        // -1 marks an absent extra. In that case no background is set, and setUpTitleBar leaves
        // the title unset because neither 0 nor 1 matches.
        resultType = activity.getIntent().getIntExtra("game_result", -1);

        if (resultType != -1) {
            linearLayout.setBackgroundResource(resultBackgrounds[resultType]);
        }

        // The title bar is built in code as the layout's only child, so it exists before
        // setUpTitleBar configures it.
        titleBar = new TitleBarView(this, null);
        linearLayout.addView(titleBar);

        setContentView(linearLayout);

        setUpTitleBar();
    }
}
