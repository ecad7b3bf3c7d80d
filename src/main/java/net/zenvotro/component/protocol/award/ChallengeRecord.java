/*
 * Sends a challenge record under protocol type 481. The body carries opCode and custId and, when a
 * Challenge is given, its ids, question id and point, rate, clear point, boss flag, item type,
 * level and extra value. onResult reads no data from the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import org.json.JSONObject;

import net.zenvotro.component.protocol.datamodle.Challenge;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

public class ChallengeRecord extends BaseRequest {

	private String opCode;
	private String custId;
	private Challenge challenge;
	
	public ChallengeRecord(Context context, String opCode, String custId, Challenge challenge) {
		super(context);

		this.protocolType = 481;
		
		this.opCode = opCode;
		this.custId = custId;
		this.challenge = challenge;
	}

	@Override
	public void onResult(int errorCode, ResponseParser response, String msg) {
		if (response.error == 0) {
			
		} else if (response.error == 47902) {
			
		}
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			body.put("opCode", this.opCode);
			body.put("custId", this.custId);
			
			// With a null challenge only opCode and custId are sent. org.json's put removes a key
			// whose value is null, so a null opCode or custId is left out as well.
			if (this.challenge != null) {
				body.put("challengeId", this.challenge.getChallengeId());
				body.put("recordId", this.challenge.getRecordId());
				body.put("itemId", this.challenge.getItemId());
				// getQuestion is dereferenced here and on the next line. If it returns null, the
				// exception is caught below, the keys put before it stay in the body and the later
				// keys are missing.
				body.put("questionId", this.challenge.getQuestion().getQuestionId());
				body.put("point", this.challenge.getQuestion().getPoint());
				body.put("rate", this.challenge.getRate());
				body.put("clearPoint", this.challenge.getClearPoint());
				body.put("isBoss", this.challenge.getBossFlag());
				body.put("itemTyp", this.challenge.getItemType());
				body.put("itemLevel", this.challenge.getItemLevel());
				body.put("status", this.challenge.getExtra());
			}
			
		} catch (Exception ex) {
			// The body is still returned after an exception, holding whatever keys were put before
			// it.
			Logger.timeTraceArgs(TAG, ex.getMessage());
		}
		
		return body.toString();
	}
}
