/*
 * Posts a topic under protocol type 447 with its file attached. buildBody sends the ZipPackage's
 * topic id, coordinates, place, description and sapcode, together with the user id, file name and
 * type names. sendForced reads the file at the package's path into bytes and sends them with that
 * body. setTypeNames has to be called before sending for type names to appear; otherwise the
 * default empty string is sent.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;

import net.zenvotro.component.protocol.datamodle.ZipPackage;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.IoUtils;

import org.json.JSONObject;

public class TopicPost extends BaseRequest {
	private ZipPackage topic;
	
	private String userId;
	/**
	 * Starts as an empty string, so the typenames key is present even if setTypeNames was never
	 * called, unless it is later set to null.
	 */
	private String typeNames = "";

	public TopicPost(Context context, String userId, ZipPackage topic) {
		super(context);
		this.userId = userId;
		this.topic = topic;
		this.protocolType = 447;
	}
	
	/**
	 * Returns the whole file as one array, or null when it is longer than Integer.MAX_VALUE bytes
	 * or when opening or reading throws.
	 */
	private byte[] readFileBytes(String path) {
		File file = new File(path);
		long length = file.length();
		
		if (length > Integer.MAX_VALUE) {
			Logger.timeTraceArgs(TAG, "file too big...");
			return null;
		}

		System.out.println("kaishi");

		FileInputStream stream = null;
		byte[] data = null;
		try {
			stream = new FileInputStream(file);
			data = new byte[(int) length];
			int offset = 0, read = 0;
			// The loop is needed because read can return fewer bytes than requested; it stops when
			// the array is full or read returns -1 at end of stream.
			while (offset < data.length
					&& (read = stream.read(data, offset, data.length
							- offset)) >= 0) {
				offset += read;
			}
			// A short read is only logged, and the partly filled array is still returned.
			if (offset != data.length) {
				Logger.timeTraceArgs(TAG, "Could not completely read file "
						+ file.getName());
			}
			
			System.out.println("jiesu" + data.length);

		} catch (Exception ex) {
			Logger.timeTraceArgs(TAG, ex.getMessage());
			data = null;
		} finally {
			IoUtils.closeInputStream(stream);
		}
		return data;
	}

	@Override
	public void onResult(int errorCode, ResponseParser response, String msg) {
		if (response.error == 0) {

		}
	}
	
	public void setTypeNames(String types) {
		typeNames = types;
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}
	
	public String fileName(String name){
    	if(name == null)
    		return "";
    	int start = name.lastIndexOf("/") + 1;
        int end = name.length();
        return name.substring(start, end);
    }

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			// A null topic makes this line throw; the catch logs it, and the body is returned as
			// an empty JSON object.
			body.put("topicid", this.topic.getTopicId());
			body.put("lattitude", this.topic.getLatitude());
			body.put("longitude", this.topic.getLongitude());
			body.put("place", this.topic.getPlace());
			body.put("description", this.topic.getDescription());
			body.put("userid", userId);
			body.put("sapcode", this.topic.getSapCode());
			// Only the last path segment goes into the body, while sendForced reads the file at
			// the full path; for example, "x/y/z.zip" is sent as "z.zip".
			body.put("uploadFile", fileName(this.topic.getFilePath()));
			body.put("typenames", typeNames);
		} catch (Exception ex) {
			Logger.timeTraceArgs(TAG, ex.getMessage());
		}

		Logger.debugObjects(TAG, body.toString());

		return body.toString();
	}

	@Override
	public void sendForced() {
		byte[] data = null;
		String appKey= this.appInfo.getAppKey();
		String path = this.topic.getFilePath();
		
		// With a null or empty path no file is read, and the body is sent with a null byte
		// payload.
		if (!TextUtils.isEmpty(path)) {
			data = readFileBytes(path);
		} else {
			data = null;
		}
		
		this.protocolManager.sendBytesRequest(this.protocolId, this.protocolType,
				appKey, this.buildBody(), data, true);
	}
}
