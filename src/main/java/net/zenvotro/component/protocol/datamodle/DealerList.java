/*
 * Builds a list of Dealer objects from the "items" array of a JSON response, handing each
 * element's text to Dealer's own parser.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerList {
	public List<Dealer> dealers;
	
	public DealerList() {
		super();
	}

	public DealerList(String jsonInfo) {
		try {
			JSONObject json = new JSONObject(jsonInfo);
			// dealers stays null when "items" is absent, but becomes an empty list for an empty
			// array.
			if (json.has("items")) {
				dealers = new ArrayList<Dealer>();
				JSONArray jsonArray = new JSONArray(json.getString("items"));
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					dealers.add(new Dealer(json.toString()));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
