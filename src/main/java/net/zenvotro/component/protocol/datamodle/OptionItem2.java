/*
 * Serializable holder for one option's code, label, value, unit and note strings, exposed as
 * public fields and through accessors. Values are stored exactly as passed.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

public class OptionItem2 implements Serializable {

	public String code;
	public String label;
	public String value;
	public String unit;
	public String note;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getNote() {
		return this.note;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
