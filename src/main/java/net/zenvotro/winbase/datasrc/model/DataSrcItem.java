/*
 * Plain holder for one data source entry: eight public string fields, each annotated JsonField
 * with optional set to true for the JSON mapping.
 */
package net.zenvotro.winbase.datasrc.model;

import net.zenvotro.winbase.json.JsonField;

public class DataSrcItem {
	@JsonField(optional = true)
	public String itemId;
	@JsonField(optional = true)
	public String itemName;
	@JsonField(optional = true)
	public String itemUrl;
	@JsonField(optional = true)
	public String itemIcon;
	@JsonField(optional = true)
	public String itemDesc;
	@JsonField(optional = true)
	public String itemType;
	@JsonField(optional = true)
	public String itemTime;
	@JsonField(optional = true)
	public String itemExtra;
	

}
