/*
 * A title-less notice page whose only control closes it through NaviEngine.doJumpBack, which
 * finishes it with the backward slide transition.
 */
package net.zenvotro.component.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.zenvotro.component.R;
import net.zenvotro.component.naviengine.NaviEngine;

/**
 * 未找到功能页面(FC)时显示的提示页
 */
public class FCNotFoundActivity extends Activity {
	public static final String TAG = FCNotFoundActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView; calling it afterwards throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.component_acvt_fc_not_found_layout);
		findViewById(R.id.fc_not_found_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(FCNotFoundActivity.this);
			}
		});
	}
}
