/*
 * Reads and copies files from the APK's assets through AssetManager. One method returns an asset's
 * text, one tests whether an asset can be opened, and one copies each entry of an asset directory
 * into a filesystem directory. Errors are logged and turned into an empty string or false.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.zenvotro.winbase.log.Logger;

public class AssetUtils {
	private static final String TAG = AssetUtils.class.getSimpleName();

	/**
	 * Line breaks are dropped because lines are appended back to back, so a two-line asset "a" and
	 * "b" yields "ab". On failure, the text read so far, possibly empty, is returned.
	 */
	public static String readAssetText(Context context, String assetPath, String charsetName) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(context.getResources()
					.getAssets().open(assetPath), charsetName);
			BufferedReader in = new BufferedReader(inputStreamReader);
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return sb.toString();
	}

	public static boolean assetExists(Context context, String assetName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetName);
			return true;
		} catch (IOException e) {
			Logger.timeTraceArgs(e.getMessage());
			return false;
		} finally {
			IoUtils.closeInputStream(in);
		}
	}

	public static boolean copyAssetDir(Context context, String assetDirName, String newDirname) {
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		try {
			files = assetManager.list(assetDirName);
		} catch (IOException e1) {
			Logger.timeTraceArgs(TAG, e1.getMessage());
			return false;
		}
		InputStream in = null;

		if (!CollectionUtils.isArrayEmpty(files)) {
			for (String fileName : files) {
				FileOutputStream out = null;
				try {
					in = assetManager.open(assetDirName + File.separator + fileName);
					byte[] b = new byte[2048];
					File file = new File(newDirname + fileName);
					file.createNewFile();
					out = new FileOutputStream(file);
					int n;
					while ((n = in.read(b)) > 0) {
						out.write(b, 0, n);
					}
				} catch (IOException ex) {
					Logger.timeTraceArgs(TAG, ex.getMessage());
					// The first I/O failure returns false and leaves the files copied so far in
					// place; an empty or null listing returns true.
					return false;
				} finally {
					IoUtils.closeInputStream(in);
					IoUtils.closeOutputStream(out);
				}
			}
		}
		return true;
	}
}
