/*
 * Turns a score update from the page into three broadcasts. Elements from index 1 on are parsed as
 * reward items and sent inside a UserAccount with the animation action. A resource-update-complete
 * broadcast then carries the activity's tree code. Last, element 0, if present, supplies six score
 * fields that are copied as strings into a score-update broadcast. jsbridge calls are not handled.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.component.usermgr.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getBAScoreSuccess extends BaseWebAction {
	private static final String TAG = getBAScoreSuccess.class.getSimpleName();

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		// The account object is built fresh only to carry the rewards; no other field of it is set
		// here.
		UserAccount usrAct = new UserAccount();

		List<RewardItem> reward = new ArrayList<>();
		// Starting at 1 skips the score object at index 0, e.g. args [score, r1, r2] add two
		// rewards, and one or zero elements leave the list empty.
		for (int i = 1; i < args.length(); i++) {
			reward.add(RewardItem.fromJson(args.getJSONObject(i)));
		}
		usrAct.setRewards(reward);
		Intent animationIntent = new Intent();
		animationIntent.setAction("net.zenvotro.action.BA_ANIMATION");
		animationIntent.putExtra("ba_animation", usrAct);
		mActivity.sendBroadcast(animationIntent);

		// for BA Resources Update
		Intent intentres = new Intent();
		intentres.setAction("net.zenvotro.action.BA_UPDATE_COMPLETE");
		// The cast requires the hosting activity to be a ResourceDownloaderBaseActivity, otherwise
		// ClassCastException is thrown after the animation broadcast has already been sent.
		intentres.putExtra("treecode", ((ResourceDownloaderBaseActivity) mActivity).getTreeCode());
		mActivity.sendBroadcast(intentres);

		if (args.length() > 0) {
			JSONObject object = args.getJSONObject(0);
			Intent scoreIntent = new Intent();
			scoreIntent.setAction("net.zenvotro.action.BA_UPDATE_SCORE");
			Bundle value = new Bundle();
			// getString throws JSONException if any of the six keys is missing, so a partial score
			// object sends no score broadcast.
			value.putString("useScore", object.getString("useScore"));
			value.putString("allScore", object.getString("allScore"));
			value.putString("ration", object.getString("ration"));
			value.putString("rank", object.getString("rank"));
			value.putString("level", object.getString("level"));
			value.putString("star", object.getString("star"));
			scoreIntent.putExtras(value);
			mActivity.sendBroadcast(scoreIntent);
		}

		return true;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		return false;
	}
}
