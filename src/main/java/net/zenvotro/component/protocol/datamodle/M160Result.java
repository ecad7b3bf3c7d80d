/*
 * Maps one page of a paged result whose items are M160ResultItem entries. It uses JsonModel's
 * annotated fields.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M160Result extends JsonModel {

	private static final long serialVersionUID = 1L;
	public boolean success = false;
	@JsonField
    public String curpage;
    /**
     * Unlike M157Result, the totals and the item list are not marked optional.
     */
    @JsonField
    public int totalpage;
    @JsonField
    public int totalcount;
    @JsonField
    public ArrayList<M160ResultItem > items;
	
}
