/*
 * Article model filled from the JSON string stored in the history and save tables, which can be
 * written back to a JSONObject using the same keys. parseJson2 copies each known key into its
 * field, then passes the same string to the parent's parseJson, so both levels are filled from one
 * string. NewsStore then sets time from the table row. toJson writes the keys parseJson2 reads, so
 * a stored item can be parsed again; time is not among them.
 */
package net.zenvotro.wincrm.frame.newsmsg.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.winbase.log.Logger;

public class NewsItem extends ArticleDetail implements Serializable{

	private static final String TAG = NewsItem.class.getSimpleName();

	/**
	 * Several JSON keys differ from the field names: summary2 uses "summary", special "isSpecial",
	 * module "modual", related "releated", titleEn "title_EN", imageUrl "imageurl" and
	 * contentCategory "contentCateGory".
	 */
	public String primaryKey;

	public String articleId;

	public String tag;

	public String media;

	public String classification;

	public String likeCount;

	public String relatedProductCategory;

	public String relatedProductName;

	public String relatedUserNeed;

	public String contentCategory;

	public String materialCode;

	public String special;

	public String related;

	public String url;

	public String titleEn;

	public String summary2;

	public String imageUrl;

	public String module;

	public NewsItem() {

	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getTime() {
		return time;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setTime(String time) {
		this.time = time;
	}

	public void parseJson2(String json) {
		// A null string leaves the item unchanged. An absent key leaves its field as it was, so
		// parsing into a reused item keeps older values.
		if (null != json) {
			JSONObject jsonObj;
			// Any exception is caught and only logged, so a bad string never reaches the caller.
			// Fields set before the failure stay set, and an early failure skips super.parseJson.
			try {
				jsonObj = new JSONObject(json);
				if (jsonObj.has("url")) {
					url = jsonObj.getString("url");
				}
				if (jsonObj.has("aticleId")) {
					articleId = jsonObj.getString("aticleId");
				}
				if (jsonObj.has("tag")) {
					tag = jsonObj.getString("tag");
				}
				if (jsonObj.has("title")) {
					title = jsonObj.getString("title");
				}
				if (jsonObj.has("title_EN")) {
					titleEn = jsonObj.getString("title_EN");
				}
				if (jsonObj.has("contentCateGory")) {
					contentCategory = jsonObj.getString("contentCateGory");
				}
				if (jsonObj.has("imageurl")) {
					imageUrl = jsonObj.getString("imageurl");
				}
				if (jsonObj.has("modual")) {
					module = jsonObj.getString("modual");
				}
				if (jsonObj.has("releated")) {
					related = jsonObj.getString("releated");
				}
				if (jsonObj.has("relatedProductCategory")) {
					relatedProductCategory = jsonObj.getString("relatedProductCategory");
				}
				if (jsonObj.has("relatedProductName")) {
					relatedProductName = jsonObj.getString("relatedProductName");
				}
				if (jsonObj.has("relatedUserNeed")) {
					relatedUserNeed = jsonObj.getString("relatedUserNeed");
				}
				if (jsonObj.has("primaryKey")) {
					primaryKey = jsonObj.getString("primaryKey");
				}
				if (jsonObj.has("summary")) {
					summary2 = jsonObj.getString("summary");
				}
				if (jsonObj.has("media")) {
					media = jsonObj.getString("media");
				}
				if (jsonObj.has("classification")) {
					classification = jsonObj.getString("classification");
				}
				if (jsonObj.has("likeCount")) {
					likeCount = jsonObj.getString("likeCount");
				}
				if (jsonObj.has("materialCode")) {
					materialCode = jsonObj.getString("materialCode");
				}
				if (jsonObj.has("isSpecial")) {
					special = jsonObj.getString("isSpecial");
				}
				super.parseJson(json);
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}

	}

	public String getArticleId() {
		return articleId;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Includes time, which toJson leaves out.
		return "ArticleModel [url=" + url + ", aticleid=" + articleId + ", tag=" + tag + ", title=" + title
				+ ", title_en=" + titleEn + ", content_category=" + contentCategory + ", image_url=" + imageUrl
				+ ", modual=" + module + ", releated=" + related + ", related_product_category=" + relatedProductCategory
				+ ", related_product_name=" + relatedProductName + ", related_user_need=" + relatedUserNeed
				+ ", primarykey=" + primaryKey + ", summary=" + summary2 + ", media=" + media
				+ ", classification=" + classification + ", like_count=" + likeCount + ", material_code="
				+ materialCode + ", is_special=" + special + ", time=" + time + "]";
	}

	/**
	 * JSONObject.put removes the key when the value is null, so unset fields are absent from the
	 * result rather than written as JSON null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("url", url);
		obj.put("aticleId", articleId);
		obj.put("tag", tag);
		obj.put("title", title);
		obj.put("title_EN", titleEn);
		obj.put("contentCateGory", contentCategory);
		obj.put("imageurl", imageUrl);
		obj.put("modual", module);
		obj.put("releated", related);
		obj.put("relatedProductCategory", relatedProductCategory);
		obj.put("relatedProductName", relatedProductName);
		obj.put("relatedUserNeed", relatedUserNeed);
		obj.put("primaryKey", primaryKey);
		obj.put("summary", summary2);
		obj.put("media", media);
		obj.put("classification", classification);
		obj.put("likeCount", likeCount);
		obj.put("materialCode", materialCode);
		obj.put("isSpecial", special);
		return obj;
	}

}
