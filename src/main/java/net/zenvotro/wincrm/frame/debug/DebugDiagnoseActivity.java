/*
 * Debug screen with two toggle rows: one flips a stored node flag between net and local, the other
 * switches the app log setting through CycleConfig. onCreate builds the title bar, fills both rows
 * from the current state, then wires the clicks. Each click writes the new state and rebuilds only
 * its own row's text, re-reading the state rather than reusing the value it just wrote.
 */
package net.zenvotro.wincrm.frame.debug;

import android.os.Bundle;
import android.view.View;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public class DebugDiagnoseActivity extends WinStatBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_debug_diagnose_layout);
		initTitleBar();
		// Texts are filled before the listeners exist, so both rows show the stored state from the
		// first frame.
		refreshItems();
		initListeners();
	}

	private void initTitleBar() {
		TitleBarView titleBarView = (TitleBarView) this.findViewById(R.id.title_bar);
		titleBarView.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugDiagnoseActivity.this.finish();
			}
		});
		titleBarView.setTitle(getString(R.string.dbg_app_diagnose_man));
	}

	/**
	 * nodeModel is the row's label; the suffix chosen from the stored flag is appended, so the row
	 * reads label plus net or local.
	 */
	private void updateNodeText(String nodeModel) {
		boolean isDebug = isDebugEnabled();
		if (isDebug) {
			nodeModel += getString(R.string.dbg_node_net);
		} else {
			nodeModel += getString(R.string.dbg_node_local);
		}
		setTextById(R.id.debug_node_model, nodeModel);
	}

	private void setDebugFlag(boolean isDebug) {
		// Stored as the string "1" or "0". isDebugEnabled() treats anything but "1", including an
		// unset key, as false.
		Preferences.putString(DebugDiagnoseActivity.this, "wincrm_debug_flag", isDebug ? "1" : "0");
	}

	/**
	 * Refreshes the node model and app log items.
	 */
	private void refreshItems() {
		updateNodeModel();
		updateAppLogItem();
	}

	private void initListeners() {
		setClickListener(R.id.debug_node_model, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Writes the inverse of the stored flag, then re-reads it for the text; an unset
				// flag counts as off, so the first tap stores "1".
				setDebugFlag(!isDebugEnabled());
				updateNodeModel();
			}
		});
		setClickListener(R.id.debug_app_log, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row text is rebuilt from CycleConfig.isLogEnabled after setCycleEnabled, so
				// it shows whatever that reports, not the value passed in.
				if (CycleConfig.isLogEnabled()) {
					CycleConfig.setCycleEnabled(false);
				} else {
					CycleConfig.setCycleEnabled(true);
				}
				updateAppLogItem();
			}
		});
	}

	private boolean isDebugEnabled() {
		String debugFlg = Preferences.getString(DebugDiagnoseActivity.this, "wincrm_debug_flag");
		if ("1".equals(debugFlg)) {
			return true;
		}
		return false;
	}

	private void updateNodeModel() {
		updateNodeText(getString(R.string.dbg_node_model));
	}

	private void updateAppLogItem() {
		String appLog = getString(R.string.dbg_log_swith);
		if (CycleConfig.isLogEnabled()) {
			appLog += getString(R.string.dbg_app_log_open);
		} else {
			appLog += getString(R.string.dbg_app_log_close);
		}
		setTextById(R.id.debug_app_log, appLog);
	}
}
