/*
 * Carries one glucose submission: a customer id, nine int flags, an upload date, a type string and
 * the reading, each field marked with JsonField for JsonModel to map.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M492GlucoseSubmitItem extends JsonModel{
	
	@JsonField
	public String customerid;
	
	@JsonField
	public int islipid;
	
	@JsonField
	public int isreducesugar;
	
	@JsonField
	public int isblood;
	
	@JsonField
	public int istired;
	
	@JsonField
	public int ishighsugar;
	
	@JsonField
	public int ismood;
	
	@JsonField
	public int issport;
	
	@JsonField
	public int iseat;
	
	@JsonField
	public int istrypsin;
	
	@JsonField
	public String uploaddate;
	
	@JsonField
	public String ctype;
	
	@JsonField
	public String bloodsugar;
	
	/**
	 * Marked optional, unlike every other field; the full constructor never sets it, so it stays 0
	 * there.
	 */
	@JsonField(optional=true)
	public int state;
	
	public M492GlucoseSubmitItem(){
		super();
	}
	
	/**
	 * The arguments arrive in a different order from the fields: customerid comes last, date fills
	 * uploaddate and value fills bloodsugar.
	 */
	public M492GlucoseSubmitItem(int islipid, int isreducesugar, int isblood, int istired,
			int ishighsugar, int ismood, int issport, int iseat, int istrypsin,String date,String ctype,String value,String customerid){
		super();
		this.customerid = customerid;
		this.islipid =  islipid;
		this.isreducesugar = isreducesugar;
		this.isblood = isblood;
		this.istired = istired;
		this.ishighsugar = ishighsugar;
		this.ismood = ismood;
		this.issport = issport;
		this.iseat = iseat;
		this.istrypsin = istrypsin;
		this.uploaddate = date;
		this.ctype = ctype;
		this.bloodsugar = value;
		
	}

	private static final long serialVersionUID = 1L;

}
