/*
 * Plain holder for a key, a value and a display text, with a toString for logging.
 */
package net.zenvotro.component.protocol.datamodle;

public class KeyValue {

    private String key;

    private String value;

    private String showTxt;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getShowTxt() {
        return showTxt;
    }

    public void setShowTxt(String showTxt) {
        this.showTxt = showTxt;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("key=");
        sb.append(this.key);
        sb.append(";");
        sb.append("value=");
        sb.append(this.value);
        sb.append(";");
        sb.append("showTxt=");
        sb.append(this.showTxt);
        return sb.toString();
    }
}
