/*
 * Wraps a JSON-mapped list of ItemDetail entries with a hasDetail flag. getFirstDetail returns the
 * first entry only when the flag is set and the list is non-empty, and null otherwise.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class DetailHolder implements Serializable {
    @JsonField
    public ArrayList<ItemDetail> details;

    public boolean hasDetail = false;

    public ItemDetail getFirstDetail() {
        return hasDetail && !CollectionUtils.isCollectionEmpty(details) ? details.get(0) : null;
    }
}
