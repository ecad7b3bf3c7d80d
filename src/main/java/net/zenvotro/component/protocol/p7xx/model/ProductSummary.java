/*
 * Plain holder for a titled block of product entries: title, subtitle, tag, footer and a list of
 * ProdDetail2 items, set and read through accessors with no parsing or checks.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdDetail2;

public class ProductSummary {
    private String title;
    private String subtitle;
    private String tag;
    public List<ProdDetail2> items;
    private String footer;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The list is stored as passed, so later changes the caller makes to it show through getItems.
     */
    public void setItems(List<ProdDetail2> items) {
        this.items = items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public List<ProdDetail2> getItems() {
        return items;
    }
}
