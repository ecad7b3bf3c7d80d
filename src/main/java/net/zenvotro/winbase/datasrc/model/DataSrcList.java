/*
 * Holds a list of DataSrcItem entries in one optional JsonField.
 */
package net.zenvotro.winbase.datasrc.model;

import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;

public class DataSrcList {
	@JsonField(optional = true)
	public ArrayList<DataSrcItem> items;

}
