/*
 * Serializable content block with a title, summary, text read from the key "cont", configuration
 * items and name/value labels; title is the only annotated field whose JsonField omits
 * optional=true.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;
import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;

public class ContentBlock implements Serializable {

    public static class Label implements Serializable {

        @JsonField(optional=true)
        public String name;

        @JsonField(optional=true)
        public String value;
    }

    @JsonField
    public String title;

    @JsonField(optional=true)
    public String summary;

    @JsonField(jsonKey="cont", optional=true)
    public String content;

    /**
     * Not annotated with JsonField and starts false.
     */
    public boolean read = false;

    /**
     * Both lists start empty rather than null.
     */
    @JsonField(optional=true)
    public ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();

    @JsonField(optional=true)
    public ArrayList<Label> labels = new ArrayList<Label>();
}
