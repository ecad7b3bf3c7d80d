/*
 * Parses a feedback response into its "type" string and a list of M361ResponseItem, one per
 * element of the "feedbacks" array. Each element is passed as JSON text to the item's own parser.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackResponse implements Serializable {
	
	@JsonField
	public String type;
	
	@JsonField
	public ArrayList<M361ResponseItem> feedbacks;
	
	public FeedbackResponse(String json){
		try {
			JSONObject o = new JSONObject(json);
			
			this.type = o.optString("type");
			JSONArray feedbacks = o.optJSONArray("feedbacks");
			// feedbacks stays null when the array is absent, so a reader must handle null as well
			// as an empty list.
			if(null != feedbacks){
				int len = feedbacks.length();
				this.feedbacks = new ArrayList<M361ResponseItem>();
				for(int i=0;i<len;i++){
					// optString turns an object element back into its JSON text. A non-object
					// element yields an item whose constructor logs the parse failure.
					M361ResponseItem data = new M361ResponseItem(feedbacks.optString(i));
					if(!this.feedbacks.contains(data)){
						this.feedbacks.add(data);
					}
				}
			}
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}
	}

}
