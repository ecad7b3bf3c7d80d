/*
 * Collects upload fields through setters after construction, and buildBody serializes them as a
 * JSON object. getFileBytes returns the raw byte array separately from that body. Setters must be
 * called before the body is built, because buildBody reads the fields at call time. onResult does
 * nothing with the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ContentUploadRequest extends BaseRequest {
	private String userId;

	private String username;

	private String content;

	private byte[] fileData;

	private String uploadFileName;

	private String title;

	private String tag;

	private String headpic;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	public ContentUploadRequest(Context context) {
		super(context);
		this.protocolType = 424;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser, String serviceTime) {

	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public byte[] getFileBytes() {
		return fileData;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();

		try {
			// Fields still null at build time are left out of the object rather than sent as JSON
			// null, because put removes the key for a null value.
			body.put("userid", userId);
			body.put("username", username);
			body.put("content", content);
			body.put("uploadFileName", uploadFileName);
			body.put("title", title);
			body.put("tag", tag);
			body.put("headpic", headpic);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return body.toString();
	}

}
