/*
 * Maps one entry of an M160Result page. status and changetime are required, and a title, a point
 * description and a picture url are optional.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M160ResultItem extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String status;
    @JsonField
    public String changetime;
    /**
     * These three carry optional = true; status and changetime do not.
     */
    @JsonField(optional = true)
    public String title;
    @JsonField(optional = true)
    public String pointdesc;
    @JsonField(optional = true)
    public String picurl;
    
}
