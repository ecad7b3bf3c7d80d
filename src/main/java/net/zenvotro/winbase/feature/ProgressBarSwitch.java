/*
 * Decides once, at class load, whether the progress bar is shown, from a bundled properties
 * resource. Only the value "0" under StartFragmentActivity turns it off; a missing key leaves it
 * on.
 */
package net.zenvotro.winbase.feature;

import android.text.TextUtils;

import net.zenvotro.winbase.util.PropertiesUtils;

public class ProgressBarSwitch {

	private static boolean isProgressBarEnabled;
	
	static {
		isProgressBarEnabled = true;
		isProgressBarEnabled = !TextUtils.equals(
				PropertiesUtils.getResourceProperty("/assets/progressbar/progressbar.properties", "StartFragmentActivity"),
				"0");
	}
	
	public static boolean isProgressBarEnabled() {
		return isProgressBarEnabled;
	}

}
