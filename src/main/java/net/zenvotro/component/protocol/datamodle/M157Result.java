/*
 * Maps one page of a paged result: the current page, the page and item totals, and a list of
 * M157ResultItem entries. It uses JsonModel's annotated fields.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M157Result extends JsonModel {

	private static final long serialVersionUID = 1L;
	/**
	 * This field has no JsonField annotation, unlike the others, so it is not among the annotated
	 * keys.
	 */
	public boolean success = false;
	@JsonField
    public String curpage;
    /**
     * The totals are optional. They keep 0 when absent.
     */
    @JsonField(optional = true)
    public int totalpage = 0;
    @JsonField(optional = true)
    public int totalcount = 0;
    @JsonField(optional = true)
    public ArrayList<M157ResultItem> items;
	
}
