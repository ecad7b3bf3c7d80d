/*
 * Mutable holder of a name, a value and an int type, all set through setters after no-argument
 * construction.
 */
package net.zenvotro.component.protocol.datamodle;

public class OptionItem
{
    private String name;
    private String value;
    private int type;

    public String getName()
    {
        return name;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

}
