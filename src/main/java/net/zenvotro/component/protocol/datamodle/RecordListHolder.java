/*
 * Wraps a JSON-mapped list of ExtendedRecord entries; the list has no initial value.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordListHolder implements Serializable {
	@JsonField
	public ArrayList<ExtendedRecord> records;
}
