/*
 * Holds a submission reply: a type, an optional uuid, and a success flag kept outside JsonField
 * mapping.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M492GlucoseSubmitResult extends JsonModel{
	
	public boolean success = false;
	 
	@JsonField
	public String type;
	
	@JsonField(optional=true)
	public String uuid;
	
	private static final long serialVersionUID = 1L;

}
