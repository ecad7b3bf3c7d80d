/*
 * Parses one feedback entry, a question and its customer-service answer, from a JSON string.
 * Server keys differ from field names: anDate, cont, answerCont and kefu fill answerDate, content,
 * answerContent and customerService. Fields whose keys are absent keep their prior values, and a
 * parse error is logged with the fields read so far kept.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class FeedbackInfo {
	
	private final static String TAG = FeedbackInfo.class.getSimpleName();
	
	private String title;
	private String created;
	private String answerDate;
	private String content;
	private String answerContent;
	private String customerService;
	
	public String getTitle() {
		return title;
	}

	public void parseJson(String content) {
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.has("title")) {
				title = obj.getString("title");
			}
			if (obj.has("created")) {
				created = obj.getString("created");
			}
			if (obj.has("anDate")) {
				answerDate = obj.getString("anDate");
			}
			if (obj.has("cont")) {
				// this. is needed because the parameter named content shadows the field.
				this.content = obj.getString("cont");
			}
			if (obj.has("answerCont")) {
				answerContent = obj.getString("answerCont");
			}
			if (obj.has("kefu")) {
				customerService = obj.getString("kefu");
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
		}
	}
	
	public String getCreated() {
		return created;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public String getContent() {
		return content;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public String getCustomerService() {
		return customerService;
	}
	
}
