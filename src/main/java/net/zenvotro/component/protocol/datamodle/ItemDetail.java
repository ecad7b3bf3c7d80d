/*
 * Maps one detail entry from JSON. id is a plain @JsonField and every other field is marked
 * optional. All values, points and totals included, are strings.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class ItemDetail implements Serializable {
    @JsonField
    public String id;

    @JsonField(optional = true)
    public String title;

    @JsonField(optional = true)
    public String subtitle;

    @JsonField(optional = true)
    public String icon;

    @JsonField(optional = true)
    public String url;

    @JsonField(optional = true)
    public String desc;
    @JsonField(optional = true)
    public String points;
    @JsonField(optional = true)
    public String totalPoints;
}
