/*
 * Parses a JSON response into a count and a list of Agent records, each holding profile strings
 * and a list of Counter entries. The outer constructor reads each "balist" element as a string and
 * hands it to the Agent constructor, which parses that string again as its own JSON object and
 * builds Counters from its "counters" array. Parse errors are logged rather than thrown, so
 * callers can receive a partly filled object.
 */
package net.zenvotro.component.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentList implements Serializable
{
	private static final String TAG = AgentList.class.getSimpleName();

	/**
	 * Agent is an inner, non-static class, so each instance needs an enclosing AgentList; any key
	 * absent from the JSON leaves the matching field null.
	 */
	public class Agent implements Serializable
	{
		private String baId;
		private String contactId;
		private String name;
		private String avatar;
		// 主任
		private String supervisor;
		private String entryTime;
		// 城市区域
		private String region;
		private String city;

		/**
		 * Stays "0" when the JSON has no "level" key.
		 */
		private String level = "0";
		private String star;

		private List<Counter> counters;

		/**
		 * A JSONException at any key stops parsing there; fields read before it keep their values
		 * and later ones stay at their defaults.
		 */
		public Agent(String data)
		{
			JSONObject obj;
			try
			{
				obj = new JSONObject(data);
				if(obj.has("baid"))
				{
					baId = obj.getString("baid");
				}
				if(obj.has("contact_id"))
				{
					contactId = obj.getString("contact_id");
				}
				if(obj.has("name"))
				{
					name =obj.getString("name");
				}
				// The avatar value comes from the JSON key "avator".
				if(obj.has("avator"))
				{
					avatar = obj.getString("avator");
				}
				if(obj.has("supervisor"))
				{
					supervisor = obj.getString("supervisor");
				}
				if(obj.has("entry_time"))
				{
					entryTime = obj.getString("entry_time");
				}
				if(obj.has("region"))
				{
					region = obj.getString("region");
				}
				if(obj.has("city"))
				{
					city = obj.getString("city");
				}
				if(obj.has("level"))
				{
					level = obj.getString("level");
				}
				if(obj.has("star"))
				{
					star = obj.getString("star");
				}
				if(obj.has("counters"))
				{
					JSONArray arr = obj.getJSONArray("counters");
					// setCounters runs only when the key exists, so counters stays null without
					// it; an empty array gives an empty list.
					List<Counter> counters = new ArrayList<Counter>();
					for(int i = 0; i < arr.length(); i++)
					{
						// Each element is cast to JSONObject before Counter reads it.
						Counter counter = new Counter((JSONObject) arr.get(i));
						counters.add(counter);
					}
					setCounters(counters);
				}

			}
			catch (JSONException e)
			{
				Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
			}
		}

		public String getBaId()
		{
			return baId;
		}

		public void setCounters(List<Counter> list)
		{
			this.counters = list;
		}

		public String getContactId()
		{
			return contactId;
		}

		public String getName() {
			return name;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getLevel() {
			return level;
		}

		public String getStar() {
			return star;
		}

		public String getCity() {
			return city;
		}

		public List<Counter> getCounters()
		{
			return counters;
		}
	}

	/**
	 * Fields are read with optString, so a missing key gives an empty string rather than null.
	 */
	public static class Counter implements Serializable
	{
		private String counterId;
		private String counterName;

		public Counter(JSONObject object)
		{
			setCounterId(object.optString("counterID"));
			setCounterName(object.optString("counterName"));
		}

		public Counter(String counterId, String counterName)
		{
			setCounterId(counterId);
			setCounterName(counterName);
		}

		public String getCounterId() {
			return counterId;
		}

		public String getCounterName() {
			return counterName;
		}

		public void setCounterId(String counterId)
		{
			this.counterId = counterId;
		}
		public void setCounterName(String counterName)
		{
			this.counterName = counterName;
		}
	}


	/**
	 * Stays 0 when "count" is absent, and it is not compared with the list size.
	 */
	private int count;
	private List<Agent> agents;


	/**
	 * Returns null when "balist" is missing or empty, or when parsing failed before setAgents ran.
	 */
	public List<Agent> getAgents() {
		return agents;
	}

	public AgentList(String data)
	{
		try
		{
			JSONObject obj = new JSONObject(data);
			if(obj.has("count"))
			{
				setCount(obj.getInt("count"));
			}
			if(obj.has("balist"))
			{
				JSONArray arr = obj.getJSONArray("balist");

				if(arr != null)
				{
					// i first holds the length only for the empty check, then is reset and reused
					// as the loop index.
					int i = arr.length();

					List<Agent> agents = new ArrayList<Agent>();
					if(i > 0)
					{
						Agent agent;
						for(i = 0; i < arr.length(); i++)
						{
							// Each element is read as a string and parsed again by Agent; for
							// example an element {"baid":"7"} yields an Agent with baId "7" and
							// level "0".
							agent = new Agent(arr.getString(i));
							agents.add(agent);
						}
						setAgents(agents);
					}
				}
			}
		}
		catch (JSONException e)
		{
			// count may already be set here while agents is still null.
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setAgents(List<Agent> list)
	{
		this.agents = list;
	}
}
