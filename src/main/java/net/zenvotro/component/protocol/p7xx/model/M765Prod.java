/*
 * Holds an id and an order string, each marked @JsonField for the JsonModel base class.
 */
package net.zenvotro.component.protocol.p7xx.model;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M765Prod extends JsonModel {
    @JsonField
    public String id;

    @JsonField
    public String order;
}
