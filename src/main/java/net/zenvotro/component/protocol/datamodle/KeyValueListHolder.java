/*
 * Holds a JSON-mapped list of KeyValuePair items, created with capacity 20, plus a local selected
 * flag that starts false.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeyValueListHolder implements Serializable {
    
	@JsonField
    public List<KeyValuePair> items = new ArrayList<KeyValuePair>(20);

    public boolean selected = false;
}
