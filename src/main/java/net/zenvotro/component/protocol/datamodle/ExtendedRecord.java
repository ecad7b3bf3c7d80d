/*
 * Carries one record mapped from JSON through @JsonField. The fields from id to createTime are
 * plain annotated fields, while every field from sku onward is marked optional. All values are
 * held as strings, including counts, money amounts and times.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class ExtendedRecord implements Serializable {
	@JsonField
	public String id;
	@JsonField
	public String name;
	@JsonField
	public String phone;
	@JsonField
	public String address;
	@JsonField
	public String email;
	@JsonField
	public String company;
	@JsonField
	public String title;
	@JsonField
	public String remark;
	@JsonField
	public String status;
	@JsonField
	public String createTime;
	@JsonField(optional = true)
	public String sku;
	@JsonField(optional = true)
	public String sealer;
	@JsonField(optional = true)
	public String scanNum;
	@JsonField(optional = true)
	public String bonus;
	@JsonField(optional = true)
	public String okNum;
	@JsonField(optional = true)
	public String exchangeNum;
	@JsonField(optional = true)
	public String exchangeMoney;
	@JsonField(optional = true)
	public String validateTime;
}
