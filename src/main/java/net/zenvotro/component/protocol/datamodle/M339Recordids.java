/*
 * Carries a type string and a list of record ids as annotated JSON fields.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.List;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M339Recordids extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String type;
    @JsonField
    public List<String> recordids;
}
