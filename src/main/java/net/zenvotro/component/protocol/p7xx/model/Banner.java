/*
 * Builds a hotspot entry from one JSON object, reading image, sysNo and title with getString, so a
 * missing key throws JSONException and no object is built; only sysNo and title have getters here.
 */
package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *      热点model
 * </pre>
 */

public class Banner extends JsonModel2 {

    /**
     * 图片链接
     */
    private String image;

    /**
     * 热点编号
     */
    private String sysNo;

    /**
     * 热点标题
     */
    private String title;

    public Banner(JSONObject jsonObject) throws JSONException {
        this.image = jsonObject.getString("image");
        this.sysNo = jsonObject.getString("sysNo");
        this.title = jsonObject.getString("title");
    }

    public String getSysNo() {
        return sysNo;
    }

    public String getTitle() {
        return title;
    }
}
