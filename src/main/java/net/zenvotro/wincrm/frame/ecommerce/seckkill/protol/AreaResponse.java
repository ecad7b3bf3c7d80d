/*
 * Turns the area list reply into CityManager entries, each holding its SelectionData projects, and
 * lets callers map a project's poi back to the name of the area that contains it.
 * BaseResponse.parseResponse calls parseJson with the reply's JSON object.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.CityManager;
import net.zenvotro.component.widget.SelectionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaResponse extends BaseResponse  {

	public List<CityManager> areas = new ArrayList<CityManager>();
	
	/**
	 * Returns the name of the first area holding a project whose name (filled from the "poi" key)
	 * equals poi. An empty project name never matches, and no match or a null poi gives "".
	 */
	public String findAreaName(String poi) {
		for (int i = 0; i < areas.size(); i++) {
			CityManager area = areas.get(i);
			List<SelectionData> projects = area.cities;
			for(int j = 0; j < projects.size(); j++) {
				SelectionData project = projects.get(j);
				String name = project.name;
				if (!TextUtils.isEmpty(name)) {
					if (name.equals(poi)) {
						return area.name;
					}
				}
			}
		}
		return "";
	}

	@Override
	protected void parseJson(JSONObject json) throws JSONException {
		// Cleared first so a reused response holds only the latest reply.
		areas.clear();
		JSONArray ary = json.getJSONArray("areas");

		for (int i = 0; i < ary.length(); i++) {
			CityManager areaProject = new CityManager();
			JSONObject pro = ary.getJSONObject(i);
			areaProject.name = pro.getString("areaname");
			areaProject.code = pro.getString("areacode");
			if (pro.has("projects"))
			{
				JSONArray items = pro.getJSONArray("projects");
			
				for(int j = 0; j < items.length(); j++) {
					JSONObject obj =  items.getJSONObject(j);
					SelectionData project = new SelectionData();
					project.code = obj.getString("name");
					project.name = obj.getString("poi");
					project.value = obj.getString("effictive");
					areaProject.cities.add(project);
				}
			}
			
			areas.add(areaProject);
		}
	}

}
