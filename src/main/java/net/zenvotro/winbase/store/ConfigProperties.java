/*
 * Keeps one shared Properties table, filled from classpath resources through load and read back
 * through two lookups that trim values. getInstance creates the single instance on its first call,
 * and lookups find nothing until load has run.
 */
package net.zenvotro.winbase.store;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.zenvotro.winbase.log.Logger;

public class ConfigProperties {

	private final static String TAG = ConfigProperties.class.getSimpleName();

	private Properties mProties;

	private static ConfigProperties mInstance;

	private ConfigProperties() {
		mProties = new Properties();
	}

	/**
	 * 获取实例
	 * 
	 */
	public static ConfigProperties getInstance() {
		if (null == mInstance) {
			mInstance = new ConfigProperties();
		}
		return mInstance;
	}

	/**
	 * 从文件加载properties 
	 * 
	 * @param fileName
	 *            文件名称
	 */
    public void load(String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            // The leading slash makes getResourceAsStream resolve the name from the classpath
            // root, not from this class's package.
            fileName = "/assets/config.properties";
        }

        InputStream inputStream = null;
        try {
            inputStream = ConfigProperties.class.getResourceAsStream(fileName) ;
            // A missing resource gives a null stream, so load throws and the exception is logged.
            // Repeated loads merge into one table, with later keys replacing earlier ones.
            mProties.load(inputStream);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
        	if (null != inputStream) {
        		try {
					inputStream.close();
				} catch (IOException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
        	}
        }
    }

	/**
	 * 获取属性值
	 * 
	 * @param Property
	 *            属性key
	 */
	public String getProperty(String Property) {

		String value = null;

		if (mProties != null) {
			if ((value = mProties.getProperty(Property)) != null) {
				value = value.trim();
			}
		}

		return value;
	}

	/**
	 * 获取属性值，如果没有返回设置的默认值
	 * 
	 * @param Property
	 *            属性key
	 * @param defaultProperty
	 *            属性默认值
	 */
	public String getPropertyOrDefault(String Property, String defaultProperty) {

		String value = null;

		if (mProties != null) {
			// The default is trimmed too, so " x " comes back as "x", and a missing key with a
			// null default returns null.
			if ((value = mProties.getProperty(Property, defaultProperty)) != null) {
				value = value.trim();
			}
		}

		return value;
	}

}
