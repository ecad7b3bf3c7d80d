package net.zenvotro.wincrm.frame.article.view;

import android.content.Intent;

import net.zenvotro.winbase.navi.ResponseParser;

/**
 * Lets a view receive activity results and request responses that are passed to it from outside.
 */
public interface ResultCallback {

	/**
	 * 返回响应.
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            返回码
	 * @param data
	 *            返回内容
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * 请求回应.
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resp
	 *            回应参数
	 * @param tag
	 *            透传参数
	 */
	void onRequestResult(int requestCode, ResponseParser resp, String tag);
}
