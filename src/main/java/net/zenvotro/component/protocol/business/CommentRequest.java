/*
 * Posts a rating and a comment for a business account under protocol 142. Every value is fixed in
 * the constructor and copied into the JSON body by buildBody, with no setters to change it
 * afterwards.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * comment
 * 
 * 
 */
public class CommentRequest extends BaseRequest {
	/**
	 * customer_id 当前用户的ID
	 */
	private String customerId;
	/**
	 * baid
	 */
	private String businessAccountId;
	/**
	 * operation 操作类型
	 */
	private String operation;
	/**
	 * star 分数
	 */
	private String star;
	/**
	 * content 评论内容
	 */
	private String content;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            Context Class
	 * @param customerId
	 *            当前用户的ID
	 * @param businessAccountId
	 *            baid
	 * @param operation
	 *            操作类型
	 * @param star
	 *            分数
	 * @param content
	 *            评论内容
	 */
	public CommentRequest(Context context, String customerId, String businessAccountId, String operation, String star,
			String content) {
		super(context);
		this.customerId = customerId;
		this.businessAccountId = businessAccountId;
		this.operation = operation;
		this.star = star;
		this.content = content;
		this.protocolType = 142;
	}

	@Override
	public void onResult(int resultCode, ResponseParser parser, String rawResult) {
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		// The local variable named content is the JSON object, while this.content is the comment
		// text, so the this qualifier on the field matters.
		JSONObject content = new JSONObject();
		try {
			content.put("customer_id", this.customerId);
			content.put("baid", this.businessAccountId);
			content.put("operation", this.operation);
			// star is sent as a string exactly as the caller supplied it, not as a number. A null
			// value for any field drops that key.
			content.put("star", this.star);
			content.put("content", this.content);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{e.getMessage()});
		}

		return content.toString();
	}

}
