/*
 * Reads one trimmed value by key from a properties file loaded as a class resource.
 */
package net.zenvotro.winbase.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

import net.zenvotro.winbase.log.Logger;

/**
 * Properties文件读取工具类
 * 
 */
public class PropertiesUtils {
	private static final String TAG = PropertiesUtils.class.getSimpleName();

	public static String getResourceProperty(String path, String name) {
		String value = "";
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
			return value;
		}
		InputStream is = null;
		Properties p = new Properties();
		try {
			is = PropertiesUtils.class.getResourceAsStream(path);
			p.load(is);
			value = p.getProperty(name);
			if (value != null) {
				value = value.trim();
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			value = "";
		} finally {
			IoUtils.closeInputStream(is);
		}
		return value;
	}
}
