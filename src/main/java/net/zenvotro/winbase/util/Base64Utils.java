/*
 * Wraps android.util.Base64 with null pass-through: each method returns null for null input.
 */
package net.zenvotro.winbase.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Base64Utils {
	private static final String TAG = Base64Utils.class.getSimpleName();

	public static String encodeBase64Url(byte[] sourcebyte) throws UnsupportedEncodingException {
		// DEFAULT output wraps lines and ends with a newline. URL-encoding then escapes those
		// newlines and the + / = characters as UTF-8 percent codes.
		return sourcebyte == null ? null : URLEncoder.encode(
				Base64.encodeToString(sourcebyte, Base64.DEFAULT), "UTF-8");
	}

	public static String encodeBase64(byte[] sourcebyte) {
		return sourcebyte == null ? null : Base64.encodeToString(sourcebyte, Base64.NO_WRAP);
	}

	public static String decodeBase64ToString(byte[] sourcebyte) {

		// The decoded bytes become a String in the platform default charset, which is UTF-8 on
		// Android.
		return sourcebyte == null ? null : new String(Base64.decode(sourcebyte, Base64.NO_WRAP));
	}

	public static byte[] decodeBase64(byte[] sourcebyte) {
		return sourcebyte == null ? null : Base64.decode(sourcebyte, Base64.NO_WRAP);
	}

}
