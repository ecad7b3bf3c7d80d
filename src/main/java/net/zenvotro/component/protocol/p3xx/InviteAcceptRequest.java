/*
 * Sends protocol 338 with an M338AcceptInvite built from the invite and user ids. On status 0 it
 * stores the reply's friends array text in a PrefStore that is opened per invite. The invite id is
 * also kept separately, because it serves both in the store name and as the key. The static
 * inviteCache is declared here, but this class never reads or writes it.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.M338AcceptInvite;
import net.zenvotro.component.protocol.datamodle.ObjectListHolder;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.storage.PrefStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteAcceptRequest extends BaseProtocolRequest{
	
	/**
	 * filled uploading argument
	 */
	public M338AcceptInvite request;
	
	/**
	 * invite id
	 */
	private String inviteId;
	
	public final static ObjectListHolder inviteCache = new ObjectListHolder();
	
	public InviteAcceptRequest(String inviteId, String userId) {
		super(338, false);
		
		this.inviteId = inviteId;
		this.request = new M338AcceptInvite(inviteId, userId);
	}
	
	/**
	 * save invite friends
	 * @param friends
	 */
	private void saveFriends(String friends) {
		PrefStore ps = null;
		try {
			String key = this.inviteId;
			// The store is opened with proto338 and invite_ followed by the invite id, and that
			// same id is the key. For invite id 42, for example, the name is invite_42 and the key
			// is 42.
			ps = new PrefStore(getContext(), "proto338", "invite" + "_" + key);
			// Removing the key and then putting it replaces any earlier friends list stored for
			// this invite.
			ps.remove(key);
			ps.putString(key, friends);
			ps.close();
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	@Override
	protected void fillParams(JSONObject body) throws IllegalAccessException, JSONException {
		
		JsonHelper.fillJson(this.request, body);
	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		if(status == 0) {
			try {
				JSONObject jsonObj = new JSONObject(content);
				// getString throws if friends is missing, and new JSONArray throws if its text is
				// not an array. Both cases end in the catch with nothing saved.
				String friends = jsonObj.getString("friends");
				JSONArray arrayObj = new JSONArray(friends);
				
				// An empty array is not saved, so a list stored earlier for the invite survives.
				if(arrayObj.length() > 0) {
					this.saveFriends(friends);
				}
			} catch (JSONException e) {
				Logger.timeTraceArgs(e.getMessage());
			}
		}
	}

}
