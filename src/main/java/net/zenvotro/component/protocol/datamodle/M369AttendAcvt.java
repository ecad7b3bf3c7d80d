/*
 * Carries an operation code, a customer id, a longitude, a latitude and an activity type as
 * annotated JSON fields. Each defaults to an empty string.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M369AttendAcvt extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String opCode = "";
    @JsonField
    public String custId = "";
    @JsonField
    public String longitude = "";
    @JsonField
    public  String latitude = "";
    @JsonField
    public  String acvtType = "";
    
    public M369AttendAcvt() {}

    /**
     * Fixes opCode to SalesPromotionActivities. The activity type stays empty until setAcvtType is
     * called.
     */
    public M369AttendAcvt(String longitude, String latitude, String custId) {
        this.custId = custId;
        this.opCode = "SalesPromotionActivities";
        this.longitude = longitude;
        this.latitude = latitude;
    }
    
    /**
     * This setter is the only place outside field defaults where acvtType changes.
     */
    public void setAcvtType(String acvtType) {
        this.acvtType = acvtType;
    }
}
