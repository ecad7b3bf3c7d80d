/*
 * Carries a customer id, an integer ctype, a time description and a data type as annotated JSON
 * fields.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M365GlucoseQuery extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String customerid = "";
    /**
     * ctype is an int here and defaults to 0 when the no-argument constructor is used.
     */
    @JsonField
    public int ctype;
    @JsonField
    public String timedesc = "";
    @JsonField
    public String datatype;
    
    public M365GlucoseQuery() {}
    
    /**
     * The argument order, ctype, timedesc, datatype, customerid, differs from the field order.
     * Each argument is assigned by name.
     */
    public M365GlucoseQuery(int ctype, String timedesc, String datatype, String customerid) {
	    this.customerid = customerid;
	    this.ctype = ctype;
	    this.timedesc = timedesc;
	    this.datatype = datatype;
    }

}
