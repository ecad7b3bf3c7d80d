package net.zenvotro.wincrm.frame.qa2;

import android.os.Bundle;

/**
 * Differs from FCC100HotQuestionActivity only in isMineMode returning true.
 */
public class FCC200MyQuestionActivity extends QuestionListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isMineMode() {
		return true;
	}

}
