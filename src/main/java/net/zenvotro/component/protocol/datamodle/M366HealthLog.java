/*
 * Carries a customer id, a ctype and a time description as annotated JSON fields.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M366HealthLog extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String customerid = "";
    /**
     * Unlike M365GlucoseQuery, ctype is a String here, and it has no default.
     */
    @JsonField
    public String ctype;
    @JsonField
    public String timedesc = "";

    public M366HealthLog(){}

    /**
     * customerid comes last among the arguments but is assigned first. Each argument goes to the
     * field of the same name.
     */
    public M366HealthLog(String ctype, String timedesc, String customerid) {
        this.customerid = customerid;
        this.ctype = ctype;
        this.timedesc = timedesc;
    }
}
