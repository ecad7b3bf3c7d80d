/*
 * Maps one shop entry from JSON. Fields with an explicit jsonKey name their key directly, and
 * fields marked optional may be absent. telephone defaults to an empty string, name to an empty
 * string, and enabled to "0", until mapping assigns them.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class ShopInfo implements Serializable {
    @JsonField
    public String userId;
    @JsonField
    public String type;
    @JsonField
    public String status;
    @JsonField(jsonKey = "remark", optional = true)
    public String remark;
    @JsonField(jsonKey = "baId", optional = true)
    public String baId;
    @JsonField(jsonKey = "baName", optional = true)
    public String baName;
    @JsonField(jsonKey = "poiAddress", optional = true)
    public String poiAddress;
    @JsonField(jsonKey = "content", optional = true)
    public String content;
    @JsonField(jsonKey = "avator", optional = true)
    public String avator;
    @JsonField
    public String tag;

    /**
     * telephone is not marked optional, unlike name and enabled below.
     */
    @JsonField(jsonKey = "telephone")
    public String telephone = "";
    @JsonField(jsonKey = "name", optional = true)
    public String name = "";
    @JsonField(optional = true)
    public String enabled = "0";

}
