/*
 * Carries a begin date, an end date and a customer id as annotated JSON fields. The three values
 * are set once through the constructor.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M298GlucoseAnalysis extends JsonModel
{
	@JsonField
	public String begindate;

	@JsonField
	public String enddate;

	@JsonField
	public String customerid;

	/**
	 * This is the only constructor, so every instance must be given all three values.
	 */
	public M298GlucoseAnalysis(String begindate, String enddate, String customerid) {
		this.begindate = begindate;
		this.enddate = enddate;
		this.customerid = customerid;
	}

	private static final long serialVersionUID = 1L;

}
