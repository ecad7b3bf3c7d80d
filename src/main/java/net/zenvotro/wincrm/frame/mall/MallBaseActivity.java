/*
 * Base activity for mall screens. In onCreate it requests a window without a title, reads the
 * screen width into appMode and builds a layout inflater. It also offers a progress dialog that is
 * created on first use and is shown or dismissed only when its current state differs.
 */
package net.zenvotro.wincrm.frame.mall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

public class MallBaseActivity extends WinStatBaseActivity {

	private ProgressDialog2 progressDialog;
	
	/**
	 * Set in onCreate to the value of ScreenUtils.getScreenWidth for this activity.
	 */
	protected int appMode;
	public LayoutInflater inflater;

	protected void onSuccess() {
		showProgressDialog(R.string.start_activity_waiting);
	}

	protected void showProgressDialog(int resId) {
		showProgressDialog(getString(resId));
	}

	/**
	 * The dialog is built once, with the message of the first call; later calls reuse it and show
	 * it only if it is hidden.
	 */
	protected void showProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog2(this, "", msg);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	protected void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	    	
       	// requestFeature must run before any content view is set, so subclasses have to call
       	// setContentView only after this super.onCreate returns.
       	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	
    	appMode = ScreenUtils.getScreenWidth(this);
    	
        inflater = LayoutInflater.from(this);
    }

}
