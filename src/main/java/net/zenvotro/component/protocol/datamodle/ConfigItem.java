/*
 * Serializable configuration entry whose public fields are bound to JSON keys by @JsonField;
 * content comes from the key cont.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import java.io.Serializable;

import net.zenvotro.winbase.json.JsonField;

public class ConfigItem implements Serializable {
    @JsonField
    public String title;
    @JsonField
    public String subtitle;
    @JsonField(jsonKey = "cont", optional = true)
    public String content;
    @JsonField(optional = true)
    public String enabledFlag;
    @JsonField(optional = true)
    public String label;
    @JsonField(optional = true)
    public String imageUrl;
    @JsonField(optional = true)
    public String code;

    /**
     * True only when enabledFlag is exactly "1"; null or any other value gives false.
     */
    public boolean isEnabled() {
        return TextUtils.equals("1", enabledFlag);
    }
}
