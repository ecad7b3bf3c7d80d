/*
 * Builds score summary values and a list of ScoreRecord entries from a JSONObject through the
 * static parse method. Each summary key is copied as a string only when it is present. Every
 * element of "scoreList" is turned into a record by ScoreRecord.fromJson, in array order. A
 * JSONException anywhere makes parse return null instead of a partly filled object, so callers
 * must check the result for null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreInfo implements Serializable
{
	/**
	 * Starts empty and has no setter, so parse appends to it directly and getScoreList hands out
	 * this same list.
	 */
	private List<ScoreRecord> scoreList = new ArrayList<ScoreRecord>();

	private String useScore;

	private String allScore;
	
	private String ration;
	
	private String level;
	
	private String surScore;
	
	public static ScoreInfo parse(JSONObject json)
	{
		ScoreInfo scoreInfo = null;
		try
		{
			scoreInfo = new ScoreInfo();
			if (json.has("useScore"))
			{
				scoreInfo.setUseScore(json.getString("useScore"));
			}
			if (json.has("allScore"))
			{
				scoreInfo.setAllScore(json.getString("allScore"));
			}
			if (json.has("ration"))
			{
				scoreInfo.setRation(json.getString("ration"));
			}
			
			if (json.has("level"))
			{
				scoreInfo.setLevel(json.getString("level"));
			}
			
			if (json.has("surScore"))
			{
				scoreInfo.setSurScore(json.getString("surScore"));
			}
			
			if (json.has("scoreList"))
			{
				JSONArray scoreListArray = json.getJSONArray("scoreList");
				for (int i = 0; i < scoreListArray.length(); i++)
				{
					JSONObject scoreObj = scoreListArray.getJSONObject(i);
					ScoreRecord score = ScoreRecord.fromJson(scoreObj);
					// Records are added straight to the field because no setter exists for the
					// list.
					scoreInfo.scoreList.add(score);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Discards the partly filled object so a failed parse always yields null.
			scoreInfo = null;
		}

		return scoreInfo;
	}

	/**
	 * @return the scoreList
	 */
	public List<ScoreRecord> getScoreList()
	{
		return scoreList;
	}

	/**
	 * @param usescore
	 *            the usescore to set
	 */
	public void setUseScore(String usescore)
	{
		this.useScore = usescore;
	}

	/**
	 * @return the usescore
	 */
	public String getUseScore()
	{
		return useScore;
	}

	/**
	 * @param allscore
	 *            the allscore to set
	 */
	public void setAllScore(String allscore)
	{
		this.allScore = allscore;
	}

	/**
	 * @return the allscore
	 */
	public String getAllScore()
	{
		return allScore;
	}
	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(String level)
	{
		this.level = level;
	}

	/**
	 * @return the ration
	 */
	public String getRation()
	{
		return ration;
	}
	/**
	 * @param surscore
	 *            the surscore to set
	 */
	public void setSurScore(String surscore)
	{
		this.surScore = surscore;
	}

	/**
	 * @return the level
	 */
	public String getLevel()
	{
		return level;
	}
	/**
	 * @param level
	 *            the ration to set
	 */
	public void setRation(String level)
	{
		// The value passed in is stored into ration, although the parameter is named level.
		this.ration = level;
	}

	/**
	 * @return the surscore
	 */
	public String getSurScore()
	{
		return surScore;
	}
	
}
