/*
 * A plain holder for one choice: a name, a code and a value.
 */
package net.zenvotro.component.widget;

public class SelectionData {
    
    /**名称**/
    public String name;
    
    /**代号**/
    public String code;
    
    /**值**/
    public String value;
    
}
