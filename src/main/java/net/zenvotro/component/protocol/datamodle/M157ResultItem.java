/*
 * Maps one entry of an M157Result page: item id, read time, expiry time and point value. The url
 * is optional.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M157ResultItem extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String itemid;
    @JsonField
    public String readtime;
    @JsonField
    public String expiretime;
    @JsonField
    public String point;
    /**
     * Only url is marked optional; the other four fields carry plain JsonField annotations.
     */
    @JsonField(optional = true)
    public String url;
	
}
