/*
 * Carries a dealer id, a store name, a spell string and a page number as annotated JSON fields.
 * Each defaults to an empty string.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M359DealerAcvt extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String dealerid = "";
    @JsonField
    public String storename = "";
    @JsonField
    public String spell = "";
    /**
     * The page number is held as a string, not an int.
     */
    @JsonField
    public String pageno = "";
    
	public M359DealerAcvt() {
	}

	public M359DealerAcvt(String dealerid, String storename, String spell, String pageno) {
	    this.dealerid = dealerid;
	    this.storename = storename;
	    this.spell = spell;
	    this.pageno = pageno;
	}

}
