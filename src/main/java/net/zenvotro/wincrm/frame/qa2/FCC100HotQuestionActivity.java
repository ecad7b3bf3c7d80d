package net.zenvotro.wincrm.frame.qa2;

import android.os.Bundle;

/**
 * Same list screen as FCC200MyQuestionActivity, except isMineMode returns false here.
 */
public class FCC100HotQuestionActivity extends QuestionListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean isMineMode() {
		return false;
	}

}
