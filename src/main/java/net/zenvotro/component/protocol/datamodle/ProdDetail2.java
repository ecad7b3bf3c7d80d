/*
 * Mutable product detail record whose fields are public, so callers may write them directly as
 * well as through the setters. Only some fields have accessors; the rest are reached by plain
 * field access.
 */
package net.zenvotro.component.protocol.datamodle;

public class ProdDetail2
{
    public String prodId;
    public String extra;
    public String code;
    public String spec;
    public String unit;
    public String price;
    public String stock;
    public String remark;
    public String prodCode;
    public String dealerId;

    public ProdDetail2()
    {
    }

    public String getProdId()
    {
        return prodId;
    }

    /**
     * Copies p's car id into code and its product code into unit, leaving every other field as it
     * was.
     */
    public void setFromProdInfo(ProdInfo p)
    {
        this.code = p.getCarId();
        this.unit = p.getProdCode();
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    public void setSpec(String spec)
    {
        this.spec = spec;
    }

    public String getSpec()
    {
        return spec;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getPrice()
    {
        return price;
    }

    public void setStock(String stock)
    {
        this.stock = stock;
    }

    public String getStock()
    {
        return stock;
    }
}
