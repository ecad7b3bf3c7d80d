/*
 * Posts protocol 369, with the fields of an M369AttendAcvt copied into the body by
 * JsonHelper.fillJson. On status 0 it parses the reply's activitiesList array into ProdDetail
 * items and appends them to an ItemListHolder. fillParams and onResult are the BaseProtocolRequest
 * hooks this class overrides. Callers can swap the argument object with setAttendActivity before
 * sending, and read the parsed list through getActivities afterwards. The optional dealers array
 * of each activity becomes a list of OptionItem2 stored as that item's promotions.
 */
package net.zenvotro.component.protocol.p3xx;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.ItemListHolder;
import net.zenvotro.component.protocol.datamodle.M369AttendAcvt;
import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendActivityRequest extends BaseProtocolRequest{

	/**
	 * filled uploading request
	 */
	public M369AttendAcvt attendActivity;
	
	/**
	 * Parsed activities are appended here, and this class never clears the holder, so a second
	 * successful result adds to the items of the first.
	 */
	private ItemListHolder activities = new ItemListHolder();
	
	public AttendActivityRequest() {
		super(369, false);
		
		this.attendActivity = new M369AttendAcvt();
	}
	
	public void setAttendActivity(M369AttendAcvt m369AttendAcvt) {
		this.attendActivity = m369AttendAcvt;
	}

	@Override
	protected void fillParams(JSONObject body) throws IllegalAccessException, JSONException {
		
		JsonHelper.fillJson(this.attendActivity, body);

	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		if (status == 0) {
			try {
				JSONObject jsonObj = new JSONObject(content);
				// getJSONArray throws when activitiesList is absent or is not an array, and
				// control then goes to the catch. An exception partway through the loop keeps the
				// items already added.
				JSONArray jsonAry = jsonObj.getJSONArray("activitiesList");
				
				if(jsonAry.length() > 0) {
					for (int i = 0; i < jsonAry.length(); i++) {
						JSONObject itemObj = jsonAry.getJSONObject(i);
						ProdDetail item = new ProdDetail();
						// optString returns an empty string for an absent key, so every setter
						// gets a non-null value. Keys go into the ProdDetail setters by the same
						// fixed mapping as in gskedp's AttendActivityListRequest.
						item.setCode(itemObj.optString("activitiesid"));
						item.setName(itemObj.optString("activitiesname"));
						item.setBrand(itemObj.optString("activitiesimg"));
						item.setImageUrl(itemObj.optString("activitiesbgimg"));
						item.setStockCount(itemObj.optString("shotdesc"));
						item.setPrice(itemObj.optString("longdesc"));
						item.setOriginalPrice(itemObj.optString("activitytime"));
						item.setDiscount(itemObj.optString("treecode"));
						item.setRating(itemObj.optString("status"));
						item.setThumbnail(itemObj.optString("activitiesdetailimg"));
						item.setSku(itemObj.optString("scanimage"));	
						item.setCategory(itemObj.optString("sku"));
						
						// optJSONArray returns null when dealers is missing or is not an array. In
						// that case setPromotions is never called for the item.
						JSONArray dealerAry = itemObj.optJSONArray("dealers");
						
						// An empty dealers array is handled like a missing one, and the item gets
						// no promotions list.
						if(dealerAry != null && dealerAry.length() > 0) {
							List<OptionItem2> listData = new ArrayList<OptionItem2>();
							
							for(int k = 0; k < dealerAry.length(); k++) {
								// getJSONObject throws if a dealer entry is not an object. That
								// ends the whole parse in the catch below, with earlier activities
								// kept.
								JSONObject dealerObj = dealerAry.getJSONObject(k);
								
								OptionItem2 obj = new OptionItem2();
								obj.setCode(dealerObj.optString("dealerid"));
								obj.setLabel(dealerObj.optString("dealername"));
								obj.setValue(dealerObj.optString("telephone"));
								obj.setUnit(dealerObj.optString("descrption"));
								listData.add(obj);
							}
							item.setPromotions(listData);
						}
						// The item is added after its dealers are attached, so activities without
						// dealers still enter the list.
						this.activities.items.add(item) ;
					}
				}
			
			} catch (JSONException e) {
				// This is only logged, so callers see whatever items were added before the
				// failure.
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * return result
	 * @return
	 */
	public ItemListHolder getActivities() {
		// Returns the holder itself rather than a copy, so callers see any later additions.
		return this.activities;
	}
}
