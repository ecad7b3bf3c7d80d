/*
 * Parses a type-302 answer into three groups of ActionModel entries, taken from the "get",
 * "action" and "post" arrays, plus an optional "ws" URL. Each group is a SparseArray keyed by the
 * entry's own type, and each key holds that type's entries in array order. The maps are never
 * cleared, so parsing into the same object again appends to the existing lists.
 */
package net.zenvotro.winbase.navi.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionConfig extends TypedBase {
	private static final String TAG = ActionConfig.class.getSimpleName();

	public String wsUrl;
	/**
	 * Maps an action type to the entries of that type, in the order they appeared; a list is
	 * created when its type is first seen.
	 */
	public SparseArray<List<ActionModel>> getItems = new SparseArray<List<ActionModel>>();
	public SparseArray<List<ActionModel>> actionItems = new SparseArray<List<ActionModel>>();
	public SparseArray<List<ActionModel>> postItems = new SparseArray<List<ActionModel>>();
	
	public void parse(String jsonString) {
		super.parseMatchingType(jsonString, 302);
		
		// type stays 0 unless parseMatchingType found 302, so any other answer leaves every group
		// as it was.
		if (jsonString != null && type != 0) {
			try {
				JSONObject model = new JSONObject(jsonString);
				
				if (model.has("get")) {
					JSONArray getArray = model.getJSONArray("get");
					if (getArray != null && getArray.length() > 0) {
						int count = getArray.length();
						for (int index = 0; index < count; index++) {
							JSONObject getObject = getArray.getJSONObject(index);
							ActionModel getModel = new ActionModel();
							
							getModel.parse(getObject.toString());
							
							// Entries are grouped by ActionModel.type, which is 0 when the element
							// has no "type"; for example, types 5, 7, 5 give {5: [first, third],
							// 7: [second]}.
							if (this.getItems.get(getModel.type) == null) {
								List<ActionModel> actions = new ArrayList<ActionModel>();
								actions.add(getModel);
								this.getItems.put(getModel.type, actions);
							} else {
								List<ActionModel> actions = this.getItems.get(getModel.type);
								actions.add(getModel);
								this.getItems.put(getModel.type, actions);
							}
						}
					}
				}
				
				if (model.has("action")) {
					JSONArray actionArray = model.getJSONArray("action");
					if (actionArray != null && actionArray.length() > 0) {
						int count = actionArray.length();
						for (int index = 0; index < count; index++) {
							JSONObject actionObject = actionArray.getJSONObject(index);
							ActionModel actionModel = new ActionModel();
							
							actionModel.parse(actionObject.toString());
							
							if (this.actionItems.get(actionModel.type) == null) {
								List<ActionModel> actions = new ArrayList<ActionModel>();
								actions.add(actionModel);
								this.actionItems.put(actionModel.type, actions);
							} else {
								List<ActionModel> actions = this.actionItems.get(actionModel.type);
								actions.add(actionModel);
								this.actionItems.put(actionModel.type, actions);
							}
						}
					}
				}
				
				if (model.has("post")) {
					JSONArray postArray = model.getJSONArray("post");
					if (postArray != null && postArray.length() > 0) {
						int count = postArray.length();
						for (int index = 0; index < count; index++) {
							JSONObject postObject = postArray.getJSONObject(index);
							ActionModel postModel = new ActionModel();
							
							postModel.parse(postObject.toString());
							
							if (this.postItems.get(postModel.type) == null) {
								List<ActionModel> actions = new ArrayList<ActionModel>();
								actions.add(postModel);
								this.postItems.put(postModel.type, actions);
							} else {
								List<ActionModel> actions = this.postItems.get(postModel.type);
								actions.add(postModel);
								this.postItems.put(postModel.type, actions);
							}
						}
					}
				}
				
				if (model.has("ws")) {
					this.wsUrl = model.getString("ws");
				}
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
}
