package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *      轮播图model (an entry of "pictureSwitchs" in the protocol 707 reply)
 * </pre>
 */
public class BannerItem extends JsonModel2 {

    /**
     * 图片链接
     */
    private String imageUrl;

    /**
     * 标题
     */
    private String title;

    /**
     * 文章内容, opened when the banner is clicked
     */
    private String article;

    /**
     * Every key is optional; a missing one leaves its field null.
     */
    public BannerItem(JSONObject jsonObject) throws JSONException {
        this.imageUrl = optString(jsonObject, "imageUrl");
        this.title = optString(jsonObject, "title");
        this.article = optString(jsonObject, "article");
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getArticle() {
        return article;
    }
}
