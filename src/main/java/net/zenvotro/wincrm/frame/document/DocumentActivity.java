/*
 * Hosts a page component chosen by fcCode and fvCode. onCreate asks ViewConfigParser for the
 * component and falls back to FVDefaultBlank when none is found. It creates the component with the
 * intent's "bundledata" bundle and uses its content view as the screen. An fcCode that cannot be
 * resolved sends the user to FCNotFoundActivity instead. Activity results and lifecycle events are
 * then forwarded to the component, each behind a null check, because the component is set only on
 * the found path.
 */
package net.zenvotro.wincrm.frame.document;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.FVDefaultBlank;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;

public class DocumentActivity extends ResourceDownloaderBaseActivity {

	private static final String TAG = DocumentActivity.class.getSimpleName();
	private LifecycleCallback documentComponent;

	/**
	 * Both base callbacks are overridden as no-ops.
	 */
	@Override
	public void onSuccess() {

	}

	@Override
	protected void onContentReady() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.documentComponent != null) {
			this.documentComponent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			loadDocumentComponent();
		} catch (Exception e) {
			String exceptionString = e.getMessage();
			Logger.timeTraceArgs(new String[]{TAG, exceptionString});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// As the other page hosts do: the page's onPause releases what its onCreate set up.
		if (this.documentComponent != null) {
			this.documentComponent.onPause();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// As the other page hosts do: the page's onDestroy is its pause step (it saves the draft).
		if (this.documentComponent != null) {
			this.documentComponent.onDestroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As the other page hosts do: the page's onStop starts fetching its tree node.
		if (this.documentComponent != null) {
			this.documentComponent.onStop();
		}
	}

	private void loadDocumentComponent() {
		ViewConfigParser parser = ViewConfigParser.getInstance();
		String fcId = parser.lookupString(this.fcCode);

		// The page counts as missing only when fcCode maps to no id and is also not a properties
		// value; either one is enough to build it.
		if (TextUtils.isEmpty(fcId) &&
				!WinFcConstant.isPropertiesValue(this.fcCode)) {
			Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG, this.fcCode, fcId});
			Intent intent = new Intent(this, FCNotFoundActivity.class);
			NaviEngine.doJumpForward(this, intent);
		} else {
			this.documentComponent = parser.findView(this.fcCode, this.fvCode);

			if (this.documentComponent == null) {
				this.documentComponent = new FVDefaultBlank();
			}

			Bundle bundle = this.getIntent().getBundleExtra("bundledata");
			this.documentComponent.onCreate(this, bundle);
			setContentView(this.documentComponent.getContentView());
			// autoLoad belongs to the base class and is cleared only on this path, not when
			// jumping to the not-found page.
			this.autoLoad = false;
		}
	}
}
