/*
 * Carries a single business licence string as an annotated JSON field.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M361AttendFeedback extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String businessLicense = "";

    /**
     * This is the only constructor, so a licence value must always be supplied.
     */
    public M361AttendFeedback(String businessLicense) {
        super();
        this.businessLicense = businessLicense;
    }
}
